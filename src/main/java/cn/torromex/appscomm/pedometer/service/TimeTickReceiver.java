/*
 * Runs on each ACTION_TIME_TICK broadcast, which the system sends once a minute, and decides from
 * two stored values whether to broadcast the star-rating prompt. It writes neither value, so once
 * the check passes the broadcast repeats every minute until sp_last_experience_time is moved
 * forward.
 */
package cn.torromex.appscomm.pedometer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

/**
 * 每分钟检查一次是否该提示星级评分: 还没有评分(或者新版本重新开始体验),
 * 并且距离上次提示已经超过 EXPERIENCE_INTERVAL, 就发送星级评分广播
 */
class TimeTickReceiver extends BroadcastReceiver {

    /** 两次评分提示之间的间隔: 3天 */
    static final long EXPERIENCE_INTERVAL = 3 * 24 * 60 * 60 * 1000L;

    final SynBluetoothDataNewService service;

    TimeTickReceiver(SynBluetoothDataNewService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            return;
        }
        boolean isAlready = (Boolean) SpConfig.getValue("sp_is_already_experience", 4);
        long lastTime = (Long) SpConfig.getValue("sp_last_experience_time", 3);
        // Example: 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, so a prompt stored 2 days ago waits,
        // and one stored 3 or more days ago fires.
        if ((!isAlready || DateUtils.isTrialActive()) && System.currentTimeMillis() - lastTime >= EXPERIENCE_INTERVAL) {
            LogUtil.info(SynBluetoothDataNewService.TAG, "距离上次评分提示已超过" + EXPERIENCE_INTERVAL + "毫秒,发送评分广播");
            service.broadcastAction("com.example.pedometer.ACTION_GATT_STAR_EXPERIENCE");
        }
    }
}
