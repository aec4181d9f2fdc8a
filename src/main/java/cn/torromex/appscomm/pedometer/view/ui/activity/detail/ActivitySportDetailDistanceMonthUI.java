/*
 * Shows distance for a month in the shared sport detail layout. Each resume copies the app-wide
 * calendar, then initData chooses a miles or kilometres label from the stored unit. It sets
 * dateType 2 and sportType 1, hides the total data view, shows the goal, and either builds the
 * chart or passes the new label to the existing one. setMonthView then runs before
 * getSportWeekMonthByDB. goToday and goWeek switch screens directly without calling the base
 * method.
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
 * 活动详情距离按照每月显示
 */

public class ActivitySportDetailDistanceMonthUI extends ActivitySportDetailUI {

	public ActivitySportDetailDistanceMonthUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.ACTIVITY_DETAIL_DISTANCE_MONTH;
	}

	private void initData(){

		// 单位为0时显示英里，否则显示公里
		int keyUnit = (Integer)SpConfig.getValue("unit", 2);
		String strDistance;

		if (keyUnit == 0) {
			strDistance = context.getResources().getString(R.string.s_activity_detail_unit_miles);
		} else {
			strDistance = context.getResources().getString(R.string.s_activity_detail_unit_km);
		}


		dateType = 2;
		sportType = 1;


		iv_activity_detail_sport_type_icon.setBackgroundResource(R.mipmap.activity_detail_distance);
		tv_activity_detail_sport_type_text.setText(strDistance);

		// INVISIBLE hides the total data view while keeping its space in the layout.
		rl_activity_detail_sport_data_view.setVisibility(View.INVISIBLE);

		// The stored goal must be an Integer, or the cast throws.
		int goal_distance = (Integer)SpConfig.getValue("goal_distance",2);

		tv_activity_detail_goal_tip_value.setText(""+goal_distance);
		tv_activity_detail_goal_tip_value.setTextColor(context.getResources().getColor(R.color.color_activity_detail_distance));
		tv_activity_detail_goal_tip_unit.setText(strDistance);


		// The chart is created once, with dateType 2; on later resumes only its unit label is
		// refreshed.
		if(detailChart == null){
			detailChart = new ActivityDetailSportDataChart(context,dateType, 1, R.color.color_activity_detail_distance,strDistance);
			rl_activity_detail.removeAllViews();
			rl_activity_detail.addView(detailChart);
		}else{
			detailChart.setLineSportType(strDistance);
		}
	}

	@Override
	public void goToday() {
		UiManager.getInstance().showUI(ActivitySportDetailDistanceDayUI.class, null);
	}

	@Override
	public void goWeek() {
		UiManager.getInstance().showUI(ActivitySportDetailDistanceWeekUI.class, null);
	}

	@Override
	public void onResume() {
		// The calendar is refreshed first, and the month view is set before the database read.
		calendar = GlobalApp.getInstance().getCalendar();
		initData();
		setMonthView();
		getSportWeekMonthByDB();
	}

}
