/*
 * Checks that a confirmed reset clears the watch's reminders and returns its unit and first goal
 * to defaults. It also checks that the app's reminder table and step goal are emptied or reset,
 * and that the app sends its stored unit to the watch again a few seconds later.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.database.ReminderDao;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingResetUITest extends AppTestSupport {

    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        watch = boundWatch("TorroMex3");
    }

    @Test
    public void resetClearsTheWatchAndTheAppThenResendsTheUnit() {
        // A reminder and a non-default first goal are put on the watch so the reset has something
        // to clear.
        watch.reminders.add(new StandInWatch.Reminder(1, 7, 30, 0x7F, true, "Run"));
        watch.goals[0] = 120;
        SpConfig.putValue("unit", 0);
        ReminderDao reminders = new ReminderDao(GlobalApp.getInstance());
        linkOnDashboard();
        await(() -> reminders.getCount() == 1 && watch.unit == 1);      // the dashboard's first reads

        show(SettingResetUI.class);
        click(R.id.tv_setting_reset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset counts as done only once the watch has no reminders, its unit is 0 and the
        // app's reminder table is empty.
        await(() -> watch.reminders.isEmpty() && watch.unit == 0 && reminders.getCount() == 0);
        assertEquals(100, watch.goals[0]);
        assertEquals(7000, (int) SpConfig.getValue("goal_step", 2));

        // Five seconds on the main looper let the later unit write run; its success toast is then
        // the latest one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> watch.unit == 1);                                   // the stored unit goes back
        assertEquals(string(R.string.s_public_successful), toast());
    }
}
