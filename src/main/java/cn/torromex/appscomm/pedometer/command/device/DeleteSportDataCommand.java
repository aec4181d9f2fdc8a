/*
 * Builds a request to remove sport records from the device. The constructor encodes length into a
 * two-byte field and the value into length bytes for the base command, and parseResponse reports
 * success for any reply.
 */
package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.DateUtils;

/**
 * 删除运动数据指令<br>
 * 
 *
 */
public class DeleteSportDataCommand extends PedometerCommand {

	/**
	 * 删除运动数据指令<br>
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param sportData 数据值
	 */
	public DeleteSportDataCommand(BluetoothCallback callback, int length,
                                  int sportData) {
		super(callback, (byte) 0x53, (byte) 0x71);

		// The two-byte length field and the size of the value buffer both come from length, so
		// they always agree.
		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		byte[] valueBuf = DateUtils.intToBytes(sportData, length);
		this.setPayload(lenBuf);
		this.setData(valueBuf);

		LogUtil.info(logTag, "修改 : 准备删除设备中的运动数据...");
	}

	@Override
	public int parseResponse(int length, byte[] buf) {
		int error = 0;

		return error;
	}

}
