/*
 * Pairs a BluetoothCallback with a byte array in two public, mutable fields.
 */
package cn.torromex.appscomm.pedometer.a.bluetooth;

import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

public class DataPacket {
	public BluetoothCallback device;
	public byte[] data;

	public DataPacket(BluetoothCallback device, byte[] data) {
		this.device = device;
		this.data = data;
	}
}
