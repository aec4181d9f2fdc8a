/*
 * Lets the user enter one past sleep period as a bed time and a wake time, each on today or
 * yesterday, and uploads it. Each onResume runs initData, which resets the defaults and the dates
 * and then draws them with showTime. Tapping a row sets isChgBedTime and opens a time wheel. The
 * wheel's callback rejects future times and writes the bed or wake fields. goSave checks the
 * length and the network, builds SleepData markers, picks the record date with getAddSleepDate and
 * passes the result and mHandler to SleepSyncManager.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.HttpRequestManager;
import cn.torromex.appscomm.pedometer.account.SleepSyncManager;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.model.SleepData;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;
import cn.torromex.appscomm.pedometer.widget.TimeWheelPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * **************************************************<br/>
 * @Description 添加睡眠<br/>
 * **************************************************<br/>
 */
public class ActivitySleepDetailAddSleepUI extends BaseUI {

    static final Class TAG = ActivitySleepDetailAddSleepUI.class ;
    /** 床上时间是否在今天 */
    boolean isBedTimeToday = false;
    /**
     * Bed hour and minute, reset to 22:00 in every initData and replaced only through the time
     * wheel callback.
     */
    int bedTimeHour;
    int bedTimeMin;
    /** 起床时间是否在今天 */
    boolean isAwakeTimeToday = true;
    /**
     * Wake hour and minute, reset to 07:30 (or to the current time when earlier) in every
     * initData.
     */
    int awakeTimeHour;
    int awakeTimeMin;
    /** 是否是修改就寝时间 */
    boolean isChgBedTime = true;

    /**
     * Dates as year-MM-dd (month and day zero-padded), fixed when initData runs, so a page left
     * open past midnight keeps the old dates until it resumes again.
     */
    String strToday;
    String strYesterday;

    /**
     * At most one wheel is kept: showTimeWheel dismisses the previous one before building a new
     * one.
     */
    private TimeWheelPopup timeWheel;

    private RelativeLayout rl_activity_detail_add_sleep_bed_time;
    private TextView tv_activity_detail_add_sleep_bed_time;
    private RelativeLayout rl_activity_detail_add_sleep_awake_time;
    private TextView tv_activity_detail_add_sleep_awake_time;

    public ActivitySleepDetailAddSleepUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.ACTIVITY_DETAIL_ADD_SLEEP;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_activity_detail_add_sleep, null);

        rl_activity_detail_add_sleep_bed_time = (RelativeLayout)findViewById(R.id.rl_activity_detail_add_sleep_bed_time);
        rl_activity_detail_add_sleep_awake_time = (RelativeLayout)findViewById(R.id.rl_activity_detail_add_sleep_awake_time);

        tv_activity_detail_add_sleep_bed_time = (TextView) findViewById(R.id.tv_activity_detail_add_sleep_bed_time);
        tv_activity_detail_add_sleep_awake_time = (TextView) findViewById(R.id.tv_activity_detail_add_sleep_awake_time);
    }

    /**
     * Runs on every onResume: the handler is created only once, but all selections are reset to
     * defaults each time, so earlier picks are lost.
     */
    private void initData() {

        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // 11 marks success: the progress dialog closes, a toast shows and the app
                        // goes back to ActivityUI.
                        case 11:
                            DialogHelper.dismissDialogs();
                            Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                            UiManager.getInstance().navigateTo(ActivityUI.class);
                            break;
                        // 12 marks failure: the dialog closes and the user stays on this page with
                        // the selected times kept.
                        case 12:
                            DialogHelper.dismissDialogs();
                            Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                            break;
                        // goSave sends 13 itself just before the upload, to show the progress
                        // dialog.
                        case 13:
                            DialogHelper.showProgressDialog(context, context.getString(R.string.s_public_connect));
                            break;
                    }
                }
            };
        }

        Calendar cal = Calendar.getInstance();
        Calendar calYesterday = Calendar.getInstance();
        // Adding -1 to DAY_OF_YEAR rolls over month and year ends, e.g. January 1 gives December
        // 31 of the previous year.
        calYesterday.add(Calendar.DAY_OF_YEAR, -1);
        strToday = cal.get(Calendar.YEAR) + "-" + DateUtils.formatTwoDigits(cal.get(Calendar.MONTH) + 1) + "-"
                + DateUtils.formatTwoDigits(cal.get(Calendar.DAY_OF_MONTH));
        strYesterday = calYesterday.get(Calendar.YEAR) + "-" + DateUtils.formatTwoDigits(calYesterday.get(Calendar.MONTH) + 1) + "-"
                + DateUtils.formatTwoDigits(calYesterday.get(Calendar.DAY_OF_MONTH));

        // Defaults: bed yesterday 22:00, wake today 07:30.
        isBedTimeToday = false;
        bedTimeHour = 22; bedTimeMin = 0;
        isAwakeTimeToday = true;
        awakeTimeHour = 7; awakeTimeMin = 30;

        // Current time as four zero-padded digits, e.g. 06:15 gives "0615", so string order
        // matches time order.
        String strNowTime = DateUtils.formatTwoDigits(cal.get(Calendar.HOUR_OF_DAY))
                + DateUtils.formatTwoDigits(cal.get(Calendar.MINUTE));

        // Before 07:30 the default wake time would lie in the future, so it becomes now, e.g.
        // "0615" gives wake today 06:15; from 07:30 on it stays 07:30.
        if (strNowTime.compareTo("0730") < 0) {
            awakeTimeHour = cal.get(Calendar.HOUR_OF_DAY);
            awakeTimeMin = cal.get(Calendar.MINUTE);
        }

        showTime();
    }

    @Override
    public void setListener() {
        rl_activity_detail_add_sleep_bed_time.setOnClickListener(this);
        rl_activity_detail_add_sleep_awake_time.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_activity_detail_add_sleep_bed_time :
                isChgBedTime = true;
                // The wheel takes 1 for today and 0 for yesterday, plus the current hour and
                // minute of the chosen pair.
                showTimeWheel(isBedTimeToday ? 1 : 0, bedTimeHour, bedTimeMin);
                LogUtil.info(TAG, "睡眠时间");
                break;
            case R.id.rl_activity_detail_add_sleep_awake_time :
                isChgBedTime = false;
                showTimeWheel(isAwakeTimeToday ? 1 : 0, awakeTimeHour, awakeTimeMin);
                LogUtil.info(TAG, "起床时间");
                break;
        }
    }

    @Override
    public void goBack() {
        UiManager.getInstance().navigateTo(ActivitySleepDetailSleepDayUI.class);
    }

    @Override
    public void goSave(TextView view_data, TextView view_day) {

        int bedTimeToAwake = 0;
        // Both times become minutes, and today adds 1440. E.g. bed yesterday 22:00 = 1320 and wake
        // today 07:30 = 450 + 1440 = 1890, so the length is 570 minutes.
        bedTimeToAwake = bedTimeHour * 60 + bedTimeMin + (isBedTimeToday ? 24*60 : 0);
        bedTimeToAwake = (awakeTimeHour * 60 + awakeTimeMin + (isAwakeTimeToday ? 24 * 60 : 0)) - bedTimeToAwake;

        // Rejects anything under 10 minutes, including zero and negative lengths where the wake
        // time is at or before the bed time.
        if (bedTimeToAwake < 10) {
            Toast.makeText(context, R.string.s_activity_detail_add_sleep_less_than_10_min, Toast.LENGTH_SHORT).show();
            return;
        }

        // Without a network nothing is built or uploaded and a failure toast shows.
        if (!HttpRequestManager.getInstance().isNetworkAvailable()) {
            Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Builds full timestamps as "yyyy-MM-dd HH:mm:00" on today's or yesterday's date.
        String strSelectBedTime = (isBedTimeToday ? strToday : strYesterday) + " "
                + DateUtils.formatTwoDigits(bedTimeHour) + ":" + DateUtils.formatTwoDigits(bedTimeMin) + ":00";
        String strSelectAwakeTime = (isAwakeTimeToday ? strToday : strYesterday) + " "
                + DateUtils.formatTwoDigits(awakeTimeHour) + ":" + DateUtils.formatTwoDigits(awakeTimeMin) + ":00";

        // Dividing by 1000 turns the parsed milliseconds into the seconds carried by the SleepData
        // entries.
        long lngSelectBedTime = DateUtils.parseDate(strSelectBedTime, 1) / 1000L;
        long lngSelectAwakeTime = DateUtils.parseDate(strSelectAwakeTime, 1) / 1000L;

        LogUtil.info(TAG, "今天的时间:" + strSelectAwakeTime + "(时间戳:" + lngSelectAwakeTime + ") 昨天的时间:" + strSelectBedTime + "(时间戳:" + lngSelectBedTime + ")");

        // Three entries: 0x10 and 0x00 both at the bed time, and 0x11 at the wake time.
        // insertBoundaries then replaces the list, and parseSleepSegments turns it into the upload
        // list.
        List<SleepData> insertList = new ArrayList<SleepData>();
        //sleep start
        insertList.add(new SleepData(0x10, lngSelectBedTime));
        insertList.add(new SleepData(0x00, lngSelectBedTime));
        //sleep stop
        insertList.add(new SleepData(0x11, lngSelectAwakeTime));
        //调整数据
        insertList = SleepData.insertBoundaries(insertList);
        List<SleepData> uploadList = SleepData.parseSleepSegments(insertList);

        // Shows the progress dialog before the upload call, through the handler's case 13.
        mHandler.sendEmptyMessage(13);
        // The calendar day the new sleep is filed under, which can differ from the bed date.
        String selectDay = getAddSleepDate(lngSelectAwakeTime);

        LogUtil.info(TAG, "最终添加睡眠的日期:" + selectDay);
        // mHandler is passed so that the success and failure cases 11 and 12 can close the dialog.
        SleepSyncManager.getInstance().uploadNewSleep(uploadList, selectDay, mHandler);
    }

    @Override
    public void onResume() {
        initData();
    }


    /** 显示睡眠和起床时间 */
    final void showTime() {

        // Each label reads as the localized today or yesterday word, then hour, h unit, minute and
        // min unit, e.g. yesterday 22 h 00 min.
        StringBuilder sbBedTime = new StringBuilder();
        sbBedTime.append(isBedTimeToday ? context.getString(R.string.s_activity_detail_add_sleep_today)
                : context.getString(R.string.s_activity_detail_add_sleep_yesterday))
                .append(" ").append(DateUtils.formatTwoDigits(bedTimeHour)).append(" ")
                .append(context.getString(R.string.s_activity_detail_unit_h))
                .append(" ").append(DateUtils.formatTwoDigits(bedTimeMin)).append(" ")
                .append(context.getString(R.string.s_activity_detail_unit_min));
        tv_activity_detail_add_sleep_bed_time.setText(sbBedTime.toString());

        StringBuilder sbAwakeTime = new StringBuilder();
        sbAwakeTime.append(isAwakeTimeToday ? context.getString(R.string.s_activity_detail_add_sleep_today)
                : context.getString(R.string.s_activity_detail_add_sleep_yesterday))
                .append(" ").append(DateUtils.formatTwoDigits(awakeTimeHour)).append(" ")
                .append(context.getString(R.string.s_activity_detail_unit_h))
                .append(" ").append(DateUtils.formatTwoDigits(awakeTimeMin)).append(" ")
                .append(context.getString(R.string.s_activity_detail_unit_min));
        tv_activity_detail_add_sleep_awake_time.setText(sbAwakeTime.toString());
    }

    /**
     * 点击调用选择日期弹窗
     *
     * @param day
     *            是否为今天 (1 今天, 0 昨天)
     * @param hour
     *            小时数
     * @param minute
     *            分钟数
     */
    private void showTimeWheel(int day, int hour, int minute) {

        if (timeWheel != null) {
            timeWheel.dismiss();
            timeWheel = null;
        }
        // The callback gets day (nonzero meaning today), hour and minute.
        timeWheel = new TimeWheelPopup(context, 6, day, hour, minute,
                new TimeWheelPopup.TimeWheelCallback() {
                    @Override
                    public void callBack(int day, int hour, int minute) {
                        // 用户不能 设一个 未来的时间
                        String strSelectTime = (day != 0 ? strToday : strYesterday) + " "
                                + DateUtils.formatTwoDigits(hour) + ":" + DateUtils.formatTwoDigits(minute);
                        String strNowTime = DateUtils.formatDate(System.currentTimeMillis(), 23);
                        LogUtil.info(TAG, "设置的时间:" + strSelectTime + " 现在时间:" + strNowTime);
                        if (strSelectTime.compareTo(strNowTime) > 0) {
                            Toast.makeText(context, R.string.s_activity_detail_add_sleep_time_error,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // isChgBedTime, set when the row was tapped, decides whether the bed pair
                        // or the wake pair changes.
                        if (isChgBedTime) {
                            isBedTimeToday = day != 0;
                            bedTimeHour = hour;
                            bedTimeMin = minute;
                        } else {
                            isAwakeTimeToday = day != 0;
                            awakeTimeHour = hour;
                            awakeTimeMin = minute;
                        }

                        showTime();
                    }
                });
        // Shown at the bottom, centred, over UiManager's root layout.
        timeWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Returns today when the wake time is on today. Otherwise it scans today's stored records.
     * Each record's detail is split on "," into items and each item on "&", and the first field
     * gives a time in seconds. If the wake time is at or after any of these times, the sleep goes
     * under today, otherwise under yesterday. E.g. wake yesterday 23:50 and a today record item at
     * yesterday 23:40 gives today.
     */
    private String getAddSleepDate(long lngSelectAwakeTime) {

        if (isAwakeTimeToday) {
            return strToday;
        }

        List<SleepData> compareList = SleepDao.getInstance().querySleepRecords(strToday);
        for (SleepData sleepData : compareList) {

            String[] strings = sleepData.detail.split(",");
            for (String record : strings) {
                String[] sleepItem = record.split("&");
                // DateUtils format 14 parses the item's first field, and dividing by 1000 makes it
                // comparable with the seconds value passed in.
                long record_time = DateUtils.parseDate(sleepItem[0], 14) / 1000L;
                LogUtil.info(TAG, "添加的时间戳 : " + lngSelectAwakeTime + " 查找的时间戳 : " + record_time);
                if (lngSelectAwakeTime >= record_time) {
                    LogUtil.info(TAG, "起床时间在今天...");
                    return strToday;
                }
            }
        }

        LogUtil.info(TAG, "起床时间在昨天...");
        return strYesterday;
    }

}
