/*
 * Lets the user pick a vibration pattern for one notification category, passed as bundle key
 * "notificationsType" (0 to 5). Each resume shows only the rows that fit the category and marks
 * the pattern saved in SpConfig. It then asks the device for its current settings. A click needs a
 * ready Bluetooth link, shows a progress dialog and sends the chosen code through setShock.
 * shockMode is shared by clicks, the reply callback, saveSP and setView. A type 0x0A reply closes
 * the dialog, takes either the device's value or the clicked one, saves it under the category's
 * key and redraws. A failure only closes the dialog and shows a toast.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingNotificationsShockUI extends BaseUI {
	
	private static final Class TAG = SettingNotificationsShockUI.class;
	
	public SettingNotificationsShockUI(Context context) {
		super(context);
	}
	
	@Override
	public Page getID() {
		return Page.SETTING_NOTIFICATIONS_SHOCK;
	}
	
	private RelativeLayout
			rl_setting_notifications_shock_no_vibration,      // 不震动
			rl_setting_notifications_shock_always_vibration,  // 长震动
			rl_setting_notifications_shock_single_vibration,  // 单次短震动
			rl_setting_notifications_shock_double_vibration;  // 两次短震动
	
	private ImageView
			iv_setting_notifications_shock_no_vibration_select,      // 不震动
			iv_setting_notifications_shock_always_vibration_select,  // 长震动
			iv_setting_notifications_shock_single_vibration_select,  // 单次短震动
			iv_setting_notifications_shock_double_vibration_select;  // 两次短震动
	
	/**
	 * Category numbers as they arrive in the bundle; setShock turns them into different alert
	 * codes for the device.
	 */
	private final int
			NOTIFICATIONS_CALL = 0,
			NOTIFICATIONS_MISSCALL = 1,
			NOTIFICATIONS_SMS = 2,
			NOTIFICATIONS_EMAIL = 3,
			NOTIFICATIONS_SOCIAL = 4,
			NOTIFICATIONS_CALENDAR = 5;
	/**
	 * notificationsType starts at -1, which matches no case, so setShock and saveSP do nothing
	 * until a bundle has set it.
	 */
	private int notificationsType = -1, shockMode;
	
	@Override
	public void init() {
		middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_notifications_shock, null);
		
		rl_setting_notifications_shock_no_vibration = (RelativeLayout) findViewById(R.id.rl_setting_notifications_shock_no_vibration);
		rl_setting_notifications_shock_always_vibration = (RelativeLayout) findViewById(R.id.rl_setting_notifications_shock_always_vibration);
		rl_setting_notifications_shock_single_vibration = (RelativeLayout) findViewById(R.id.rl_setting_notifications_shock_single_vibration);
		rl_setting_notifications_shock_double_vibration = (RelativeLayout) findViewById(R.id.rl_setting_notifications_shock_double_vibration);
		
		iv_setting_notifications_shock_no_vibration_select = (ImageView) findViewById(R.id.iv_setting_notifications_shock_no_vibration_select);      // 不震动
		iv_setting_notifications_shock_always_vibration_select = (ImageView) findViewById(R.id.iv_setting_notifications_shock_always_vibration_select);  // 长震动
		iv_setting_notifications_shock_single_vibration_select = (ImageView) findViewById(R.id.iv_setting_notifications_shock_single_vibration_select);  // 单次短震动
		iv_setting_notifications_shock_double_vibration_select = (ImageView) findViewById(R.id.iv_setting_notifications_shock_double_vibration_select);  // 两次短震动
	}
	
	private void initData() {
		LogUtil.info(TAG, "bundle : "+(bundle != null));
		// Without a bundle nothing is drawn and the device is not queried.
		if (bundle != null) {
			notificationsType = bundle.getInt("notificationsType");
			// Calls show the long row and hide the single and double rows, and every other
			// category shows the reverse; the no-vibration row is never hidden here.
			rl_setting_notifications_shock_always_vibration.setVisibility(notificationsType == NOTIFICATIONS_CALL ? View.VISIBLE : View.GONE);
			rl_setting_notifications_shock_single_vibration.setVisibility(notificationsType == NOTIFICATIONS_CALL ? View.GONE : View.VISIBLE);
			rl_setting_notifications_shock_double_vibration.setVisibility(notificationsType == NOTIFICATIONS_CALL ? View.GONE : View.VISIBLE);
			
			switch (notificationsType) {
				case NOTIFICATIONS_CALL: {
					// The locally saved mode, default 2, is drawn first; the device reply to
					// requestAlertVibration may then replace it.
					shockMode = (int) SpConfig.getValue("call_shock", 2);
				}
				break;
				case NOTIFICATIONS_MISSCALL:
					shockMode = (int) SpConfig.getValue("miscall_shock", 2);
					break;
				case NOTIFICATIONS_SMS:
					shockMode = (int) SpConfig.getValue("sms_shock", 2);
					break;
				case NOTIFICATIONS_EMAIL:
					shockMode = (int) SpConfig.getValue("email_shock", 2);
					break;
				case NOTIFICATIONS_SOCIAL:
					shockMode = (int) SpConfig.getValue("social_shock", 2);
					break;
				case NOTIFICATIONS_CALENDAR:
					shockMode = (int) SpConfig.getValue("calendar_shock", 2);
			}
			// Drawing before the query means the saved choice shows while the device reply is
			// pending.
			setView();
			// No progress dialog is opened for this query, though its reply still runs
			// dismissDialogs.
			DeviceCommander.getInstance().requestAlertVibration(this);
		}
	}
	
	@Override
	public void setListener() {
		rl_setting_notifications_shock_no_vibration.setOnClickListener(this);
		rl_setting_notifications_shock_always_vibration.setOnClickListener(this);
		rl_setting_notifications_shock_single_vibration.setOnClickListener(this);
		rl_setting_notifications_shock_double_vibration.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Checked before the progress dialog, so with no link the click only shows a toast and
		// sends nothing.
		if (!BluetoothUtil.getInstance().isReady()) {
			Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
			return;
		}
		DialogHelper.showProgressDialog(context, context.getString(R.string.s_public_connect));
		
		switch (v.getId()) {
			case R.id.rl_setting_notifications_shock_no_vibration: {
				LogUtil.info(TAG, "设置不震动");
				// The codes 0, 7, 2 and 4 used here are the same values setView checks, so each
				// code marks the row that sent it.
				setShock(0);
			}
			break;
			case R.id.rl_setting_notifications_shock_always_vibration: {
				LogUtil.info(TAG, "设置长震动");
				setShock(7);
			}
			break;
			case R.id.rl_setting_notifications_shock_single_vibration: {
				LogUtil.info(TAG, "设置单次短震动");
				setShock(2);
			}
			break;
			case R.id.rl_setting_notifications_shock_double_vibration: {
				LogUtil.info(TAG, "设置两次短震动");
				setShock(4);
			}
			break;
		}
	}
	
	@Override
	public void goBack() {
		UiManager.getInstance().navigateTo(SettingNotificationsUI.class);
	}
	
	@Override
	public void onResume() {
		initData();
	}
	
	private void setShock(int mode) {
		// shockMode changes before any reply; if the command fails it keeps the clicked value, but
		// nothing is saved or redrawn until a later success or resume.
		shockMode = mode;
		// Alert codes differ from the category numbers: call 2, missed call 3, SMS 4, social 5,
		// email 6, calendar 7, so email (3) sends 6 and social (4) sends 5.
		switch (notificationsType) {
			case NOTIFICATIONS_CALL:
				DeviceCommander.getInstance().setAlertVibration(this, 2, mode);
				break;
			case NOTIFICATIONS_MISSCALL:
				DeviceCommander.getInstance().setAlertVibration(this, 3, mode);
				break;
			case NOTIFICATIONS_SMS:
				DeviceCommander.getInstance().setAlertVibration(this, 4, mode);
				break;
			case NOTIFICATIONS_EMAIL:
				DeviceCommander.getInstance().setAlertVibration(this, 6, mode);
				break;
			case NOTIFICATIONS_SOCIAL:
				DeviceCommander.getInstance().setAlertVibration(this, 5, mode);
				break;
			case NOTIFICATIONS_CALENDAR:
				DeviceCommander.getInstance().setAlertVibration(this, 7, mode);
				break;
		}
	}
	
	private void saveSP() {
		// These keys must match the ones initData reads, or the saved pattern would never be
		// reloaded.
		switch (notificationsType) {
			case NOTIFICATIONS_CALL:     // 来电
				SpConfig.putValue("call_shock", shockMode);
				break;
			case NOTIFICATIONS_MISSCALL:  // 未接来电
				SpConfig.putValue("miscall_shock", shockMode);
				break;
			case NOTIFICATIONS_SMS:     // 短信
				SpConfig.putValue("sms_shock", shockMode);
				break;
			case NOTIFICATIONS_EMAIL:   // 邮箱
				SpConfig.putValue("email_shock", shockMode);
				break;
			case NOTIFICATIONS_SOCIAL:     // 社交
				SpConfig.putValue("social_shock", shockMode);
				break;
			case NOTIFICATIONS_CALENDAR:   // 日历
				SpConfig.putValue("calendar_shock", shockMode);
		}
	}
	
	private void setView() {
		// All four marks are reset first, so at most one row is marked; a mode other than 0, 2, 4
		// or 7 leaves every row unmarked.
		iv_setting_notifications_shock_no_vibration_select.setImageResource(R.mipmap.setting_notifications_shock_no_select);
		iv_setting_notifications_shock_always_vibration_select.setImageResource(R.mipmap.setting_notifications_shock_no_select);
		iv_setting_notifications_shock_single_vibration_select.setImageResource(R.mipmap.setting_notifications_shock_no_select);
		iv_setting_notifications_shock_double_vibration_select.setImageResource(R.mipmap.setting_notifications_shock_no_select);
		
		switch (shockMode) {
			case 0x00: iv_setting_notifications_shock_no_vibration_select.setImageResource(R.mipmap.setting_notifications_shock_select); break;
			case 0x07: iv_setting_notifications_shock_always_vibration_select.setImageResource(R.mipmap.setting_notifications_shock_select); break;
			case 0x02: iv_setting_notifications_shock_single_vibration_select.setImageResource(R.mipmap.setting_notifications_shock_select); break;
			case 0x04: iv_setting_notifications_shock_double_vibration_select.setImageResource(R.mipmap.setting_notifications_shock_select); break;
		}
	}
	
	@Override
	public void onBluetoothSuccessCallBack(Object paramObject) {
		// Runs for every reply, including query replies for which no dialog was opened.
		DialogHelper.dismissDialogs();
		if (paramObject instanceof PedometerCommand) {
			PedometerCommand command = (PedometerCommand) paramObject;
			byte type    = command.getCmdType();
			byte subType = command.getCmdSubType();
			if (type == (byte) 0x0A) {
				// 0x70: reply to the query sent from initData, otherwise a reply to setShock
				if (subType == (byte) 0x70) {
					// A query reply replaces the locally saved mode with the device's value for
					// this category, and saveSP below then stores it, so the local setting follows
					// the device.
					switch (notificationsType) {
						case NOTIFICATIONS_CALL:     // 来电
							shockMode = DeviceState.incomingCallVibration;
							break;
						case NOTIFICATIONS_MISSCALL:  // 未接来电
							shockMode = DeviceState.missedCallVibration;
							break;
						case NOTIFICATIONS_SMS:     // 短信
							shockMode = DeviceState.smsVibration;
							break;
						case NOTIFICATIONS_EMAIL:   // 邮箱
							shockMode = DeviceState.emailVibration;
							break;
						case NOTIFICATIONS_SOCIAL:     // 社交
							shockMode = DeviceState.socialVibration;
							break;
						case NOTIFICATIONS_CALENDAR:   // 日历
							shockMode = DeviceState.calendarVibration;
							break;
					}
				} else {
					// Any other subtype under type 0x0A counts as confirming setShock, and
					// shockMode already holds the clicked code.
					Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
				}
				// Both query and set replies are saved and redrawn.
				saveSP();
				setView();
			}
		}
	}
	
	@Override
	public void onBluetoothFailedCallBack(Object paramObject) {
		DialogHelper.dismissDialogs();
		// On failure neither SpConfig nor the marks change.
		Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_SHORT).show();
	}
	
}
