/*
 * Syncs one day from a bound heart-rate watch and opens each detail chart from the dashboard. For
 * steps, distance, calories and heart rate, the loop checks the day total and either the hour-8
 * slot or the heart-rate list. It then checks the same day's value in the week and month views.
 * Sleep is checked after the loop in the same way, using the week and month slot indices for today
 * computed before the loop.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.common.DateUtils2;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The detail charts of steps, distance, calories, heart rate and sleep, by day, week and month, from a watch sync. */
public class DetailChartsTest extends AppTestSupport {
    private static final long HOUR = 3600;
    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        long midnight = DateUtils2.getDayStartTime(Calendar.getInstance());
        watch = boundHrWatchAfterANight(midnight);
        // Two records today, at 08:00 and 09:00, adding up to 2000 steps, 1500 m and 80000 calorie
        // units, the totals the charts expect.
        watch.addSport(midnight + 8 * HOUR, 1200, 900, 50000, 15);
        watch.addSport(midnight + 9 * HOUR, 800, 600, 30000, 10);
        watch.addHeartRate(midnight + 8 * HOUR, 72);
        // Two readings, 72 and 90, average 81, the heart-rate figure for the day.
        watch.addHeartRate(midnight + 9 * HOUR, 90);
    }

    @After
    public void unlink() {
        BluetoothUtil.getInstance().stopService();     // the tests after this one start with no watch linked
    }

    @Test
    public void eachChartShowsTheSyncedDayInItsDayWeekAndMonth() {
        linkOnDashboard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));      // a moment later
        pullDown(R.id.srl_activity_sync);
        await(() -> watch.sport.isEmpty() && watch.sleep.isEmpty() && watch.heartRate.isEmpty() && !DeviceHelper.ready);
        Calendar today = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 mod 7 gives Monday 0 and Sunday
        // 6, so Wednesday 4 becomes slot 2.
        int week = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;          // Monday first
        // The month arrays start with the 1st in slot 0.
        int month = today.get(Calendar.DAY_OF_MONTH) - 1;

        int[] rows = {R.id.apb_activity_step, R.id.apb_activity_distance, R.id.apb_activity_calories, R.id.clv_activity_heart_rate};
        // Day totals as the page prints them: 1500 m as 1.5, the calorie value 80000 as 80.0, and
        // heart rate as the average of 72 and 90.
        String[] dayTotals = {"2000", "1.5", "80.0", "81"};
        // The hour-8 slot holds only the 08:00 record; heart rate has no hour slot, so its list of
        // two readings is checked instead.
        String[] hour8 = {"1200", "900", "50000", null};
        String[] dayValues = {"2000", "1500", "80000", "81"};
        for (int i = 0; i < rows.length; i++) {
            // Each chart is opened again from the dashboard, so every row starts on its day view.
            show(ActivityUI.class);
            tap(rows[i]);
            ActivitySportDetailUI page = (ActivitySportDetailUI) DeviceHelper.currentUI;
            assertEquals(dayTotals[i], total());
            if (hour8[i] != null) {
                assertEquals(hour8[i], page.sportDatasDay[8]);
            } else {
                assertEquals(2, page.heartRateDatas.size());
            }
            tap(R.id.tv_title_week);
            assertEquals(dayValues[i], ((ActivitySportDetailUI) DeviceHelper.currentUI).sportDatasWeek[week]);
            tap(R.id.tv_title_month);
            assertEquals(dayValues[i], ((ActivitySportDetailUI) DeviceHelper.currentUI).sportDatasMonth[month]);
        }

        show(ActivityUI.class);
        tap(R.id.apb_activity_sleep);
        assertEquals(ActivitySleepDetailSleepDayUI.class, DeviceHelper.currentUI.getClass());
        // 300 light plus 180 deep minutes make 480, shown as 8h 0min and held as 480 in the week
        // and month slots.
        assertEquals("8h 0min", total());
        assertEquals(300, ActivitySleepDetaiUI.lightSleep);
        assertEquals(180, ActivitySleepDetaiUI.deepSleep);
        tap(R.id.tv_title_week);
        assertEquals("480", ((ActivitySportDetailUI) DeviceHelper.currentUI).sportDatasWeek[week]);
        tap(R.id.tv_title_month);
        assertEquals("480", ((ActivitySportDetailUI) DeviceHelper.currentUI).sportDatasMonth[month]);
    }

    /** Clicks and lets the page draw what it loaded. */
    private void tap(int id) {
        click(id);
        // idle runs every task already due on the main looper, so data loaded after the click has
        // reached the views before they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String total() {
        return ((TextView) view(R.id.tv_activity_detail_sport_total_value)).getText().toString();
    }
}
