/*
 * Handles the two buttons of the feedback prompt that StarDialogListener shows after the user
 * answers no to the enjoyment question. OK marks the rating flow as finished and opens a support
 * request page in the browser. Cancel only stores the current time under sp_last_experience_time.
 */
package cn.torromex.appscomm.pedometer;

import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

class FeedbackListener implements DialogHelper.OptionCallback {

    final StarDialogListener parent;

    FeedbackListener(StarDialogListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClickOK() {
        LogUtil.info(MainActivity.activityClass, "准备进入发送反馈...");
        // Once this flag is true, StarHandler no longer shows the rating prompt on later
        // broadcasts.
        SpConfig.putValue("sp_is_already_experience", true);
        String countryName = DeviceHelper.language;
        LogUtil.info(MainActivity.activityClass, "帮助支持,国家名:" + countryName);

        // TextUtils.isEmpty is also true for null, so a missing language skips toLowerCase and
        // falls to the English page; only "fr", in any letter case, picks the French page.
        DateUtils.openUrl(parent.starHandler.activity,
                (!TextUtils.isEmpty(countryName)) && "fr".equals(countryName.toLowerCase()) ?
                        "https://support.example/hc/fr/requests/new" :
                        "https://support.example/hc/en-us/requests/new"
        );
    }

    @Override
    public void onClickCancel() {
        LogUtil.info(MainActivity.activityClass, "不发送反馈邮件...");
        SpConfig.putValue("sp_last_experience_time", System.currentTimeMillis());
    }
}
