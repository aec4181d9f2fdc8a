/*
 * Handles the registration reply. On status 0, it wipes local tables and preferences for the new
 * account, stores the token and credentials, and opens the profile screen. Any other status, or an
 * exception, shows an error dialog through the manager.
 */
package cn.torromex.appscomm.pedometer.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DateUtils;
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
 * 注册回调
 */
class RegisterCallback extends NetCallback {
    final AccountManager manager;
    final Context context;
    final String email;
    final String password;

    RegisterCallback(AccountManager accountManager,Context context, String email, String password) {
        this.manager = accountManager;
        this.context = context;
        this.email = email;
        this.password = password;
    }

    /**
     * 注册结果,当注册返回状态码为 409,表示 注册邮箱已存在
     */
    @Override
    public void onNetHttpResultCallBack(int statusCode, String data) {
        try {
            // The body is parsed before the status is checked, so a non-JSON body ends in the
            // generic failure message instead of the body text, whatever the status.
            JSONObject tmpJson = new JSONObject(data);
            if (statusCode == 0) {
                {
                    // 新用户,清空所有的表
                    SleepDao.getInstance().deleteAll();
                    SportRecordStore.getInstance().deleteAll();
                    HeartRateDao.getInstance().deleteAll();
                    SportCacheDao.getInstance().deleteAll();
                    new ReminderDao(context).deleteAll();
                    boolean isAlreadyExperience = false;
                    // The experience flag is read before clearAll and written back afterwards, so
                    // it survives the wipe. A missing or non-boolean value leaves it false, and an
                    // active trial also forces false.
                    try {
                        isAlreadyExperience = (boolean) SpConfig.getValue("sp_is_already_experience", 4);
                    } catch (Exception e) {
                    }
                    if (DateUtils.isTrialActive()) {
                        isAlreadyExperience = false;
                    }
                    // 保存上次是否已经体验过了的
                    LogUtil.error(AccountManager.logTag, "isAlreadyExperience=" + isAlreadyExperience);
                    SpConfig.clearAll();
                    // initDefaults refills the cleared preferences before the flag is restored.
                    SpConfig.initDefaults();
                    SpConfig.putValue("sp_is_already_experience", isAlreadyExperience);
                    if (DateUtils.isTrialActive()) {
                        SpConfig.putValue("sp_last_experience_time", System.currentTimeMillis());
                    }
                }
                // getString throws if the reply has no token, which ends in the generic failure.
                // An empty token skips storing and navigation.
                String token = tmpJson.getString("token");
                if (!TextUtils.isEmpty(token)) {
                    SpConfig.putValue("email", email);
                    // The email and password are saved so that login can compare them when
                    // deciding whether to reuse the token, which is stored with a Bearer prefix.
                    SpConfig.putValue("password", password);
                    SpConfig.putValue("token", "Bearer " + token);
                    try {
                        //解析token
                        String data2 = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE));
                        JSONObject jsonObject2 = new JSONObject(data2);
                        String account_id = jsonObject2.getString("sub");
                        SpConfig.putValue("account_id", account_id);
                    } catch (Exception ex) {

                    }
                    LogUtil.info(AccountManager.logTag, "注册成功...");
                    // 2 is stateDismiss, which closes the loading dialog before the screen
                    // changes.
                    manager.notifyStatus(context, 2, "");
                    //跳转到 "完善个人信息界面"
                    UiManager.getInstance().navigateTo(SettingMyProfileUI.class);
                }
            } else {
                String showMessage = data;
                // 409 means the email is already registered and gets its own message; other
                // statuses show the raw body.
                if (statusCode == 409) { //邮箱已被注册
                    showMessage = context.getString(R.string.s_register_account_exist);
                }
                manager.notifyStatus(context, 1, showMessage);
            }

        } catch (Exception ex) {
            manager.notifyStatus(context, 1, context.getString(R.string.s_public_failed));
        }
    }
}
