/*
 * Sends two caller-chosen bytes, passing 0x72 to PedometerCommand with the declared size in the
 * two-byte payload field. Any reply is accepted with 0.
 */
package cn.torromex.appscomm.pedometer.a.a.write;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class TwoByteCommand extends PedometerCommand {
	
	public TwoByteCommand(BluetoothCallback callback, int _payloadDataSize, byte b1, byte b2){
		super(callback, (byte) 0x72, (byte) 0x71);
		byte[] payload = DateUtils.intToBytes(_payloadDataSize, 2);
		// A size below 2 throws ArrayIndexOutOfBoundsException, and with a larger size the bytes
		// after b2 stay zero.
		byte[] payloadData = new byte[_payloadDataSize];
		payloadData[0] = b1;
		payloadData[1] = b2;
		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		return 0;
	}
}
