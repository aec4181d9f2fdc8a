/*
 * Follows records from a bound heart-rate watch into the local database and onto the dashboard.
 * beforeStart loads the watch with two sport records a day apart and a heart-rate reading, and
 * boundHrWatchAfterANight adds one night of sleep. linked() connects the dashboard and waits for
 * the goals read from the watch. A pull-to-refresh or the auto-sync timer then drains the watch,
 * and awaitSynced waits for that to finish. The tests check what was stored, that a command queued
 * during a reply is not sent twice, and the values, goal popups, day navigation, date picker and
 * live heart rate on the dashboard.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.command.device.DeleteSportDataCommand;
import cn.torromex.appscomm.pedometer.command.device.QuerySportSleepCountCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils2;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.database.HeartRateDao;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.database.SportCacheDao;
import cn.torromex.appscomm.pedometer.model.SleepData;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bound watch's records come into the database and the dashboard shows them by day. */
public class DashboardSyncTest extends AppTestSupport {
    /**
     * Record times are Unix seconds, so an hour is 3600; the date-picker step multiplies by 1000
     * to get milliseconds.
     */
    private static final long HOUR = 3600;
    private StandInWatch watch;
    /**
     * Start of today in seconds; every record time below is an offset from it.
     */
    private long midnight;

    @Override
    protected void beforeStart() {
        midnight = DateUtils2.getDayStartTime(Calendar.getInstance());
        watch = boundHrWatchAfterANight(midnight);
        watch.goals = new int[]{10, 300, 5, 8};        // 1000 steps, 300 kcal, 5 km, 8 h
        // Today 08:00: 1200 steps, 900 m, a calorie value of 50000 that shows as 50 kcal, and 15
        // active minutes, as the bars later read.
        watch.addSport(midnight + 8 * HOUR, 1200, 900, 50000, 15);
        // Midnight minus 14 h is 10:00 the day before: 500 steps, 400 m, 20 kcal and 5 minutes.
        watch.addSport(midnight - 14 * HOUR, 500, 400, 20000, 5);   // yesterday
        watch.addHeartRate(midnight + 8 * HOUR, 72);
    }

    @After
    public void unlink() {
        BluetoothUtil.getInstance().stopService();     // the tests after this one start with no watch linked
    }

    /** The dashboard links to the watch and has read its goals; a moment passes. */
    private ActivityUI linked() {
        linkOnDashboard();
        // The first goal entry of 10 is saved as a step goal of 1000, so reaching that value shows
        // the goals came from the watch.
        await(() -> (int) SpConfig.getValue("goal_step", 2) == 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (ActivityUI) DeviceHelper.currentUI;
    }

    private void awaitSynced() {
        // Sync counts as done only when the watch holds no sport, sleep or heart-rate records and
        // DeviceHelper.ready is false.
        await(() -> watch.sport.isEmpty() && watch.sleep.isEmpty() && watch.heartRate.isEmpty() && !DeviceHelper.ready);
    }

    private static String today() {
        // %tF gives yyyy-MM-dd; Locale.US keeps the digits ASCII, the form the date queries here
        // are called with.
        return String.format(Locale.US, "%tF", Calendar.getInstance());
    }

    @Test
    public void pullToRefreshStoresTheWatchRecordsAndClearsThem() {
        linked();
        pullDown(R.id.srl_activity_sync);
        awaitSynced();

        List<SportCacheData> sport = SportCacheDao.getInstance().querySportCaches();
        // Both days' records are stored, yet today's sum is 1200 and not 1700, so yesterday's 500
        // steps are kept apart by date.
        assertEquals(2, sport.size());
        assertEquals(1200, SportCacheDao.getInstance().sumByDate(today()).steps);
        SleepData night = SleepDao.getInstance().querySleepRecords(today()).get(0);
        // The night from boundHrWatchAfterANight is stored as 300 light and 180 deep minutes, 480
        // in all, the 8 h 0 min the dashboard shows.
        assertEquals(300, night.light);
        assertEquals(180, night.deep);
        assertEquals(72, HeartRateDao.getInstance().queryByDate(today()).heartRate);
        assertFalse(((String) SpConfig.getValue("last_sync_time", 1)).isEmpty());
    }

    @Test
    public void theAutoSyncTimerSyncsWhenSwitchedOn() throws Exception {
        // Set before the dashboard opens; the assertion below checks that the page then holds its
        // sync service.
        SpConfig.putValue("auto_sync", true);
        ActivityUI page = linked();
        assertTrue(page.synBluetoothDataNewService != null);
        // the timer ticks once a minute: a new one, as the page makes it, ticks at once
        Field timer = ActivityUI.class.getDeclaredField("syncTimer");
        timer.setAccessible(true);
        ((Timer) timer.get(page)).cancel();
        timer.set(page, null);
        page.onResume();
        awaitSynced();
        // Two stored sport records show that the timer's sync drained the watch with no
        // pull-to-refresh.
        assertEquals(2, SportCacheDao.getInstance().querySportCaches().size());
    }

    /** The watch's reply is read before the next command goes: one queued meanwhile does not send the answered one again. */
    @Test
    public void aCommandQueuedWhileAReplyIsOnItsWayWaitsForIt() {
        linked();
        List<Object> done = new ArrayList<>();
        BluetoothCallback callback = new BluetoothCallback() {
            @Override
            public void onBluetoothSuccessCallBack(Object command) {
                done.add(((PedometerCommand) command).getCmdType());
            }

            @Override
            public void onBluetoothFailedCallBack(Object command) {
                done.add("failed " + ((PedometerCommand) command).getCmdType());
            }
        };
        BluetoothUtil.getInstance().addCommand(new QuerySportSleepCountCommand(callback, 1, 0));
        // runOneTask steps the main looper one task at a time, so the loop stops right after the
        // task that clears isSending, before the reply is handled.
        while (BluetoothLeServiceNew.isSending) {        // until the reply has come in, not yet read
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The second command is inserted in exactly that gap.
        BluetoothUtil.getInstance().insertCommand(new DeleteSportDataCommand(callback, 1, 0));
        await(() -> done.size() == 2);
        // Both callbacks succeed, the first command before the inserted one, and the watch
        // received the first one's command frame only once.
        assertEquals(List.of((byte) 0x52, (byte) 0x53), done);
        assertEquals(1, watch.received.stream().filter(f -> f[1] == 0x52).count());
    }

    @Test
    public void theDashboardShowsEachSyncedDayAnnouncesGoalsAndTheLiveHeartRate() {
        // A record 400 days back, at 10:00: 300 steps, 200 m, 10 kcal and 4 minutes, for the
        // date-picker check at the end.
        long lastYear = midnight - 400 * 24 * HOUR;
        watch.addSport(lastYear + 10 * HOUR, 300, 200, 10000, 4);
        linked();
        pullDown(R.id.srl_activity_sync);
        awaitSynced();

        // Today's bars: 900 m shows as 0.90 km, the calorie value 50000 as 50 kcal, and 300 + 180
        // sleep minutes as 8 h 0 min.
        assertBars("1200", "0.90 km", "15 min", "50 kcal", "8 h 0 min");
        // steps and sleep reached their goals: one popup after the other
        PopupWindow popup = popup();
        assertEquals("STEPS", ((TextView) popup.getContentView().findViewById(R.id.tv_goal_achievement_unit)).getText().toString());
        popup.getContentView().findViewById(R.id.iv_goal_achievement_close).performClick();
        // After the close button, the latest popup is the sleep one, still showing.
        popup = popup();
        assertTrue(popup.isShowing());
        assertEquals("HOURS", ((TextView) popup.getContentView().findViewById(R.id.tv_goal_achievement_unit)).getText().toString());
        popup.dismiss();
        assertEquals(today(), SpConfig.getValue("goal_achievement_sleep", 1));

        // The previous day shows yesterday's record alone: 500 steps, 0.40 km, 5 min, 20 kcal and
        // no sleep.
        click(R.id.ll_photo_text_pre);
        assertBars("500", "0.40 km", "5 min", "20 kcal", "0 h 0 min");
        click(R.id.ll_photo_text_next);
        // The second next would go past today, so the page shows the no-more-data toast and keeps
        // today's values.
        click(R.id.ll_photo_text_next);
        assertEquals(string(R.string.s_activity_no_more_data), toast());
        assertBars("1200", "0.90 km", "15 min", "50 kcal", "8 h 0 min");

        // the date picker: a day of the year before
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis((lastYear + 10 * HOUR) * 1000);
        click(R.id.tv_photo_text_top);
        popup = popup();
        ViewGroup wheels = popup.getContentView().findViewById(R.id.ll_pop_layout);   // year, month, day
        // Wheel indices: the year counts from 1900, the month is Calendar's zero-based month, and
        // the day is the day of the month minus one.
        turnWheel((WheelView) wheels.getChildAt(0), picked.get(Calendar.YEAR) - 1900);
        turnWheel((WheelView) wheels.getChildAt(1), picked.get(Calendar.MONTH));
        turnWheel((WheelView) wheels.getChildAt(2), picked.get(Calendar.DAY_OF_MONTH) - 1);
        popup.getContentView().findViewById(R.id.birthdayWheelSave).performClick();
        // A short idle lets the page load and draw the picked day before the bars are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertBars("300", "0.20 km", "4 min", "10 kcal", "0 h 0 min");

        // the watch's live heart rate, shown each second
        watch.sendHeartRate(88);
        // One second of idle lets the once-a-second refresh pick up the reading of 88.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("88 BPM", ((TextView) view(R.id.clv_activity_heart_rate).findViewById(R.id.tv_lv_text_right)).getText().toString());
    }

    private static PopupWindow popup() {
        // The latest popup window the application has shown, whichever page opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void assertBars(String steps, String distance, String activeTime, String calories, String sleep) {
        // Bars and expected texts are matched by index, so both arrays keep the order steps,
        // distance, active time, calories, sleep.
        int[] bars = {R.id.apb_activity_step, R.id.apb_activity_distance, R.id.apb_activity_sporttime, R.id.apb_activity_calories, R.id.apb_activity_sleep};
        String[] expected = {steps, distance, activeTime, calories, sleep};
        for (int i = 0; i < bars.length; i++) {
            assertEquals(expected[i], ((TextView) view(bars[i]).findViewById(R.id.tv_activity_sport_value)).getText().toString());
        }
    }
}
