/*
 * Drives one shared title bar at the top of the screen. It shows or hides the bar's parts for each
 * Page and passes taps on them to DeviceHelper.currentUI. attach must run first, since it looks up
 * every view this class uses and sets the click listeners. After that, update gets a Page from an
 * Observable and sets up the whole bar for it. It first hides every part, then turns on only the
 * parts that Page needs, and may mark one of the day, week or month tabs as selected. The public
 * setters change single parts of the bar between page changes.
 */
package cn.torromex.appscomm.pedometer.view.navigation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.database.ReminderDao;

import java.util.Observable;
import java.util.Observer;

/**
 * Acts both as the click listener for every title-bar control and as an Observer of page changes.
 * Taps on the bar and page changes therefore both pass through this one object.
 */
public class TitleBar implements View.OnClickListener, Observer {

    /**
     * Passed to LogUtil.info as the tag on every log line written here.
     */
    private static final Class TAG = TitleBar.class;

    /**
     * Created eagerly, so every caller shares one instance. That instance always works on the
     * views of the Activity most recently given to attach.
     */
    private static TitleBar instance = new TitleBar();

    private RelativeLayout titleLayout;
    private RelativeLayout leftLayout;
    private RelativeLayout rightLayout;
    private TextView centerTitle;
    private LinearLayout centerBar;
    private TextView todayText, weekText, monthText;
    private ImageView shareImage, moreImage;
    private TextView saveText, editText, nextText;

    /**
     * activity is used for the share check and the Toast. context comes from GlobalApp and is used
     * for resources, strings and the ReminderDao.
     */
    private Activity activity;
    private Context context;

    /**
     * Private so that getInstance is the only way to reach the bar.
     */
    private TitleBar() {
    }

    public static TitleBar getInstance() {
        return instance;
    }

    /**
     * 获取控件引用并让本类引用该activity
     */
    public void attach(Activity activity) {
        // Every view must exist in the given Activity's layout. The casts assume the layout's
        // types match these fields.
        titleLayout = (RelativeLayout) activity.findViewById(R.id.rl_title);
        leftLayout = (RelativeLayout) activity.findViewById(R.id.rl_title_left);
        rightLayout = (RelativeLayout) activity.findViewById(R.id.rl_title_right);

        centerTitle = (TextView) activity.findViewById(R.id.tv_title_center_title);
        centerBar = (LinearLayout) activity.findViewById(R.id.ll_title_center_bar);

        todayText = (TextView) activity.findViewById(R.id.tv_title_today);
        weekText = (TextView) activity.findViewById(R.id.tv_title_week);
        monthText = (TextView) activity.findViewById(R.id.tv_title_month);

        shareImage = (ImageView) activity.findViewById(R.id.iv_title_right_share);
        moreImage = (ImageView) activity.findViewById(R.id.iv_title_right_more);

        saveText = (TextView) activity.findViewById(R.id.tv_title_right_save);
        editText = (TextView) activity.findViewById(R.id.tv_title_right_edit);
        nextText = (TextView) activity.findViewById(R.id.tv_title_right_next);

        // The activity and context fields are set only here. Until attach has run, onClick, update
        // and the setters all work on null fields.
        this.activity = activity;
        this.context = GlobalApp.getInstance();

        // Listeners are bound again on each attach, so the views of a newly attached Activity also
        // report their taps here.
        bindClickListeners();
    }

    /**
     * Wires nine controls to onClick: the left area, the three tabs, share, more, save, edit and
     * next. The center title and centerBar get no listener of their own.
     */
    private void bindClickListeners() {
        leftLayout.setOnClickListener(this);

        todayText.setOnClickListener(this);
        weekText.setOnClickListener(this);
        monthText.setOnClickListener(this);

        shareImage.setOnClickListener(this);
        moreImage.setOnClickListener(this);

        saveText.setOnClickListener(this);
        editText.setOnClickListener(this);
        nextText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view. Ids that are not listed, such as those of views
        // this class does not bind, fall to the default branch and do nothing.
        switch (v.getId()) {
            case R.id.rl_title_left:
                LogUtil.info(TAG, "返回键");
                // This branch and the other navigation branches assume DeviceHelper.currentUI has
                // already been set when the tap happens.
                DeviceHelper.currentUI.goBack();
                break;
            case R.id.tv_title_today:
                LogUtil.info(TAG, "天");
                // The tab is highlighted before currentUI is told to switch, so the bar shows the
                // new range even if the switch takes time. Tapping Week, for example, sets the
                // week selector and then calls goWeek.
                updateTabBackground(R.id.tv_title_today);
                DeviceHelper.currentUI.goToday();
                break;
            case R.id.tv_title_week:
                LogUtil.info(TAG, "周");
                updateTabBackground(R.id.tv_title_week);
                DeviceHelper.currentUI.goWeek();
                break;
            case R.id.tv_title_month:
                LogUtil.info(TAG, "月");
                updateTabBackground(R.id.tv_title_month);
                DeviceHelper.currentUI.goMonth();
                break;
            case R.id.iv_title_right_share:
                LogUtil.info(TAG, "分享");
                // Only the failure case is handled here: when isShareAvailable returns false, a
                // short Toast appears. When it returns true, this branch does nothing further.
                if (!DateUtils.isShareAvailable(activity)) {
                    Toast.makeText(activity, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_title_right_more:
                LogUtil.info(TAG, "更多");
                DeviceHelper.currentUI.goMore();
                break;
            case R.id.tv_title_right_save:
                LogUtil.info(TAG, "保存");
                // Save and edit receive both text views, so the page's own code can switch which
                // of the two is shown.
                DeviceHelper.currentUI.goSave(saveText, editText);
                break;
            case R.id.tv_title_right_edit:
                LogUtil.info(TAG, "编辑");
                DeviceHelper.currentUI.goEdit(saveText, editText);
                break;
            case R.id.tv_title_right_next:
                LogUtil.info(TAG, "下一步");
                DeviceHelper.currentUI.goNext();
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏标题栏
     */
    private void hideTitleLayout() {
        titleLayout.setVisibility(View.GONE);
    }

    /**
     * 显示标题栏
     */
    private void showTitleLayout() {
        titleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 保存按钮状态
     */
    public void setSaveVisible(boolean isEnabled) {
        // Uses GONE, so a hidden save button takes up no space and the other right-side controls
        // may shift.
        saveText.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike configureTitle and setSaveVisible, this hides with INVISIBLE. The hidden buttons keep
     * their layout space, so the visible ones stay where they are.
     */
    public void setRightButtonsVisible(boolean isSaveVisible, boolean isEditVisible, boolean isShareVisible, boolean isMoreVisible, boolean isNextVisible) {
        saveText.setVisibility(isSaveVisible ? View.VISIBLE : View.INVISIBLE);
        editText.setVisibility(isEditVisible ? View.VISIBLE : View.INVISIBLE);
        shareImage.setVisibility(isShareVisible ? View.VISIBLE : View.INVISIBLE);
        moreImage.setVisibility(isMoreVisible ? View.VISIBLE : View.INVISIBLE);
        nextText.setVisibility(isNextVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设置title文字
     */
    public void setCenterTitle(String text) {
        // A null or empty text leaves the old title in place. Visibility is not changed, so the
        // text may still be hidden if the current page turned centerTitle off.
        if (!TextUtils.isEmpty(text)) {
            centerTitle.setText(text);
        }
    }

    /**
     * 隐藏全部View
     */
    private void hideAllViews() {
        // Leaves titleLayout alone and hides only its children. The whole bar is shown or hidden
        // separately by showTitleLayout and hideTitleLayout.
        leftLayout.setVisibility(View.GONE);
        centerBar.setVisibility(View.GONE);
        centerTitle.setVisibility(View.GONE);
        saveText.setVisibility(View.GONE);
        editText.setVisibility(View.GONE);
        nextText.setVisibility(View.GONE);
        shareImage.setVisibility(View.GONE);
        moreImage.setVisibility(View.GONE);
    }

    /**
     * 更新tab
     */
    private void updateTabBackground(int id) {
        // 天
        todayText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_day_no_selector));
        // 周
        weekText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_week_no_selector));
        // 月
        monthText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_month_no_selector));

        // All three tabs were reset to their unselected drawables above, so at most one tab ends
        // up selected. An id other than the three tabs leaves all of them unselected.
        switch (id) {
            case R.id.tv_title_today:
                todayText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_day_selector));
                break;
            case R.id.tv_title_week:
                weekText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_week_selector));
                break;
            case R.id.tv_title_month:
                monthText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_month_selector));
                break;
            default:
                break;
        }
    }

    /**
     * 配置标题
     *
     * @param isShowLeft      是否显示左侧返回键
     * @param centerText      title中间text
     * @param isShowSave      是否显示右侧保存按钮
     * @param isShowEdit      是否显示编辑
     * @param isShowCenterBar 是否显示tab
     * @param isShowShare     是否显示分享
     * @param isShowMore      是否显示更多
     * @param isShowNext      是否显示下一步按钮
     */
    private void configureTitle(boolean isShowLeft, String centerText, boolean isShowSave, boolean isShowEdit, boolean isShowCenterBar, boolean isShowShare, boolean isShowMore, boolean isShowNext) {
        // title左侧返回键是否显示
        leftLayout.setVisibility(isShowLeft ? View.VISIBLE : View.GONE);

        // Treats null and empty text the same way and hides the center title. The detail pages
        // pass "" so that centerBar takes the middle instead.
        if (!TextUtils.isEmpty(centerText)) {
            LogUtil.info(TAG, "text : " + centerText);
            centerTitle.setVisibility(View.VISIBLE);
            centerTitle.setText(centerText);
        } else {
            centerTitle.setVisibility(View.GONE);
        }

        // title右侧保存按钮是否显示
        saveText.setVisibility(isShowSave ? View.VISIBLE : View.GONE);
        // Edit is switched separately from save, so a page can show either one, both or neither.
        editText.setVisibility(isShowEdit ? View.VISIBLE : View.GONE);

        // 标题、编辑、下一步、天、周月、分享、更多是否显示
        centerBar.setVisibility(isShowCenterBar ? View.VISIBLE : View.GONE);
        shareImage.setVisibility(isShowShare ? View.VISIBLE : View.GONE);
        moreImage.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
        nextText.setVisibility(isShowNext ? View.VISIBLE : View.GONE);
    }

    @Override
    public void update(Observable observable, Object object) {
        // Ignores any notification that does not carry a Page. This covers plain notifyObservers
        // calls that pass null.
        if (object == null || !(object instanceof Page)) {
            return;
        }

        // 先隐藏所有的
        hideAllViews();
        // 显示标题栏
        showTitleLayout();

        // The bar has already been reset to visible with all children hidden. So each case only
        // needs to turn parts on, and a Page with no case ends with an empty but visible bar.
        switch ((Page) object) {
            // These two pages hide the whole bar. This is the only place that undoes the earlier
            // showTitleLayout.
            case WELCOME:
            case ACTIVITY:
                hideTitleLayout();
                break;
            case ACTIVITY_SHARE:
                // Shows back, a text title and next, but no tabs, share or more.
                configureTitle(true, context.getString(R.string.s_bottom_activity), false, false, false, false, false, true);
                break;
            // Step, distance, calorie and heart-rate day pages show back, the tab bar and share.
            // Day is then selected, because hideAllViews does not reset the tab backgrounds.
            case ACTIVITY_DETAIL_STEP_DAY:
            case ACTIVITY_DETAIL_DISTANCE_DAY:
            case ACTIVITY_DETAIL_CALORIES_DAY:
            case ACTIVITY_DETAIL_HEART_RATE_DAY:
                configureTitle(true, "", false, false, true, true, false, false);
                updateTabBackground(R.id.tv_title_today);
                break;
            // Each of these week pages selects the Week tab, even when the user arrived here from
            // another tab.
            case ACTIVITY_DETAIL_STEP_WEEK:
            case ACTIVITY_DETAIL_DISTANCE_WEEK:
            case ACTIVITY_DETAIL_CALORIES_WEEK:
            case ACTIVITY_DETAIL_HEART_RATE_WEEK:
            case ACTIVITY_DETAIL_SLEEP_WEEK:
                configureTitle(true, "", false, false, true, true, false, false);
                updateTabBackground(R.id.tv_title_week);
                break;
            // Month pages are set up like the week pages, with the Month tab highlighted.
            case ACTIVITY_DETAIL_STEP_MONTH:
            case ACTIVITY_DETAIL_DISTANCE_MONTH:
            case ACTIVITY_DETAIL_CALORIES_MONTH:
            case ACTIVITY_DETAIL_HEART_RATE_MONTH:
            case ACTIVITY_DETAIL_SLEEP_MONTH:
                configureTitle(true, "", false, false, true, true, false, false);
                updateTabBackground(R.id.tv_title_month);
                break;
            case ACTIVITY_DETAIL_START_SLEEP:
                configureTitle(true, context.getString(R.string.s_title_sleep), false, false, false, false, false, false);
                break;
            case ACTIVITY_DETAIL_ADD_SLEEP:
                configureTitle(true, context.getString(R.string.s_title_sleep_add), true, false, false, false, false, false);
                break;
            // The sleep day page also turns on more, which the day pages above leave off.
            case ACTIVITY_DETAIL_SLEEP_DAY:
                configureTitle(true, "", false, false, true, true, true, false);
                updateTabBackground(R.id.tv_title_today);
                break;
            case LOGIN:
                configureTitle(true, context.getString(R.string.s_title_login), false, false, false, false, false, false);
                break;
            case LOGIN_FORGOT_PASSWORD:
                configureTitle(true, context.getString(R.string.s_title_login_forgot_password), false, false, false, false, false, false);
                break;
            case REGISTER:
                configureTitle(true, context.getString(R.string.s_title_register), false, false, false, false, false, false);
                break;
            // GOAL, REMINDER and SETTING are shown without the back area. Here the left slot stays
            // empty.
            case GOAL:
                configureTitle(false, context.getString(R.string.s_title_goal), false, false, false, false, false, false);
                break;
            case REMINDER:
                // Reads the reminder count from the database each time this Page arrives, so the
                // buttons match the current data.
                int count = new ReminderDao(context).getCount();
                // 如果总数为0,不显示编辑;反之,显示编辑
                configureTitle(false, context.getString(R.string.s_title_reminder), count == 0, count != 0, false, false, false, false);
                break;
            case REMINDER_ADD_CHG:
                configureTitle(true, context.getString(R.string.s_title_reminder), true, false, false, false, false, false);
                break;
            case SETTING:
                configureTitle(false, context.getString(R.string.s_title_setting), false, false, false, false, false, false);
                break;
            // The DFU updating and DFU result pages show the same title and controls.
            case SETTING_DFU_UPDATING:
                configureTitle(true, context.getString(R.string.s_setting_dfu_set_up), false, false, false, false, false, false);
                break;
            case SETTING_DFU_RESULT:
                configureTitle(true, context.getString(R.string.s_setting_dfu_set_up), false, false, false, false, false, false);
                break;
            case SETTING_MY_PROFILE:
                configureTitle(true, context.getString(R.string.s_title_my_profile), true, false, false, false, false, false);
                break;
            case SETTING_MY_PROFILE_NEW_PASSWORD:
                configureTitle(true, context.getString(R.string.s_title_new_password), true, false, false, false, false, false);
                break;
            case SETTING_MY_PROFILE_CHANGE_EMAIL:
                configureTitle(true, context.getString(R.string.s_change_email_capital), true, false, false, false, false, false);
                break;
            case SETTING_HEART_RATE:
                configureTitle(true, context.getString(R.string.s_title_heart_rate), true, false, false, false, false, false);
                break;
            case SETTING_NOTIFICATIONS:
            // Both notification pages share one title, with back as the only control.
            case SETTING_NOTIFICATIONS_SHOCK:
                configureTitle(true, context.getString(R.string.s_title_notifications), false, false, false, false, false, false);
                break;
            case SETTING_WATCH_FACES:
                configureTitle(true, context.getString(R.string.s_title_watch_faces), false, false, false, false, false, false);
                break;
            case SETTING_CAMERA_BACK:
            case SETTING_CAMERA_FRONT:
                configureTitle(true, context.getString(R.string.s_setting_camera), false, false, false, false, false, false);
                break;
            case SETTING_ADVANCED_SETTINGS:
                configureTitle(true, context.getString(R.string.s_title_advance_settings), false, false, false, false, false, false);
                break;
            case SETTING_ADVANCED_SETTINGS_INACTIVITY_ALERT:
                configureTitle(true, context.getString(R.string.s_title_inactivity_alert), true, false, false, false, false, false);
                break;
            case SETTING_ADVANCED_SETTINGS_PRESET_SLEEP:
                configureTitle(true, context.getString(R.string.s_title_reset_sleep), true, false, false, false, false, false);
                break;
            case SETTING_ADVANCED_SETTINGS_CALORIES_TYPE:
                configureTitle(true, context.getString(R.string.s_title_calories_type), true, false, false, false, false, false);
                break;
            case SETTING_ADVANCED_SETTINGS_RAISE_WAKE:
                configureTitle(true, context.getString(R.string.s_title_raise_wake), false, false, false, false, false, false);
                break;
            case SETTING_ADVANCED_SETTINGS_WEARING_HABITS:
                configureTitle(true, context.getString(R.string.s_title_wearing_habits), true, false, false, false, false, false);
                break;
            case SETTING_CONNECT_BIND_UNBIND:
                // Reads the value stored under the key watch_ID, passing 1 as the second argument,
                // and casts it to String. A stored value of any other type would make the cast
                // fail.
                String tag = (String) SpConfig.getValue("watch_ID", 1);
                // Null or empty gives the watch-selection title. Any stored text gives the set-up
                // title.
                configureTitle(true, TextUtils.isEmpty(tag) ? context.getString(R.string.s_title_watch_selection) : context.getString(R.string.s_title_set_up), false, false, false, false, false, false);
                break;
            case SETTING_CONNECT_START_TIP:
                configureTitle(true, context.getString(R.string.s_title_watch_selection), false, false, false, false, false, false);
                break;
            case SETTING_CONNECT_SETUP_TIP:
            case SETTING_CONNECT_OPEN_BLUETOOTH_TIP:
            case SETTING_CONNECT_LIGHT_DEVICE_TIP:
            case SETTING_CONNECT_FIND_DEVICE:
            case SETTING_CONNECT_PAIR:
                configureTitle(true, context.getString(R.string.s_title_set_up), false, false, false, false, false, false);
                break;
            // Same title as the other connect steps, but with no back area on the result page.
            case SETTING_CONNECT_PAIR_RESULT:
                configureTitle(false, context.getString(R.string.s_title_set_up), false, false, false, false, false, false);
                break;
            case SETTING_RESET:
                configureTitle(true, context.getString(R.string.s_title_reset), false, false, false, false, false, false);
                break;
            case SETTING_HELP:
            // Every help sub-page shows the same help title with only back enabled.
            case SETTING_HELP_FIX_TYPE:
            case SETTING_HELP_FIX_TYPE_HOME_PAGE:
            case SETTING_HELP_FIX_TYPE_HOME_PAGE_FIX_SN:
            case SETTING_HELP_FIX_TYPE_OTA:
                configureTitle(true, context.getString(R.string.s_setting_help), false, false, false, false, false, false);
                break;
            case SETTING_ABOUT_US:
                configureTitle(true, context.getString(R.string.s_setting_about_us), false, false, false, false, false, false);
                break;
            // Pages not listed keep the bar visible with every child hidden, as set up before the
            // switch.
            default:
                break;
        }
    }
}
