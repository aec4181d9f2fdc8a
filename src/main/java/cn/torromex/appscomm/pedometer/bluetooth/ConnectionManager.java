/*
 * Answers requests that the watch starts on its own: media keys, remote photo and find-phone.
 * start registers two receivers on the application context, and each receiver is built with this
 * single instance. handleDeviceData parses one frame, acts on the phone, then queues a reply
 * through BluetoothUtil.insertCommand. The ringtone and the find-phone dialog are shared state:
 * startRinging creates them and stopRinging tears them down. stopRinging is reached from a stop
 * request, a GATT disconnect, the dialog button and stop, so any of these ends the ringing. The
 * started flag keeps registration and unregistration paired.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.view.KeyEvent;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.a.a.notify.ByteArrayPairCommand;
import cn.torromex.appscomm.pedometer.a.a.notify.NotifyCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;

/**
 * 处理手环主动发起的功能(8004通道): 音乐控制、拍照、找手机, 并在8003通道上回复.
 * <p>
 * 手环发来的帧: 6F &lt;功能&gt; 71 &lt;长度低&gt; &lt;长度高&gt; &lt;数据&gt; 8F
 * <ul>
 * <li>0xD0 音乐: 数据[0] = 0 播放/暂停, 1 下一首, 2 上一首, 3 音量+, 4 音量-; 回复 ByteArrayPairCommand [按键][结果]</li>
 * <li>0xD1 拍照: 回复 NotifyCommand [D1][结果]</li>
 * <li>0xD2 找手机: 数据[0] = 1 响铃, 0 停止; 回复 NotifyCommand [D2][结果]</li>
 * </ul>
 * 结果 0 = 成功, 1 = 失败(例如相机界面没有打开).
 */
public class ConnectionManager {

    static final Class logTag = ConnectionManager.class;

    /**
     * Created eagerly when the class loads. The private constructor keeps it the only instance, so
     * receivers and callers share one ringtone and one dialog.
     */
    private static ConnectionManager instance = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return instance;
    }

    private ConnectionManager() {
    }

    private Context context;
    /**
     * Both receivers are built once with this instance, so the same objects that start registers
     * are the ones stop unregisters.
     */
    private final OtherFunctionReceiver otherFunctionReceiver = new OtherFunctionReceiver(this);
    private final ServiceEventReceiver serviceEventReceiver = new ServiceEventReceiver(this);
    private boolean started = false;
    private Ringtone ringtone;
    private AlertDialog findPhoneDialog;

    /**
     * 连接就绪后注册接收器; 重复调用只注册一次
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        // The application context is used so the registrations do not hold on to an activity.
        context = GlobalApp.getInstance();
        LogUtil.info(logTag, "注册手环功能监听...");
        IntentFilter otherFilter = new IntentFilter("com.mykronoz.torromex3.ACTION_DATA_OTHER_FUNCTION_AVAILABLE");
        IntentFilter eventFilter = new IntentFilter("com.mykronoz.torromex3.ACTION_GATT_DISCONNECTED");
        // From Android 13 a runtime receiver can be marked not exported, so broadcasts from other
        // apps do not reach it. Older versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(otherFunctionReceiver, otherFilter, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(serviceEventReceiver, eventFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(otherFunctionReceiver, otherFilter);
            context.registerReceiver(serviceEventReceiver, eventFilter);
        }
    }

    /**
     * Ends any ringing even when start was never called, then unregisters only while registered. A
     * second call returns early because the flag is already false.
     */
    public void stop() {
        stopRinging();
        if (!started) {
            return;
        }
        started = false;
        try {
            context.unregisterReceiver(otherFunctionReceiver);
            context.unregisterReceiver(serviceEventReceiver);
        } catch (Exception e) {
            // unregisterReceiver throws for a receiver that is not registered. The failure is only
            // logged, and started stays false either way.
            LogUtil.error(logTag, "注销手环功能监听失败: " + e);
        }
    }

    /**
     * 解析手环在8004通道上发来的请求
     */
    void handleDeviceData(byte[] bytes) {
        // Seven bytes is the shortest frame: header, function, 0x71, two length bytes, one data
        // byte and the trailing byte. Past this check bytes[5] always exists; the length bytes and
        // the trailing byte are not read.
        if (bytes.length < 7 || bytes[0] != 0x6F) {
            LogUtil.error(logTag, "不是完整的功能帧: " + DateUtils.toHexString(bytes));
            return;
        }
        byte function = bytes[1];
        // The first data byte. For 6F D2 71 01 00 01 8F it is 1, so the phone starts ringing.
        byte value = bytes[5];
        switch (function) {
            case (byte) 0xD0:
                // An unknown key number makes pressMediaKey return false, so the watch gets result
                // 1 with its own key echoed back.
                byte result = pressMediaKey(value) ? (byte) 0 : (byte) 1;
                BluetoothUtil.getInstance().insertCommand(new ByteArrayPairCommand(DateUtils.intToBytes(2, 2), new byte[]{value, result}));
                break;
            case (byte) 0xD1:
                boolean taken = true;
                // The front camera screen is checked first, so when both are set only the front
                // one takes the photo.
                if (DeviceHelper.cameraFrontUI != null) {
                    DeviceHelper.cameraFrontUI.takePhoto();
                } else if (DeviceHelper.cameraBackUI != null) {
                    DeviceHelper.cameraBackUI.takePhoto();
                } else {
                    LogUtil.info(logTag, "相机界面没有打开,不能拍照...");
                    taken = false;
                }
                // With no camera screen open the reply is 1 and nothing else happens.
                reply(function, taken);
                break;
            case (byte) 0xD2:
                // Any non-zero value starts ringing. The reply is always success, even when no
                // ringtone could be loaded.
                if (value == 0) {
                    stopRinging();
                } else {
                    startRinging();
                }
                reply(function, true);
                break;
            // Unknown functions get no reply. The byte is logged as a signed number, so 0xD3 shows
            // as -45.
            default:
                LogUtil.error(logTag, "未知的功能: " + function);
                break;
        }
    }

    /**
     * 连接断开时停止找手机
     */
    void handleServiceEvent(Intent intent) {
        // Other actions are ignored, although the filter registered in start only lets this one
        // through.
        if ("com.mykronoz.torromex3.ACTION_GATT_DISCONNECTED".equals(intent.getAction())) {
            stopRinging();
        }
    }

    /**
     * 找手机对话框的按钮: 停止响铃
     */
    void onDialogConfirm() {
        stopRinging();
    }

    /**
     * The reply body is the function byte followed by 0 for success or 1 for failure.
     */
    private void reply(byte function, boolean success) {
        BluetoothUtil.getInstance().insertCommand(new NotifyCommand(new byte[]{function, success ? (byte) 0 : (byte) 1}));
    }

    private boolean pressMediaKey(byte key) {
        int keyCode;
        switch (key) {
            case 0:
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case 1:
                keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                break;
            case 2:
                keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                break;
            case 3:
                keyCode = KeyEvent.KEYCODE_VOLUME_UP;
                break;
            case 4:
                keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
                break;
            default:
                return false;
        }
        AudioManager audioManager = (AudioManager) GlobalApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // Volume keys change the music stream directly and show the system volume panel. The other
        // keys go out as media key events.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } else {
            // A press is sent as key down followed by key up, so the handler of media buttons sees
            // one whole click.
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        LogUtil.info(logTag, "音乐控制: " + keyCode);
        return true;
    }

    private void startRinging() {
        // The default ringtone is loaded once and kept between rings. It is null when the system
        // gives none, and then only the dialog appears.
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(GlobalApp.getInstance(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // Looping exists only from Android 9. Before that the tone plays once per request.
            if (ringtone != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setLooping(true);
            }
        }
        // Skips play while the tone is already sounding, so repeated requests do not restart it.
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.play();
        }
        // At most one dialog at a time, and only while a screen is current. It cannot be cancelled
        // by back or an outside touch, so it closes only through its button or stopRinging.
        if (findPhoneDialog == null && DeviceHelper.currentUI != null) {
            findPhoneDialog = new AlertDialog.Builder(DeviceHelper.currentUI.context)
                    .setMessage(R.string.s_find_phone_content)
                    .setPositiveButton(R.string.s_find_phone_stop, new DialogClickListener(this))
                    .setCancelable(false)
                    .show();
        }
        LogUtil.info(logTag, "找手机: 响铃");
    }

    /**
     * The ringtone object is kept for the next ring. The dialog reference is dropped, so the next
     * startRinging builds a fresh dialog.
     */
    private void stopRinging() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (findPhoneDialog != null) {
            if (findPhoneDialog.isShowing()) {
                findPhoneDialog.dismiss();
            }
            findPhoneDialog = null;
        }
    }
}
