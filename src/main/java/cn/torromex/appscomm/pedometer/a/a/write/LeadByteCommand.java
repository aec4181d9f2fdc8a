/*
 * Sends a lead byte followed by the head bytes, passing 0x71 to PedometerCommand with the declared
 * size in the two-byte payload field. Any reply is accepted with 0.
 */
package cn.torromex.appscomm.pedometer.a.a.write;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class LeadByteCommand extends PedometerCommand {
	public LeadByteCommand(BluetoothCallback callback, int _payloadDataSize,
			byte lead, byte[] head) {
		super(callback, (byte) 0x71, (byte) 0x71);
		byte[] payload = DateUtils.intToBytes(_payloadDataSize, 2);
		// The size must cover head.length + 1; for example, a 4-byte head needs at least 5, or
		// arraycopy throws ArrayIndexOutOfBoundsException.
		byte[] payloadData = new byte[_payloadDataSize];
		payloadData[0] = lead;
		System.arraycopy(head, 0, payloadData, 1, head.length);
		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		return 0;
	}

}
