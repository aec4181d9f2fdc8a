/*
 * Shows one day's sleep chart and links to the week and month sleep pages. The "more" popup offers
 * start sleep, add sleep and cancel. onResume reads the selected date from GlobalApp first, then
 * initData sets the header and creates the chart, and the inherited setDayView and getSleepDayByDB
 * fill the view for that date.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.custom.ActivityDetailSleepDayDataChart;
import cn.torromex.appscomm.pedometer.widget.SleepMorePopup;

/**
 * **************************************************<br/>
 * @Description 运动详情 - 睡眠页面<br/>
 * **************************************************<br/>
 */
public class ActivitySleepDetailSleepDayUI extends ActivitySleepDetaiUI {

    static final Class TAG = ActivitySleepDetailSleepDayUI.class;

    /**
     * Created on the first goMore and then reused for later taps.
     */
    SleepMorePopup sleepMorePopupWindow;  //本日睡眠 点击更多 对话框


    public ActivitySleepDetailSleepDayUI(Context context) {
        super(context);
    }


    @Override
    public Page getID() {
        return Page.ACTIVITY_DETAIL_SLEEP_DAY;
    }

    private void initData() {

        // The day page hides the goal tip and shows the sleep icon, label and colour in the
        // inherited header.
        findViewById(R.id.ll_activity_detail_goal_tip).setVisibility(View.GONE);
        iv_activity_detail_sport_type_icon.setBackgroundResource(R.mipmap.activity_detail_sleep);
        tv_activity_detail_sport_type_text.setText(R.string.s_activity_detail_unit_sleep);
        tv_activity_detail_sport_total_value.setTextColor(context.getResources().getColor(R.color.color_activity_detail_sleep));

        // The chart is created and attached only once. setData(null) leaves it empty until
        // getSleepDayByDB supplies the day's data.
        if (detailChart == null) {
            detailChart = new ActivityDetailSleepDayDataChart(context);
            ll_activity_detail_sleep_day_chart.removeAllViews();
            ll_activity_detail_sleep_day_chart.addView(detailChart);
            detailChart.setData(null);
        }
    }

    ////////////////////////////////////以上为具体业务///////////////////////////////////////////////////


    ////////////////////////////////////以下为点击事件///////////////////////////////////////////////////
    @Override
    public void goWeek() {
        UiManager.getInstance().showUI(ActivitySleepDetailSleepWeekUI.class, null);
    }

    @Override
    public void goMonth() {
        UiManager.getInstance().showUI(ActivitySleepDetailSleepMonthUI.class, null);
    }


    @Override
    public void goMore() {

        // The listener reads sleepMorePopupWindow, which is assigned before the popup can be shown
        // or clicked.
        if (sleepMorePopupWindow == null) {

            sleepMorePopupWindow = new SleepMorePopup(context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.tv_activity_detail_start_sleep :
                            sleepMorePopupWindow.dismiss();
                            UiManager.getInstance().showUI(ActivitySleepDetailStartSleepUI.class, null);
                            LogUtil.info(TAG, "开始睡眠...!!!");
                            break;

                        case R.id.tv_activity_detail_add_sleep :
                            sleepMorePopupWindow.dismiss();
                            // The add page's goBack uses navigateTo to return to this page.
                            UiManager.getInstance().navigateTo(ActivitySleepDetailAddSleepUI.class);
                            LogUtil.info(TAG, "新增睡眠...!!!");
                            break;

                        case R.id.tv_activity_detail_cancel :
                            sleepMorePopupWindow.dismiss();
                            LogUtil.info(TAG, "取消睡眠...!!!");
                            break;
                    }
                }
            });
        }

        sleepMorePopupWindow.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onResume() {
        // The calendar must be set before setDayView and getSleepDayByDB so that both use the date
        // selected in GlobalApp.
        calendar = GlobalApp.getInstance().getCalendar();
        initData();
        setDayView();
        getSleepDayByDB();
    }

}
