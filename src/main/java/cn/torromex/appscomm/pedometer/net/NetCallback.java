package cn.torromex.appscomm.pedometer.net;

/**
 * A class with empty defaults rather than an interface, so a caller overrides only the callback it
 * needs.
 */
public class NetCallback {
    /**
     * http请求结果
     * @param code
     * @param message
     */
    public void onNetHttpResultCallBack(int code, String message) {}

    /**
     * 网络请求的最终结果
     * @param isSuccess
     */
    public void onNetFinalResultCallBack(boolean isSuccess) {}
}
