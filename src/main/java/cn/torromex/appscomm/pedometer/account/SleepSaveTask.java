/*
 * Runs off the calling thread to insert the downloaded sleep records, clear the manager's syncing
 * flag and record the minDate~maxDate range as type 1, then sends message 9 to the current UI
 * handler when one exists.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;

/**
 * 把睡眠数据保存到数据库的任务
 */
class SleepSaveTask implements Runnable {
    final SleepSyncManager sleepManager;
    SleepSaveTask(SleepSyncManager mgr){
        this.sleepManager = mgr;
    }
    @Override
    public void run() {
        sleepManager.syncStartTime = System.currentTimeMillis();
        sleepManager.dao.insertSleepRecords(sleepManager.records);
        sleepManager.syncing = false;
        CloudSyncHelper.getInstance().updateSyncDateRange(sleepManager.minDate, sleepManager.maxDate, 1, SleepSyncManager.TAG.getSimpleName());
        LogUtil.info(SleepSyncManager.TAG, "数据库(保存睡眠详情完成 用时:" + (System.currentTimeMillis() - sleepManager.syncStartTime) + ")");
        // The message is skipped when no handler is present.
        if (DeviceHelper.currentUI.getHandler() != null) {
            DeviceHelper.currentUI.getHandler().sendEmptyMessage(9);
        }
    }
}
