/*
 * Handler on the main thread that shows the first dialog of the rating flow when message 15
 * arrives. The dialog appears only if sp_is_already_experience is still false, the network is
 * available and a device is bound. Showing it also stores the current time under
 * sp_last_experience_time.
 */
package cn.torromex.appscomm.pedometer;

import android.os.Handler;
import android.os.Message;

import cn.torromex.appscomm.pedometer.account.HttpRequestManager;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

class StarHandler extends Handler {

    final MainActivity activity;

    StarHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 15:
                LogUtil.info(MainActivity.activityClass, "接收到handle消息");
                // The value is cast and unboxed directly, so this key must hold a Boolean in
                // SpConfig.
                boolean isAlready = (Boolean) SpConfig.getValue("sp_is_already_experience", 4);
                if (!isAlready && HttpRequestManager.getInstance().isNetworkAvailable() && DeviceHelper.isDeviceBound(false)) {
                    DialogHelper.dismissDialogs();

                    // The time is stored as soon as the prompt is shown. A Cancel in
                    // StoreRateListener or FeedbackListener later overwrites it; Cancel on this
                    // first dialog does not.
                    SpConfig.putValue("sp_last_experience_time", System.currentTimeMillis());
                    DialogHelper.showCustomOptionDialog(
                            activity,
                            activity.getString(R.string.s_star_enjoy_content),
                            activity.getString(R.string.s_star_enjoy_btn_not),
                            activity.getString(R.string.s_star_enjoy_btn_yes),
                            new StarDialogListener(this)
                    );
                }
                break;
        }
    }
}
