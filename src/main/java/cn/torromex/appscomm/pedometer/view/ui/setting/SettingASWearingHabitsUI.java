/*
 * Lets the user choose the wrist the device is worn on, held as a boolean: false for left, true
 * for right, shown by which of two check images is visible. Resume paints the stored value and
 * asks the device through requestParam. Taps only change the field and repaint, and goSave sends
 * it with setParam. Replies of type 0x31 take the device value for subtype 0x70, then persist the
 * field and repaint. A failed write of subtype 0x71 flips the field back.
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

public class SettingASWearingHabitsUI extends BaseUI {

    @SuppressWarnings("unused")
    private final Class TAG = SettingASWearingHabitsUI.class;
    private RelativeLayout rl_setting_advancedSettings_wearingHabits_left;
    private RelativeLayout rl_setting_advancedSettings_wearingHabits_right;
    private ImageView iv_setting_advancedSettings_wearingHabits_left_check;
    private ImageView iv_setting_advancedSettings_wearingHabits_right_check;
    /**
     * false means left and true means right; onClick, setView and the device mapping in the
     * success callback all keep this rule.
     */
    private boolean currentWearingHabits;

    public SettingASWearingHabitsUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_ADVANCED_SETTINGS_WEARING_HABITS;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_advanced_settings_wearing_habits, null);
        rl_setting_advancedSettings_wearingHabits_left = (RelativeLayout) findViewById(R.id.rl_setting_advancedSettings_wearingHabits_left);
        rl_setting_advancedSettings_wearingHabits_right = (RelativeLayout) findViewById(R.id.rl_setting_advancedSettings_wearingHabits_right);
        iv_setting_advancedSettings_wearingHabits_left_check = (ImageView) findViewById(R.id.iv_setting_advancedSettings_wearingHabits_left_check);
        iv_setting_advancedSettings_wearingHabits_right_check = (ImageView) findViewById(R.id.iv_setting_advancedSettings_wearingHabits_right_check);
    }

    private void initData() {
        // The cast assumes SpConfig holds a Boolean under this key; the device answer to
        // requestParam arrives later in onBluetoothSuccessCallBack.
        currentWearingHabits = (Boolean) SpConfig.getValue("wearing_habits", 4);
        setView();
        DeviceCommander.getInstance().requestParam(this);
    }

    @Override
    public void setListener() {
        rl_setting_advancedSettings_wearingHabits_left.setOnClickListener(this);
        rl_setting_advancedSettings_wearingHabits_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id rather than a tag; any other id leaves the field as is but
        // still repaints.
        switch (v.getId()) {
            case R.id.rl_setting_advancedSettings_wearingHabits_left:
                LogUtil.info(TAG, "佩戴习惯:左手");
                currentWearingHabits = false;
                break;
            case R.id.rl_setting_advancedSettings_wearingHabits_right:
                LogUtil.info(TAG, "佩戴习惯:右手");
                currentWearingHabits = true;
                break;
        }
        setView();
    }

    @Override
    public void goSave(TextView tv_navigation_save, TextView tv_device_sync) {
        if (!BluetoothUtil.getInstance().isReady()) {
            Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
        DeviceCommander.getInstance().setParam(this, currentWearingHabits);
    }

    @Override
    public void goBack() {
        UiManager.getInstance().navigateTo(SettingAdvancedSettingsUI.class);
    }

    @Override
    public void onResume() {
        initData();
    }

    /**
     * Exactly one check image is visible at a time; the other uses INVISIBLE rather than GONE, so
     * it still takes its space in the layout.
     */
    private void setView() {
        iv_setting_advancedSettings_wearingHabits_left_check.setVisibility(currentWearingHabits ? View.INVISIBLE : View.VISIBLE);
        iv_setting_advancedSettings_wearingHabits_right_check.setVisibility(currentWearingHabits ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBluetoothSuccessCallBack(Object obj) {
        DialogHelper.dismissDialogs();
        if (obj instanceof PedometerCommand) {
            PedometerCommand command = (PedometerCommand) obj;
            byte cmdType = command.getCmdType();
            byte cmdSubType = command.getCmdSubType();
            if (cmdType == (byte) 0x31) {
                if (cmdSubType == (byte) 0x70) {
                    // A device value of 1 maps to true (right), and any other value maps to false
                    // (left).
                    currentWearingHabits = DeviceState.wearingHabits == 1;
                } else if (cmdSubType == (byte) 0x71) {
                    Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                }
                // Runs for every 0x31 subtype, so a subtype other than 0x70 or 0x71 still persists
                // and repaints the current field.
                SpConfig.putValue("wearing_habits", currentWearingHabits);
                setView();
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object obj) {
        // The dialog is always dismissed. Only failures with subtype 0x71, whatever their type,
        // toast and flip the field back to undo the choice that was sent.
        DialogHelper.dismissDialogs();
        if (obj instanceof PedometerCommand) {
            if (((PedometerCommand) obj).getCmdSubType() == (byte) 0x71) {
                Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                currentWearingHabits = !currentWearingHabits;
                setView();
            }
        }
    }
}
