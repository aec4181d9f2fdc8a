/*
 * Binds a chosen device: pressing next sends a batch of setup commands, waits for the final reply
 * and records the pairing result. onResume takes the MAC address and name from the bundle. onClick
 * starts a one-second timeout poll and sendBindCommandToDevice, and the Bluetooth callbacks log
 * progress, save goals and finish on the final success or on listed failures. showPairResult
 * stores the device fields or blanks them, clears the shared DeviceState values and opens
 * SettingConnPairResultUI with a "pairResult" flag. The outcome is set by whichever comes first:
 * the final success reply, a listed failure or twenty timeout ticks.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.FirmwareUpdater;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

import java.util.Calendar;

public class SettingConnPairUI extends BaseUI {
	static final Class TAG = SettingConnPairUI.class;
	private ImageView iv_setting_conn_pair_img;
	private TextView tv_setting_conn_pair_next;
	private String mac;
	private String deviceName;
	/**
	 * Start time of the bind, used only to log the total duration.
	 */
	private long totalBindTime;
	/**
	 * Seconds counted by the timeout poll; reset on each press of next.
	 */
	int timeCount = 0;
	/**
	 * Created with the screen, so posting the timeout poll and removing it use the same handler.
	 */
	Handler mHandle = new Handler();

	public SettingConnPairUI(Context ctmp) {
		super(ctmp);
	}

	@Override
	public Page getID() {
		return Page.SETTING_CONNECT_PAIR;
	}

	@Override
	public void init() {
		this.middle = (ViewGroup) View.inflate(this.context,
				R.layout.ui_setting_connect_pair, null);
		this.iv_setting_conn_pair_img = ((ImageView) findViewById(R.id.iv_setting_conn_pair_img));
		this.tv_setting_conn_pair_next = ((TextView) findViewById(R.id.tv_setting_conn_pair_next));
	}

	private void initData() {
		switch (DeviceHelper.selectDeviceType) {
		case "TorroMex3":
			this.iv_setting_conn_pair_img
					.setImageResource(R.mipmap.setting_connect_pair_torromex3_img);
			break;
		case "TorroMex3 HR":
			this.iv_setting_conn_pair_img
					.setImageResource(R.mipmap.setting_connect_pair_torromex3_hr_img);
			break;
		}
	}

	@Override
	public void setListener() {
		this.tv_setting_conn_pair_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Nothing happens unless Bluetooth is ready.
		if (!DeviceHelper.checkBluetoothReady(this.context, false)) {
			return;
		}
		switch (v.getId()) {
		case R.id.tv_setting_conn_pair_next:
			// An empty MAC address, for example when no bundle arrived, makes the button do
			// nothing.
			if (!TextUtils.isEmpty(this.mac)) {
				DialogHelper.showProgressDialog(this.context,
						this.context.getString(R.string.s_public_connect), false, false);
				// Resets the counter before posting so a second attempt gets the full 20 ticks.
				this.timeCount = 0;
				this.mHandle.postDelayed(this.pairTimeOutRunnable, 1000L);

				// Clears earlier binding state before the new commands go out.
				DateUtils.resetBinding();

				sendBindCommandToDevice();
			}
			break;
		}
	}

	@Override
	public void goBack() {
		UiManager.getInstance().navigateTo(SettingConnFindDeviceUI.class);
	}

	@Override
	public void onResume() {
		// Keeps the previous MAC address and name when no bundle is supplied.
		if (this.bundle != null) {
			this.mac = this.bundle.getString("mac");
			this.deviceName = this.bundle.getString("name");
		}
		initData();
	}

	/**
	 * A missing MAC address, watch ID, device type or device name turns a success into a failure,
	 * so a half-filled pairing is never stored. On failure all five keys are written as empty
	 * strings, which clears the previous pairing.
	 */
	final void showPairResult(boolean isSuccess) {
		if ((TextUtils.isEmpty(this.mac)) || (TextUtils.isEmpty(DeviceState.watchId))
				|| (TextUtils.isEmpty(DeviceHelper.selectDeviceType))
				|| (TextUtils.isEmpty(this.deviceName))) {
			isSuccess = false;
		}
		SpConfig.putValue("mac", isSuccess ? this.mac : "");
		SpConfig.putValue("watch_ID", isSuccess ? DeviceState.watchId : "");
		SpConfig.putValue("device_name", isSuccess ? this.deviceName : "");
		SpConfig.putValue("device_type", isSuccess ? DeviceHelper.selectDeviceType : "");
		// The version saved here is the one SettingConnPairResultUI compares against in its update
		// check.
		SpConfig.putValue("device_version", isSuccess ? DeviceState.firmwareVersion : "");

		DeviceHelper.reportDeviceInfo();

		Bundle bundle = new Bundle();
		bundle.putBoolean("pairResult", isSuccess);

		// Cleared only after being saved above; clearing them earlier would store empty values.
		DeviceState.watchId = "";
		DeviceState.firmwareVersion = "";
		DeviceHelper.deviceType = (isSuccess ? DeviceHelper.selectDeviceType : "");
		// Stored reminders are deleted on every result, success or failure.
		this.reminderDB.deleteAll();

		UiManager.getInstance().showUI(SettingConnPairResultUI.class, bundle);

		// Only a success records the time and uploads the pairing info.
		if (isSuccess) {
			SpConfig.putValue("sp_last_experience_time", Long.valueOf(System.currentTimeMillis()));

			FirmwareUpdater.getInstance().uploadPairingInfo();
		}
	}

	/**
	 * Runs once a second. On the 20th tick, about 20 seconds after the press, it reports failure
	 * and cancels the device operation. Each earlier tick resets BluetoothLeServiceNew.isSending
	 * to false and reposts.
	 */
	Runnable pairTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			SettingConnPairUI.this.timeCount += 1;
			if (SettingConnPairUI.this.timeCount >= 20) {
				DialogHelper.dismissDialogs();
				SettingConnPairUI.this.showPairResult(false);
				DeviceCommander.getInstance().cancelOperation();
				LogUtil.info(TAG, "绑定超时到...");
			} else {
				BluetoothLeServiceNew.isSending = false;
				SettingConnPairUI.this.mHandle.postDelayed(this, 1000L);
			}
		}
	};

	private void sendBindCommandToDevice() {
		this.totalBindTime = System.currentTimeMillis();

		int gender = ((Integer) SpConfig.getValue("gender", 2)).intValue();
		// Calendar field 1 is Calendar.YEAR, so age is the current year minus the stored birth
		// year; a birth year 30 years back gives 30. The stored height is divided by 10 with
		// integer division, so 1755 becomes 175.
		int age = Calendar.getInstance().get(1)
				- ((Integer) SpConfig.getValue("birthday_year", 2)).intValue();
		int height = ((Integer) SpConfig.getValue("height", 2)).intValue() / 10;
		int weight = ((Integer) SpConfig.getValue("weight", 2)).intValue();
		int distanceUnit = ((Integer) SpConfig.getValue("unit", 2)).intValue();
		LogUtil.info(TAG, "----------绑定流程----------");
		LogUtil.info(TAG, "1、获取watchID");

		// Commands are issued in this order, each with this screen as callback; only a success
		// reply of type -108 ends the bind.
		DeviceCommander.getInstance().requestSync(this);
		DeviceCommander.getInstance().requestVersion(this);
		DeviceCommander.getInstance().requestBattery(this);
		DeviceCommander.getInstance().syncTime(this);
		DeviceCommander.getInstance().requestStatus(this);
		DeviceCommander.getInstance().setGoals(this, gender, age, height, weight);
		DeviceCommander.getInstance().setUnit(this, distanceUnit);

		DeviceCommander.getInstance().requestHistory(SettingConnPairUI.this);
	}

	@Override
	public void onBluetoothSuccessCallBack(Object obj) {
		if (!(obj instanceof PedometerCommand)) {
			return;
		}
		PedometerCommand com = (PedometerCommand) obj;
		switch (com.getCmdType()) {
		case -108:
			LogUtil.info(TAG, "√全部绑定成功,总共用时:" + (System.currentTimeMillis() - this.totalBindTime));

			// Stops the timeout poll before recording success, so the poll cannot later report a
			// failure.
			this.mHandle.removeCallbacks(this.pairTimeOutRunnable);
			DialogHelper.dismissDialogs();
			showPairResult(true);
			break;
		case -109:
			LogUtil.info(TAG, "4、发送设置时间");
			break;
		case 2:
			LogUtil.info(TAG, "2、获取固件版本");
			break;
		case 48:
			LogUtil.info(TAG, "a、设置个人信息完成");
			break;
		case 12:
			LogUtil.info(TAG, "b、设置单位完成");
			break;
		case 80:
			LogUtil.info(TAG, "c、获取目标成功");

			// Copies the goals the device reported, held in DeviceState, into settings.
			SpConfig.putValue("goal_step", Integer.valueOf(DeviceState.goalStep));
			SpConfig.putValue("goal_distance", Integer.valueOf(DeviceState.goalDistance));
			SpConfig.putValue("goal_calories", Integer.valueOf(DeviceState.goalCalories));
			SpConfig.putValue("goal_sleep", Integer.valueOf(DeviceState.goalSleep));
			break;
		case 3:
			LogUtil.info(TAG, "3、发送绑定开始");
			break;
		case 4:
			LogUtil.info(TAG, "5、发送绑定结束");
		}
	}

	@Override
	public void onBluetoothFailedCallBack(Object obj) {
		if (!(obj instanceof PedometerCommand)) {
			return;
		}
		PedometerCommand com = (PedometerCommand) obj;
		// 0xFFFFFF93 and 0xFFFFFF94 are -109 and -108 as ints. Failures of those two types and of
		// types 2, 3 and 4 end the bind as failed; any other failure is ignored and left to the
		// timeout.
		switch (com.getCmdType()) {
		case 2:
		case 3:
		case 4:
		case 0xFFFFFF93:
		case 0xFFFFFF94:
			this.mHandle.removeCallbacks(this.pairTimeOutRunnable);
			DialogHelper.dismissDialogs();
			showPairResult(false);
		}
	}
}
