/*
 * Writes the collected minute heart-rate samples to the store, then clears the syncing flag and
 * records the synced date range as type 2; if the write throws, the samples are discarded and
 * every day's minute rates are requested again.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.common.LogUtil;

class HeartRateDetailSaveTask implements Runnable {
    final HeartRateSyncManager manager;
    HeartRateDetailSaveTask(HeartRateSyncManager mgr){
        this.manager = mgr;
    }
    @Override
    public void run() {
        manager.syncStartTime = System.currentTimeMillis();
        try {
            manager.sampleStore.upsertDetails(manager.pendingSamples);
            manager.syncing = false;
            CloudSyncHelper.getInstance().updateSyncDateRange(manager.minDate, manager.maxDate, 2, HeartRateSyncManager.TAG.getSimpleName());
            LogUtil.info(HeartRateSyncManager.TAG, "数据库(保存心率详情完成 用时:" + (System.currentTimeMillis() - manager.syncStartTime) + ")");
        } catch (Exception e) {
            LogUtil.error((Object) HeartRateSyncManager.TAG, "保存心率到数据库异常...");
            // Emptied so the day callbacks count samples from zero against pendingDates.
            manager.pendingSamples.clear();
            manager.fetchMinuteRatesAll();
        }
    }
}
