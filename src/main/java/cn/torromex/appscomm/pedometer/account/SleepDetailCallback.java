/*
 * Receives the sleep-detail download reply: a success logs the time elapsed since syncStartTime
 * and hands the body to SleepSyncManager.parseSleepData, while a failure retries the request
 * through the manager.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.common.LogUtil;

/**
 * 睡眠数据下载回调
 */
class SleepDetailCallback extends NetCallback {
    final SleepSyncManager sleepManager;
    SleepDetailCallback(SleepSyncManager mgr){
        this.sleepManager = mgr;
    }
    @Override
    public void onNetHttpResultCallBack(int what, String data) {
        if (what == 0) {
            LogUtil.info(SleepSyncManager.TAG, "下载(睡眠详细数据成功 用时:" + (System.currentTimeMillis() - sleepManager.syncStartTime) + ")");
            // parseSleepData clears syncing itself when nothing is saved or parsing fails.
            sleepManager.parseSleepData(data);
        } else {
            LogUtil.info(SleepSyncManager.TAG, "下载睡眠失败,继续下载...!!!");
            // syncing must be cleared first, or requestSleepData would skip the retry; after two
            // retries the sync ends.
            sleepManager.syncing = false;
            if (++sleepManager.retryCount <= 2) {
                sleepManager.requestSleepData();
            }
        }
    }
}
