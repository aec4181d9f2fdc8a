/*
 * Lets the user enter a new email address, validates it locally and submits it through
 * AccountManager.changeEmail. On response code 0 the address is stored under the "email"
 * preference and the page returns to the profile. Any other code clears the field and shows an
 * error dialog, with a separate message for 409.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.AccountManager;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingChangeEmailUI extends BaseUI {

	private LinearLayout ll_main;
	EditText et_new_email;

	private static final Class TAG = SettingChangeEmailUI.class;

	public SettingChangeEmailUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.SETTING_MY_PROFILE_CHANGE_EMAIL;
	}

	@Override
	public void init() {
		middle = (ViewGroup) View.inflate(context, R.layout.ui_change_email, null);
		ll_main = (LinearLayout) findViewById(R.id.ll_main);
		et_new_email = (EditText) findViewById(R.id.et_new_email);
		// Each inflation starts with an empty field.
		et_new_email.setText("");
	}

	@Override
	public void setListener() {
		// A tap on the page background hides the keyboard.
		ll_main.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_main:
			closeInputMethod();
			break;
		}
	}

	@Override
	public void goSave(TextView goBack, TextView goSave) {
		// 1/检测是否为有效的email
		final String email = et_new_email.getText().toString().trim();
		// The keyboard is hidden before validation, so it is gone whichever outcome follows.
		closeInputMethod();
		// Input that was empty or only whitespace before trimming shows the missing-email toast;
		// any other text is then checked by DateUtils.isEmail.
		if (TextUtils.isEmpty(email)) {
			Toast.makeText(context, context.getString(R.string.s_login_email_null), Toast.LENGTH_SHORT).show();
		} else if (DateUtils.isEmail(email) == false) {
			Toast.makeText(context, R.string.s_register_email_wrong, Toast.LENGTH_SHORT).show();
		} else {
			// 2/发送修改email请求
			DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
			// The progress dialog shown just before is dismissed on both branches of the callback.
			AccountManager.getInstance().changeEmail(context, email, new NetCallback() {

				@Override
				public void onNetHttpResultCallBack(int responseCode, String responseString) {
					// Code 0 is the only success, and the stored preference changes only in that
					// case.
					if (responseCode == 0) {
						DialogHelper.dismissDialogs();
						et_new_email.setText("");
						SpConfig.putValue("email", email);
						DialogHelper.showSingleButtonDialog(context, context.getString(R.string.s_email_has_been_updated), context
								.getString(R.string.s_ok_capital), null);
						// Goes back to the profile, which shows the new address.
						UiManager.getInstance().navigateTo(SettingMyProfileUI.class);
					} else {
						DialogHelper.dismissDialogs();
						et_new_email.setText("");
						closeInputMethod();
						// 409 gets its own message; any other non-zero code gets the generic error
						// dialog.
						switch (responseCode) {
						case 409:
							DialogHelper.showSingleButtonDialog(context, context.getString(R.string.s_the_email_already_exists), context
									.getString(R.string.s_ok_capital), null);
							break;
						default:
							DialogHelper.showSingleButtonDialog(context, context.getString(R.string.s_error_occured_while_changing_the_email),
									context.getString(R.string.s_ok_capital), null);
							break;
						}
					}
				}
			});
		}
	}

	@Override
	public void goBack() {
		UiManager.getInstance().navigateTo(SettingMyProfileUI.class);
	}

	final void closeInputMethod() {
		// 强制关闭输入法
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the edit text's window token, so it needs the view that init inflated.
		inputMethodManager.hideSoftInputFromWindow(et_new_email.getWindowToken(), 0);
	}

}
