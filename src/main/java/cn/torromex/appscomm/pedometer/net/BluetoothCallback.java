/*
 * Callback pair that reports a Bluetooth operation's success or failure with a payload.
 */
package cn.torromex.appscomm.pedometer.net;

public interface BluetoothCallback {
    public void onBluetoothSuccessCallBack(Object object);
    public void onBluetoothFailedCallBack(Object object);
}
