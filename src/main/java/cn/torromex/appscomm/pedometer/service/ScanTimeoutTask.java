/*
 * Runs when a scan period ends and logs the scan state. If no target device name is set, it marks
 * the scan failed and stops the shared scanner.
 */
package cn.torromex.appscomm.pedometer.service;

import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.common.BleScanner;
import cn.torromex.appscomm.pedometer.common.LogUtil;

class ScanTimeoutTask implements Runnable {
    final BluetoothLeServiceNew service;

    ScanTimeoutTask(BluetoothLeServiceNew service) {
        this.service = service;
    }

    @Override
    public void run() {
        LogUtil.info(BluetoothLeServiceNew.TAG, "超时:目前扫描状态是 : " + BluetoothLeServiceNew.scanStatus + "(0:扫描失败 1:扫描成功 2:扫描中)");
        LogUtil.info(BluetoothLeServiceNew.TAG, "deviceName : " + (service.deviceName != null));
        // With a non-empty name the scan keeps running and scanStatus is left unchanged.
        if (TextUtils.isEmpty(service.deviceName)) {
            BluetoothLeServiceNew.scanStatus = 0;
            BleScanner.getInstance().stopScan();
        }
    }
}
