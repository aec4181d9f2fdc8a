/*
 * Runs a firmware upgrade over Bluetooth and shows its progress. initData runs on every resume and
 * after the enable-Bluetooth request. It resets progress, picks the device picture, checks GPS and
 * stops any earlier task. It then sends the reset and upgrade-mode commands and posts the start
 * after a delay, or asks for Bluetooth to be turned on. As the UpgradeCallback, the screen
 * receives the maximum, progress and final result. The result hands a new bundle with the outcome
 * and dfuName to the result screen.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.UpgradeCallback;
import cn.torromex.appscomm.pedometer.dfu.BackgroundTaskManager;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingDFUUpdatingUI extends BaseUI implements UpgradeCallback {

    private static final Class TAG = SettingDFUUpdatingUI.class;
    private ImageView iv_setting_dfu_updating_img;
    /**
     * Request code for the enable-Bluetooth prompt, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1000;
    private ProgressBar pb_setting_dfu_updating;
    /**
     * Set to true once curUpgradeMax reports a transfer size, and back to false on a result or a
     * new initData. While it is true, goBack does nothing.
     */
    private boolean isUpdating = false;
    /**
     * The runnable reads this field when it runs, not when it is posted, so it passes whatever
     * dfuName holds at that moment.
     */
    String dfuName = "";
    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates this
     * screen, and startUpgradeTask runs on that thread.
     */
    private final Handler startHandler = new Handler();
    private final Runnable startUpgradeTask = new Runnable() {
        @Override
        public void run() {
            BackgroundTaskManager.getInstance().startUpgrade(SettingDFUUpdatingUI.this, dfuName);
        }
    };

    public SettingDFUUpdatingUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_DFU_UPDATING;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_dfu_updating, null);
        iv_setting_dfu_updating_img = (ImageView) findViewById(R.id.iv_setting_dfu_updating_img);
        pb_setting_dfu_updating = (ProgressBar) findViewById(R.id.pb_setting_dfu_updating);
    }

    private void initData() {
        isUpdating = false;
        dfuName = "";
        // Progress starts at 0 of 100 until curUpgradeMax supplies the real maximum.
        pb_setting_dfu_updating.setMax(100);
        pb_setting_dfu_updating.setProgress(0);
        switch (DeviceHelper.deviceType) {
            case "TorroMex3":
                iv_setting_dfu_updating_img.setImageResource(R.mipmap.setting_dfu_updating_torromex3);
                break;
            case "TorroMex3 HR":
                iv_setting_dfu_updating_img.setImageResource(R.mipmap.setting_dfu_updating_torromex3_hr);
                break;
        }

        // If the GPS check fails, the screen returns to settings and no commands are sent.
        if (!DeviceHelper.checkGpsEnabled(true)) {
            UiManager.getInstance().navigateTo(SettingUI.class);
        } else {
            LogUtil.info(TAG, "开始空中升级，先把DFUUpdatingUtil断开...");
            //停止升级进程
            startHandler.removeCallbacks(startUpgradeTask);
            BackgroundTaskManager.getInstance().stopTask();
            boolean isRedoDFU = false;
            if (bundle != null) {
                isRedoDFU = bundle.getBoolean("isRedoDFU");
                // getString returns null when the key is absent. The picture from the device type
                // then stays, and null is what startUpgradeTask passes on.
                dfuName = bundle.getString("dfuName");
                if (!TextUtils.isEmpty(dfuName)) {
                    // A name containing the first marker gets that picture; any other non-empty
                    // name gets the other device's picture.
                    iv_setting_dfu_updating_img.setImageResource(dfuName.contains("28Z") ? R.mipmap.setting_dfu_updating_torromex3 : R.mipmap.setting_dfu_updating_torromex3_hr);
                }
            }
            if (DeviceHelper.isBluetoothEnabled()) {
                //不是重试时,先向设备发送准备命令,3秒后再开始升级 (不阻塞主线程)
                if (!isRedoDFU) {
                    DeviceCommander.getInstance().resetDevice();
                    LogUtil.info(TAG, "发送空中升级命令");
                    DeviceCommander.getInstance().requestUpgradeMode(SettingDFUUpdatingUI.this);
                    DeviceCommander.getInstance().requestUpgradeMode(SettingDFUUpdatingUI.this);
                }
                startHandler.postDelayed(startUpgradeTask, isRedoDFU ? 0 : 3000);
            } else {
                ((Activity) context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            }
        }
    }

    @Override
    public void setListener() {
    }

    @Override
    public void goBack() {
        // Back is ignored while a transfer is running. Otherwise any pending start is cancelled,
        // the task is stopped and commander data is cleared before leaving for settings.
        if (!isUpdating) {
            startHandler.removeCallbacks(startUpgradeTask);
            BackgroundTaskManager.getInstance().stopTask();
            DeviceCommander.getInstance().clearData();
            UiManager.getInstance().navigateTo(SettingUI.class);
        }
    }

    @Override
    public void onResume() {
        initData();
    }

    @Override
    public void curUpgradeProgress(int progress) {
        pb_setting_dfu_updating.setProgress(progress);
    }

    @Override
    public void curUpgradeMax(int max) {
        isUpdating = true;
        pb_setting_dfu_updating.setMax(max);
    }

    @Override
    public void upgradeResult(final boolean isUpdateSuccess) {
        // The device connection is cleared and closed, and the task is stopped, before the result
        // screen is shown. The local bundle hides the inherited field, so only the outcome and
        // dfuName are passed on.
        isUpdating = false;
        DeviceCommander.getInstance().clearData();
        DeviceCommander.getInstance().disconnect();

        BackgroundTaskManager.getInstance().stopTask();

        Bundle bundle = new Bundle();
        bundle.putBoolean("dfuResult", isUpdateSuccess);
        bundle.putString("dfuName", dfuName);

        UiManager.getInstance().showUI(SettingDFUResultUI.class, bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled enable request leaves for settings. Any other result, including other
        // request codes, reruns initData, which checks Bluetooth again and either starts the
        // upgrade or asks once more.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            UiManager.getInstance().navigateTo(SettingUI.class);
        } else {
            initData();
        }
    }
}
