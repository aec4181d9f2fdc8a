/*
 * Starts GlobalApp under Robolectric with two host adjustments made around super.onCreate.
 */
package cn.torromex.appscomm.pedometer;

import com.facebook.soloader.SoLoader;

/**
 * The Application the tests run with: GlobalApp with the two host adjustments Robolectric needs.
 * Robolectric has no native-library folder, so SoLoader runs in test mode for Fresco, and the
 * crash reporter's uncaught-exception handler (which ends the JVM) is put back to the previous one.
 */
public class TestGlobalApp extends GlobalApp {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // Read before super.onCreate, so this is the handler in place before GlobalApp installs
        // the crash reporter's.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }
}
