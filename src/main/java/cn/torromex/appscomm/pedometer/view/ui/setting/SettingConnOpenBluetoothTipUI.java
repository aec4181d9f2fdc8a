/*
 * Tip page that asks the user to turn on Bluetooth. Next moves on to SettingConnLightDeviceTipUI
 * only when DeviceHelper.checkBluetoothReady and then DeviceHelper.checkGpsEnabled(true) both
 * pass; otherwise the page stays. Back returns to SettingConnSetupTipUI.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingConnOpenBluetoothTipUI extends BaseUI {
    private TextView tv_setting_conn_openBluetooth_next;

    public SettingConnOpenBluetoothTipUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_CONNECT_OPEN_BLUETOOTH_TIP;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_open_bluetooth_tip, null);
        tv_setting_conn_openBluetooth_next = (TextView) findViewById(R.id.tv_setting_conn_openBluetooth_next);
    }

    @Override
    public void setListener() {
        tv_setting_conn_openBluetooth_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!DeviceHelper.checkBluetoothReady(context, false)) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_setting_conn_openBluetooth_next:
                // scanLeDevice on the find-device page needs this same GPS check to pass before it
                // scans, so the flow checks it here first.
                if (DeviceHelper.checkGpsEnabled(true)) {
                    UiManager.getInstance().navigateTo(SettingConnLightDeviceTipUI.class);
                }
                break;
        }
    }

    @Override
    public void goBack() {
        UiManager.getInstance().navigateTo(SettingConnSetupTipUI.class);
    }

}
