/*
 * Fills the shared sport detail layout with calorie data for one day, using fields and loaders
 * inherited from ActivitySportDetailUI. onResume first copies the app-wide calendar. initData then
 * sets dateType 0 and sportType 2, the calorie icon, colours and stored goal, and builds the chart
 * once. After that the day's data is loaded from the database and the date header is drawn. goWeek
 * and goMonth run the base behaviour and then switch to the calorie week or month screen.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.custom.ActivityDetailSportDataChart;

/**
 * 活动详情卡路里每天
 */

public class ActivitySportDetailCaloriesDayUI extends ActivitySportDetailUI {

	private static final Class TAG =  ActivitySportDetailCaloriesDayUI.class;


	public ActivitySportDetailCaloriesDayUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.ACTIVITY_DETAIL_CALORIES_DAY;
	}

	@Override
	public void init() {
		super.init();
	}

	private void initData(){

		dateType = 0;
		sportType = 2;


		iv_activity_detail_sport_type_icon.setBackgroundResource(R.mipmap.activity_detail_calories);
		tv_activity_detail_sport_type_text.setText(R.string.s_activity_detail_unit_kcal);
		tv_activity_detail_sport_total_value.setTextColor(context.getResources().getColor(R.color.color_activity_detail_calories));

		// The stored value is cast to Integer, so a value of any other type throws
		// ClassCastException here.
		int goal_calories = (Integer)SpConfig.getValue("goal_calories",2);

		tv_activity_detail_goal_tip_value.setText(""+goal_calories);
		tv_activity_detail_goal_tip_value.setTextColor(context.getResources().getColor(R.color.color_activity_detail_calories));
		tv_activity_detail_goal_tip_unit.setText(R.string.s_activity_detail_unit_kcal);

		// The chart is built only on the first resume, with dateType 0 and the calorie colour and
		// unit, and is reused on later resumes.
		if(detailChart == null){
			detailChart = new ActivityDetailSportDataChart(context,dateType,
					2, R.color.color_activity_detail_calories,context.getResources().getString(R.string.s_activity_detail_unit_kcal));
			rl_activity_detail.removeAllViews();
			rl_activity_detail.addView(detailChart);
		}
	}

	@Override
	public void goWeek() {
		super.goWeek();
		// The base method runs before the screen switch.
		UiManager.getInstance().showUI(ActivitySportDetailCaloriesWeekUI.class, null);
	}

	@Override
	public void goMonth() {
		super.goMonth();
		UiManager.getInstance().showUI(ActivitySportDetailCaloriesMonthUI.class, null);
	}

	@Override
	public void onResume() {
		// The calendar is refreshed before initData and the day load run, so each resume uses the
		// date currently held by GlobalApp.
		calendar = GlobalApp.getInstance().getCalendar();
		initData();
		getSportDayByDB();
		setDateView();
	}

}
