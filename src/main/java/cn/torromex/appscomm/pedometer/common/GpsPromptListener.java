/*
 * Handles OK on the GPS prompt dialog by opening the system location source settings from the
 * prompt's activity, with request code 666666 for the result.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.Intent;
import android.provider.Settings;

class GpsPromptListener implements DialogHelper.OkCallback {
    final GpsSettingsPrompt gpsRunnable;

    GpsPromptListener(GpsSettingsPrompt gpsRunnable) {
        this.gpsRunnable = gpsRunnable;
    }

    @Override
    public void onClickOK() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        gpsRunnable.activity.startActivityForResult(intent, 666666);
    }
}
