/*
 * Drives the running app through AppTestSupport's helpers and checks the first screen and the
 * shell around the pages. After each click or key, every test reads DeviceHelper.currentUI to
 * learn which page is on screen. It also reads the shared title bar (rl_title) and bottom bar
 * (rl_bottom) from the activity. The autoLogin flag is read only in the beforeStart hook, so a
 * test that wants stored credentials sets it before calling startCloudAndApp.
 */
package cn.torromex.appscomm.pedometer;

import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.ui.LoginUI;
import cn.torromex.appscomm.pedometer.view.ui.RegisterUI;
import cn.torromex.appscomm.pedometer.view.ui.WelcomeUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;
import cn.torromex.appscomm.pedometer.view.ui.goal.GoalUI;
import cn.torromex.appscomm.pedometer.view.ui.reminder.ReminderUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start: GlobalApp, MainActivity, the first page, the bars and the tabs. */
public class MainActivityTest extends AppTestSupport {
    /**
     * False unless a test sets it; while false, beforeStart writes no preferences at all.
     */
    private boolean autoLogin;

    @Override
    protected void beforeStart() {
        if (autoLogin) {
            SpConfig.initDefaults();
            SpConfig.putValue("auto_login", true);
        }
    }
    @Test
    public void freshInstallShowsWelcomeWithBothBarsHiddenAndItsButtonsLead() {
        assertTrue(DeviceHelper.currentUI instanceof WelcomeUI);
        assertEquals(View.GONE, view(R.id.rl_title).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_bottom).getVisibility());

        click(R.id.bt_welcome_register);
        assertTrue(DeviceHelper.currentUI instanceof RegisterUI);
        // Returns to the welcome page; without it the login button clicked next would not be on
        // screen.
        DeviceHelper.currentUI.goBack();
        click(R.id.bt_welcome_login);
        assertTrue(DeviceHelper.currentUI instanceof LoginUI);
    }

    @Test
    public void backOnARootPageAsksThenExits() {
        // The first press only warns: the toast appears and the process is still alive.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(string(R.string.s_public_press_again_exit), toast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // A second press ends the process, which ShadowProcess records as a kill of this pid.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void autoLoginStartsOnLogin() throws Exception {
        autoLogin = true;
        startCloudAndApp();
        assertTrue(DeviceHelper.currentUI instanceof LoginUI);
    }

    @Test
    public void bottomTabsOpenTheirPagesAndTitles() {
        // Starts on the settings page, so the first click, on goals, is a real switch between
        // tabs.
        show(SettingUI.class);
        int[] tabs = {R.id.rb_bottom_goals, R.id.rb_bottom_reminders, R.id.rb_bottom_settings, R.id.rb_bottom_activity};
        Class<?>[] pages = {GoalUI.class, ReminderUI.class, SettingUI.class, ActivityUI.class};
        // Parallel to tabs and pages by index; 0 marks the activity tab, whose title is not
        // compared.
        int[] titles = {R.string.s_title_goal, R.string.s_title_reminder, R.string.s_title_setting, 0};
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i]);
            assertEquals(pages[i], DeviceHelper.currentUI.getClass());
            assertEquals(View.VISIBLE, view(R.id.rl_bottom).getVisibility());
            if (titles[i] != 0) {
                assertEquals(string(titles[i]), ((TextView) view(R.id.tv_title_center_title)).getText().toString());
            }
        }
    }
}
