/*
 * Shows and edits the device's calorie-count mode, a single boolean that is false when the first
 * row is checked and true when the second is. onResume loads the cached value from SpConfig, draws
 * the check marks, then asks DeviceCommander for the device's value. Replies come back through
 * onBluetoothSuccessCallBack, which accepts only command type 96 and caches the result. goSave
 * sends the on-screen choice, and the same callbacks then confirm it or report a failure.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingASCaloriesTypeUI extends BaseUI {

	private final Class TAG = SettingASCaloriesTypeUI.class;

	private RelativeLayout rl_setting_advancedSettings_caloriesType_active,
			rl_setting_advancedSettings_caloriesType_activeResting;

	private ImageView iv_setting_advancedSettings_caloriesType_active_check,
			iv_setting_advancedSettings_caloriesType_activeResting_check;

	/**
	 * The selected mode: false puts the check on the first row, true on the second. Clicks, device
	 * replies and failures all change it, but only a type 96 success reply writes it to SpConfig.
	 */
	private boolean currentCaloriesType;

	public SettingASCaloriesTypeUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.SETTING_ADVANCED_SETTINGS_CALORIES_TYPE;
	}

	@Override
	public void init() {
		middle = (ViewGroup) View.inflate(context,R.layout.ui_setting_advanced_settings_calories_type, null);
		rl_setting_advancedSettings_caloriesType_active = (RelativeLayout) findViewById(R.id.rl_setting_advancedSettings_caloriesType_active);
		rl_setting_advancedSettings_caloriesType_activeResting = (RelativeLayout) findViewById(R.id.rl_setting_advancedSettings_caloriesType_activeResting);
		iv_setting_advancedSettings_caloriesType_active_check = (ImageView) findViewById(R.id.iv_setting_advancedSettings_caloriesType_active_check);
		iv_setting_advancedSettings_caloriesType_activeResting_check = (ImageView) findViewById(R.id.iv_setting_advancedSettings_caloriesType_activeResting_check);
	}

	private void initData() {
		// The cached value is drawn first so the screen is filled before the device answers; a
		// later reply may overwrite it.
		currentCaloriesType = (Boolean) SpConfig.getValue("calories_type", 4);
		setView();
		// 向设备查询当前卡路里类型
		DeviceCommander.getInstance().requestSingleFlag(this);
	}

	@Override
	public void setListener() {
		rl_setting_advancedSettings_caloriesType_active.setOnClickListener(this);
		rl_setting_advancedSettings_caloriesType_activeResting.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A click only changes the on-screen choice; nothing is sent or cached until goSave.
		switch (v.getId()) {
		case R.id.rl_setting_advancedSettings_caloriesType_active:
			LogUtil.info(TAG,"卡路里类型:active");
			currentCaloriesType = false;
			break;
		case R.id.rl_setting_advancedSettings_caloriesType_activeResting:
			LogUtil.info(TAG,"卡路里类型:active + Resting");
			currentCaloriesType = true;
			break;
		default:
			break;
		}
		setView();
	}

	@Override
	public void goSave(TextView leftView, TextView rightView) {
		// Without a ready connection the save stops here, before any progress dialog is opened.
		if (!BluetoothUtil.getInstance().isReady()) {
			Toast.makeText(context, R.string.s_public_ble_disconnected,
			 Toast.LENGTH_SHORT).show();
			return;
		}
		// Both Bluetooth callbacks dismiss this dialog.
		DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
		DeviceCommander.getInstance().setSingleFlag(SettingASCaloriesTypeUI.this, currentCaloriesType);
	}

	@Override
	public void goBack() {
		UiManager.getInstance().navigateTo(SettingAdvancedSettingsUI.class);
	}

	@Override
	public void onResume() {
		initData();
	}
	private void setView(){
		// Exactly one check mark is visible at a time; INVISIBLE keeps the hidden icon's layout
		// space.
		iv_setting_advancedSettings_caloriesType_active_check.setVisibility(currentCaloriesType?View.INVISIBLE:View.VISIBLE);
		iv_setting_advancedSettings_caloriesType_activeResting_check.setVisibility(currentCaloriesType?View.VISIBLE:View.INVISIBLE);
	}

	@Override
	public void onBluetoothSuccessCallBack(Object object) {
		// The dialog is dismissed for every reply, including the one to the request sent from
		// onResume.
		DialogHelper.dismissDialogs();
		if (object instanceof PedometerCommand) {
			PedometerCommand command = (PedometerCommand)object;
			byte cmdType = command.getCmdType();
			byte cmdSubType = command.getCmdSubType();
			
			// Subtype 112 takes the mode from DeviceState, where a caloriesType of 1 gives true
			// and any other value false. Subtype 113 only shows a success toast and keeps the
			// on-screen choice. Every type 96 reply then caches and redraws.
			if(cmdType==96){
				if(cmdSubType == 112){
					currentCaloriesType =(DeviceState.caloriesType == 1);
				}else if(cmdSubType == 113){
					Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
				}
				SpConfig.putValue("calories_type",currentCaloriesType);
				setView();
			}
		}
	}

	@Override
	public void onBluetoothFailedCallBack(Object object) {
		DialogHelper.dismissDialogs();
		if (object instanceof PedometerCommand) {
			PedometerCommand command = (PedometerCommand)object;
			byte cmdSubType = command.getCmdSubType();
			
			// Only subtype 113 failures are reported; the selection is inverted and redrawn, and
			// the cache is left unchanged.
			if(cmdSubType==113){
				Toast.makeText(context, R.string.s_public_failed,Toast.LENGTH_SHORT).show();
				currentCaloriesType = !currentCaloriesType;
				setView();
			}
		}
	}
}
