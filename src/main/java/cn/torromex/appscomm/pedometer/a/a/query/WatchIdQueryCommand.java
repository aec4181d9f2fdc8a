/*
 * Queries the device's watch ID. The constructor encodes the request value in the requested byte
 * count. parseResponse turns the first dataSize reply bytes into an ASCII string stored in
 * DeviceState.watchId.
 */
package cn.torromex.appscomm.pedometer.a.a.query;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

import java.util.Arrays;

/**
 * PedometerCommand subclass - Handles the WatchID index command.
 */
public class WatchIdQueryCommand extends PedometerCommand {

	public WatchIdQueryCommand(BluetoothCallback callback,
			int _payloadDataSize, int _payloadData) {
		super(callback, (byte) 0x02, (byte) 0x70);

		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		byte payloadData[] = DateUtils.intToBytes(_payloadData, _payloadDataSize);

		super.setPayload(payload);
		super.setData(payloadData);

	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		if (dataSize > 0) {
			// Returns 0 after storing the ID and -1 if copying or decoding throws. An empty reply
			// returns 1 earlier, and watchId keeps its previous value.
			try {
				DeviceState.watchId = new String(Arrays.copyOfRange(data, 0,
						dataSize), "US-ASCII");
				LogUtil.info(logTag, "watchID : " + DeviceState.watchId);
				return 0;
			} catch (Exception e) {
				return -1;
			}
		} else {
			return 1;
		}
	}
}
