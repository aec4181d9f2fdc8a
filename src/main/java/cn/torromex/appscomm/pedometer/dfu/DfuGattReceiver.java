/*
 * Receives broadcasts from the firmware-update Bluetooth service and from the system adapter, and
 * drives the BackgroundTaskManager passed in by setting its connected and retryCount fields and
 * calling its methods. A disconnect triggers a reconnect until retryCount reaches 10, after which
 * the task stops and the callback reports failure. Service discovery sets retryCount to 10 and
 * starts the upgrade. Received data and write completions both go to processData.
 */
package cn.torromex.appscomm.pedometer.dfu;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.service.DFUUpdateService;

class DfuGattReceiver extends BroadcastReceiver {

    final BackgroundTaskManager owner;

    DfuGattReceiver(final BackgroundTaskManager owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_CONNECTED".equals(action)) { //连接成功。
            LogUtil.info(BackgroundTaskManager.TAG, "蓝牙消息:已连接...");
            owner.connected = true;
        } else if ("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_TIMEOUT".equals(action)) { //超时。
            LogUtil.info(BackgroundTaskManager.TAG, "蓝牙消息:超时...");
            owner.connected = false;
            // Unlike a disconnect, a timeout reconnects without increasing retryCount.
            owner.dfuService.connect(owner.device, 1);
        } else if ("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_DISCONNECTED".equals(action)) { //断开
            LogUtil.info(BackgroundTaskManager.TAG, "蓝牙消息:断开...");
            owner.retryCount++;

            // Starting from 0, disconnects 1 through 9 each reconnect, and the tenth gives up; it
            // also gives up at once if the service reference was cleared.
            if (owner.retryCount < 10 && owner.dfuService != null) {
                owner.dfuService.connect(owner.device, 1);
            } else {
                owner.connected = false;
                owner.stopTask();
                owner.upgradeCallback.upgradeResult(false);
            }

        } else if ("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { //连接后可以写数据。
            LogUtil.error((Object) BackgroundTaskManager.TAG, "" + (owner.connected ? "可以发送数据了!!!" : "还没有连接,还不可以发送数据!!!"));
            LogUtil.info(BackgroundTaskManager.TAG, "开始升级时间:" + DateUtils.formatDate(System.currentTimeMillis(), 1));

            // With retryCount at 10, any disconnect after the upgrade starts goes straight to the
            // failure path instead of reconnecting.
            owner.retryCount = 10;
            owner.connected = true;
            DFUUpdateService.isReady = true;
            // Any pending operation on the shared DeviceCommander is cancelled before the upgrade
            // begins.
            DeviceCommander.getInstance().cancelOperation();

            owner.startUpgrade();
        } else if ("com.mykronoz.torromex3.DFUUpdateService.ACTION_DATA_AVAILABLE".equals(action)) { //接收通知回调
            owner.connected = true;
            byte[] value = intent.getByteArrayExtra("com.mykronoz.torromex3.DFUUpdateService.EXTRA_DATA");
            owner.processData(value);
        } else if ("com.mykronoz.torromex3.DFUUpdateService.ACTION_DATA_WRITER_CALLBACK".equals(action)) { //写通知回调
            // A write completion carries no payload, so processData gets null instead of received
            // bytes.
            owner.processData(null);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The -1 default means an intent missing this extra never counts as the adapter
            // turning off.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                LogUtil.info(BackgroundTaskManager.TAG, "");
                owner.stopTask();
                owner.upgradeCallback.upgradeResult(false);
            }
        }
    }
}
