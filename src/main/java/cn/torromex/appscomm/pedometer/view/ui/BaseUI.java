/*
 * Base for each screen object. It holds the context, a root view group that a subclass builds,
 * shared data-access objects and a service handler. It gives empty defaults for navigation,
 * lifecycle, click and Bluetooth callbacks, so a subclass overrides only what it uses. The
 * constructor stores the context, creates the reminder store, then calls init() and setListener()
 * in that order, so a subclass must build middle and find its widgets in init() before listeners
 * are attached. Callers get the built layout through getView().
 */
package cn.torromex.appscomm.pedometer.view.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.database.HeartRateDao;
import cn.torromex.appscomm.pedometer.database.ReminderDao;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.database.SportCacheDao;
import cn.torromex.appscomm.pedometer.database.SportRecordStore;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

/**
 * 基类 - UI,提供最基础的访问方式
 */
public abstract class BaseUI implements View.OnClickListener, BluetoothCallback {
    /**
     * These four stores come from their own getInstance() and are assigned before the constructor
     * body runs, so they are already usable inside init().
     */
    protected SportCacheDao sportCacheDB = SportCacheDao.getInstance();
    protected SleepDao sleepDB = SleepDao.getInstance();
    protected SportRecordStore sportDB = SportRecordStore.getInstance();
    protected HeartRateDao heartRateDB = HeartRateDao.getInstance();
    protected ReminderDao reminderDB;
    @SuppressWarnings("WeakerAccess")
    public Context context;
    /**
     * 子View的根View - 针对Activity的content View
     */
    protected ViewGroup middle;

    /**服务传过来的Handler*/
    @SuppressWarnings({"WeakerAccess", "NullableProblems"})
    public  Handler mHandler;
    public int grantedPermissionType = -1;

    public Bundle bundle;
    public BaseUI(Context context) {
        this.context = context;
        // reminderDB has no initializer, so it is still null here, and each screen object builds
        // its own ReminderDao from its context.
        if(reminderDB == null){
            reminderDB = new ReminderDao(context);
        }
        // init() and setListener() run while the subclass is still being constructed and before
        // its field initializers run, so a widget field given an initializer in a subclass would
        // overwrite what init() assigned.
        init();
        setListener();
    }

    public Context getContext(){
        return context;
    }

    public void setBundle(Bundle bundle){
        this.bundle = bundle;
    }

    /**
     * 获取具体的ID
     */
    public abstract Page getID();

    /**
     * 初始化方法
     */
    public abstract void init();

    /**
     * 设置监听器
     */
    public abstract void setListener();

    /**
     * 获取布局View对象
     */
    public View getView() {
        // Layout params are set only when the inflated root has none, making it fill its parent in
        // both directions; params that are already set are kept.
        if (middle.getLayoutParams() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            middle.setLayoutParams(params);
        }
        return middle;
    }

    /**
     * 获取服务传过来的Handler
     */
    public Handler getHandler(){
        return mHandler;
    }

    /**
     * 回退
     */
    public void goBack() {

    }

    /**
     * 转到主页
     */
    public void goToday() {

    }

    /**
     * 转到周数据
     */
    public void goWeek() {

    }

    /**
     * 转到月数据
     */
    public void goMonth() {

    }

    /**
     * 分享
     */
    public void goShare() {

    }

    public void goMore() {

    }

    public void goSave(TextView textView, TextView info) {

    }

    public void goEdit(TextView textView, TextView info) {

    }

    public void goNext() {

    }

    @Override
    public void onClick(View v) {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onStart() {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    /**
     * 发送某条命令成功
     */
    public void onSendDataOver() {

    }

    public View findViewById(int id) {
        // Searches only inside middle, so it works only after init() has assigned the root view.
        return middle.findViewById(id);
    }

    @Override
    public void onBluetoothSuccessCallBack(Object object) {

    }

    @Override
    public void onBluetoothFailedCallBack(Object object) {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

}
