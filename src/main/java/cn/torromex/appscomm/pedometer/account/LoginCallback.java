/*
 * Handles the login response. On code 0 it reads the token and takes the account id from the "sub"
 * field of the token's payload. If a different account was saved before, it wipes that account's
 * sleep, sport, heart-rate and reminder data and all preferences, carrying over only the trial
 * flag. It then stores the credentials and the "Bearer " token, tags crash reports with the email
 * and continues with fetchPersonalInfo. A 403 gets the wrong-credentials message; other codes or
 * any exception get the generic failure.
 */
package cn.torromex.appscomm.pedometer.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.database.HeartRateDao;
import cn.torromex.appscomm.pedometer.database.ReminderDao;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.database.SportCacheDao;
import cn.torromex.appscomm.pedometer.database.SportRecordStore;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;

class LoginCallback extends NetCallback {
    final AccountManager accountManager;
    final Context context;
    final String email;
    final String password;

    LoginCallback(AccountManager accountManager, Context ctx, String email, String password) {
        this.accountManager = accountManager;
        this.context = ctx;
        this.email = email;
        this.password = password;
    }

    @Override
    public void onNetHttpResultCallBack(int code, final String result) {
        try {
            // The body is parsed before the code is checked. A non-JSON body therefore ends in the
            // generic failure even on a 403.
            JSONObject json = new JSONObject(result);
            if (code == 0) {
                String token = json.getString("token");
                LogUtil.info(AccountManager.logTag, "登录token: ***");
                // An empty token ends the callback silently, with no status sent.
                if (!TextUtils.isEmpty(token)) {
                    // The token is treated as JWT-style header.payload.signature: the second
                    // segment is base64url-decoded. For "a.b.c", "b" is decoded. A token without a
                    // dot throws and reports failure.
                    String tbk = new String(Base64.decode((token.split("\\."))[1], Base64.URL_SAFE));
                    JSONObject tokenBodyJson = new JSONObject(tbk);
                    String accountId = tokenBodyJson.getString("sub");

                    String savedAccountId = (String) SpConfig.getValue("account_id", 1);
                    // Old data is cleared only when a previous account id exists and differs. The
                    // first login, with no saved id, keeps whatever is stored.
                    if (!TextUtils.isEmpty(savedAccountId)) {
                        if (!savedAccountId.equals(accountId)) {
                            LogUtil.info(AccountManager.logTag, "两次登录的账户不同");
                            // 清空上个账号的运动数据
                            SleepDao.getInstance().deleteAll();
                            SportRecordStore.getInstance().deleteAll();
                            HeartRateDao.getInstance().deleteAll();
                            SportCacheDao.getInstance().deleteAll();
                            new ReminderDao(context).deleteAll();

                            // The trial flag is read before clearAll wipes it. A failed read or
                            // cast leaves it false.
                            boolean isAlreadyExperience = false;
                            try {
                                isAlreadyExperience = (boolean) SpConfig.getValue("sp_is_already_experience", 4);
                            } catch (Exception e) {
                                // ignore
                            }

                            // While the trial is active, the carried-over flag is forced to false.
                            if (DateUtils.isTrialActive()) {
                                isAlreadyExperience = false;
                            }

                            LogUtil.error((Object) AccountManager.logTag, "isAlreadyExperience=" + isAlreadyExperience);

                            // 不同账户, 清除之前账户的信息
                            SpConfig.clearAll();
                            // Defaults are restored right after the wipe, so the trial values
                            // written next are not lost to them.
                            SpConfig.initDefaults();

                            // 设置是否已经使用过体验模式
                            SpConfig.putValue("sp_is_already_experience", isAlreadyExperience);

                            // An active trial gets its start time reset to now for the new
                            // account.
                            if (DateUtils.isTrialActive()) {
                                SpConfig.putValue("sp_last_experience_time", System.currentTimeMillis());
                            }
                        }
                    }

                    // The date cache is cleared on every successful login, for the same account or
                    // a new one.
                    DateUtils.clearCache();

                    // The prefix is added here, so every reader of "token" gets a ready-to-send
                    // Authorization value.
                    token = "Bearer " + token;

                    SpConfig.putValue("token", token);
                    SpConfig.putValue("email", email);
                    SpConfig.putValue("password", password);
                    SpConfig.putValue("account_id", accountId);
                    // Marks this as a normal email login that may be repeated automatically.
                    SpConfig.putValue("auto_login", true);
                    SpConfig.putValue("third_party_login", false);
                    try {
                        // Records the installed version code; if the lookup fails, the old value
                        // stays.
                        SpConfig.putValue("sp_last_software_version_code", GlobalApp.getInstance().getPackageManager().getPackageInfo(GlobalApp.getInstance().getPackageName(), 0).versionCode);
                    } catch (Exception e) {
                        // ignore
                    }

                    // 设置Bugly崩溃搜集用户信息
                    CrashReport.putUserData(context, "UserInfo", "After Login : " + email);
                    CrashReport.setUserId(email);

                    LogUtil.info(AccountManager.logTag, "登录成功...");

                    // No status is sent on success here; the flow continues in fetchPersonalInfo.
                    accountManager.fetchPersonalInfo(context);
                }
            } else {
                // Only 403 maps to the wrong username/password text; every other non-zero code
                // gets the generic failure.
                if (code == 403) {
                    accountManager.notifyStatus(context, 1, context.getString(R.string.s_login_username_password_wrong));
                } else {
                    accountManager.notifyStatus(context, 1, context.getString(R.string.s_public_failed));
                }
            }
        } catch (Exception e) {
            accountManager.notifyStatus(context, 1, context.getString(R.string.s_public_failed));
        }
    }
}
