/*
 * Builds a device-settings request and reads a three-byte reply into heart-rate limits in
 * DeviceState. The bitmask constructor sends one value of length bytes. The other sends two
 * setting bytes and an on/off byte, and passes 0x71 instead of 0x70 to the base command.
 */
package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.DateUtils;

/**
 * 通过位掩码查询计步器设置指令
 * 
 *
 */
public class QueryDeviceSettingsCommand extends PedometerCommand {

	/**
	 * 通过位掩码查询计步器设置指令，长度不定
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param bitMask 位掩码
	 */
	public QueryDeviceSettingsCommand(BluetoothCallback callback, int length,
                                      int bitMask) {
		super(callback, (byte) 0x5D, (byte) 0x70);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		byte[] valueBuf = DateUtils.intToBytes(bitMask, length);
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	/**
	 * 通过位掩码查询计步器设置指令，长度固定为3
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param setting1 第1个设置
	 * @param setting2 第2个设置
	 * @param settingEnabled 开关
	 */
	public QueryDeviceSettingsCommand(BluetoothCallback callback, int length,
                                      byte setting1, byte setting2, boolean settingEnabled) {
		super(callback, (byte) 0x5D, (byte) 0x71);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		// The data is always these three bytes whatever length says, so length should be 3 for the
		// two-byte length field to match the data.
		byte[] valueBuf = new byte[] { setting1, setting2,
				(byte) (settingEnabled ? 0x01 : 0) };
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	@Override
	public int parseResponse(int length, byte[] buf) {
		int error = -1;

		// Only a three-byte reply is decoded: byte 0 is the maximum and byte 1 the minimum, each
		// read as 0 to 255.
		if (length == 0x03) {
			DeviceState.heartRateMax = buf[0] & 0xFF;
			DeviceState.heartRateMin = buf[1] & 0xFF;
			// The alert flag is true only when the byte is exactly 1; a value of 2 reads as false.
			DeviceState.heartRateRangeAlert = (buf[2] & 0xFF) == 0x01;
			error = 0;
		}
		return error;
	}

}
