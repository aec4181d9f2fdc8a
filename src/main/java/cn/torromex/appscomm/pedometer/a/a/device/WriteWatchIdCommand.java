/*
 * Sends a watch ID to the device, wrapped in marker bytes. The constructor builds the framed data
 * and stores the caller's declared size as the two-byte payload field. parseResponse accepts any
 * reply by returning 0.
 */
package cn.torromex.appscomm.pedometer.a.a.device;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class WriteWatchIdCommand extends PedometerCommand {
	public WriteWatchIdCommand(BluetoothCallback callback,
			int _payloadDataSize, byte _payloadData[]) {
		super(callback, (byte) 0xFF, (byte) 0x71);
		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		byte payloadData[];
		// the watch id is framed by "$$" and "&&"
		payloadData = new byte[_payloadData.length + 4];
		// The frame is four bytes longer than the ID: two leading 0x24 bytes, the ID copied from
		// offset 2, then two trailing 0x26 bytes. An empty ID gives just the four markers, and a
		// null ID throws NullPointerException at the length read.
		payloadData[0] = 0x24;
		payloadData[1] = 0x24;
		payloadData[payloadData.length - 1] = 0x26;
		payloadData[payloadData.length - 2] = 0x26;
		System.arraycopy(_payloadData, 0, payloadData, 2, _payloadData.length);
		LogUtil.info(logTag, "写WatchID");
		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		return 0;
	}
}
