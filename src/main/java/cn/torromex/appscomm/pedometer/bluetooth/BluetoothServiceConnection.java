/*
 * Receives the bind result for BluetoothLeServiceNew and publishes it into BluetoothUtil. On
 * connect it stores the service instance, marks it bound and, unless bindOnly is set, starts a
 * device connection. On disconnect it clears both the flag and the reference, which stops
 * sendNextCommand from sending.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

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
  public void onServiceConnected(ComponentName componentName, IBinder service) {
    LogUtil.info(bluetoothUtil.TAG, "BluetoothLeServiceEx服务开启成功...,准备连接..." + " mac : " + bluetoothUtil.getMac() + " watchID : " + bluetoothUtil.getWatchId());
    bluetoothUtil.bluetoothService = ((BluetoothLeServiceNew.LocalBinder) service).getService();
    bluetoothUtil.serviceBound = true;
    if (!bluetoothUtil.bindOnly) {
      LogUtil.info(bluetoothUtil.TAG, "开启了蓝牙服务,并进行连接");
      // An empty address is passed. connectDevice returns early when neither a mac nor a watch ID
      // is stored.
      bluetoothUtil.connectDevice("");
    } else {
      LogUtil.info(bluetoothUtil.TAG, "仅仅开启蓝牙服务,不进行连接");
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    LogUtil.info(bluetoothUtil.TAG, "BluetoothLeServiceEx服务开启失败...");
    bluetoothUtil.serviceBound = false;
    bluetoothUtil.bluetoothService = null;
  }
}
