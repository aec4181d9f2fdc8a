/*
 * Shows seven notification switches for the connected pedometer and keeps them in step with both
 * the local SpConfig cache and the device. On each resume initData loads the cached flags, paints
 * the switches, then asks the device for its settings; the 0x70 reply overwrites the flags from
 * DeviceState, and they are then saved. Tapping a switch flips one flag in memory and sends the
 * matching setReminder command. The flag is written to SpConfig only when a success callback runs,
 * while a failure reloads the cache and so undoes the flip. Tapping a row instead opens
 * SettingNotificationsShockUI with that row's index in a shared Bundle.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

import java.util.ArrayList;
import java.util.List;

public class SettingNotificationsUI extends BaseUI {
    private static final Class TAG = SettingNotificationsUI.class;
    /**
     * Rows are held in the same order as the NOTIFICATIONS_* indexes, so position i holds the row
     * for constant i; setListener and refreshSwitchView both rely on this.
     */
    private List<ListViewItem> listViewItems;

    /**
     * Indexes 0 to 6 serve three roles: the switch tag, the position in listViewItems and the
     * notificationsType value passed to the vibration screen.
     */
    final private int NOTIFICATIONS_CALL = 0;
    final private int NOTIFICATIONS_MISSCALL = 1;
    final private int NOTIFICATIONS_SMS = 2;
    final private int NOTIFICATIONS_EMAIL = 3;
    final private int NOTIFICATIONS_SOCIAL = 4;
    final private int NOTIFICATIONS_CALENDAR = 5;
    final private int NOTIFICATIONS_ANTI = 6;

    /**
     * In-memory switch states; while a command is pending they can run one flip ahead of SpConfig,
     * until a callback either saves or reloads them.
     */
    private boolean currentCall;
    private boolean currentMiscall;
    private boolean currentSMS;
    private boolean currentEmail;
    private boolean currentSocial;
    private boolean currentCalendar;
    private boolean currentAnti;
    private int currentTag;

    /**
     * Reused for every row tap, so each tap overwrites the same notificationsType key; it is
     * created lazily in initData.
     */
    private Bundle bundle;

    public SettingNotificationsUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_NOTIFICATIONS;
    }

    @Override
    public void init() {
        // The seven add calls below must stay in constant order; reordering them would wire a
        // switch to the wrong reminder command.
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_notifications, null);
        listViewItems = new ArrayList<>();
        listViewItems.add((ListViewItem) findViewById(R.id.clv_setting_notifications_call));
        listViewItems.add((ListViewItem) findViewById(R.id.clv_setting_notifications_miss_call));
        listViewItems.add((ListViewItem) findViewById(R.id.clv_setting_notifications_sms));
        listViewItems.add((ListViewItem) findViewById(R.id.clv_setting_notifications_email));
        listViewItems.add((ListViewItem) findViewById(R.id.clv_setting_notifications_social));
        listViewItems.add((ListViewItem) findViewById(R.id.clv_setting_notifications_calendar));
        listViewItems.add((ListViewItem) findViewById(R.id.clv_setting_notifications_anti));
    }

    private void initData() {
        // Opens the system notification-access screen only when access is off and some activity
        // can handle that intent, so startActivity never runs without a target (which would throw
        // ActivityNotFoundException).
        if (!DateUtils.isNotificationListenerEnabled()) {    //判断是否可以访问通知
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            List<ResolveInfo> resolveInfoList = GlobalApp.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfoList.size() > 0)
                context.startActivity(intent);
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Cached values are shown first, so the switches have a state while the device request
        // below is in flight.
        getConfig();
        LogUtil.info(TAG, "本地缓存通知标志:来电(" + currentCall + ") 未接来电(" + currentMiscall + ") 短信(" + currentSMS + ") 邮件(" + currentEmail + ") 社交(" + currentSocial + ") 日历(" + currentCalendar + ") 防丢(" + currentAnti + ")");
        refreshSwitchView();

        // The reply arrives in onBluetoothSuccessCallBack with sub-type 0x70 and replaces the
        // cached flags.
        DeviceCommander.getInstance().requestAlarms(this);

    }

    @Override
    public void setListener() {
        // The bound 7 matches the seven rows. Each switch is bound by index i, and both the switch
        // and its row use this object as listener; onClick tells them apart by whether the clicked
        // view carries an Integer tag.
        for (int i = 0; i < 7; i++) {
            listViewItems.get(i).setToggleButtonIdByTag(i).setOnClickListener(this);
            listViewItems.get(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        Object object = v.getTag();
        // An Integer tag marks a switch and gives its index; anything else is treated as a row tap
        // and dispatched on view id.
        if (object != null && object instanceof Integer) {//点击了Switch
           // With no link the switch may already show its new state, so the flags are reloaded
           // from SpConfig and repainted to put it back.
           if(!BluetoothUtil.getInstance().isReady()){
               Toast.makeText(context,R.string.s_public_ble_disconnected,Toast.LENGTH_SHORT).show();
               getConfig();
               refreshSwitchView();
               return;
           }
            currentTag = (int) object;
            // The progress dialog stays up until one of the Bluetooth callbacks dismisses it.
            DialogHelper.showProgressDialog(context, context.getString(R.string.s_public_connect));
            // Each case flips its flag first and then sends the new value. For example,
            // currentCall goes from false to true and setReminderA receives true. The flip is not
            // saved here: a success callback runs saveConfig, while a failure reloads push_call
            // and the switch reverts.
            switch (currentTag) {
                case NOTIFICATIONS_CALL:
                    LogUtil.info(TAG, "开关:来电");
                    currentCall = !currentCall;
                    DeviceCommander.getInstance().setReminderA(this, currentCall);
                    break;
                case NOTIFICATIONS_MISSCALL:
                    LogUtil.info(TAG, "开关:未接来电");
                    currentMiscall = !currentMiscall;
                    DeviceCommander.getInstance().setReminderB(this, currentMiscall);
                    break;
                case NOTIFICATIONS_SMS:
                    LogUtil.info(TAG, "开关:短信");
                    currentSMS = !currentSMS;
                    DeviceCommander.getInstance().setReminderC(this, currentSMS);
                    break;
                case NOTIFICATIONS_EMAIL:
                    LogUtil.info(TAG, "开关:邮件");
                    currentEmail = !currentEmail;
                    DeviceCommander.getInstance().setReminderD(this, currentEmail);
                    break;
                case NOTIFICATIONS_SOCIAL:
                    LogUtil.info(TAG, "开关:社交");
                    currentSocial = !currentSocial;
                    DeviceCommander.getInstance().setReminderE(this, currentSocial);
                    break;
                case NOTIFICATIONS_CALENDAR:
                    LogUtil.info(TAG, "开关:日历");
                    currentCalendar = !currentCalendar;
                    DeviceCommander.getInstance().setReminderF(this, currentCalendar);
                    break;
                case NOTIFICATIONS_ANTI:
                    LogUtil.info(TAG, "开关:防丢失");
                    currentAnti = !currentAnti;
                    DeviceCommander.getInstance().setReminderG(this, currentAnti);
                    break;
                default:
                    break;
            }
        } else {//点击了跳转
            // The anti-loss row has no case here, so tapping that row does nothing; only its
            // switch acts.
            switch (v.getId()) {
                case R.id.clv_setting_notifications_call:
                    LogUtil.info(TAG, "设置来电震动");
                    // The row's constant is stored under notificationsType (for example 0 for the
                    // call row) before the screen is shown with this bundle.
                    bundle.putInt("notificationsType", NOTIFICATIONS_CALL);
                    UiManager.getInstance().showUI(SettingNotificationsShockUI.class, bundle);
                    break;
                case R.id.clv_setting_notifications_miss_call:
                    bundle.putInt("notificationsType", NOTIFICATIONS_MISSCALL);
                    UiManager.getInstance().showUI(SettingNotificationsShockUI.class, bundle);
                    LogUtil.info(TAG, "设置未接震动");

                    break;
                case R.id.clv_setting_notifications_sms:
                    bundle.putInt("notificationsType", NOTIFICATIONS_SMS);
                    UiManager.getInstance().showUI(SettingNotificationsShockUI.class, bundle);
                    LogUtil.info(TAG, "设置短信震动");
                    break;
                case R.id.clv_setting_notifications_email:
                    bundle.putInt("notificationsType", NOTIFICATIONS_EMAIL);
                    UiManager.getInstance().showUI(SettingNotificationsShockUI.class, bundle);
                    LogUtil.info(TAG, "设置邮件震动");
                    break;
                case R.id.clv_setting_notifications_social:
                    bundle.putInt("notificationsType", NOTIFICATIONS_SOCIAL);
                    UiManager.getInstance().showUI(SettingNotificationsShockUI.class, bundle);
                    LogUtil.info(TAG, "设置社交震动");
                    break;
                case R.id.clv_setting_notifications_calendar:
                    bundle.putInt("notificationsType", NOTIFICATIONS_CALENDAR);
                    UiManager.getInstance().showUI(SettingNotificationsShockUI.class, bundle);
                    LogUtil.info(TAG, "设置日历震动");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void goBack() {
        UiManager.getInstance().navigateTo(SettingUI.class);
    }

    @Override
    public void onResume() {
        // Runs initData on every resume, so each return to this screen re-checks notification
        // access and re-queries the device.
        initData();
    }

    /**
     * 刷新元素值
     */
    private void refreshSwitchView() {
        // Each row is set by fixed position with its matching constant, so the listViewItems order
        // and the constants must agree.
        listViewItems.get(0).setToggleButtonIdByTag(NOTIFICATIONS_CALL).setChecked(currentCall);
        listViewItems.get(1).setToggleButtonIdByTag(NOTIFICATIONS_MISSCALL).setChecked(currentMiscall);
        listViewItems.get(2).setToggleButtonIdByTag(NOTIFICATIONS_SMS).setChecked(currentSMS);
        listViewItems.get(3).setToggleButtonIdByTag(NOTIFICATIONS_EMAIL).setChecked(currentEmail);
        listViewItems.get(4).setToggleButtonIdByTag(NOTIFICATIONS_SOCIAL).setChecked(currentSocial);
        listViewItems.get(5).setToggleButtonIdByTag(NOTIFICATIONS_CALENDAR).setChecked(currentCalendar);
        listViewItems.get(6).setToggleButtonIdByTag(NOTIFICATIONS_ANTI).setChecked(currentAnti);
    }

    private void getConfig() {
        // Each value is unboxed to boolean, so a key holding anything other than a Boolean throws
        // ClassCastException.
        currentCall = (boolean) SpConfig.getValue("push_call", 4);
        currentMiscall = (boolean) SpConfig.getValue("push_miscall", 4);
        currentSMS = (boolean) SpConfig.getValue("push_sms", 4);
        currentEmail = (boolean) SpConfig.getValue("push_email", 4);
        currentSocial = (boolean) SpConfig.getValue("push_social", 4);
        currentCalendar = (boolean) SpConfig.getValue("push_calendar", 4);
        currentAnti = (boolean) SpConfig.getValue("push_anti", 4);
    }

    private void saveConfig() {
        // Writes all seven flags, not just the toggled one, so after a 0x70 reply the device's
        // values replace the whole cache.
        SpConfig.putValue("push_call", currentCall);
        SpConfig.putValue("push_miscall", currentMiscall);
        SpConfig.putValue("push_sms", currentSMS);
        SpConfig.putValue("push_email", currentEmail);
        SpConfig.putValue("push_social", currentSocial);
        SpConfig.putValue("push_calendar", currentCalendar);
        SpConfig.putValue("push_anti", currentAnti);
    }


    @Override
    public void onBluetoothSuccessCallBack(Object result) {
        // Dismissed first for every reply, including ones that are not a PedometerCommand.
        DialogHelper.dismissDialogs();
        if (result instanceof PedometerCommand) {
            byte cmdSubType = ((PedometerCommand) result).getCmdSubType();
            // 0x70 is the reply to requestAlarms. The switches are taken from DeviceState,
            // which the device reply has filled.
            if (cmdSubType == 0x70) {//获取所有设置
                currentCall = DeviceState.pushCall;
                currentMiscall = DeviceState.pushMissedCall;
                currentSMS = DeviceState.pushSms;
                currentEmail = DeviceState.pushEmail;
                currentSocial = DeviceState.pushSocial;
                currentCalendar = DeviceState.pushCalendar;
                currentAnti = DeviceState.pushAnti;
                LogUtil.info(TAG, "获取通知成功:来电(" + currentCall + ") 未接来电(" + currentMiscall + ") 短信(" + currentSMS + ") 邮件(" + currentEmail + ") 社交(" + currentSocial + ") 日历(" + currentCalendar + ") 防丢(" + currentAnti + ")");
                refreshSwitchView();
            } else if (cmdSubType == 0x71) {//开关
                Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
            }
            // This runs for any PedometerCommand, including sub-types other than 0x70 and 0x71.
            saveConfig();
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object object) {
        DialogHelper.dismissDialogs();
        // Reloading discards the unsaved flip made in onClick. For example, if currentSMS went
        // from false to true and the command failed, push_sms is still false and the switch
        // returns to off. A failed 0x70 request also ends here, leaving the cached values shown.
        getConfig();
        refreshSwitchView();
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
    }


}
