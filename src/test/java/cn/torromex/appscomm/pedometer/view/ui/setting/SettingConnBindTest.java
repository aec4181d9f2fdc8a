/*
 * Checks the whole bind path and its failure case. The first test logs in, walks the model picture
 * and four tip pages to the scan page, and pairs. It then checks what is kept in SpConfig and in
 * the cloud account, and unbinds from Settings. The second test starts at the scan page with a
 * watch that never answers. It lets 20 simulated seconds pass, and expects the result page to keep
 * nothing and offer to scan again.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.StandInCloud;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding a watch from the model choice to the result page, and unbinding it. */
public class SettingConnBindTest extends AppTestSupport {

    @Test
    public void aWatchIsBoundFromTheScreensAndUnbound() {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        StandInWatch watch = watch("TorroMex3");
        cloud.addFirmware("torromex3", watch.firmwareVersion, "torromex3.zip", false, new byte[]{1});   // nothing newer
        // Coarse location is granted before the scan page is reached, so the scan itself is not
        // blocked by a permission request.
        shadowOf(GlobalApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        click(R.id.iv_setting_Conn_bind_torromex3);
        awaitPage(SettingConnStartTipUI.class);
        click(R.id.tv_setting_conn_setup_next);
        awaitPage(SettingConnSetupTipUI.class);
        click(R.id.tv_setting_conn_setup_next);
        awaitPage(SettingConnOpenBluetoothTipUI.class);
        click(R.id.tv_setting_conn_openBluetooth_next);
        awaitPage(SettingConnLightDeviceTipUI.class);
        click(R.id.tv_setting_conn_lightDevice_next);
        awaitPage(SettingConnFindDeviceUI.class);
        // From here the steps run in order. The scan page lists the watch, the test picks it, and
        // pairing must finish before the result page shows.
        pickTheWatchAndPair(watch);
        awaitPage(SettingConnPairResultUI.class);

        assertTrue(watch.paired);
        // The watch's id, address, name and firmware version are all copied into SpConfig by the
        // bind.
        assertEquals(watch.watchId, SpConfig.getValue("watch_ID", 1));
        assertEquals(watch.address, SpConfig.getValue("mac", 1));
        assertEquals(watch.name(), SpConfig.getValue("device_name", 1));
        assertEquals(watch.firmwareVersion, SpConfig.getValue("device_version", 1));
        StandInCloud.Account account = cloud.account(email);
        // The cloud entry is written after the result page shows, so the test waits for it instead
        // of checking right away.
        await(() -> account.devices.containsKey(watch.watchId));
        assertTrue(account.devices.get(watch.watchId).optBoolean("active"));
        assertEquals(10000, (int) SpConfig.getValue("goal_step", 2));   // the watch's goals are kept

        click(R.id.tv_setting_conn_pair_result_next);
        awaitPage(SettingNotificationsUI.class);
        click(R.id.rb_bottom_settings);
        click(R.id.clv_setting_connect);
        awaitPage(SettingConnBindUnbindUI.class);
        assertEquals(View.VISIBLE, view(R.id.ll_setting_conn_unbind).getVisibility());
        click(R.id.tv_setting_conn_unbind_next);
        // Unbinding needs the confirm dialog's positive button. Without it, nothing is cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !account.devices.get(watch.watchId).optBoolean("active"));
        // After the unbind, the stored watch id is the empty string, the page shows the bind block
        // again, and the Bluetooth link is no longer ready.
        assertEquals("", SpConfig.getValue("watch_ID", 1));
        assertEquals(View.VISIBLE, view(R.id.ll_setting_conn_bind).getVisibility());
        assertFalse(BluetoothUtil.getInstance().isReady());
    }

    /** A watch that never answers the bind: after 20 s the result page reports the failure, nothing
     * is kept, and "try again" scans anew. */
    @Test
    public void aBindWithoutAnswerFailsAfterTwentySeconds() {
        StandInWatch watch = watch("TorroMex3");
        // Setting mute means the watch shows up in the scan but never answers the bind. This makes
        // the timeout the only way to reach the result page.
        watch.mute = true;
        DeviceHelper.selectDeviceType = "TorroMex3";       // as the model picture sets it
        shadowOf(GlobalApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        show(SettingConnFindDeviceUI.class);
        pickTheWatchAndPair(watch);
        // The 20-second timeout is run on the main looper's simulated clock, so the test does not
        // really wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        awaitPage(SettingConnPairResultUI.class);

        // A failed bind leaves both the watch id and the address empty.
        assertEquals("", SpConfig.getValue("watch_ID", 1));
        assertEquals("", SpConfig.getValue("mac", 1));
        TextView next = view(R.id.tv_setting_conn_pair_result_next);
        // On failure, the next button reads "try again" and leads back to the scan page.
        assertEquals(string(R.string.s_public_try_again), next.getText().toString());
        click(R.id.tv_setting_conn_pair_result_next);
        awaitPage(SettingConnFindDeviceUI.class);
    }
}
