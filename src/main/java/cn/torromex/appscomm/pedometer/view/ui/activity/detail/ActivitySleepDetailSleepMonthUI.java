/*
 * Shows sleep totals for a month, using the shared sport detail layout with a bar chart. initData
 * writes dateType 2 and sportType 4 into the inherited fields and shows the sleep goal in hours.
 * The chart is built once from those values. onResume sets the calendar before setMonthView and
 * getSleepWeekMonthByDB load the month.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;
import android.view.View;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.custom.ActivityDetailSportDataChart;

/**
 * **************************************************<br/>
 * @Description 运动详情 - 本月睡眠页面<br/>
 * **************************************************<br/>
 */
public class ActivitySleepDetailSleepMonthUI extends ActivitySportDetailUI {

    public ActivitySleepDetailSleepMonthUI(Context context) {
        super(context);
    }


    @Override
    public Page getID() {
        return Page.ACTIVITY_DETAIL_SLEEP_MONTH;
    }


    private void initData() {

        // Both values are set before the chart is built, because the chart takes them in its
        // constructor and is never rebuilt.
        dateType = 2;
        sportType = 4;
        rl_activity_detail_sport_data_view.setVisibility(View.INVISIBLE);

        // The goal is stored in hours under "goal_sleep" and falls back to 2.
        int sleepGoal = (Integer) SpConfig.getValue("goal_sleep", 2);  //睡眠 单位 小时
        tv_activity_detail_goal_tip_value.setText(sleepGoal + "");
        tv_activity_detail_goal_tip_value.setTextColor(context.getResources().getColor(R.color.color_activity_detail_sleep));
        tv_activity_detail_goal_tip_unit.setText(R.string.s_activity_detail_unit_hours);

        // Created only on the first resume, in sleep colour with the hours unit, and replaces any
        // view already in the container.
        if (detailChart == null) {
            detailChart = new ActivityDetailSportDataChart(context, dateType, sportType,
                    R.color.color_activity_detail_sleep, context.getString(R.string.s_activity_detail_unit_hours));
            rl_activity_detail.removeAllViews();
            rl_activity_detail.addView(detailChart);
        }
    }

    ////////////////////////////////////以上为具体业务///////////////////////////////////////////////////


    ////////////////////////////////////以下为点击事件///////////////////////////////////////////////////

    @Override
    public void goToday() {
        UiManager.getInstance().showUI(ActivitySleepDetailSleepDayUI.class, null);
    }

    @Override
    public void goWeek() {
        UiManager.getInstance().showUI(ActivitySleepDetailSleepWeekUI.class, null);
    }

    @Override
    public void onResume() {
        // The calendar must come first so the month view and query use the date selected in
        // GlobalApp.
        calendar = GlobalApp.getInstance().getCalendar();
        initData();
        setMonthView();
        getSleepWeekMonthByDB();
    }

}
