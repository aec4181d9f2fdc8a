/*
 * Delayed Runnable for the scanner-callback path that connects using the static MAC address read
 * when it runs.
 */
package cn.torromex.appscomm.pedometer.service;

class ConnectAfterFindTask implements Runnable {
    final ServiceScanCallback scanCallback;

    ConnectAfterFindTask(ServiceScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    @Override
    public void run() {
        // The address is read now, not when posted, so a later scan match changes which device is
        // connected.
        scanCallback.service.connect(BluetoothLeServiceNew.macAddress);
    }
}
