/*
 * Holds app-wide constants fixed once the interface is first initialized: a localized default
 * register name and the app startup time.
 */
package cn.torromex.appscomm.pedometer.common;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;

public interface AppDefaults {
    String defaultRegisterName = GlobalApp.getInstance().getString(R.string.s_register_name_default);
    /** app启动时间 */
    long startupTimeMillis = System.currentTimeMillis();
}
