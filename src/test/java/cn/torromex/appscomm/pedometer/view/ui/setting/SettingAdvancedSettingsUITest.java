/*
 * Checks that each advanced-settings page reads its values from the bound watch, and that saving
 * writes the edited values back to it. Each test does the same steps in order: put raw setting
 * bytes or flag bits on the watch, link on the dashboard, open a row, wait for the read values to
 * appear, edit and save. It then compares the watch's stored bytes and the SpConfig values. The
 * firmware-gate test and the auto-sync test need no watch reply, so they open the page without
 * linking.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Advanced settings: each page reads the watch, and what is changed on it goes to the watch. */
public class SettingAdvancedSettingsUITest extends AppTestSupport {

    /**
     * Bound in beforeStart. The tests preload its settings map and flags before linking, and read
     * them back after saving.
     */
    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        watch = boundWatch("TorroMex3");
        watch.firmwareVersion = "4.0";          // raise-to-wake from 3.4, wearing hand from 4.0
        // The stored version is set along with the watch's own version, because the page's
        // firmware check reads SpConfig. The raise-to-wake test changes only this value to move
        // between the two outcomes.
        SpConfig.putValue("device_version", "4.0");
    }

    private void openRow(int row) {
        show(SettingAdvancedSettingsUI.class);
        click(row);
        // Idling the main looper runs the posted page switch, so the views of the new page exist
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the right-hand text of a ListViewItem row, which is where these pages show read
     * times and intervals.
     */
    private String right(int item) {
        return ((ListViewItem) view(item)).getTextRightValue();
    }

    private ToggleButton switchOf(int item) {
        return ((ListViewItem) view(item)).getSwitchToggleButton();
    }

    /** Turns the open hour and minute wheels and saves. */
    private static void pickTime(int hour, int minute) {
        // The time wheels open in a popup window rather than on the page, so they are reached
        // through the latest popup's content view.
        View wheels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        turnWheel(wheels.findViewById(R.id.wv_time_hour), hour);
        turnWheel(wheels.findViewById(R.id.wv_time_minute), minute);
        wheels.findViewById(R.id.bt_time_wheel_save).performClick();
    }

    @Test
    public void inactivityAlertIsReadFromAndWrittenToTheWatch() {
        watch.settings.put(0x5E, new byte[]{0x1F, 45, 9, 0, 18, 0, 100, 0});   // off, Mon-Fri, 45 min, 9:00-18:00
        linkOnDashboard();
        openRow(R.id.clv_setting_advancedSettings_inactivityAlert);
        // The test waits for the start time to appear, because the page fills in its values only
        // after the watch answers the read.
        await(() -> "09:00".equals(right(R.id.clv_setting_AD_inactivity_alert_start)));
        assertEquals("45 " + string(R.string.s_activity_detail_unit_min), right(R.id.clv_setting_AD_inactivity_alert_interval));
        assertTrue(((ToggleButton) view(R.id.tb_setting_AD_inactivity_alert_friday)).isChecked());
        assertFalse(((ToggleButton) view(R.id.tb_setting_AD_inactivity_alert_saturday)).isChecked());

        // The first byte ends as 0x80 | 0x3F. Turning the switch on sets the top bit, and ticking
        // Saturday adds 0x20 to the Monday–Friday bits 0x1F.
        switchOf(R.id.clv_setting_AD_inactivity_alert_switch).performClick();
        view(R.id.tb_setting_AD_inactivity_alert_saturday).performClick();
        click(R.id.clv_setting_AD_inactivity_alert_start);
        pickTime(8, 30);
        click(R.id.tv_title_right_save);
        await(() -> string(R.string.s_public_successful).equals(toast()));
        // Only the start time bytes change, from 9, 0 to 8, 30. The interval 45, the end 18:00 and
        // the trailing bytes are written back as they were read.
        assertArrayEquals(new byte[]{(byte) (0x80 | 0x3F), 45, 8, 30, 18, 0, 100, 0}, watch.setting(0x5E));
        assertEquals("08:30", right(R.id.clv_setting_AD_inactivity_alert_start));
    }

    @Test
    public void presetSleepIsReadFromAndWrittenToTheWatch() {
        // As the assertions below show, the first two bytes hold the bed time 23:15 and the next
        // two hold the awake time 06:45.
        watch.settings.put(0x58, new byte[]{23, 15, 6, 45, 127});
        linkOnDashboard();
        openRow(R.id.clv_setting_advancedSettings_presetSleep);
        await(() -> "23:15".equals(right(R.id.clv_setting_AD_presetSleep_bedTime)));
        assertEquals("06:45", right(R.id.clv_setting_AD_presetSleep_awakeTime));
        // The switch reads off even though the times are set, because the enabled state does not
        // come from setting 0x58.
        assertFalse(switchOf(R.id.clv_setting_AD_presetSleep_enable).isChecked());

        switchOf(R.id.clv_setting_AD_presetSleep_enable).performClick();
        click(R.id.clv_setting_AD_presetSleep_awakeTime);
        pickTime(7, 10);
        click(R.id.tv_title_right_save);
        awaitPage(SettingAdvancedSettingsUI.class);
        // Only the awake bytes change, to 7 and 10. The bed time and the last byte go back as they
        // were read.
        assertArrayEquals(new byte[]{23, 15, 7, 10, 127}, watch.setting(0x58));
        // Turning preset sleep on sets bit 3 of the watch's flags. The mask leaves the other flag
        // bits out of the comparison.
        assertEquals(1 << 3, watch.flags & 1 << 3);
    }

    @Test
    public void caloriesTypeRaiseToWakeAndWearingHandAreReadAndChanged() {
        watch.settings.put(0x60, new byte[]{1});        // active + resting
        watch.settings.put(0x31, new byte[]{1});        // right hand
        watch.flags = 1 << 14;                          // raise to wake on
        linkOnDashboard();
        openRow(R.id.clv_setting_advancedSettings_caloriesType);
        await(() -> view(R.id.iv_setting_advancedSettings_caloriesType_activeResting_check).getVisibility() == View.VISIBLE);
        click(R.id.rl_setting_advancedSettings_caloriesType_active);
        click(R.id.tv_title_right_save);
        // Choosing active alone writes 0 to setting 0x60 and stores false under calories_type.
        // Across these tests, the second argument of getValue matches the cast: 1 for strings, 2
        // for ints and 4 for booleans.
        await(() -> watch.setting(0x60)[0] == 0 && !(boolean) SpConfig.getValue("calories_type", 4));

        openRow(R.id.clv_setting_advancedSettings_raiseWake);
        await(() -> switchOf(R.id.clv_setting_AD_raiseWake_enable).isChecked());
        switchOf(R.id.clv_setting_AD_raiseWake_enable).performClick();
        // Raise to wake was the only flag bit set, so turning it off leaves the flags at exactly
        // 0.
        await(() -> watch.flags == 0 && !(boolean) SpConfig.getValue("raise_wake", 4));

        openRow(R.id.clv_setting_advancedSettings_wearingHabits);
        await(() -> view(R.id.iv_setting_advancedSettings_wearingHabits_right_check).getVisibility() == View.VISIBLE);
        click(R.id.rl_setting_advancedSettings_wearingHabits_left);
        click(R.id.tv_title_right_save);
        await(() -> watch.setting(0x31)[0] == 0 && !(boolean) SpConfig.getValue("wearing_habits", 4));
    }

    @Test
    public void raiseToWakeAsksForNewerFirmwareOnOlderWatches() {
        // This version is below the raise-to-wake threshold noted in beforeStart, so the row must
        // refuse to open.
        SpConfig.putValue("device_version", "3.3");
        openRow(R.id.clv_setting_advancedSettings_raiseWake);
        // The current UI is still the advanced page, and a dialog asks for newer firmware instead
        // of opening the page.
        assertEquals(SettingAdvancedSettingsUI.class, DeviceHelper.currentUI.getClass());
        assertEquals(string(R.string.s_public_new_firmware_enable_new_function),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        SpConfig.putValue("device_version", "3.10");                    // newer than 3.4, part by part
        openRow(R.id.clv_setting_advancedSettings_raiseWake);
        // The page opens this time, which shows the versions are compared number by number. As
        // plain text, "3.10" would sort before "3.4".
        assertEquals(SettingASRaiseWake.class, DeviceHelper.currentUI.getClass());
    }

    @Test
    public void autoSyncIsTurnedOnOnlyAfterConfirming() {
        show(SettingAdvancedSettingsUI.class);
        ToggleButton autoSync = switchOf(R.id.clv_setting_advancedSettings_autoSync);
        autoSync.performClick();
        // The negative button cancels the dialog. The switch goes back to off and auto_sync stays
        // false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(autoSync.isChecked());
        assertFalse((boolean) SpConfig.getValue("auto_sync", 4));
        autoSync.performClick();
        // Only the positive button stores auto_sync as true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((boolean) SpConfig.getValue("auto_sync", 4));
    }
}
