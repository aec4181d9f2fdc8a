/*
 * Ends a sync that has run too long. It logs, clears the shared ready flag, stores the moment it
 * gave up as the last sync time, and reports failure to the service's callback when one is set.
 */
package cn.torromex.appscomm.pedometer.service;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

/**
 * Posted 60 s after a sync starts: a sync still running then has stalled, so it is ended as failed
 * and the next pull-to-refresh or auto-sync may start a new one.
 */
class SyncTimeoutRunnable implements Runnable {
    final SynBluetoothDataNewService service;

    SyncTimeoutRunnable(SynBluetoothDataNewService service) {
        this.service = service;
    }

    @Override
    public void run() {
        LogUtil.error(SynBluetoothDataNewService.TAG, "同步超时...");
        // startSync posts one timeout per call; the others are void now
        service.handler.removeCallbacks(this);
        DeviceHelper.ready = false;
        SpConfig.putValue("last_sync_time", DateUtils.formatDate(System.currentTimeMillis(), 1));
        // With no callback set, only the flag and the stored time change.
        if (service.callback != null) {
            service.callback.syncFinish(false);
        }
    }
}
