/*
 * Runs on its own thread once HourlyCallback has received all three data types. It writes every
 * day record to the store, clears the downloading flag and records the synced date range. If
 * anything throws, it clears the day state and asks for the three hourly ranges again, which leads
 * back here.
 */
package cn.torromex.appscomm.pedometer.account;

import java.util.Iterator;
import java.util.Map;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.database.SportRecordStore;
import cn.torromex.appscomm.pedometer.model.SportRecord;

class DaySaveTask implements Runnable {

    final DataSyncManager owner;

    DaySaveTask(DataSyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The reset means the final log line times only this save.
        owner.syncStartTime = System.currentTimeMillis();
        LogUtil.info(DataSyncManager.TAG, "已保存的日数据有:" + owner.dayRecords.size()+"条");
        try {
            Iterator it = owner.dayRecords.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                // Records are saved one by one in key order, and a failure partway leaves the
                // earlier ones stored.
                SportRecordStore.getInstance().save((SportRecord) entry.getValue());
            }
            // 同步结束
            owner.downloading = false;
            // Update syncDate
            CloudSyncHelper.getInstance().updateSyncDateRange(owner.minDate, owner.maxDate, 0, DataSyncManager.TAG.getSimpleName());
            LogUtil.info(DataSyncManager.TAG, "数据库(保存步数、距离、卡路里 日数据完成,总用时 : " + (System.currentTimeMillis() - owner.syncStartTime) + ")");
        } catch (Exception e) {
            // Clearing the flags means all three new responses must succeed again before this task
            // reruns, and downloading stays true throughout the retry.
            owner.dayRecords.clear();
            owner.stepsDone = false;
            owner.distanceDone = false;
            owner.caloriesDone = false;

            // 根据storedDays中的日期下载一个范围内的数据
            owner.downloadHourlyRange("STEPS/");
            owner.downloadHourlyRange("CAL/");
            owner.downloadHourlyRange("DISTANCE/");
            LogUtil.info(DataSyncManager.TAG, "下载心率日数据异常,重新下载");
        }
    }

}
