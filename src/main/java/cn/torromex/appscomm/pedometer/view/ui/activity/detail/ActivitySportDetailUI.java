/*
 * Drives a day, week or month detail screen for steps, distance or calories, with branches for
 * heart rate and sleep. The fields `calendar`, `dateType` and `sportType` pick what is shown.
 * `calendar` is not created here, so it must be assigned before any navigation or load method
 * runs. The previous/next buttons and the date wheel each move `calendar`, then redraw the date
 * text, then call a load method. The load methods reset the shared value arrays, fill them from
 * local stores or start a download, compute the maximum and total, and post a message. The handler
 * then passes the arrays to a chart and updates the total and goal texts.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import cn.torromex.appscomm.pedometer.account.DataSyncManager;
import cn.torromex.appscomm.pedometer.account.HttpRequestManager;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.model.HeartRateData;
import cn.torromex.appscomm.pedometer.model.SleepData;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.model.SportRecord;
import cn.torromex.appscomm.pedometer.net.SportData;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ActivityDetailHeartRateDataChart;
import cn.torromex.appscomm.pedometer.view.ui.custom.ActivityDetailSportDataChart;
import cn.torromex.appscomm.pedometer.widget.BirthdayWheelPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Description 活动明细(步数,距离,卡路里)
 */
public abstract class ActivitySportDetailUI extends BaseUI {
    /**
     * Passed to every LogUtil call in this class so that its log lines can be told apart.
     */
    protected static final Class TAG = ActivitySportDetailUI.class;

    /**
     * 上一个,下一个,日期选择按钮
     */
    protected LinearLayout ll_activity_detail_date_pre, ll_activity_detail_date_next, ll_activity_detail_date_icon;

    /**
     * 对应日,周,月
     */
    protected TextView tv_activity_detail_date_type;

    /**
     * 对应日,周,月完整文字描述
     */
    protected TextView tv_activity_detail_date_text;

    /**
     * calendar
     */
    protected Calendar calendar;

    /**
     * 主布局
     */
    protected RelativeLayout rl_activity_detail;
    /**
     * 步数,距离,卡路里数据展示布局
     */
    protected RelativeLayout rl_activity_detail_sport_data_view;
    /**
     * 运动类型图标
     */
    protected ImageView iv_activity_detail_sport_type_icon;
    /**
     * 运动数据合计
     */
    protected TextView tv_activity_detail_sport_total_value;
    /**
     * 运动数据单位
     */
    protected TextView tv_activity_detail_sport_type_text;
    /**
     * 运动目标百分比
     */
    protected TextView tv_activity_detail_sport_goal;
    /**
     * 目标
     */
    protected TextView tv_activity_detail_goal_text;
    /**
     * These two views are bound in init and are not written anywhere else in this class.
     */
    protected TextView tv_activity_detail_goal_tip_value, tv_activity_detail_goal_tip_unit;

    /**
     * 图表
     */
    protected ActivityDetailSportDataChart detailChart;
    /**
     * Only message 4 of the handler draws into this chart; every other message draws into
     * detailChart.
     */
    protected ActivityDetailHeartRateDataChart detailHeartRateDataChart;

    /**
     * 运动类型
     * 0 : 步数
     * 1 : 距离
     * 2 : 卡路里
     * 3 : 心率
     * 4 : 睡眠
     */
    protected int sportType;
    /**
     * 当前日期类型
     * 0 : 天
     * 1 : 周
     * 2 : 月
     */
    protected int dateType;

    /**
     * 最大值
     */
    protected int dayMax;

    /**
     * 日合计步数,距离,卡路里
     */
    protected int totalSportValue;

    /**
     * 运动日数据
     */
    protected String[] sportDatasDay = new String[24];
    /**
     * 运动周数据
     */
    protected String[] sportDatasWeek = new String[7];
    /**
     * 运动月数据
     */
    protected String[] sportDatasMonth = new String[31];


    /**
     * 睡眠整体数据
     */
    private LinearLayout csdy_sleep;
    /**
     * 心率日平均值
     */
    protected int heartRateDayAvg;
    /**
     * Read by handler message 4 and emptied by initSportDatas. The heart-rate week/month loader
     * reads into a local list of the same name and does not fill this field.
     */
    List<HeartRateData> heartRateDatas = new ArrayList<HeartRateData>();

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that builds this
     * object. Chart and text updates posted from download callbacks therefore run on that thread.
     * Codes are 4 for the heart-rate day chart, 5 for the hourly chart plus totals, 6 for the week
     * chart and 7 for the month chart.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    LogUtil.info(TAG, "网络请求心率数据成功,准备绘图...");
                    // A zero average counts as no data and shows "--" instead of 0.
                    tv_activity_detail_sport_total_value.setText(""+(heartRateDayAvg>0?heartRateDayAvg:"--"));
                    detailHeartRateDataChart.setData(heartRateDatas,calendar);
                    break;
                case 5:
                    // The highlighted slot is the real current hour, not the hour held in
                    // `calendar`, so a past day still marks today's hour.
                    detailChart.setData(dayMax, sportDatasDay, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                    setTotalSportData();
                    break;
                case 6:
                    // Converts Calendar's Sunday-first numbering (Sunday = 1 … Saturday = 7) to a
                    // Monday-first index. Monday 2 gives 0, Saturday 7 gives 5, and Sunday 1 gives
                    // -1, which the check below turns into 6.
                    int currentIndex = calendar.get(Calendar.DAY_OF_WEEK) - 2;
                    if (currentIndex < 0) {
                        currentIndex = 6;
                    }

                    detailChart.setData(dayMax, sportDatasWeek, currentIndex);
                    break;
                case 7:
                    // The day of the month is 1-based, so subtracting 1 gives the array slot. For
                    // example, the 15th highlights index 14 of the 31 slots.
                    detailChart.setData(dayMax, sportDatasMonth, calendar.get(Calendar.DATE) - 1);
                    break;
                default:
                    break;
            }
        }
    };

    public ActivitySportDetailUI(Context context) {
        super(context);
    }

    public void setDayMax(int dayMax) {
        this.dayMax = dayMax;
    }

    public void setTotalSportValue(int totalSportValue) {
        this.totalSportValue = totalSportValue;
    }

    /**
     * Stores the reference as given, so later writes into the array, including the resets in
     * initSportDatas, touch the caller's array too.
     */
    public void setSportDatasDay(String[] sportDatasDay) {
        this.sportDatasDay = sportDatasDay;
    }


    public void setSportDatasWeek(String[] sportDatasWeek) {
        this.sportDatasWeek = sportDatasWeek;
    }


    public void setSportDatasMonth(String[] sportDatasMonth) {
        this.sportDatasMonth = sportDatasMonth;
    }


    @Override
    public Page getID() {
        return null;
    }

    /**
     * Overwrites, in place, whatever arrays the three fields hold at this moment. A day array that
     * was replaced by a split result is zeroed at its own length. Every loader calls this first,
     * so values from the previous period never carry over.
     */
    public void initSportDatas() {
        for (int i = 0; i < sportDatasMonth.length; i++) {
            sportDatasMonth[i] = "0";
        }

        for (int i = 0; i < sportDatasWeek.length; i++) {
            sportDatasWeek[i] = "0";
        }

        for (int i = 0; i < sportDatasDay.length; i++) {
            sportDatasDay[i] = "0";
        }
        dayMax=0;
        totalSportValue=0;
        heartRateDayAvg=0;
        heartRateDatas.clear();
    }

    @Override
    public void init() {
        // `middle` comes from BaseUI. Each findViewById below looks up views inside this inflated
        // layout, so the inflation must come first.
        middle = (ViewGroup) (View.inflate(context, R.layout.ui_activity_detail, null));

        ll_activity_detail_date_pre = (LinearLayout) findViewById(R.id.ll_activity_detail_date_pre);
        tv_activity_detail_date_type = (TextView) findViewById(R.id.tv_activity_detail_date_type);
        tv_activity_detail_date_text = (TextView) findViewById(R.id.tv_activity_detail_date_text);
        ll_activity_detail_date_next = (LinearLayout) findViewById(R.id.ll_activity_detail_date_next);
        ll_activity_detail_date_icon = (LinearLayout) findViewById(R.id.ll_activity_detail_date_icon);

        rl_activity_detail_sport_data_view = (RelativeLayout) findViewById(R.id.rl_activity_detail_sport_data_view);
        iv_activity_detail_sport_type_icon = (ImageView) findViewById(R.id.iv_activity_detail_sport_type_icon);
        tv_activity_detail_sport_total_value = (TextView) findViewById(R.id.tv_activity_detail_sport_total_value);
        tv_activity_detail_sport_type_text = (TextView) findViewById(R.id.tv_activity_detail_sport_type_text);
        tv_activity_detail_sport_goal = (TextView) findViewById(R.id.tv_activity_detail_sport_goal);
        tv_activity_detail_goal_tip_value = (TextView) findViewById(R.id.tv_activity_detail_goal_tip_value);
        tv_activity_detail_goal_tip_unit= (TextView) findViewById(R.id.tv_activity_detail_goal_tip_unit);

        rl_activity_detail = (RelativeLayout) findViewById(R.id.rl_activity_detail);

        // The sleep summary block is hidden by default. Nothing in this class makes it visible
        // again.
        csdy_sleep = (LinearLayout) findViewById(R.id.csdy_sleep);
        csdy_sleep.setVisibility(View.GONE);
    }

    @Override
    public void setListener() {
        // All three buttons go to this object's onClick, which dispatches by view id.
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
            case R.id.ll_activity_detail_date_icon:
                showDateWheel();
                break;
            case R.id.ll_activity_detail_date_next:
                onClickDataNext();
                break;
            default:
                break;
        }
    }

    @Override
    public void goWeek() {
        // Clears any earlier extras so the next screen receives only the current `calendar`, under
        // the key "calendar". Nothing is stored when no bundle exists. goMonth below does exactly
        // the same.
        if (bundle != null) {
            bundle.clear();
            bundle.putSerializable("calendar", calendar);
        }
    }

    @Override
    public void goMonth() {
        if (bundle != null) {
            bundle.clear();
            bundle.putSerializable("calendar", calendar);
        }
    }

    @Override
    public void goBack() {
        // Back always returns to ActivityUI, whichever period or type is shown.
        UiManager.getInstance().navigateTo(ActivityUI.class);
    }


    /**
     * 获取最大值与总值
     */
    public void getMaxAndTotalSportValue(String[] sportDatas) {
        // Both values are reset first, so a null array leaves max and total at 0. Every entry must
        // parse as an int, or parseInt throws NumberFormatException. For example, {"3","10","2"}
        // gives total 15 and max 10.
        dayMax = 0;
        totalSportValue = 0;

        if (sportDatas != null) {
            for (String sportData : sportDatas) {
                int data = Integer.parseInt(sportData);
                totalSportValue += data;
                dayMax = (dayMax >= data) ? dayMax : data;
            }
        }
    }


    /**
     * 根据日期类型设置日期文字
     *
     */
    protected void setDateView() {
        // Any dateType outside 0..2 leaves the date texts unchanged.
        switch (dateType) {
            case 0:
                setDayView();
                break;
            case 1:
                setWeekView();
                break;
            case 2:
                setMonthView();
                break;
            default:
                break;
        }
    }

    /**
     * 设置日日期文字
     */
    final void setDayView() {
        LogUtil.info(TAG,"year : "+calendar.get(Calendar.YEAR)+" month : "+calendar.get(Calendar.MONTH)+" day : "+calendar.get(Calendar.DAY_OF_MONTH));
        // Compares year, month and day against three fresh Calendar.getInstance() calls, so the
        // time of day in `calendar` does not matter.
        if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) && calendar.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            tv_activity_detail_date_type.setText(context.getString(R.string.s_activity_today));
            DateUtils.setDateText(tv_activity_detail_date_text,calendar.getTime(),0);
        } else {
            // Any day other than today shows the weekday name and uses date text style 1 instead
            // of style 0.
            tv_activity_detail_date_type.setText(DateUtils.getWeekName(calendar.get(Calendar.DAY_OF_WEEK)));
            DateUtils.setDateText(tv_activity_detail_date_text,calendar.getTime(),1);
        }
    }

    /**
     * 设置周日期文字
     */
    protected void setWeekView() {
        // The week range is computed from `calendar`, so any day inside a week yields the same
        // start and end.
        long startWeek = DateUtils.getWeekStart(calendar.getTime());
        long endWeek = DateUtils.getWeekEnd(calendar.getTime());

        // The text is the start and end formatted with style 7 and joined by "-", then `calendar`
        // in style 12, then the numeric year of `calendar`.
        String weekText = DateUtils.formatDate(startWeek, 7) + "-" + DateUtils.formatDate(endWeek, 7) + " " + DateUtils.formatDate(calendar.getTimeInMillis(), 12) + " " + calendar.get(Calendar.YEAR);
        tv_activity_detail_date_type.setText(context.getString(R.string.s_activity_detail_week));
        tv_activity_detail_date_text.setText(weekText);
    }

    /**
     * 设置月日期文字
     */
    protected void setMonthView() {
        tv_activity_detail_date_type.setText(context.getString(R.string.s_activity_detail_month));
        tv_activity_detail_date_text.setText(DateUtils.formatDate(calendar.getTimeInMillis(), 13));
    }

    /**
     * 设置运动类型数据(包括合计,目标完成百分比)
     */
    final void setTotalSportData() {
        // Any sportType other than 0..2 leaves the total text empty and shows "0.0%".
        String totalSportData = "";
        float sportDataGoalPercent = 0.0f;
        switch (sportType) {
            case 0:
                totalSportData = "" + totalSportValue;
                // A stored step goal of zero or less falls back to 7000, which also prevents
                // dividing by zero below.
                int goalSteps = (Integer) SpConfig.getValue("goal_step", 2);
                if (goalSteps <= 0) {
                    goalSteps = 7000;
                }
                sportDataGoalPercent = ((float) totalSportValue / goalSteps);
                // Truncates the percentage to two decimals without rounding. For example, 1234
                // steps out of 7000 is 0.176285…; × 10000 gives 1762.85…; the int cast gives 1762;
                // ÷ 100 gives 17.62.
                sportDataGoalPercent = (float) ((int) (sportDataGoalPercent * 10000)) / 100.0f;
                break;
            case 1: //Km
                // `totalSportValue / 10` is integer division, so the last digit is dropped before
                // scaling. For example, 12345 becomes 1234, then 12.34.
                totalSportData = "" + (float) (totalSportValue / 10) / 100.0f;
                int goalDistance = (Integer) SpConfig.getValue("goal_distance", 2);
                if (goalDistance <= 0) {
                    goalDistance = 5;
                }
                // `totalSportValue * 10 / goalDistance` is also integer division. With the default
                // goal 5, 12345 gives 24690, then 246.9, which the cap below shows as "100%".
                sportDataGoalPercent = (float) (totalSportValue * 10 / goalDistance) / 100.0f;

                // When the stored "unit" setting is 0, both the shown distance and the percentage
                // are recomputed from DateUtils.roundUnit. The percentage uses the same
                // two-decimal truncation as for steps.
                if ((Integer) SpConfig.getValue("unit", 2) == 0) {
                    float distance = DateUtils.roundUnit((float) totalSportValue);
                    totalSportData = "" + distance;
                    sportDataGoalPercent = (float) ((int) (distance / goalDistance * 10000)) / 100.0f;
                }
                break;
            case 2: // KCal
                // Calories use the same drop-a-digit scaling as distance. For example, 35000 shows
                // as 35.0.
                totalSportData = "" + (float) (totalSportValue / 10) / 100.0f;
                int goalCalories = (Integer) SpConfig.getValue("goal_calories", 2);
                if (goalCalories <= 0) {
                    goalCalories = 350;
                }
                // With the default goal 350, a total of 35000 gives 35000 × 10 / 350 = 1000, which
                // shows as 10.0%.
                sportDataGoalPercent = (float) (totalSportValue * 10 / goalCalories) / 100.0f;
                break;
            default:
                break;
        }

        // Any value above 100 is capped at "100%". Other values print the float as is, for example
        // "17.62%".
        String goalPercentText = sportDataGoalPercent > 100.0f ? "100%" : sportDataGoalPercent + "%";
        tv_activity_detail_sport_total_value.setText(totalSportData);
        tv_activity_detail_sport_goal.setText(goalPercentText);
    }

    protected void onClickDatePre() {
        switch (dateType) {
            case 0://日数据
                // Moving back has no lower bound. Each step reloads from local data or, for the
                // day and week/month sport loaders, may fall back to a download.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                setDateView();
                if (sportType == 3) {
                    getHeartRateDayByDB();
                } else {
                    getSportDayByDB();
                }
                break;
            case 1://周数据
                // Adding to WEEK_OF_MONTH moves the date by whole weeks, which here means seven
                // days back.
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
                setWeekView();
                if (sportType == 4) {
                    getSleepWeekMonthByDB();
                } else if(sportType==3){
                    getHeartRateWeekMonthByDB();
                } else {
                    getSportWeekMonthByDB();
                }
                break;
            case 2://月数据
                calendar.add(Calendar.MONTH, -1);
                setMonthView();
                if (sportType == 4) {
                    getSleepWeekMonthByDB();
                }else if(sportType==3){
                    getHeartRateWeekMonthByDB();
                } else {
                    getSportWeekMonthByDB();
                }
                break;
            default:
                break;
        }
    }

    protected void onClickDataNext() {
        // The step is tried on a clone first, so `calendar` changes only when the target is
        // allowed.
        Calendar tempCalendar = (Calendar) calendar.clone(); // 深度复制

        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

        switch (dateType) {
            case 0://日数据
                tempCalendar.add(Calendar.DAY_OF_YEAR, 1);
                // The step is allowed only when the same time on the next day is not after now.
                // Otherwise a "no more data" toast is shown.
                if (currentTimeInMillis >= tempCalendar.getTimeInMillis()) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    setDateView();
                    if (sportType == 3) {
                        getHeartRateDayByDB();
                    } else {
                        getSportDayByDB();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.s_activity_no_more_data), Toast.LENGTH_SHORT).show();
                }

                break;
            case 1://周数据
                // The next week is accepted once it has started. When it already contains now,
                // `calendar` snaps to the current time instead of moving exactly one week.
                tempCalendar.add(Calendar.WEEK_OF_MONTH, 1);
                long startWeek = DateUtils.getWeekStart(tempCalendar.getTime());
                long endWeek = DateUtils.getWeekEnd(tempCalendar.getTime());

                // The next week is refused only when it starts after the current time.
                if (currentTimeInMillis >= startWeek) {
                    if (endWeek > currentTimeInMillis) { // 下一周包含当前日期
                        calendar.setTimeInMillis(currentTimeInMillis);
                    } else { // 下一周都在今天之前
                        calendar.add(Calendar.WEEK_OF_MONTH, 1);
                    }
                    setWeekView();
                    if (sportType == 4) {
                        getSleepWeekMonthByDB();
                    } else if(sportType==3){
                        getHeartRateWeekMonthByDB();
                    } else {
                        getSportWeekMonthByDB();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.s_activity_no_more_data), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2://月数据
                // The month is compared by year and month only, so any next month up to and
                // including the current month is accepted.
                tempCalendar.add(Calendar.MONTH, 1);
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                int currentMonth = Calendar.getInstance().get(Calendar.MONTH);

                int nextYear = tempCalendar.get(Calendar.YEAR);
                int nextMonth = tempCalendar.get(Calendar.MONTH);

                if (currentYear > nextYear || currentYear == nextYear && currentMonth >= nextMonth) {
                    // When the same day in the next month is still in the future, `calendar` jumps
                    // to now. For example, if today is 15 March and `calendar` is 20 February, the
                    // probe of 20 March is later than now, so `calendar` becomes today.
                    if (tempCalendar.getTimeInMillis() > currentTimeInMillis) { // 下个月包含当前日期
                        calendar.setTimeInMillis(currentTimeInMillis);
                    } else {
                        calendar.add(Calendar.MONTH, 1);
                    }
                    setMonthView();
                    if (sportType == 4) {
                        getSleepWeekMonthByDB();
                    } else if(sportType==3){
                        getHeartRateWeekMonthByDB();
                    } else {
                        getSportWeekMonthByDB();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.s_activity_no_more_data), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 日期选择对话框
     */
    private BirthdayWheelPopup dayWheel = null;

    private void showDateWheel() {
        // Dismisses any earlier popup so that only one wheel is open at a time.
        if (dayWheel != null) {
            dayWheel.dismiss();
            dayWheel = null;
        }

        // The wheel takes the year as an offset from 1900 and the day as 0-based, while the month
        // stays 0-based as in Calendar. For example, 5 March 2023 is passed as 123, 2, 4.
        int year = calendar.get(Calendar.YEAR) - 1900;
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE) - 1;

        dayWheel = new BirthdayWheelPopup(context, year, month, date, 8,
                new BirthdayWheelPopup.OnBirthdaySelectedListener() {
                    @Override
                    public void callBack(int year_p, int month_p, int day_p) {
                        LogUtil.info(TAG, "year : " + year_p + " month : " + month_p + " day : " + day_p);
                        // Converts back to a real year, a 1-based month and a 1-based day for the
                        // validity check. calendar.set below still receives the 0-based month_p.
                        int year = year_p + 1900;
                        int month = month_p + 1;
                        int day = day_p + 1;

                        if (DateUtils.isValidDate(year, month, day)) {
                            // The date is applied only after the check passes, then the view and
                            // data are refreshed for the current dateType exactly as the
                            // previous/next buttons do. A failed check changes nothing and shows a
                            // toast.
                            calendar.set(year, month_p, day);
                            switch (dateType) {
                                case 0://日数据
                                    setDayView();
                                    if (sportType == 3) {
                                        getHeartRateDayByDB();
                                    } else {
                                        getSportDayByDB();
                                    }
                                    break;
                                case 1://周数据
                                    setWeekView();
                                    if (sportType == 4) {
                                        getSleepWeekMonthByDB();
                                    } else if(sportType==3){
                                        getHeartRateWeekMonthByDB();
                                    } else {
                                        getSportWeekMonthByDB();
                                    }

                                    break;
                                case 2://月数据
                                    setMonthView();
                                    if (sportType == 4) {
                                        getSleepWeekMonthByDB();
                                    } else if(sportType==3){
                                        getHeartRateWeekMonthByDB();
                                    } else {
                                        getSportWeekMonthByDB();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.s_activity_no_more_data), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // Anchored to the layout held by UiManager, bottom-centred with no offset.
        dayWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Returns "<type>&<period>", for example "STEPS/&/1d" or "CAL/&/1m". Callers split on "&" and
     * take part 0 as the type and part 1 as the period. For sportType 3 or 4 the type part is the
     * empty string.
     */
    private String getSportTypeAndDayType() {
        String sportType_s = "", dayType_s = "";
        switch (sportType) {
            case 0:
                sportType_s = "STEPS/";
                break;
            case 1:
                sportType_s = "DISTANCE/";
                break;
            case 2:
                sportType_s = "CAL/";
                break;
            default:
                break;
        }

        switch (dateType) {
            case 0:
                dayType_s = "/1d";
                break;
            case 1:
                dayType_s = "/7d";
                break;
            case 2:
                dayType_s = "/1m";
                break;
            default:
                break;
        }

        return sportType_s + "&" + dayType_s;
    }

    /**
     * 从本地数据库获取指定时间 运动日数据
     */
    public void getSportDayByDB() {
        // Resets the three arrays and the totals before any lookup, so a failed or pending
        // download leaves zeros behind.
        initSportDatas();
        // Date style 2 is the key used for the record store, the cache store and the sync check
        // alike.
        String dateDay = DateUtils.formatDate(calendar.getTimeInMillis(), 2);
        List<SportCacheData> sportCacheDatas = sportCacheDB.queryByDateAndRewriteTime(dateDay);
        SportRecord sportDatas = sportDB.getRecord(dateDay, 1);

        // A download is attempted only when the day is not marked synced and both the cache and
        // the record store return null. Otherwise the local data is used, even if it is partial.
        LogUtil.info(TAG, "运动日数据 sportCacheDatas : " + (sportCacheDatas != null) + " sportDatas : " + (sportDatas != null));
        //判断是否已经在本地缓存,没有则网络请求
        if (!CloudSyncHelper.getInstance().isDateSynced(dateDay, 0) && sportCacheDatas == null && sportDatas == null) {
            if (HttpRequestManager.getInstance().isNetworkAvailable()) { //避免无网络状态下请求数据
                DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);

                // Only the sport-type part of the request string is passed. An hourly download
                // needs no period.
                String sportType = getSportTypeAndDayType().split("&")[0];
                DataSyncManager.getInstance().downloadHourlyForDay(dateDay, sportType, new SportData() {
                    @Override
                    public void onResult(boolean success) {
                        DialogHelper.dismissDialogs();

                        // On success, the setters store the fields' current values back, then
                        // message 5 redraws from those fields. On failure, or without a network, a
                        // failure dialog is shown and the chart is left as it was.
                        if (success) {
                            setDayMax(dayMax);
                            setTotalSportValue(totalSportValue);
                            setSportDatasDay(sportDatasDay);
                            handler.sendEmptyMessage(5);
                        } else {
                            DialogHelper.showMessageDialog(context, context.getString(R.string.s_public_failed));
                        }
                    }
                });
            } else {
                DialogHelper.showMessageDialog(context, context.getString(R.string.s_public_failed));
            }
        } else {
            // The stored record replaces the day array with its comma-separated values for the
            // chosen measure. The array length then follows that string rather than the initial
            // 24.
            if (sportDatas != null) {
                switch (sportType) {
                    case 0:
                        sportDatasDay = sportDatas.steps.split(",");
                        break;
                    case 1:
                        sportDatasDay = sportDatas.distance.split(",");
                        break;
                    case 2:
                        sportDatasDay = sportDatas.calories.split(",");
                        break;
                    default:
                        break;
                }
            }

            if (sportCacheDatas != null) {
                for (SportCacheData sportCacheData : sportCacheDatas) {
                    // The `extra` of each cache entry is parsed as the hour slot. Its value is
                    // added to the slot, not written over it.
                    int hour = Integer.parseInt(sportCacheData.extra);
                    switch (sportType) {
                        case 0:
                            // For example, if slot 9 holds "120" from the record and a cache entry
                            // for hour 9 has 30 steps, slot 9 becomes "150".
                            sportDatasDay[hour] = "" + (sportCacheData.steps + Integer.parseInt(sportDatasDay[hour]));
                            break;
                        case 1:
                            sportDatasDay[hour] = "" + (sportCacheData.distance + Integer.parseInt(sportDatasDay[hour]));
                            break;
                        case 2:
                            sportDatasDay[hour] = "" + (sportCacheData.calories + Integer.parseInt(sportDatasDay[hour]));
                            break;
                        default:
                            break;
                    }
                }
            }

            LogUtil.info(TAG, "数据 : " + Arrays.toString(sportDatasDay) + " 最大值 : " + dayMax);

            // Max and total must be computed before message 5, because setTotalSportData and the
            // chart read them.
            getMaxAndTotalSportValue(sportDatasDay);
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * 本地请求数据库获取指定时间 运动周或月数据
     */
    public void getSportWeekMonthByDB() {
        // Both the week and month arrays are reset, though only the one matching dateType is
        // filled.
        initSportDatas();
        String dateText = DateUtils.formatDate(calendar.getTimeInMillis(), 2);

        // The week bounds are always computed and are replaced by the month bounds when dateType
        // is 2.
        String dataStart_p = DateUtils.formatDate(DateUtils.getWeekStart(calendar.getTime()), 2);
        String dataEnd_p = DateUtils.formatDate(DateUtils.getWeekEnd(calendar.getTime()), 2);

        // getMonthStart and getMonthEnd take the date text in style 2 rather than a Date.
        if (dateType == 2) {
            dataStart_p = DateUtils.getMonthStart(dateText);
            dataEnd_p = DateUtils.getMonthEnd(dateText);
        }

        LogUtil.info(TAG, "开始日期:" + dataStart_p + " 结束日期 : " + dataEnd_p);

        // Both stores are queried over the inclusive start and end date strings of the chosen
        // range.
        List<SportCacheData> sportCacheDatas = sportCacheDB.queryBetweenDates(dataStart_p, dataEnd_p);
        List<SportRecord> sportDatas = sportDB.getRecords(dataStart_p, dataEnd_p, 2);

        LogUtil.info(TAG, "运动周月数据 sportCacheDatas : " + (sportCacheDatas != null) + " sportDatas : " + (sportDatas != null));
        //判断是否已经在本地缓存,没有则网络请求
        if (!CloudSyncHelper.getInstance().isDateSynced(dateText, 0) && sportCacheDatas == null && sportDatas == null) {

            // Same gating as the day loader: the network is tried only when the date is unsynced
            // and both local results are null. The period part of the request string is sent along
            // as well.
            if (HttpRequestManager.getInstance().isNetworkAvailable()) { //避免无网络状态下请求数据
                DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
                String sportType = getSportTypeAndDayType().split("&")[0];
                String dayType = getSportTypeAndDayType().split("&")[1];
                DataSyncManager.getInstance().downloadDaily(calendar, sportType, dayType, new SportData() {
                    @Override
                    public void onResult(boolean success) {
                        DialogHelper.dismissDialogs();

                        if (success) {
                            setDayMax(dayMax);
                            setTotalSportValue(totalSportValue);
                            setSportDatasMonth(sportDatasMonth);
                            setSportDatasWeek(sportDatasWeek);
                            // Chooses the week or month redraw message from dateType. Any other
                            // dateType draws nothing after a successful download.
                            if (dateType == 1) {
                                handler.sendEmptyMessage(6);
                            } else if (dateType == 2) {
                                handler.sendEmptyMessage(7);
                            }
                        } else {
                            DialogHelper.showMessageDialog(context, context.getString(R.string.s_public_failed));
                        }
                    }
                });
            } else {
                DialogHelper.showMessageDialog(context, context.getString(R.string.s_public_failed));
            }
        } else {
            // Each record goes to the slot equal to its day offset from the range start. For
            // example, the start date plus 3 days lands in slot 3. Records overwrite the slot.
            if (sportDatas != null) {
                for (SportRecord sportData : sportDatas) {
                    LogUtil.info(TAG, "---data1 : " + sportData.date + " date2 : " + dataStart_p);
                    // The offset is taken as an absolute value, and it must stay below the array
                    // length (7 or 31). Otherwise the index throws.
                    int diff = Math.abs(DateUtils.daysBetween(dataStart_p, sportData.date));//计算两个日期相隔多少天

                    String sportValue = "0";
                    switch (sportType) {
                        case 0:
                            sportValue = sportData.steps;
                            break;
                        case 1:
                            sportValue = sportData.distance;
                            break;
                        case 2:
                            sportValue = sportData.calories;
                            break;
                        default:
                            break;
                    }

                    if (dateType == 1) {
                        // The measure is stored as the record's raw string, so it must be an
                        // integer string for the later parseInt calls to succeed.
                        sportDatasWeek[diff] = sportValue;
                    } else if (dateType == 2) {
                        sportDatasMonth[diff] = sportValue;
                    }
                }
            }

            if (sportCacheDatas != null) {
                for (SportCacheData sportData : sportCacheDatas) {
                    // The cache entry's `extra` is parsed as a time here, then formatted back to a
                    // style-2 date to find its day slot.
                    long cacheLong_p = DateUtils.parseTime(sportData.extra);
                    int diff = Math.abs(DateUtils.daysBetween(dataStart_p, DateUtils.formatDate(cacheLong_p, 2)));//计算两个日期相隔多少天

                    int sportValue = 0;
                    switch (sportType) {
                        case 0:
                            sportValue = sportData.steps;
                            break;
                        case 1:
                            sportValue = sportData.distance;
                            break;
                        case 2:
                            sportValue = sportData.calories;
                            break;
                        default:
                            break;
                    }

                    if (dateType == 1) {
                        // Cache values are added onto whatever the record left in that slot, in
                        // the same way as the hourly day array.
                        sportDatasWeek[diff] = "" + (sportValue + Integer.parseInt(sportDatasWeek[diff]));
                    } else if (dateType == 2) {
                        sportDatasMonth[diff] = "" + (sportValue + Integer.parseInt(sportDatasMonth[diff]));
                    }
                }
            }

            // The max and total are recomputed from the filled array before the redraw, so the
            // chart's scale matches the data.
            if (dateType == 1) {
                LogUtil.info(TAG, "周数据 : " + Arrays.toString(sportDatasWeek) + " 最大值 : " + dayMax);
                getMaxAndTotalSportValue(sportDatasWeek);
                handler.sendEmptyMessage(6);
            } else if (dateType == 2) {
                LogUtil.info(TAG, "月数据 : " + Arrays.toString(sportDatasMonth) + " 最大值 : " + dayMax);
                getMaxAndTotalSportValue(sportDatasMonth);
                handler.sendEmptyMessage(7);
            }
        }
    }

    /**
     * 请求数据库获取指定时间 睡眠周或月数据
     */
    public void getSleepWeekMonthByDB() {
        // Sleep is read only from the local store. No download is tried, and a redraw message is
        // always posted for week and month.
        initSportDatas();
        String dateText = DateUtils.formatDate(calendar.getTimeInMillis(), 2);

        String dataStart_p = DateUtils.formatDate(DateUtils.getWeekStart(calendar.getTime()), 2);
        String dataEnd_p = DateUtils.formatDate(DateUtils.getWeekEnd(calendar.getTime()), 2);

        if (dateType == 2) {
            dataStart_p = DateUtils.getMonthStart(dateText);
            dataEnd_p = DateUtils.getMonthEnd(dateText);
        }

        LogUtil.info(TAG, "开始日期:" + dataStart_p + " 结束日期 : " + dataEnd_p);

        // The range is the same week or month computation as for sport data.
        List<SleepData> sleepDatas = sleepDB.queryByDateRange(dataStart_p, dataEnd_p);

        LogUtil.info(TAG, "睡眠周月数据 sleepDatas : " + sleepDatas.size());

        // Data is filled when the date is marked synced for sleep (kind 1) or when the range
        // returned at least one row.
        if (CloudSyncHelper.getInstance().isDateSynced(dateText, 1) || (sleepDatas != null && sleepDatas.size() > 0)) {
            if (sleepDatas != null) {
                for (SleepData sleepData : sleepDatas) {
                    int diff = Math.abs(DateUtils.daysBetween(dataStart_p, sleepData.date));//计算两个日期相隔多少天
                    // A day's value is light plus deep sleep. Several rows on the same day add up
                    // in that slot.
                    int sleepTime = sleepData.light;
                    int deepSleepTime = sleepData.deep;

                    if (dateType == 1) {
                        sportDatasWeek[diff] = "" + (sleepTime + deepSleepTime + Integer.parseInt(sportDatasWeek[diff]));
                    } else if (dateType == 2) {
                        sportDatasMonth[diff] = "" + (sleepTime + deepSleepTime + Integer.parseInt(sportDatasMonth[diff]));
                    }
                }
            }
        }

        // For sleep, the total shown by getMaxAndTotalSportValue is the sum of light plus deep
        // across the range.
        if (dateType == 1) {
            LogUtil.info(TAG, "周数据 : " + Arrays.toString(sportDatasWeek) + " 最大值 : " + dayMax);
            getMaxAndTotalSportValue(sportDatasWeek);
            handler.sendEmptyMessage(6);
        } else if (dateType == 2) {
            LogUtil.info(TAG, "月数据 : " + Arrays.toString(sportDatasMonth) + " 最大值 : " + dayMax);
            getMaxAndTotalSportValue(sportDatasMonth);
            handler.sendEmptyMessage(7);
        }
    }

    /**
     * 本地请求数据库获取24H心率时间
     */
    public void getHeartRateDayByDB() {

    }

    /**
     * 本地请求数据库获取心率周或月数据
     */
    public void getHeartRateWeekMonthByDB() {
        // Heart rate also uses only the local store over the week or month range. Sync kind 2 is
        // checked, and no download is tried.
        initSportDatas();
        String dateText = DateUtils.formatDate(calendar.getTimeInMillis(), 2);

        String dataStart_p = DateUtils.formatDate(DateUtils.getWeekStart(calendar.getTime()), 2);
        String dataEnd_p = DateUtils.formatDate(DateUtils.getWeekEnd(calendar.getTime()), 2);

        if (dateType == 2) {
            dataStart_p = DateUtils.getMonthStart(dateText);
            dataEnd_p = DateUtils.getMonthEnd(dateText);
        }

        LogUtil.info(TAG, "开始日期:" + dataStart_p + " 结束日期 : " + dataEnd_p);

        // This local list hides the field of the same name, so the rows read here are not kept for
        // handler message 4.
        List<HeartRateData> heartRateDatas = heartRateDB.queryByDateRange(dataStart_p, dataEnd_p);

        LogUtil.info(TAG, "心率周月数据 heartRateDatas : " + (heartRateDatas != null));

        // Because any non-null list passes this test, an empty list simply leaves all slots at
        // "0".
        if (CloudSyncHelper.getInstance().isDateSynced(dateText, 2) || (heartRateDatas != null)) {
            if (heartRateDatas != null) {
                for (HeartRateData heartRateData : heartRateDatas) {
                    int diff = Math.abs(DateUtils.daysBetween(dataStart_p, heartRateData.date));//计算两个日期相隔多少天
                    int heartRate = heartRateData.heartRate;

                    if (dateType == 1) {
                        // Each row overwrites its day slot, so when several rows share a day, the
                        // last one read wins.
                        sportDatasWeek[diff] = "" + heartRate;
                    } else if (dateType == 2) {
                        sportDatasMonth[diff] = "" + heartRate;
                    }
                }
            }
        }

        // The same max and total pass runs here as for sport, so the total becomes the sum of the
        // daily heart-rate values.
        if (dateType == 1) {
            LogUtil.info(TAG, "周数据 : " + Arrays.toString(sportDatasWeek) + " 最大值 : " + dayMax);
            getMaxAndTotalSportValue(sportDatasWeek);
            handler.sendEmptyMessage(6);
        } else if (dateType == 2) {
            LogUtil.info(TAG, "月数据 : " + Arrays.toString(sportDatasMonth) + " 最大值 : " + dayMax);
            getMaxAndTotalSportValue(sportDatasMonth);
            handler.sendEmptyMessage(7);
        }
    }
}
