/*
 * Shows one day of heart-rate readings. Each onResume reads the calendar from GlobalApp, sets the
 * fixed header and range label, updates the date view, and then loads that date's record. The
 * record holds an average plus two comma-separated lists of index&value pairs. These are expanded
 * into timestamped points in heartRateDatas, and then the handler is signalled. goWeek and goMonth
 * switch to the week and month heart-rate screens through UiManager.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.account.CloudSyncHelper;
import cn.torromex.appscomm.pedometer.model.HeartRateData;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.custom.ActivityDetailHeartRateDataChart;

import java.util.ArrayList;

public class ActivitySportDetailHeartRateDayUI extends ActivitySportDetailUI {
    private static final Class TAG = ActivitySportDetailHeartRateDayUI.class;

    public ActivitySportDetailHeartRateDayUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.ACTIVITY_DETAIL_HEART_RATE_DAY;
    }

    @Override
    public void init() {
        super.init();
    }

    /**
     * Runs on every resume. dateType 0 and sportType 3 are the values this screen hands to the
     * shared base; the week and month heart-rate screens use dateType 1 and 2 with the same
     * sportType.
     */
    private void initData() {
        dateType = 0;
        sportType = 3;
        //初始化顶部静态数据
        iv_activity_detail_sport_type_icon.setBackgroundResource(R.mipmap.activity_detail_heart_rate);
        tv_activity_detail_sport_total_value.setTextColor(context.getResources().getColor(R.color.color_activity_detail_heart_rate));
        tv_activity_detail_sport_type_text.setText(context.getString(R.string.s_activity_unit_heart_rate));
        tv_activity_detail_goal_text = (TextView) findViewById(R.id.tv_activity_detail_goal_text);
        tv_activity_detail_goal_text.setText(context.getString(R.string.s_activity_detail_range));
        findViewById(R.id.iv_activity_detail_sport_type_goal_icon).setVisibility(View.GONE);
        findViewById(R.id.ll_activity_detail_goal_tip).setVisibility(View.GONE);
        // The range label joins the stored minimum and maximum, so 60 and 170 give "60-170". Only
        // the exact pair 220 and 0 is replaced by "50-180".
        int minHeartRate = (int) SpConfig.getValue("heartrate_min", 2);
        int maxHeartRate = (int) SpConfig.getValue("heartrate_max", 2);
        String value = minHeartRate + "-" + maxHeartRate;
        if (value.equals("220-0")) {
            value = "50-180";
        }
        tv_activity_detail_sport_goal.setTextColor(context.getResources().getColor(
                R.color.color_activity_detail_heart_rate));
        tv_activity_detail_sport_goal.setText(value);
        rl_activity_detail.setVisibility(View.GONE);
        // The chart is looked up and seeded with an empty list and a total of "0" only on the
        // first resume; later resumes keep the chart as it is.
        if (detailHeartRateDataChart == null) {
            detailHeartRateDataChart = (ActivityDetailHeartRateDataChart) findViewById(R.id
                    .heartRateChart);
            detailHeartRateDataChart.setVisibility(View.VISIBLE);
            detailHeartRateDataChart.setData(new ArrayList<HeartRateData>(), this.calendar);
            tv_activity_detail_sport_total_value.setText("0");
        }
    }

    @Override
    public void goWeek() {
        UiManager.getInstance().showUI(ActivitySportDetailHeartRateWeekUI.class, null);
    }

    @Override
    public void goMonth() {
        UiManager.getInstance().showUI(ActivitySportDetailHeartRateMonthUI.class, null);
    }

    @Override
    public void onResume() {
        // The calendar is reread on every resume, so the day shown follows the app-wide calendar
        // each time the screen returns.
        calendar = GlobalApp.getInstance().getCalendar();
        initData();
        setDateView();
        getHeartRateDayByDB();
    }

    /**
     * Points are added only when a record exists for the date, because the inner null check guards
     * all parsing even when the date counts as synced.
     */
    @Override
    public void getHeartRateDayByDB() {
        initSportDatas();
        String currentDate = DateUtils.formatDate(calendar.getTimeInMillis(), 2);
        HeartRateData heartRateData = heartRateDB.queryByDate(currentDate);
        LogUtil.info(TAG, "心率日数据 heartRateData : " + (heartRateData != null));
        if (CloudSyncHelper.getInstance().isDateSynced(currentDate, 2) ||
                heartRateData != null) {
            if (null != heartRateData) {
                heartRateDayAvg = heartRateData.heartRate;
                if (!TextUtils.isEmpty(heartRateData.detail)) {
                    String[] defaults = heartRateData.detail.split(",");
                    for (String detail : defaults) {
                        // Each entry has the form index&value. An entry without '&', or with a
                        // non-numeric part, throws and stops the rest of the load.
                        int i = Integer.parseInt(detail.split("&")[0]);
                        int progress = Integer.parseInt(detail.split("&")[1]);
                        // each index is a 5-minute slot from the start of the day, stored in seconds
                        long timeInMillis = (i * 5 * 60 * 1000L + DateUtils.parseDate(currentDate,
                                2)) / 1000L;
                        // For example, index 12 gives 12 × 300,000 = 3,600,000 ms, so the point
                        // falls one hour after the day start; the sum is divided by 1000 to give
                        // seconds.
                        heartRateDatas.add(new HeartRateData(0, progress, timeInMillis));
                    }
                }
                // submitDetail uses the same index&value layout, and its points are appended after
                // the detail points in the same list.
                if (!TextUtils.isEmpty(heartRateData.submitDetail)) {
                    String timeArray[] = heartRateData.submitDetail.split(",");
                    for (String time : timeArray) {
                        int i = Integer.parseInt(time.split("&")[0]);
                        int progress = Integer.parseInt(time.split("&")[1]);
                        long timeInMillis = (DateUtils.parseDate(currentDate, 2)
                                + i * 5 * 60 * 1000L) / 1000L;
                        heartRateDatas.add(new HeartRateData(0, progress, timeInMillis));
                    }
                }
            }
        }
        // Message 4 is sent on every path, including when no record was found, so the handler is
        // signalled after each query.
        handler.sendEmptyMessage(4);
    }

}
