/*
 * Sets the device clock. The constructor packs year, month, day, hour, minute and second into a
 * seven-byte block. parseResponse only checks that a seven-byte reply arrived, logs it as hex and
 * returns 0, or -1 for any other length.
 */
package cn.torromex.appscomm.pedometer.a.a.query;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

/**
 * PedometerCommand subclass - Handles the Set Device Time command.
 */
public class SetSyncTimeCommand extends PedometerCommand {
	/**
	 * Create a Set Time Command
	 */
	public SetSyncTimeCommand(BluetoothCallback callback,
			int _payloadDataSize, int year, int month, int day, int hour,
			int minute, int second) {
		super(callback, (byte) 0x04, (byte) 0x71);
		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		// The block is sized by the declared size but always filled at offsets 0 to 6. The size
		// must be at least 7 or arraycopy throws, and a larger size leaves zero bytes at the end.
		byte payloadData[] = new byte[_payloadDataSize];

		byte year_b[] = DateUtils.intToBytes(year, 2);
		byte month_b[] = DateUtils.intToBytes(month, 1);
		byte day_b[] = DateUtils.intToBytes(day, 1);
		byte hour_b[] = DateUtils.intToBytes(hour, 1);
		byte minute_b[] = DateUtils.intToBytes(minute, 1);
		byte second_b[] = DateUtils.intToBytes(second, 1);
		// The year takes offsets 0 and 1 and each later field takes a single byte. For example,
		// month 3 and day 5 land at offsets 2 and 3, and second goes last at offset 6.
		System.arraycopy(year_b, 0, payloadData, 0, 2);
		System.arraycopy(month_b, 0, payloadData, 2, 1);
		System.arraycopy(day_b, 0, payloadData, 3, 1);
		System.arraycopy(hour_b, 0, payloadData, 4, 1);
		System.arraycopy(minute_b, 0, payloadData, 5, 1);
		System.arraycopy(second_b, 0, payloadData, 6, 1);
		LogUtil.info(logTag, "设置 : 准备同步时间到设备...");
		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		if (dataSize == 7) {
			String time = DateUtils.toHexString(data);
			LogUtil.info(logTag, "查询返回 : 设备的时间是:" + time);
			return 0;
		} else {
			return -1;
		}
	}
}
