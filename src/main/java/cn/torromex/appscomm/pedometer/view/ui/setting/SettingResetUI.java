/*
 * Shows a factory-reset screen for the connected pedometer, with a picture that depends on the
 * device type. A tap on the reset text checks for a Bluetooth adapter and a ready link, asks for
 * confirmation, then shows a progress dialog and sends DeviceCommander.requestDailyData. A success
 * reply with command type 13 clears the reminder store and writes default goals to SpConfig. Five
 * seconds later it sends the stored unit to the device and closes the dialog. A failure only
 * closes the dialog and shows a toast.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

/**
 * Description: 恢复出厂设置
 */
public class SettingResetUI extends BaseUI {
    private static final Class TAG = SettingResetUI.class;
    private ImageView iv_setting_reset_img;
    private TextView tv_setting_reset;

    public SettingResetUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_RESET;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_reset, null);
        iv_setting_reset_img = (ImageView) findViewById(R.id.iv_setting_reset_img);
        tv_setting_reset = (TextView) findViewById(R.id.tv_setting_reset);
    }

    private void initData() {
        // Created on the first resume and then kept, so the delayed task posted in
        // onBluetoothSuccessCallBack has a handler; that callback therefore expects a resume to
        // have happened.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Only the two listed type strings change the image; any other value keeps whatever the
        // layout set.
        switch (DeviceHelper.deviceType) {
            case "TorroMex3":
                iv_setting_reset_img.setBackgroundResource(R.mipmap.setting_connect_start_torromex3_img);
                break;
            case "TorroMex3 HR":
                iv_setting_reset_img.setBackgroundResource(R.mipmap.setting_connect_start_torromex3_hr_img);
                break;
            default:
                break;
        }

    }

    @Override
    public void setListener() {
        tv_setting_reset.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_setting_reset:
                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter myAdapter = bluetoothManager.getAdapter();
                // A null adapter means the phone has no Bluetooth; this is checked before the link
                // state.
                if (myAdapter == null) {    //验证设备可用性
                    Toast.makeText(context, R.string.s_public_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!BluetoothUtil.getInstance().isReady()) {
                    Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Nothing is sent unless the user confirms. Once the command goes out, the
                // progress dialog is closed only by a callback.
                DialogHelper.showConfirmDialogRes(context, R.string.s_setting_reset_tip, new DialogHelper.OkCallback() {
                    @Override
                    public void onClickOK() {
                        DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
                        DeviceCommander.getInstance().requestDailyData(SettingResetUI.this);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void goBack() {
        UiManager.getInstance().navigateTo(SettingUI.class);
    }

    @Override
    public void onResume() {
        initData();
    }

    @Override
    public void onBluetoothSuccessCallBack(Object result) {
        if (result instanceof PedometerCommand) {
            // Other command types are ignored and leave the progress dialog open.
            if (((PedometerCommand) result).getCmdType() == 13) {
                reminderDB.deleteAll();
                // The default goals 7000, 60, 5, 350 and 8 are written under the goal_* keys after
                // the reminder store is cleared.
                SpConfig.putValue("goal_step", 7000);
                SpConfig.putValue("goal_sporttime", 60);
                SpConfig.putValue("goal_distance", 5);
                SpConfig.putValue("goal_calories", 350);
                SpConfig.putValue("goal_sleep", 8);
                // The unit is sent 5000 ms later, and the progress dialog stays open until then;
                // it is read from SpConfig, which this method does not reset.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int currentTag = (int) SpConfig.getValue("unit", 2);
                        DeviceCommander.getInstance().setUnit(SettingResetUI.this, currentTag);
                        DialogHelper.dismissDialogs();
                        Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                    }
                }, 5000);
            }
        }

    }

    @Override
    public void onBluetoothFailedCallBack(Object object) {
        // On failure no local data is touched.
        DialogHelper.dismissDialogs();
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();

    }
}
