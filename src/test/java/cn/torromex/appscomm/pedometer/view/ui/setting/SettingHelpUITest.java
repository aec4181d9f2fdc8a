/*
 * Exercises the help page and its two repair flows end to end against the cloud and a watch
 * object. The first test checks the serial number and firmware label read from a linked watch. It
 * then follows each link row by reading the data URI of the next activity the app started. The
 * second test finds a watch with no id by scanning, confirms it by its vibration and writes an id
 * from the account's pairings back to it. The third finds a watch in update mode, sends it the
 * cloud's firmware image and waits for the result page.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.view.ui.custom.SettingFindDeviceItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingHelpUITest extends AppTestSupport {

    /**
     * Takes and removes the next started activity from the application's queue and returns its
     * data URI, so each call reads the launch caused by the click just before it. If nothing was
     * started, the call fails with a null pointer.
     */
    private String openedUrl() {
        return shadowOf(GlobalApp.getInstance()).getNextStartedActivity().getDataString();
    }

    @Test
    public void helpShowsTheWatchAndOpensGuidesAndLinks() {
        StandInWatch watch = boundWatch("TorroMex3 HR");
        linkOnDashboard();
        // The version changes after linking, so the label can only show 3.9 if the help page asks
        // the watch again.
        watch.firmwareVersion = "3.9";                       // updated since the last read
        show(SettingHelpUI.class);
        assertEquals(watch.watchId, ((TextView) view(R.id.tv_setting_help_sn)).getText().toString());
        String label = string(R.string.s_setting_help_firmware_version) + " 3.9";
        ListViewItem firmware = view(R.id.clv_setting_help_firmware_version);
        await(() -> label.equals(((TextView) firmware.findViewById(R.id.tv_lv_text_left)).getText().toString()));
        // The newly read version is also stored under device_version.
        assertEquals("3.9", SpConfig.getValue("device_version", 1));
        assertFalse(((TextView) view(R.id.tv_setting_help_version)).getText().toString().isEmpty());

        // Earlier launches are cleared, so the first openedUrl call sees the guide download and
        // not something started during setup.
        shadowOf(GlobalApp.getInstance()).clearNextStartedActivities();
        click(R.id.clv_setting_help_download_guide);
        // The guide row opens a list dialog; its second item is the one whose link ends in this
        // watch's guide file name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(openedUrl().endsWith("torromex3hr-userguide.pdf"));
        click(R.id.clv_setting_help_questions);
        assertEquals("https://help.vendor.example/hc/en-us", openedUrl());
        click(R.id.clv_setting_help_term_service);
        assertTrue(openedUrl().endsWith("/terms-of-service"));
        click(R.id.clv_setting_help_support);
        assertTrue(openedUrl().endsWith("/requests/new"));
    }

    @Test
    public void aWatchFoundByVibrationGetsItsIdFromThePairingsBack() throws Exception {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        String lostId = "WC0FFEE001234";
        // The account's pairings hold the id as an inactive device, while the watch itself reports
        // an empty id, as set below.
        cloud.account(email).devices.put(lostId, new JSONObject().put("id", lostId).put("active", false));
        logIn(email, "secret1");
        StandInWatch watch = watch("TorroMex3");
        watch.watchId = "";                                   // the id the watch lost
        shadowOf((LocationManager) GlobalApp.getInstance().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        show(SettingHelpUI.class);
        click(R.id.clv_setting_help_fix_ota);
        click(R.id.rl_setting_fix_type_home_page);
        SettingFindDeviceItem first = view(R.id.sfdi_setting_help_fix_type_home_page_device1);
        // Waits until the scan has filled the first result row with this watch's name, and only
        // then selects it.
        await(() -> watch.name().equals(((TextView) first.findViewById(R.id.tv_setting_conn_find_device_device)).getText().toString()));
        click(R.id.sfdi_setting_help_fix_type_home_page_device1);
        // Selecting the device must start the watch vibrating and show the confirm dialog with the
        // vibration message. All three arrive asynchronously, so they are checked in one wait.
        await(() -> watch.vibrating && ShadowAlertDialog.getLatestAlertDialog() != null
                && string(R.string.s_setting_help_fix_type_home_page_confirm_shock).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitPage(SettingHelpFixTypeHomePageFixSNUI.class);
        // Confirming stops the vibration once the serial-number page is shown.
        await(() -> !watch.vibrating);

        click(R.id.tv_setting_help_fix_type_home_page_fix_sn_next);      // no id typed: try again
        awaitDialog(string(R.string.s_setting_help_fix_type_home_page_sn_fix_faild));
        // Dismissing the failure dialog leaves the app on the serial-number page, so a second try
        // can follow.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitPage(SettingHelpFixTypeHomePageFixSNUI.class);
        type(R.id.et_setting_help_fix_type_home_page_fix_sn, lostId);
        click(R.id.tv_setting_help_fix_type_home_page_fix_sn_next);
        // A matching id sends the app back to the settings home. By then the watch holds the typed
        // id and the success dialog is the latest one.
        awaitPage(SettingUI.class);
        assertEquals(lostId, watch.watchId);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.s_setting_help_fix_type_home_page_sn_fix_ok), shadowOf(done).getMessage().toString());
    }

    /** A watch stuck in update mode is found by its update name, gets the cloud's firmware and comes back. */
    @Test
    public void aWatchStuckInUpdateModeIsRepaired() throws Exception {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        // Builds a zip holding one 150-byte application.bin entry. The cloud serves it as version
        // 2.0 for torromex3, and the watch is told to expect exactly these bytes and that version.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(new byte[150]);
        }
        cloud.addFirmware("torromex3", "2.0", "torromex3_2.0.zip", false, zip.toByteArray());
        StandInWatch watch = watch("TorroMex3");
        watch.expectFirmware(zip.toByteArray(), "2.0");
        watch.enterUpdateMode();
        shadowOf(GlobalApp.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) GlobalApp.getInstance().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        show(SettingHelpUI.class);
        click(R.id.clv_setting_help_fix_ota);
        click(R.id.rl_setting_fix_type_ota);
        SettingFindDeviceItem first = view(R.id.sfdi_setting_help_fix_ota_device1);
        await(() -> watch.name().equals(((TextView) first.findViewById(R.id.tv_setting_conn_find_device_device)).getText().toString()));
        click(R.id.sfdi_setting_help_fix_ota_device1);
        click(R.id.tv_setting_help_fix_ota_fix_now);
        awaitPage(SettingDFUUpdatingUI.class);
        // Advances the main looper one second at a time, at most 20 times, until the result page
        // is current and the watch has left update mode. If that never happens, the checks below
        // run against whatever state was reached.
        for (int i = 0; i < 20 && (DeviceHelper.currentUI.getClass() != SettingDFUResultUI.class || watch.updateMode); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));     // the watch restarts a moment after the image
        }
        // The result page carries the outcome in its bundle's dfuResult flag.
        assertTrue(DeviceHelper.currentUI.bundle.getBoolean("dfuResult"));
        assertEquals("2.0", watch.firmwareVersion);
    }
}
