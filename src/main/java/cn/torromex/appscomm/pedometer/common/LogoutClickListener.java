/*
 * Logs the user out when the confirm button is pressed. It turns off auto-login, resets the device
 * prompt flags, clears the stored email when no password is stored, cancels pending requests and
 * device work, and goes to the login screen.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.DialogInterface;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.account.HttpRequestManager;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.LoginUI;

final class LogoutClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SpConfig.putValue("auto_login", false);
		DeviceHelper.pickerDirty = false;
		DeviceHelper.bluetoothPromptShown = false;
		DeviceHelper.gpsPromptShown = false;
		// getValue returns null for a missing key, and isEmpty treats null as empty, so the email
		// is also cleared when no password was ever saved.
		if (TextUtils.isEmpty((String) SpConfig.getValue("password", 1))) {
			SpConfig.putValue("email", "");
		}
		HttpRequestManager.getInstance().cancelAllRequests();
		DeviceCommander.getInstance().cancelOperation();
		UiManager.getInstance().releaseCache();
		UiManager.getInstance().navigateTo(LoginUI.class);
	}
}
