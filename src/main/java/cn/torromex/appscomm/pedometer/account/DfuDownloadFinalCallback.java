/*
 * Reports the end of a DFU firmware fetch by posting message 11 on success or 12 on failure to the
 * handler of the DfuVersionCallback that started it. Nothing is posted when that handler is null.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;

class DfuDownloadFinalCallback extends NetCallback {
    final DfuVersionCallback parent;

    DfuDownloadFinalCallback(DfuVersionCallback callback) {
        this.parent = callback;
    }

    @Override
    public void onNetFinalResultCallBack(boolean success) {
        LogUtil.info(FirmwareUpdater.logClass, success ? "下载固件成功,马上升级...!!!" : "获取固件版本失败...!!!");
        if (this.parent.handler != null) {
            this.parent.handler.sendEmptyMessage(success ? 11 : 12);
        }
    }
}
