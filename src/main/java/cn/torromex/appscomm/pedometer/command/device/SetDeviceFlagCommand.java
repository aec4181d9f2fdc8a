package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.DateUtils;

/**
 * 设置单开关旗标指令
 *
 */
public class SetDeviceFlagCommand extends PedometerCommand {

	/**
	 * 设置单开关旗标，长度不定<br>
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param singleFlag 旗标值
	 */
	public SetDeviceFlagCommand(BluetoothCallback callback, int length,
                                int singleFlag) {
		// The 0x70 variant sends the flag as a number spread over length bytes; the byte variant
		// below uses 0x71 with the same first code.
		super(callback, (byte) 0x5C, (byte) 0x70);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		// The flag is written into exactly length bytes, so length must be large enough to hold
		// singleFlag's value.
		byte[] valueBuf = DateUtils.intToBytes(singleFlag, length);
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	/**
	 * 设置单开关旗标存在1个字节<br>
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param singleFlag 旗标值
	 */
	public SetDeviceFlagCommand(BluetoothCallback callback, int length,
                                byte singleFlag) {
		super(callback, (byte) 0x5C, (byte) 0x71);

		// length is sent as given and is not checked against the one-byte value below, so callers
		// should pass 1.
		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		byte[] valueBuf = new byte[] { singleFlag };
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	@Override
	public int parseResponse(int length, byte[] buf) {
		int error = -1;

		// Only a one-byte reply is accepted; any other length returns -1 and leaves
		// DeviceState.heartRateFrequency unchanged.
		if (length == 0x01) {
			DeviceState.heartRateFrequency = buf[0];
			error = 0;
		}
		return error;
	}

}
