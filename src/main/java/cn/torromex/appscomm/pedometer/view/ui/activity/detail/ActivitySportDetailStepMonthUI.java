/*
 * Shows a month of step data. Each onResume reads the calendar from GlobalApp, sets the step
 * header and goal tip, builds the chart on first use, sets the month view, and loads the period
 * through the base class's week/month query. goToday and goWeek run the base-class versions first
 * and then switch screens through UiManager.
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

public class ActivitySportDetailStepMonthUI extends ActivitySportDetailUI {
    public ActivitySportDetailStepMonthUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.ACTIVITY_DETAIL_STEP_MONTH;
    }

    /**
     * dateType 2 with sportType 0 selects the monthly step case in the shared base. These values
     * are set before the chart is built, because the constructor receives them.
     */
    private void initData() {
        dateType = 2;
        sportType = 0;
        //初始化顶部静态数据
        iv_activity_detail_sport_type_icon.setBackgroundResource(R.mipmap.activity_detail_step);
        tv_activity_detail_sport_type_text.setText(R.string.s_activity_detail_unit_step);
        // The summary block is hidden with INVISIBLE rather than GONE, so it still takes up its
        // layout space.
        rl_activity_detail_sport_data_view.setVisibility(View.INVISIBLE);
        // The goal tip shows the stored step goal as plain text, for example 10000 as "10000",
        // followed by the step unit.
        int goalSport = (int) SpConfig.getValue("goal_step", 2);
        tv_activity_detail_goal_tip_value.setText(goalSport + "");
        tv_activity_detail_goal_tip_value.setTextColor(context.getResources().getColor(R.color
                .color_activity_detail_step));
        tv_activity_detail_goal_tip_unit.setText(R.string.s_activity_detail_unit_step);
        // The chart is created once per instance and replaces any child views in
        // rl_activity_detail.
        if (detailChart == null) {
            detailChart = new ActivityDetailSportDataChart(context, dateType, sportType, R.color
                    .color_activity_detail_step, context.getResources().getString(R.string
                    .s_activity_detail_unit_step));
            rl_activity_detail.removeAllViews();
            rl_activity_detail.addView(detailChart);
        }
    }

    @Override
    public void goToday() {
        super.goToday();
        UiManager.getInstance().showUI(ActivitySportDetailStepDayUI.class, null);
    }

    @Override
    public void goWeek() {
        super.goWeek();
        UiManager.getInstance().showUI(ActivitySportDetailStepWeekUI.class, null);
    }

    @Override
    public void onResume() {
        calendar = GlobalApp.getInstance().getCalendar();
        initData();
        setMonthView();
        getSportWeekMonthByDB();
    }

}
