package cn.torromex.appscomm.pedometer;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.LoginUI;
import cn.torromex.appscomm.pedometer.view.ui.RegisterUI;
import cn.torromex.appscomm.pedometer.view.ui.WelcomeUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;
import cn.torromex.appscomm.pedometer.view.ui.goal.GoalUI;
import cn.torromex.appscomm.pedometer.view.ui.reminder.ReminderUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: GlobalApp, MainActivity, the first page, the bars and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void freshInstallShowsWelcomeWithBothBarsHidden() {
        MainActivity activity = start();
        assertTrue(DeviceHelper.currentUI instanceof WelcomeUI);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_bottom).getVisibility());

        activity.findViewById(R.id.bt_welcome_register).performClick();
        assertTrue(DeviceHelper.currentUI instanceof RegisterUI);
        DeviceHelper.currentUI.goBack();
        activity.findViewById(R.id.bt_welcome_login).performClick();
        assertTrue(DeviceHelper.currentUI instanceof LoginUI);
    }

    @Test
    public void autoLoginStartsOnLogin() {
        SpConfig.initDefaults();
        SpConfig.putValue("auto_login", true);
        start();
        assertTrue(DeviceHelper.currentUI instanceof LoginUI);
    }

    @Test
    public void bottomTabsOpenTheirPagesAndTitles() {
        MainActivity activity = start();
        UiManager.getInstance().navigateTo(SettingUI.class);
        int[] tabs = {R.id.rb_bottom_goals, R.id.rb_bottom_reminders, R.id.rb_bottom_settings, R.id.rb_bottom_activity};
        Class<?>[] pages = {GoalUI.class, ReminderUI.class, SettingUI.class, ActivityUI.class};
        int[] titles = {R.string.s_title_goal, R.string.s_title_reminder, R.string.s_title_setting, 0};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i], DeviceHelper.currentUI.getClass());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bottom).getVisibility());
            if (titles[i] != 0) {
                assertEquals(activity.getString(titles[i]),
                        ((TextView) activity.findViewById(R.id.tv_title_center_title)).getText().toString());
            }
        }
    }
}
