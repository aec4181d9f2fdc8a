/*
 * Reads the heart-rate records (command 0x5B) into DeviceState.heartRateData. ReadRecordsCommand
 * does the packet work, and this class only decodes each 5-byte record.
 */
package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.model.HeartRateData;

/**
 * 读取心率数据指令<br>
 * 每包最多26条记录, 每条: 时间戳(4字节) 心率(1)。
 */
public class ReadHeartRateTotalCommand extends ReadRecordsCommand<HeartRateData> {

	/**
	 * 读取心率数据指令<br>
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param startPacket 起始包序号, 0 = 全部
	 * @param total 手环中的记录条数
	 */
	public ReadHeartRateTotalCommand(BluetoothCallback callback, int length,
                                  int startPacket, int total) {
		super(callback, (byte) 0x5B, "心率", DeviceState.heartRateData, 5, 26, length, startPacket, total);
	}

	@Override
	HeartRateData parseRecord(byte[] buf, int i) {
		// Bytes 0 to 3 are the little-endian timestamp in seconds. Byte 4 is the rate read
		// unsigned, so 0xB4 gives 180. The index is the list size before this record is added.
		return new HeartRateData(DeviceState.heartRateData.size(), buf[i + 4] & 0xFF,
				DateUtils.bytesToLong(buf, i, i + 3));
	}

}
