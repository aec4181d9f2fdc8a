/*
 * Tip screen shown before pairing. It shows the picture and button text for the selected device
 * type, and moves forward to the Bluetooth tip only when Bluetooth is ready.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingConnSetupTipUI extends BaseUI {
	private ImageView iv_setting_conn_start_img;
	private TextView tv_setting_conn_setup_next;

	public SettingConnSetupTipUI(Context ctmp) {
		super(ctmp);
	}

	@Override
	public Page getID() {
		return Page.SETTING_CONNECT_SETUP_TIP;
	}

	@Override
	public void init() {
		this.middle = ((ViewGroup) View.inflate(this.context,
				R.layout.ui_setting_connect_setup_tip, null));
		this.iv_setting_conn_start_img = ((ImageView) findViewById(R.id.iv_setting_conn_start_setup_img));
		this.tv_setting_conn_setup_next = ((TextView) findViewById(R.id.tv_setting_conn_setup_next));
	}

	private void initData() {
		// Resets the text first so that repeated resumes do not keep appending the model name. A
		// device type that matches neither case leaves the plain text and the previous image.
		this.tv_setting_conn_setup_next.setText(R.string.s_setting_conn_set_up_text);
		switch (DeviceHelper.selectDeviceType) {
		case "TorroMex3":
			this.iv_setting_conn_start_img
					.setImageResource(R.mipmap.setting_connect_setup_torromex3_img);

			this.tv_setting_conn_setup_next.append(DateUtils.getModelText("3"));
			break;
		case "TorroMex3 HR":
			this.iv_setting_conn_start_img
					.setImageResource(R.mipmap.setting_connect_setup_torromex3_hr_img);
			this.tv_setting_conn_setup_next.append(DateUtils.getModelText("3HR"));
			break;
		}
	}

	@Override
	public void setListener() {
		this.tv_setting_conn_setup_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Moving forward requires Bluetooth to be ready; going back does not and returns to the
		// start tip.
		if (!DeviceHelper.checkBluetoothReady(this.context, false)) {
			return;
		}
		switch (v.getId()) {
		case R.id.tv_setting_conn_setup_next:
			UiManager.getInstance().navigateTo(SettingConnOpenBluetoothTipUI.class);
			break;
		}
	}

	@Override
	public void goBack() {
		UiManager.getInstance().navigateTo(SettingConnStartTipUI.class);
	}

	@Override
	public void onResume() {
		// Refreshed on every resume because the selected device type may change between visits.
		initData();
	}
}
