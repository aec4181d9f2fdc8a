/*
 * Single activity that hosts every screen. initSystems wires the title bar, bottom bar and
 * UiManager together, loads defaults, starts the push services, creates the StarHandler and opens
 * LoginUI or WelcomeUI from the saved auto_login flag. Back presses, activity results and
 * permission results all go to whatever UI DeviceHelper.currentUI holds. From onResume on, the
 * star-experience broadcast reaches StarBroadcastReceiver, which posts message 15 to the handler.
 * onDestroy tears down requests, UI, device work, the receiver and a service, then kills the
 * process.
 */
package cn.torromex.appscomm.pedometer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import cn.torromex.appscomm.pedometer.account.HttpRequestManager;
import cn.torromex.appscomm.pedometer.dfu.BackgroundTaskManager;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.common.UnitConverter;
import cn.torromex.appscomm.pedometer.service.MessagePushNewService;
import cn.torromex.appscomm.pedometer.service.NotificationPushService;
import cn.torromex.appscomm.pedometer.view.navigation.BottomManager;
import cn.torromex.appscomm.pedometer.view.navigation.TitleBar;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.LoginUI;
import cn.torromex.appscomm.pedometer.view.ui.WelcomeUI;

import com.facebook.drawee.backends.pipeline.Fresco;

public class MainActivity extends Activity {
    //region common constants
    static final Class activityClass = MainActivity.class;

    /**
     * Set once by ensureHandler during onCreate. StarBroadcastReceiver dereferences it, which
     * works because registration happens later, in onResume.
     */
    protected Handler handler;

    private final BroadcastReceiver receiver = new StarBroadcastReceiver(this);
    //endregion

    //region activity lifecycles methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initSystems();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;

        // For Back, super.onKeyDown is skipped and false is returned, so the default back handling
        // never starts here. The current UI's goBack alone decides the navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DeviceHelper.currentUI.goBack();
        } else {
            b = super.onKeyDown(keyCode, event);
        }

        return b;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded without calling super, so only the current UI sees the result.
        DeviceHelper.currentUI.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DeviceHelper.currentUI.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        LogUtil.info(activityClass, "onResume...");
        IntentFilter intentFileter = new IntentFilter();
        // This action string must match the one StarBroadcastReceiver compares against, or the
        // rating prompt is never triggered.
        intentFileter.addAction("com.example.pedometer.ACTION_GATT_STAR_EXPERIENCE");
        registerReceiver(receiver, intentFileter);
        super.onResume();
    }

    @Override
    protected void onStart() {
        LogUtil.info(activityClass, "onStart...");
        UiManager.getInstance().startAll();
        super.onStart();
    }

    @Override
    protected void onStop() {
        UiManager.getInstance().stopAll();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.info(activityClass, "onDestroy...");

        // When no password is saved the email is cleared too, so an email is kept only together
        // with a stored password.
        String pwd = (String) SpConfig.getValue("password", 1);
        if (TextUtils.isEmpty(pwd)) {
            SpConfig.putValue("email", "");
        }

        Fresco.shutDown();

        NotificationPushService.stopRequested = true;

        HttpRequestManager.getInstance().cancelAllRequests();

        UiManager.getInstance().destroyAll();
        UiManager.getInstance().releaseCache();

        DeviceCommander.getInstance().cancelOperation();

        BackgroundTaskManager.getInstance().stopTask();

        // unregisterReceiver throws when the receiver is not registered. The exception is only
        // printed, so the rest of the teardown still runs.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intentService = new Intent(this, MessagePushNewService.class);
        stopService(intentService);

        // Killing its own process discards every static singleton and flag, so the next launch
        // starts over from GlobalApp.onCreate.
        android.os.Process.killProcess(android.os.Process.myPid());

        super.onDestroy();
    }
    //endregion

    //region initialize methods
    private void initSystems() {
        // Both bars are bound and added as UiManager observers before the first navigateTo at the
        // end of this method.
        TitleBar.getInstance().attach(this);

        //绑定控件...
        UiManager.getInstance().bindViews(this);
        BottomManager.getInstance().bindViews(this);

        //添加观察者...
        UiManager.getInstance().addObserver(TitleBar.getInstance());
        UiManager.getInstance().addObserver(BottomManager.getInstance());

        //初始化默认sp值...
        SpConfig.initDefaults();

        //初始化DeviceHelper的Items
        DeviceHelper.initPickerOptions();

        //初始化英/公制、12/24小时制值定...
        UnitConverter.getInstance().init();

        //启动服务...
        startPushServices();

        //启动页面的Handler...
        ensureHandler();

        //自动登录时跳转到LoginUI，否则跳转到WelcomeUI
        Boolean auto = (Boolean) SpConfig.getValue("auto_login", 4);
        // auto is unboxed from a Boolean, so a null from SpConfig would throw here; initDefaults
        // runs earlier in this method.
        Class clazz = auto ? LoginUI.class : WelcomeUI.class;
        UiManager.getInstance().navigateTo(clazz);
    }

    private void startPushServices() {
        LogUtil.info(activityClass, "初始化通知...");
        Intent intentService = new Intent(this, MessagePushNewService.class);
        // Stopping before starting means a running MessagePushNewService is stopped and started
        // again on every activity creation.
        stopService(intentService);
        startService(intentService);

        try {
            PackageManager pm = this.getPackageManager();
            ComponentName componentName = new ComponentName(this, NotificationPushService.class);
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            // The component is toggled disabled and then enabled with DONT_KILL_APP, so the app
            // process is not killed by the change. A NoClassDefFoundError is only logged and
            // startup continues.
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (NoClassDefFoundError e) {
            //没找到该类的错误，先不管...
            LogUtil.info(activityClass, "没找到该类的错误，先不管...!!!");
        }
    }

    private void ensureHandler() {
        // The no-argument Handler constructor binds to the current thread's Looper, here the main
        // thread, because onCreate calls this.
        if (handler == null) {
            handler = new StarHandler(this);
        }
    }
    //endregion
}
