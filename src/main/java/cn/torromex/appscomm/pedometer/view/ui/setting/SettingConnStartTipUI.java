/*
 * Shows the tip screen that opens device connection setup, with pictures matched to the selected
 * device type. init inflates the layout and looks up its views, and setListener wires the next
 * button. onResume loads the pictures on every showing. The next button leads to the setup tip
 * screen only when the Bluetooth check passes, and back always goes to the bind/unbind screen.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingConnStartTipUI extends BaseUI {

    private ImageView iv_setting_conn_start_img;
    private ImageView iv_setting_conn_start_icon;
    private TextView tv_setting_conn_start_next;

    public SettingConnStartTipUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_CONNECT_START_TIP;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_start_tip, null);
        iv_setting_conn_start_img = (ImageView) findViewById(R.id.iv_setting_conn_start_setup_img);
        iv_setting_conn_start_icon = (ImageView) findViewById(R.id.iv_setting_conn_start_setup_icon);
        tv_setting_conn_start_next = (TextView) findViewById(R.id.tv_setting_conn_setup_next);
    }

    /**
     * Only the two listed type strings change the pictures; any other value leaves the images from
     * the layout. selectDeviceType must not be null, because a switch on a null String throws
     * NullPointerException.
     */
    private void initData() {
        switch (DeviceHelper.selectDeviceType) {
            case "TorroMex3":
                iv_setting_conn_start_img.setImageResource(R.mipmap.setting_connect_start_torromex3_img);
                iv_setting_conn_start_icon.setImageResource(R.mipmap.setting_connect_start_torromex3_icon);
                break;
            case "TorroMex3 HR":
                iv_setting_conn_start_img.setImageResource(R.mipmap.setting_connect_start_torromex3_hr_img);
                iv_setting_conn_start_icon.setImageResource(R.mipmap.setting_connect_start_torromex3_hr_icon);
                break;
        }
    }

    @Override
    public void setListener() {
        tv_setting_conn_start_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Bluetooth readiness is checked before the view id is looked at, so a click while
        // Bluetooth is not ready does nothing in this method.
        if (DeviceHelper.checkBluetoothReady(context, false)) {
            switch (view.getId()) {
                case R.id.tv_setting_conn_setup_next:
                    UiManager.getInstance().navigateTo(SettingConnSetupTipUI.class);
                    break;
            }
        }
    }

    @Override
    public void goBack() {
        // Back does not return to whatever screen came before; it always goes to the bind/unbind
        // screen.
        UiManager.getInstance().navigateTo(SettingConnBindUnbindUI.class);
    }

    @Override
    public void onResume() {
        // The pictures are reloaded on every resume, so a change to the selected device type since
        // the last showing takes effect.
        initData();
    }
}
