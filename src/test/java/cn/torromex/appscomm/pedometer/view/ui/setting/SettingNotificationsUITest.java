/*
 * Checks that the notification switches and the per-alert vibration pattern are written to the
 * watch. It also checks that reopening shows the watch's state rather than the stored preferences,
 * and that without a link a switch flips back. Each toggle waits for the success toast and clears
 * it, so the next wait needs a new toast.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingNotificationsUITest extends AppTestSupport {

    /**
     * Rows in the order the first test toggles them; the selector comment in that test follows the
     * same order.
     */
    private static final int[] ROWS = {R.id.clv_setting_notifications_call, R.id.clv_setting_notifications_miss_call,
            R.id.clv_setting_notifications_sms, R.id.clv_setting_notifications_email, R.id.clv_setting_notifications_social,
            R.id.clv_setting_notifications_calendar, R.id.clv_setting_notifications_anti};

    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        watch = boundWatch("TorroMex3");
    }

    private boolean switchOn(int row) {
        return ((ListViewItem) view(row)).getSwitchChecked();
    }

    /**
     * Waits for the success toast, then resets the toast record so the next call cannot pass on
     * this same toast.
     */
    private void awaitSuccess() {
        await(() -> string(R.string.s_public_successful).equals(toast()));
        ShadowToast.reset();
    }

    /**
     * Returns the resource id the view's drawable was created from, which tells the selected mark
     * from the unselected one.
     */
    private int selectedMark(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchesAndVibrationPatternsGoToTheWatchAndComeBack() {
        linkOnDashboard();
        show(SettingNotificationsUI.class);
        for (int row : ROWS) {
            ((ListViewItem) view(row)).getSwitchToggleButton().performClick();
            awaitSuccess();
        }
        // selectors: call 4, missed call 5, SMS 6, e-mail 8, social 7, calendar 9, anti-lost 0
        assertEquals(0x3F1, watch.flags);

        // With all seven switches on, flags is 0x3F1 = 1 + 16 + 32 + 64 + 128 + 256 + 512 for
        // selectors 0 and 4 to 9; clearing bit 7 turns only social off.
        watch.flags &= ~(1 << 7);                   // social turned off on the watch
        // The stored social flag says on, so a page showing it off proves the switch is read from
        // the watch.
        SpConfig.putValue("push_social", true);
        show(SettingUI.class);
        show(SettingNotificationsUI.class);
        await(() -> !switchOn(R.id.clv_setting_notifications_social));
        assertEquals(true, switchOn(R.id.clv_setting_notifications_email));

        click(R.id.clv_setting_notifications_email);
        awaitPage(SettingNotificationsShockUI.class);
        click(R.id.rl_setting_notifications_shock_double_vibration);
        awaitSuccess();
        assertEquals(4, watch.vibration[6]);        // e-mail is the watch's seventh alert

        // The stored e-mail pattern is set to 0, yet the reopened page must mark double vibration,
        // again taken from the watch.
        SpConfig.putValue("email_shock", 0);
        show(SettingNotificationsUI.class);
        click(R.id.clv_setting_notifications_email);
        await(() -> selectedMark(R.id.iv_setting_notifications_shock_double_vibration_select) == R.mipmap.setting_notifications_shock_select);
        assertEquals(R.mipmap.setting_notifications_shock_no_select, selectedMark(R.id.iv_setting_notifications_shock_no_vibration_select));
    }

    @Test
    public void withoutALinkASwitchGoesBack() {
        BluetoothUtil.getInstance().stopService();          // no link left from a former test
        show(SettingNotificationsUI.class);
        ((ListViewItem) view(R.id.clv_setting_notifications_sms)).getSwitchToggleButton().performClick();
        // The disconnect toast is there straight after the click, without waiting; the switch
        // turns back and push_sms stays false.
        assertEquals(string(R.string.s_public_ble_disconnected), toast());
        assertEquals(false, switchOn(R.id.clv_setting_notifications_sms));
        assertEquals(false, SpConfig.getValue("push_sms", 4));
    }
}
