/*
 * Delayed Runnable that retries a failed connection using the static MAC address current at run
 * time.
 */
package cn.torromex.appscomm.pedometer.service;

class ReconnectTask implements Runnable {
    final ServiceGattCallback gattCallback;

    ReconnectTask(ServiceGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        gattCallback.service.connect(BluetoothLeServiceNew.macAddress);
    }
}
