/*
 * Starts the app under Robolectric with native graphics, after bringing up the local cloud server,
 * an enabled Bluetooth adapter with an advertising watch and the bound services, then lets the
 * main looper run and saves the decor view as a PNG next to the log. The order matters. The log
 * stream is set first so start-up logging is captured. The cloud property is set before the
 * activity is built so that HttpRequestManager.resolve redirects the app's first requests. The
 * looper is idled before drawing so layout has sized the window.
 */
package cn.torromex.appscomm.pedometer;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.AndroidHost;
import cn.torromex.appscomm.pedometer.stubs.StandInCloud;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric is the host. It starts the app as Android would
 * (GlobalApp, then MainActivity) with the stand-in cloud and watch from stubs/ running, lets it
 * run a moment, and writes what the window shows to
 * target/start/screen.png and the app's log to target/start/app.log. It drives nothing.
 *
 * Options (system properties): -Dstart.autoLogin=true starts with auto_login set (LoginUI).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        out.mkdirs();
        // Autoflush is on, so log lines reach the file even if the test fails before the stream is
        // closed.
        PrintStream log = new PrintStream(new FileOutputStream(new File(out, "app.log")), true, "UTF-8");
        ShadowLog.stream = log;

        // the host's part: the stand-in cloud and watch run, and bound services hand on their binders
        StandInCloud cloud = StandInCloud.start();
        // HttpRequestManager.resolve reads this property on every request, so it must be in place
        // before MainActivity's setup can send anything.
        System.setProperty("pedometer.cloud", cloud.url());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new StandInWatch("TorroMex3", "C0:FF:EE:00:12:34").advertise();
        AndroidHost.bindServices(RuntimeEnvironment.getApplication());

        // Boolean.getBoolean is false when the property is absent or is anything other than
        // "true", so the default start leaves auto_login unset.
        if (Boolean.getBoolean("start.autoLogin")) {
            // Both values are written before buildActivity, so they are in place when GlobalApp
            // and MainActivity start.
            SpConfig.initDefaults();
            SpConfig.putValue("auto_login", true);
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Twenty steps of 100 ms advance the main looper by two seconds of simulated time, which
        // runs posted work such as network results that HttpRequestManager delivers through its
        // main-thread handler.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }

        View root = activity.getWindow().getDecorView();
        // Math.max keeps both sides at least 1, because Bitmap.createBitmap rejects a zero width
        // or height when the window was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // Logs the page the app reached, so app.log records which screen was captured.
        Log.i("StartApp", "page: " + cn.torromex.appscomm.pedometer.common.DeviceHelper.currentUI);
        log.close();
        cloud.stop();
    }
}
