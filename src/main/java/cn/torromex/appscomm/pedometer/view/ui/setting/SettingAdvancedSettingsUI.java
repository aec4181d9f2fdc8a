/*
 * Shows the advanced-settings page: a switch for automatic sync plus five rows, three of which
 * open their sub-page directly while two are gated on the paired device's firmware. setListener
 * gives every row a small integer tag, and onClick dispatches on that tag. onResume reloads the
 * stored "auto_sync" flag into currentAutoSync and the switch, and onClick writes the flag back to
 * SpConfig only once a change is accepted. The raise-to-wake and wearing-habits pages open only
 * when the saved device name and firmware version reach a per-model minimum; otherwise a dialog
 * asks for newer firmware.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

/**
 * 高级设置UI
 */
public class SettingAdvancedSettingsUI extends BaseUI {

	/** log tag */
	private final Class TAG = SettingAdvancedSettingsUI.class;

	// 自动同步
	ListViewItem clv_setting_advancedSettings_autoSync;
	/**
	 * Copy of the stored "auto_sync" flag, loaded by initData and flipped only after a change is
	 * accepted, so the switch can be reset to it when the user cancels.
	 */
	boolean currentAutoSync;
	// Inactivity alert
	private ListViewItem clv_setting_advancedSettings_inactivityAlert;
	// 预设睡眠
	private ListViewItem clv_setting_advancedSettings_presetSleep;
	// 卡路里
	private ListViewItem clv_setting_advancedSettings_caloriesType;
	// 抬手亮屏
	private ListViewItem clv_setting_advancedSettings_raiseWake;
	//佩戴习惯
	private ListViewItem clv_setting_advancedSettings_wearingHabits;

	/**
	 * Tag values that onClick switches on; they must stay distinct, and setListener attaches them
	 * to the views.
	 */
	private final int ADVANCEDSETTINGS_AUTOSYNC = 1;
	private final int ADVANCEDSETTINGS_INACTIVITYALERT = 2;
	private final int ADVANCEDSETTINGS_PRESETSLEEP = 3;
	private final int ADVANCEDSETTINGS_CALORIESTYPE = 4;
	private final int ADVANCEDSETTINGS_RAISEWAKE = 5;
	private final int ADVANCEDSETTINGS_WEARINGHABITS = 6;

	public SettingAdvancedSettingsUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.SETTING_ADVANCED_SETTINGS;
	}

	@Override
	public void init() {
		// Only inflates the layout and finds the rows; setListener and initData then use these
		// references, so each lookup must succeed before they run.
		middle = (ViewGroup) View.inflate(context,
				R.layout.ui_setting_advanced_settings, null);

		clv_setting_advancedSettings_autoSync = (ListViewItem) findViewById(R.id.clv_setting_advancedSettings_autoSync);
		clv_setting_advancedSettings_inactivityAlert = (ListViewItem) findViewById(R.id.clv_setting_advancedSettings_inactivityAlert);
		clv_setting_advancedSettings_presetSleep = (ListViewItem) findViewById(R.id.clv_setting_advancedSettings_presetSleep);
		clv_setting_advancedSettings_caloriesType = (ListViewItem) findViewById(R.id.clv_setting_advancedSettings_caloriesType);
		clv_setting_advancedSettings_raiseWake = (ListViewItem) findViewById(R.id.clv_setting_advancedSettings_raiseWake);
		clv_setting_advancedSettings_wearingHabits = (ListViewItem) findViewById(R.id.clv_setting_advancedSettings_wearingHabits);
	}

	/**
	 * Reads the stored auto-sync flag (type code 4, cast to Boolean) and shows it on the switch;
	 * it runs from onResume, so the switch matches storage each time the page is shown.
	 */
	private void initData() {

		// 自动同步
		currentAutoSync = (Boolean) SpConfig.getValue("auto_sync", 4);// 可自动同步是：true
		clv_setting_advancedSettings_autoSync.setSwitchViewAndChecked(true, currentAutoSync);
	}

	@Override
	public void setListener() {
		// The auto-sync row is wired through its toggle, whose tag becomes
		// ADVANCEDSETTINGS_AUTOSYNC, so toggle clicks reach the same onClick dispatch as the other
		// rows.
		clv_setting_advancedSettings_autoSync.setToggleButtonIdByTag(ADVANCEDSETTINGS_AUTOSYNC).setOnClickListener(this);

		clv_setting_advancedSettings_inactivityAlert.setOnClickListener(this);
		clv_setting_advancedSettings_presetSleep.setOnClickListener(this);
		clv_setting_advancedSettings_caloriesType.setOnClickListener(this);
		clv_setting_advancedSettings_raiseWake.setOnClickListener(this);
		clv_setting_advancedSettings_wearingHabits.setOnClickListener(this);

		clv_setting_advancedSettings_inactivityAlert.setTag(
				ADVANCEDSETTINGS_INACTIVITYALERT);
		clv_setting_advancedSettings_presetSleep.setTag(
				ADVANCEDSETTINGS_PRESETSLEEP);
		clv_setting_advancedSettings_caloriesType.setTag(
				ADVANCEDSETTINGS_CALORIESTYPE);
		clv_setting_advancedSettings_raiseWake.setTag(
				ADVANCEDSETTINGS_RAISEWAKE);
		clv_setting_advancedSettings_wearingHabits.setTag(
				ADVANCEDSETTINGS_WEARINGHABITS);
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Any view without an Integer tag, including a null tag, is logged and ignored.
		if (tag == null || !(tag instanceof Integer)) {
			LogUtil.print(SettingNotificationsUI.class,
					"tag为null或tag不为整数...!!!",
					0);
			return;
		}
		switch ((Integer) tag) {
		// 自动同步
		case ADVANCEDSETTINGS_AUTOSYNC:
			LogUtil.info(TAG, "高级设置:自动同步");
			// Turning sync off happens at once, while turning it on needs confirmation. Example:
			// flag true, click, toast, flag becomes false and is stored. Flag false, dialog: "no"
			// leaves it false, "yes" stores true.
			if (currentAutoSync) {
				Toast.makeText(context, R.string.s_public_successful,
						Toast.LENGTH_SHORT).show();
				currentAutoSync = !currentAutoSync;
				SpConfig.putValue("auto_sync", currentAutoSync);
			} else {
				new AlertDialog.Builder(context)
						.setIcon(R.mipmap.ic_launcher)
						.setTitle(R.string.app_name)
						.setMessage(
								R.string.s_setting_advance_settings_always_sync_tip)
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Cancelling puts the switch back to the unchanged flag,
										// undoing the visual toggle the click already made.
										clv_setting_advancedSettings_autoSync
												.setSwitchViewAndChecked(true,
														currentAutoSync);
									}
								})
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										Toast.makeText(context,
												R.string.s_public_successful,
												Toast.LENGTH_SHORT).show();
										// The flag is flipped and stored only here, after the user
										// confirms.
										currentAutoSync = !currentAutoSync;
										SpConfig.putValue("auto_sync",
												currentAutoSync);
									}
								}).show();
			}

			break;
		// inactivity alert
		case ADVANCEDSETTINGS_INACTIVITYALERT:
			LogUtil.info(TAG, "高级设置:inactivity alert");
			UiManager.getInstance().navigateTo(SettingASInactivityAlertUI.class);
			break;
		// 预设睡眠
		case ADVANCEDSETTINGS_PRESETSLEEP:
			LogUtil.info(TAG, "高级设置:预设睡眠");
			UiManager.getInstance().navigateTo(SettingASPresetSleepUI.class);
			break;
		// 卡路里计算方式
		case ADVANCEDSETTINGS_CALORIESTYPE:
			LogUtil.info(TAG, "高级设置:卡路里类型");
			UiManager.getInstance().navigateTo(SettingASCaloriesTypeUI.class);
			break;
		// 抬手亮屏
		case ADVANCEDSETTINGS_RAISEWAKE:
			LogUtil.info(TAG, "高级设置:抬手亮屏");

			boolean jump = false;
			// Name and version are read as strings (type code 1), and if either is empty the page
			// stays closed. Example: a name containing "TorroMex3 HR#" with version "3.2" compares
			// below "3.3" and gets the firmware message, while "3.3" compares equal and opens the
			// page.
			String deviceName = (String) SpConfig.getValue("device_name", 1);
			String version = (String) SpConfig.getValue("device_version", 1);
			LogUtil.info(TAG, "deviceName : " + deviceName + " version : " + version);
			if (TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(version)) {
				jump = false;
			} else {
				// Firmware versions are compared part by part as numbers. The
				// "TorroMex3 HR#" test comes first because a name containing it never contains
				// "TorroMex3#", and each model has its own minimum.
				if (deviceName.contains("TorroMex3 HR#") && DeviceHelper.compareVersion(version, "3.3") >= 0) jump = true;
				else if (deviceName.contains("TorroMex3#") && DeviceHelper.compareVersion(version, "3.4") >= 0) jump = true;
			}
			// Exactly one outcome happens: the sub-page opens when jump is true, otherwise the
			// firmware-update message is shown.
			if (jump) {
				UiManager.getInstance().navigateTo(SettingASRaiseWake.class);
			}
			if (!jump) {
				DialogHelper.showMessageDialog(context, context.getString(R.string.s_public_new_firmware_enable_new_function));
			}
			break;
		case ADVANCEDSETTINGS_WEARINGHABITS:
			LogUtil.info(TAG, "高级设置:佩戴习惯");
			boolean enterWearingHabitsFlag = false;
			// The stored name and version are read again on each click, so a device paired later
			// is picked up without reopening this page.
			String wearingHabitsName = (String) SpConfig.getValue(
					"device_name", 1);
			String wearingHabitsVersion = (String) SpConfig.getValue(
					"device_version", 1);
			LogUtil.info(TAG, "deviceName : " + wearingHabitsName + " version : "
					+ wearingHabitsVersion);
			// Same gate as raise-to-wake with higher minimums (3.9 for HR, 4.0 otherwise).
			if (TextUtils.isEmpty(wearingHabitsName)
					|| TextUtils.isEmpty(wearingHabitsVersion)) {
				enterWearingHabitsFlag = false;
			} else {
				// HR版本：3.9；非HR版本：4.0
				if (wearingHabitsName.contains("TorroMex3 HR#")
						&& DeviceHelper.compareVersion(wearingHabitsVersion, "3.9") >= 0)
					enterWearingHabitsFlag = true;
				else if (wearingHabitsName.contains("TorroMex3#")
						&& DeviceHelper.compareVersion(wearingHabitsVersion, "4.0") >= 0)
					enterWearingHabitsFlag = true;
			}
			// Example: a name containing "TorroMex3#" with version "3.9" is below "4.0", so the
			// firmware message appears instead of the page.
			if (enterWearingHabitsFlag) {
				UiManager.getInstance().navigateTo(
						SettingASWearingHabitsUI.class);
			}
			if (!enterWearingHabitsFlag) {
				DialogHelper.showMessageDialog(context,
						context.getString(R.string.s_public_new_firmware_enable_new_function));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void goBack() {
		// Back always returns to the main settings page, whatever sub-page was opened from here.
		UiManager.getInstance().navigateTo(SettingUI.class);

	}

	@Override
	public void onResume() {
		// Reloads the auto-sync flag on every resume, so a value changed elsewhere shows when the
		// page returns.
		initData();
	}
}
