/*
 * Checks start-up with a watch already bound in the cloud. The watch's firmware version, goals,
 * notification flags, unit and one reminder must end up in SpConfig and ReminderDao after the
 * automatic log-in and reconnect. beforeStart empties the watch's "sim" entry in the cloud for the
 * test named WithoutItsAddress, which then expects the watch to be found by name. A further test
 * checks that enabling location while the watch is out of reach restarts the link after a delay
 * without holding the main thread.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.time.Duration;
import java.util.List;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.database.ReminderDao;
import cn.torromex.appscomm.pedometer.model.ReminderData;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On start the app logs in, finds its bound watch, reconnects and reads the watch's state. */
public class SettingConnReconnectTest extends AppTestSupport {
    /**
     * Read in beforeStart to pick out the test that needs the cloud's entry blanked.
     */
    @Rule
    public final TestName name = new TestName();
    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        BluetoothUtil.getInstance().stopService();          // no link left from a former test
        watch = watch("TorroMex3");
        watch.firmwareVersion = "3.4.1";
        watch.goals = new int[]{120, 450, 8, 420};
        watch.flags = 1 << 4 | 1 << 7;                      // call and social on
        // Its hour 7, minute 30, repeat 0x1F, enabled state and "pills" text are checked field by
        // field after the read.
        watch.reminders.add(new StandInWatch.Reminder(2, 7, 30, 0x1F, true, "pills"));
        String email = autoLogInWithPaired(watch);
        // The phone's unit 1 is expected on the watch as 0 after the reconnect.
        SpConfig.putValue("unit", 1);
        if (name.getMethodName().contains("WithoutItsAddress")) {
            try {
                // Empties the device's "sim" entry for this watch in the cloud's record.
                cloud.account(email).devices.get(watch.watchId).put("sim", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void theBoundWatchIsReconnectedAndReadOnStart() {
        awaitPage(ActivityUI.class);
        ReminderDao reminders = new ReminderDao(GlobalApp.getInstance());
        // Waits until the watch's single reminder is stored before checking the other settings.
        await(() -> reminders.getCount() == 1);
        assertEquals(watch.watchId, SpConfig.getValue("watch_ID", 1));
        assertEquals(watch.address, SpConfig.getValue("mac", 1));
        assertEquals("3.4.1", SpConfig.getValue("device_version", 1));
        assertEquals(12000, (int) SpConfig.getValue("goal_step", 2));
        assertEquals(450, (int) SpConfig.getValue("goal_calories", 2));
        assertEquals(8, (int) SpConfig.getValue("goal_distance", 2));
        assertEquals(420, (int) SpConfig.getValue("goal_sleep", 2));
        assertEquals(true, SpConfig.getValue("push_call", 4));
        assertEquals(true, SpConfig.getValue("push_social", 4));
        // Bit 4 and bit 7 are set in flags, but the SMS setting is not, so it must read false.
        assertEquals(false, SpConfig.getValue("push_sms", 4));
        assertEquals(0, watch.unit);                        // the phone's unit 1 goes to the watch as 0
        List<ReminderData> stored = reminders.getAll();
        ReminderData pills = stored.get(0);
        assertEquals(7, pills.hour);
        assertEquals(30, pills.minute);
        assertEquals(0x1F, pills.repeat);
        assertTrue(pills.enabled);
        assertEquals("pills", pills.content);
    }

    /** The cloud kept no address for the watch: the app finds it by its stored name, keeps its address and reads it. */
    @Test
    public void theBoundWatchIsFoundByNameWithoutItsAddress() {
        awaitPage(ActivityUI.class);
        // The address found by name is stored under "mac".
        await(() -> watch.address.equals(SpConfig.getValue("mac", 1)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // it connects a second after the scan
        await(() -> "3.4.1".equals(SpConfig.getValue("device_version", 1)) && watch.unit == 0);
    }

    /** Location turned on while the watch is out of reach: the link restarts 6 s later, the main thread free meanwhile. */
    @Test
    public void turningLocationOnRestartsTheLinkLater() {
        awaitPage(ActivityUI.class);
        await(() -> BluetoothUtil.getInstance().isReady());
        // The link must drop before location changes, so the restart is tested from a disconnected
        // state.
        watch.powerOff();
        await(() -> !BluetoothUtil.getInstance().isReady());
        // The watch is reachable again, so a restarted link can connect.
        watch.advertise();
        long before = SystemClock.uptimeMillis();
        shadowOf((LocationManager) GlobalApp.getInstance().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GlobalApp.getInstance().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Running the due main-thread tasks leaves the clock where it was. This shows the restart
        // was scheduled for later and not waited for on the main thread.
        assertEquals(before, SystemClock.uptimeMillis());
        // Seven seconds passes the 6 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        await(() -> BluetoothUtil.getInstance().isReady() && watch.isConnected());
    }
}
