package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.DateUtils;

/**
 * 设置单开关旗标指令<br>
 * 
 *
 */
public class SetSingleFlagCommand extends PedometerCommand {

	/**
	 * 设置单开关旗标指令，长度不定
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param singleFlag 旗标值
	 */
	public SetSingleFlagCommand(BluetoothCallback callback, int length,
                                int singleFlag) {
		super(callback, (byte) 0x60, (byte) 0x70);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		// As in the other commands, the value takes exactly length bytes, and the same length goes
		// in the header.
		byte[] valueBuf = DateUtils.intToBytes(singleFlag, length);
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	/**
	 * 设置单开关旗标指令，长度为1
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param singleFlag 旗标值
	 */
	public SetSingleFlagCommand(BluetoothCallback callback, int length, byte singleFlag) {
		super(callback, (byte) 0x60, (byte) 0x71);

		// length is sent unchecked while the payload is always one byte, so callers should pass 1.
		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		byte[] valueBuf = new byte[] { singleFlag };
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	@Override
	public int parseResponse(int length, byte[] buf) {
		int error = -1;

		// Only a one-byte reply updates DeviceState.caloriesType; any other length returns -1.
		if (length == 0x01) {
			DeviceState.caloriesType = buf[0];
			error = 0;
		}
		return error;
	}

}
