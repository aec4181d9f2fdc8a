/*
 * Drives the heart-rate settings page against a bound watch and checks that the interval, the
 * range alert and the limits are written to the watch and read back from it when the page opens
 * again. The two helpers read a row's right-hand text and choose a value on the wheel popup that a
 * row opens. Each test links on the dashboard first, then shows the page and waits for the watch's
 * values to appear before it changes anything.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingHeartRateUITest extends AppTestSupport {

    private StandInWatch watch;

    /**
     * Binds the named watch in this hook, so both tests share it through the field.
     */
    @Override
    protected void beforeStart() {
        watch = boundWatch("TorroMex3 HR");
    }

    private String right(int row) {
        return ((ListViewItem) view(row)).getTextRightValue();
    }

    /**
     * Clicks the row, takes the latest popup window the app showed, turns its text wheel to the
     * zero-based index and presses its save button. Because it takes the latest popup, no other
     * popup may open between the click and the wheel turn.
     */
    private void pick(int row, int index) {
        click(row);
        PopupWindow wheel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        turnWheel(wheel.getContentView().findViewById(R.id.wv_text), index);
        wheel.getContentView().findViewById(R.id.bt_wheel_save).performClick();
    }

    @Test
    public void intervalAndRangeAlertGoToTheWatchAndComeBack() {
        linkOnDashboard();
        show(SettingHeartRateUI.class);
        await(() -> "15 min".equals(right(R.id.clv_setting_heartRate_frequency)));   // the watch's interval
        pick(R.id.clv_setting_heartRate_frequency, 2);                                // 30 min
        ((ListViewItem) view(R.id.clv_setting_heartRate_rangeAlert)).getSwitchToggleButton().performClick();
        // The high-limit wheel counts from 31, so index 170 - 31 = 139 lands on 170 bpm, the value
        // expected first in setting 0x5D.
        pick(R.id.clv_setting_heartRate_hightLimit, 170 - 31);
        click(R.id.tv_title_right_save);
        // The alert byte turning to 1 shows the save has reached the watch, so the byte checks
        // below see the written values.
        await(() -> watch.setting(0x5D)[2] == 1);
        assertArrayEquals(new byte[]{30}, watch.setting(0x5C));
        assertArrayEquals(new byte[]{(byte) 170, 50, 1}, watch.setting(0x5D));

        // The stored preferences are overwritten with other values, so the reopened page can only
        // show 30 min and 170 bpm if it reads them from the watch.
        SpConfig.putValue("heartrate_frequency", 5);
        SpConfig.putValue("heartrate_range_alert", false);
        SpConfig.putValue("heartrate_max", 180);
        // Showing another page first makes the heart-rate page open afresh and read the watch
        // again.
        show(SettingUI.class);
        show(SettingHeartRateUI.class);
        await(() -> "170 bpm".equals(right(R.id.clv_setting_heartRate_hightLimit)));
        assertEquals("30 min", right(R.id.clv_setting_heartRate_frequency));
        // The high-limit row stays visible because the watch still has the alert on, even though
        // the stored flag was set to false.
        assertEquals(View.VISIBLE, view(R.id.clv_setting_heartRate_hightLimit).getVisibility());
    }

    @Test
    public void aWatchWithoutTrackingOrLimitsShowsTheDefaultsAndTheMinimumStaysBelowTheMaximum() {
        watch.settings.put(0x5C, new byte[]{0});                   // tracking off
        watch.settings.put(0x5D, new byte[]{(byte) 220, 0, 1});    // no limits set, alert on
        linkOnDashboard();
        show(SettingHeartRateUI.class);
        // Neither limit on the watch is taken as set, so the page falls back to 50 and 180 bpm.
        // With tracking off, the interval row is hidden but still holds 5 min.
        await(() -> "50 bpm".equals(right(R.id.clv_setting_heartRate_lowLimit)));
        assertEquals("180 bpm", right(R.id.clv_setting_heartRate_hightLimit));
        assertEquals(false, ((ListViewItem) view(R.id.clv_setting_heartRate_autoTrack)).getSwitchChecked());
        assertEquals(View.GONE, view(R.id.clv_setting_heartRate_frequency).getVisibility());
        assertEquals("5 min", right(R.id.clv_setting_heartRate_frequency));

        // The low wheel counts from 30, so index 150 is 180 bpm, equal to the maximum. The page
        // refuses it with a toast and keeps 50 bpm.
        pick(R.id.clv_setting_heartRate_lowLimit, 180 - 30);
        assertEquals(string(R.string.s_setting_heart_rate_min_over_max), toast());
        assertEquals("50 bpm", right(R.id.clv_setting_heartRate_lowLimit));
    }
}
