/*
 * Change-password screen. On each resume, initData takes the stored password from SpConfig and
 * clears all three fields. goSave checks the input in a fixed order: all fields filled, old
 * password matches the stored one, new equals repeat, new differs from old, then every length is
 * from 6 to 16. The first failed check shows a toast and stops. Only when all checks pass does it
 * hide the keyboard and pass old and new to AccountManager.changePassword. setListener is empty
 * because saving goes through goSave.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.AccountManager;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingMPNewPasswordUI extends BaseUI {
	
	private static final Class TAG = SettingMPNewPasswordUI.class;
	private EditText et_setting_MP_old_password, et_setting_MP_new_password, et_setting_MP_repeat_password;
	/**
	 * Snapshot of the stored password, compared with the typed old password; it is taken only on
	 * resume and not refreshed after a change on this screen.
	 */
	private String configPassword;
	
	public SettingMPNewPasswordUI(Context context) {
		super(context);
	}
	
	@Override
	public Page getID() {
		return Page.SETTING_MY_PROFILE_NEW_PASSWORD;
	}
	
	@Override
	public void init() {
		middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_my_profile_new_password, null);
		
		et_setting_MP_old_password = (EditText) findViewById(R.id.et_setting_MP_old_password);
		et_setting_MP_new_password = (EditText) findViewById(R.id.et_setting_MP_new_password);
		et_setting_MP_repeat_password = (EditText) findViewById(R.id.et_setting_MP_repeat_password);
	}
	
	private void initData() {
		configPassword = (String) SpConfig.getValue("password", 1);
		// Clearing on each resume means text typed on an earlier visit is never shown again.
		et_setting_MP_old_password.setText("");    // 密码
		et_setting_MP_new_password.setText("");
		et_setting_MP_repeat_password.setText("");
	}
	
	@Override
	public void setListener() {
	
	}
	
	@Override
	public void goSave(TextView paramBack, TextView paramSave) {
		String old_password = et_setting_MP_old_password.getText().toString();
		String new_password = et_setting_MP_new_password.getText().toString();    // 密码
		String repeat_password = et_setting_MP_repeat_password.getText().toString();    // 密码
		
		// The order of checks decides the message: with old "abc" matching the stored value and
		// new and repeat both "abc", the same-password toast shows rather than the length toast,
		// because length is checked last.
		if (TextUtils.isEmpty(old_password)) {
			Toast.makeText(context, R.string.s_setting_my_profile_must_input_old_pwd, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(new_password)) {
			Toast.makeText(context, R.string.s_setting_my_profile_must_input_new_pwd, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(repeat_password)) {
			Toast.makeText(context, R.string.s_setting_my_profile_must_input_repeated_pwd, Toast.LENGTH_SHORT).show();
		} else if (!configPassword.equals(old_password)) {
			Toast.makeText(context, R.string.s_setting_my_profile_old_pwd_error, Toast.LENGTH_SHORT).show();
		} else if (!new_password.equals(repeat_password)) {
			Toast.makeText(context, R.string.s_setting_my_profile_new_not_same_repeat, Toast.LENGTH_SHORT).show();
		} else if (old_password.equals(new_password)) {
			Toast.makeText(context, R.string.s_setting_my_profile_same_password, Toast.LENGTH_SHORT).show();
		} else {
			// Bounds are inclusive, so 6 and 16 characters pass and 5 or 17 fail; repeat already
			// equals new here, so its check gives the same result.
			if (!(old_password.length()>=6 && old_password.length()<=16 && new_password.length()>=6 && new_password.length()<=16 && repeat_password.length()>=6 && repeat_password.length()<=16)){
				Toast.makeText(context, R.string.s_login_password_length, Toast.LENGTH_SHORT).show();
				return;
			}
			// The screen does not navigate away here; whatever follows the request is left to
			// AccountManager.
			closeInputMethod();
			AccountManager.getInstance().changePassword(context, old_password, new_password);
		}
	}
	
	@Override
	public void goBack() {
		// The keyboard is closed before leaving so it does not stay up after navigation.
		closeInputMethod();
		UiManager.getInstance().navigateTo(SettingMyProfileUI.class);
	}
	
	@Override
	public void onResume() {
		initData();
	}
	
	private void closeInputMethod() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token of the old-password field serves for the whole window, and flag 0 sets no
		// extra hide options.
		imm.hideSoftInputFromWindow(et_setting_MP_old_password.getWindowToken(), 0);
	}
	
}
