/*
 * Runs on its own thread once WeekSummaryCallback has filled weekRecords. For each week record it
 * reconciles today's local cache, saves the record and adds its date to storedDays. It then tells
 * the current UI handler, resets the day state and asks for hourly ranges of steps, calories and
 * distance, whose callbacks accept only the days in storedDays. With no week records it ends the
 * sync and records the date range.
 */
package cn.torromex.appscomm.pedometer.account;

import java.util.Iterator;
import java.util.Map;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.database.SportRecordStore;
import cn.torromex.appscomm.pedometer.model.SportRecord;

class WeekSaveTask implements Runnable {

    final DataSyncManager owner;

    WeekSaveTask(DataSyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.syncStartTime = System.currentTimeMillis();
        // Rebuilt from scratch so HourlyCallback accepts only the days stored in this round.
        owner.storedDays.clear();
        if (owner.weekRecords.size() > 0) {
            Iterator it = owner.weekRecords.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                LogUtil.info(DataSyncManager.TAG, "周月汇总 : " + (String) entry.getKey() + " : " + ((SportRecord) entry.getValue()).toString());
                // 本地与云端数据较订
                owner.reconcileLocalCache((SportRecord) entry.getValue());
                // 保存
                SportRecord sportRecord = (SportRecord) entry.getValue();
                SportRecordStore.getInstance().save(sportRecord);
                owner.storedDays.add((String) entry.getKey());
            }
            owner.onSaveFinished();
            LogUtil.info(DataSyncManager.TAG, "数据库(保存步数、距离、卡路里 周月数据完成，总用时 : " + (System.currentTimeMillis() - owner.syncStartTime) + ")");
            LogUtil.info(DataSyncManager.TAG, "需要下载的日数据有:" + owner.storedDays.size()+"条");
            // Message 9 is sent only when the current UI has a handler.
            if(DeviceHelper.currentUI.getHandler() != null){
                DeviceHelper.currentUI.getHandler().sendEmptyMessage(9);
            }
            // Reset before the requests go out, because their callbacks set the flags as they
            // complete.
            owner.dayRecords.clear();
            owner.stepsDone = false;
            owner.distanceDone = false;
            owner.caloriesDone = false;

            // 根据storedDays中的日期下载一个范围内的数据
            owner.downloadHourlyRange("STEPS/");
            // Three independent requests; their responses may arrive in any order.
            owner.downloadHourlyRange("CAL/");
            owner.downloadHourlyRange("DISTANCE/");

        } else {
            // 上一次的周月数据查询完毕
            owner.downloading = false;
            // Update syncDate
            CloudSyncHelper.getInstance().updateSyncDateRange(owner.minDate, owner.maxDate, 0, DataSyncManager.TAG.getSimpleName());
            LogUtil.info(DataSyncManager.TAG, "退出(没有步数、距离、卡路里 日数据,退出)");
        }
    }

}
