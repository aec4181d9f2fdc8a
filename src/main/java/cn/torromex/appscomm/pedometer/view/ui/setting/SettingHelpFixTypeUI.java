/*
 * Offers two repair choices, a home-page repair and an over-the-air repair, and navigates to the
 * chosen screen. Each resume checks again whether a device is bound to show or hide the OTA entry,
 * and leaving the screen restarts the Bluetooth service before returning to the help page.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

/**
 * 修复类型
 * 
 */
public class SettingHelpFixTypeUI extends BaseUI {

	private RelativeLayout rl_setting_fix_type_home_page;
	private RelativeLayout rl_setting_fix_type_ota;

	public SettingHelpFixTypeUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.SETTING_HELP_FIX_TYPE;
	}

	@Override
	public void init() {
		// The two rows are looked up here, and initData and setListener use these fields, so init
		// must run before them.
		middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_help_fix_type, null);

		rl_setting_fix_type_home_page = (RelativeLayout) findViewById(R.id.rl_setting_fix_type_home_page);
		rl_setting_fix_type_ota = (RelativeLayout) findViewById(R.id.rl_setting_fix_type_ota);
	}

	private void initData() {
		// 如果已绑定设备，则隐藏OTA修复
		rl_setting_fix_type_ota.setVisibility(DeviceHelper.isDeviceBound(false)? View.GONE : View.VISIBLE);
	}

	@Override
	public void setListener() {
		rl_setting_fix_type_home_page.setOnClickListener(this);
		rl_setting_fix_type_ota.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_setting_fix_type_home_page:
			UiManager.getInstance().navigateTo(SettingHelpFixTypeHomePageUI.class);
			break;
		case R.id.rl_setting_fix_type_ota:
			UiManager.getInstance().navigateTo(SettingHelpFixTypeOTAUI.class);
			break;
		default:
			break;
		}

	}

	// 如果从修复类型返回，返回帮助页面
	@Override
	public void goBack() {
		// 修复类型，重启蓝牙
		BluetoothUtil.getInstance().restartService();
		UiManager.getInstance().navigateTo(SettingHelpUI.class);
	}

	@Override
	public void onResume() {
		// Runs on every resume, so binding or unbinding a device elsewhere shows up when this
		// screen is shown again.
		initData();
	}
}
