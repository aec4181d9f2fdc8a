/*
 * Builds read and write commands for a settings record of five or eight bytes. The int constructor
 * encodes a single request value with 0x70, and the byte constructor lays out up to eight fields
 * in order with 0x71. parseResponse accepts a five- or eight-byte reply, copies it as unsigned
 * values into DeviceState's watchFace fields in order, and returns -1 for any other length.
 */
package cn.torromex.appscomm.pedometer.a.a.query;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

/**
 * 提醒设置指令
 */
public class ReminderSettingsCommand extends PedometerCommand {
	public ReminderSettingsCommand(BluetoothCallback callback,
			int _payloadDataSize, int _payloadData) {
		super(callback, (byte) 0x05, (byte) 0x70);
		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		byte payloadData[] = DateUtils.intToBytes(_payloadData, _payloadDataSize);
		super.setPayload(payload);
		super.setData(payloadData);
	}

	/**
	 * 
	 * @param callback
	 * @param _payloadDataSize
	 *            5 or 8
	 * @param status
	 * @param id
	 *            提醒设置id
	 * @param hour_start
	 * @param min_start
	 * @param hour_end
	 * @param min_end
	 * @param interval
	 * @param state
	 */
	public ReminderSettingsCommand(BluetoothCallback callback,
			int _payloadDataSize, byte status, byte id, byte hour_start,
			byte min_start, byte hour_end, byte min_end, byte interval,
			byte state) {
		super(callback, (byte) 0x05, (byte) 0x71);
		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		byte payloadData[] = new byte[_payloadDataSize];
		payloadData[0] = status;
		payloadData[1] = id;
		payloadData[2] = hour_start;
		payloadData[3] = min_start;
		payloadData[4] = hour_end;
		// With a size of 5, only status through hour_end are written, and min_end, interval and
		// state are dropped. A size of 6 or 7 also skips them and leaves trailing zeros, and a
		// size below 5 throws ArrayIndexOutOfBoundsException.
		if (_payloadDataSize == 8) {
			payloadData[5] = min_end;
			payloadData[6] = interval;
			payloadData[7] = state;
		}
		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		if (dataSize == 5 || dataSize == 8) {
			DeviceState.watchFaceDateFormat = data[0] & 0xFF;
			DeviceState.watchFaceTimeFormat = data[1] & 0xFF;
			DeviceState.watchFaceBatteryShow = data[2] & 0xFF;
			DeviceState.watchFaceLunarFormat = data[3] & 0xFF;
			DeviceState.watchFaceScreenFormat = data[4] & 0xFF;
			// A five-byte reply leaves the last three fields holding whatever they had before.
			if (dataSize == 8) {
				DeviceState.watchFaceBackgroundStyle = data[5] & 0xFF;
				DeviceState.watchFaceSportDataShow = data[6] & 0xFF;
				DeviceState.watchFaceUsernameFormat = data[7] & 0xFF;
			}
			return 0;
		}
		return -1;

	}
}
