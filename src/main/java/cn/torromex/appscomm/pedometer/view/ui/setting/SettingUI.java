/*
 * Shows the settings page: the device name, the last sync time, the battery level and a firmware
 * update banner, plus rows that open other settings pages through UiManager. Each onResume runs
 * initData, which redraws from the static state in DeviceHelper, DeviceState and SpConfig and asks
 * for sport data unless a battery query is already queued. A battery reply comes back in
 * onBluetoothSuccessCallBack as command type 8, which redraws the battery. If the update banner
 * was tapped, that reply then decides between a low-power warning and the update dialog;
 * isClickUpdate carries the tap across to the reply.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.FirmwareUpdater;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.a.a.query.QueryBatteryCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

/**
 * 设置页面
 */
public class SettingUI extends BaseUI {
    final Class TAG = SettingUI.class;
    private TextView tv_setting_device_name;
    private TextView tv_setting_sync_time;
    private ImageView iv_setting_battery_icon;
    private TextView tv_setting_battery_value;
    /**
     * Firmware update banner, shown only while DeviceHelper.pickerDirty is set; initData also
     * requires a bound device, while the handler does not.
     */
    LinearLayout ll_setting_update;
    private ListViewItem clv_setting_myProfile;
    private ListViewItem clv_setting_heartRate;
    private ListViewItem clv_setting_notifications;
    private ListViewItem clv_setting_watchFaces;
    private ListViewItem clv_setting_camera;
    private ListViewItem clv_setting_advancedSettings;
    private ListViewItem clv_setting_connect;
    private ListViewItem clv_setting_reset;
    private ListViewItem clv_setting_help;
    private ListViewItem clv_setting_aboutUs;
    private ListViewItem clv_setting_logOut;


    public SettingUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING;
    }

    @Override
    public void init() {
        // Inflates ui_setting into middle before the lookups below, which expect the ids of this
        // layout.
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting, null);
        tv_setting_device_name = (TextView) findViewById(R.id.tv_setting_device_name);
        tv_setting_sync_time = (TextView) findViewById(R.id.tv_setting_sync_time);
        iv_setting_battery_icon = (ImageView) findViewById(R.id.iv_setting_battery_icon);
        tv_setting_battery_value = (TextView) findViewById(R.id.tv_setting_battery_value);
        ll_setting_update = (LinearLayout) findViewById(R.id.ll_setting_update);

        clv_setting_myProfile = (ListViewItem) findViewById(R.id.clv_setting_myProfile);
        clv_setting_heartRate = (ListViewItem) findViewById(R.id.clv_setting_heartRate);
        clv_setting_notifications = (ListViewItem) findViewById(R.id.clv_setting_notifications);
        clv_setting_watchFaces = (ListViewItem) findViewById(R.id.clv_setting_watchFaces);
        clv_setting_camera = (ListViewItem) findViewById(R.id.clv_setting_camera);
        clv_setting_advancedSettings = (ListViewItem) findViewById(R.id.clv_setting_advancedSettings);
        clv_setting_connect = (ListViewItem) findViewById(R.id.clv_setting_connect);
        clv_setting_reset = (ListViewItem) findViewById(R.id.clv_setting_reset);
        clv_setting_help = (ListViewItem) findViewById(R.id.clv_setting_help);
        clv_setting_aboutUs = (ListViewItem) findViewById(R.id.clv_setting_aboutUs);
        clv_setting_logOut = (ListViewItem) findViewById(R.id.clv_setting_logOut);

        // Only creates a handler when none exists yet, so calling init again keeps the current
        // one.
        initHandle();
    }


    /**
     * 初始化handle
     */
    private void initHandle() {
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Only message 10 is handled and any other what value is ignored; it hides the
                    // banner with GONE, where initData uses INVISIBLE and so keeps its space.
                    switch (msg.what) {
                        case 10://有新固件
                            LogUtil.info(TAG, "有新固件");
                            ll_setting_update.setVisibility(DeviceHelper.pickerDirty ? View.VISIBLE : View.GONE);
                            break;
                    }
                }
            };
        }
    }

    /**
     * 初始化界面数据
     */
    private void initData() {
        // TorroMex3 and unrecognized types share the same name string. Only "TorroMex3 HR" gets its own
        // name. If the type is null, the name is left unchanged.
        if (DeviceHelper.deviceType != null) {
            switch (DeviceHelper.deviceType) {
                case "TorroMex3":
                    tv_setting_device_name.setText(R.string.s_setting_device_name2);
                    break;
                case "TorroMex3 HR":
                    tv_setting_device_name.setText(R.string.s_setting_device_name1);
                    break;
                default:
                    tv_setting_device_name.setText(R.string.s_setting_device_name2);
                    break;
            }
        }
        // Needs both a pending firmware flag and a bound device; INVISIBLE keeps the banner's
        // space in the layout.
        ll_setting_update.setVisibility(DeviceHelper.pickerDirty && DeviceHelper.isDeviceBound(false) ? View.VISIBLE : View.INVISIBLE);
        // The heart rate row exists only for the HR model.
        clv_setting_heartRate.setVisibility(DeviceHelper.isTorroMex3HR() ? View.VISIBLE : View.GONE);
        String last_sync_time = (String) SpConfig.getValue("last_sync_time", 1);
        // A null or empty value leaves whatever sync text is already on screen.
        if (!TextUtils.isEmpty(last_sync_time)) {
            String text_time = null;
            if (DateUtils.isToday(last_sync_time)) {
                // The stored value is read as a date and a time split by one space; a value from
                // today shows the today label plus the time part.
                String hour_time = last_sync_time.split(" ")[1];
                text_time = context.getString(R.string.s_title_today) + " " + hour_time;
            } else {
                // An older value shows only its date part.
                text_time = last_sync_time.split(" ")[0];
            }
            tv_setting_sync_time.setText(text_time);
        }

        // Draws the cached battery level at once; if a query goes out below, its reply redraws it
        // later.
        showBattery();

        if (DeviceHelper.isDeviceBound(false)) {
            //先判断命令缓存中是否已存在电量，存在就不需要获取
            BluetoothUtil instance = BluetoothUtil.getInstance();
            // Builds a battery query only to compare its packet with the commands already queued,
            // so no second query is sent while one waits.
            boolean b = instance.containsCommand(new QueryBatteryCommand(this, 1, 0).getPacket());
            if (!b) {
                // Passes this page as the receiver for the request.
                DeviceCommander.getInstance().requestSportData(this);
            } else {
                LogUtil.info(TAG, "命令缓存中已经有获取电量，此处不需要再次获取...!!!");
            }
        }
        // Clears any earlier banner tap, so a battery reply after returning to the page can't open
        // the update dialog by itself.
        isClickUpdate = false;
        // The connect row reads as unbind while a device is bound and as bind otherwise.
        clv_setting_connect.setTextLeftView(true, DeviceHelper.isDeviceBound(false) ? R.string.s_setting_connect_unbind : R.string.s_setting_connect_bind);
    }


    @Override
    public void setListener() {
        // All twelve views share this page as their click listener and are told apart by id in
        // onClick.
        ll_setting_update.setOnClickListener(this);
        clv_setting_myProfile.setOnClickListener(this);
        clv_setting_heartRate.setOnClickListener(this);
        clv_setting_notifications.setOnClickListener(this);
        clv_setting_watchFaces.setOnClickListener(this);
        clv_setting_camera.setOnClickListener(this);
        clv_setting_advancedSettings.setOnClickListener(this);
        clv_setting_connect.setOnClickListener(this);
        clv_setting_reset.setOnClickListener(this);
        clv_setting_help.setOnClickListener(this);
        clv_setting_aboutUs.setOnClickListener(this);
        clv_setting_logOut.setOnClickListener(this);
    }

    private void requestPermission() {
        int hasReadPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasWritePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Asks only when read and write are both denied; if either is granted, the profile page
        // opens at once. The request code is 1.
        if (hasReadPermission != PackageManager.PERMISSION_GRANTED && hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity)context), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            //执行自己的点击事件
            proImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("TAG","requestcode="+requestCode);
        // Only the first result, the read permission in the order requested, decides whether the
        // profile page opens; requestCode is only logged.
        if (grantResults!=null&&grantResults.length>0&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            proImage();
        } else {
            //没有权限
            Log.e("TAG","没有权限!");
        }
    }

    private void proImage() {
        UiManager.getInstance().navigateTo(SettingMyProfileUI.class);
    }

    /**
     * Set when the banner is tapped while connected; it is read and cleared by the battery reply
     * in onBluetoothSuccessCallBack.
     */
    private boolean isClickUpdate = false;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_setting_update:
                //固件提示升级
                LogUtil.info(TAG, "固件升级");
                // Most rows pass true to the Bluetooth check; the connect row passes false.
                if (!DeviceHelper.checkBluetoothReady(context, true)) {
                    return;
                }
                // When connected, the update decision waits for a fresh battery level; when not
                // connected, goUpdate runs at once with no battery check.
                if (DeviceCommander.getInstance().isConnected()) {
                    LogUtil.info(TAG, "apk与设备已经连接了,查询电量");
                    isClickUpdate = true;
                    DeviceCommander.getInstance().requestSportData(this);
                } else {
                    LogUtil.info(TAG, "apk与设备没有连接,可能设备还处于OTA升级状态,这时候不能查询电量,直接进行升级");
                    goUpdate();
                }
                break;
            case R.id.clv_setting_myProfile:
                if (!DeviceHelper.checkBluetoothReady(context, true)) {
                    return;
                }
                //个人设置
                LogUtil.info(TAG, "个人设置");
                // Goes through the storage permission check instead of opening the profile page
                // directly.
                requestPermission();

                break;
            case R.id.clv_setting_heartRate:
                if (!DeviceHelper.checkBluetoothReady(context, true)) {
                    return;
                }
                //心率
                LogUtil.info(TAG, "心率");
                UiManager.getInstance().navigateTo(SettingHeartRateUI.class);
                break;
            case R.id.clv_setting_notifications:
                if (!DeviceHelper.checkBluetoothReady(context, true)) {
                    return;
                }
                //通知
                LogUtil.info(TAG, "通知");
                UiManager.getInstance().navigateTo(SettingNotificationsUI.class);
                break;
            case R.id.clv_setting_watchFaces:
                if (!DeviceHelper.checkBluetoothReady(context, true)) {
                    return;
                }
                //手环界面
                LogUtil.info(TAG, "手环界面");
                UiManager.getInstance().navigateTo(SettingWatchFacesUI.class);
                break;
            case R.id.clv_setting_camera:
                if (!DeviceHelper.checkBluetoothReady(context, true)) {
                    return;
                }
                //相机
                LogUtil.info(TAG, "相机");
                UiManager.getInstance().navigateTo(SettingCameraBackUI.class);
                break;
            case R.id.clv_setting_advancedSettings:
                if (!DeviceHelper.checkBluetoothReady(context, true)) {
                    return;
                }
                //高级设置
                LogUtil.info(TAG, "高级设置");
                UiManager.getInstance().navigateTo(SettingAdvancedSettingsUI.class);
                break;
            case R.id.clv_setting_connect:
                // Passes false, unlike the other Bluetooth-gated rows.
                if (!DeviceHelper.checkBluetoothReady(context, false)) {
                    return;
                }
                //解绑/绑定
                LogUtil.info(TAG, "解绑/绑定");
                UiManager.getInstance().navigateTo(SettingConnBindUnbindUI.class);
                break;
            case R.id.clv_setting_reset:
                if (!DeviceHelper.checkBluetoothReady(context, true)) {
                    return;
                }
                //重置
                LogUtil.info(TAG, "重置");
                UiManager.getInstance().navigateTo(SettingResetUI.class);
                break;
            // Help, about and log out open without any Bluetooth check.
            case R.id.clv_setting_help:
                //帮助
                LogUtil.info(TAG, "帮助");
                UiManager.getInstance().navigateTo(SettingHelpUI.class);
                break;
            case R.id.clv_setting_aboutUs:
                //关于我们
                LogUtil.info(TAG, "关于我们");
                UiManager.getInstance().navigateTo(SettingAboutUsUI.class);
                break;
            case R.id.clv_setting_logOut:
                //退出账号
                LogUtil.info(TAG, "退出账号");
                DialogHelper.showExitAccountDialog(context);
                break;
        }
    }


    @Override
    public void goBack() {
        // Back press is handed wholly to DialogHelper, so this page never navigates back by
        // itself.
        DialogHelper.handleBackPress(context);
    }

    @Override
    public void onResume() {
        // Runs every time the page comes back into view, so all shown values are reloaded from
        // current state.
        initData();
    }


    /**
     * 显示电量
     */
    private void showBattery() {
        // Treats the level as 0 when no device type is known; TextUtils.isEmpty covers null as
        // well.
        int batteryLevel = TextUtils.isEmpty(DeviceHelper.deviceType) ? 0 : DeviceState.batteryLevel;
        // The default icon0 stays for any level above 100, since no branch below matches it.
        Drawable drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon0);
        // Bands: below 23 gives icon0, 23 to 40 icon1, 41 to 65 icon2, 66 to 85 icon3 and 86 to
        // 100 icon4; for example 50 shows icon2 and the text 50%.
        if (batteryLevel < 23) {
            drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon0);
        } else if (batteryLevel < 41) {
            drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon1);
        } else if (batteryLevel < 66) {
            drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon2);
        } else if (batteryLevel < 86) {
            drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon3);
        } else if (batteryLevel <= 100) {
            drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon4);
        }
        iv_setting_battery_icon.setBackground(drawable);
        tv_setting_battery_value.setText(batteryLevel + "%");
    }

    private void goUpdate() {
        LogUtil.info(TAG, "服务器固件版本 : " + DeviceHelper.watchIdCache);
        // Fills the tip string resource with DeviceHelper.watchIdCache, which the log line above
        // labels as the server firmware version.
        String tip = String.format(context.getString(R.string.s_setting_update_firmware_tip), DeviceHelper.watchIdCache);
        DialogHelper.showConfirmDialog(context, tip, new DialogHelper.OkCallback() {
            @Override
            public void onClickOK() {
                // The progress dialog is shown before the branch, and both paths dismiss it before
                // navigating or reporting failure.
                DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
                //固件是否已经下载
                if (DateUtils.isFirmwareDownloaded()) {
                    DialogHelper.dismissDialogs();
                    UiManager.getInstance().navigateTo(SettingDFUUpdatingUI.class);
                } else {
                    //走下载固件流程
                    FirmwareUpdater.getInstance().fetchFirmwareUrl(new NetCallback() {
                        @Override
                        public void onNetFinalResultCallBack(boolean success) {
                            DialogHelper.dismissDialogs();
                            if (success) {
                                UiManager.getInstance().navigateTo(SettingDFUUpdatingUI.class);
                            } else {
                                Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            }
        });
    }

    @Override
    public void onBluetoothSuccessCallBack(Object obj) {
        // Only PedometerCommand results are handled, and of those only type 8, the battery reply.
        if (obj instanceof PedometerCommand) {
            PedometerCommand command = (PedometerCommand) obj;
            int cmdType = command.getCmdType();
            switch (cmdType) {
                case 8://电池电量
                    LogUtil.info(TAG, "获取电量成功:" + DeviceState.batteryLevel);
                    showBattery();
                    if (isClickUpdate) {
                        // Cleared before the check, so one banner tap gives at most one prompt.
                        isClickUpdate = false;
                        //弹框提示是否升级
                        if (DeviceState.batteryLevel < 30) {
                            Toast.makeText(context, R.string.s_public_low_power, Toast.LENGTH_LONG).show();
                        } else {
                            goUpdate();
                        }
                    }
                    break;
            }
        }
    }
}
