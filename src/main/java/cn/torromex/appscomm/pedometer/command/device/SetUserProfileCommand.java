/*
 * Builds a user-profile command and reads a five-byte reply into bedtime, wake time and one
 * further value in DeviceState. The first constructor sends one value sized by length. The second
 * sends five separate bytes and passes 0x71 instead of 0x70 as the base command's second byte.
 * Both constructors write length as a two-byte field ahead of the data.
 */
package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.DateUtils;

/**
 * 设置userProfile指令
 */
public class SetUserProfileCommand extends PedometerCommand {

	/**
	 * 设置userProfile指令，长度自定义
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param userProfile userProfile值
	 */
	public SetUserProfileCommand(BluetoothCallback callback, int length, int userProfile) {
		super(callback, (byte) 0x58, (byte) 0x70);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		byte[] valueBuf = DateUtils.intToBytes(userProfile, length);
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	/**
	 * 设置userProfile指令，长度固定为5
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param userProfileValue1 第1个值
	 * @param userProfileValue2 第2个值
	 * @param userProfileValue3 第3个值
	 * @param userProfileValue4 第4个值
	 * @param userProfileValue5 第5个值
	 */
	public SetUserProfileCommand(BluetoothCallback callback, int length, byte userProfileValue1,
                                 byte userProfileValue2, byte userProfileValue3, byte userProfileValue4,
                                 byte userProfileValue5) {
		super(callback, (byte) 0x58, (byte) 0x71);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		// The data is always five bytes regardless of length, so length should be 5 for the length
		// field to agree with the data.
		byte[] valueBuf = new byte[] { userProfileValue1, userProfileValue2, userProfileValue3,
				userProfileValue4, userProfileValue5 };
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	@Override
	public int parseResponse(int length, byte[] buf) {
		int error = -1;

		// Any reply length other than 5 returns -1 without touching DeviceState.
		if (length == 0x05) {
			// Each byte is masked to 0-255. Bytes 0-1 are the bedtime hour and minute and bytes
			// 2-3 the wake hour and minute, so 0x16 0x1E reads as 22:30.
			DeviceState.bedTimeHour = buf[0] & 0xFF;
			DeviceState.bedTimeMin = buf[1] & 0xFF;
			DeviceState.awakeTimeHour = buf[2] & 0xFF;
			DeviceState.awakeTimeMin = buf[3] & 0xFF;
			DeviceState.userProfileValue5 = buf[4] & 0xFF;
			error = 0;
		}
		return error;
	}

}
