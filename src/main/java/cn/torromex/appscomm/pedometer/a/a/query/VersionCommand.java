/*
 * Queries a version string from the device. The constructor encodes the request value.
 * parseResponse decodes the reply after its first byte as ASCII text and files it in one of
 * several DeviceState version fields chosen by that first byte.
 */
package cn.torromex.appscomm.pedometer.a.a.query;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

import java.util.Arrays;

public class VersionCommand extends PedometerCommand {
	public VersionCommand(BluetoothCallback callback, int _payloadDataSize,
			int _payloadData) {
		super(callback, (byte) 0x03, (byte) 0x70);

		byte payload[] = DateUtils.intToBytes(_payloadDataSize, 2);
		byte payloadData[] = DateUtils.intToBytes(_payloadData, _payloadDataSize);

		super.setPayload(payload);
		super.setData(payloadData);
	}

	@Override
	public int parseResponse(int dataSize, byte[] data) {
		if (dataSize > 0) {
			try {
				// first byte selects which version the rest of the response holds
				String version = new String(Arrays.copyOfRange(data, 1,
						dataSize), "US-ASCII");
				// Type 1 fills firmwareVersion, and types 0, 2, 3 and 4 fill their numbered
				// fields. Any other type byte, negative ones included, goes to versionOther. For
				// example, the bytes {1, '2', '.', '0'} store "2.0" as firmwareVersion.
				switch (data[0]) {
				case 0:
					DeviceState.versionType0 = version;
					break;
				case 1:
					DeviceState.firmwareVersion = version;
					break;
				case 2:
					DeviceState.versionType2 = version;
					break;
				case 3:
					DeviceState.versionType3 = version;
					break;
				case 4:
					DeviceState.versionType4 = version;
					break;
				default:
					DeviceState.versionOther = version;
				}
				try {
					LogUtil.info(logTag, "version : " + version);
				} catch (Exception e) {

				}
				return 0;
			} catch (Exception e) {
				return -1;
			}
		} else {
			// An empty reply returns 1, distinct from the -1 used when copying or decoding throws.
			return 1;
		}
	}
}
