/*
 * Runs the reminder screens against a watch bound with one reminder. The first connect copies the
 * watch's list into the local database. The first test adds a reminder, switches it off, changes
 * its type and deletes the other one, checking the watch's list and the page's rows after each
 * step. The second test checks the form's checks in order (day, then type, then a time already
 * taken), and that nothing reaches the watch or the database.
 */
package cn.torromex.appscomm.pedometer.view.ui.reminder;

import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.database.ReminderDao;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ReminderUITest extends AppTestSupport {

    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        watch = boundWatch("TorroMex3");
        watch.reminders.add(new StandInWatch.Reminder(0, 8, 30, 0x7F, true, ""));    // eat, every day
    }

    private ListViewItem row(int n) {
        // Only two rows exist, item1 and item2; any n other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        return view(new int[]{R.id.clv_reminder_item1, R.id.clv_reminder_item2}[n]);
    }

    private static String top(ListViewItem row) {
        return ((TextView) row.findViewById(R.id.tv_lv_text_top)).getText().toString();
    }

    @Test
    public void remindersAreReadAtFirstConnectThenAddedSwitchedChangedAndDeletedOnTheWatch() {
        ReminderDao db = new ReminderDao(GlobalApp.getInstance());
        linkOnDashboard();                                  // the first connect reads the watch's list
        // Waiting on the database count proves the watch's list was read before the reminder page
        // opens.
        await(() -> db.getCount() == 1);
        show(ReminderUI.class);
        assertEquals("08:30", top(row(0)));

        // add: sport at 07:15 on Mondays
        click(R.id.rl_reminder_add);
        ((RadioButton) view(R.id.rb_reminder_addchg_sport)).setChecked(true);
        ((ToggleButton) view(R.id.tb_reminder_addchg_monday)).setChecked(true);
        click(R.id.tv_reminder_addchg_time);
        PopupWindow time = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        turnWheel(time.getContentView().findViewById(R.id.wv_time_hour), 7);
        turnWheel(time.getContentView().findViewById(R.id.wv_time_minute), 15);
        time.getContentView().findViewById(R.id.bt_time_wheel_save).performClick();
        click(R.id.tv_title_right_save);
        awaitPage(ReminderUI.class);
        StandInWatch.Reminder added = watch.reminders.get(1);
        // The sport button gives type 5, the wheels give 7:15, Monday alone gives repeat 1, and a
        // new reminder is switched on.
        assertEquals("5 7:15 1 true", added.type + " " + added.hour + ":" + added.minute + " " + added.repeat + " " + added.on);
        assertEquals("07:15", top(row(1)));

        // switch it off
        ShadowToast.reset();
        row(1).getSwitchToggleButton().performClick();
        // Both the toast and the unchecked switch are awaited, so the watch has answered and the
        // row has redrawn.
        await(() -> string(R.string.s_public_successful).equals(toast()) && !row(1).getSwitchChecked());
        assertFalse(watch.reminders.get(1).on);

        // change it to a meeting
        click(R.id.tv_title_right_edit);
        row(1).performClick();
        awaitPage(ReminderAddChgUI.class);
        ((RadioButton) view(R.id.rb_reminder_addchg_meeting)).setChecked(true);
        click(R.id.tv_title_right_save);
        awaitPage(ReminderUI.class);
        // The meeting button gives type 6.
        assertEquals(6, watch.reminders.get(1).type);

        // delete the first one
        click(R.id.tv_title_right_edit);
        // The edit click comes first so the row offers its delete icon.
        row(0).getDelImageView().performClick();
        await(() -> watch.reminders.size() == 1);
        // The watch and the database must both drop to one entry; the row left is the changed
        // 07:15 reminder, now type 6.
        await(() -> db.getCount() == 1);
        assertEquals("07:15", top(row(0)));
        assertEquals(6, db.getAll().get(0).type);
    }

    @Test
    public void theFormSendsNothingWithoutADayOrATypeOrForATakenTime() {
        ReminderDao db = new ReminderDao(GlobalApp.getInstance());
        linkOnDashboard();
        await(() -> db.getCount() == 1);                // eat at 08:30 every day
        show(ReminderAddChgUI.class);
        click(R.id.tv_title_right_save);
        // Nothing is filled in yet, so the day check fails first.
        assertEquals(string(R.string.s_reminder_toast_no_reminder_day), toast());
        ((ToggleButton) view(R.id.tb_reminder_addchg_monday)).setChecked(true);
        click(R.id.tv_title_right_save);
        // With a day set, the form stops at the missing type.
        assertEquals(string(R.string.s_reminder_toast_no_reminder_type), toast());
        ((RadioButton) view(R.id.rb_reminder_addchg_sport)).setChecked(true);
        click(R.id.tv_reminder_addchg_time);
        PopupWindow time = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        turnWheel(time.getContentView().findViewById(R.id.wv_time_hour), 8);
        turnWheel(time.getContentView().findViewById(R.id.wv_time_minute), 30);
        time.getContentView().findViewById(R.id.bt_time_wheel_save).performClick();
        click(R.id.tv_title_right_save);
        // 08:30 matches the reminder already read from the watch, so the form refuses the time.
        assertEquals(string(R.string.s_reminder_toast_time_same), toast());
        show(ReminderUI.class);
        // The database still holds only the reminder read at connect.
        assertEquals(1, db.getCount());
        // No frame the watch received carries the header pair ruled out below, so the refused
        // forms sent nothing to it.
        for (byte[] frame : watch.received) {
            assertFalse(frame[1] == (byte) 0x92 && frame[2] == 0x71);
        }
    }
}
