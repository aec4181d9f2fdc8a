/*
 * Runs in the background, watches the SMS provider and the phone's call state, and forwards
 * incoming-call, missed-call and SMS alerts to a connected pedometer over Bluetooth. onCreate
 * loads the push switches, records baseline unread-SMS and missed-call counts and registers
 * SmsObserver and CallStateListener; onDestroy unregisters both. Each listener stops early when
 * DeviceCommander reports no connected device, reloads the switches, and builds an SmsMessage that
 * pushMessage turns into byte commands queued on BluetoothUtil. Success callbacks for those
 * commands then send follow-up count commands, reading the static counters that the listeners
 * share.
 */
package cn.torromex.appscomm.pedometer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.a.a.write.BytesWithLeadCommand;
import cn.torromex.appscomm.pedometer.a.a.write.LeadByteCommand;
import cn.torromex.appscomm.pedometer.a.a.write.TwoByteCommand;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Implements BluetoothCallback because the service passes itself as the callback argument to every
 * command it builds.
 */
public class MessagePushNewService extends Service implements BluetoothCallback {
    private static final Class TAG = MessagePushNewService.class;

    /**
     * The three switches start false and are refreshed by loadPushSettings before each SMS or call
     * event is handled.
     */
    private boolean smsPushEnabled = false;  //短信开关
    private boolean callPushEnabled = false;
    private boolean missedCallPushEnabled = false;
    private String lastPhoneNumber = "";
    private String lastContactName = "";

    /**
     * Static baselines: unreadSmsCount is compared with the live count on every SMS change, and
     * unreadCallCount is replaced after a missed-call command succeeds.
     */
    private static int unreadSmsCount = 0;
    private static int unreadCallCount = 0;

    /**
     * Starts at 0, which equals TelephonyManager.CALL_STATE_IDLE, so the first ringing event can
     * never be mistaken for a missed call.
     */
    private static int lastCallState = 0;
    private TelephonyManager telephonyManager;
    private CallStateListener phoneListener;
    /**
     * Timestamp of the last accepted call-state event, used for a 200 ms debounce; it is 0 at
     * start, so the first event always passes.
     */
    private long lastCallTime;

    private final ContentObserver smsObserver = new SmsObserver();

    public static MessagePushNewService instance = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }


    /**
     * Reads the switches with SpConfig type code 4 and casts them to Boolean; any exception, such
     * as a failed cast, turns all three switches on. Because each event calls this again, changed
     * settings apply without restarting the service.
     */
    private void loadPushSettings() {
        try {
            callPushEnabled = (Boolean) SpConfig.getValue("push_call", 4);
            missedCallPushEnabled = (Boolean) SpConfig.getValue("push_miscall", 4);
            smsPushEnabled = (Boolean) SpConfig.getValue("push_sms", 4);
        } catch (Exception e) {
            callPushEnabled = missedCallPushEnabled = smsPushEnabled = true;
        }
        LogUtil.info(TAG, "通知设置状态 来电(" + callPushEnabled + ") 未接来电(" + missedCallPushEnabled + ") 短信("
                        + smsPushEnabled + ")"
        );

    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.info(TAG, "电话/短信 推送服务启动......");
        instance = this;
        // Settings and baselines are set up before the listeners are registered, so the first
        // callback sees loaded switches and real counts.
        loadPushSettings();
        //注册短信变化监听
        this.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true,
                smsObserver);

        //得到当前的未读短信数量
        unreadSmsCount = countUnreadSms(getApplicationContext());
        // Capturing the current totals here means the first SMS change is compared with the
        // existing unread count rather than with 0.
        unreadCallCount = countMissedCalls(getApplicationContext());
        //监听电话状态
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new CallStateListener();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The content observer and the phone-state listener registered in onCreate are removed here.
        this.getContentResolver().unregisterContentObserver(this.smsObserver);
        // LISTEN_NONE stops the call-state callbacks; this relies on onCreate having set
        // telephonyManager and phoneListener.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * 得到当前未读短信数量
     */
    public static int countUnreadSms(Context context) {
        // Counts inbox rows (type 1) that are unread (read 0); a null cursor or any query failure
        // gives 0, and the cursor is closed in finally either way.
        int unReadCount = 0;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    Uri.parse("content://sms"), null,
                    "type = 1 and read = 0", null, null);
            if (c != null) {
                unReadCount = c.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return unReadCount;
    }

    /**
     * 得到当前未接电话数量
     */
    public static int countMissedCalls(Context context) {
        // Counts call-log rows of the missed type (3) that are still flagged new; returns 0 on a
        // null cursor or failure.
        int missedCallCount = 0;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, null,
                    "type = 3 and new = 1", null, null);
            if (c != null) {
                missedCallCount = c.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return missedCallCount;
    }

    /**
     * 得到最近的通信类型
     */
    public static int lastCallType(Context context) {
        Cursor c = null;
        // Defaults to 1 when the log is empty or the query fails. The sort string ends in "limit
        // 1", so only the newest entry is read, and column 1 is TYPE because of the projection
        // order.
        int resultType = 1;
        try {
            c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE}, null,
                    null, "date desc limit 1");
            if (c != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                if (c.moveToFirst()) {
                    resultType = c.getInt(1);
                    // The date column is parsed as epoch milliseconds and used only in the log
                    // line.
                    Date date = new Date(Long.parseLong(c.getString(2)));
                    LogUtil.warn((Object) TAG, ">>:"
                            + c.getString(0)
                            + "/"
                            + c.getString(1)
                            + "/" + sdf.format(date));
                }
            }
            LogUtil.warn((Object) TAG, "callType=" + resultType);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return resultType;
    }

    /**
     * 根据电话号码得到联系人姓名
     */
    private String lookupContactName(String phoneNumber) {
        // Returns the first display_name that the contacts phone filter matches for the number, or
        // null when nothing matches, the name is null, or the query throws.
        try {
            Cursor cursor = getContentResolver().query(
                    Uri.parse("content://com.android.contacts/data/phones/filter/"
                            + phoneNumber),
                    new String[]{"display_name"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                LogUtil.info(TAG, name);
                if (name != null) {
                    cursor.close();
                    return name;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    //短信监听
    private class SmsObserver extends ContentObserver {
        public SmsObserver() {
            // A Handler built with no arguments uses the current thread's Looper; the observer is
            // created as a field during service construction, so onChange runs on that thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!DeviceCommander.getInstance().isConnected()) {
                LogUtil.info(TAG, "还没有连接设备,短信不处理...!!!");
                return;
            }
            loadPushSettings();
            int mNum = countUnreadSms(getApplicationContext());
            LogUtil.info(TAG, "短信来了... mNum : " + mNum + " unReadsmsNum : "
                    + unreadSmsCount);

            //未读短信数量变化时，才执行
            if (smsPushEnabled && mNum != unreadSmsCount) {

                // 获取短信
                MessagePushNewService.SmsMessage sm = loadLatestSms();
                // Pushes only when the unread total has changed in either direction: a new message
                // taking 2 to 3 pushes, and so does reading one (3 to 2). loadLatestSms then
                // returns null unless an unread message arrived in the last 30 seconds, and
                // pushMessage ignores null, but the baseline is still updated.
                pushMessage(1, sm);

                unreadSmsCount = mNum;
                super.onChange(selfChange);
            }
        }

    }

    /**
     * 实现PhoneStateListener监听电话状态的变化
     *
     */
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // This count is only logged; it is taken before the connection check.
            int num = countMissedCalls(getApplicationContext());

            LogUtil.info(TAG, "->数据库未接来电数量:" + num);

            LogUtil.warn((Object) TAG, "电话状态发生改变...");

            if (!DeviceCommander.getInstance().isConnected()) {
                LogUtil.info(TAG, "还没有连接设备,来电不处理...!!!");
                return;
            }

            // Drops any event within 200 ms of the last accepted one; Math.abs keeps the test
            // working if the clock moves backwards. Dropped events update neither lastCallTime nor
            // lastCallState.
            long time = Math.abs(System.currentTimeMillis() - lastCallTime);
            if (time < 200) {
                LogUtil.info(TAG, "两次电话状态变化太快，跳过...");
                return;
            }

            loadPushSettings();
            lastCallTime = System.currentTimeMillis();
            //从响铃直接到空闲的状态才计为未接来电
            if (lastCallState == TelephonyManager.CALL_STATE_RINGING
                    && state == TelephonyManager.CALL_STATE_IDLE && missedCallPushEnabled) {
                // A missed call is a ringing state followed directly by idle. An empty number
                // falls back to the one saved when ringing began, the contact lookup runs on the
                // real number, and only afterwards are numbers of two characters or fewer replaced
                // by eleven zeros.
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneNumber = lastPhoneNumber;
                }
                String name = lookupContactName(phoneNumber);
                if (phoneNumber == null || phoneNumber.length() <= 2) {
                    phoneNumber = "00000000000";
                }
                pushMessage(0, new SmsMessage(name, phoneNumber, (byte) 2));
            }
            // Stored even when missed-call pushes are off, so the ringing-to-idle test stays
            // accurate when the switch is later turned on.
            lastCallState = state;

            switch (state) {
                // Idle and off-hook share one branch that always queues a TwoByteCommand (6, 1);
                // the log text calls it the hang-up notice. It also follows a missed-call push.
                case TelephonyManager.CALL_STATE_IDLE:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    LogUtil.info(TAG, "--->挂断 发送来电挂断");
                    BluetoothUtil.getInstance().insertCommand(
                            new TwoByteCommand(MessagePushNewService.this, 2, (byte) 6,
                                    (byte) 1));
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // The number and name are saved before the callPushEnabled check, so a later
                    // missed-call alert still has them even when incoming-call pushes are off.
                    String name = lookupContactName(phoneNumber);
                    if (phoneNumber == null || phoneNumber.length() <= 2) {
                        phoneNumber = "00000000000";
                    }
                    lastPhoneNumber = phoneNumber;
                    lastContactName = TextUtils.isEmpty(name) ? "" : name;

                    if (!callPushEnabled) break;
                    LogUtil.info(TAG, "来电............." + "姓名:" + name
                            + "   号码:" + phoneNumber);
                    pushMessage(0, new SmsMessage(lastContactName, lastPhoneNumber, (byte) 0));
                    break;
                default:

            }
        }
    }


    /**
     * 获取最新的短信
     *
     * @return 最新一条未读短信，没有则返回 null
     */
    public synchronized SmsMessage loadLatestSms() {
        // Reads the newest inbox row that is type 1, unread and dated within the last 30 s (30 *
        // 1000 ms). It returns null when the cursor is null, no row matches, or anything throws.
        // The placeholder name "1" is always replaced by the lookup result, which may be null.
        try {
            SmsMessage smsMessage = new SmsMessage();
            String[] projection = {"address", "person", "body", "date"};// 要取出的列
            Cursor cursor = getContentResolver().query(
                    Uri.parse("content://sms/inbox"), projection,
                    " type = 1 and read = 0 and  date >  "
                            + (System.currentTimeMillis() - 30 * 1000), null, "date" + " desc");
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) { // 游标移至第一条记录
                String number = cursor.getString(cursor.getColumnIndex("address"));// 手机号
                String name = "1";
                try {
                    name = lookupContactName(number);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String smsbody = cursor.getString(cursor.getColumnIndex("body"));// 短信内容

                smsMessage.name = name;
                smsMessage.number = number;
                smsMessage.body = smsbody;
                smsMessage.date = cursor.getLong(cursor.getColumnIndex("date"));
                cursor.close();

                return smsMessage;
            }
            cursor.close();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Used for both calls and SMS: calls fill name, number and type (0 incoming, 2 missed), while
     * SMS fill name, number, body and date and leave type at 0.
     */
    class SmsMessage {
        public String name;   //姓名信息
        public String number;  //handle
        public String body;   //接受到的短信的内容
        public long date;
        public byte type; //0 来电 2 未接来电

        public SmsMessage(String name, String number, byte type) {
            this.name = name;
            this.number = number;
            this.type = type;
        }

        public SmsMessage() {
        }

        @Override
        public String toString() {
            return "姓名:" + name + " 电话号码:" + number + " 内容:" + body + " 类型:" + type;
        }
    }

    /**
     * type 0电话 1 短信
     */
    public void pushMessage(int type, MessagePushNewService.SmsMessage sm) {
        try {
            // An empty name falls back to the number, so the device shows the caller or sender's
            // number when there is no contact.
            if (sm == null) {
                return;
            }

            String name = null;
            if (TextUtils.isEmpty(sm.name)) {
                name = sm.number;
            } else {
                name = sm.name;
            }


            // length is the name's byte count plus one, capped at 91, and length - 1 bytes are
            // copied. For example, a 6-byte name gives length 7 and a 6-byte payload, while a
            // 100-byte name gives length 91 and only its first 90 bytes are sent.
            int length = name.getBytes().length > 90 ? 91 : name.getBytes().length + 1;
            if (type == 0) {

                //发送
                byte[] smsBodyBytes = new byte[length - 1];
                System.arraycopy(name.getBytes(), 0, smsBodyBytes, 0, length - 1);
                LogUtil.info(TAG, "--->" + (sm.type == 0 ? "来电" : "未接来电") + " 整理要发送的姓名:" + name);
                // The call command carries sm.type as its lead byte; only incoming calls (type 0)
                // follow it with a TwoByteCommand (5, 1).
                BluetoothUtil.getInstance().insertCommand(
                        new BytesWithLeadCommand(this, length, sm.type, smsBodyBytes));
                if (sm.type == 0) {
                    LogUtil.info(TAG, "--->来电 发送来电条数");
                    BluetoothUtil.getInstance().insertCommand(
                            new TwoByteCommand(this, 2, (byte) 5,
                                    (byte) 1));
                }
            } else if (type == 1) {
                // An SMS becomes three LeadByteCommands, tagged 0 for the name, 1 for the body and
                // 2 for the time, and all three are handed to addCommands together in that order.
                LinkedList<PedometerCommand> commands = new LinkedList<PedometerCommand>();
                byte[] smsBodyBytes = new byte[length - 1];
                System.arraycopy(name.getBytes(), 0, smsBodyBytes, 0, length - 1);
                LogUtil.info(TAG, "--->短信 整理要发送的姓名(" + name + ")");
                commands.add(new LeadByteCommand(this, length, (byte) 0, smsBodyBytes));

                String body = sm.body;
                // The body is capped in the same way at 120 bytes: a 200-byte body gives length2
                // 121 and sends 120 bytes. A null body throws, the catch swallows it, and nothing
                // is queued.
                int length2 = body.getBytes().length > 120 ? 121 : body
                        .getBytes().length + 1;
                byte[] smsBodyBytes2 = new byte[length2 - 1];
                System.arraycopy(body.getBytes(), 0, smsBodyBytes2, 0,
                        length2 - 1);
                LogUtil.info(TAG, "--->短信 整理要发送的内容(" + body + ")");
                commands.add(new LeadByteCommand(this, length2, (byte) 1,
                        smsBodyBytes2));

                // The pattern yields 15 ASCII characters, so the length of 16 follows the same
                // byte-count-plus-one rule as the name and body.
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                String time = sdf1.format(new Date(sm.date));
                byte[] smsBodyBytes3 = time.getBytes("US-ASCII");
                LogUtil.info(TAG, "--->短信 整理要发送的时间(" + time + ")");

                commands.add(new LeadByteCommand(this, 16, (byte) 2,
                        smsBodyBytes3));
                BluetoothUtil.getInstance().addCommands(commands);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onBluetoothSuccessCallBack(Object obj) {
        // Only the first data byte is inspected. For command type 113, data 1 (body sent) queues a
        // final command with the unread SMS count cast to a byte, while data 0 and 2 are only
        // logged.
        if (obj instanceof PedometerCommand) {
            PedometerCommand cmd = (PedometerCommand) obj;
            byte cmdType = cmd.getCmdType();
            byte data = cmd.getData()[0];
            if (cmdType == 112) {
                //来电部分
                if (data == 2) {
                    // The missed-call count is sent only when the newest log entry has type 3;
                    // type 5 is logged and skipped, and any other type sends nothing.
                    // unreadCallCount is updated in every case.
                    int num = countMissedCalls(getApplicationContext());

                    LogUtil.info(TAG, "数据库未接来电数量:" + num + " 本地未读来电数量:" + unreadCallCount);

                    // 通话记录类型: 3 未接, 5 拒接
                    int type = lastCallType(getApplicationContext());
                    if (type == 3) {
                        LogUtil.info(TAG, "--->未接 发送未接来电条数");
                        BluetoothUtil.getInstance().insertCommand(
                                new TwoByteCommand(MessagePushNewService.this, 2,
                                        (byte) 0, (byte) num));
                    } else if (type == 5) {
                        LogUtil.info(TAG, "xxx未接 自己挂断,不发送数量");
                    }
                    unreadCallCount = num;
                    LogUtil.info(TAG, "更新本地未读来电数量:" + unreadCallCount);
                }
            } else if (cmdType == 113) {
                //短信部分
                if (data == 0) {
                    LogUtil.info(TAG, "<---发送短信姓名成功,准备发送短信时间...");
                } else if (data == 1) {
                    LogUtil.info(TAG, "<---发送短信内容成功,准备发送让设备显示!!!");
                    BluetoothUtil.getInstance().addCommand(
                            new TwoByteCommand(this,
                                    2, (byte) 1,
                                    (byte) unreadSmsCount));
                } else if (data == 2) {
                    LogUtil.info(TAG, "<---发送短信时间成功,准备发送短信内容...");
                }
            }
        }
    }

    /**
     * Does nothing, so a failed command triggers no retry or follow-up from this service.
     */
    @Override
    public void onBluetoothFailedCallBack(Object obj) {


    }

}
