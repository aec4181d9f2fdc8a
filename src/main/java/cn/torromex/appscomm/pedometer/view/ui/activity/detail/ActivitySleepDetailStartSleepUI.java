/*
 * Shows a running sleep clock and sends start-sleep and wake-up requests to the device. Each
 * onResume shows zero unless the timer is already running, shows a progress dialog, sets
 * isSleepFlag true and calls requestSleepDetail. Tapping the wake label sets the flag false and
 * calls requestSleepSummary instead. When a command reply of type -112 succeeds, the flag decides
 * the next step: start the minute timer, or stop it, reset timecount and open the sleep day
 * screen. The handler, timerRunnable, timecount and isTimerRunnableRun carry this state from one
 * step to the next.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

/**
 * 活动详情，开始睡眠界面
 */

public class ActivitySleepDetailStartSleepUI extends BaseUI {

    private static final Class TAG = ActivitySleepDetailStartSleepUI.class;

    /**
     * 已睡眠时间
     */
    TextView tv_activity_detail_start_sleep_time;

    /**
     * 点击醒来
     */
    private TextView tv_activity_detail_start_sleep_awake;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this screen; timerRunnable is both posted and removed through it.
     */
    Handler handler = new Handler();
    /**
     * Set true on the first tick and cleared only in the wake-up branch of the success callback;
     * it keeps a second timer from being posted and keeps initData from overwriting the shown time
     * with zero.
     */
    boolean isTimerRunnableRun = false;

    /**
     * 自增的时间（分钟）
     */
    int timecount;

    /**
     * 睡眠标志:为true时，发送开始睡眠的指令；反之，在发送醒来的指令时
     */
    private boolean isSleepFlag;

    /**
     * 开始睡眠或者正在计时得时候，时间每分钟累加
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            isTimerRunnableRun = true;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // timecount is read before the increment below, so the first tick shows 0 h 0
                    // min and the label trails the counter by one; for example timecount 135 gives
                    // h 2 and min 15.
                    int h = timecount / 60;
                    int min = timecount % 60;
                    tv_activity_detail_start_sleep_time.setText(h + " " + context.getString(R.string.s_activity_detail_unit_h) + " " + min + " " + context.getString(R.string.s_activity_detail_unit_min));
                }
            });
            timecount++;
            // Reposts itself every 60000 ms, so the count keeps rising until removeCallbacks runs
            // in the wake-up branch.
            handler.postDelayed(timerRunnable, 1000 * 60);
        }
    };

    public ActivitySleepDetailStartSleepUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.ACTIVITY_DETAIL_START_SLEEP;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_activity_detail_start_sleep, null);
        tv_activity_detail_start_sleep_awake = (TextView) findViewById(R.id.tv_activity_detail_start_sleep_awake);
        tv_activity_detail_start_sleep_time = (TextView) findViewById(R.id.tv_activity_detail_start_sleep_time);
    }

    private void initData() {
        LogUtil.info(TAG, "开始睡眠");

        if (!isTimerRunnableRun) {
            tv_activity_detail_start_sleep_time.setText("0 " + context.getString(R.string.s_activity_detail_unit_h) + " " + 0 + " " + context.getString(R.string.s_activity_detail_unit_min));
        }

        DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
        // The flag is set before the request so that the success callback treats the reply as a
        // start and not as a wake-up.
        isSleepFlag = true;
        DeviceCommander.getInstance().requestSleepDetail(this);
    }

    @Override
    public void setListener() {
        tv_activity_detail_start_sleep_awake.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_activity_detail_start_sleep_awake:
                DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
                // Clearing the flag first sends the reply to the stop branch of the success
                // callback.
                isSleepFlag = false;
                DeviceCommander.getInstance().requestSleepSummary(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void goBack() {
        // Leaves timerRunnable posted, so the count keeps rising and isTimerRunnableRun stays true
        // if this screen is shown again.
        UiManager.getInstance().showUI(ActivitySleepDetailSleepDayUI.class, null);
    }

    @Override
    public void onResume() {
        initData();
    }

    @Override
    public void onBluetoothSuccessCallBack(Object arg) {
        DialogHelper.dismissDialogs();
        // The dialog is closed and the toast shown for any argument; only a PedometerCommand of
        // type -112 changes the timer.
        Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();

        // 开始睡眠/醒来指令的应答
        if (arg instanceof PedometerCommand && ((PedometerCommand) arg).getCmdType() == -112) {
            if(isSleepFlag){
                if(!isTimerRunnableRun){
                    // The first tick comes after one second and then every minute; the guard stops
                    // a repeated start reply from adding a second chain.
                    handler.postDelayed(timerRunnable,1000);
                }
            }else{
                // Removing the callback, clearing the flag and zeroing timecount together let the
                // next start begin again from 0 h 0 min.
                handler.removeCallbacks(timerRunnable);
                isTimerRunnableRun = false;
                timecount = 0;
                UiManager.getInstance().showUI(ActivitySleepDetailSleepDayUI.class, null);
            }
        }


    }

    @Override
    public void onBluetoothFailedCallBack(Object arg) {
        // isSleepFlag and the timer are left as they were, so a failed wake-up leaves the clock
        // running.
        DialogHelper.dismissDialogs();
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
    }
}
