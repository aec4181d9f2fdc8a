/*
 * Email login screen that also starts Facebook, Twitter and Google sign-in through
 * ThirdPartyLogin. On each resume, initData() refills the fields from stored values. When the
 * stored auto-login flag is true and both values are present, it submits them at once through
 * login(). login() checks the typed values in a fixed order and hands only valid ones to
 * AccountManager.login. ThirdPartyLogin receives activity results and is told to disconnect Google
 * on pause. Back goes to WelcomeUI, and the forgot-password link opens LoginForgotPasswordUI.
 */
package cn.torromex.appscomm.pedometer.view.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.AccountManager;
import cn.torromex.appscomm.pedometer.account.ThirdPartyLogin;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;

/**
 * 登录
 */
public class LoginUI extends BaseUI {
    @SuppressWarnings("unused")
    private static final Class TAG = LoginUI.class;

    private EditText et_login_email;
    private EditText et_login_password;
    private Button bt_login_button;
    private TextView tv_login_forgot_password;
    private LinearLayout ll_login_facebook;
    private LinearLayout ll_login_twitter;
    private LinearLayout ll_login_wechat;
    private LinearLayout ll_login_google;

    public LoginUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.LOGIN;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_login, null);
        et_login_email = (EditText) findViewById(R.id.et_login_email);
        et_login_password = (EditText) findViewById(R.id.et_login_password);
        bt_login_button = (Button) findViewById(R.id.bt_login_button);
        tv_login_forgot_password = (TextView) findViewById(R.id.tv_login_forgot_password);
        ll_login_facebook = (LinearLayout) findViewById(R.id.ll_login_facebook);
        ll_login_twitter = (LinearLayout) findViewById(R.id.ll_login_twitter);
        ll_login_wechat = (LinearLayout) findViewById(R.id.ll_login_wechat);
        ll_login_google = (LinearLayout) findViewById(R.id.ll_login_google);
    }

    private void initData() {
        String email = (String) SpConfig.getValue("email", 1);
        String pwd = (String) SpConfig.getValue("password", 1);
        // Stored values may be null or empty; both become "" so the fields show nothing and the
        // emptiness checks below see a plain empty string.
        email = !TextUtils.isEmpty(email) ? email : "";
        pwd = !TextUtils.isEmpty(pwd) ? pwd : "";
        et_login_email.setText(email);
        et_login_password.setText(pwd);

        // The stored flag is cast to Boolean and unboxed, so it has to be stored as a non-null
        // Boolean. Auto-login runs on every resume, not only the first, as long as both stored
        // values are non-empty.
        if ((Boolean)SpConfig.getValue("auto_login", 4)){
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pwd)){
                login();
            }
        }
    }

    @Override
    public void setListener() {
        bt_login_button.setOnClickListener(this);
        tv_login_forgot_password.setOnClickListener(this);
        ll_login_facebook.setOnClickListener(this);
        ll_login_twitter.setOnClickListener(this);
        ll_login_wechat.setOnClickListener(this);
        ll_login_google.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_login_button:
                login();
                break;
            case R.id.tv_login_forgot_password:
                UiManager.getInstance().navigateTo(LoginForgotPasswordUI.class);
                break;
            case R.id.ll_login_facebook:
                ThirdPartyLogin.getInstance().loginWithFacebook(context);
                break;
            case R.id.ll_login_twitter:
                ThirdPartyLogin.getInstance().loginWithTwitter(context);
                break;
            case R.id.ll_login_google:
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
        // Every activity result that reaches this screen is passed on to ThirdPartyLogin without
        // checking the request code.
        super.onActivityResult(requestCode, resultCode, data);
        ThirdPartyLogin.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        ThirdPartyLogin.getInstance().disconnectGoogle();
    }

    @Override
    public void onResume() {
        initData();
    }

    /**
     * 登录
     */
    @SuppressWarnings("deprecation")
    private void login(){
        // Only the email is trimmed; the password is kept as typed, so spaces count toward its
        // length: " abc12" has 6 characters and passes the 6 to 16 check.
        String email = et_login_email.getText().toString().trim();
        String password = et_login_password.getText().toString();
        // Logs only the password length, not its text.
        LogUtil.info(TAG, "密码长度:" + password.length());
        // Checks run in this order and stop at the first failure with its toast: email empty,
        // email over 128 characters, password empty, password length outside 6 to 16, then email
        // format. A 5-character password with a badly formed email reports the length, because the
        // format is tested last.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(context, R.string.s_login_email_null, Toast.LENGTH_SHORT).show();
        } else if (email.length() > 128) {
            Toast.makeText(context, R.string.s_login_email_length,Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(context, R.string.s_login_password_null,Toast.LENGTH_SHORT).show();
        } else if (password.length() < 6 || password.length() > 16) {// 密码6-16位
            Toast.makeText(context, R.string.s_login_password_length,Toast.LENGTH_SHORT).show();
        } else {
            boolean isEmail = DateUtils.isEmail(email);
            if (!isEmail) {
                Toast.makeText(context, R.string.s_register_email_wrong,Toast.LENGTH_SHORT).show();
            } else {
                // The keyboard is hidden only when every check has passed, just before the
                // credentials are sent.
                closeInputMethod();
                AccountManager.getInstance().login(context,email,password);
            }
        }
    }

    /**
     * 关闭输入法
     */
    private void closeInputMethod() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_login_email.getWindowToken(), 0);
    }
}
