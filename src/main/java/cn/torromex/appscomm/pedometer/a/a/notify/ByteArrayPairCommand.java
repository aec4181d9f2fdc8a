/*
 * Wraps two caller-supplied byte arrays in a command with no callback and passes both straight to
 * PedometerCommand. Any reply is ignored and parseResponse returns 0.
 */
package cn.torromex.appscomm.pedometer.a.a.notify;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;

public class ByteArrayPairCommand extends PedometerCommand {
	public ByteArrayPairCommand(byte datas[], byte datas2[]) {
		super(null, (byte) 0xD0, (byte) 0x80, datas, datas2);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		return 0;
	}
}
