/*
 * On code 0, saves the new password locally, sends status 2 and then status 3 with the success
 * text, and opens SettingMyProfileUI. Any other code sends status 1 with the failure text and
 * leaves the stored password unchanged.
 */
package cn.torromex.appscomm.pedometer.account;

import android.content.Context;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingMyProfileUI;

class PasswordChangeCallback extends NetCallback {
    final AccountManager accountManager;
    final String password;
    final Context context;

    PasswordChangeCallback(AccountManager accountManager, String password, Context context) {
        this.accountManager = accountManager;
        this.password = password;
        this.context = context;
    }

    @Override
    public void onNetHttpResultCallBack(int i, final String result) {
        if (i == 0) {
            // The password is written only after the server confirms, so a rejected change keeps
            // the old one.
            SpConfig.putValue("password", password);
            accountManager.notifyStatus(context, 2, "");
            accountManager.notifyStatus(context, 3,
                    context.getString(R.string.s_public_successful));
            UiManager.getInstance().navigateTo(SettingMyProfileUI.class);
        } else {
            accountManager.notifyStatus(context, 1,
                    context.getString(R.string.s_public_failed));
        }
    }
}
