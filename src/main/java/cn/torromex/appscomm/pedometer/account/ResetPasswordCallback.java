/*
 * Handles the reply to a forgotten-password request. On status 0 it closes the loading dialog,
 * shows a success toast, blanks the saved password and opens the login screen. Otherwise it shows
 * an error dialog.
 */
package cn.torromex.appscomm.pedometer.account;

import android.content.Context;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.LoginUI;

/**
 * 重置密码回调
 */
class ResetPasswordCallback extends NetCallback {

    final AccountManager manager;
    final Context context;

    ResetPasswordCallback(AccountManager manager,Context context) {
        this.manager = manager;
        this.context = context;
    }

    /**
     * 忘记密码结果
     */
    @Override
    public void onNetHttpResultCallBack(int statusCode, String data) {
        if (statusCode == 0) {
            // The dismiss must come first, because the success state only shows a toast and would
            // leave the loading dialog open.
            manager.notifyStatus(context, 2, "");
            manager.notifyStatus(context, 3, context.getString(R.string.s_public_successful));
            //清空自动登录的信息
            SpConfig.putValue("password", "");
            //跳转到 "登录界面"
            UiManager.getInstance().navigateTo(LoginUI.class);
        } else {
            // Any failure status other than 404 gets the generic message.
            String showMessage = context.getString(R.string.s_public_failed);
            // 404 means no account uses that email.
            if (statusCode == 404) { //邮箱不存在
                showMessage = context.getString(R.string.s_login_account_no_exit);
            }
            manager.notifyStatus(context, 1, showMessage);
        }
    }
}
