/*
 * Receives the star-experience broadcast registered in MainActivity.onResume and turns it into
 * message 15 on the activity's handler, where StarHandler decides whether to show the rating
 * prompt. Any other action is ignored.
 */
package cn.torromex.appscomm.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.torromex.appscomm.pedometer.common.LogUtil;

class StarBroadcastReceiver extends BroadcastReceiver {

    final MainActivity activity;

    StarBroadcastReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.example.pedometer.ACTION_GATT_STAR_EXPERIENCE".equals(intent.getAction())) {
            LogUtil.verbose(MainActivity.activityClass, "----------------------收到星级评分广播消息----------------------");
            activity.handler.sendEmptyMessage(15);
        }
    }
}
