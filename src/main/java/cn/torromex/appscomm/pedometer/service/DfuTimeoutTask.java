/*
 * Watchdog timer task for a firmware-update transfer. While the static sending flag is set, it
 * counts ticks. After more than 20 ticks it clears the flag, counts a timeout, disconnects and
 * broadcasts a disconnect.
 */
package cn.torromex.appscomm.pedometer.service;

import cn.torromex.appscomm.pedometer.common.LogUtil;

import java.util.TimerTask;

class DfuTimeoutTask extends TimerTask {
    final DFUUpdateService service;

    DfuTimeoutTask(DFUUpdateService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if(!DFUUpdateService.sending){
            service.timeoutCounter = 0;
        }else{
            // The log treats each tick as 500 ms and prints before the increment, so the tick that
            // logs 10.0 s raises the counter to 21 and fires.
            LogUtil.info("service_timeout", "距离上次发送数据，已经用时:" + ((float)(service.timeoutCounter * 500)/1000f) + "秒...!!!");
            if(++service.timeoutCounter > 20){
                DFUUpdateService.sending = false;
                DFUUpdateService.timeoutCount++;
                service.timeoutCounter = -2;
                LogUtil.info("service_timeout", "---发送的数据已超时(" + service.timeoutCounter + "秒)，超时次数是:" + DFUUpdateService.timeoutCount);
                service.disconnect();
                service.broadcastUpdate("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_DISCONNECTED",null);
            }
        }
    }
}
