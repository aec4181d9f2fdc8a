/*
 * Drives the main activity dashboard for one selected day. It shows that day's steps, distance,
 * sport time, calories and sleep on five progress bars, lets the user step between days or pick
 * one from a wheel, and shows goal-achievement popups and email-validation dialogs. init sends the
 * first device requests and builds the handler. Each onResume runs initData, which binds the sync
 * service once and starts the minute and hour timers. A finished sync reaches mHandler as message
 * 0 or 1, which redraws, checks goals and may start a cloud upload. Device replies arrive in
 * onBluetoothSuccessCallBack, are copied into SpConfig and then redrawn. setGoalView must run
 * before refreshView, because refreshView reads the currentUnit it sets.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.AccountManager;
import cn.torromex.appscomm.pedometer.account.CloudSyncHelper;
import cn.torromex.appscomm.pedometer.account.FirmwareUpdater;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.model.SportRecord;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.net.SyncListener;
import cn.torromex.appscomm.pedometer.service.NotificationPushService;
import cn.torromex.appscomm.pedometer.service.SynBluetoothDataNewService;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySleepDetailSleepDayUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySportDetailCaloriesDayUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySportDetailDistanceDayUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySportDetailHeartRateDayUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySportDetailStepDayUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ActivityProgressBar;
import cn.torromex.appscomm.pedometer.view.ui.custom.CircleImageView;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;
import cn.torromex.appscomm.pedometer.widget.BirthdayWheelPopup;
import cn.torromex.appscomm.pedometer.widget.ChangeEmailView;
import cn.torromex.appscomm.pedometer.widget.GoalAchievementPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUI extends BaseUI implements SwipeRefreshLayout.OnRefreshListener {
    static final Class TAG = ActivityUI.class;
    /**
     * Indices into activityProgressBars. They only hold while init adds the bars in this same
     * order: step, distance, sport time, calories, sleep.
     */
    private final int APB_STEP = 0;
    private final int APB_DISTANCE = 1;
    private final int APB_SPORTTIME = 2;
    private final int APB_CALORIES = 3;
    private final int APB_SLEEP = 4;
    /**
     * The day being displayed. initData reads it from GlobalApp on every resume; day navigation
     * and the date wheel change it in place, and setDayView, refreshView and
     * checkIsAchievementGoal all read it.
     */
    Calendar calendar;
    SwipeRefreshLayout srl_activity_sync;
    private CircleImageView civ_photo_text_img;
    private LinearLayout ll_photo_text_pre, ll_photo_text_next;
    private TextView tv_photo_text_top, tv_photo_text_bottom;
    private ImageView iv_activity_website, iv_activity_share;
    ListViewItem clv_activity_heart_rate;
    private Bundle bundle;
    private List<ActivityProgressBar> activityProgressBars;
    private BirthdayWheelPopup dayWheel;
    private Timer checkTokenAndVersionTimer;
    Timer uploadTimer;
    /**
     * Throttles cloud uploads. It is set when an upload starts and cleared by uploadTimer 60
     * seconds later, so sync successes inside that minute do not upload again.
     */
    boolean isUploading = false;
    /**
     * Set when a pull-to-refresh arrives before the sync service is bound, and reset to false
     * whenever initData starts a new bind.
     */
    private boolean isSyncNow = false;
    /**
     * Marks a sync begun by pull-to-refresh. On success the header moves to today; on failure a
     * toast is shown. Either way the flag is cleared, so later automatic syncs stay silent.
     */
    boolean isHandSync = false;
    LinearLayout ll_activity_update;
    SynBluetoothDataNewService synBluetoothDataNewService;
    private Timer syncTimer;
    /**
     * Holds the result of bindService, so onDestroy only calls unbindService when binding was
     * accepted, and only once.
     */
    private boolean isBindService = false;
    private int currentUnit;
    private GoalAchievementPopup goalAchieveWheel;
    /**
     * Queue of goal codes waiting for a popup: 0 step, 1 distance, 2 calories, 3 sleep.
     * showGoalAchievementView takes them from the front.
     */
    List<Integer> goalAchieveTypes = new ArrayList<>();

    public ActivityUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.ACTIVITY;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_activity, null);
        iv_activity_website = (ImageView) findViewById(R.id.iv_activity_website);
        iv_activity_share = (ImageView) findViewById(R.id.iv_activity_share);
        ll_activity_update = (LinearLayout) findViewById(R.id.ll_activity_update);
        civ_photo_text_img = (CircleImageView) findViewById(R.id.civ_photo_text_img);
        ll_photo_text_pre = (LinearLayout) findViewById(R.id.ll_photo_text_pre);
        ll_photo_text_next = (LinearLayout) findViewById(R.id.ll_photo_text_next);
        tv_photo_text_top = (TextView) findViewById(R.id.tv_photo_text_top);
        tv_photo_text_bottom = (TextView) findViewById(R.id.tv_photo_text_bottom);
        srl_activity_sync = (SwipeRefreshLayout) findViewById(R.id.srl_activity_sync);
        srl_activity_sync.setColorSchemeResources(android.R.color.darker_gray, android.R.color.darker_gray
                , android.R.color.darker_gray, android.R.color.darker_gray);
        clv_activity_heart_rate = (ListViewItem) findViewById(R.id.clv_activity_heart_rate);
        // The order of these adds fixes the APB_* indices used by setGoalView, refreshView and
        // checkIsAchievementGoal.
        activityProgressBars = new ArrayList<>();
        activityProgressBars.add((ActivityProgressBar) this.findViewById(R.id.apb_activity_step));
        activityProgressBars.add((ActivityProgressBar) this.findViewById(R.id.apb_activity_distance));
        activityProgressBars.add((ActivityProgressBar) this.findViewById(R.id.apb_activity_sporttime));
        activityProgressBars.add((ActivityProgressBar) this.findViewById(R.id.apb_activity_calories));
        activityProgressBars.add((ActivityProgressBar) this.findViewById(R.id.apb_activity_sleep));
        // Cleared before the device is queried; checkRealTimeHeartRate prints this counter as the
        // live BPM value.
        DeviceHelper.pendingCount = 0;
        // These requests pass this screen as the receiver, so their replies come back through
        // onBluetoothSuccessCallBack and are told apart by command byte.
        DeviceCommander.getInstance().requestVersion(this);
        DeviceCommander.getInstance().requestHistory(this);
        DeviceCommander.getInstance().setUnit(this, -1);
        DeviceCommander.getInstance().requestValue(this);
        DeviceCommander.getInstance().requestAlarms(this);
        // mHandler has to exist before initData posts the heart-rate runnable to it and before the
        // sync callback sends it messages.
        initHandle();
        requestPermissions();
    }
    
    private void requestPermissions() {
        // Runtime permission requests exist only from API 23 onwards; older versions grant
        // manifest permissions at install, so nothing is asked there. Request code 1 identifies
        // this batch.
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.CAMERA
                    , Manifest.permission.READ_SMS
                    , Manifest.permission.READ_CONTACTS
                    , Manifest.permission.WRITE_CONTACTS
                    , Manifest.permission.READ_PHONE_STATE
                    , Manifest.permission.READ_CALL_LOG
                    , Manifest.permission.ACCESS_COARSE_LOCATION
                    , Manifest.permission.ACCESS_FINE_LOCATION
            }, 1);
        }
    }

    /**
     * Creates the handler only once, on the thread that calls init. Messages 0 and 1 come from the
     * sync service's syncFinish callback in mServiceConnection; 9 redraws the progress bars; 10
     * toggles the firmware-update icon.
     */
    private void initHandle() {
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0://App端同步蓝牙数据成功
                            LogUtil.info(TAG, "同步蓝牙数据成功,准备上传到服务器");
                            // Only a manual sync stores today's date in GlobalApp and redraws the
                            // header, so an automatic sync never moves a day the user chose.
                            if (isHandSync) {
                                GlobalApp.getInstance().setDate(Calendar.getInstance());
                                setDayView();
                                isHandSync = false;
                            }
                            // Goals are reloaded first, since a sync may have rewritten them and
                            // refreshView needs currentUnit. Goal checking comes last because it
                            // reads the values refreshView just put on the bars.
                            setGoalView();
                            refreshView();
                            checkIsAchievementGoal();
                            //准备上传数据到云端
                            if (!isUploading) {
                                LogUtil.info(TAG, "开始上传...");
                                isUploading = true;
                                if (uploadTimer != null) {
                                    uploadTimer.cancel();
                                    uploadTimer = null;
                                }
                                uploadTimer = new Timer();
                                uploadTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        isUploading = false;
                                        LogUtil.info(TAG, "当前上传标志isUploading="+isUploading);
                                    }
                                }, 60000);
                                CloudSyncHelper.getInstance().uploadPendingData();
                            }
                            break;
                        case 1://App端同步蓝牙数据失败
                            LogUtil.info(TAG, "同步蓝牙数据失败");
                            // Failed automatic syncs are only logged; the toast appears only when
                            // the user pulled to refresh.
                            if (isHandSync) {
                                Toast.makeText(context, context.getString(R.string.s_public_sync_faild), Toast.LENGTH_LONG).show();
                                isHandSync = false;
                            }
                            break;
                        case 9://固件响应下载数据数据，具体指步数,距离,卡路里和睡眠
                            LogUtil.info(TAG, "下载步数/距离/卡路里/睡眠成功!");
                            refreshView();
                            break;
                        case 10:
                            LogUtil.info(TAG, "有新固件");
                            // Unlike initData, this path shows the icon from
                            // DeviceHelper.pickerDirty alone, without checking whether a device is
                            // bound.
                            ll_activity_update.setVisibility(DeviceHelper.pickerDirty ? View.VISIBLE : View.GONE);//有新固件
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Runs on every onResume. The null checks on the service, the timers and the bundle make each
     * of them be created only once across resumes, while the views are refreshed every time.
     */
    private void initData() {
        DeviceHelper.checkBluetoothReady(context, false);
        //显示固件更新的图标
        ll_activity_update.setVisibility((DeviceHelper.pickerDirty && DeviceHelper.isDeviceBound(false))
                ? View.VISIBLE : View.GONE);
        //心率的实时刷新
        if (DeviceHelper.isTorroMex3HR()) {
            // The heart-rate runnable reposts itself every second; any pending post is removed
            // first so each call of initData keeps a single posting chain.
            mHandler.removeCallbacks(checkRealTimeHeartRate);
            mHandler.postDelayed(checkRealTimeHeartRate, 1000);
        }
        clv_activity_heart_rate.setVisibility(DeviceHelper.isTorroMex3HR() ? View.VISIBLE : View.GONE);
        srl_activity_sync.setRefreshing(false);
        ll_photo_text_pre.setVisibility(View.VISIBLE);//昨天
        ll_photo_text_next.setVisibility(View.VISIBLE);//明天
        tv_photo_text_top.setVisibility(View.VISIBLE);
        tv_photo_text_bottom.setVisibility(View.VISIBLE);
        // The profile photo is a file named after the stored account id. It is applied only when
        // the file exists and decodes to a bitmap; otherwise the current image stays.
        String picName = SpConfig.getValue("account_id", 1) + ".jpg";
        LogUtil.info(TAG, "照片名 : " + picName);
        File file = new File(DeviceHelper.externalStorageDir, picName);
        if (file.exists()) {//设置图片
            Bitmap bitmap = DateUtils.decodeBitmap(file.getAbsolutePath());
            if (bitmap != null) {
                civ_photo_text_img.setImageBitmap(bitmap);
            }
        }
        setGoalView();
        // Binding is asynchronous. Until onServiceConnected fills synBluetoothDataNewService, both
        // onRefresh and the auto-sync timer skip syncing.
        if (synBluetoothDataNewService == null) {
            isSyncNow = false;
            Intent syncSer = new Intent(context, SynBluetoothDataNewService.class);
            isBindService = context.bindService(syncSer, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The first run happens at once (delay 0) and then every 60 s on the Timer's own thread. A
        // sync starts only when auto sync is on, DeviceHelper.ready is false (this class treats
        // true as a sync already running), Bluetooth is ready, the service is bound and a watch ID
        // is stored.
        if (syncTimer == null) {
            syncTimer = new Timer();
            //每分钟自动同步一次
            syncTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean isAutoSync = (boolean) SpConfig.getValue("auto_sync", 4);
                    LogUtil.info(TAG, "自动同步时间到...自动同步标志(" + isAutoSync + ") 现在是否处于同步状态(" + DeviceHelper.ready + ")");
                    if (isAutoSync && !DeviceHelper.ready
                            && BluetoothUtil.getInstance().isReady()
                            && synBluetoothDataNewService != null
                            && !TextUtils.isEmpty((String) SpConfig.getValue("watch_ID", 1))
                            ) {
                        LogUtil.info(TAG, "自动同步................");
                        synBluetoothDataNewService.startSync();
                    }
                    System.gc();
                }
            }, 0, 60 * 1000);
        }
        //每小时检查版本并刷新token
        if (checkTokenAndVersionTimer == null) {
            checkTokenAndVersionTimer = new Timer();
            checkTokenAndVersionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LogUtil.info(TAG, "每小时检查版本和token...");
                    DeviceCommander.getInstance().requestVersion(ActivityUI.this);
                    AccountManager.getInstance().refreshToken();
                }
            }, 60 * 60 * 1000, 60 * 60 * 1000);
        }
        // Made once and reused; onClick clears it at the start of every click.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Read again on each resume, so the date held by GlobalApp replaces whatever day was shown
        // before.
        calendar = GlobalApp.getInstance().getCalendar();
        setDayView();
        // Checked on every resume; isShowEmailValidate limits itself to two prompts a day.
        isShowEmailValidate();
    }

    @Override
    public void setListener() {
        iv_activity_website.setOnClickListener(this);
        iv_activity_share.setOnClickListener(this);
        ll_activity_update.setOnClickListener(this);
        ll_photo_text_pre.setOnClickListener(this);
        ll_photo_text_next.setOnClickListener(this);
        tv_photo_text_top.setOnClickListener(this);
        tv_photo_text_bottom.setOnClickListener(this);
        srl_activity_sync.setOnRefreshListener(this);
        clv_activity_heart_rate.setOnClickListener(this);
        // All five progress bars share onClick, which tells them apart by view id.
        for (ActivityProgressBar bar : activityProgressBars) {
            bar.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(final View v) {
        bundle.clear();
        bundle.putSerializable("calendar", calendar);
        switch (v.getId()) {
            case R.id.ll_photo_text_pre://上一天
                LogUtil.info(TAG, "上一天");
                // Going back a day has no lower limit; only moving forward is checked.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                setDayView();//刷新年月日
                refreshView();//刷新进度条
                break;
            case R.id.tv_photo_text_top:
            case R.id.tv_photo_text_bottom:
                showDateWheel();
                break;
            case R.id.ll_photo_text_next://下一天
                LogUtil.info(TAG, "下一天");
                // Checks the following day before moving. Calendar months start at 0, hence the
                // +1. Example: with 10 March 2024 shown (MONTH = 2), this calls
                // isDateAvailable(2024, 3, 11).
                if (DateUtils.isDateAvailable(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH) + 1)) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    setDayView();
                    refreshView();
                } else {
                    Toast.makeText(context, context.getString(R.string.s_activity_no_more_data), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_activity_website:
                // A language code of "fr" opens the French site; any other value opens the English
                // page.
                switch (DeviceHelper.language) {
                    case "fr":
                        DateUtils.openUrl(context, "https://www.vendor.example/fr/fr/");
                        break;
                    default:
                        DateUtils.openUrl(context, "https://www.vendor.example/eu/en/");
                        break;
                }
                break;
            case R.id.iv_activity_share:
                UiManager.getInstance().navigateTo(ActivityShareUI.class);
                break;
            case R.id.ll_activity_update://固件升级
                // Before a firmware update the battery is checked when a link exists.
                // requestSportData's reply, command 8 in onBluetoothSuccessCallBack, calls
                // goUpdate only at 30 or above. Without a link the battery step is skipped and
                // goUpdate runs at once.
                if (DeviceHelper.checkBluetoothReady(context, true)) {
                    if (DeviceCommander.getInstance().isConnected()) {
                        LogUtil.info(TAG, "apk与设备已经连接了,查询电量");
                        DeviceCommander.getInstance().requestSportData(this);//先获取电量
                    } else {
                        LogUtil.info(TAG, "apk与设备没有连接,可能设备还处于OTA升级状态,这时候不能查询电量,直接进行升级");
                        goUpdate();
                    }
                }
                break;
            case R.id.clv_activity_heart_rate:
                UiManager.getInstance().showUI(ActivitySportDetailHeartRateDayUI.class, null);
                LogUtil.info(TAG, "心率");
                break;
            case R.id.apb_activity_step:
                UiManager.getInstance().showUI(ActivitySportDetailStepDayUI.class, null);
                LogUtil.info(TAG, "步数");
                break;
            case R.id.apb_activity_distance:
                UiManager.getInstance().showUI(ActivitySportDetailDistanceDayUI.class, null);
                LogUtil.info(TAG, "距离");
                break;
            // A tap on the sport-time bar only logs; it opens no detail screen.
            case R.id.apb_activity_sporttime:
                LogUtil.info(TAG, "运动时长");
                break;
            case R.id.apb_activity_calories:
                UiManager.getInstance().showUI(ActivitySportDetailCaloriesDayUI.class, null);
                LogUtil.info(TAG, "卡路里");
                break;
            case R.id.apb_activity_sleep:
                LogUtil.info(TAG, "睡眠");
                UiManager.getInstance().showUI(ActivitySleepDetailSleepDayUI.class, null);
                break;
        }
    }

    @Override
    public void goBack() {
        DialogHelper.handleBackPress(context);
    }

    @Override
    public void onStart() {
        LogUtil.info(TAG, "onStart...");
        GlobalApp.getInstance().setDate(Calendar.getInstance());
        setDayView();
        refreshView();
    }

    @Override
    public void onResume() {
        // Disconnects the device link before initData sets up sync again. initData calls
        // setGoalView, so currentUnit is current when refreshView runs here.
        DeviceCommander.getInstance().disconnect();
        NotificationPushService.stopRequested = false;
        initData();
        refreshView();
    }

    @Override
    public void onDestroy() {
        if (mServiceConnection != null) {
            if (isBindService) {
                isBindService = false;
                context.unbindService(mServiceConnection);
            }
        }
        synBluetoothDataNewService = null;
        mHandler.removeCallbacks(checkRealTimeHeartRate);
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
        if (checkTokenAndVersionTimer != null) {
            checkTokenAndVersionTimer.cancel();
            checkTokenAndVersionTimer = null;
        }
    }

    @Override
    public void onSendDataOver() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.info(TAG, "下拉刷新控件:" + (srl_activity_sync != null) + " 同步服务:" + (synBluetoothDataNewService != null) + " 是否在同步:" + DeviceHelper.ready);
                LogUtil.info(TAG, "下拉状态:" + srl_activity_sync.isRefreshing());
                if (srl_activity_sync != null && srl_activity_sync.isRefreshing()) {
                    srl_activity_sync.setRefreshing(false);
                    if (synBluetoothDataNewService != null && DeviceHelper.ready) {
                        LogUtil.info(TAG, "蓝牙关闭导致的同步................");
                        synBluetoothDataNewService.startSync();
                    }
                }
            }
        }, 1000);
    }

    @Override//下拉刷新
    public void onRefresh() {
        if (synBluetoothDataNewService != null) {
            if (DeviceHelper.checkBluetoothReady(context, true)) {
                isHandSync = true;//是不是手动同步
                if (!DeviceHelper.ready) {
                    LogUtil.info(TAG, "下拉手动同步................");
                    synBluetoothDataNewService.startSync();
                } else {
                    LogUtil.info(TAG, "目前处于同步中,不继续进行同步...");
                }
            } else {
                srl_activity_sync.setRefreshing(false);
            }
        } else {
            isSyncNow = true;
        }
    }

    /*************
     * 附加功能
     **********************/
    final void setDayView() {
        LogUtil.info(TAG, "year : " + calendar.get(Calendar.YEAR) + " month : " + calendar.get(Calendar.MONTH) + " day : " + calendar.get(Calendar.DAY_OF_MONTH));
        if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
                && calendar.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            tv_photo_text_top.setText(context.getString(R.string.s_activity_today));
            DateUtils.setDateText(tv_photo_text_bottom, calendar.getTime(), 0);
        } else {
            tv_photo_text_top.setText(DateUtils.getWeekName(calendar.get(Calendar.DAY_OF_WEEK)));
            DateUtils.setDateText(tv_photo_text_bottom, calendar.getTime(), 1);
        }
    }

    /**
     * Loads the stored goals into the bar maxima and labels, and records the unit that refreshView
     * uses for distance text. Sleep goals in hours become minutes, so 8 h gives a maximum of 480,
     * the same unit refreshView passes. For unit values other than 0, the distance goal is
     * multiplied by 1000, so 5 gives 5000.
     */
    final void setGoalView() {
        //设置距离为公制或英制
        currentUnit = (int) SpConfig.getValue("unit", 2);
        int goalStep = (int) SpConfig.getValue("goal_step", 2);
        int goalDistance = (int) SpConfig.getValue("goal_distance", 2);
        int goalCalories = (int) SpConfig.getValue("goal_calories", 2);
        int goalSleep = (int) SpConfig.getValue("goal_sleep", 2);
        activityProgressBars.get(APB_STEP).setSportGoal(goalStep, "");
        activityProgressBars.get(APB_SPORTTIME).setSportGoal((int) SpConfig.getValue("goal_sporttime", 2), context.getString(R.string.s_activity_unit_min));
        activityProgressBars.get(APB_DISTANCE).setSportGoalMax(currentUnit == 0 ? DateUtils.toMaxValue((float) goalDistance) : goalDistance * 1000);
        activityProgressBars.get(APB_DISTANCE).setSportGoalShow(goalDistance + " " + (currentUnit == 0 ? context.getString(R.string.s_activity_unit_mile) : context.getString(R.string.s_activity_unit_km)));
        activityProgressBars.get(APB_CALORIES).setSportGoal(goalCalories, context.getString(R.string.s_activity_unit_kcal));
        //进度条设置最大值为分钟
        activityProgressBars.get(APB_SLEEP).setSportGoalMax(goalSleep * 60);
        activityProgressBars.get(APB_SLEEP).setSportGoalShow(goalSleep + " " + context.getString(R.string.s_activity_unit_hour));
    }

    /**
     * 获取数据,缓存或者常规方法获取
     */
    final void refreshView() {
        String recordDate = DateUtils.formatDate(calendar.getTimeInMillis(), 2);
        SportCacheData cacheData = sportCacheDB.sumByDate(recordDate);//缓存运动数据
        SportRecord record = sportDB.getRecord(recordDate, 2);
        if (record == null) {
            record = new SportRecord();
            record.init(null, 2);
        }
        //步数
        int intStep = cacheData.steps + Integer.parseInt(record.steps);
        activityProgressBars.get(APB_STEP).setSportValue(intStep, intStep + "");
        //运动时长(分钟)
        int intSportTime = cacheData.duration + Integer.parseInt(record.sporttime);
        activityProgressBars.get(APB_SPORTTIME).setSportValue(intSportTime, intSportTime + " " + context.getString(R.string.s_activity_unit_min));
        //卡路里(数据这里传过来的是千卡(*1000)单位)
        int intCalories = (cacheData.calories + Integer.parseInt(record.calories)) / 1000;
        activityProgressBars.get(APB_CALORIES).setSportValue(intCalories, intCalories + " " + context.getString(R.string.s_activity_unit_kcal));
        //距离
        int intDistance = cacheData.distance + Integer.parseInt(record.distance);
        // currentUnit 0 shows miles, any other value shows kilometres. The bar value is the raw
        // distance sum either way.
        String showDistance = currentUnit == 0 ?
                DateUtils.formatMiles((float) intDistance) + " " + context.getString(R.string.s_activity_unit_mile) : //英制
                DateUtils.formatKm(intDistance) + " " + context.getString(R.string.s_activity_unit_km);//公制
        activityProgressBars.get(APB_DISTANCE).setSportValue(intDistance, showDistance);
        //睡眠
        int duration = sleepDB.totalSleepMinutes(recordDate);
        String showSleep = duration / 60 + " " + context.getString(R.string.s_activity_detail_unit_h)
                + " " + duration % 60 + " " + context.getString(R.string.s_activity_detail_unit_min);
        activityProgressBars.get(APB_SLEEP).setSportValue(duration, showSleep);
    }

    /**
     * 新目标达成提示动画
     */
    final void showGoalAchievementView() {
        if (goalAchieveWheel != null) {
            goalAchieveWheel.dismiss();
            goalAchieveWheel = null;
        }
        if (goalAchieveTypes.size() > 0) {
            int resId = goalAchieveTypes.remove(0);
            goalAchieveWheel = new GoalAchievementPopup(context,
                    resId,
                    new GoalAchievementPopup.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            if (goalAchieveTypes.size() > 0) {//继续显示动画
                                showGoalAchievementView();
                            }
                        }
                    });
            goalAchieveWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * 目标达成
     */
    final void checkIsAchievementGoal() {
        if (DateUtils.isDateAvailable(calendar.getTime())) {
            if (activityProgressBars.get(APB_STEP).checkIsAchievementGoal() && checkAchievementGoalFlag(0)) {
                goalAchieveTypes.add(0);
                SpConfig.putValue("goal_achievement_step", DateUtils.formatDate(calendar.getTimeInMillis(), 2));
            }
            if (activityProgressBars.get(APB_CALORIES).checkIsAchievementGoal() && checkAchievementGoalFlag(2)) {
                goalAchieveTypes.add(2);
                SpConfig.putValue("goal_achievement_calories", DateUtils.formatDate(calendar.getTimeInMillis(), 2));
            }
            if (activityProgressBars.get(APB_DISTANCE).checkIsAchievementGoal() && checkAchievementGoalFlag(1)) {
                goalAchieveTypes.add(1);
                SpConfig.putValue("goal_achievement_distance", DateUtils.formatDate(calendar.getTimeInMillis(), 2));
            }
            if (activityProgressBars.get(APB_SLEEP).checkIsAchievementGoal() && checkAchievementGoalFlag(3)) {
                goalAchieveTypes.add(3);
                SpConfig.putValue("goal_achievement_sleep", DateUtils.formatDate(calendar.getTimeInMillis(), 2));
            }
            if (goalAchieveTypes.size() > 0) {
                showGoalAchievementView();
            }
        }
    }

    /**
     * 通过类型检查今天是否还未记录该目标达成
     */
    private boolean checkAchievementGoalFlag(int type) {
        String date = "";
        switch (type) {
            case 0:
                date = (String) SpConfig.getValue("goal_achievement_step", 1);
                break;
            case 1:
                date = (String) SpConfig.getValue("goal_achievement_distance", 1);
                break;
            case 2:
                date = (String) SpConfig.getValue("goal_achievement_calories", 1);
                break;
            case 3:
                date = (String) SpConfig.getValue("goal_achievement_sleep", 1);
                break;
        }
        //判断今天是否已达成过该目标
        return TextUtils.isEmpty(date)
                || date.compareTo(DateUtils.formatDate(System.currentTimeMillis(), 2)) != 0;
    }

    /**
     * 日期选择控件
     */
    private void showDateWheel() {
        if (dayWheel != null) {
            dayWheel.dismiss();
            dayWheel = null;
        }
        int year = calendar.get(Calendar.YEAR) - 1900;
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH) - 1;
        dayWheel = new BirthdayWheelPopup(context,
                year,
                month,
                day,
                8, new BirthdayWheelPopup.OnBirthdaySelectedListener() {
            @Override
            public void callBack(int y, int m, int d) {
                LogUtil.info(TAG, "year : " + y + " month : " + m + " day : " + d);
                int ny = y + 1900;
                int nd = d + 1;
                if (DateUtils.isDateAvailable(ny, m + 1, nd)) {
                    calendar.set(ny, m, nd);
                    setDayView();
                    refreshView();
                } else {
                    Toast.makeText(context, context.getString(R.string.s_activity_no_more_data), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dayWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Confirms the verification mail was sent, inserting the stored address; OK has no follow-up
     * action.
     */
    final void showAlreadySendDialog() {
        DialogHelper.dismissDialogs();
        String email = (String) SpConfig.getValue("email", 1);
        DialogHelper.showSingleButtonDialog(context, String.format(context.getString(R.string.s_confirm_email), email), context.getString(R.string.s_ok_capital), null);
    }

    final void showSendErrorDialog() {
        DialogHelper.dismissDialogs();
        DialogHelper.showSingleButtonDialog(context, context.getString(R.string.s_an_error_occured_while_sending_an_email), context.getString(R.string.s_ok_capital),
                new DialogHelper.OkCallback() {
                    @Override
                    public void onClickOK() {
                    }
                });
    }

    /**
     * Status 409 gets the "email already exists" text, and every other failure the generic one. OK
     * reopens the change-email dialog so the user can try again.
     */
    final void showChangeErrorDialog(int state) {
        DialogHelper.dismissDialogs();
        DialogHelper.showSingleButtonDialog(context, state == 409 ?
                        context.getString(R.string.s_the_email_already_exists) :
                        context.getString(R.string.s_error_occured_while_changing_the_email),
                context.getString(R.string.s_ok_capital), new DialogHelper.OkCallback() {
                    @Override
                    public void onClickOK() {
                        showChangeEmailDialog();
                    }
                });
    }

    /**
     * Yes leads to the change-email dialog and No back to the validation dialog, so the user moves
     * between the two until mail is sent.
     */
    final void showChangeRegisterEmailTipDialog() {
        DialogHelper.dismissDialogs();
        TextView tv = new TextView(context);
        tv.setText(context.getString(R.string.s_would_you_like_to_change_email));
        tv.setTextSize(16);
        DialogHelper.showCustomDialog(context, context.getString(R.string.s_email_validation), tv,
                context.getString(R.string.s_yes), context.getString(R.string.s_no),
                true, new DialogHelper.OkCallback() {
                    @Override
                    public void onClickOK() {
                        showChangeEmailDialog();
                    }
                }, new DialogHelper.CancelCallback() {
                    @Override
                    public void onClickCancel() {
                        showEmailValidationDialog();
                    }
                });
    }

    /**
     * The trimmed input is checked first; an empty or malformed address shows a toast and rebuilds
     * this dialog. A valid address is sent to changeEmail. Status 0 saves it locally and resends
     * the verification mail; any other status opens the error dialog. Cancel returns to the
     * validation dialog.
     */
    final void showChangeEmailDialog() {
        DialogHelper.dismissDialogs();
        final ChangeEmailView view = new ChangeEmailView(context, null, context.getString(R.string.s_please_enter_new_email_address), context.getString(R.string.s_input));
        DialogHelper.showCustomDialog(context, context.getString(R.string.s_change_email), view,
                context.getString(R.string.s_ok_capital), context.getString(R.string.s_wheel_cancel),
                false, new DialogHelper.OkCallback() {
                    @Override
                    public void onClickOK() {
                        if (TextUtils.isEmpty(view.getText().trim())) {
                            Toast.makeText(context, R.string.s_login_email_null, Toast.LENGTH_SHORT).show();
                            showChangeEmailDialog();
                        } else if (!DateUtils.isEmail(view.getText().trim())) {
                            Toast.makeText(context, context.getString(R.string.s_register_email_wrong), Toast.LENGTH_SHORT).show();
                            showChangeEmailDialog();
                        } else {
                            DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
                            AccountManager.getInstance().changeEmail(context, view.getText().trim(), new NetCallback() {
                                @Override
                                public void onNetHttpResultCallBack(int state, String result) {
                                    if (state == 0) {//成功
                                        LogUtil.info(TAG, "修改邮箱成功");
                                        SpConfig.putValue("email", view.getText().trim());
                                        resendEmail();
                                    } else {//失败
                                        LogUtil.info(TAG, "修改邮箱失败");
                                        showChangeErrorDialog(state);
                                    }
                                }
                            });
                        }
                    }
                }, new DialogHelper.CancelCallback() {
                    @Override
                    public void onClickCancel() {
                        showEmailValidationDialog();
                    }
                });
    }

    /**
     * Closes only the custom dialogs before showing itself. Validate resends the mail and Change
     * opens the change-email dialog.
     */
    final void showEmailValidationDialog() {
        DialogHelper.dismissCustomDialogs();
        TextView tv = new TextView(context);
        tv.setText(context.getString(R.string.s_please_validate_your_email_to_continue));
        tv.setTextSize(16);
        DialogHelper.showCustomDialog(context, context.getString(R.string.s_email_validation), tv,
                context.getString(R.string.s_validate_email), context.getString(R.string.s_change_email),
                true, new DialogHelper.OkCallback() {
                    @Override
                    public void onClickOK() {
                        resendEmail();
                    }
                }, new DialogHelper.CancelCallback() {
                    @Override
                    public void onClickCancel() {
                        showChangeEmailDialog();
                    }
                });
    }

    /**
     * 是否显示邮件验证
     */
    public void isShowEmailValidate() {
        String token = (String) SpConfig.getValue("token", 1);
        LogUtil.error(TAG, "isAlreadySendEmail:" + DeviceHelper.gpsPromptShown);
        String currentDay = DateUtils.formatDate(System.currentTimeMillis(), 2);
        int showTime = 0;
        String time = (String) SpConfig.getValue("sp_currentday_validate_time", 1);
        if (!TextUtils.isEmpty(time)) {
            String day = time.split("#")[0];
            if (day.compareTo(currentDay) != 0) {
                SpConfig.putValue("sp_currentday_validate_time", currentDay + "#0");
            } else {
                showTime = Integer.parseInt(time.split("#")[1]);
            }
        }
        LogUtil.error(TAG, "showTime=" + showTime);
        String email = (String) SpConfig.getValue("email", 1);
        boolean isThirdLogin = (boolean) SpConfig.getValue("third_party_login", 4);

        if (!TextUtils.isEmpty(token) && !isThirdLogin
                && !DeviceHelper.gpsPromptShown && !DeviceHelper.bluetoothPromptShown
                && showTime < 2) {
            try {
                // Takes the second dot-separated segment of the token, decodes it as URL-safe
                // Base64 JSON and reads context.email_validated. Only JSONException is caught
                // here.
                String dec = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE));
                JSONObject object = new JSONObject(dec);
                boolean isValidateEmail = object.getJSONObject("context").getBoolean("email_validated");
                LogUtil.error(TAG, "email_validated=" + isValidateEmail);
                if (!isValidateEmail) {
                    LogUtil.info(TAG, "请先验证邮箱!");
                    // Setting this flag blocks further prompts until resendEmail clears it; the
                    // day counter is raised before the dialog opens.
                    DeviceHelper.bluetoothPromptShown = true;
                    SpConfig.putValue("sp_currentday_validate_time", currentDay + "#" + (++showTime));
                    TextView tv = new TextView(context);
                    tv.setText(String.format(context.getString(R.string.s_email_validation_content), email));
                    tv.setTextSize(16);
                    DialogHelper.showCustomDialog(context, context.getString(R.string.s_email_validation), tv,
                            context.getString(R.string.s_yes), context.getString(R.string.s_no),
                            true, new DialogHelper.OkCallback() {
                                @Override
                                public void onClickOK() {
                                    resendEmail();
                                }
                            }, new DialogHelper.CancelCallback() {
                                @Override
                                public void onClickCancel() {
                                    showChangeRegisterEmailTipDialog();
                                }
                            });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Whatever the response, gpsPromptShown is set and bluetoothPromptShown cleared, so
     * isShowEmailValidate stays blocked by the first flag. Status 0 or 200 counts as a sent mail;
     * anything else shows the send-error dialog.
     */
    final void resendEmail() {
        DialogHelper.dismissDialogs();
        DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
        AccountManager.getInstance().resendEmailVerification(context, new NetCallback() {
            @Override
            public void onNetHttpResultCallBack(int state, String result) {
                LogUtil.error(TAG, "code:" + state + "/result:" + result);
                DeviceHelper.gpsPromptShown = true;
                DeviceHelper.bluetoothPromptShown = false;
                if (state == 0 || state == 200) {
                    LogUtil.info(TAG, "发送邮件成功");
                    showAlreadySendDialog();
                } else {
                    LogUtil.info(TAG, "发送邮件失败");
                    showSendErrorDialog();
                }
            }
        });
    }

    /**
     * After the user confirms, a firmware file already on disk opens the update screen directly.
     * Otherwise the firmware URL is fetched first: a final result of true opens the screen and
     * false shows a failure toast.
     */
    private void goUpdate() {
        String info = String.format(context.getString(R.string.s_setting_update_firmware_tip), DeviceHelper.watchIdCache);
        DialogHelper.showConfirmDialog(context, info, new DialogHelper.OkCallback() {
            @Override
            public void onClickOK() {
                if (DateUtils.isFirmwareDownloaded()) {
                    LogUtil.error(TAG, "本地存在文件!");
                    UiManager.getInstance().navigateTo(SettingDFUUpdatingUI.class);
                } else {
                    DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
                    FirmwareUpdater.getInstance().fetchFirmwareUrl(new NetCallback() {
                        @Override
                        public void onNetFinalResultCallBack(boolean isFinal) {
                            DialogHelper.dismissDialogs();
                            if (isFinal) {
                                UiManager.getInstance().navigateTo(SettingDFUUpdatingUI.class);
                            } else {
                                Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBluetoothSuccessCallBack(Object data) {
        if (data instanceof PedometerCommand) {//首次连接服务后的操作
            byte cmd = ((PedometerCommand) data).getCmdType();
            if (cmd == 3) {//获取固件版本成功
                LogUtil.info(TAG, "首次连接服务，获取固件版本" + DeviceState.firmwareVersion + "...");
                SpConfig.putValue("device_version", DeviceState.firmwareVersion);
                DeviceHelper.reportDeviceInfo();
                FirmwareUpdater.getInstance().checkFirmwareUpdate();
            } else if (cmd == 80) {
                LogUtil.info(TAG, "首次连接服务，获取手环目标值...");
                SpConfig.putValue("goal_step", DeviceState.goalStep);
                SpConfig.putValue("goal_distance", DeviceState.goalDistance);
                SpConfig.putValue("goal_calories", DeviceState.goalCalories);
                SpConfig.putValue("goal_sleep", DeviceState.goalSleep);
            } else if (cmd == -112) {//获取通知开关
                LogUtil.info(TAG, "首次连接服务，获取通知开关...");
                SpConfig.putValue("push_call", DeviceState.pushCall);
                SpConfig.putValue("push_miscall", DeviceState.pushMissedCall);
                SpConfig.putValue("push_sms", DeviceState.pushSms);
                SpConfig.putValue("push_email", DeviceState.pushEmail);
                SpConfig.putValue("push_social", DeviceState.pushSocial);
                SpConfig.putValue("push_calendar", DeviceState.pushCalendar);
                SpConfig.putValue("push_anti", DeviceState.pushAnti);
            } else if (cmd == 12) {
                LogUtil.info(TAG, "首次连接服务，设置单位成功...");
            } else if (cmd == -111) { //获取提醒项数
                LogUtil.info(TAG, "首次连接服务，获取提醒条数:" + DeviceState.reminderCount + "条...");
                // A reminder count above zero asks for that many reminders, and their reply comes
                // back as -110; a count of zero empties the local table instead.
                if (DeviceState.reminderCount > 0) {
                    DeviceCommander.getInstance().requestAlarm(ActivityUI.this, DeviceState.reminderCount);
                } else {
                    reminderDB.deleteAll();
                }
            } else if (cmd == -110) { //获取提醒
                LogUtil.info(TAG, "首次连接服务，获取提醒成功,共" + DeviceState.reminders.size() + "...");
                // The table is replaced rather than merged, and the shared list is cleared so a
                // later reply does not store the same reminders twice.
                reminderDB.deleteAll();
                reminderDB.saveReminders(DeviceState.reminders);
                DeviceState.reminders.clear();
            } else if (cmd == 8) {  //获取电量成功
                LogUtil.info(TAG, "获取电量成功,如果电量大于30,则进行升级...");
                // Example: a level of 29 shows the low-power toast and returns early, skipping the
                // redraw; 30 or more starts goUpdate.
                if (DeviceState.batteryLevel < 30) {
                    Toast.makeText(context, R.string.s_public_low_power, Toast.LENGTH_LONG).show();
                    return;
                } else {//电量大于30%,进行升级
                    goUpdate();
                }
            }
            setGoalView();
            refreshView();
        }
    }

    /********************************************************服务部分***************************************************************************/
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override//与(同步服务)建立连接时通知
        public void onServiceConnected(ComponentName name, IBinder service) {
            synBluetoothDataNewService = ((SynBluetoothDataNewService.LocalBinder) service).getService();
            synBluetoothDataNewService.setCallback(new SyncListener() {
                @Override
                public void syncFinish(boolean isSuc) {
                    srl_activity_sync.setRefreshing(false);
                    mHandler.sendEmptyMessage(isSuc ? 0 : 1);
                }
            });
        }

        @Override//当绑定好的服务意外断开连接时通知
        public void onServiceDisconnected(ComponentName name) {
            srl_activity_sync.setRefreshing(false);
        }
    };

    /********************************************************心率实时计数**********************************************************************/
    Runnable checkRealTimeHeartRate = new Runnable() {
        @Override
        public void run() {
            if (clv_activity_heart_rate != null) {
                clv_activity_heart_rate.setTextRightView(true, (DeviceHelper.pendingCount) + " BPM");
                mHandler.postDelayed(checkRealTimeHeartRate, 1000);
            }
        }
    };
}
