/*
 * Drives the four-tab bottom navigation bar. bindViews looks up the bar and its radio buttons,
 * enlarges their top icons, shrinks the labels for Russian and makes this singleton every tab's
 * click listener. A click only asks UiManager to navigate to a page class. The checked tab changes
 * later, in update, when an Observable notification carrying a Page arrives. bindViews must run
 * before any click or update, since every other method dereferences the view fields it fills.
 */
package cn.torromex.appscomm.pedometer.view.navigation;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;
import cn.torromex.appscomm.pedometer.view.ui.goal.GoalUI;
import cn.torromex.appscomm.pedometer.view.ui.reminder.ReminderUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingUI;

import java.util.Observable;
import java.util.Observer;

/**
 * 底部导航控制器
 */
public class BottomManager implements OnClickListener, Observer {

    /**
     * Eagerly created single instance; its view fields belong to whichever activity last called
     * bindViews.
     */
    private static BottomManager instance = new BottomManager();

    private BottomManager() {
    }

    public static BottomManager getInstance() {
        return instance;
    }

    // 底部布局
    private RelativeLayout bottomLayout;

    // 活动按钮
    private RadioButton activityButton;
    // 目标按钮
    private RadioButton goalsButton;
    // 提醒按钮
    private RadioButton remindersButton;
    // 设置按钮
    private RadioButton settingsButton;

    /**
     * Call once the layout holding these ids is inflated, because resizing, the Russian text size
     * and listener binding all dereference the buttons found here.
     */
    public void bindViews(Activity activity) {

        bottomLayout = (RelativeLayout) activity.findViewById(R.id.rl_bottom);

        activityButton = (RadioButton) activity.findViewById(R.id.rb_bottom_activity);

        goalsButton = (RadioButton) activity.findViewById(R.id.rb_bottom_goals);

        remindersButton = (RadioButton) activity.findViewById(R.id.rb_bottom_reminders);

        settingsButton = (RadioButton) activity.findViewById(R.id.rb_bottom_settings);

        // 对每个tab 的图标重新设置Bounds
        resizeTabIcons();

        // values-ru 底部button 字体调小一些
        if ("ru".equals(DeviceHelper.language)) {
            // With one argument, setTextSize uses scaled pixels, so the labels become 9sp only
            // when DeviceHelper.language is "ru".
            activityButton.setTextSize(9);
            goalsButton.setTextSize(9);
            remindersButton.setTextSize(9);
            settingsButton.setTextSize(9);
        }

        bindClickListeners();
    }

    /**
     * Reads the top compound drawable (index 1) of each button, so every tab needs a top icon. One
     * Rect is built from the activity icon's minimum size doubled, and it is set on all four
     * icons: a 24x24 icon gives bounds 0,0 to 48,48. setCompoundDrawables uses these explicit
     * bounds, which is why they are set before each call.
     */
    private void resizeTabIcons() {

        Drawable[] drawables = activityButton.getCompoundDrawables();
        // 图标
        Drawable oldDrawable = drawables[1];
        // 把图标放大两倍
        Rect bounds = new Rect(0, 0, oldDrawable.getMinimumWidth() * 2, oldDrawable.getMinimumHeight() * 2);
        oldDrawable.setBounds(bounds);
        activityButton.setCompoundDrawables(null, oldDrawable, null, null);

        Drawable[] drawables2 = goalsButton.getCompoundDrawables();
        drawables2[1].setBounds(bounds);
        goalsButton.setCompoundDrawables(null, drawables2[1], null, null);

        Drawable[] drawables3 = remindersButton.getCompoundDrawables();
        drawables3[1].setBounds(bounds);
        remindersButton.setCompoundDrawables(null, drawables3[1], null, null);

        Drawable[] drawables4 = settingsButton.getCompoundDrawables();
        drawables4[1].setBounds(bounds);
        settingsButton.setCompoundDrawables(null, drawables4[1], null, null);
    }

    private void bindClickListeners() {

        activityButton.setOnClickListener(this);

        goalsButton.setOnClickListener(this);

        remindersButton.setOnClickListener(this);

        settingsButton.setOnClickListener(this);
    }

    /**
     * Routes a click by view id to UiManager, and ids other than the four tabs do nothing.
     * Highlighting happens in update, after the page change is reported.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // 运动
            case R.id.rb_bottom_activity:
                Log.i(BottomManager.class.getSimpleName(), "运动");
                UiManager.getInstance().navigateTo(ActivityUI.class);
                break;

            // 目标
            case R.id.rb_bottom_goals:
                Log.i(BottomManager.class.getSimpleName(), "目标");
                UiManager.getInstance().navigateTo(GoalUI.class);
                break;

            // 提醒
            case R.id.rb_bottom_reminders:
                Log.i(BottomManager.class.getSimpleName(), "提醒");
                UiManager.getInstance().navigateTo(ReminderUI.class);
                break;

            // 设置
            case R.id.rb_bottom_settings:
                Log.i(BottomManager.class.getSimpleName(), "设置");
                UiManager.getInstance().navigateTo(SettingUI.class);
                break;

            default:
                break;
        }

    }

    /**
     * 将选中的tab按钮文字设为选中颜色，其余设为未选中颜色。
     *
     * @param radioButton
     */
    private void highlightTab(RadioButton radioButton) {

        // All four labels are reset to the unselected color first; the chosen button must be
        // recolored after the resets, since it is one of the four.
        activityButton.setTextColor(GlobalApp.getInstance().getResources().getColor(R.color.color_bottom_text_no_select_bg));

        goalsButton.setTextColor(GlobalApp.getInstance().getResources().getColor(R.color.color_bottom_text_no_select_bg));

        remindersButton.setTextColor(GlobalApp.getInstance().getResources().getColor(R.color.color_bottom_text_no_select_bg));

        settingsButton.setTextColor(GlobalApp.getInstance().getResources().getColor(R.color.color_bottom_text_no_select_bg));

        radioButton.setTextColor(GlobalApp.getInstance().getResources().getColor(R.color.color_bottom_text_select_bg));

    }

    // 隐藏底部工具条
    private void hideBottomBar() {

        // GONE rather than INVISIBLE, so the bar stops taking layout space until showTab makes it
        // VISIBLE again.
        bottomLayout.setVisibility(View.GONE);
    }

    // 显示对应的Tab
    private final int activityIndex = 0;
    /**
     * Final ints with constant initializers are compile-time constants, which lets showTab use
     * them as case labels.
     */
    private final int goalIndex = 1;
    private final int reminderIndex = 2;
    private final int settingIndex = 3;

    /**
     * Always makes the bar visible, then checks and highlights the button for index 0 to 3; any
     * other index leaves the checked state unchanged.
     */
    private void showTab(int type) {

        bottomLayout.setVisibility(View.VISIBLE);
        LogUtil.print(BottomManager.class, "type : " + type, 0);
        switch (type) {

            // type 为0 时，定位到活动 Tab
            case activityIndex:
                activityButton.setChecked(true);
                highlightTab(activityButton);

                break;

            // type 为1 时，定位到目标 Tab
            case goalIndex:
                goalsButton.setChecked(true);
                highlightTab(goalsButton);

                break;

            // type 为2 时，定位到提醒Tab
            case reminderIndex:
                remindersButton.setChecked(true);
                highlightTab(remindersButton);

                break;

            // type 为3 时，定位到设置 Tab
            case settingIndex:
                settingsButton.setChecked(true);
                highlightTab(settingsButton);

                break;

            default:
                break;
        }
    }

    /**
     * Null or non-Page data is ignored. The listed setup, connection, firmware, reset, camera and
     * help-fix pages hide the bar. SETTING_HELP shares the settings tab with SETTING, and any
     * unlisted Page leaves the bar as it was.
     */
    @Override
    public void update(Observable observable, Object data) {

        if (data != null && data instanceof Page) {
            Page page = (Page) data;
            switch (page) {
                case WELCOME:
                case LOGIN:
                case REGISTER:
                case SETTING_CONNECT_BIND_UNBIND:
                case SETTING_CONNECT_OPEN_BLUETOOTH_TIP:
                case SETTING_CONNECT_LIGHT_DEVICE_TIP:
                case SETTING_CONNECT_FIND_DEVICE:
                case SETTING_CONNECT_PAIR:
                case SETTING_CONNECT_PAIR_RESULT:
                case SETTING_DFU_UPDATING:
                case SETTING_DFU_RESULT:
                case SETTING_RESET:
                case SETTING_CAMERA_BACK:
                case SETTING_CAMERA_FRONT:
                case SETTING_HELP_FIX_TYPE:
                case SETTING_HELP_FIX_TYPE_HOME_PAGE:
                case SETTING_HELP_FIX_TYPE_HOME_PAGE_FIX_SN:
                case SETTING_HELP_FIX_TYPE_OTA:
                    // 隐藏底部工具条
                    hideBottomBar();
                    break;
                case ACTIVITY:
                    showTab(activityIndex);
                    break;
                case GOAL:
                    showTab(goalIndex);
                    break;
                case REMINDER:
                    showTab(reminderIndex);
                    break;
                case SETTING_HELP:
                case SETTING:
                    showTab(settingIndex);
                    break;
                default:
                    break;
            }
        }

    }

}
