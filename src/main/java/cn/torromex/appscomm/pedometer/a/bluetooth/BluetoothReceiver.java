/*
 * Reacts to Bluetooth broadcasts by updating the connection flags held on a BluetoothUtil and
 * calling back into it. GATT connect, disconnect and timeout clear readiness. A
 * services-discovered broadcast marks the link ready and starts sending only if a connect was seen
 * first; otherwise it restarts the service. Incoming data goes to handleReceivedData, a write
 * callback may close the current send, and the adapter coming on triggers a reconnect.
 */
package cn.torromex.appscomm.pedometer.a.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;

/**
 * 蓝牙操作广播接收器
 */
class BluetoothReceiver extends BroadcastReceiver {
	/**
	 * Shared state holder: every branch below changes its fields instead of keeping any state in
	 * this receiver.
	 */
	final BluetoothUtil manager;

	BluetoothReceiver(BluetoothUtil manager) {
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtil.info("BluetoothUtilL11", "----------------------蓝牙消息 : "
				+ action + "----------------------");
		if ("com.mykronoz.torromex3.ACTION_GATT_CONNECTED".equals(action)) {
			manager.deviceConnected = true;
			// 准备标志置空
			manager.bluetoothReady = false;
		} else if ("com.mykronoz.torromex3.ACTION_GATT_DISCONNECTED"
				.equals(action)) {
			manager.deviceConnected = false;
			// 准备标志置空
			manager.bluetoothReady = false;
			// connectDevice is called with an empty string, and only while a service reference
			// exists.
			if (manager.service != null) {
				manager.connectDevice("");
			}
		} else if ("com.mykronoz.torromex3.ACTION_GATT_TIMEOUT".equals(action)) {
			manager.deviceConnected = false;
			// 准备标志置空
			manager.bluetoothReady = false;
		} else if ("com.mykronoz.torromex3.ACTION_GATT_SERVICES_DISCOVERED"
				.equals(action)) {

			LogUtil.info("BluetoothUtilL11", "发现蓝牙," + (manager.deviceConnected ? "可以发送数据了!!!" : "还没有连接,还不可以发送数据!!!"));
			if (manager.deviceConnected) {
				manager.bluetoothReady = true;
				BluetoothLeServiceNew.servicesReady = true;
				// sending is cleared before sendNextPacket, so the next packet is not held back by
				// an earlier send still marked as in progress.
				manager.sending = false;
				manager.sendNextPacket();
			} else {
				// 准备标志置空
				manager.bluetoothReady = false;
				manager.restartService();
			}
		} else if ("com.mykronoz.torromex3.ACTION_DATA_AVAILABLE".equals(action)) {
			// Any data arrival is taken as proof that the link is connected and ready, even with
			// no services broadcast before it.
			manager.deviceConnected = true;
			manager.bluetoothReady = true;

			final byte[] data = intent
					.getByteArrayExtra("com.mykronoz.torromex3.EXTRA_DATA");
			manager.handleReceivedData(data);
		} else if ("com.mykronoz.torromex3.ACTION_DATA_WRITER_CALLBACK"
				.equals(action)) {
			// 数据到达与写回调都收到后,本次发送才结束
			if (manager.retryCount == 1) {
				manager.retryCount = 0;
				manager.sending = false;
				manager.onSendFinished();
			} else {
				// Any value other than 1 is overwritten with 2 and sending stays set, so this
				// callback alone does not end the send.
				manager.retryCount = 2;
			}
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			LogUtil.info("BluetoothUtilL11", "蓝牙消息...!");
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
				LogUtil.info("BluetoothUtilL11",
						"关闭了蓝牙,因为关闭蓝牙后会有断开广播,这里不需要做任何处理...!!!");
			} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
				LogUtil.info("BluetoothUtilL11", "打开了蓝牙,准备尝试连接...!!!");
				// 重新尝试连接
				if (manager.service != null) {
					manager.connectDevice("");
				}
			}
		} else {
			LogUtil.info("BluetoothUtilL11", "其他蓝牙消息...");

			intent.getByteArrayExtra("com.mykronoz.torromex3.EXTRA_DATA");
		}
	}

}
