/*
 * Shows how to wake the chosen watch model, then asks for coarse location permission before
 * opening the device scan page. initData runs on each resume and builds the instruction text and
 * image from DeviceHelper.selectDeviceType. Once DeviceHelper.checkBluetoothReady passes, Next
 * goes straight to SettingConnFindDeviceUI if the permission is already held. Otherwise the system
 * prompt opens, and onRequestPermissionsResult continues the flow on a grant and only logs a
 * denial. Back goes to the open-Bluetooth tip.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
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

public class SettingConnLightDeviceTipUI extends BaseUI {
    private ImageView iv_setting_conn_lightDevice_img;
    private TextView tv_setting_light_device_text;
    private TextView tv_setting_conn_lightDevice_next;

    public SettingConnLightDeviceTipUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_CONNECT_LIGHT_DEVICE_TIP;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_light_device_tip, null);

        iv_setting_conn_lightDevice_img = (ImageView) findViewById(R.id.iv_setting_dfu_updating_img);
        tv_setting_light_device_text = (TextView) findViewById(R.id.tv_setting_light_device_text);
        tv_setting_conn_lightDevice_next = (TextView) findViewById(R.id.tv_setting_conn_lightDevice_next);
    }

    private void initData() {
        // Builds the text as text1 + " TorroMex" + a model suffix + " " + text2; an unknown type gets
        // no suffix and keeps the old image.
        tv_setting_light_device_text.setText(context.getString(R.string.s_setting_conn_light_device_text1)
                +" TorroMex");
        switch (DeviceHelper.selectDeviceType) {
            case "TorroMex3":
                tv_setting_light_device_text.append(DateUtils.getModelText("3"));
                iv_setting_conn_lightDevice_img.setImageResource(R.mipmap.setting_connect_light_device_torromex3_tip);
                break;
            case "TorroMex3 HR":
                tv_setting_light_device_text.append(DateUtils.getModelText("3HR"));
                iv_setting_conn_lightDevice_img.setImageResource(R.mipmap.setting_connect_light_device_torromex3_hr_tip);
                break;
        }
        // The closing text is appended for every model type, known or not.
        tv_setting_light_device_text.append(" " + context.getString(R.string.s_setting_conn_light_device_text2));
    }

    @Override
    public void setListener() {
        tv_setting_conn_lightDevice_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!DeviceHelper.checkBluetoothReady(context, false)) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_setting_conn_lightDevice_next:
                requestPermissions();
                break;
        }
    }

    /**
     * From Android 6, Bluetooth LE scanning needs a location permission, so it is checked before
     * the scan page opens. The cast requires context to be an Activity, and the request uses code
     * 1.
     */
    private void requestPermissions() {

        int hasCoarseaccess = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasCoarseaccess != PackageManager.PERMISSION_GRANTED) {
//如果 没有授予权限，就去提示用户请求
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else { //有权限 直接进入设备
            enterSetupDevice();
        }

    }

    /**
     * Only the first grant result is read, which fits the single permission that was requested. An
     * empty result, as from an interrupted prompt, counts as a denial, and the page stays.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("TAG", "requestcode="+requestCode);
        if (null != grantResults && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enterSetupDevice();

        } else {
            Log.e("TAG", "没有权限!");
        }
    }

    private void enterSetupDevice() {
        UiManager.getInstance().navigateTo(SettingConnFindDeviceUI.class);
    }

    @Override
    public void goBack() {
        // Back leads to the open-Bluetooth tip page.
        UiManager.getInstance().navigateTo(SettingConnOpenBluetoothTipUI.class);

    }

    /**
     * Rebuilding on each resume picks up a model that was changed since the last visit.
     */
    @Override
    public void onResume() {
        initData();
    }
}
