/*
 * Builds the same lead-byte-plus-info frame as BytesWithLeadCommand but passes 0x73 to
 * PedometerCommand. parseResponse accepts any reply with 0.
 */
package cn.torromex.appscomm.pedometer.a.a.write;

import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class LeadByteOpCommand extends PedometerCommand {
	public LeadByteOpCommand(BluetoothCallback callback, int _payloadDataSize, byte lead, byte info[]) {
        super(callback, (byte) 0x73, (byte) 0x71);
        byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
        // Index 0 holds the lead and info fills from index 1. A 3-byte info therefore needs a size
        // of at least 4, and any extra slots stay zero.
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
