/*
 * Shows the result of a firmware update from the outcome and name placed in the bundle by the
 * updating screen. onResume reads the bundle and calls showResultView, which sets the device
 * picture, icon, text and button label for success or failure. On success it also stores the
 * cached watch id as the device version, reports device info, syncs the time and clears the date
 * cache. On failure the button stops the background task and reopens the updating screen with the
 * same bundle plus a retry flag.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.dfu.BackgroundTaskManager;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingDFUResultUI extends BaseUI {

    private ImageView iv_setting_dfu_result_img;
    private ImageView iv_setting_dfu_result_icon;
    private ImageView iv_setting_dfu_result_text;
    private TextView tv_setting_dfu_result_next;

    /**
     * Both are filled from the bundle in onResume; dfuName is null when the bundle has no
     * "dfuName" key.
     */
    private boolean dfuResult;
    private String dfuName;

    public SettingDFUResultUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_DFU_RESULT;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_dfu_result, null);
        iv_setting_dfu_result_img = (ImageView) findViewById(R.id.iv_setting_dfu_result_img);
        iv_setting_dfu_result_icon = (ImageView) findViewById(R.id.iv_setting_dfu_result_icon);
        iv_setting_dfu_result_text = (ImageView) findViewById(R.id.iv_setting_dfu_result_text);
        tv_setting_dfu_result_next = (TextView) findViewById(R.id.tv_setting_dfu_result_next);
    }

    private void showResultView() {
        // The picture is first chosen from the connected device type. The dfuName checks below run
        // afterwards, so a name containing either marker overrides this choice.
        switch (DeviceHelper.deviceType) {
            case "TorroMex3":
                iv_setting_dfu_result_img.setImageResource(dfuResult ? R.mipmap.setting_dfu_result_success_torromex3 : R.mipmap.setting_dfu_result_faild_torromex3);
                break;
            case "TorroMex3 HR":
                iv_setting_dfu_result_img.setImageResource(dfuResult ? R.mipmap.setting_dfu_result_success_torromex3_hr : R.mipmap.setting_dfu_result_faild_torromex3_hr);
                break;
        }

        if (!TextUtils.isEmpty(dfuName)) {
            // The first marker is tested first, so a name containing both markers gets the first
            // marker's picture.
            if (dfuName.contains("28Z")) {
                iv_setting_dfu_result_img.setImageResource(dfuResult ? R.mipmap.setting_dfu_result_success_torromex3 : R.mipmap.setting_dfu_result_faild_torromex3);
            } else if (dfuName.contains("38S")) {
                iv_setting_dfu_result_img.setImageResource(dfuResult ? R.mipmap.setting_dfu_result_success_torromex3_hr : R.mipmap.setting_dfu_result_faild_torromex3_hr);
            }
        }

        iv_setting_dfu_result_icon.setBackgroundResource(dfuResult ? R.mipmap.setting_connect_pair_result_success_icon : R.mipmap.setting_connect_pair_result_faild_icon);
        iv_setting_dfu_result_text.setBackgroundResource(dfuResult ? R.mipmap.setting_dfu_result_success_text : R.mipmap.setting_dfu_result_faild_text);
        // Time sync and date cache clearing run on every success. The version is stored and
        // reported only when watchIdCache is non-empty; otherwise the stored "device_version"
        // keeps its old value.
        if (dfuResult) {
            if (!TextUtils.isEmpty(DeviceHelper.watchIdCache)) {
                LogUtil.info(SettingDFUResultUI.class, "升级成功,把版本号修改为服务器的版本号...!!!");
                SpConfig.putValue("device_version", DeviceHelper.watchIdCache);
                DeviceHelper.reportDeviceInfo();
            }
            DeviceCommander.getInstance().syncTime(null);
            DateUtils.clearCache();
        }
        tv_setting_dfu_result_next.setText(dfuResult ? R.string.s_public_start_now : R.string.s_public_try_again);
    }

    @Override
    public void setListener() {
        tv_setting_dfu_result_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_setting_dfu_result_next:
                // On failure the existing bundle is reused, so it still carries dfuName and
                // dfuResult from the updating screen. isRedoDFU set to true makes that screen skip
                // the reset and upgrade-mode commands and post the upgrade with no delay.
                if (dfuResult) {
                    UiManager.getInstance().navigateTo(SettingUI.class);
                } else {
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    bundle.putBoolean("isRedoDFU", true);
                    //停止升级进程
                    BackgroundTaskManager.getInstance().stopTask();
                    UiManager.getInstance().showUI(SettingDFUUpdatingUI.class, bundle);
                }
                break;
        }
    }

    @Override
    public void goBack() {
        UiManager.getInstance().navigateTo(SettingUI.class);
    }

    @Override
    public void onResume() {
        // With no bundle, nothing is read or redrawn, and the views keep whatever they showed
        // before.
        if (bundle != null) {
            dfuResult = bundle.getBoolean("dfuResult");
            dfuName = bundle.getString("dfuName");
            // pickerDirty ends up true after a failed update and false after a successful one.
            DeviceHelper.pickerDirty = !dfuResult;
            showResultView();
        }
    }
}
