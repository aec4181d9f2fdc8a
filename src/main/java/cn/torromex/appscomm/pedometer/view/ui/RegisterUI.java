/*
 * Sign-up screen. init() inflates the layout, finds the email, password, agreement box, service
 * and policy links, the register button and the third-party buttons, and underlines the three
 * links. Each resume clears the form and shows the short policy link for Chinese or Japanese and
 * the long one otherwise. A register click validates the form, including the agreement box, and
 * passes valid values to AccountManager.register. The link clicks open agreement pages, and the
 * third-party buttons start ThirdPartyLogin sign-in as on LoginUI. Back goes to WelcomeUI.
 */
package cn.torromex.appscomm.pedometer.view.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.AccountManager;
import cn.torromex.appscomm.pedometer.account.ThirdPartyLogin;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;

/**
 * 注册
 */
public class RegisterUI extends BaseUI {
    @SuppressWarnings("unused")
    private static final Class TAG = RegisterUI.class;
    private EditText et_register_email;
    private EditText et_register_password;
    private TextView tv_register_service;
    private TextView tv_register_policy;
    private TextView tv_register_policy_long;
    private Button bt_register_button;
    private CheckBox cb_register_agree;

    private LinearLayout ll_register_facebook;
    private LinearLayout ll_register_twitter;
    private LinearLayout ll_register_wechat;
    private LinearLayout ll_register_google;

    public RegisterUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.REGISTER;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_register, null);
        et_register_email = (EditText) findViewById(R.id.et_register_email);
        et_register_password = (EditText) findViewById(R.id.et_register_password);
        cb_register_agree = (CheckBox) findViewById(R.id.cb_register_agree);
        tv_register_service = (TextView) findViewById(R.id.tv_register_service);
        tv_register_policy = (TextView) findViewById(R.id.tv_register_policy);
        tv_register_policy_long = (TextView) findViewById(R.id.tv_register_policy_long);
        bt_register_button = (Button) findViewById(R.id.bt_register_button);

        // 三方联合登陆
        ll_register_facebook = (LinearLayout) findViewById(R.id.ll_register_facebook);
        ll_register_twitter = (LinearLayout) findViewById(R.id.ll_register_twitter);
        ll_register_wechat = (LinearLayout) findViewById(R.id.ll_register_wechat);
        ll_register_google = (LinearLayout) findViewById(R.id.ll_register_google);

        // 加下划线
        TextPaint paint = tv_register_service.getPaint();
        // setFlags sets the whole flag set, so afterwards each of the three link paints carries
        // only the underline flag.
        paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);

        tv_register_policy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_register_policy_long.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    public void initData() {
        // Every resume empties the form and unchecks the agreement box, so nothing typed survives
        // leaving the screen and coming back.
        et_register_email.setText("");
        et_register_password.setText("");
        cb_register_agree.setChecked(false);

        // DeviceHelper.language is compared exactly, so only the bare codes "zh" and "ja" pick the
        // short link; any other value, including null, shows the long one. Exactly one of the two
        // policy links is visible at a time.
        if ("zh".equals(DeviceHelper.language)||"ja".equals(DeviceHelper.language)) {
            tv_register_policy.setVisibility(View.VISIBLE);
            tv_register_policy_long.setVisibility(View.GONE);
        } else {
            tv_register_policy.setVisibility(View.GONE);
            tv_register_policy_long.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setListener() {
        tv_register_service.setOnClickListener(this);
        tv_register_policy.setOnClickListener(this);
        tv_register_policy_long.setOnClickListener(this);
        bt_register_button.setOnClickListener(this);
        ll_register_facebook.setOnClickListener(this);
        ll_register_twitter.setOnClickListener(this);
        ll_register_wechat.setOnClickListener(this);
        ll_register_google.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register_service:
                LogUtil.info(TAG, "注册:服务");
                LogUtil.error((Object) TAG, ">>>language:" + DeviceHelper.language);
                // The service link passes true and both policy links pass false to
                // getAgreementUrl, so the two kinds of link request the agreement URL with
                // opposite flags.
                DateUtils.openUrl(context,DateUtils.getAgreementUrl(true));
                break;
            // The short and long policy links fall through to one handler, so whichever one is
            // visible behaves the same.
            case R.id.tv_register_policy:
            case R.id.tv_register_policy_long:
                LogUtil.info(TAG, "注册:协议");
                LogUtil.error((Object) TAG, ">>>language:" + DeviceHelper.language);
                DateUtils.openUrl(context,DateUtils.getAgreementUrl(false));
                break;

            case R.id.bt_register_button:// 注册
                LogUtil.info(TAG, "注册");
                // The email is trimmed but the password is not, so spaces count toward the 6 to 16
                // length limit.
                String email = et_register_email.getText().toString().trim();
                String password = et_register_password.getText().toString();
                // Checks stop at the first failure with its toast, in this order: email empty,
                // email over 128 characters, password empty, agreement unchecked, password length
                // outside 6 to 16, then email format. Unlike LoginUI, the agreement box is tested
                // before the password length, so an unchecked box with a 3-character password
                // reports the agreement.
                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(context, R.string.s_login_email_null,Toast.LENGTH_SHORT).show();
                    return;
                } else if (email.length() > 128) {
                    Toast.makeText(context, R.string.s_login_email_length,Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(context, R.string.s_login_password_null,Toast.LENGTH_SHORT).show();
                    return;
                } else if (!cb_register_agree.isChecked()) {
                    Toast.makeText(context, R.string.s_register_agree_protocol,Toast.LENGTH_SHORT).show();
                    return;
                } else if (password.length() < 6 || password.length() > 16) {// 密码6-16位
                    Toast.makeText(context, R.string.s_login_password_length,Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // Only a well-formed email reaches here; the keyboard is hidden before the
                    // values go to AccountManager.register.
                    boolean isEmail = DateUtils.isEmail(email);
                    if (!isEmail) {
                        Toast.makeText(context, R.string.s_register_email_wrong,Toast.LENGTH_SHORT).show();
                    } else {
                        closeInputMethod();
                        AccountManager.getInstance().register(context,email,password);
                    }
                }
                break;
            case R.id.ll_register_facebook:
                LogUtil.info(TAG, "Facebook注册");
                ThirdPartyLogin.getInstance().loginWithFacebook(context);
                break;
            case R.id.ll_register_twitter:
                LogUtil.info(TAG, "Twitter注册");
                ThirdPartyLogin.getInstance().loginWithTwitter(context);
                break;
            // The WeChat button writes a log entry and starts no sign-in.
            case R.id.ll_register_wechat:
                LogUtil.info(TAG, "WeChat注册");
                break;
            case R.id.ll_register_google:
                LogUtil.info(TAG, "google注册");
                ThirdPartyLogin.getInstance().loginWithGoogle(context);
                break;
        }
    }

    @Override
    public void goBack() {
        closeInputMethod();
        UiManager.getInstance().navigateTo(WelcomeUI.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to ThirdPartyLogin without checking the request code,
        // as on LoginUI.
        ThirdPartyLogin.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Google is disconnected on every pause of this screen, as on LoginUI.
        ThirdPartyLogin.getInstance().disconnectGoogle();
    }

    @Override
    public void onResume() {
        initData();
    }

    /**
     * 关闭输入法
     */
    private void closeInputMethod() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_register_email.getWindowToken(), 0);
    }
}
