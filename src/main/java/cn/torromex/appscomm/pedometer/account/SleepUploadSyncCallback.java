/*
 * Follows up on a sleep added by hand: on 0 or 409 that day's sleep is downloaded again and the
 * screen's handler is handed on, and on any other code the screen gets 12 directly.
 */
package cn.torromex.appscomm.pedometer.account;

import android.os.Handler;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;

/**
 * Answer of a sleep added by hand: on success, or 409 when the cloud already holds it, that
 * day's sleep is downloaded again; otherwise the screen gets 12 (failed).
 */
class SleepUploadSyncCallback extends NetCallback {

    final SleepSyncManager owner;

    final String day;

    final Handler uiHandler;

    SleepUploadSyncCallback(SleepSyncManager owner, String day, Handler uiHandler) {
        this.owner = owner;
        this.day = day;
        this.uiHandler = uiHandler;
    }

    @Override
    public void onNetHttpResultCallBack(int code, String result) {
        LogUtil.info(SleepSyncManager.TAG, "上传新增睡眠 code : " + code);
        if (code == 0 || code == 409) {
            // The handler is passed on so the follow-up download can report to the screen.
            owner.fetchDayDetail(day, uiHandler);
        } else if (uiHandler != null) {
            uiHandler.sendEmptyMessage(12);
        }
    }
}
