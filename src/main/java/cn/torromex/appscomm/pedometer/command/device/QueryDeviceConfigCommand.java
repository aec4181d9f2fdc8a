/*
 * Builds a device-config request and decodes an eight-byte reply into inactivity-alert settings
 * held in the static DeviceState fields. The first constructor sends one value sized by length.
 * The second packs six single bytes followed by a two-byte flag, and passes 0x71 rather than 0x70
 * as the base command's second byte.
 */
package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.DateUtils;

/**
 * 查询device config指令<br>
 * 
 *
 */
public class QueryDeviceConfigCommand extends PedometerCommand {

	/**
	 * 查询device config指令，数据长度不固定<br>
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param deviceConfig 数据值
	 */
	public QueryDeviceConfigCommand(BluetoothCallback callback, int length,
                                    int deviceConfig) {
		super(callback, (byte) 0x5E, (byte) 0x70);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		byte[] valueBuf = DateUtils.intToBytes(deviceConfig, length);
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	/**
	 * 查询device config指令，数据为6个单字节值加2个字节<br>
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param uid1 第0字节
	 * @param uid2 第1字节
	 * @param uid3 第2字节
	 * @param uid4 第3字节
	 * @param uid5 第4字节
	 * @param uid6 第5字节
	 * @param officialFlag 第6、7字节
	 */
	public QueryDeviceConfigCommand(BluetoothCallback callback, int length, int uid1, int uid2, int uid3, int uid4, int uid5, int uid6, int officialFlag) {
		super(callback, (byte) 0x5E, (byte) 0x71);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		// Indexes 0 to 7 are all written, so length must be at least 8; any extra bytes stay zero.
		byte[] valueBuf = new byte[length];
        byte[] officialFlagBuf = DateUtils.intToBytes(officialFlag, 2);
		// Each cast keeps only the low eight bits of the int, so 0x1FF is sent as 0xFF.
		valueBuf[0] = (byte)uid1;
		valueBuf[1] = (byte)uid2;
		valueBuf[2] = (byte)uid3;
		valueBuf[3] = (byte)uid4;
		valueBuf[4] = (byte)uid5;
		valueBuf[5] = (byte)uid6;
		System.arraycopy(officialFlagBuf, 0, valueBuf, 6, officialFlagBuf.length);
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	@Override
	public int parseResponse(int length, byte[] buf) {
		int error = 0;
		// Any length other than 8 returns -1 and changes no DeviceState field; bytes 6 and 7 of
		// the reply are not read.
		if (length == 0x08) {
			// Bit 7 of the first byte is the on/off switch and the low seven bits are the cycle:
			// 0x85 gives the switch on with cycle 5.
			DeviceState.inactivityAlertSwitch = (buf[0] & 0x80) > 0;
			DeviceState.inactivityAlertCycle = buf[0] & 0x7F;
			// Masking with 0xFF turns the signed byte into 0 to 255, so 0xC8 is read as 200 rather
			// than -56.
			DeviceState.inactivityAlertInterval = buf[1] & 0xFF;
			DeviceState.inactivityAlertStartHour = buf[2] & 0xFF;
			DeviceState.inactivityAlertStartMin = buf[3] & 0xFF;
			DeviceState.inactivityAlertEndHour = buf[4] & 0xFF;
			DeviceState.inactivityAlertEndMin = buf[5] & 0xFF;
		} else {
			error = -1;
		}
		return error;
	}

}
