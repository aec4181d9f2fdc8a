/*
 * Builds outgoing command frames with the same start bytes 110, 1 and end byte -113 that
 * DataParser.parse checks on incoming frames.
 */
package cn.torromex.appscomm.pedometer.a.bluetooth;

import cn.torromex.appscomm.pedometer.common.DateUtils;

/**
 * 命令封装
 */
public class CommandBuilder {
	/**
	 * 构造基本指令
	 */
	public static byte[] buildCommand(int command) {
		// For example, command 7 gives [110,1,3,7,-113]; command values are cut to their low byte.
		byte[] data = new byte[5];
		data[0] = (byte) 110;// 起始位
		data[1] = 1;
		data[2] = (byte) 3;
		data[3] = (byte) command;// 指令
		data[4] = (byte) -113;// 结束位
		return data;
	}

	/**
	 * 构造设定指令,第一个参数占两个字节
	 */
	public static byte[] buildSetCommand(int height, int age, int sex,
			int stride, int target, int weight) {
		byte[] data = new byte[11];
		// Height takes two bytes via DateUtils.intToBytes, while the other values keep only their
		// low byte, so a weight of 300 is sent as 44.
		byte[] userInfo = DateUtils.intToBytes(height, 2);
		data[0] = (byte) 110;// 起始位
		data[1] = 1;
		data[2] = (byte) 21;
		data[3] = userInfo[0];
		data[4] = userInfo[1];
		data[5] = (byte) age;
		data[6] = (byte) sex;
		data[7] = (byte) stride;
		data[8] = (byte) target;
		data[9] = (byte) weight;
		data[10] = (byte) -113;// 结束位
		return data;
	}
}
