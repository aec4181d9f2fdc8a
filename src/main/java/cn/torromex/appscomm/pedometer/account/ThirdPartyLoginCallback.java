/*
 * Completes a third-party sign-in once the server replies with a token and an isNew flag. It reads
 * the account id from the token and wipes local data when that id differs from the saved one. It
 * then stores the session as a third-party login. Finally it either opens the profile screen for a
 * new user or downloads the existing profile, and it reports failures back to the host.
 */
package cn.torromex.appscomm.pedometer.account;

import android.text.TextUtils;
import android.util.Base64;

import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.database.HeartRateDao;
import cn.torromex.appscomm.pedometer.database.ReminderDao;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.database.SportCacheDao;
import cn.torromex.appscomm.pedometer.database.SportRecordStore;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingMyProfileUI;

import org.json.JSONObject;

/**
 * 第三方登录回调
 */
class ThirdPartyLoginCallback extends NetCallback {

    final ThirdPartyLogin host;

    ThirdPartyLoginCallback(ThirdPartyLogin thirdPartyLogin) {
        this.host = thirdPartyLogin;
    }

    @Override
    public void onNetHttpResultCallBack(int statusCode, String data) {
        if (statusCode == 0) {
            LogUtil.info(ThirdPartyLogin.TAG, "第三方登录成功");
            try {
                // 返回的是 {"token":"","isNew": false}
                JSONObject tmpJson = new JSONObject(data);
                String token = tmpJson.getString("token");
                boolean isNewUser = tmpJson.getBoolean("isNew");

                //解析token
                String tempData = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE));
                JSONObject jsonObjectTemp = new JSONObject(tempData);
                String accountId = jsonObjectTemp.getString("sub");

                String tempAccountId = (String) SpConfig.getValue("account_id", 1);
                // No saved id, or a different one, counts as a new account on this device. Signing
                // in again with the same account keeps the local data.
                if (TextUtils.isEmpty(tempAccountId) || !tempAccountId.equals(accountId)) {
//                    如果当前的账号Id 不等于保存过的 则清空旧用户的保存信息
                    LogUtil.info(ThirdPartyLogin.TAG,"两次登录的账户不同");
                    SleepDao.getInstance().deleteAll();
                    SportRecordStore.getInstance().deleteAll();
                    HeartRateDao.getInstance().deleteAll();
                    SportCacheDao.getInstance().deleteAll();
                    new ReminderDao(host.context).deleteAll();
                    // The experience flag is kept across clearAll the same way as in registration,
                    // but there is no trial check here.
                    boolean isAlreadyExperience = false;
                    try {
                        isAlreadyExperience =
                                (boolean)SpConfig.getValue("sp_is_already_experience", 4);
                    } catch (Exception e) {
                    }
                    LogUtil.error(ThirdPartyLogin.TAG, "isAlreadyExperience=" + isAlreadyExperience);
                    SpConfig.clearAll();
                    SpConfig.initDefaults();
                    SpConfig.putValue("sp_is_already_experience", isAlreadyExperience);
                }

                // These writes come after any wipe so they are not cleared. Setting auto_login to
                // false and third_party_login to true is the reverse of what the saved-token path
                // in AccountManager.login sets.
                SpConfig.putValue("token", "Bearer " + token);
                SpConfig.putValue("account_id", accountId);
                SpConfig.putValue("auto_login", false);
                SpConfig.putValue("third_party_login", true);
                SpConfig.putValue("name", host.userName);
                SpConfig.putValue("email", host.userEmail);
                LogUtil.info(ThirdPartyLogin.TAG, "name : " + host.userName + "/email:" + host.userEmail);

                if (isNewUser) {
                    // A new user skips the profile download, so the dialog is closed here because
                    // no further request follows.
                    DialogHelper.dismissDialogs();
                    // 跳转到 "完善个人信息界面"
                    UiManager.getInstance().navigateTo(SettingMyProfileUI.class);
                } else {
                    // 下载个人信息
                    AccountManager.getInstance().downloadPersonalInfo(host.context, host.userName);
                }
            } catch (Exception ex) {
                // On any parse error the dialog is closed and nothing else happens;
                // showLoginFailed is used only for a non-zero status.
                DialogHelper.dismissDialogs();
                ex.printStackTrace();
            }
        } else {
            host.showLoginFailed();
            LogUtil.info(ThirdPartyLogin.TAG, "第三方登录失败!!!");
        }
    }
}
