/*
 * Adapts the legacy BluetoothAdapter.LeScanCallback to the owning BleScanner's callback. It
 * forwards each found device with its RSSI, drops the scan record, and ignores results while no
 * callback is set.
 */
package cn.torromex.appscomm.pedometer.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanAdapter implements BluetoothAdapter.LeScanCallback {
    final BleScanner owner;

    LeScanAdapter(BleScanner bleScanner) {
        this.owner = bleScanner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (owner.callback != null) {
            owner.callback.onLeScan(device, rssi);
        }
    }
}
