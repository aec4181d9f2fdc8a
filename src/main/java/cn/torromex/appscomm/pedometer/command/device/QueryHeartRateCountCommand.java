/*
 * Asks the device how many heart-rate records it holds, and stores the count from a two-byte reply
 * in DeviceState.heartRateTotal. The constructor encodes length into two bytes and the request
 * value into length bytes.
 */
package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.DateUtils;

/**
 * 询问心率数据个数指令<br>
 * 
 *
 */
public class QueryHeartRateCountCommand extends PedometerCommand {

	/**
	 * 询问心率数据个数指令，数据长度不定<br>
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param heartRateCount 数据值
	 */
	public QueryHeartRateCountCommand(BluetoothCallback callback, int length,
                                      int heartRateCount) {
		super(callback, (byte) 0x59, (byte) 0x70);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		byte[] valueBuf = DateUtils.intToBytes(heartRateCount, length);
		LogUtil.info(logTag, "查询 : 准备获取心率条数...");
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	@Override
	public int parseResponse(int length, byte[] buf) {
		int error = 0;

		// A reply of any other length returns -1 and leaves the previous count in place.
		if (length == 2) {
			// Bytes 0 and 1 are combined by DateUtils.bytesToLong into one count and narrowed to
			// int.
			DeviceState.heartRateTotal = (int) DateUtils.bytesToLong(buf, 0, 1);
			LogUtil.info(logTag, "查询返回 : 心率数据" + DeviceState.heartRateTotal + "条!!!");
		} else {
			error = -1;
		}
		return error;
	}

}
