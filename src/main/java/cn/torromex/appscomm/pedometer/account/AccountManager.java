/*
 * Drives the account side of the app against a cloud service: registration, login, password and
 * email changes, profile upload and download, avatar, pairing and token requests. Each entry point
 * first checks the network through the shared HttpRequestManager. It then builds a JSON body and
 * hands it to sendRequest with a callback object; most of these callbacks keep a reference back to
 * this singleton and report progress through notifyStatus. Session state lives in SpConfig (email,
 * password, token, account_id and several flags). The login method reads that state to decide
 * whether a saved token can skip the network sign-in.
 */
package cn.torromex.appscomm.pedometer.account;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.AppDefaults;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.common.UnitConverter;
import cn.torromex.appscomm.pedometer.net.NetCallback;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 用户信息相关管理类
 * 包括云端注册,登录以及个人信息的上传等.
 */
public class AccountManager {

    /**
     * Class object used as the LogUtil tag here and by the callbacks in this package.
     */
    static final Class logTag = AccountManager.class;

    /**
     * Created eagerly when the class loads; the private constructor makes getInstance the only way
     * to reach it.
     */
    private static AccountManager instance = new AccountManager();

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * Shared request manager, also reached by callbacks such as AvatarUrlCallback through
     * AccountManager.http.
     */
    static HttpRequestManager http = HttpRequestManager.getInstance();

    Handler handler;

    /**
     * Status codes for showStatus. Callbacks pass the literals 1, 2 and 3, which match stateError,
     * stateDismiss and stateSuccess.
     */
    private final int stateLoading = 0;     // 加载状态
    private final int stateError = 1;       // 失败状态
    private final int stateDismiss = 2;     // 隐藏状态
    private final int stateSuccess = 3;     // 成功状态

    /**
     * Package-level entry used by the callbacks; a loading dialog opened through it is always
     * cancelable.
     */
    void notifyStatus(Context context, int state, String content) {
        showStatus(context, state, content, true);
    }

    /**
     * 通知当前状态
     * 1.连接云端中
     * 2.失败
     * 3.注册成功
     */
    private void showStatus(Context context, int state, String content, boolean cancelable) {
        // A null context shows nothing. The error case closes any open dialog before showing its
        // message, so a loading dialog never stays under it. The success case only shows a toast
        // and leaves open dialogs as they are.
        if (context != null) {
            switch (state) {
                case stateLoading:
                    DialogHelper.showProgressDialog(context, content, cancelable);
                    break;
                case stateError:
                    DialogHelper.dismissDialogs();
                    DialogHelper.showMessageDialog(context, content);
                    break;
                case stateDismiss:
                    DialogHelper.dismissDialogs();
                    break;
                case stateSuccess:
                    DialogHelper.showToast(context, content);
                    break;
            }
        }
    }

    /**
     * 注册
     */
    public void register(Context context, String userName, String userPassword) {
        if (!HttpRequestManager.getInstance().isNetworkAvailable()) {
            notifyStatus(context, stateError, context.getString(R.string.s_public_networkerror));
            return;
        }
        try {
            LogUtil.warn(logTag, "注册");
            notifyStatus(context, stateLoading, context.getString(R.string.s_public_connect));
            //按这个json格式填写

            JSONObject tmpJson = new JSONObject();
            JSONObject tmpAccount = new JSONObject();

            tmpAccount.put("email", userName);
            // The locale field carries the device's country code, not a language tag, and the time
            // zone is always sent as UTC.
            tmpAccount.put("locale", GlobalApp.getInstance().getResources().getConfiguration().locale.getCountry());
            tmpAccount.put("tz", "UTC");
            tmpAccount.put("first_name", AppDefaults.defaultRegisterName);
            tmpAccount.put("role", "user");

            // The password and the active flag sit at the top level, and the profile fields are
            // nested under account_detail.
            tmpJson.put("active",true);
            tmpJson.put("password", userPassword);
            tmpJson.put("account_detail", tmpAccount);

            // 发送请求数据到云端
            http.sendRequest("https://prod-api.example/v1/account/jwt", tmpJson, "POST", 100,
                    new RegisterCallback(this, context, userName, userPassword));

        } catch (Exception e) {
            // Any JSON build error replaces the loading dialog with the generic failure message,
            // and no request is sent.
            notifyStatus(context, stateError, context.getString(R.string.s_public_failed));
        }
    }

    /**
     * 登录
     */
    public void login(final Context context, final String userName, final String userPassword) {
        if (!HttpRequestManager.getInstance().isNetworkAvailable()) {
            notifyStatus(context, stateError, context.getString(R.string.s_public_networkerror));
            return;
        }
        LogUtil.warn(logTag, "登录");
        // Unlike notifyStatus, this loading dialog is not cancelable, so the user can't dismiss it
        // while the login runs.
        showStatus(context, stateLoading, context.getString(R.string.s_public_connect), false);
        // Stays true unless the saved token is accepted below; in that case the password request
        // is skipped.
        boolean login = true;   // 是否登陆服务器

        //先在本地找一下，看备用信息能不能登录，如果能登录，就直接返回，否则发起网络登录
        String tmpUserName = (String) SpConfig.getValue("email", 1);
        String tmpUserPassword = (String) SpConfig.getValue("password", 1);
        String token = (String) SpConfig.getValue("token", 1);   //上次保存的token

        if (!TextUtils.isEmpty(token)) {
            try {
                //load token
                String tempData = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE));
                JSONObject jsonObjectTemp = new JSONObject(tempData);
                long timeStamp = jsonObjectTemp.getLong("exp");
                long currentTime = System.currentTimeMillis() / 1000; //获取系统当前时间戳，毫秒转秒
                long interval = timeStamp - currentTime;
                LogUtil.info(logTag,"距离token过期还剩下" + interval + "秒");

                LogUtil.info(logTag,"旧的用户信息(" + tmpUserName + ") 输入的用户信息(" + userName + ")");
                //小于1个小时的token，马上过去的时效性token，去请求新token.
                if (interval > 60 * 60 && userName.equals(tmpUserName) && userPassword.equals(tmpUserPassword)) {
                    DateUtils.clearCache();
                    SpConfig.putValue("auto_login", true);
                    SpConfig.putValue("third_party_login", false);
                    CrashReport.putUserData(context, "UserInfo", "After Login : " + userName);
                    CrashReport.setUserId(userName);
                    // While the trial is active, the experience flag is reset and its start time
                    // is stamped again.
                    if (DateUtils.isTrialActive()) {
                        SpConfig.putValue("sp_is_already_experience", false);
                        SpConfig.putValue("sp_last_experience_time", System.currentTimeMillis());
                    }
                    // Saves the installed version code; a lookup failure is ignored and does not
                    // stop the login.
                    try {
                        SpConfig.putValue("sp_last_software_version_code", GlobalApp.getInstance().getPackageManager().
                                getPackageInfo(GlobalApp.getInstance().getPackageName(), 0).versionCode);
                    } catch (Exception ex) {

                    }
                    LogUtil.info(logTag, "token有效,直接获取个人信息等操作...");
                    login = false;//如果不满足重新登录条件，按TOKEN有效处理
                    // Goes straight to the profile download instead of sending a password request.
                    fetchPersonalInfo(context);
                }

            } catch (Exception ex) {
                // A token parse failure, or a null typed name or password, ends up here with login
                // still true, so the code falls back to the password request.
                ex.printStackTrace();
            }
        }
        if (login) {
            loginWithPassword(context, userName, userPassword);
        }
    }

    /**
     * 用户名密码校验
     */
    public void authenticate(Context context, String email, String password, NetCallback callback) {
        if (!HttpRequestManager.getInstance().isNetworkAvailable()) {
            // Offline, this only shows a toast and the callback is never called.
            Toast.makeText(context, context.getString(R.string.s_public_networkerror), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject tmpJson = new JSONObject();
            tmpJson.put("email", email);
            tmpJson.put("password", password);
            // Uses the same endpoint as loginWithPassword, but the reply goes to the caller's
            // callback and nothing is stored here. A JSON error is swallowed and no request is
            // sent.
            http.sendRequest("https://prod-api.example/v1/account/auth", tmpJson, "POST", 100, callback);
        } catch (Exception e) {
        }
    }

    /**
     * 用户名密码登录
     */
    private void loginWithPassword(final Context context, final String userName, final String userPassword) {
        // Reached only from login when the saved token can't be used. LoginCallback receives the
        // reply together with the same email and password.
        try {
            //按这个json格式填写
            JSONObject tmpJson = new JSONObject();
            tmpJson.put("email", userName);
            tmpJson.put("password", userPassword);
            // 发送请求数据到云端
            http.sendRequest("https://prod-api.example/v1/account/auth", tmpJson, "POST", 100,
                    new LoginCallback(this, context, userName, userPassword));
        } catch (Exception ex) {
        }
    }

    /**
     * 同步每日的累计和单项数据
     */
    final void syncDailyData() {
        if (HttpRequestManager.getInstance().isNetworkAvailable()) { // 当网络不可用,直接返回
            Calendar calendar = Calendar.getInstance();
            // Builds today's date as year-MM-dd. Calendar.MONTH is zero-based, so index 2 becomes
            // 03 after adding 1 and padding.
            String todayDate = calendar.get(Calendar.YEAR) + "-" +
                    DateUtils.formatTwoDigits(calendar.get(Calendar.MONTH) + 1) + "-" +
                    DateUtils.formatTwoDigits(calendar.get(Calendar.DATE));

            // Each cache reset runs on its own thread with the same date string. The three threads
            // start together, with no order between them.
            new Thread(new UserCacheResetTask(this, todayDate)).start();

            new Thread(new SleepCacheResetTask(this, todayDate)).start();

            new Thread(new HeartRateCacheResetTask(this, todayDate)).start();
        }
    }

    /**
     * 下载个人信息
     */
    public void fetchPersonalInfo(Context context) {
        // Passes an empty user name to ProfileFetchCallback; the third-party path passes the real
        // name through downloadPersonalInfo instead.
        downloadPersonalInfo(context, "");
    }

    public void downloadPersonalInfo(Context context, String userName) {
        // Offline, this does nothing and no callback fires.
        if (HttpRequestManager.getInstance().isNetworkAvailable()) {
            LogUtil.warn(logTag, "下载个人信息");
            http.sendRequest("https://prod-api.example/v1/data/personal", null, "GET", 101,
                    new ProfileFetchCallback(this, context, userName));
        }
    }

    /*
    查询绑定的设备
     */
    final void queryPairedDevices(final Context context) {
        // Offline, this does nothing. Otherwise BoundDeviceCallback gets the reply along with the
        // given context.
        if (HttpRequestManager.getInstance().isNetworkAvailable()) {
            LogUtil.warn(logTag, "查询绑定的设备 : " + "https://prod-api.example/v1/pairing/paired");
            HttpRequestManager.getInstance().sendRequest("https://prod-api.example/v1/pairing/paired", null, "GET"
                    , 101, new BoundDeviceCallback(this, context));
        }
    }

    /**
     * 上传个人信息
     */
    public void uploadPersonalInfo(final Context context, String name, final int sex, final int year, final int mon, final int day
            , final int tempWeightInteger, final int tempWeightDecimal
            , final int tempHeightInteger, final int tempHeightDecimal, final int unit, String country, final NetCallback netCallback) {
        // Offline, this only shows a toast and netCallback is not called.
        if (!HttpRequestManager.getInstance().isNetworkAvailable()) {
            Toast.makeText(context, context.getString(R.string.s_public_networkerror), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            notifyStatus(context, stateLoading, context.getString(R.string.s_public_syncing));

            // Example for metric input: height parts 170 and 5 give 1705, and weight parts 65 and
            // 4 give 654.
            int tempWeight, tempHeight;  //公制单位的体重/身高,放大10倍
            // 用户输入的身高和体重(英制0,公制1)
            if (unit == 0) {
                tempHeight = (int) (UnitConverter.getInstance().feetToCm(tempHeightInteger, tempHeightDecimal) * 10);
                // Dividing by 10f is float division, so weight parts 150 and 3 become 150.3 before
                // conversion.
                tempWeight = (int) (UnitConverter.getInstance().imperialToMetric(tempWeightInteger + tempWeightDecimal / 10f, true) * 10);
            } else {
                tempHeight = tempHeightInteger * 10 + tempHeightDecimal;
                tempWeight = tempWeightInteger * 10 + tempWeightDecimal;
            }
            // 上传到云端体重和身高数据
            LogUtil.info(logTag, "tempHeight=" + tempHeight + "/tempWeight=" + tempWeight);
            String sendH;
            String sendHUnit;
            // The server gets the raw input, not the scaled values. Imperial height is sent as
            // total inches (5 ft 9 in gives 69) and metric height as integer.decimal text such as
            // 170.5. Weight is always sent as integer.decimal, in the same unit system as the
            // height.
            if (unit == 0) {
                sendHUnit = "IMPERIAL";
                int h = tempHeightInteger * 12 + tempHeightDecimal;
                sendH = h + "";
            } else {
                sendHUnit = "METRIC";
                sendH = tempHeightInteger + "." + tempHeightDecimal;
            }
            String sendW = tempWeightInteger + "." + tempWeightDecimal;
            String sendWUnit = sendHUnit;

            //按这个json格式填写
            JSONObject tmpJson = new JSONObject();
            // Sex 0 maps to MALE and any other value to FEMALE. The name fills both aboutMe and
            // nickname, and the birth date parts are joined without zero padding, so month 3
            // appears as 3.
            tmpJson.put("gender", sex == 0 ? "MALE" : "FEMALE");
            tmpJson.put("city", "");
            tmpJson.put("country", country);
            tmpJson.put("aboutMe", name);
            tmpJson.put("nickname", name);
            tmpJson.put("dateOfBirth", year + "-" + mon + "-" + day);
            tmpJson.put("height", sendH);
            tmpJson.put("heightUnit", sendHUnit);
            tmpJson.put("weight", sendW);
            tmpJson.put("weightUnit", sendWUnit);
            tmpJson.put("state", "");

            // The profile is wrapped under data, and the same object goes to buildPairingInfo
            // before it is sent.
            JSONObject tempObject = new JSONObject();
            tempObject.put("data", tmpJson);
            CloudSyncHelper.getInstance().buildPairingInfo(tempObject, false);
            LogUtil.warn(logTag, "上传个人信息");
            // SaveProfileCallback receives both the scaled metric values and the original inputs,
            // together with the caller's netCallback.
            final int finalTempHeight = tempHeight;
            final int finalTempWeight = tempWeight;
            final String finalName = name;
            // 发送请求数据到云端
            http.sendRequest("https://prod-api.example/v1/data/personal", tempObject, "POST", 101,
                    new SaveProfileCallback(AccountManager.this, unit, finalName, sex, year, mon, day
                            , finalTempHeight, finalTempWeight, country, context, netCallback));

        } catch (Exception ex) {
        }
    }

    /**
     * 修改密码
     */
    public void changePassword(Context context, String originalPassword, final String newPassword) {
        if (HttpRequestManager.getInstance().isNetworkAvailable()) {
            try {
                LogUtil.warn(logTag, "修改密码");
                notifyStatus(context, stateLoading, context.getString(R.string.s_public_syncing));
                JSONObject tmpJson = new JSONObject();
                tmpJson.put("old_password", originalPassword);
                tmpJson.put("new_password", newPassword);
                // The account id saved at registration or login replaces the accountid placeholder
                // in the request path.
                String accountID = (String) SpConfig.getValue("account_id", 1);
                http.sendRequest("https://prod-api.example/v1/account/accountid/password".replace("accountid", accountID),
                        tmpJson, "PUT", 100,
                        new PasswordChangeCallback(AccountManager.this, newPassword, context));
            } catch (Exception e) {

            }
        } else {
            Toast.makeText(context, context.getString(R.string.s_public_networkerror), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 忘记密码
     */
    public void resetPassword(Context context, String userName) {
        if (HttpRequestManager.getInstance().isNetworkAvailable()) {
            LogUtil.warn(logTag, "忘记密码");
            notifyStatus(context, stateLoading, context.getString(R.string.s_public_syncing));
            // The email is appended to the path as given, without encoding.
            String urlPath = "https://prod-api.example/v1/account/password/reset/" + userName;
            http.sendRequest(urlPath, null, "GET", 100,
                    new ResetPasswordCallback(AccountManager.this, context));
        } else {
            // Unlike most other offline branches here, this one uses the error dialog rather than
            // a toast.
            notifyStatus(context, stateError, context.getString(R.string.s_public_networkerror));
        }
    }

    /**
     * 修改邮箱
     */
    public void changeEmail(Context context, String email, NetCallback _callback) {
        if (HttpRequestManager.getInstance().isNetworkAvailable()) {
            try {
                LogUtil.warn(logTag, "修改邮箱");
                JSONObject tmpJson = new JSONObject();
                tmpJson.put("new_email", email);

                // The caller's callback receives the reply, and this method shows no progress
                // dialog.
                http.sendRequest("https://prod-api.example/v1/jwt/account/email", tmpJson, "PUT",
                        101, _callback);
            } catch (Exception e) {
            }
        } else {
            Toast.makeText(context, context.getString(R.string.s_public_networkerror), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 发送验证邮箱
     */
    public void resendEmailVerification(Context context,NetCallback callback) {
        if (HttpRequestManager.getInstance().isNetworkAvailable()) {
            LogUtil.warn(logTag, "发送邮箱校验");
            http.sendRequest("https://prod-api.example/v1/jwt/validate/resend", null, "GET", 101,
                    callback);
        } else {
            Toast.makeText(context, context.getString(R.string.s_public_networkerror), Toast.LENGTH_SHORT).show();
        }
    }

    /*
        获取头像图片
         */
    public void downloadAvatar() {
        if (HttpRequestManager.getInstance().isNetworkAvailable()) {
            // AvatarUrlCallback reads the returned path and sends a second request for the image
            // itself.
            http.sendRequest("https://prod-api.example/v1/data/personal/avatar", null, "GET",
                    101, new AvatarUrlCallback(AccountManager.this));

        }
    }


    /**
     * 在后台线程中执行头像上传检查
     */
    public void initInBackground(Handler handler) {
        if (HttpRequestManager.getInstance().isNetworkAvailable()) {
            // The upload runs off the calling thread, and the handler is passed through to
            // uploadAvatar.
            new Thread(new InitRunnable(this, handler)).start();
        }
    }

    /*
    刷新token
    */
    public void refreshToken() {
        if (HttpRequestManager.getInstance().isNetworkAvailable()) {
            // TokenCallback receives the reply; offline, nothing happens.
            HttpRequestManager.getInstance().sendRequest("https://prod-api.example/v1/jwt/refresh", null, "GET",
                    101, new TokenCallback(AccountManager.this));
        }
    }

    public void queryAllPairings(NetCallback callback) {
        if (HttpRequestManager.getInstance().isNetworkAvailable()) {
            HttpRequestManager.getInstance().sendRequest("https://prod-api.example/v1/pairing/all",
                    null, "GET", 101, callback);
        } else {
            // Offline, the callback is still called with status -1 and request_error, so callers
            // always get a result.
            callback.onNetHttpResultCallBack(-1, "request_error");
        }
    }


    /**
     * Built with this manager while the singleton is being constructed.
     */
    Runnable retryTask = new AvatarUploader(this);

}
