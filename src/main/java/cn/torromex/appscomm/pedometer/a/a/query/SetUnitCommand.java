/*
 * Sends one unit byte to the device. parseResponse stores a one-byte reply as an unsigned value in
 * DeviceState.unit and returns 0. It returns -1 for a reply of any other length, which leaves the
 * unit unchanged.
 */
package cn.torromex.appscomm.pedometer.a.a.query;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class SetUnitCommand extends PedometerCommand {
	public SetUnitCommand(BluetoothCallback callback, int _payloadDataSize,
			byte _payloadData) {
		super(callback, (byte) 0x0C, (byte) 0x71);
		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		byte payloadData[] = { _payloadData };
		LogUtil.info(logTag, "设置 : 准备设置单位...");
		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		if (dataSize == 1) {
			DeviceState.unit = data[0] & 0xFF;
			return 0;
		} else {
			return -1;
		}
	}
}
