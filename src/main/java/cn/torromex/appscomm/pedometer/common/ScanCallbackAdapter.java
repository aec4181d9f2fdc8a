/*
 * Adapts the android.bluetooth.le ScanCallback to the owning BleScanner's callback. It passes on
 * each result's device and RSSI, and drops results while the owner's callback is null.
 */
package cn.torromex.appscomm.pedometer.common;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

class ScanCallbackAdapter extends ScanCallback {
    final BleScanner owner;

    ScanCallbackAdapter(BleScanner owner) {
        this.owner = owner;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        if (owner.callback != null) {
            owner.callback.onLeScan(result.getDevice(), result.getRssi());
        }
    }
}
