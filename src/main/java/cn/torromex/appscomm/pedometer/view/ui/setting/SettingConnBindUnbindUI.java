/*
 * Shows either a picker for two watch models or the paired-device view with an unbind button;
 * onResume chooses between them by whether a watch ID is stored. Picking a model records the type,
 * passes it to FirmwareUpdater and moves to the connection tip page. Unbinding asks for
 * confirmation, then disconnects the device, clears the stored device preferences and caches, and
 * switches to the picker. Every click is ignored unless DeviceHelper.checkBluetoothReady passes.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.FirmwareUpdater;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.TitleBar;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingConnBindUnbindUI extends BaseUI {

	private static final Class TAG = SettingConnBindUnbindUI.class;
	private LinearLayout ll_setting_conn_bind, ll_setting_conn_unbind;
	private ImageView iv_setting_Conn_bind_torromex3, iv_setting_Conn_bind_torromex3_hr, iv_setting_conn_unbind_img;
	private TextView tv_setting_conn_unbind_next;

	public SettingConnBindUnbindUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.SETTING_CONNECT_BIND_UNBIND;
	}

	@Override
	public void init() {
		middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_bind_unbind, null);
		ll_setting_conn_bind = (LinearLayout) findViewById(R.id.ll_setting_conn_bind);
		ll_setting_conn_unbind = (LinearLayout) findViewById(R.id.ll_setting_conn_unbind);
		iv_setting_Conn_bind_torromex3 = (ImageView) findViewById(R.id.iv_setting_Conn_bind_torromex3);
		iv_setting_Conn_bind_torromex3_hr = (ImageView) findViewById(R.id.iv_setting_Conn_bind_torromex3_hr);
		iv_setting_conn_unbind_img = (ImageView) findViewById(R.id.iv_setting_conn_unbind_img);
		tv_setting_conn_unbind_next = (TextView) findViewById(R.id.tv_setting_conn_unbind_next);
	}

	@Override
	public void setListener() {
		iv_setting_Conn_bind_torromex3.setOnClickListener(this);
		iv_setting_Conn_bind_torromex3_hr.setOnClickListener(this);
		tv_setting_conn_unbind_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// This check gates all three buttons, unbinding included.
		if (DeviceHelper.checkBluetoothReady(context, false)) {
			switch (v.getId()) {
			// Both models follow the same three steps and differ only in the model string.
			case R.id.iv_setting_Conn_bind_torromex3:
				DeviceHelper.selectDeviceType = "TorroMex3";
				FirmwareUpdater.getInstance().forceUpgradeDevice("TorroMex3");
				UiManager.getInstance().navigateTo(SettingConnStartTipUI.class);
				break;
			case R.id.iv_setting_Conn_bind_torromex3_hr:
				DeviceHelper.selectDeviceType = "TorroMex3 HR";
				FirmwareUpdater.getInstance().forceUpgradeDevice("TorroMex3 HR");
				UiManager.getInstance().navigateTo(SettingConnStartTipUI.class);
				break;
			case R.id.tv_setting_conn_unbind_next:
				DialogHelper.showConfirmDialogRes(context, R.string.s_setting_conn_unbind_tip, new DialogHelper.OkCallback() {
					@Override
					public void onClickOK() {
						// The link is dropped and queued commands are cancelled before the stored
						// device identity is wiped; the cleared state is then reported and the
						// view switches to the picker.
						DeviceHelper.pickerDirty = false;
						FirmwareUpdater.getInstance().unpairDevice(); // 断开底层连接
						DeviceCommander.getInstance().cancelOperation();// 清空队列
						SpConfig.putValue("mac", ""); // 清空MAC
						SpConfig.putValue("device_name", "");
						// With watch_ID empty, onResume shows the picker on later visits as well.
						SpConfig.putValue("watch_ID", ""); // 断开手表
						SpConfig.putValue("device_version", "");
						SpConfig.putValue("device_type", "");
						SpConfig.putValue("sp_last_experience_time", 0L); // 清空体验时间
						DeviceHelper.deviceType = ""; // 清除设置
						DateUtils.resetLocalCache(); // 重置本地维护数据
						DeviceHelper.reportDeviceInfo();
						showBindUnbindView(false); // 改变UI
						Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
					}
				});
				break;
			}
		}
	}

	@Override
	public void goBack() {
		UiManager.getInstance().navigateTo(SettingUI.class);
	}

	/**
	 * true shows the paired view and false shows the picker; exactly one of the two layouts is
	 * visible afterwards.
	 */
	final void showBindUnbindView(boolean isBind) {
		LogUtil.info(TAG, "isBind : " + isBind);
		ll_setting_conn_bind.setVisibility(isBind ? View.GONE : View.VISIBLE);
		ll_setting_conn_unbind.setVisibility(isBind ? View.VISIBLE : View.GONE);
		if (isBind) {
			// A type that matches neither case leaves the previous image. A null type would make
			// the String switch throw NullPointerException.
			String deviceType = DeviceHelper.loadDeviceType();
			switch (deviceType) {
			case "TorroMex3":
				iv_setting_conn_unbind_img.setImageResource(R.mipmap.setting_connect_start_torromex3_img);
				break;
			case "TorroMex3 HR":
				iv_setting_conn_unbind_img.setImageResource(R.mipmap.setting_connect_start_torromex3_hr_img);
				break;
			}
		} else {
			// When notification access is off, the system listener settings screen opens only if
			// some activity resolves the intent; otherwise nothing is launched.
			if (DateUtils.isNotificationListenerEnabled() == false) { // 跳转设置权限页
				Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				if (GlobalApp.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
					context.startActivity(intent);
				}
			}
			// The picker title is set each time the view switches to the picker.
			TitleBar.getInstance().setCenterTitle(context.getString(R.string.s_title_watch_selection));
		}
	}

	@Override
	public void onResume() {
		// Any non-empty stored watch ID counts as bound. For example, the empty string written by
		// unbinding gives isBind false.
		String WATCH_ID = (String) SpConfig.getValue("watch_ID", 1);
		boolean isBind = TextUtils.isEmpty(WATCH_ID) ? false : true;
		showBindUnbindView(isBind);
	}

}
