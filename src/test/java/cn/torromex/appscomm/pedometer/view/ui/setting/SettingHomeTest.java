/*
 * Checks the settings home after a real dashboard sync. Setup resets the picker flag and stops any
 * leftover link, pairs and logs in with a watch reporting 55% battery, and registers a cloud
 * firmware. The test waits for the link and the picker flag, triggers a refresh, waits for a
 * recorded sync time, then switches to the settings tab and reads its labels.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import static org.junit.Assert.assertTrue;

/** The settings home shows the bound watch's name, the last sync, its battery and the update bar. */
public class SettingHomeTest extends AppTestSupport {
    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        // Cleared here so the wait in the test passes only once this run's link sets it again.
        DeviceHelper.pickerDirty = false;
        BluetoothUtil.getInstance().stopService();          // no link left from a former test
        watch = watch("TorroMex3");
        autoLogInWithPaired(watch);
        watch.battery = 55;
        // A three-byte image in a zip is registered as firmware 9.0.0 for torromex3; the test
        // checks it only through the visible update bar.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(new byte[]{5, 6, 7});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        cloud.addFirmware("torromex3", "9.0.0", "torromex3_9.0.0.zip", false, zip.toByteArray());
    }

    @Test
    public void settingsHomeShowsTheWatchAfterASync() {
        awaitPage(ActivityUI.class);
        // The refresh is called only after the link is ready and the picker flag has been set
        // again.
        await(() -> BluetoothUtil.getInstance().isReady() && DeviceHelper.pickerDirty);
        ((ActivityUI) DeviceHelper.currentUI).onRefresh();   // what pulling the dashboard down calls
        // A non-empty last_sync_time shows the sync has finished and been recorded.
        await(() -> !TextUtils.isEmpty((String) SpConfig.getValue("last_sync_time", 1)));

        click(R.id.rb_bottom_settings);
        awaitPage(SettingUI.class);
        TextView battery = view(R.id.tv_setting_battery_value);
        await(() -> "55%".contentEquals(battery.getText()));
        assertEquals(string(R.string.s_setting_device_name2), ((TextView) view(R.id.tv_setting_device_name)).getText().toString());
        String synced = ((TextView) view(R.id.tv_setting_sync_time)).getText().toString();
        // Accepts the today label followed by HH:mm with optional seconds, such as 09:41 or
        // 09:41:07; the actual text becomes the failure message.
        assertTrue(synced, synced.matches(string(R.string.s_title_today) + " \\d\\d:\\d\\d(:\\d\\d)?"));
        assertEquals(View.VISIBLE, view(R.id.ll_setting_update).getVisibility());
    }
}
