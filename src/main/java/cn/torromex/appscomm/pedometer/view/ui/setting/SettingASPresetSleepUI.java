/*
 * Shows and edits a preset sleep setting: an on/off switch plus a bed time and an awake time. On
 * each resume it loads the last stored values from SpConfig, paints them, and asks the device for
 * its alarms and sleep mode. The device replies arrive in onBluetoothSuccessCallBack, which
 * overwrites the fields, stores them and repaints. Clicks and time dialogs change only the
 * in-memory fields until goSave sends them through two DeviceCommander calls. The success replies
 * to those writes persist the values and return to the advanced settings page. The five current*
 * fields are the state shared by the click handlers, the dialogs, setView and the callbacks.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.widget.TimeWheelDialog;

public class SettingASPresetSleepUI extends BaseUI {

    @SuppressWarnings("unused")
    private final Class TAG = SettingASPresetSleepUI.class;
    private TimeWheelDialog bedTimeWheel;
    private TimeWheelDialog awakeTimeWheel;
    private ListViewItem clv_setting_AD_presetSleep_enable;
    private ListViewItem clv_setting_AD_presetSleep_bedTime;
    private ListViewItem clv_setting_AD_presetSleep_awakeTime;
    /**
     * These hour and minute fields hold whatever the dialogs, SpConfig or DeviceState supplied
     * last; setView formats them and goSave sends them unchanged.
     */
    int currentBedTimeHour;
    int currentBedTimeMin;
    int currentAwakeTimeHour;
    int currentAwakeTimeMin;
    private boolean currentPresetSleepSwitch;
    /**
     * Tag values that onClick switches on; setListener attaches them to the rows, and a clicked
     * view without an Integer tag falls into the else branch of onClick.
     */
    private final int PRESETSLEEP_ENABLE = 1;
    private final int PRESETSLEEP_BEDTIME = 2;
    private final int PRESETSLEEP_AWAKETIME = 3;
    /**
     * Selects which hour and minute pair setTime reads from, and which pair its dialog callback
     * writes to.
     */
    private final int TYPE_BEDTIME = 0;
    private final int TYPE_AWAKETIME = 1;

    public SettingASPresetSleepUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_ADVANCED_SETTINGS_PRESET_SLEEP;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_advanced_settings_preset_sleep, null);
        clv_setting_AD_presetSleep_enable = (ListViewItem) findViewById(R.id.clv_setting_AD_presetSleep_enable);
        clv_setting_AD_presetSleep_bedTime = (ListViewItem) findViewById(R.id.clv_setting_AD_presetSleep_bedTime);
        clv_setting_AD_presetSleep_awakeTime = (ListViewItem) findViewById(R.id.clv_setting_AD_presetSleep_awakeTime);
    }

    private void initData() {
        // The casts assume SpConfig returns a Boolean for the switch key and Integers for the time
        // keys; the second argument is passed through as is.
        currentPresetSleepSwitch = (Boolean) SpConfig.getValue("preset_sleep_switch", 4);
        currentBedTimeHour = (Integer) SpConfig.getValue("bedtime_hour", 2);
        currentBedTimeMin = (Integer) SpConfig.getValue("bedtime_min", 2);
        currentAwakeTimeHour = (Integer) SpConfig.getValue("awaketime_hour", 2);
        currentAwakeTimeMin = (Integer) SpConfig.getValue("awaketime_min", 2);
        // Stored values are painted first so the page is filled at once; the two requests below
        // answer later in onBluetoothSuccessCallBack and may replace what is shown.
        setView();
        DeviceCommander.getInstance().requestAlarms(this);
        DeviceCommander.getInstance().requestSleepMode(this);
    }

    @Override
    public void setListener() {
        // The switch's toggle button gets the PRESETSLEEP_ENABLE tag through
        // setToggleButtonIdByTag, and the time rows are tagged here so onClick can tell the three
        // clicks apart.
        clv_setting_AD_presetSleep_enable.setToggleButtonIdByTag(PRESETSLEEP_ENABLE).setOnClickListener(this);
        clv_setting_AD_presetSleep_bedTime.setOnClickListener(this);
        clv_setting_AD_presetSleep_awakeTime.setOnClickListener(this);
        clv_setting_AD_presetSleep_bedTime.setTag(PRESETSLEEP_BEDTIME);
        clv_setting_AD_presetSleep_awakeTime.setTag(PRESETSLEEP_AWAKETIME);
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        if (obj != null && obj instanceof Integer) {
            int tag = (int) obj;
            switch (tag) {
                case PRESETSLEEP_ENABLE:
                    LogUtil.info(TAG, "预设睡眠:开关");
                    // Toggling only updates the field and the label; nothing reaches the device
                    // until goSave.
                    currentPresetSleepSwitch = clv_setting_AD_presetSleep_enable.getSwitchChecked();
                    clv_setting_AD_presetSleep_enable.setTextLeftView(true, currentPresetSleepSwitch
                            ? R.string.s_setting_AD_preset_sleep_enable : R.string.s_setting_AD_preset_sleep_disable);
                    break;
                case PRESETSLEEP_BEDTIME:
                    LogUtil.info(TAG, "预设睡眠:开始时间");
                    setTime(bedTimeWheel, TYPE_BEDTIME);
                    break;
                case PRESETSLEEP_AWAKETIME:
                    LogUtil.info(TAG, "预设睡眠:结束时间");
                    setTime(bedTimeWheel, TYPE_AWAKETIME);
                    break;
                default:
                    break;
            }
        } else {
            LogUtil.print(SettingNotificationsUI.class, "tag为null或tag不为整数...!!!", 0);
        }
    }

    @Override
    public void goBack() {
        UiManager.getInstance().navigateTo(SettingAdvancedSettingsUI.class);
    }

    /**
     * Needs a ready Bluetooth link, otherwise it shows a toast and sends nothing. With a link it
     * shows a progress dialog and issues the switch write and the time write back to back, and
     * each reply is handled separately in onBluetoothSuccessCallBack.
     */
    @Override
    public void goSave(TextView tv_navigation_save, TextView tv_device_sync) {
        if (!BluetoothUtil.getInstance().isReady()) {
            Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
        DeviceCommander.getInstance().setReminderH(this, currentPresetSleepSwitch);
        DeviceCommander.getInstance().setThresholds(this, currentBedTimeHour, currentBedTimeMin, currentAwakeTimeHour, currentAwakeTimeMin);
    }

    @Override
    public void onResume() {
        initData();
    }

    /**
     * When the passed dialog is null it builds a TimeWheelDialog seeded with the pair chosen by
     * type, then shows it at the bottom centre of the UiManager layout. The new dialog is kept
     * only in the local variable. Its callback writes the picked values into that pair and
     * repaints; picking 22 and 30 for TYPE_BEDTIME sets currentBedTimeHour to 22 and
     * currentBedTimeMin to 30.
     */
    private void setTime(TimeWheelDialog timeWheel, final int type) {
        TimeWheelDialog tempTimeWheel = timeWheel;
        if (tempTimeWheel == null) {
            int hour = type == TYPE_BEDTIME ? currentBedTimeHour : currentAwakeTimeHour;
            int min = type == TYPE_BEDTIME ? currentBedTimeMin : currentAwakeTimeMin;
            tempTimeWheel = new TimeWheelDialog(context, 6, hour, min, new TimeWheelDialog.OnTimeSetListener() {
                @Override
                public void callBack(int hour, int minute) {
                    switch (type) {
                        case TYPE_BEDTIME:
                            currentBedTimeHour = hour;
                            currentBedTimeMin = minute;
                            break;
                        case TYPE_AWAKETIME:
                            currentAwakeTimeHour = hour;
                            currentAwakeTimeMin = minute;
                            break;
                        default:
                            break;
                    }
                    setView();
                }
            });
        }
        tempTimeWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Repaints all three rows from the fields: the switch state and its matching label, then each
     * time as the two formatted parts joined by a colon. It is called after loads, dialog picks
     * and device replies, so the rows follow the fields.
     */
    final void setView() {
        clv_setting_AD_presetSleep_enable.setSwitchViewAndChecked(true, currentPresetSleepSwitch);
        clv_setting_AD_presetSleep_enable.setTextLeftView(true, currentPresetSleepSwitch
                ? R.string.s_setting_AD_preset_sleep_enable : R.string.s_setting_AD_preset_sleep_disable);
        clv_setting_AD_presetSleep_bedTime.setTextRightView(true, DateUtils.formatTwoDigits(currentBedTimeHour) + ":" + DateUtils.formatTwoDigits(currentBedTimeMin));
        clv_setting_AD_presetSleep_awakeTime.setTextRightView(true, DateUtils.formatTwoDigits(currentAwakeTimeHour) + ":" + DateUtils.formatTwoDigits(currentAwakeTimeMin));
    }

    /**
     * Persists only the four time fields; the switch value is stored separately in the 0x90 branch
     * of the success callback.
     */
    private void saveSP() {
        SpConfig.putValue("bedtime_hour", currentBedTimeHour);
        SpConfig.putValue("bedtime_min", currentBedTimeMin);
        SpConfig.putValue("awaketime_hour", currentAwakeTimeHour);
        SpConfig.putValue("awaketime_min", currentAwakeTimeMin);
    }

    @Override
    public void onBluetoothSuccessCallBack(Object obj) {
        if (obj instanceof PedometerCommand) {
            PedometerCommand command = (PedometerCommand) obj;
            byte cmdType = command.getCmdType();
            byte cmdSubType = command.getCmdSubType();
            // The progress dialog is dismissed for any PedometerCommand reply, before its type is
            // checked.
            DialogHelper.dismissDialogs();
            if (cmdType == (byte) 0x58) {
                if (cmdSubType == (byte) 0x70) {
                    // For subtype 0x70 each hour comes from DeviceState unless the device value is
                    // 0, in which case the current hour is kept, while minutes are always copied.
                    // A device bed time of 0 and 15 with a current hour of 23 gives 23 and 15.
                    currentBedTimeHour = DeviceState.bedTimeHour == 0 ? currentBedTimeHour : DeviceState.bedTimeHour;
                    currentBedTimeMin = DeviceState.bedTimeMin;
                    currentAwakeTimeHour = DeviceState.awakeTimeHour == 0 ? currentAwakeTimeHour : DeviceState.awakeTimeHour;
                    currentAwakeTimeMin = DeviceState.awakeTimeMin;
                } else {
                    // Any other subtype of 0x58 is treated as the reply to the time write: it
                    // toasts success and navigates back, and the save and repaint below still run.
                    Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                    UiManager.getInstance().navigateTo(SettingAdvancedSettingsUI.class);
                }
                saveSP();
                setView();
            } else if (cmdType == (byte) 0x90) {
                // For type 0x90, subtype 0x70 takes the switch from DeviceState and stores it; any
                // other subtype stores the local switch and navigates back without a toast.
                if (cmdSubType == (byte) 0x70) {
                    currentPresetSleepSwitch = DeviceState.presetSleepSwitch;
                    SpConfig.putValue("preset_sleep_switch", currentPresetSleepSwitch);
                } else {
                    SpConfig.putValue("preset_sleep_switch", currentPresetSleepSwitch);
                    UiManager.getInstance().navigateTo(SettingAdvancedSettingsUI.class);
                }
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object obj) {
        // Every failure closes the dialog and toasts, and the fields keep the user's picks, so a
        // later save sends them again.
        DialogHelper.dismissDialogs();
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
    }
}
