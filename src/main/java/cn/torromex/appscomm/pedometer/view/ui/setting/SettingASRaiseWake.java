/*
 * Shows a single switch for raising to wake and sends each change to the device at once instead of
 * waiting for a save step. On resume it paints the stored value and asks the device for its
 * alarms. A reply of type 0x90 with subtype 0x70 replaces the switch from DeviceState and stores
 * it. A click writes the new state with setExtraReminder; success stores it, and a failed write of
 * subtype 0x71 flips the switch back. raiseWakeSwitch is the one piece of state shared by these
 * steps.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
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
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

public class SettingASRaiseWake extends BaseUI {

    private static final Class TAG = SettingASRaiseWake.class;
    private ListViewItem clv_setting_AD_raiseWake_enable;
    private boolean raiseWakeSwitch;
    private final int RAISEWAKE_ENABLE = 1;

    public SettingASRaiseWake(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_ADVANCED_SETTINGS_RAISE_WAKE;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_advanced_settings_raise_wake, null);
        clv_setting_AD_raiseWake_enable = (ListViewItem) findViewById(R.id.clv_setting_AD_raiseWake_enable);
    }

    private void initData() {
        // The cast assumes SpConfig holds a Boolean under this key; the stored value is shown
        // before the device reply to requestAlarms arrives.
        raiseWakeSwitch = (Boolean) SpConfig.getValue("raise_wake", 4);
        clv_setting_AD_raiseWake_enable.setSwitchViewAndChecked(true, raiseWakeSwitch);
        DeviceCommander.getInstance().requestAlarms(this);
    }

    @Override
    public void setListener() {
        clv_setting_AD_raiseWake_enable.setToggleButtonIdByTag(RAISEWAKE_ENABLE).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        if (obj != null && obj instanceof Integer) {
            int tag = (int) obj;
            switch (tag) {
                case RAISEWAKE_ENABLE:
                    // The switch has already changed when the click arrives, so getSwitchChecked
                    // gives the new state.
                    raiseWakeSwitch = clv_setting_AD_raiseWake_enable.getSwitchChecked();
                    if (!BluetoothUtil.getInstance().isReady()) {
                        Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
                        // Without a ready link the switch is set to the opposite of the value just
                        // read, which undoes the click on screen.
                        clv_setting_AD_raiseWake_enable.setSwitchViewAndChecked(true, !raiseWakeSwitch);
                        return;
                    }
                    // The progress dialog is closed by whichever callback answers the write.
                    DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
                    DeviceCommander.getInstance().setExtraReminder(this, raiseWakeSwitch);
                    break;
                default:
                    break;
            }
        } else {
            LogUtil.print(TAG, "tag为null或tag不为整数...!!!", 0);
        }
    }

    @Override
    public void goBack() {
        UiManager.getInstance().navigateTo(SettingAdvancedSettingsUI.class);
    }

    @Override
    public void onResume() {
        initData();
    }

    @Override
    public void onBluetoothSuccessCallBack(Object obj) {
        if (obj instanceof PedometerCommand) {
            PedometerCommand command = (PedometerCommand) obj;
            byte cmdType = command.getCmdType();
            byte cmdSubType = command.getCmdSubType();
            DialogHelper.dismissDialogs();
            // Only type 0x90 is acted on; other replies just close the dialog.
            if (cmdType == (byte) 0x90) {
                if (cmdSubType == (byte) 0x70) {
                    raiseWakeSwitch = DeviceState.raiseWakeSwitch;
                    SpConfig.putValue("raise_wake", raiseWakeSwitch);
                    clv_setting_AD_raiseWake_enable.setSwitchViewAndChecked(true, raiseWakeSwitch);
                } else {
                    // Any subtype other than 0x70 is taken as the reply to the write and persists
                    // the value the user chose.
                    Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                    SpConfig.putValue("raise_wake", raiseWakeSwitch);
                }
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object obj) {
        DialogHelper.dismissDialogs();
        // The toast shows for every failure. The switch is reverted only for type 0x90 with
        // subtype 0x71: the field is flipped and repainted, so a failed attempt to turn it on
        // leaves it off again.
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
        if (obj instanceof PedometerCommand) {
            PedometerCommand command = (PedometerCommand) obj;
            byte cmdType = command.getCmdType();
            byte cmdSubType = command.getCmdSubType();
            DialogHelper.dismissDialogs();
            if (cmdType == (byte) 0x90 && cmdSubType == (byte) 0x71) {
                raiseWakeSwitch = !raiseWakeSwitch;
                clv_setting_AD_raiseWake_enable.setSwitchViewAndChecked(true, raiseWakeSwitch);
            }
        }
    }
}
