/*
 * Sends a single flag byte to the device, with the caller's declared size in the two-byte payload
 * field. parseResponse ignores the reply and returns 0, so this command never reports a failure
 * from its response.
 */
package cn.torromex.appscomm.pedometer.a.a.query;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class SetFlagCommand extends PedometerCommand {
	public SetFlagCommand(BluetoothCallback callback, int _payloadDataSize, byte flag) {
        super(callback, (byte) 0x0D, (byte) 0x71);
        byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
        byte[] payloadData = {flag};
        super.setPayload(payload);
        super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
        return 0;
	}
}
