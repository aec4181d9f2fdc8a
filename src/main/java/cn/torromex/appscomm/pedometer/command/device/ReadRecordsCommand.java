/*
 * Base of the record reads. It sends the start packet number; then, for every answer packet, it
 * reads the two-byte packet number, cuts the rest into fixed-size records decoded by the subclass,
 * and appends them to a DeviceState list. RecordPackets holds the packet bookkeeping across
 * answers, and its code becomes the return value.
 */
package cn.torromex.appscomm.pedometer.command.device;

import java.util.List;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.bluetooth.RecordPackets;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

/**
 * 读取记录指令(运动0x54, 睡眠0x56, 心率0x5B)<br>
 * 数据为起始包序号: 0 读取全部包, n(从1开始) 只读取第n包(补发丢失的包)。<br>
 * 每包为 [包序号(2字节)][记录...], 时间戳为1970年起的秒数。
 */
abstract class ReadRecordsCommand<T> extends PedometerCommand {

	private final String kind;
	private final List<T> records;
	/** 每条记录的字节数 */
	private final int recordSize;
	private final RecordPackets packets;

	/**
	 * @param kind 记录名(日志用)
	 * @param records 接收记录的列表(DeviceState)
	 * @param recordsPerPacket 每包最多的记录条数
	 * @param length 数据长度
	 * @param startPacket 起始包序号, 0 = 全部
	 * @param total 手环中的记录条数
	 */
	ReadRecordsCommand(BluetoothCallback callback, byte cmd, String kind, List<T> records, int recordSize,
			int recordsPerPacket, int length, int startPacket, int total) {
		super(callback, cmd, (byte) 0x70);
		this.kind = kind;
		this.records = records;
		this.recordSize = recordSize;
		// The last packet number is the record count divided by the records per packet, rounded
		// up. 30 heart-rate records at 26 per packet give 2. A count of 0 gives 0, so the first
		// packet already ends the read.
		this.packets = new RecordPackets(startPacket, (total + recordsPerPacket - 1) / recordsPerPacket);
		LogUtil.info(logTag, "查询 : 准备获取" + kind + "数据,共" + total + "条,起始包" + startPacket + "...");
		// The payload carries the data length in two bytes. The data is the start packet in that
		// many bytes, little-endian.
		this.setPayload(DateUtils.intToBytes(length, 2));
		this.setData(DateUtils.intToBytes(startPacket, length));
	}

	/** 解析从 i 开始的一条记录 */
	abstract T parseRecord(byte[] buf, int i);

	/**
	 * 返回3 = 还有包要接收, 0 = 接收完毕, 4 = 有丢失的包(DeviceState.missingPackets)要重新获取
	 */
	@Override
	public int parseResponse(int length, byte[] buf) {
		// A body too short for the packet number is rejected with -1 before any list or packet
		// state changes.
		if (length < 2) {
			return -1;
		}
		// Packet number from the first two bytes, little-endian: 02 00 is packet 2.
		int packet = (int) DateUtils.bytesToLong(buf, 0, 1);
		packets.begin(packet, records);
		// Only whole records are read. Trailing bytes shorter than one record are skipped.
		for (int i = 2; i + recordSize <= length; i += recordSize) {
			records.add(parseRecord(buf, i));
		}
		LogUtil.info(logTag, "查询返回 : " + kind + "数据第" + packet + "包,已有" + records.size() + "条");

		return packets.end(packet);
	}
}
