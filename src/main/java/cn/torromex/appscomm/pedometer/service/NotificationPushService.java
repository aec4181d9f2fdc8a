/*
 * Receives system notification callbacks, keeps only those whose category matches an enabled push
 * switch, and forwards each as a queued command list to the band. Posting is skipped while
 * `stopRequested` is set or no device is connected. Removal is handled regardless of those two
 * checks. `counts` and `postedKeys` together hold how many notifications of each kind are still
 * showing, so a repost of the same key does not count twice.
 */
package cn.torromex.appscomm.pedometer.service;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import cn.torromex.appscomm.pedometer.a.a.write.LeadByteOpCommand;
import cn.torromex.appscomm.pedometer.a.a.write.TwoByteCommand;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * 把其他应用的通知(社交、邮件、日历)推送到手环.
 * 与短信相同的顺序: 0x73 [0 标题] [1 内容] [2 时间], 然后 0x72 [种类][条数] 让手环显示;
 * 种类 2 社交, 3 邮件, 4 日历 (0 未接来电, 1 短信, 5 来电, 6 挂断 见 MessagePushNewService).
 */
public class NotificationPushService extends NotificationListenerService {
    /**
     * The class object is used as the log tag passed to `LogUtil`.
     */
    private static final Class TAG = NotificationPushService.class;

    /** true = 停止推送(应用退出时); 进入主界面或配对完成后为 false */
    public static boolean stopRequested = false;

    /**
     * These values also index `counts`.
     */
    private static final byte KIND_SOCIAL = 2;
    private static final byte KIND_EMAIL = 3;
    private static final byte KIND_CALENDAR = 4;

    /** 每个种类还在通知栏的条数 */
    private final int[] counts = new int[5];

    /** 已计入条数的通知 key */
    private final Set<String> postedKeys = new HashSet<String>();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (stopRequested) {
            return;
        }
        if (!DeviceCommander.getInstance().isConnected()) {
            LogUtil.info(TAG, "还没有连接设备,通知不处理...!!!");
            return;
        }
        byte kind = getKind(sbn.getNotification());
        if (kind < 0) {
            return;
        }
        // An updated notification with a known key still has its content sent, but the count stays
        // the same. Example: two different emails give a count of 2.
        if (postedKeys.add(sbn.getKey())) {
            counts[kind]++;
        }
        CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
        LogUtil.info(TAG, "--->通知(" + kind + ") " + title + " : " + text);

        LinkedList<PedometerCommand> commands = new LinkedList<PedometerCommand>();
        // Byte limits are 90 for the title, 120 for the text and 15 for the time; a null title or
        // text is sent as empty.
        commands.add(buildCommand((byte) 0, title == null ? "" : title.toString(), 90));
        commands.add(buildCommand((byte) 1, text == null ? "" : text.toString(), 120));
        // The pattern produces exactly 15 characters, for example "20240101T083000" shape, which
        // fits the 15-byte limit.
        String time = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(sbn.getPostTime()));
        commands.add(buildCommand((byte) 2, time, 15));
        // The last command carries the kind and its current count, cast to a byte.
        commands.add(new TwoByteCommand(null, 2, kind, (byte) counts[kind]));
        // All four commands are queued together, so they reach the band in this order.
        BluetoothUtil.getInstance().addCommands(commands);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        byte kind = getKind(sbn.getNotification());
        // The kind is worked out from the switches as they are at removal time. The count drops
        // only for a key that was counted, and never below zero.
        if (kind >= 0 && postedKeys.remove(sbn.getKey()) && counts[kind] > 0) {
            counts[kind]--;
        }
    }

    /**
     * 按通知类别和对应的推送开关决定种类, 不推送时返回 -1
     */
    private byte getKind(Notification notification) {
        // A null or unknown category, or a disabled switch, gives -1.
        String category = notification.category;
        if (Notification.CATEGORY_SOCIAL.equals(category) && isEnabled("push_social")) {
            return KIND_SOCIAL;
        } else if (Notification.CATEGORY_EMAIL.equals(category) && isEnabled("push_email")) {
            return KIND_EMAIL;
        } else if (Notification.CATEGORY_EVENT.equals(category) && isEnabled("push_calendar")) {
            return KIND_CALENDAR;
        }
        return -1;
    }

    private boolean isEnabled(String key) {
        // A missing value counts as switched off.
        Object value = SpConfig.getValue(key, 4);
        return value != null && (Boolean) value;
    }

    /**
     * 内容最多 max 个字节, 长度比内容多一个字节(开头的 lead)
     */
    private LeadByteOpCommand buildCommand(byte lead, String content, int max) {
        // Uses the platform default charset and cuts by byte count.
        byte[] bytes = content.getBytes();
        byte[] info = new byte[Math.min(bytes.length, max)];
        System.arraycopy(bytes, 0, info, 0, info.length);
        // Example: a 100-byte title with max 90 keeps 90 bytes and gives length 91.
        return new LeadByteOpCommand(null, info.length + 1, lead, info);
    }
}
