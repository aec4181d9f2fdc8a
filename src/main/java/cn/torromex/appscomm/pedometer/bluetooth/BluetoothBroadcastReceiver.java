/*
 * Turns broadcasts from the GATT service, the Bluetooth adapter and the location providers into
 * state changes on the shared BluetoothUtil. Connect and disconnect events set the connected and
 * ready flags, and a disconnect reconnects while a service is held. Service discovery marks the
 * link ready and starts the command queue. Write callbacks and data notifications move the queue
 * forward or feed the frame reassembly. When the adapter turns on, or GPS turns on while
 * disconnected, the service is restarted unless a DFU screen is showing.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUResultUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;

class BluetoothBroadcastReceiver extends BroadcastReceiver {

  /**
   * Shared util whose package-private flags and queue are read and written directly from here.
   */
  final BluetoothUtil bluetoothUtil;

  BluetoothBroadcastReceiver(BluetoothUtil bluetoothUtil) {
    this.bluetoothUtil = bluetoothUtil;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    // A connection alone is not enough to send: ready stays false until services are discovered.
    if ("com.mykronoz.torromex3.ACTION_GATT_CONNECTED".equals(action)) {
      LogUtil.verbose(bluetoothUtil.TAG, "----------------------蓝牙消息 : 已连接(" + action + ")----------------------------------");
      bluetoothUtil.connected = true;
      bluetoothUtil.ready = false;
    } else if ("com.mykronoz.torromex3.ACTION_GATT_DISCONNECTED".equals(action)) {
      LogUtil.verbose(bluetoothUtil.TAG, "----------------------蓝牙消息 : 断开连接(" + action + ")-----------------------------");
      bluetoothUtil.connected = false;
      bluetoothUtil.ready = false;
      // 断开连接后，如果 bluetoothService != null,尝试重新连接
      if (bluetoothUtil.bluetoothService != null) {
        // bindOnly chooses the reconnect path. connectDevice needs a stored mac or watch ID, while
        // connectToMac stores the given mac and connects without that check.
        if (!bluetoothUtil.bindOnly) {
          bluetoothUtil.connectDevice(bluetoothUtil.mac);
        } else {
          bluetoothUtil.connectToMac(bluetoothUtil.mac);
        }
      }
    } else if ("com.mykronoz.torromex3.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
      LogUtil.verbose(bluetoothUtil.TAG, "----------------------蓝牙消息 : 发现服务(" + action + ")----------------------");
      LogUtil.info(bluetoothUtil.TAG, "发现蓝牙," + (bluetoothUtil.connected ? "可以发送数据了!!!" : "还没有连接,还不可以发送数据!!!"));
      // 这个广播返回以后才是真正可以发送数据的，即可以操作GATT了，可以read,write
      if (DeviceHelper.currentUI.getClass() == SettingDFUUpdatingUI.class) {
        LogUtil.info(bluetoothUtil.TAG, "处于升级的界面,不进行断开重连...!!!");
      } else {
        if (bluetoothUtil.connected) {
          bluetoothUtil.ready = true;
          BluetoothLeServiceNew.servicesReady = true;
          // Clears any in-flight mark left from before the reconnect, so that sendNextCommand
          // sends the head again.
          bluetoothUtil.sending = false;
          ConnectionManager.getInstance().start();
          bluetoothUtil.sendNextCommand();
        } else {
          bluetoothUtil.ready = false;
          // Discovery that arrives with the connected flag false leads to a full service restart
          // instead.
          bluetoothUtil.restartService();
        }
      }
    } else if ("com.mykronoz.torromex3.ACTION_DATA_OTHER_FUNCTION_WRITER".equals(action)) {
      LogUtil.verbose(bluetoothUtil.TAG, "----------------------蓝牙消息 : 其他功能的写回调(" + action + ")----------------------");
      // 所有其他控制指令
      if (bluetoothUtil.commandQueue.size() > 0) {
        PedometerCommand command = bluetoothUtil.commandQueue.getFirst();
        // Only types -48, -47, -46 and 1 are finished by their write callback. Other head commands
        // stay queued until their reply is parsed.
        switch (command.getCmdType()) {
        case -48:
        case -47:
        case -46:
        case 1:
          bluetoothUtil.commandQueue.removeFirst();
          break;
        default:
          LogUtil.error(bluetoothUtil.TAG, "集合中的第一条命令不是音乐、拍照、找手机，不能删除...!!!");
          break;
        }

      }
      LogUtil.info(bluetoothUtil.TAG, "其他功能的写回调 , 还有 " + bluetoothUtil.commandQueue.size() + " 个命令");
      // Runs whether or not the head was removed.
      bluetoothUtil.sendNextCommand();
    } else if ("com.mykronoz.torromex3.ACTION_DATA_AVAILABLE".equals(action)) {
      LogUtil.verbose(bluetoothUtil.TAG, "----------------------蓝牙消息 : 接收到数据(" + action + ")------------------------------");
      // 连接以后才可以进行数据接收操作，notification
      bluetoothUtil.connected = true;
      bluetoothUtil.ready = true;
      bluetoothUtil.onDataReceived(intent.getByteArrayExtra("com.mykronoz.torromex3.EXTRA_DATA"));

    } else if ("com.mykronoz.torromex3.ACTION_GATT_REAL_TIME_HEART_RATE".equals(action)) {
      // The heart-rate extra is stored into pendingCount, with 90 used when the extra is absent.
      DeviceHelper.pendingCount = intent.getIntExtra("com.mykronoz.torromex3.EXTRA_DATA", 90);
      LogUtil.warn("heartrate_real_time", "目前心率值:" + intent.getIntExtra("com.mykronoz.torromex3.EXTRA_DATA", 90));
    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
      if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
        LogUtil.verbose(bluetoothUtil.TAG, "----------------------蓝牙消息 : 关闭蓝牙(" + action + ")--------------------------------------------");
        LogUtil.info(bluetoothUtil.TAG, "关闭了蓝牙,因为关闭蓝牙后会有断开广播,这里不需要做任何处理...!!!");
        // Only the scan status is reset here; the other clean-up waits for the disconnect
        // broadcast.
        BluetoothLeServiceNew.scanStatus = 0;
      } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
        LogUtil.verbose(bluetoothUtil.TAG, "----------------------蓝牙消息 : 打开蓝牙(" + action + ")--------------------------------------------");
        LogUtil.info(bluetoothUtil.TAG, "打开了蓝牙,准备尝试连接...!!!");
        if (DeviceHelper.checkGpsEnabled(true)) {
          // On either DFU screen, only the scan status is reset and no restart happens.
          if (DeviceHelper.currentUI.getClass() != SettingDFUUpdatingUI.class && DeviceHelper.currentUI.getClass() != SettingDFUResultUI.class) {
            BluetoothLeServiceNew.scanStatus = 0;
            bluetoothUtil.restartService();
          } else {
            BluetoothLeServiceNew.scanStatus = 0;
          }
        }
      }
    } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
      // 判断gps是否打开
      if (DeviceHelper.checkGpsEnabled(false)) {
        if (DeviceHelper.isBluetoothEnabled()) {
          // Acts only when GPS and Bluetooth are both on and the device is not yet connected.
          if (!bluetoothUtil.connected) {
            LogUtil.verbose(bluetoothUtil.TAG, "----------------------蓝牙消息 : 打开GPS(" + action + ")--------------------------------------------");
            LogUtil.info(bluetoothUtil.TAG, "GPS和蓝牙都开启了,并且现在还没有连接,所以准备重启服务进行重连...");
            BluetoothLeServiceNew.scanStatus = 0;
            if (DeviceHelper.currentUI.getClass() != SettingDFUUpdatingUI.class && DeviceHelper.currentUI.getClass() != SettingDFUResultUI.class) {
              // Restarts 6 s later; posted, as onReceive runs on the main thread.
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  bluetoothUtil.restartService();
                }
              }, 6000);
            }
          }
        }
      }
    } else {
      LogUtil.verbose(bluetoothUtil.TAG, "----------------------蓝牙消息 : 其他消息(" + action + ")----------------------");
    }
  }
}
