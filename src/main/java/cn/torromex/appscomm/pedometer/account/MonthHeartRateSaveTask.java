/*
 * Saves the per-date heart-rate averages, then decides whether minute detail is needed.
 * pendingDates is rebuilt from the samples' dates; if it is non-empty, minute rates are fetched
 * for all of them, otherwise the sync ends and the date range is recorded as type 2.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.model.HeartRateData;
import cn.torromex.appscomm.pedometer.common.LogUtil;

/**
 * 保存周月数据到数据库
 */
class MonthHeartRateSaveTask implements Runnable {
    final HeartRateSyncManager manager;
    MonthHeartRateSaveTask(HeartRateSyncManager mgr){
        this.manager = mgr;
    }
    @Override
    public void run() {
        manager.syncStartTime = System.currentTimeMillis();
        // Cleared first so that dates from an earlier run do not enter the size match done in
        // DayHeartRateCallback.
        manager.pendingDates.clear();
        for (HeartRateData item : manager.samples) {
            manager.pendingDates.add(item.date);
        }
        manager.sampleStore.upsertAverages(manager.samples);
        LogUtil.info(HeartRateSyncManager.TAG, "数据库(保存到心率周月完成 用时 : "
                + (System.currentTimeMillis() - manager.syncStartTime) + ")");
        if (manager.pendingDates.size() > 0) {
            manager.fetchMinuteRatesAll();
        } else {
            manager.syncing = false;
            CloudSyncHelper.getInstance().updateSyncDateRange(manager.minDate, manager.maxDate, 2, HeartRateSyncManager.TAG.getSimpleName());
            LogUtil.info(HeartRateSyncManager.TAG, "退出(没有心率 日数据,退出)");
        }
    }
}
