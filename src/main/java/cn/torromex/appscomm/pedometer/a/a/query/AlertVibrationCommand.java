/*
 * Reads or writes the device's per-event vibration settings. The int constructor builds a request
 * whose data is the given value encoded in the given number of bytes, and passes 0x70 to
 * PedometerCommand. The two-byte constructor sets the first two data bytes explicitly and passes
 * 0x71. parseResponse copies each reply byte, by position, into shared static fields of
 * DeviceState and logs all ten values, including any it did not update.
 */
package cn.torromex.appscomm.pedometer.a.a.query;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class AlertVibrationCommand extends PedometerCommand {
	public AlertVibrationCommand(BluetoothCallback callback,
			int _payloadDataSize, int _payloadData) {
		super(callback, (byte) 0x0A, (byte) 0x70);
		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		byte payloadData[] = DateUtils.intToBytes(_payloadData, _payloadDataSize);
		super.setPayload(payload);
		super.setData(payloadData);
	}

	public AlertVibrationCommand(BluetoothCallback callback,
			int _payloadDataSize, byte _payloadData0, byte _payloadData1) {
		super(callback, (byte) 0x0A, (byte) 0x71);
		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		// The array is sized by the declared size, so a size below 2 throws
		// ArrayIndexOutOfBoundsException, and any bytes past index 1 stay zero.
		byte payloadData[] = new byte[_payloadDataSize];
		payloadData[0] = _payloadData0;
		payloadData[1] = _payloadData1;
		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		if (dataSize > 0) {
			String msg = "";
			// The loop walks data.length, not dataSize. Indexes 0 through 9 each map to one
			// DeviceState field, and any later bytes fall through the switch unused. A 4-byte
			// reply therefore updates only anti-lost, alarm, incoming-call and missed-call, and
			// leaves the other six at their earlier values.
			for (int i = 0; i < data.length; ++i) {
				byte value = data[i];
				switch (i) {
				case 0:
					DeviceState.antiLostVibration = value;
					break;
				case 1:
					DeviceState.alarmVibration = value;
					break;
				case 2:
					DeviceState.incomingCallVibration = value;
					break;
				case 3:
					DeviceState.missedCallVibration = value;
					break;
				case 4:
					DeviceState.smsVibration = value;
					break;
				case 5:
					DeviceState.socialVibration = value;
					break;
				case 6:
					DeviceState.emailVibration = value;
					break;
				case 7:
					DeviceState.calendarVibration = value;
					break;
				case 8:
					DeviceState.sedentaryVibration = value;
					break;
				case 9:
					DeviceState.lowBatteryVibration = value;
					break;
				}
			}
			msg = "防丢震动(" + DeviceState.antiLostVibration + ") " + "闹钟震动("
					+ DeviceState.alarmVibration + ") " + "来电震动(" + DeviceState.incomingCallVibration + ") "
					+ "未接来电震动(" + DeviceState.missedCallVibration + ") " + "短信震动("
					+ DeviceState.smsVibration + ") " + "社交震动(" + DeviceState.socialVibration + ") "
					+ "邮件震动(" + DeviceState.emailVibration + ") " + "日历震动("
					+ DeviceState.calendarVibration + ") " + "久坐震动(" + DeviceState.sedentaryVibration + ") "
					+ "低电震动(" + DeviceState.lowBatteryVibration + ")";
			LogUtil.info(logTag, msg);
			return 0;
		} else {
			return -1;
		}
	}
}
