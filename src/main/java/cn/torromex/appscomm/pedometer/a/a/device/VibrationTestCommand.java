/*
 * Builds a command that carries one data byte to the device and puts the caller's declared size in
 * the two-byte payload field through DateUtils.intToBytes. parseResponse ignores any reply and
 * returns 0.
 */
package cn.torromex.appscomm.pedometer.a.a.device;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class VibrationTestCommand extends PedometerCommand {
	public VibrationTestCommand(BluetoothCallback callback,
			int _payloadDataSize, byte _payloadData) {
		super(callback, (byte) 0xFA, (byte) 0x71);
		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		byte payloadData[] = { _payloadData };
		LogUtil.info(logTag, "震动测试");
		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		return 0;
	}
}
