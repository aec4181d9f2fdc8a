/*
 * Starts sleep mode from the sleep day page's menu, lets a minute pass, then stops it with the
 * awake button. The watch's flags field carries the mode. The test waits for bit 2 to be set and
 * for the success toast, and checks that the bit is clear again once the sleep day page is back.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ActivitySleepDetailStartSleepUITest extends AppTestSupport {

    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        watch = boundWatch("TorroMex3");
    }

    @Test
    public void sleepModeStartsOnTheWatchCountsMinutesAndStopsOnAwake() {
        linkOnDashboard();
        show(ActivitySleepDetailSleepDayUI.class);
        click(R.id.iv_title_right_more);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_activity_detail_start_sleep).performClick();
        awaitPage(ActivitySleepDetailStartSleepUI.class);
        // Shift binds tighter than &, so this is flags & 4, testing bit 2 alone.
        await(() -> (watch.flags & 1 << 2) != 0 && string(R.string.s_public_successful).equals(toast()));

        // 61 seconds of main-looper time make the counter show one whole minute, 0 h 1 min.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("0 " + string(R.string.s_activity_detail_unit_h) + " 1 " + string(R.string.s_activity_detail_unit_min),
                ((TextView) view(R.id.tv_activity_detail_start_sleep_time)).getText().toString());

        click(R.id.tv_activity_detail_start_sleep_awake);
        awaitPage(ActivitySleepDetailSleepDayUI.class);
        assertEquals(0, watch.flags & 1 << 2);
    }
}
