/*
 * Shows and edits the watch's heart-rate settings: automatic tracking with its measuring interval,
 * and a range alert with lower and upper limits. onResume loads the last saved values from
 * SpConfig, draws them through setView and sends two device requests. Replies reaching
 * onBluetoothSuccessCallBack overwrite the fields, store them back into SpConfig and redraw.
 * Clicks and wheels only change the five current* fields and redraw, and nothing reaches the
 * device until goSave sends the interval command and the limits command. Those five fields are the
 * one state shared by the wheels, the click handler, the callbacks and setView.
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
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.widget.TextWheelPopup;

/**
 * 心率页面
 *
 */
public class SettingHeartRateUI extends BaseUI {
    private static final Class TAG = SettingHeartRateUI.class;//!<打印日志的tag
    private ListViewItem clv_setting_heartRate_autoTrack;//!<测量
    private ListViewItem clv_setting_heartRate_frequency;//!<频次
    private ListViewItem clv_setting_heartRate_rangeAlert;//!<报警提示
    private ListViewItem clv_setting_heartRate_lowLimit;//!<最低
    private ListViewItem clv_setting_heartRate_hightLimit;//!<最高
    private TextWheelPopup heartRateFrequencyWheel;//频次滚轮
    private TextWheelPopup heartRateMinWheel;//最小值滚轮
    private TextWheelPopup heartRateMaxWheel;//最大值滚轮

    /**
     * Working copy of the settings. Every edit, load and device reply writes here first, and
     * setView renders only from these fields, so they must be set before setView runs.
     */
    private boolean currentHRAutoTrack;//当前配置自动跟踪
    int currentHRFrequency;//当前配置频次
    private boolean currentHRRangeAlert;//当前配置范围警报提醒
    int currentHRMin;//当前配置最小值
    int currentHRMax;//当前配置最大值

    /**
     * Tag values that onClick switches on. setListener attaches them to the rows or their toggles,
     * so each pair must stay the same number.
     */
    private final int HEARTRATE_AUTOTRACK = 1;//!<处理model：自动检测
    private final int HEARTRATE_FREQUENCY = 2;//!<处理model：频次
    private final int HEARTRATE_RANGEALERT = 3;//!<处理model：范围警报
    private final int HEARTRATE_LOWLIMIT = 4;//!<处理model：最低值
    private final int HEARTRATE_HIGHTLIMIT = 5;//!<处理model：最高值

    /**
     * 生成该页面
     *
     * @param context 上下文
     */
    public SettingHeartRateUI(Context context) {
        super(context);
    }

    /**
     * 实现父类BaseUI的方法，获取当前界面的ID
     * @see {@link Page}
     */
    @Override
    public Page getID() {
        return Page.SETTING_HEART_RATE;
    }

    /**
     * 实现父类BaseUI的方法，初始化变量
     */
    @Override
    public void init() {
        // The inflated layout is assigned to middle before any findViewById call, because the rows
        // are looked up inside it.
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_heart_rate, null);
        clv_setting_heartRate_autoTrack = (ListViewItem) findViewById(R.id.clv_setting_heartRate_autoTrack);
        clv_setting_heartRate_frequency = (ListViewItem) findViewById(R.id.clv_setting_heartRate_frequency);
        clv_setting_heartRate_rangeAlert = (ListViewItem) findViewById(R.id.clv_setting_heartRate_rangeAlert);
        clv_setting_heartRate_lowLimit = (ListViewItem) findViewById(R.id.clv_setting_heartRate_lowLimit);
        clv_setting_heartRate_hightLimit = (ListViewItem) findViewById(R.id.clv_setting_heartRate_hightLimit);

    }

    /**
     * 初始化各种数据
     * @see {@link SpConfig}
     */

    private void initData() {



        // Cached values are shown at once so the page is filled before any device reply arrives. A
        // later reply in onBluetoothSuccessCallBack replaces them.
        currentHRAutoTrack = (Boolean) SpConfig.getValue("heartrate_auto_track", 4);

        currentHRFrequency = (Integer) SpConfig.getValue("heartrate_frequency", 2);

        currentHRRangeAlert = (Boolean) SpConfig.getValue("heartrate_range_alert", 4);

        currentHRMin = (Integer) SpConfig.getValue("heartrate_min", 2);

        currentHRMax = (Integer) SpConfig.getValue("heartrate_max", 2);
        LogUtil.info(TAG, "本地的最小心率值 : " + currentHRMin + " 本次的最大心率值 : " + currentHRMax);
        setView();
        // Both requests are given this page, and any reply that lands in
        // onBluetoothSuccessCallBack overwrites the cached values drawn just above.
        DeviceCommander.getInstance().requestSportSummary(this);//设备
        DeviceCommander.getInstance().requestSleepSettings(this);

    }

    /**
     * 实现父类BaseUI的方法，给listViewItem设置监听
     */
    @Override
    public void setListener() {


        // The switch rows get their tag through setToggleButtonIdByTag and the plain rows through
        // setTag. onClick only reacts to Integer tags, so both routes have to yield the
        // HEARTRATE_* values.
        clv_setting_heartRate_autoTrack.setToggleButtonIdByTag(HEARTRATE_AUTOTRACK).setOnClickListener(this);//测量
        clv_setting_heartRate_frequency.setTag(HEARTRATE_FREQUENCY);
        clv_setting_heartRate_frequency.setOnClickListener(this);//频次
        clv_setting_heartRate_rangeAlert.setToggleButtonIdByTag(HEARTRATE_RANGEALERT).setOnClickListener(this);//报警提示
        clv_setting_heartRate_lowLimit.setTag(HEARTRATE_LOWLIMIT);//最低
        clv_setting_heartRate_hightLimit.setTag(HEARTRATE_HIGHTLIMIT);//最高
        clv_setting_heartRate_lowLimit.setOnClickListener(this);
        clv_setting_heartRate_hightLimit.setOnClickListener(this);
    }

    /**
     * 实现View.OnClickListener接口的方法，根据listViewItem的tag，实现不同的事件
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Views without an Integer tag fall to the else branch and only log. A tag that is an
        // Integer but matches none of the five cases is ignored.
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
            switch ((Integer) tag) {
                case HEARTRATE_AUTOTRACK://测量
                    LogUtil.info(TAG, "心率:自动跟踪");
                    // The switch's checked state is read back after the click, and setView then
                    // shows or hides the frequency row that depends on it.
                    currentHRAutoTrack = clv_setting_heartRate_autoTrack.getSwitchChecked();
                    setView();
                    break;
                case HEARTRATE_FREQUENCY:
                    LogUtil.info(TAG, "心率:频次");
                    showHeartRateFrequencyWheel();
                    break;
                case HEARTRATE_RANGEALERT://报警范围
                    LogUtil.info(TAG, "心率:报警范围");
                    currentHRRangeAlert = clv_setting_heartRate_rangeAlert.getSwitchChecked();
                    setView();
                    break;
                case HEARTRATE_LOWLIMIT:
                    LogUtil.info(TAG, "心率:最小值报警");
                    showHeartRateMinWheel();
                    break;
                case HEARTRATE_HIGHTLIMIT:
                    LogUtil.info(TAG, "心率:最大值报警");
                    showHeartRateMaxWheel();
                    break;
            }
        } else {
            LogUtil.print(SettingNotificationsUI.class, "tag为null或tag不为整数...!!!", 0);
        }
    }

    @Override
    public void goBack() {
        // Unsent edits are not kept, because the next onResume reloads the fields from SpConfig
        // and asks the device again.
        UiManager.getInstance().navigateTo(SettingUI.class);
    }

    @Override
    public void goSave(TextView tv_title_save, TextView tv_title) {


        // Without a ready Bluetooth link nothing is sent and no progress dialog is opened, so no
        // callback has a dialog to dismiss.
        if (!BluetoothUtil.getInstance().isReady()) {
            Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
        // Auto tracking off is encoded as interval 0, and the subtype 112 reply branch decodes 0
        // back to tracking off. For example, tracking on at 10 min sends 10, while tracking off
        // sends 0 whatever interval is chosen.
        DeviceCommander.getInstance().setDeviceFlag(this, currentHRAutoTrack ? currentHRFrequency : 0);
        // The limits command takes max before min. The range-alert flag is sent with them even
        // when the limit rows are hidden.
        DeviceCommander.getInstance().setDeviceSettings(this, currentHRMax, currentHRMin, currentHRRangeAlert);
    }


    @Override
    public void onResume() {
        initData();
    }

    /**
     * 根据当前变量设置界面显示。
     */
    final void setView() {
        // Visibility follows the switches: the frequency row shows only with auto tracking on, and
        // the two limit rows only with the range alert on. The right-hand texts are refreshed even
        // for hidden rows.
        clv_setting_heartRate_autoTrack.setSwitchViewAndChecked(true, currentHRAutoTrack);//测量
        clv_setting_heartRate_frequency.setVisibility(currentHRAutoTrack ? View.VISIBLE : View.GONE);//频次
        clv_setting_heartRate_rangeAlert.setSwitchViewAndChecked(true, currentHRRangeAlert);//报警范围
        clv_setting_heartRate_lowLimit.setVisibility(currentHRRangeAlert ? View.VISIBLE : View.GONE);//最低值
        clv_setting_heartRate_hightLimit.setVisibility(currentHRRangeAlert ? View.VISIBLE : View.GONE);//最高值
        clv_setting_heartRate_frequency.setTextRightView(true, currentHRFrequency + " min");
        clv_setting_heartRate_lowLimit.setTextRightView(true, currentHRMin + " bpm");
        clv_setting_heartRate_hightLimit.setTextRightView(true, currentHRMax + " bpm");
    }

    private void showHeartRateFrequencyWheel() {
        // The frequency wheel is built once and then reused, so its starting index is computed
        // only on the first open. When no option string equals the current interval, the wheel
        // starts at index 0.
        if (heartRateFrequencyWheel == null) {
            int currentIndex = 0;
            for (int i = 0; i < DeviceHelper.intervalOptions.length; i++) {
                LogUtil.info(TAG, " " + DeviceHelper.intervalOptions[i] + " " + currentHRFrequency);
                // Options are compared as strings, so an interval of 5 matches only an entry
                // written exactly "5".
                if (DeviceHelper.intervalOptions[i].equals((currentHRFrequency + ""))) {
                    currentIndex = i;
                    break;
                }
            }
            LogUtil.info(TAG, "index : " + currentIndex);
            heartRateFrequencyWheel = new TextWheelPopup(context, DeviceHelper.intervalOptions, 8, currentIndex,
                    new TextWheelPopup.OnTextSelectListener() {

                        @Override
                        public void callBack(int index) {
                            // The chosen option string is parsed back to minutes. This requires
                            // every entry in intervalOptions to be a plain integer.
                            currentHRFrequency = Integer.parseInt(DeviceHelper.intervalOptions[index]);
                            setView();
                        }
                    });
        }
        heartRateFrequencyWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void showHeartRateMinWheel() {
        // Unlike the frequency wheel, the min and max wheels are dismissed and rebuilt on every
        // open, so each starts at the current value.
        if(heartRateMinWheel != null){
        	heartRateMinWheel.dismiss();
        	heartRateMinWheel = null;
        }
        // Wheel index and bpm differ by a fixed 30. A minimum of 50 opens at index 20, and picking
        // index 20 gives back 50.
        int currentIndex = currentHRMin - 30;

        heartRateMinWheel = new TextWheelPopup(context, DeviceHelper.ageOptions, 8, currentIndex,
                new TextWheelPopup.OnTextSelectListener() {

                    @Override
                    public void callBack(int index) {
                        // A minimum equal to or above the current maximum is refused with a toast
                        // and leaves currentHRMin unchanged. For example, with max 180, index 150
                        // (180 bpm) is rejected and index 149 (179 bpm) is accepted.
                        if (index + 30 >= currentHRMax) {
                            Toast.makeText(context, R.string.s_setting_heart_rate_min_over_max, Toast.LENGTH_SHORT).show();
                        } else {
                            currentHRMin = index + 30;
                            setView();
                        }
                    }
                });

        heartRateMinWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void showHeartRateMaxWheel() {
        if(heartRateMaxWheel != null){
        	heartRateMaxWheel.dismiss();
        	heartRateMaxWheel = null;
        }
        // Here the offset is 31: a maximum of 180 opens at index 149, and index i yields i + 31
        // bpm.
        int currentIndex = currentHRMax - 31;
        heartRateMaxWheel = new TextWheelPopup(context, DeviceHelper.heightOptions, 8, currentIndex,
                new TextWheelPopup.OnTextSelectListener() {

                    @Override
                    public void callBack(int index) {
                        // A maximum equal to or below the current minimum is refused. With min 50,
                        // index 19 (50 bpm) is rejected and index 20 (51 bpm) is accepted.
                        if (index + 31 <= currentHRMin) {
                            Toast.makeText(context, R.string.s_setting_heart_rate_min_over_max, Toast.LENGTH_SHORT).show();
                        } else {
                            currentHRMax = index + 31;
                            setView();
                        }
                    }
                });

        heartRateMaxWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 实现父类BaseUI的方法，请求设备成功后回调该方法并获取数据。
     * @param obj
     * @see {@link PedometerCommand}{@link DeviceState}
     */
    @Override
    public void onBluetoothSuccessCallBack(Object obj) {
        // The progress dialog from goSave is closed on every success reply, including replies to
        // the requests sent from initData.
        DialogHelper.dismissDialogs();
        if (obj instanceof PedometerCommand) {
            PedometerCommand command = (PedometerCommand) obj;
            byte cmdType = command.getCmdType();
            byte subCmdType = command.getCmdSubType();
            // Only command types 92 and 93 are handled. Within each, subtype 112 loads values from
            // DeviceState and subtype 113 only shows a success toast; in every case the current
            // fields are then stored and redrawn.
            if (cmdType == 92) {
                if (subCmdType == 112) {
                    // The device reports one interval, with 0 meaning tracking off, and in that
                    // case the shown interval falls back to 5. For example, 0 gives off with 5
                    // min, and 15 gives on with 15 min.
                    int threfrency = DeviceState.heartRateFrequency;
                    currentHRAutoTrack = threfrency != 0;
                    currentHRFrequency = threfrency == 0 ? 5 : threfrency;
                } else if (subCmdType == 113) {
                    Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                }
                LogUtil.info(TAG, "currentHRAutoTrack : " + (currentHRAutoTrack ? "true" : "false") + " currentHRFrequency : " + currentHRFrequency);
                // After a subtype 113 reply the fields are unchanged, so this stores the values
                // goSave just sent as the new cache.
                SpConfig.putValue("heartrate_auto_track", currentHRAutoTrack);
                SpConfig.putValue("heartrate_frequency", currentHRFrequency);
                setView();
            } else if (cmdType == 93) {
                if (subCmdType == 112) {

                    // The limits and the alert flag are read from DeviceState, not from the
                    // command object.
                    currentHRMin = DeviceState.heartRateMin;
                    currentHRMax = DeviceState.heartRateMax;
                    currentHRRangeAlert = DeviceState.heartRateRangeAlert;
                } else if (subCmdType == 113) {
                    Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                }
                LogUtil.info(TAG, "currentHRMin : " + currentHRMin + " currentHRMax : " + currentHRMax + " currentHRRangeAlert : " + (currentHRRangeAlert ? "true" : "false"));
                //范围报警

                SpConfig.putValue("heartrate_range_alert", currentHRRangeAlert);

                // A device pair of 0 and 220 is replaced before caching: max becomes 180 here, and
                // min becomes 50 on the next line. For example, 0/220 becomes 50/180, while 0/150
                // becomes 50/150.
                if(currentHRMin==0&&currentHRMax==220){
                    currentHRMax=180;
                }

                currentHRMin = currentHRMin == 0 ? 50 : currentHRMin;


                // The limits are stored only after the replacement, so this path never writes a
                // minimum of 0 to SpConfig.
                SpConfig.putValue("heartrate_min", currentHRMin);
                SpConfig.putValue("heartrate_max", currentHRMax);
                setView();
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object obj) {
    	// Any failed command closes the progress dialog and shows a generic failure toast. The
    	// fields keep their edited values, so goSave can be tried again.
    	DialogHelper.dismissDialogs();
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
    }
}
