/*
 * Sends a lead byte followed by the caller's info bytes under the caller's declared size, passing
 * 0x70 to PedometerCommand. parseResponse ignores the reply and returns 0.
 */
package cn.torromex.appscomm.pedometer.a.a.write;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class BytesWithLeadCommand extends PedometerCommand {
	public BytesWithLeadCommand(BluetoothCallback callback,
			int _payloadDataSize, byte lead, byte info[]) {
		super(callback, (byte) 0x70, (byte) 0x71);
		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		// The size must be at least info.length + 1 or the copy throws, and a larger size leaves
		// zero bytes at the end.
		byte[] payloadData = new byte[_payloadDataSize];
		payloadData[0] = lead;
		System.arraycopy(info, 0, payloadData, 1, info.length);
		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		return 0;
	}
}
