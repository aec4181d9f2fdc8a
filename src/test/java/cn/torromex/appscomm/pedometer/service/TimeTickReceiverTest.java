/*
 * Checks the rating prompt that a minute tick can open. With a bound watch recorded in SpConfig,
 * the tick shows the dialog only when the user has not rated yet and the last prompt lies far
 * enough back. The tick helper stores the two values, resets the dialog record, broadcasts
 * ACTION_TIME_TICK and idles the main looper. It returns the newest dialog, or null if none
 * appeared.
 */
package cn.torromex.appscomm.pedometer.service;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.MainActivity;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeTickReceiverTest {

    /**
     * sincePrompt is subtracted from the current time, so the stored last prompt lies that many
     * milliseconds back. Resetting ShadowAlertDialog stops a dialog from an earlier tick from
     * being returned.
     */
    private static AlertDialog tick(boolean alreadyRated, long sincePrompt) {
        SpConfig.putValue("sp_is_already_experience", alreadyRated);
        SpConfig.putValue("sp_last_experience_time", System.currentTimeMillis() - sincePrompt);
        ShadowAlertDialog.reset();
        GlobalApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The minute tick brings the rating prompt only to a bound user not yet asked within the interval. */
    @Test
    public void minuteTickPromptsForARatingOnlyWhenDue() {
        SpConfig.clearAll();   // settings left by other tests
        UiManager.getInstance().releaseCache();
        // The activity is set up before the watch ID and device name are stored, and
        // SynBluetoothDataNewService is created only after both are in SpConfig.
        Robolectric.buildActivity(MainActivity.class).setup();
        SpConfig.putValue("watch_ID", "W1");
        SpConfig.putValue("device_name", "TorroMex3#0001");
        Robolectric.buildService(SynBluetoothDataNewService.class).create();

        // With one day since the last prompt, nothing is shown, and an earlier rating blocks the
        // prompt even after four days. Only the unrated case at four days brings the dialog, so
        // the interval lies between one and four days.
        long day = 24 * 3600 * 1000L;
        assertNull(tick(false, day));
        assertNull(tick(true, 4 * day));
        AlertDialog prompt = tick(false, 4 * day);
        assertEquals(GlobalApp.getInstance().getString(R.string.s_star_enjoy_content), shadowOf(prompt).getMessage().toString());
    }
}
