/*
 * Checks what the pair result page does when a forced firmware was downloaded during binding. The
 * test runs without AppTestSupport: it clears SpConfig and the UI cache itself and builds
 * MainActivity. It then sets the DeviceHelper statics that the page reads and shows the page with
 * pairResult true. The forced-update dialog must appear. A battery reply below 30 % must show the
 * low-power toast, keep the page in place and offer the update again in a new dialog.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.MainActivity;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.a.a.query.QueryBatteryCommand;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * This class runs directly on Robolectric, so each step that AppTestSupport would otherwise do is
 * done by hand below.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingConnPairResultUITest {

    /** A forced firmware downloaded while binding is offered on the result page; below 30 % battery it is refused and offered again. */
    @Test
    public void forcedUpgradeAfterBindingIsRefusedBelow30PercentBattery() {
        SpConfig.clearAll();   // settings left by other tests
        // Releasing the cached pages makes showUI build a fresh SettingConnPairResultUI, instead
        // of reusing one from another test.
        UiManager.getInstance().releaseCache();
        Robolectric.buildActivity(MainActivity.class).setup();
        DeviceHelper.selectDeviceType = "TorroMex3";
        DeviceHelper.lastPosition = 2;   // forced firmware downloaded
        DeviceHelper.watchIdCache = "2.0";
        SpConfig.putValue("device_version", "1.0");
        Bundle bundle = new Bundle();
        bundle.putBoolean("pairResult", true);
        // The page is shown with pairResult true, which is the success branch where the forced
        // firmware is offered.
        UiManager.getInstance().showUI(SettingConnPairResultUI.class, bundle);
        shadowOf(Looper.getMainLooper()).idle();
        String forced = GlobalApp.getInstance().getString(R.string.s_public_force_update_tip);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals(forced, shadowOf(offer).getMessage().toString());

        SettingConnPairResultUI screen = (SettingConnPairResultUI) DeviceHelper.currentUI;
        // The level is set before the reply is handed over, because the page reads
        // DeviceState.batteryLevel when the reply arrives. 29 is one below the 30 % limit.
        DeviceState.batteryLevel = 29;
        // The success callback is called directly with a battery command, as if the watch had just
        // answered the battery query.
        screen.onBluetoothSuccessCallBack(new QueryBatteryCommand(screen, 1, 0));   // the watch's battery reply
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GlobalApp.getInstance().getString(R.string.s_public_low_power), ShadowToast.getTextOfLatestToast());
        assertSame(screen, DeviceHelper.currentUI);
        // A different dialog object with the same message shows that the offer was shown again,
        // not left as it was.
        assertNotSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(forced, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
