package cn.torromex.appscomm.pedometer.command.device;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.bluetooth.RecordPackets;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.model.SportCacheData;

/**
 * 读取运动数据指令<br>
 * 数据为起始包序号: 0 读取全部包, n(从1开始) 只读取第n包(补发丢失的包)。<br>
 * 每包为 [包序号(2字节)][记录...], 每包最多7条记录, 每条: 时间戳(4字节) 步数(4) 距离(4) 卡路里(4) 时长(2)。
 * 时间戳为1970年起的秒数。
 */
public class ReadSportTotalCommand extends PedometerCommand {

	/** 每条记录的字节数 */
	private static final int RECORD_SIZE = 18;
	/** 每包最多的记录条数 */
	private static final int RECORDS_PER_PACKET = 7;

	private final RecordPackets packets;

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
		super(callback, (byte) 0x54, (byte) 0x70);

		byte[] lenBuf = DateUtils.intToBytes(length, 2);
		byte[] valueBuf = DateUtils.intToBytes(startPacket, length);
		this.packets = new RecordPackets(startPacket, (total + RECORDS_PER_PACKET - 1) / RECORDS_PER_PACKET);
		LogUtil.info(logTag, "查询 : 准备获取运动数据,共" + total + "条,起始包" + startPacket + "...");
		this.setPayload(lenBuf);
		this.setData(valueBuf);
	}

	/**
	 * 返回3 = 还有包要接收, 0 = 接收完毕, 4 = 有丢失的包(DeviceState.missingPackets)要重新获取
	 */
	@Override
	public int parseResponse(int length, byte[] buf) {
		if (length < 2) {
			return -1;
		}
		int packet = (int) DateUtils.bytesToLong(buf, 0, 1);
		packets.begin(packet, DeviceState.sportData);
		for (int i = 2; i + RECORD_SIZE <= length; i += RECORD_SIZE) {
			SportCacheData sport = new SportCacheData();
			sport.timestamp = DateUtils.bytesToLong(buf, i, i + 3);
			sport.steps = (int) DateUtils.bytesToLong(buf, i + 4, i + 7);
			sport.distance = (int) DateUtils.bytesToLong(buf, i + 8, i + 11);
			sport.calories = (int) DateUtils.bytesToLong(buf, i + 12, i + 15);
			sport.duration = (int) DateUtils.bytesToLong(buf, i + 16, i + 17);
			// 缓存表以这个时间文本为键
			sport.extra = DateUtils.formatDate(sport.timestamp, 14, true);
			DeviceState.sportData.add(sport);
		}
		LogUtil.info(logTag, "查询返回 : 运动数据第" + packet + "包,已有" + DeviceState.sportData.size() + "条");

		return packets.end(packet);
	}

}
