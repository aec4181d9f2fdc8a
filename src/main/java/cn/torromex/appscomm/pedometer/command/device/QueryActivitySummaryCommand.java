/*
 * Sends a request for step, calorie, distance and sleep goal entries and stores the reply in
 * static DeviceState fields shared across the program. One constructor sends a single value sized
 * by length. The other packs a one-byte, a two-byte and another one-byte field, and passes 0x71
 * instead of 0x70 as the base command's second byte. parseResponse walks the reply in three-byte
 * groups, each made of a two-byte number plus one extra byte.
 */
package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.DateUtils;

/**
 * 查询最近一条运动和睡眠信息指令<br>
 * 
 *
 */
public class QueryActivitySummaryCommand extends PedometerCommand {
	/**
	 * 查询最近一条运动和睡眠信息指令(指定长度,可返回多条值)<br>
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param multipleFlag 数据值
	 */
	public QueryActivitySummaryCommand(BluetoothCallback callback, int length,
                                       int multipleFlag) {
		super(callback, (byte) 0x50, (byte) 0x70);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		byte[] valueBuf = DateUtils.intToBytes(multipleFlag, length);
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	/**
	 * 查询最近一条运动和睡眠信息指令。数据依次为1字节、2字节、1字节
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param multipleFlag 第0字节
	 * @param singleFlag 第1、2字节
	 * @param sleepFlag 第3字节
	 */
	public QueryActivitySummaryCommand(BluetoothCallback callback, int length,
                                       byte multipleFlag, int singleFlag, byte sleepFlag) {
		super(callback, (byte) 0x50, (byte) 0x71);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		// Only indexes 0 to 3 are written, so length must be at least 4; any bytes past index 3
		// are sent as zero.
		byte[] valueBuf = new byte[length];
		// singleFlag is cut to two bytes and copied into indexes 1 and 2, between multipleFlag and
		// sleepFlag.
		byte[] singleFlagBuf = DateUtils.intToBytes(singleFlag, 2);
		valueBuf[0] = multipleFlag;
		valueBuf[3] = sleepFlag;
		System.arraycopy(singleFlagBuf, 0, valueBuf, 1, 2);
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	@Override
	public int parseResponse(int length, byte[] buf) {
		int error = -1;
		int result;

		// A reply that is empty or not a whole number of three-byte groups returns -1 and leaves
		// DeviceState untouched.
		if (length > 0 && length % 3 == 0) {
			int number = length / 3;
			for (int i = 0; i < number; i++) {
				// Bytes i*3 and i*3+1 form the number for group i, while byte i*3+2 is kept
				// separately as that group's extra value.
				result = (int) DateUtils.bytesToLong(buf, i * 3, i * 3 + 1);
				int extraByte = buf[i * 3 + 2] & 0xff;
				// Group position picks the field: 0 is steps, 1 calories, 2 distance and 3 sleep
				// time. A fifth group or later is read but stored nowhere, yet the call still
				// returns 0.
				switch (i) {
				case 0:
					// The step goal arrives in hundreds: a number of 80 is stored as 8000.
					DeviceState.goalStep = result * 100;
					DeviceState.stepsExtra = extraByte;
					LogUtil.info(logTag, "步数:" + DeviceState.goalStep);
					break;
				case 1:
					DeviceState.goalCalories = result;
					DeviceState.caloriesExtra = extraByte;
					LogUtil.info(logTag, "卡路里:" + DeviceState.goalCalories);
					break;
				case 2:
					DeviceState.goalDistance = result;
					DeviceState.distanceExtra = extraByte;
					LogUtil.info(logTag, "距离:" + DeviceState.goalDistance);
					break;
				case 3:
					DeviceState.goalSleep = result;
					DeviceState.sleepTimeExtra = extraByte;
					LogUtil.info(logTag, "睡眠时间:" + DeviceState.goalSleep);
					break;
				}
			}
			error = 0;
		}
		return error;
	}

}
