/*
 * Shows the outcome of a pairing attempt and, after a successful pairing, decides whether the
 * paired device needs a firmware update. onResume reads the "pairResult" flag from the incoming
 * bundle and passes it to showResultView. showResultView picks the images and texts. On success it
 * either polls once a second for the update mode to settle or checks versions at once. The update
 * mode is copied into bindUpdateType from one of two DeviceHelper fields, chosen by the selected
 * device type. When a newer version is found, mode 2 forces an update through a dialog that keeps
 * reappearing, while mode 1 only fetches the firmware address in the background and signals the
 * current screen.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.FirmwareUpdater;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.service.NotificationPushService;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingConnPairResultUI extends BaseUI {
	static final Class TAG = SettingConnPairResultUI.class;
	private TextView tv_setting_conn_pair_result_next;
	private ImageView iv_setting_conn_pair_result_img;
	private TextView tv_setting_conn_pair_result_faild_text;
	private ImageView iv_setting_conn_pair_result_icon;
	private ImageView iv_setting_conn_pair_result_text;
	/**
	 * Set from the bundle on each resume; decides where the next button leads.
	 */
	private boolean isSuccessResult = false;
	/**
	 * Update mode copied from DeviceHelper.lastPosition or lastSelection. Modes 0 and 3 make the
	 * screen wait, 1 starts a background download lookup and 2 forces an update. If the device
	 * type matches neither case, the previous value is kept.
	 */
	private int bindUpdateType = 0;
	/**
	 * Ticks of the one-second firmware wait poll; reset on resume and whenever the poll ends.
	 */
	int timeCount = 0;
	private final int TIMEOUT = 10;

	public SettingConnPairResultUI(Context ctx) {
		super(ctx);
	}

	@Override
	public Page getID() {
		return Page.SETTING_CONNECT_PAIR_RESULT;
	}

	@Override
	public void init() {
		this.middle = (ViewGroup) View.inflate(this.context,
				R.layout.ui_setting_connect_pair_result, null);
		this.iv_setting_conn_pair_result_img = ((ImageView) findViewById(R.id.iv_setting_conn_pair_result_img));
		this.iv_setting_conn_pair_result_icon = ((ImageView) findViewById(R.id.iv_setting_conn_pair_result_icon));
		this.iv_setting_conn_pair_result_text = ((ImageView) findViewById(R.id.iv_setting_conn_pair_result_text));
		this.tv_setting_conn_pair_result_faild_text = ((TextView) findViewById(R.id.tv_setting_conn_pair_result_faild_text));
		this.tv_setting_conn_pair_result_next = ((TextView) findViewById(R.id.tv_setting_conn_pair_result_next));
	}

	@Override
	public void setListener() {
		this.tv_setting_conn_pair_result_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_setting_conn_pair_result_next:
			// Success goes on to notification settings after clearing the push service's stop
			// flag; failure sends the user back to device search to try again.
			if (isSuccessResult) {
				NotificationPushService.stopRequested = false;
				UiManager.getInstance().navigateTo(SettingNotificationsUI.class);
			} else {
				UiManager.getInstance().navigateTo(SettingConnFindDeviceUI.class);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		timeCount = 0;
		// Without a bundle the views keep whatever the last result set.
		if (this.bundle != null) {
			this.isSuccessResult = this.bundle.getBoolean("pairResult");

			showResultView(this.isSuccessResult);
		}
	}

	/**
	 * Builds the failure hint from tip1, a fixed name suffix, the model text and tip2, then
	 * switches images and button text on the flag. Only a successful result starts the firmware
	 * check, so a failed pairing never touches the handler.
	 */
	private void showResultView(boolean isSuccess) {
		Spanned name = null;
		this.tv_setting_conn_pair_result_faild_text.setText(this.context
				.getString(R.string.s_setting_conn_pair_faild_text_tip1)
				+ " TorroMex");
		switch (DeviceHelper.selectDeviceType) {
		case "TorroMex3":
			this.bindUpdateType = DeviceHelper.lastPosition;
			name = DateUtils.getModelText("3");
			this.iv_setting_conn_pair_result_img.setImageResource(isSuccess ? R.mipmap.setting_connect_pair_result_torromex3_success
					: R.mipmap.setting_connect_pair_result_torromex3_faild);
			break;
		case "TorroMex3 HR":
			this.bindUpdateType = DeviceHelper.lastSelection;
			name = DateUtils.getModelText("3HR");
			this.iv_setting_conn_pair_result_img.setImageResource(isSuccess ? R.mipmap.setting_connect_pair_result_torromex3_hr_success
					: R.mipmap.setting_connect_pair_result_torromex3_hr_faild);
			break;
		}

		this.tv_setting_conn_pair_result_faild_text.append(name);
		this.tv_setting_conn_pair_result_faild_text.append(" "
				+ this.context.getString(R.string.s_setting_conn_pair_faild_text_tip2));

		this.iv_setting_conn_pair_result_icon.setBackgroundResource(isSuccess ? R.mipmap.setting_connect_pair_result_success_icon
				: R.mipmap.setting_connect_pair_result_faild_icon);
		this.iv_setting_conn_pair_result_text.setBackgroundResource(isSuccess ? R.mipmap.setting_connect_pair_result_success_text
				: R.mipmap.setting_connect_pair_result_faild_text);
		// On success the failure hint is hidden but still keeps its space in the layout.
		this.tv_setting_conn_pair_result_faild_text
				.setVisibility(isSuccess ? View.INVISIBLE : View.VISIBLE);
		this.tv_setting_conn_pair_result_next
				.setText(isSuccess ? R.string.s_public_start_now : R.string.s_public_try_again);
		LogUtil.info(TAG, "bindUpdateType : " + this.bindUpdateType);
		if (isSuccess) {
			// Created lazily so that both the poll and checkFirmwareVersionToUpdate have a handler
			// to post on or remove from.
			if (this.mHandler == null) {
				this.mHandler = new Handler();
			}
			// For modes 0 and 3 the mode is not final yet, so a progress dialog is shown and
			// waitForCheckFirmware re-reads the mode one second later.
			if ((this.bindUpdateType == 0) || (this.bindUpdateType == 3)) {
				DialogHelper.showProgressDialog(this.context,
						this.context.getString(R.string.s_public_check_firmware), false, false);
				this.mHandler.postDelayed(this.waitForCheckFirmware, 1000L);
			} else {
				checkFirmwareVersionToUpdate();
			}
		}
	}

	/**
	 * Re-reads the mode each second through getBindUpdateType. While it stays 0 or 3, the poll
	 * reposts itself until ten ticks pass, then only closes the dialog without a version check. As
	 * soon as the mode changes, the dialog is closed and the version check runs. For example, a
	 * switch to 1 seen on the fourth tick runs the check about four seconds after the result
	 * appeared.
	 */
	Runnable waitForCheckFirmware = new Runnable() {
		@Override
		public void run() {
			if ((getBindUpdateType() == 0) || (getBindUpdateType() == 3)) {
				SettingConnPairResultUI.this.timeCount += 1;
				if (timeCount >= 10) {
					DialogHelper.dismissDialogs();
					timeCount = 0;
				} else {
					SettingConnPairResultUI.this.mHandler.postDelayed(
							SettingConnPairResultUI.this.waitForCheckFirmware, 1000L);
				}
			} else {
				DialogHelper.dismissDialogs();
				checkFirmwareVersionToUpdate();
				timeCount = 0;
			}
		}
	};

	/**
	 * Reads the firmware version saved at pairing time and compares it with
	 * DeviceHelper.watchIdCache. Nothing happens unless both are non-empty and compareVersion
	 * returns a positive value.
	 */
	final void checkFirmwareVersionToUpdate() {
		String deviceVersion = (String) SpConfig.getValue("device_version", 1);
		LogUtil.info(TAG, "服务器版本:" + DeviceHelper.watchIdCache + " 本地版本:" + deviceVersion);

		if ((TextUtils.isEmpty(DeviceHelper.watchIdCache))
				|| (TextUtils.isEmpty(deviceVersion))
				|| (DeviceHelper.compareVersion(DeviceHelper.watchIdCache, deviceVersion) <= 0)) {
			return;
		}
		// Stops any pending wait poll so it cannot run the check a second time.
		this.mHandler.removeCallbacks(this.waitForCheckFirmware);
		if (this.bindUpdateType == 2) {
			// Marks DeviceHelper.pickerDirty and replaces the progress dialog with the
			// forced-update dialog.
			DeviceHelper.pickerDirty = true;
			DialogHelper.dismissDialogs();
			showForceUpdateDialog();
		} else if (this.bindUpdateType == 1) {
			LogUtil.error(TAG, "有新版本,准备下载固件");
			// Mode 1 only looks up the download address; on success it sets pickerDirty and, if
			// the current screen has a handler, sends it message 10. Modes other than 1 and 2 do
			// nothing here.
			FirmwareUpdater.getInstance().fetchFirmwareUrl(new NetCallback() {
				@Override
				public void onNetFinalResultCallBack(boolean isSuccessed) {
					if (isSuccessed) {
						DeviceHelper.pickerDirty = true;
						if (DeviceHelper.currentUI.getHandler() != null) {
							LogUtil.info(SettingConnPairResultUI.TAG, "告诉当前UI有新固件更新...");
							DeviceHelper.currentUI.getHandler().sendEmptyMessage(10);
						}
					}
				}
			});
		}
	}

	/**
	 * Refreshes bindUpdateType from the same DeviceHelper source as showResultView, so the poll
	 * sees changes made elsewhere while it waits.
	 */
	final int getBindUpdateType() {
		switch (DeviceHelper.selectDeviceType) {
		case "TorroMex3":
			this.bindUpdateType = DeviceHelper.lastPosition;
			break;
		case "TorroMex3 HR":
			this.bindUpdateType = DeviceHelper.lastSelection;
			break;
		}

		return this.bindUpdateType;
	}

	/**
	 * Shows the update dialog on whatever screen is current, not necessarily this one. The dialog
	 * is shown again after a missing connection, after a Bluetooth failure in mode 2, or when the
	 * battery level is below 30, so the user cannot leave the forced update.
	 */
	final void showForceUpdateDialog() {
		DialogHelper.showForceUpdateDialog(DeviceHelper.currentUI.getContext(),
				new DialogHelper.OkCallback() {
					@Override
					public void onClickOK() {
						// Ignores the tap when one of the firmware update screens is already
						// showing.
						if ((DeviceHelper.currentUI.getClass() == SettingDFUUpdatingUI.class)
								|| (DeviceHelper.currentUI.getClass() == SettingDFUResultUI.class)) {
							return;
						}
						DialogHelper
								.showProgressDialog(DeviceHelper.currentUI.getContext(),
										DeviceHelper.currentUI.getContext().getString(R.string.s_public_connect),
										false, false);
						// When connected, requests sport data with this screen as callback; the
						// reply arrives in onBluetoothSuccessCallBack.
						if (DeviceCommander.getInstance().isConnected()) {
							LogUtil.info(SettingConnPairResultUI.TAG, "强制升级:获取电量");

							DeviceCommander.getInstance().requestSportData(
									SettingConnPairResultUI.this);
						} else {
							LogUtil.info(SettingConnPairResultUI.TAG, "强制升级:未连接蓝牙服务");
							// Not connected: close the progress dialog, show a failure toast and
							// reopen the dialog.
							DialogHelper.dismissDialogs();
							Toast.makeText(DeviceHelper.currentUI.getContext(),
									R.string.s_public_failed, Toast.LENGTH_LONG).show();

							SettingConnPairResultUI.this.showForceUpdateDialog();
						}
					}
				});
	}

	/**
	 * Every success reply closes the dialogs, but only command type 8 goes further. A battery
	 * level below 30, for example 25, reopens the dialog; 30 or more moves to the firmware update
	 * screen.
	 */
	@Override
	public void onBluetoothSuccessCallBack(Object obj) {
		DialogHelper.dismissDialogs();
		if ((obj instanceof PedometerCommand)) {
			PedometerCommand com = (PedometerCommand) obj;
			if (com.getCmdType() == 8) {
				LogUtil.info(TAG, "强制升级:获取电量成功,如果电量大于30,则进行升级...");
				if (DeviceState.batteryLevel < 30) {
					Toast.makeText(DeviceHelper.currentUI.getContext(),
							R.string.s_public_low_power, Toast.LENGTH_LONG).show();
					showForceUpdateDialog();
				} else {
					LogUtil.info(TAG, "强制升级:下载固件成功,准备升级...");
					UiManager.getInstance().navigateTo(SettingDFUUpdatingUI.class);
				}
			}
		}
	}

	/**
	 * Any failure closes the dialogs and shows a toast; only mode 2 reopens the forced-update
	 * dialog.
	 */
	@Override
	public void onBluetoothFailedCallBack(Object obj) {
		DialogHelper.dismissDialogs();
		Toast.makeText(DeviceHelper.currentUI.getContext(), R.string.s_public_failed,
				Toast.LENGTH_LONG).show();
		if (this.bindUpdateType == 2) {
			showForceUpdateDialog();
		}
	}
}
