/*
 * Asks the device how many sport and sleep records it holds. The constructor sends length as two
 * bytes followed by a value of length bytes, and parseResponse reads a four-byte reply into
 * DeviceState.sportTotal and sleepTotal.
 */
package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.DateUtils;

/**
 * 询问运动和睡眠数据个数指令<br>
 * 
 *
 */
public class QuerySportSleepCountCommand extends PedometerCommand {

	/**
	 * 询问运动和睡眠数据个数指令，数据长度不定<br>
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param sportSleepCount 数据值
	 */
	public QuerySportSleepCountCommand(BluetoothCallback callback, int length,
                                       int sportSleepCount) {
		super(callback, (byte) 0x52, (byte) 0x70);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		byte[] valueBuf = DateUtils.intToBytes(sportSleepCount, length);
		LogUtil.info(logTag, "查询 : 准备获取运动和睡眠条数...");
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	@Override
	public int parseResponse(int length, byte[] buf) {
		int error = 0;

		// Exactly four bytes are required; any other length returns -1 and both totals keep their
		// old values.
		if (length == 4) {
			// Bytes 0-1 hold the sport count and bytes 2-3 the sleep count; each pair is combined
			// by DateUtils.bytesToLong and cast to int.
			DeviceState.sportTotal = (int) DateUtils.bytesToLong(buf, 0, 1);
			DeviceState.sleepTotal = (int) DateUtils.bytesToLong(buf, 2, 3);
			LogUtil.info(logTag, "查询返回 : 运动数据" + DeviceState.sportTotal + "条 "
					+ "睡眠数据" + DeviceState.sleepTotal + "条!!!");
		} else {
			error = -1;
		}
		return error;
	}

}
