/*
 * First page for a signed-out user. init inflates the welcome layout into middle and finds its two
 * buttons, and setListener makes this page their click handler. onClick then sends the login
 * button to LoginUI and the register button to RegisterUI through UiManager.
 */
package cn.torromex.appscomm.pedometer.view.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;

/**
 * 欢迎页 - 登录或注册
 */
public class WelcomeUI extends BaseUI {
    private Button bt_welcome_login;
    private Button bt_welcome_register;

    public WelcomeUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.WELCOME;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_welcome, null);
        bt_welcome_login = (Button) findViewById(R.id.bt_welcome_login);
        bt_welcome_register = (Button) findViewById(R.id.bt_welcome_register);
    }

    /**
     * Uses the buttons init found, so init has to run before this.
     */
    @Override
    public void setListener() {
        bt_welcome_login.setOnClickListener(this);
        bt_welcome_register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_welcome_login:
                UiManager.getInstance().navigateTo(LoginUI.class);
                break;
            case R.id.bt_welcome_register:
                UiManager.getInstance().navigateTo(RegisterUI.class);
                break;
        }
    }

    @Override
    public void goBack() {
        // The back key on this page goes to DialogHelper.handleBackPress and not to UiManager.
        DialogHelper.handleBackPress(context);
    }
}
