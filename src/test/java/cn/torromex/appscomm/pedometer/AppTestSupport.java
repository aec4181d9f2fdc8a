/*
 * Base class for Robolectric tests that drive the whole app. With the main looper paused, posted
 * work runs only when a helper idles or steps it, so most helpers end with an idle or poll through
 * await. The cloud server and the account counter are static and outlive single tests in one JVM.
 * startCloudAndApp resets the app's singletons and stored settings, runs beforeStart, and only
 * then builds MainActivity. Helpers cover navigating, typing, clicking, dialogs, picker wheels,
 * pull-to-refresh and setting up a bound or paired watch.
 */
package cn.torromex.appscomm.pedometer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.torromex.appscomm.pedometer.account.HttpRequestManager;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.database.HeartRateDao;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.database.SportCacheDao;
import cn.torromex.appscomm.pedometer.database.SportRecordStore;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.stubs.AndroidHost;
import cn.torromex.appscomm.pedometer.stubs.StandInCloud;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.LoginUI;
import cn.torromex.appscomm.pedometer.view.ui.RegisterUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingConnBindUnbindUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingConnPairUI;
import cn.torromex.appscomm.pedometer.widget.WheelView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app (MainActivity) against the stand-in cloud, which the pedometer.cloud property
 * points the *.example hosts at, and, when a test asks for one, the stand-in watch. Each test
 * starts as a fresh install: empty settings, no cached pages, no queued watch commands.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestSupport {

    /**
     * Started on first use and reused, so each test resets only its token lifetime and clock
     * offset.
     */
    protected static StandInCloud cloud;
    /**
     * Static, so newEmail never gives the same address twice in one JVM.
     */
    private static int accounts;

    protected MainActivity activity;

    @Before
    public void startCloudAndApp() throws IOException {
        if (cloud == null) {
            cloud = StandInCloud.start();
        }
        // Set before MainActivity is built each time, so the app reads it at start.
        System.setProperty("pedometer.cloud", cloud.url());
        cloud.setTokenLifetime(24 * 3600);
        cloud.setClockOffset(0);
        // These singletons outlive a test in the same JVM, so their pending requests, cached
        // pages, current page, settings and queued commands are dropped before each start.
        HttpRequestManager.getInstance().cancelAllRequests();
        UiManager.getInstance().releaseCache();
        DeviceHelper.currentUI = null;
        SpConfig.clearAll();
        BluetoothUtil.getInstance().clearCommands();
        // as Android does, a bound service hands its own binder to the app
        AndroidHost.bindServices(GlobalApp.getInstance());
        // Runs after the settings are cleared and before the activity starts, so what it stores is
        // neither wiped nor missed at start.
        beforeStart();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The paused looper holds tasks posted during start until this idle runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs before MainActivity starts: a test may set what a former run left stored. */
    protected void beforeStart() {
    }

    /** Turns the phone's Bluetooth on and lets a stand-in watch of this model advertise. */
    protected static StandInWatch watch(String model) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInWatch watch = new StandInWatch(model, "C0:FF:EE:00:12:34");
        watch.advertise();
        return watch;
    }

    protected static String newEmail() {
        // Pre-increment, so the first call numbers the address 1.
        return "user" + (++accounts) + "@mail.example";
    }

    protected static void show(Class<? extends BaseUI> page) {
        UiManager.getInstance().navigateTo(page);
        // Idles so any work the navigation posted has run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // The caller picks T; a wrong choice throws ClassCastException where the result is used.
        return (T) activity.findViewById(id);
    }

    /**
     * Sets the text directly, so no key events are sent.
     */
    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void click(int id) {
        // Pending main-looper work runs first, so views a page posted are in place. The click's
        // own follow-up work stays queued until a later idle or await.
        shadowOf(Looper.getMainLooper()).idle();
        view(id).performClick();
    }

    /** Runs the main looper until the condition holds: the cloud answers on its own threads. */
    protected static void await(BooleanSupplier done) {
        // Fails the test after 10,000 ms of polling.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets the cloud's threads answer between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Interrupts become unchecked, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void awaitPage(Class<? extends BaseUI> page) {
        // Compares the exact class, so a subclass of the page does not count.
        await(() -> DeviceHelper.currentUI != null && DeviceHelper.currentUI.getClass() == page);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the latest dialog shows this message. */
    protected static void awaitDialog(String message) {
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into "null", so a dialog without one does not
            // match a real message and does not throw here.
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }

    /** Logs in from the login page; a new account has no watch, so the bind page follows. */
    protected void logIn(String email, String password) {
        show(LoginUI.class);
        type(R.id.et_login_email, email);
        type(R.id.et_login_password, password);
        click(R.id.bt_login_button);
        awaitPage(SettingConnBindUnbindUI.class);
    }

    /** Title of the latest custom dialog (CustomDialog), or null. */
    protected static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null when no dialog exists, when it is hidden, or when it has no tv_dialog_title view.
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_dialog_title);
        return title == null ? null : title.getText().toString();
    }

    /** Presses a button of the latest custom dialog. */
    protected static void pressDialogButton(boolean positive) {
        // Idles first so a dialog whose showing was posted is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(positive ? R.id.bt_dialog_positive_button : R.id.bt_dialog_negative_button).performClick();
    }

    /** Types into the edit box of the latest custom dialog and presses its OK button. */
    protected static void enterInDialog(String text) {
        // The first EditText inside rl_dialog_content, found depth-first, gets the text.
        firstEditText(ShadowDialog.getLatestDialog().findViewById(R.id.rl_dialog_content)).setText(text);
        pressDialogButton(true);
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Children are searched in order and the first match wins; a view that is neither an
        // EditText nor a ViewGroup yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Fills in the register page and sends it. */
    protected void register(String email, String password) {
        show(RegisterUI.class);
        type(R.id.et_register_email, email);
        type(R.id.et_register_password, password);
        ((CheckBox) view(R.id.cb_register_agree)).setChecked(true);
        // setChecked on the agree box fires its checked-change listener but no click listener. The
        // click sends the form without waiting for the answer, so the caller awaits the page,
        // toast or dialog it expects.
        click(R.id.bt_register_button);
    }

    protected static String string(int id) {
        return GlobalApp.getInstance().getString(id);
    }

    /** Call in beforeStart(): a stand-in watch of this model advertises, stored as bound the way the pairing page stores it. */
    protected static StandInWatch boundWatch(String model) {
        StandInWatch watch = watch(model);
        SpConfig.putValue("mac", watch.address);
        SpConfig.putValue("watch_ID", watch.watchId);
        SpConfig.putValue("device_name", watch.name());
        SpConfig.putValue("device_type", model);
        SpConfig.putValue("device_version", watch.firmwareVersion);
        // Besides the stored value, the static field is set directly, since startCloudAndApp does
        // not reset it.
        DeviceHelper.deviceType = model;
        DeviceHelper.selectDeviceType = null;
        return watch;
    }

    /** Call in beforeStart(): empty record stores and a bound HR watch that holds last night's
     * sleep (in bed 23:00, light, deep, light, up 07:00); midnight is today's, in seconds. */
    protected static StandInWatch boundHrWatchAfterANight(long midnight) {
        // startCloudAndApp clears SpConfig but none of these stores, so they are emptied here.
        SportCacheDao.getInstance().deleteAll();
        SleepDao.getInstance().deleteAll();
        HeartRateDao.getInstance().deleteAll();
        SportRecordStore.getInstance().deleteAll();
        DeviceHelper.ready = false;
        SpConfig.putValue("unit", 1);
        StandInWatch watch = boundWatch("TorroMex3 HR");
        // Offsets are in seconds from midnight: -3600 is 23:00 the evening before, 3600 is 01:00,
        // 4 * 3600 is 04:00 and 7 * 3600 is 07:00; the first two entries share 23:00.
        watch.addSleep(midnight - 3600, 16);
        watch.addSleep(midnight - 3600, 1);
        watch.addSleep(midnight + 3600, 0);
        watch.addSleep(midnight + 4 * 3600, 1);
        watch.addSleep(midnight + 7 * 3600, 17);
        return watch;
    }

    /** On the scan page: picks the watch once it is listed, goes on to the pair page and starts pairing. */
    protected void pickTheWatchAndPair(StandInWatch watch) {
        // contentEquals compares the CharSequence the TextView holds; the first row of the scan
        // list is polled until it shows this watch.
        await(() -> watch.name().contentEquals(((TextView) view(R.id.sfdi_setting_conn_find_device1)
                .findViewById(R.id.tv_setting_conn_find_device_device)).getText()));
        click(R.id.sfdi_setting_conn_find_device1);
        click(R.id.tv_setting_conn_findDevice_next);
        // Each step waits for the one before: the pair page must be shown and the watch connected
        // before the next button is pressed.
        awaitPage(SettingConnPairUI.class);
        await(watch::isConnected);
        click(R.id.tv_setting_conn_pair_next);
    }

    /** Turns a picker wheel to the item as a finger would, and lets it settle. */
    protected static void turnWheel(WheelView wheel, int index) {
        // Animated, so the wheel's scroller and its scroll listeners run as they would for a
        // fling.
        wheel.setCurrentItem(index, true);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 500 steps of 16 ms, 8 s of clock. Moving the clock makes the scroller's delayed
        // frames due, and the loop ends once the looper has nothing left to run.
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            looper.runOneTask();
        }
    }

    /** Opens the dashboard, which binds the watch service and links to the bound watch, and waits for the link. */
    protected static void linkOnDashboard() {
        BluetoothUtil.getInstance().stopService();     // the static link a former test in this JVM left
        show(cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI.class);
        await(() -> BluetoothUtil.getInstance().isReady());
    }

    /** Pulls a pull-to-refresh view down as a finger would and lets it start its refresh. */
    protected void pullDown(int id) {
        View layout = view(id);
        // All events carry the same time t. The down is at y 50, and 23 moves go from 100 to 1200
        // in 50 px steps, a pull of 1150 px.
        long t = android.os.SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 100; y <= 1200; y += 50) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 1200, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The spinner (a child of the layout) tells the end of its animation through
        // View.onAnimationEnd, which a drawn frame calls; Robolectric draws none, so it is called
        // here. Then the spinner stops turning: each turning frame would move Robolectric's clock,
        // and the page's timers with it, while the refresh runs.
        try {
            // getDeclaredMethod on View works because the protected method is declared there, and
            // invoke still calls a child's override.
            java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++) {
                end.invoke(((ViewGroup) layout).getChildAt(i));
            }
            if (layout.getAnimation() != null) {
                layout.getAnimation().cancel();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Call in beforeStart(): a user who logged in and bound this watch before; the app logs in by
     * itself on start and finds the watch paired in the cloud. Returns the account's e-mail. */
    protected static String autoLogInWithPaired(StandInWatch watch) {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        try {
            // The cloud lists the watch under the account, keyed by watchId and marked active, so
            // the app sees it as paired after its login.
            cloud.account(email).devices.put(watch.watchId, new org.json.JSONObject().put("id", watch.watchId)
                    .put("model", watch.model).put("sim", watch.address).put("firmwareName", watch.name()).put("active", true));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        // Defaults come first, so the values put below replace them.
        SpConfig.initDefaults();
        SpConfig.putValue("email", email);
        SpConfig.putValue("password", "secret1");
        SpConfig.putValue("auto_login", true);
        SpConfig.putValue("device_type", watch.model);
        DeviceHelper.selectDeviceType = null;
        return email;
    }
}
