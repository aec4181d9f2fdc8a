/*
 * Runs on the main looper and reads the sync service's `syncTimeoutTask`, `startTime` and
 * `callback`, so the service must set these before posting 2 or 3. Every other message code is
 * ignored.
 */
package cn.torromex.appscomm.pedometer.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

/**
 * Ends a sync: message 2 = every kind saved and deleted on the device, message 3 = done, but a
 * delete on the device failed. Either way the pending timeout goes, the next sync may start, and
 * the time is recorded as the last sync time shown in the settings.
 */
class SyncResultHandler extends Handler {
    final SynBluetoothDataNewService service;

    SyncResultHandler(SynBluetoothDataNewService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
            case 3:
                removeCallbacks(service.syncTimeoutTask);
                // Cleared before the callback runs, so the callback can already start the next
                // sync.
                DeviceHelper.ready = false;
                LogUtil.info(SynBluetoothDataNewService.TAG, "同步结束(" + (msg.what == 2 ? "成功" : "删除失败") + "),用时:" + (System.currentTimeMillis() - service.startTime) + "ms");
                SpConfig.putValue("last_sync_time", DateUtils.formatDate(System.currentTimeMillis(), 1));
                if (service.callback != null) {
                    // True only for message 2.
                    service.callback.syncFinish(msg.what == 2);
                }
                break;
        }
    }
}
