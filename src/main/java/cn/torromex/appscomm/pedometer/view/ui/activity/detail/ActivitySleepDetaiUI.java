/*
 * Shows one day of sleep detail: the calendar field holds the displayed day, and the previous and
 * next arrows and a date-wheel popup move it. After each move, setDayView relabels the header and
 * getSleepDayByDB rebuilds the day. getSleepDayByDB resets the static totals, sums every SleepData
 * record for that date into them and collects each record's comma-split detail entries. It then
 * posts message 8, and the handler pushes the entries to the chart and fills the text views in
 * setIconView. The totals and chart data are static, so every instance of this class reads and
 * overwrites the same values.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.CloudSyncHelper;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.model.SleepData;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ActivityDetailSleepDayDataChart;
import cn.torromex.appscomm.pedometer.view.ui.custom.SleepDetailDayBottomIcon;
import cn.torromex.appscomm.pedometer.widget.BirthdayWheelPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 睡眠详细信息页面
 */
public class ActivitySleepDetaiUI extends BaseUI {
    /**
     * Class object passed as the tag to every LogUtil.info call here.
     */
    static final Class TAG = ActivitySleepDetaiUI.class;

    protected LinearLayout ll_activity_detail_date_pre;//日期选择 向前
    protected TextView tv_activity_detail_date_type;//日期文本
    protected TextView tv_activity_detail_date_text;//日期文本
    protected LinearLayout ll_activity_detail_date_next;//日期选择 向后
    protected LinearLayout ll_activity_detail_date_icon;//日期选择 控件
    protected RelativeLayout rl_activity_detail_sport_data_view;

    //导航点击
    protected ImageView iv_activity_detail_sport_type_icon;
    protected TextView tv_activity_detail_sport_total_value;
    protected TextView tv_activity_detail_sport_type_text;
    protected TextView tv_activity_detail_sport_goal;//目标完成
    protected TextView tv_activity_detail_bedtime;
    protected TextView tv_activity_detail_awaketime;

    protected SleepDetailDayBottomIcon sdbi_activity_detail_sleep_day_light_sleep_icon;//浅睡
    protected SleepDetailDayBottomIcon sdbi_activity_detail_sleep_day_deep_sleep_icon;//深睡
    protected SleepDetailDayBottomIcon sdbi_activity_detail_sleep_day_awake_for_icon;//觉醒 分钟
    protected SleepDetailDayBottomIcon sdbi_activity_detail_sleep_day_total_sleep_icon;//总睡眠 分钟
    protected SleepDetailDayBottomIcon sdbi_activity_detail_sleep_day_fell_asleep_in_icon;//到睡眠 分钟
    protected SleepDetailDayBottomIcon sdbi_activity_detail_sleep_day_awake_icon;//醒来 次


    /**
     * Mutated in place by all three date actions and read by setDayView and getSleepDayByDB, so it
     * must be non-null before any of them runs.
     */
    protected Calendar calendar;//当前显示的日期

    protected LinearLayout ll_activity_detail_sleep_day_chart;//睡眠详细chart
    protected ActivityDetailSleepDayDataChart detailChart;

    private BirthdayWheelPopup dayWheel;

    /**
     * One list per SleepData record of that record's detail entries, split on commas; it is
     * cleared and refilled by getSleepDayByDB and handed to the chart.
     */
    protected static List<List<String>> sleepDatass = new ArrayList<>();
    /**
     * Day totals summed over every record by getSleepDayByDB. setIconView treats light and deep as
     * minutes, splitting their sum with /60 and %60. awakeTimes is the sum of the records' quality
     * field.
     */
    public static int lightSleep;
    public static int deepSleep;
    public static int awakeSleep;
    public static int totalSleep;
    public static int awakeTimes;
    /**
     * Earliest and latest entry time strings picked by getBedTimeAndAwakeTime; both are empty when
     * the day has no entries.
     */
    public static String bedtimeSleep;
    public static String awaketimeSleep;

    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, so the chart and
     * text updates run there, after the posting call has returned.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DialogHelper.dismissDialogs();
            switch (msg.what) {
                // Message 8 is the only one acted on, and getSleepDayByDB sends it after every
                // load, including an empty one. In that case the chart gets an empty list and the
                // views show zeros.
                case 8:
                    if (detailChart != null) {
                        detailChart.setData(sleepDatass);
                    }
                    setIconView();
                    break;
                default:
                    break;
            }
        }
    };

    public ActivitySleepDetaiUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return null;
    }

    @Override
    public void init() {
        // Inflates ui_activity_detail into middle; every view bound below comes from this layout's
        // ids.
        middle = (ViewGroup) View.inflate(context, R.layout.ui_activity_detail, null);

        /** 日期选择 */
        ll_activity_detail_date_pre = (LinearLayout) findViewById(R.id.ll_activity_detail_date_pre);
        tv_activity_detail_date_type = (TextView) findViewById(R.id.tv_activity_detail_date_type);
        tv_activity_detail_date_text = (TextView) findViewById(R.id.tv_activity_detail_date_text);
        ll_activity_detail_date_next = (LinearLayout) findViewById(R.id.ll_activity_detail_date_next);
        ll_activity_detail_date_icon = (LinearLayout) findViewById(R.id.ll_activity_detail_date_icon);
        /** 导航点击 */
        rl_activity_detail_sport_data_view = (RelativeLayout) findViewById(R.id.rl_activity_detail_sport_data_view);
        iv_activity_detail_sport_type_icon = (ImageView) findViewById(R.id.iv_activity_detail_sport_type_icon);
        tv_activity_detail_sport_total_value = (TextView) findViewById(R.id.tv_activity_detail_sport_total_value);
        tv_activity_detail_sport_type_text = (TextView) findViewById(R.id.tv_activity_detail_sport_type_text);
        tv_activity_detail_sport_goal = (TextView) findViewById(R.id.tv_activity_detail_sport_goal);
        tv_activity_detail_bedtime = (TextView) findViewById(R.id.tv_activity_detail_bedtime);
        tv_activity_detail_awaketime = (TextView) findViewById(R.id.tv_activity_detail_awaketime);
        /** 睡眠icon*/
        sdbi_activity_detail_sleep_day_light_sleep_icon = (SleepDetailDayBottomIcon) findViewById(R.id.sdbi_activity_detail_sleep_day_light_sleep_icon);
        sdbi_activity_detail_sleep_day_deep_sleep_icon = (SleepDetailDayBottomIcon) findViewById(R.id.sdbi_activity_detail_sleep_day_deep_sleep_icon);
        sdbi_activity_detail_sleep_day_awake_for_icon = (SleepDetailDayBottomIcon) findViewById(R.id.sdbi_activity_detail_sleep_day_awake_for_icon);
        sdbi_activity_detail_sleep_day_total_sleep_icon = (SleepDetailDayBottomIcon) findViewById(R.id.sdbi_activity_detail_sleep_day_total_sleep_icon);
        sdbi_activity_detail_sleep_day_fell_asleep_in_icon = (SleepDetailDayBottomIcon) findViewById(R.id.sdbi_activity_detail_sleep_day_fell_asleep_in_icon);
        sdbi_activity_detail_sleep_day_awake_icon = (SleepDetailDayBottomIcon) findViewById(R.id.sdbi_activity_detail_sleep_day_awake_icon);

        /** 睡眠chart*/
        ll_activity_detail_sleep_day_chart = (LinearLayout) findViewById(R.id.ll_activity_detail_sleep_day_chart);
    }

    @Override
    public void setListener() {
        /** 日期选择 */
        ll_activity_detail_date_pre.setOnClickListener(this);
        ll_activity_detail_date_next.setOnClickListener(this);
        ll_activity_detail_date_icon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_activity_detail_date_pre:
                onClickDatePre();
                break;
            case R.id.ll_activity_detail_date_next:
                onClickDataNext();
                break;
            case R.id.ll_activity_detail_date_icon:
                showDateWheel();
                break;
        }
    }

    @Override
    public void goBack() {
        // Back always goes to ActivityUI rather than to whatever page was shown before.
        UiManager.getInstance().navigateTo(ActivityUI.class);
    }

    /**
     * Header total uses deep plus light, while the total-sleep icon shows the static totalSleep
     * summed from the records, so the two can differ.
     */
    protected void setIconView() {
        //睡眠总数
        int totalSleep = deepSleep + lightSleep;
        //睡眠目标完成百分比，保留两位小数
        float goalFinishPer = (int) (totalSleep / (((Integer) SpConfig.getValue("goal_sleep", 2)).intValue() * 60.0F) * 10000.0F) / 100.0F;
        // Builds "hours h minutes min"; for example, 450 min gives 7 and 30.
        tv_activity_detail_sport_total_value.setText(totalSleep / 60 + "");
        tv_activity_detail_sport_total_value.append(DateUtils.formatUnit(context.getString(R.string.s_activity_detail_unit_h) + " "));
        tv_activity_detail_sport_total_value.append(totalSleep % 60 + "");
        tv_activity_detail_sport_total_value.append(DateUtils.formatUnit(context.getString(R.string.s_activity_detail_unit_min)));

        // Values above 100 are shown as 100; others use Float's string form, so a whole number
        // appears as, for example, 50.0.
        tv_activity_detail_sport_goal.setText((goalFinishPer > 100.0F ? "100" : String.valueOf(goalFinishPer)) + "%");

        //"00:00"是给没有数据时用
        tv_activity_detail_bedtime.setText("00:00");
        tv_activity_detail_awaketime.setText("00:00");
        if (!TextUtils.isEmpty(bedtimeSleep)) {
            tv_activity_detail_bedtime.setText(DateUtils.formatTime(DateUtils.parseTime(bedtimeSleep), 4, true));
        }
        if (!TextUtils.isEmpty(awaketimeSleep)) {
            tv_activity_detail_awaketime.setText(DateUtils.formatTime(DateUtils.parseTime(awaketimeSleep), 4, true));
        }
        sdbi_activity_detail_sleep_day_light_sleep_icon.setText(lightSleep);
        sdbi_activity_detail_sleep_day_deep_sleep_icon.setText(deepSleep);
        sdbi_activity_detail_sleep_day_awake_for_icon.setText(awakeSleep);
        sdbi_activity_detail_sleep_day_total_sleep_icon.setText(ActivitySleepDetaiUI.totalSleep);
        sdbi_activity_detail_sleep_day_fell_asleep_in_icon.setText(awakeSleep);
        sdbi_activity_detail_sleep_day_awake_icon.setText(awakeTimes + " " + context.getString(R.string.s_activity_detail_times));
    }

    protected void setDayView() {
        LogUtil.info(TAG, "year : " + calendar.get(Calendar.YEAR)
                + " month : " + calendar.get(Calendar.MONTH)
                + " day : " + calendar.get(Calendar.DAY_OF_MONTH));
        // Compares year, month and day against the current date, ignoring time of day; only an
        // exact match shows the today label with date style 0.
        if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
                && calendar.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            tv_activity_detail_date_type.setText(context.getString(R.string.s_activity_today));
            DateUtils.setDateText(tv_activity_detail_date_text,
                    calendar.getTime(),
                    0);
        } else {
            // Other days show the weekday name and use date style 1.
            tv_activity_detail_date_type.setText(DateUtils.getWeekName(calendar.get(Calendar.DAY_OF_WEEK)));
            DateUtils.setDateText(tv_activity_detail_date_text,
                    calendar.getTime(),
                    1);
        }
    }

    protected void onClickDatePre() {
        // No lower bound: back always moves one day. Adding to DAY_OF_YEAR carries into the year,
        // so 1 January steps to 31 December of the previous year.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        setDayView();
        getSleepDayByDB();
    }

    /**
     * Moves forward only when DateUtils.isDateAvailable accepts the next day. Month is passed 1-based,
     * and the day can be one past the month's end, such as 32. Otherwise a toast says there is no
     * more data.
     */
    protected void onClickDataNext() {
        // The check runs before calendar moves, so a refused step leaves the date, header and data
        // unchanged.
        if (DateUtils.isDateAvailable(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH) + 1)) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            setDayView();
            getSleepDayByDB();
        } else {
            Toast.makeText(context,
                    context.getString(R.string.s_activity_no_more_data),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showDateWheel() {
        // Dismisses any open wheel first so at most one popup is showing.
        if (dayWheel != null) {
            dayWheel.dismiss();
            dayWheel = null;
        }
        // Converts to the popup's indices: year as an offset from 1900, month kept 0-based, day
        // made 0-based. For example, 15 March 2024 becomes 124, 2, 14.
        int _year = calendar.get(Calendar.YEAR) - 1900;
        int _month = calendar.get(Calendar.MONTH);
        int _day = calendar.get(Calendar.DAY_OF_MONTH) - 1;

        dayWheel = new BirthdayWheelPopup(context, _year, _month, _day,
                8, new BirthdayWheelPopup.OnBirthdaySelectedListener() {
            @Override
            public void callBack(int year, int month, int day) {
                LogUtil.info(TAG, "year : " + year
                        + " month : " + month
                        + " day : " + day);
                // Reverses the conversion; isValidDate is given a 1-based month, while
                // Calendar.set keeps the 0-based one.
                year += 1900;
                day++;
                if (DateUtils.isValidDate(year, month + 1, day)) {
                    // Only the date fields change; the time of day already in calendar is kept. If
                    // the date is invalid, calendar stays as it was.
                    calendar.set(year, month, day);
                    setDayView();
                    getSleepDayByDB();
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.s_activity_no_more_data),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        dayWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void initSleepDatas() {
        // Must run before each load; otherwise the static totals and chart lists would add onto
        // the previous day's values.
        sleepDatass.clear();
        lightSleep = 0;
        deepSleep = 0;
        awakeSleep = 0;
        totalSleep = 0;
        awakeTimes = 0;
        bedtimeSleep = "";
        awaketimeSleep = "";
    }

    /**
     * Static and accumulating: it updates the static time fields across every record of a load and
     * relies on initSleepDatas having emptied them.
     */
    public static void getBedTimeAndAwakeTime(String[] sleepData) {
        for (String timeAndData : sleepData) {
            // The time is the part of each entry before the first &, compared as a string with
            // compareTo, so order is character order.
            String times = timeAndData.split("&")[0];
            // An entry that becomes the new bedtime is not also checked as a wake time. Example:
            // times "02", "05", "03" give bedtime "02" and wake "05"; a single entry leaves the
            // wake time empty.
            if (TextUtils.isEmpty(bedtimeSleep) || bedtimeSleep.compareTo(times) > 0) {
                bedtimeSleep = times;
            } else {
                if (TextUtils.isEmpty(awaketimeSleep) || awaketimeSleep.compareTo(times) < 0) {
                    awaketimeSleep = times;
                }
            }
        }
    }


    public void getSleepDayByDB() {
        // Clears the shared totals before the query so repeated or switched days start from zero.
        initSleepDatas();
        // Date key in DateUtils style 2; the same string is used for the database query and the
        // cloud-sync check.
        String date = DateUtils.formatDate(calendar.getTimeInMillis(), 2);
        LogUtil.info(TAG, "date : " + date);
        List<SleepData> sleepDatas = sleepDB.querySleepRecords(date);
        LogUtil.info(TAG, "睡眠日数据 sleepDatas : " + sleepDatas.size());
        // Totals are logged when the date is marked synced or has local records; the message is
        // sent either way.
        if ((CloudSyncHelper.getInstance().isDateSynced(date, 1))
                || (sleepDatas != null && sleepDatas.size() > 0)) {
            if (sleepDatas.size() > 0) {
                for (SleepData sleepData : sleepDatas) {
                    String[] sleepChartData = sleepData.detail.split(",");
                    getBedTimeAndAwakeTime(sleepChartData);
                    // Arrays.asList wraps the split array, so each chart entry list is fixed-size.
                    sleepDatass.add(Arrays.asList(sleepChartData));
                    lightSleep = lightSleep + sleepData.light;
                    deepSleep = deepSleep + sleepData.deep;
                    awakeSleep = awakeSleep + sleepData.awake;
                    totalSleep = totalSleep + sleepData.totalSleep;
                    // awakeTimes is summed from each record's quality field, not counted from the
                    // detail entries.
                    awakeTimes += sleepData.quality;
                }

            }

            LogUtil.info(TAG, "轻睡:" + lightSleep + " 深睡:"
                    + deepSleep + " 清醒:"
                    + awakeSleep + " 总睡眠:"
                    + totalSleep + " 醒来次数:" + awakeTimes + "");
            LogUtil.info(TAG, "睡觉时间:" + bedtimeSleep + " 起来时间:" + awaketimeSleep);
        }
        // Sent on every load, so the handler always dismisses any dialog and redraws, even when
        // nothing was found.
        handler.sendEmptyMessage(8);

    }


}
