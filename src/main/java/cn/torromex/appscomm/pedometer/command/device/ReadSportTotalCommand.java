/*
 * Reads sport records (command 0x54) into DeviceState.sportData, seven 18-byte records per packet.
 * A full packet body is therefore 2 + 7 * 18 = 128 bytes, and ReadRecordsCommand hands each
 * record's offset to parseRecord.
 */
package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.model.SportCacheData;

/**
 * 读取运动数据指令<br>
 * 每包最多7条记录, 每条: 时间戳(4字节) 步数(4) 距离(4) 卡路里(4) 时长(2)。
 */
public class ReadSportTotalCommand extends ReadRecordsCommand<SportCacheData> {

	/**
	 * 读取运动数据指令<br>
	 * 
	 * @param callback 回调
	 * @param length 数据长度
	 * @param startPacket 起始包序号, 0 = 全部
	 * @param total 手环中的记录条数
	 */
	public ReadSportTotalCommand(BluetoothCallback callback, int length,
                                  int startPacket, int total) {
		super(callback, (byte) 0x54, "运动", DeviceState.sportData, 18, 7, length, startPacket, total);
	}

	@Override
	SportCacheData parseRecord(byte[] buf, int i) {
		SportCacheData sport = new SportCacheData();
		// Every field is unsigned little-endian, and the time is in epoch seconds.
		sport.timestamp = DateUtils.bytesToLong(buf, i, i + 3);
		sport.steps = (int) DateUtils.bytesToLong(buf, i + 4, i + 7);
		sport.distance = (int) DateUtils.bytesToLong(buf, i + 8, i + 11);
		sport.calories = (int) DateUtils.bytesToLong(buf, i + 12, i + 15);
		// Duration takes only bytes 16 and 17, so it is at most 65535.
		sport.duration = (int) DateUtils.bytesToLong(buf, i + 16, i + 17);
		// 缓存表以这个时间文本为键
		sport.extra = DateUtils.formatDate(sport.timestamp, 14, true);
		return sport;
	}

}
