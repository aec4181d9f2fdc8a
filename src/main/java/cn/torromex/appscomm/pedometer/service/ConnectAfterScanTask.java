/*
 * Delayed Runnable for the legacy scan path; it connects to whatever static MAC address is stored
 * when it runs.
 */
package cn.torromex.appscomm.pedometer.service;

class ConnectAfterScanTask implements Runnable {
    final ServiceLeScanCallback scanCallback;

    ConnectAfterScanTask(ServiceLeScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    @Override
    public void run() {
        scanCallback.service.connect(BluetoothLeServiceNew.macAddress);
    }
}
