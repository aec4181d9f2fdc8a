/*
 * Watchdog run on a timer over BluetoothLeServiceNew.isSending. Each run while a send is
 * outstanding adds one to the service's timeoutTicks. After 20 ticks it clears isSending, counts a
 * timeout, sets timedOut, disconnects and broadcasts the GATT-disconnected action. Any run that
 * finds no send in progress resets the counter to 0.
 */
package cn.torromex.appscomm.pedometer.service;

import cn.torromex.appscomm.pedometer.common.LogUtil;

import java.util.TimerTask;

class ServiceTimeoutTask extends TimerTask {
    final BluetoothLeServiceNew service;

    ServiceTimeoutTask(BluetoothLeServiceNew bluetoothLeServiceNew) {
        this.service = bluetoothLeServiceNew;
    }

    @Override
    public void run() {
        if (!BluetoothLeServiceNew.isSending) {
            service.timeoutTicks = 0;
        } else {
            LogUtil.info("service_timeout", "距离上次发送数据，已经用时:" + service.timeoutTicks * 500 / 1000.0F + "秒...!!!");
            service.timeoutTicks++;
            // The log line treats each tick as 500 ms, so a send is given up on the 21st tick,
            // about 10.5 s after it began.
            if (service.timeoutTicks > 20) {
                BluetoothLeServiceNew.isSending = false;
                BluetoothLeServiceNew.timeoutCount++;
                service.timeoutTicks = -2;
                LogUtil.info("service_timeout", "---发送的数据已超时(" + service.timeoutTicks + "秒)，超时次数是:" + BluetoothLeServiceNew.timeoutCount);
                service.timedOut = true;

                service.disconnect();
                service.broadcastUpdate("com.mykronoz.torromex3.ACTION_GATT_DISCONNECTED", null);
            }
        }

    }

}
