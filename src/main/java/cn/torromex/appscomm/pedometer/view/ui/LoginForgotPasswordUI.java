/*
 * Screen for requesting a password reset by email. init() inflates the layout and finds the email
 * field and the button, and onResume() fills the field with the stored email. A button click
 * validates the typed address and then passes it to AccountManager.resetPassword. Going back opens
 * LoginUI.
 */
package cn.torromex.appscomm.pedometer.view.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.AccountManager;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;

/**
 * 登录 - 忘记密码
 */
public class LoginForgotPasswordUI extends BaseUI {
    private EditText et_login_forgot_password_email;
    private Button bt_login_forgot_password_button;
    private String currentEmail;

    public LoginForgotPasswordUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.LOGIN_FORGOT_PASSWORD;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context,
                R.layout.ui_login_forgot_password, null);
        et_login_forgot_password_email = (EditText) findViewById(R.id.et_login_forgot_password_email);
        bt_login_forgot_password_button = (Button) findViewById(R.id.bt_login_forgot_password_button);
    }

    private void initData() {
        // Reads the saved email with the same call and argument that LoginUI uses, and puts it in
        // the field on every resume, replacing whatever was typed before.
        currentEmail = (String) SpConfig.getValue("email", 1);
        et_login_forgot_password_email.setText(currentEmail);
    }

    @Override
    public void setListener() {
        bt_login_forgot_password_button.setOnClickListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_login_forgot_password_button:
                // The input is trimmed before checking, so an address of only spaces counts as
                // empty. The checks run in order, empty and then format, and each failure shows a
                // toast and sends nothing.
                currentEmail = et_login_forgot_password_email.getText()
                        .toString().trim();
                if (TextUtils.isEmpty(currentEmail)){
                    DialogHelper.showToastRes(context, R.string.s_login_email_null);
                }else if (!DateUtils.isEmail(currentEmail)) {
                    Toast.makeText(context, R.string.s_register_email_wrong,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The keyboard is hidden only once the address has passed both checks, just
                    // before the reset request is sent.
                    closeInputMethod();
                    AccountManager.getInstance().resetPassword(context,
                            currentEmail);
                }
                break;
        }
    }

    @Override
    public void goBack() {
        UiManager.getInstance().navigateTo(LoginUI.class);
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
        imm.hideSoftInputFromWindow(et_login_forgot_password_email.getWindowToken(), 0);
    }

}
