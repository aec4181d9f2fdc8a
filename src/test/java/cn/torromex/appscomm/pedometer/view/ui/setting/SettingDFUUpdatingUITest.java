/*
 * Checks a firmware update driven from the update bars. beforeStart builds a zip with one
 * application.bin entry, publishes it in the cloud as version 2.0.0, and has the watch expect
 * those same bytes. The test first shows that the dashboard bar refuses the update at battery 29
 * with a low-power toast. It then shows that at battery 30 the Settings bar's confirm dialog leads
 * through the updating page to a successful result page. Finally it checks that the link comes
 * back reporting 2.0.0 with no update timeout broadcast.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud has newer firmware; the dashboard's and Settings' update bars take the watch to it. */
public class SettingDFUUpdatingUITest extends AppTestSupport {

    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        // Grants the Bluetooth permissions and turns GPS on, so scanning and connecting can run
        // without those prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothUtil.getInstance().stopService();          // no link left from a former test
        watch = watch("TorroMex3");
        autoLogInWithPaired(watch);
        // The closing try-with-resources finishes the zip before toByteArray reads it. Each
        // write(int) keeps only the low byte of i * 7, so the image is 300 bytes.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("application.bin"));
            for (int i = 0; i < 300; i++) {
                out.write(i * 7);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        cloud.addFirmware("torromex3", "2.0.0", "torromex3_2.0.0.zip", false, zip.toByteArray());
        // The watch expects exactly the bytes the cloud serves, with version 2.0.0.
        watch.expectFirmware(zip.toByteArray(), "2.0.0");
    }

    @Test
    public void updateBarUpdatesTheWatchWhenItsBatteryAllows() {
        awaitPage(ActivityUI.class);
        await(() -> view(R.id.ll_activity_update).getVisibility() == View.VISIBLE);   // checked on connect

        watch.battery = 29;
        click(R.id.ll_activity_update);
        await(() -> string(R.string.s_public_low_power).equals(toast()));
        // After the refusal the dashboard stays the current page.
        assertSame(ActivityUI.class, DeviceHelper.currentUI.getClass());

        watch.battery = 30;
        show(SettingUI.class);                      // the Settings page's update bar
        click(R.id.ll_setting_update);
        // The tip is formatted with the new version, 2.0.0.
        awaitDialog(String.format(string(R.string.s_setting_update_firmware_tip), "2.0.0"));
        // Wall-clock time, to show the tap returns quickly in real time.
        long start = System.nanoTime();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitPage(SettingDFUUpdatingUI.class);
        assertTrue("the page waits for the watch without holding the main thread",
                System.nanoTime() - start < 3_000_000_000L);
        // Allows up to 20 simulated seconds for the result page, and for the watch to leave update
        // mode.
        for (int i = 0; i < 20 && (DeviceHelper.currentUI.getClass() != SettingDFUResultUI.class || watch.updateMode); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));     // the watch restarts a moment after the image
        }
        assertSame(SettingDFUResultUI.class, DeviceHelper.currentUI.getClass());
        assertTrue(DeviceHelper.currentUI.bundle.getBoolean("dfuResult"));
        assertEquals("2.0.0", watch.firmwareVersion);

        click(R.id.tv_setting_dfu_result_next);     // "Start now"
        assertSame(SettingUI.class, DeviceHelper.currentUI.getClass());
        // Allows up to 120 simulated seconds for the link to return.
        for (int i = 0; i < 120 && !BluetoothUtil.getInstance().isReady(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue("the link to the watch is back", BluetoothUtil.getInstance().isReady() && watch.isConnected());
        assertEquals("2.0.0", SpConfig.getValue("device_version", 1));
        // Scans every broadcast the app sent for the update service's GATT timeout action.
        assertTrue("no update link timeout after the update", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .noneMatch(i -> "com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_TIMEOUT".equals(i.getAction())));
    }
}
