/*
 * Runnable that checkGpsEnabled posts to the UI thread. It shows a confirm dialog asking to turn
 * on GPS, and OK goes to GpsPromptListener.
 */
package cn.torromex.appscomm.pedometer.common;

import android.app.Activity;

import cn.torromex.appscomm.pedometer.R;

final class GpsSettingsPrompt implements Runnable {
    final Activity activity;

    GpsSettingsPrompt(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DialogHelper.showConfirmDialogRes(activity, R.string.s_public_open_gps_tip, new GpsPromptListener(this));
    }
}
