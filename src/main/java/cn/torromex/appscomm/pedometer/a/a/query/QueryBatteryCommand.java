/*
 * Asks the device for its battery level. The constructor encodes the request value in the
 * requested number of bytes. parseResponse accepts only a one-byte reply, stores it in
 * DeviceState.batteryLevel and returns 0; it returns -1 for any other size and leaves the level
 * untouched.
 */
package cn.torromex.appscomm.pedometer.a.a.query;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class QueryBatteryCommand extends PedometerCommand {
	public QueryBatteryCommand(BluetoothCallback callback,
			int _payloadDataSize, int _payloadData) {
		super(callback, (byte) 0x08, (byte) 0x70);
		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		byte payloadData[] = DateUtils.intToBytes(_payloadData, _payloadDataSize);
		LogUtil.info(logTag, "查询 : 准备获取电量值...");
		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		if (dataSize == 1) {
			// Masking with 0xFF reads the byte as unsigned, so 0xC8 gives 200 rather than -56.
			DeviceState.batteryLevel = data[0] & 0xFF;
			LogUtil.info(logTag, "查询返回 : 电量值是" + DeviceState.batteryLevel);
			return 0;
		} else {
			return -1;
		}
	}
}
