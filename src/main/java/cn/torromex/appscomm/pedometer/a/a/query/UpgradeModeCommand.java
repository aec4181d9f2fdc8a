/*
 * Sends one byte asking the device to enter upgrade mode and judges its answer from the first
 * reply byte.
 */
package cn.torromex.appscomm.pedometer.a.a.query;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class UpgradeModeCommand extends PedometerCommand {
	public UpgradeModeCommand(BluetoothCallback callback, int _payloadDataSize,
			byte _payloadDataToWrite) {
		super(callback, (byte) 0x0E, (byte) 0x71);
		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		byte payloadData[] = { _payloadDataToWrite };
		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		LogUtil.info(logTag, "解析升级模式的80:" + data[0]);
		// Success, 0, comes only when the reply has data and its first byte is 0. A zero dataSize
		// or any non-zero first byte gives 1.
		if (dataSize > 0) {
			if (data[0] == 0) {
				return 0;
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}
}
