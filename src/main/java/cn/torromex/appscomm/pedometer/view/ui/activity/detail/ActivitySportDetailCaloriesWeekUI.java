/*
 * Shows calories for a week in the shared sport detail layout inherited from
 * ActivitySportDetailUI. On each resume it copies the app-wide calendar, then initData sets
 * dateType 1 and sportType 2, hides the total data view, shows the stored calorie goal and builds
 * the chart once. After that, setWeekView runs before getSportWeekMonthByDB. goToday and goMonth
 * open the calorie day or month screen without calling the base method.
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
 * 活动详情时候卡路里选择每周
 */

public class ActivitySportDetailCaloriesWeekUI extends ActivitySportDetailUI {

	public ActivitySportDetailCaloriesWeekUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.ACTIVITY_DETAIL_CALORIES_WEEK;
	}

	private void initData(){

		dateType = 1;
		sportType = 2;


		iv_activity_detail_sport_type_icon.setBackgroundResource(R.mipmap.activity_detail_calories);
		tv_activity_detail_sport_type_text.setText(R.string.s_activity_detail_unit_kcal);

		// INVISIBLE keeps the hidden view's layout space, so the rest of the screen does not move.
		rl_activity_detail_sport_data_view.setVisibility(View.INVISIBLE);

		// The goal is read as an Integer; a stored value of another type fails the cast.
		int goal_calories = (Integer)SpConfig.getValue("goal_calories",2);

		tv_activity_detail_goal_tip_value.setText(""+goal_calories);
		tv_activity_detail_goal_tip_value.setTextColor(context.getResources().getColor(R.color.color_activity_detail_calories));
		tv_activity_detail_goal_tip_unit.setText(R.string.s_activity_detail_unit_kcal);

		// The chart is created once, with dateType 1 and the calorie unit, and later resumes reuse
		// it.
		if(detailChart == null){
			detailChart = new ActivityDetailSportDataChart(context,dateType, 2, R.color.color_activity_detail_calories,context.getResources().getString(R.string.s_activity_detail_unit_kcal));
			rl_activity_detail.removeAllViews();
			rl_activity_detail.addView(detailChart);
		}

	}

	@Override
	public void goToday() {
		UiManager.getInstance().showUI(ActivitySportDetailCaloriesDayUI.class, null);
	}

	@Override
	public void goMonth() {
		UiManager.getInstance().showUI(ActivitySportDetailCaloriesMonthUI.class, null);
	}

	@Override
	public void onResume() {
		// The calendar is refreshed first, and the week range is set before the database load.
		calendar = GlobalApp.getInstance().getCalendar();
		initData();
		setWeekView();
		getSportWeekMonthByDB();
	}

}
