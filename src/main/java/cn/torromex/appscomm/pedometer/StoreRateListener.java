/*
 * Handles the store rating prompt. OK sets sp_is_already_experience so StarHandler stops
 * prompting, then opens the app's store page. Cancel only stores the current time under
 * sp_last_experience_time.
 */
package cn.torromex.appscomm.pedometer;

import android.content.Intent;
import android.net.Uri;

import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

class StoreRateListener implements DialogHelper.OptionCallback {

    final StarDialogListener parent;

    StoreRateListener(StarDialogListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClickOK() {
        LogUtil.info(MainActivity.activityClass, "准备进入商店评分...");
        SpConfig.putValue("sp_is_already_experience", true);
        String appName = parent.starHandler.activity.getPackageName();
        // The market: URI is built from the package name, so for a package "a.b" it targets the
        // details page with id=a.b.
        Uri uri = Uri.parse("market://details?id=" + appName);

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store activity out of the back stack once the user leaves it.
        // MULTIPLE_TASK with NEW_DOCUMENT opens it in a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            parent.starHandler.activity.startActivity(goToMarket);
        } catch (Exception e) {

            //打不开应用商店时，进去WEB版的商店
            parent.starHandler.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + parent.starHandler.activity.getPackageName())));
        }
    }

    @Override
    public void onClickCancel() {
        LogUtil.info(MainActivity.activityClass, "不进入商店评分...");
        SpConfig.putValue("sp_last_experience_time", System.currentTimeMillis());
    }
}
