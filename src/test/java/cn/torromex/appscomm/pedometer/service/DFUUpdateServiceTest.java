/*
 * Runs a firmware repair update against a watch object held in update mode, and checks that a
 * watch that stops answering ends on the result page with dfuResult false. Before each test, setup
 * grants Bluetooth permissions, enables Bluetooth and GPS, clears SpConfig and the UI cache, sets
 * up MainActivity, and writes a firmware zip to DeviceHelper.firmwareZipFile. It then creates the
 * DFU and link services, registers their binders so that bindService reaches them, and opens the
 * updating page. The test runs the timeout task by hand rather than waiting on a timer. Afterwards
 * the DFU service is destroyed and BluetoothUtil's service stopped.
 */
package cn.torromex.appscomm.pedometer.service;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.torromex.appscomm.pedometer.MainActivity;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUResultUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DFUUpdateServiceTest {

    private StandInWatch watch;
    /**
     * The controller is kept so that teardown destroys the same service whose binder the bind
     * hands out.
     */
    private ServiceController<DFUUpdateService> controller;
    private DFUUpdateService service;

    /** A watch stuck in update mode, the package on the phone, and the repair page's update started. */
    @Before
    public void startRepairUpdate() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SpConfig.clearAll();   // settings left by other tests
        UiManager.getInstance().releaseCache();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The device type is written after the activity is set up, both to SpConfig and to the
        // static DeviceHelper.deviceType.
        SpConfig.putValue("device_type", "TorroMex3");
        DeviceHelper.deviceType = "TorroMex3";

        // The package is an in-memory zip with a single 150-byte zero-filled entry,
        // application.bin. The same bytes are written to the firmware file and passed to
        // watch.expectFirmware.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(new byte[150]);
        }
        // mkdirs creates the folder the firmware file goes in, so the FileOutputStream below can
        // open it.
        DeviceHelper.firmwareZipFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(DeviceHelper.firmwareZipFile)) {
            out.write(zip.toByteArray());
        }
        watch = new StandInWatch("TorroMex3", "C0:FF:EE:00:12:34");
        watch.expectFirmware(zip.toByteArray(), "2.0");
        watch.enterUpdateMode();

        // Only create() runs; start commands come through the bind registered below.
        controller = Robolectric.buildService(DFUUpdateService.class).create();
        service = controller.get();
        // The link service is created but never bound by the test itself; a bind to
        // BluetoothLeServiceNew receives the binder its onBind(null) returns.
        BluetoothLeServiceNew link = Robolectric.buildService(BluetoothLeServiceNew.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeServiceNew.class),
                new ComponentName(app, BluetoothLeServiceNew.class), link.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DFUUpdateService.class),
                new ComponentName(app, DFUUpdateService.class), service.onBind(null));
        // isRedoDFU set to true selects the repair path and dfuName carries the watch's name.
        // After two seconds of looper time, the test expects DFUUpdateService.sending to be true.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRedoDFU", true);
        bundle.putString("dfuName", watch.name());
        UiManager.getInstance().showUI(SettingDFUUpdatingUI.class, bundle);
    }

    @After
    public void stopService() {
        // The DFU service is destroyed first, then the link service is stopped.
        controller.destroy();
        BluetoothUtil.getInstance().stopService();   // the result page rebinds the link: leave none to the next test
    }

    /** A watch that stops answering: after 10 s without an answer the update ends on the failure page. */
    @Test
    public void transferWithoutAnswerTimesOutToTheFailurePage() {
        // Once muted, the watch stops answering. Two seconds of main-looper time let the page
        // begin sending before the ticks are run.
        watch.mute = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(SettingDFUUpdatingUI.class, DeviceHelper.currentUI.getClass());
        assertTrue(DFUUpdateService.sending);
        // The loop runs the task 21 times, taking it past the 10 s that the test's own description
        // allows without an answer.
        DfuTimeoutTask tick = new DfuTimeoutTask(service);
        for (int i = 0; i <= 20; i++) {
            tick.run();
        }
        // One more second of looper time lets the posted page change run before currentUI is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(SettingDFUResultUI.class, DeviceHelper.currentUI.getClass());
        // The result page receives the outcome in its bundle; false means the failure page.
        assertFalse(DeviceHelper.currentUI.bundle.getBoolean("dfuResult"));
    }
}
