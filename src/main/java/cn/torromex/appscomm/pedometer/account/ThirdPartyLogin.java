/*
 * Runs one provider sign-in through SignInService on a shared singleton. The returned id, name and
 * email are posted without a token, and the answer goes to ThirdPartyLoginCallback. A progress
 * dialog is shown during sign-in, and every failure path dismisses dialogs and shows the failed
 * message. The fields hold the latest login's context and user data, so a second login replaces
 * those of the first.
 */
package cn.torromex.appscomm.pedometer.account;

import android.content.Context;
import android.content.Intent;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.stubs.SignInService;

import org.json.JSONObject;

/**
 * 第三方登录 (Facebook, Twitter, Google)
 * 从登录服务取得用户 id/名字/邮箱, 发到云端换取 token, 结果交给 ThirdPartyLoginCallback.
 */
public class ThirdPartyLogin {

    static final Class TAG = ThirdPartyLogin.class;

    private static ThirdPartyLogin instance = new ThirdPartyLogin();

    /**
     * Set by each login and read when the login fails; name and email are filled only once sign-in
     * succeeds.
     */
    Context context;
    String userName;
    String userEmail;

    private ThirdPartyLogin() {
    }

    public static ThirdPartyLogin getInstance() {
        return instance;
    }

    public void loginWithFacebook(Context context) {
        login(context, "facebook");
    }

    public void loginWithTwitter(Context context) {
        login(context, "twitter");
    }

    public void loginWithGoogle(Context context) {
        login(context, "google");
    }

    private void login(Context ctx, final String provider) {
        this.context = ctx;
        // Checked before the progress dialog is shown, so no dialog is left open when there is no
        // network.
        if (!HttpRequestManager.getInstance().isNetworkAvailable()) {
            DialogHelper.showMessageDialog(ctx, ctx.getString(R.string.s_public_networkerror));
            return;
        }
        LogUtil.info(TAG, "第三方登录 : " + provider);
        DialogHelper.showProgressDialog(ctx, ctx.getString(R.string.s_public_connect), false);
        SignInService.signIn(ctx, provider, new SignInService.Listener() {
            @Override
            public void onSignedIn(String id, String name, String email) {
                // Stored before the request is sent, so they are set by the time the cloud's
                // answer arrives.
                userName = name;
                userEmail = email;
                try {
                    JSONObject json = new JSONObject();
                    json.put("provider", provider);
                    json.put("id", id);
                    json.put("name", name);
                    json.put("email", email);
                    HttpRequestManager.getInstance().sendRequest("https://prod-api.example/v1/account/social", json,
                            "POST", 100, new ThirdPartyLoginCallback(ThirdPartyLogin.this));
                } catch (Exception e) {
                    // A failure while building the JSON ends at the same failure dialog as a
                    // refused sign-in.
                    showLoginFailed();
                }
            }

            @Override
            public void onNotSignedIn() {
                LogUtil.info(TAG, "第三方登录 : 未登录 " + provider);
                showLoginFailed();
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sign-in services answer through their listener; no activity result is pending.
        LogUtil.info(TAG, "onActivityResult requestCode : " + requestCode + " resultCode : " + resultCode);
    }

    public void disconnectGoogle() {
        LogUtil.info(TAG, "断开Google连接");
    }

    /**
     * Dismisses every dialog, including the progress one, before showing the message.
     */
    void showLoginFailed() {
        DialogHelper.dismissDialogs();
        // context is null only if no login has run on this instance.
        if (context != null) {
            DialogHelper.showMessageDialog(context, context.getString(R.string.s_public_failed));
        }
    }
}
