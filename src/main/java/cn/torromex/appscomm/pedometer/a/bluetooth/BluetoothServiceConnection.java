/*
 * Ties the Android service lifecycle to BluetoothUtil's shared fields. On connect it takes the
 * service from the binder, marks it registered and starts a device connection. On disconnect it
 * clears both, which makes sendNextPacket stop writing.
 */
package cn.torromex.appscomm.pedometer.a.bluetooth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;

class BluetoothServiceConnection implements ServiceConnection {

    final BluetoothUtil bluetoothUtil;

    BluetoothServiceConnection(BluetoothUtil bluetoothUtil) {
        this.bluetoothUtil = bluetoothUtil;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        LogUtil.info("BluetoothUtilL11","BluetoothLeServiceEx服务开启成功...,准备连接... mac : "+bluetoothUtil.getMacAddress()+" watchID : "+bluetoothUtil.getWatchId());
        // The binder is cast to BluetoothLeServiceNew.LocalBinder; a binder of any other type
        // throws ClassCastException.
        bluetoothUtil.service = ((BluetoothLeServiceNew.LocalBinder) iBinder).getService();
        BluetoothLeServiceNew.connecting = false;
        bluetoothUtil.registered = true;
        // service and registered are set first because connectDevice dereferences service. An
        // empty string is passed rather than the stored mac.
        bluetoothUtil.connectDevice("");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        LogUtil.info("BluetoothUtilL11","BluetoothLeServiceEx服务开启失败...");
        bluetoothUtil.registered = false;
        bluetoothUtil.service = null;
    }
}
