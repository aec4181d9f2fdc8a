/*
 * Shows a month of heart-rate data. Each onResume reads the calendar from GlobalApp, prepares the
 * chart, sets the month view, and loads the period through the base class's week/month query.
 * goToday and goWeek switch to the other heart-rate screens through UiManager.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;
import android.view.View;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.custom.ActivityDetailSportDataChart;

public class ActivitySportDetailHeartRateMonthUI extends ActivitySportDetailUI {
    public ActivitySportDetailHeartRateMonthUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.ACTIVITY_DETAIL_HEART_RATE_MONTH;
    }

    /**
     * dateType 2 with sportType 3 marks this as the monthly heart-rate case for the shared base.
     * The goal tip is hidden, and the summary block is made invisible but keeps its space.
     */
    private void initData() {
        findViewById(R.id.ll_activity_detail_goal_tip).setVisibility(View.GONE);
        dateType = 2;
        sportType = 3;
        rl_activity_detail_sport_data_view.setVisibility(View.INVISIBLE);
        // The chart is built only once per screen instance. Clearing rl_activity_detail first
        // leaves this chart as its only child.
        if (detailChart == null) {
            detailChart = new ActivityDetailSportDataChart(context, dateType, sportType, R.color
                    .color_activity_detail_heart_rate, context.getResources().getString(R.string
                    .s_activity_detail_unit_bpm));
            rl_activity_detail.removeAllViews();
            rl_activity_detail.addView(detailChart);
        }
    }

    @Override
    public void goToday() {
        UiManager.getInstance().showUI(ActivitySportDetailHeartRateDayUI.class, null);
    }

    @Override
    public void goWeek() {
        UiManager.getInstance().showUI(ActivitySportDetailHeartRateWeekUI.class, null);
    }

    @Override
    public void onResume() {
        calendar = GlobalApp.getInstance().getCalendar();
        initData();
        setMonthView();
        getHeartRateWeekMonthByDB();
    }

}
