/*
 * Shows one day of step data. Each onResume reads the calendar from GlobalApp, sets the step
 * header and goal tip, builds the chart on first use, loads the day's data, and then sets the date
 * view. goWeek and goMonth run the base-class versions first and then switch to the week and month
 * step screens.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.custom.ActivityDetailSportDataChart;

public class ActivitySportDetailStepDayUI extends ActivitySportDetailUI {
    private static final Class TAG = ActivitySportDetailStepDayUI.class;

    public ActivitySportDetailStepDayUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.ACTIVITY_DETAIL_STEP_DAY;
    }

    @Override
    public void init() {
        super.init();
    }

    /**
     * dateType 0 and sportType 0 select the daily step case in the shared base; the week and month
     * step screens use dateType 1 and 2.
     */
    private void initData() {
        dateType = 0;
        sportType = 0;
        //初始化顶部静态数据
        iv_activity_detail_sport_type_icon.setBackgroundResource(R.mipmap.activity_detail_step);
        tv_activity_detail_sport_type_text.setText(R.string.s_activity_detail_unit_step);
        tv_activity_detail_sport_total_value.setTextColor(context.getResources().getColor(R.color
                .color_activity_detail_step));
        // The stored step goal is shown as plain text in the step colour, so a goal of 8000
        // appears as "8000" followed by the step unit.
        int goalSport = (int) SpConfig.getValue("goal_step", 2);
        tv_activity_detail_goal_tip_value.setText(goalSport + "");
        tv_activity_detail_goal_tip_value.setTextColor(context.getResources().getColor(R.color
                .color_activity_detail_step));
        tv_activity_detail_goal_tip_unit.setText(R.string.s_activity_detail_unit_step);
        // The chart is built only once per instance. Clearing rl_activity_detail first leaves this
        // chart as its only child.
        if (detailChart == null) {
            detailChart = new ActivityDetailSportDataChart(context, dateType, sportType, R.color
                    .color_activity_detail_step, context.getResources().getString(R.string
                    .s_activity_detail_unit_step));
            rl_activity_detail.removeAllViews();
            rl_activity_detail.addView(detailChart);
        }
    }

    @Override
    public void goWeek() {
        super.goWeek();
        UiManager.getInstance().showUI(ActivitySportDetailStepWeekUI.class, null);
    }

    @Override
    public void goMonth() {
        super.goMonth();
        UiManager.getInstance().showUI(ActivitySportDetailStepMonthUI.class, null);
    }

    @Override
    public void onResume() {
        calendar = GlobalApp.getInstance().getCalendar();
        // Here the day's data is loaded before setDateView runs, which is the reverse of the order
        // used in the heart-rate day screen.
        initData();
        getSportDayByDB();
        setDateView();
    }
}
