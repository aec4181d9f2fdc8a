/*
 * Help screen under settings. init inflates the layout and looks up the rows. setListener wires
 * every row except the firmware one, which only displays text. Each onResume runs initData, which
 * fills the app version, the stored serial and the stored firmware version. If a device is bound,
 * initData then asks DeviceCommander for the version, with this screen as the callback. The reply
 * reaches onBluetoothSuccessCallBack, which stores the new version and relabels the row. Clicks
 * open help links or a guide picker, or move to the OTA repair screen, and goBack returns to
 * SettingUI.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

public class SettingHelpUI extends BaseUI {
	
	private static final Class TAG = SettingHelpUI.class;
	
	/**
	 * Clickable rows of the help list; the firmware version row gets no click listener and serves
	 * only as a label that initData and the Bluetooth callback rewrite.
	 */
	private ListViewItem
		clv_setting_help_download_guide,     // 下载用户指导
		clv_setting_help_questions,          // 常见问题
		clv_setting_help_term_service,       // 服务条款
		clv_setting_help_support,            // 帮助支持
		clv_setting_help_fix_ota,            // 修复OTA
		clv_setting_help_firmware_version    // 固件版本
		;
	
	private TextView tv_setting_help_sn, tv_setting_help_version;
	
	/**
	 * Read from SpConfig on every resume and used only to fill the serial label.
	 */
	private String watchID;
	
	public SettingHelpUI(Context context) {
		super(context);
	}
	
	@Override
	public Page getID() {
		return Page.SETTING_HELP;
	}
	
	@Override
	public void init() {
		// setListener, initData and the callback all use the views looked up here, so they stay
		// null until init has run.
		middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_help, null);
		clv_setting_help_download_guide = (ListViewItem) findViewById(R.id.clv_setting_help_download_guide);
		clv_setting_help_questions = (ListViewItem) findViewById(R.id.clv_setting_help_questions);
		clv_setting_help_term_service = (ListViewItem) findViewById(R.id.clv_setting_help_term_service);
		clv_setting_help_support = (ListViewItem) findViewById(R.id.clv_setting_help_support);
		clv_setting_help_fix_ota = (ListViewItem) findViewById(R.id.clv_setting_help_fix_ota);
		tv_setting_help_sn = (TextView) findViewById(R.id.tv_setting_help_sn);
		tv_setting_help_version = (TextView) findViewById(R.id.tv_setting_help_version);
		clv_setting_help_firmware_version = (ListViewItem) findViewById(R.id.clv_setting_help_firmware_version);
	}
	
	private void initData() {
		// The version label is a fixed string rather than package info; any exception while
		// setting it is swallowed so the rest of initData still runs.
		try {
			tv_setting_help_version.setText("KS1.4.6");    // 版本名称
		} catch (Exception e) {
		}
		
		watchID = (String) SpConfig.getValue("watch_ID", 1);
		// A null or empty stored ID is shown as empty text.
		tv_setting_help_sn.setText(TextUtils.isEmpty(watchID) ? "" : watchID);
		String version = (String) SpConfig.getValue("device_version", 1);
		// The space keeps the title and version apart: a stored "1.0" gives the title followed by
		// " 1.0", while no stored version leaves the title alone.
		String ota_title = (TextUtils.isEmpty(version)) ? "" : " " + version;
		clv_setting_help_firmware_version.setTextLeftView(true, context.getString(R.string.s_setting_help_firmware_version) + ota_title);
		
		// Only a bound device is queried; otherwise the row keeps whatever version was stored
		// before.
		boolean deviceIsBound = DeviceHelper.isDeviceBound(false);
		
		// 是否绑定过设备
		if (deviceIsBound) {
			// Passing this screen as the callback routes the reply to onBluetoothSuccessCallBack.
			DeviceCommander.getInstance().requestVersion(this);
		}
	}
	
	@Override
	public void setListener() {
		clv_setting_help_download_guide.setOnClickListener(this);
		clv_setting_help_questions.setOnClickListener(this);
		clv_setting_help_term_service.setOnClickListener(this);
		clv_setting_help_support.setOnClickListener(this);
		clv_setting_help_fix_ota.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.clv_setting_help_download_guide:   // 下载用户指导
				LogUtil.info(TAG, "下载用户指导");
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// which is the index of the tapped entry in the array resource: index 0 opens
					// the first guide and any other index opens the second.
					builder.setItems(R.array.s_setting_help_download_type, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String url;
							if (which == 0) {
								url = "https://www.vendor.example//media/wysiwyg/swatches/torromex3/torromex3-userguide.pdf";
							} else {
								url = "https://www.vendor.example//media/wysiwyg/swatches/torromex3hr/torromex3hr-userguide.pdf";
							}
							DateUtils.openUrl(context, url);
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.clv_setting_help_questions:       // 常见问题
				LogUtil.info(TAG, "常见问题");
				DateUtils.openUrl(context, "https://help.vendor.example/hc/en-us");
				break;
			case R.id.clv_setting_help_term_service:    // 服务条款
				LogUtil.info(TAG, "服务");
				// The language is only logged here; the terms URL comes from DateUtils.getAgreementUrl
				// and does not depend on it.
				String language = DeviceHelper.language;
				LogUtil.info(TAG, ">>>language:" + language);
				DateUtils.openUrl(context, DateUtils.getAgreementUrl(true));
				break;
			case R.id.clv_setting_help_support:         // 帮助支持
				// The country variable holds the same DeviceHelper.language value that the terms
				// case only logs.
				String country = DeviceHelper.language;
				LogUtil.info(TAG, "帮助支持,国家名:" + country);
				// 还是要做区分
				String url = ("https://help.vendor.example/hc/en-us/requests/new");      // 剩余都用英文,所以全用这个
				// The isEmpty check keeps toLowerCase off a null value; only "fr" in any case,
				// such as "FR", picks the French form, and "de" or an empty value keeps the
				// English one.
				if (!TextUtils.isEmpty(country)) {
					if ("fr".equals(country.toLowerCase())) {
						url = ("https://help.vendor.example/hc/fr/requests/new");        // 法国
					}
				}
				DateUtils.openUrl(context, url);
				break;
			case R.id.clv_setting_help_fix_ota:          // 修复OTA
				LogUtil.info(TAG, "修复OTA");
				// The repair flow continues in SettingHelpFixTypeUI.
				UiManager.getInstance().navigateTo(SettingHelpFixTypeUI.class);
				break;
		}
	}
	
	@Override
	public void goBack() {
		UiManager.getInstance().navigateTo(SettingUI.class);
	}
	
	@Override
	public void onResume() {
		// Data reloads on every resume, so returning to this screen shows the latest stored serial
		// and version and queries the device again.
		initData();
	}
	
	@Override
	public void onBluetoothSuccessCallBack(Object paramObject) {
		// Objects that are not a PedometerCommand are ignored, and command type 3 is the only type
		// this screen reacts to.
		if (paramObject instanceof PedometerCommand) {
			PedometerCommand command = (PedometerCommand) paramObject;
			byte cmdType = command.getCmdType();
			if (cmdType == 3) {
				LogUtil.info(TAG, "固件版本" + DeviceState.firmwareVersion + "...");
				// The version comes from the shared DeviceState rather than from the command; an
				// empty value leaves both the stored version and the row unchanged.
				if (!TextUtils.isEmpty(DeviceState.firmwareVersion)) {
					// Storing it lets the next initData show this version before any device reply
					// arrives.
					SpConfig.putValue("device_version", DeviceState.firmwareVersion);
					DeviceHelper.reportDeviceInfo();
					clv_setting_help_firmware_version.setTextLeftView(true, context.getString(R.string.s_setting_help_firmware_version) + " " + DeviceState.firmwareVersion);
				}
			}
		}
	}
}
