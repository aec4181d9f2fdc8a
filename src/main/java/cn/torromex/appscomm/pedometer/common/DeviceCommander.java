/*
 * Turns app-level requests for a pedometer device into Bluetooth actions, reading the device type
 * code on every call, since the singleton keeps no state of its own. For type 1, most methods
 * build one command object that carries the caller's BluetoothCallback and pass it to addCommand.
 * A few methods act on the link or the queue instead: connect, restart, stop, release, clear, and
 * push to the head of the queue. Type 2 is handled only by reconnect, sendText, requestSync and
 * syncTime, which go through the other layer's connect, restartService, or CommandBuilder plus
 * send. The alarm and reminder methods all build a CommandWrapper, and they trim the text label by
 * bytes before sending.
 */
package cn.torromex.appscomm.pedometer.common;

import android.text.TextUtils;

import java.util.Calendar;

import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.command.device.QueryActivitySummaryCommand;
import cn.torromex.appscomm.pedometer.command.device.QueryDeviceConfigCommand;
import cn.torromex.appscomm.pedometer.command.device.QueryDeviceSettingsCommand;
import cn.torromex.appscomm.pedometer.command.device.SetDeviceFlagCommand;
import cn.torromex.appscomm.pedometer.command.device.SetSingleFlagCommand;
import cn.torromex.appscomm.pedometer.command.device.SetUserProfileCommand;
import cn.torromex.appscomm.pedometer.a.a.device2.ParamCommand;
import cn.torromex.appscomm.pedometer.a.a.device2.ThresholdCommand;
import cn.torromex.appscomm.pedometer.a.a.query.AlertVibrationCommand;
import cn.torromex.appscomm.pedometer.a.a.query.QueryBatteryCommand;
import cn.torromex.appscomm.pedometer.a.a.query.ReminderSettingsCommand;
import cn.torromex.appscomm.pedometer.a.a.query.SetFlagCommand;
import cn.torromex.appscomm.pedometer.a.a.query.SetSyncTimeCommand;
import cn.torromex.appscomm.pedometer.a.a.query.SetUnitCommand;
import cn.torromex.appscomm.pedometer.a.a.query.UpgradeModeCommand;
import cn.torromex.appscomm.pedometer.a.a.query.VersionCommand;
import cn.torromex.appscomm.pedometer.a.a.query.WatchIdQueryCommand;
import cn.torromex.appscomm.pedometer.a.a.settings.CommandWrapper;
import cn.torromex.appscomm.pedometer.a.a.settings.FlagsCommand;
import cn.torromex.appscomm.pedometer.a.a.settings.RawWriteCommand;
import cn.torromex.appscomm.pedometer.a.a.settings.StatusCommand;
import cn.torromex.appscomm.pedometer.a.a.settings.ValueCommand;
import cn.torromex.appscomm.pedometer.a.a.write.TwoByteCommand;
import cn.torromex.appscomm.pedometer.a.bluetooth.CommandBuilder;
import cn.torromex.appscomm.pedometer.model.ReminderData;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;

/**
 * Routes each device request to the Bluetooth layer that matches DeviceHelper.getDeviceTypeCode().
 * Type 1 uses BluetoothUtil and type 2 uses a.bluetooth.BluetoothUtil. Any other code, and any method
 * without a case for that type, does nothing and never invokes the callback.
 */
public class DeviceCommander {

    /**
     * A Class object used as the log tag in every LogUtil.info call here.
     */
    private static final Class TAG = DeviceCommander.class;

    /**
     * Created eagerly when the class loads. Because the object holds no fields, every caller
     * shares the same stateless router.
     */
    private static DeviceCommander instance = new DeviceCommander();

    /**
     * The constructor is private, so getInstance is the only way to reach the router.
     */
    private DeviceCommander() {
    }

    public static DeviceCommander getInstance() {
        return instance;
    }

    /**
     * Only type 1 acts, and the call it makes is bindService on the type-1 layer. No command is
     * queued, and no other type has a case here.
     */
    public void disconnect() {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:


                BluetoothUtil.getInstance().bindService();
                break;
        }
    }

    public void reconnect() {

        // The logged code comes from a separate getDeviceTypeCode call from the one the switch
        // uses.
        LogUtil.info(TAG, "重新连接服务...!!! " + DeviceHelper.getDeviceTypeCode());
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().restartService();
                break;
            case 2:
                cn.torromex.appscomm.pedometer.a.bluetooth.BluetoothUtil.getInstance().restartService();
                break;
        }

    }

    /**
     * The result starts as false and only the type-1 case replaces it with isReady(). A type-2
     * device therefore reports false here whatever its link state.
     */
    public boolean isConnected() {
        boolean result = false;
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:


                result = BluetoothUtil.getInstance().isReady();
                break;
        }
        return result;
    }

    /**
     * The content string is handed to the matching layer's connect call as its target. Type 1 uses
     * connectToMac and type 2 uses connect; no text is queued as a command.
     */
    public void sendText(String content) {

        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().connectToMac(content);
                break;

            case 2:
                cn.torromex.appscomm.pedometer.a.bluetooth.BluetoothUtil.getInstance().connect(content);
                break;
        }
    }

    /**
     * Type 1 queues the same WatchIdQueryCommand that requestWatchId does. Type 2 builds a frame
     * with CommandBuilder.buildCommand(3) and passes it, with the callback, straight to send.
     */
    public void requestSync(BluetoothCallback callback) {

        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new WatchIdQueryCommand(callback, 1, 0));
                break;
            case 2:
                cn.torromex.appscomm.pedometer.a.bluetooth.BluetoothUtil.getInstance().send(callback, CommandBuilder.buildCommand(3));
        }

    }

    public void syncTime(BluetoothCallback callback) {
        // The clock is read once, before the switch, so both device types get fields from one
        // snapshot in the default time zone.
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so 5 March gives 2 and is sent as 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY is the 24-hour field, so 3 pm is sent as 15 and there is no AM/PM byte.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new SetSyncTimeCommand(callback, 7, year, month, day, hour, minute, second));
                break;
            case 2:

                cn.torromex.appscomm.pedometer.a.bluetooth.BluetoothUtil.getInstance().send(callback, CommandBuilder.buildSetCommand(year,month,day,hour,minute,second));

        }

    }

    /**
     * Only the type-1 case hands the callback over. For any other type, nothing is sent and the
     * callback is never invoked.
     */
    public void requestBattery(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new RawWriteCommand(callback, 1, 1));
                break;
        }
    }

    /**
     * Despite its name, this queries the battery level (QueryBatteryCommand, cmd 0x08); the reply
     * fills DeviceState.batteryLevel.
     */
    public void requestSportData(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new QueryBatteryCommand(callback, 1, 0));
                break;
        }
    }

    public void requestVersion(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new VersionCommand(callback, 1, 1));
                break;
        }
    }

    /**
     * The four goals go to ThresholdCommand as plain ints, without the byte casts that the other
     * setters here apply.
     */
    public void setGoals(BluetoothCallback callback, int sportGoal, int stepGoal, int calorieGoal, int sleepGoal) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new ThresholdCommand(callback, 5, sportGoal, stepGoal, calorieGoal, sleepGoal));
                break;
        }
    }

    public void requestStatus(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new StatusCommand(callback, 1, (byte) 1));
                break;
        }
    }

    /**
     * Uses the query form of the same command class that the setActivityValue* methods use with a
     * count of 4 and a selector byte.
     */
    public void requestHistory(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new QueryActivitySummaryCommand(callback, 1, 0));
                break;
        }
    }

    public void requestDailyData(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new SetFlagCommand(callback, 1, (byte) 0));
                break;
        }

    }

    /**
     * Builds the single-reminder form of CommandWrapper: mode byte 0, the reminder's five fields,
     * an optional label, and five zero bytes in the positions where setDualAlarm puts a second
     * reminder. Only setUserProfile calls it in this class.
     */
    private void sendUserProfile(BluetoothCallback callback, int type, int hour, int minute, int repeat, boolean enable, String content) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:

                // length starts at the fixed 6 bytes and grows by the label size. With no text it
                // stays 6 and label stays null; with "Walk" (4 bytes) it becomes 10.
                int length = 6, n = 0;
                byte[] label = null;

                // the label is cut to at most 24 bytes
                if (!TextUtils.isEmpty(content)) {
                    // The text is encoded with the platform default charset and the cut is counted
                    // in bytes, not characters. A 30-byte text adds 24, giving a length of 30.
                    length += (content.getBytes().length > 24) ? 24 : content.getBytes().length;
                    label = new byte[length - 6];
                    // n stays 0, so bytes are copied from the start of the encoded text into a
                    // label sized exactly length minus 6.
                    System.arraycopy(content.getBytes(), n, label, n, label.length);
                }

                // enable ? (byte) 1 : 0 has type byte, because the constant 0 fits in a byte.
                BluetoothUtil.getInstance().addCommand(new CommandWrapper(callback, length, (byte) 0, (byte) type, (byte) hour, (byte) minute, (byte) repeat, enable ? (byte) 1 : 0, label, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
        }


    }

    public void setUserProfile(BluetoothCallback callback, ReminderData reminder) {

        // Every field is read from reminder, so a null reminder throws NullPointerException before
        // anything is queued.
        sendUserProfile(callback, reminder.type, reminder.hour, reminder.minute, reminder.repeat, reminder.enabled, reminder.content);
    }

    /**
     * Sends mode byte 1 with both reminders in one command. reminder0 fills the first slot,
     * reminder1 fills the second, and only reminder1's text is sent as the label.
     */
    public void setDualAlarm(BluetoothCallback callback, ReminderData reminder0, ReminderData reminder1) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // The base is 11 bytes for two reminder slots. If reminder1's text is "Pills" (5
                // bytes), length becomes 16 and label holds those 5 bytes.
                int length = 11, n = 0;
                byte[] label = null;

                // reminder0.content is never read. A null reminder0 or reminder1 throws
                // NullPointerException when its fields are read.
                if (!TextUtils.isEmpty(reminder1.content)) {
                    length += (reminder1.content.getBytes().length > 24) ? 24 : reminder1.content.getBytes().length;
                    label = new byte[length - 11];
                    System.arraycopy(reminder1.content.getBytes(), n, label, n, label.length);
                }
                BluetoothUtil.getInstance().addCommand(new CommandWrapper(callback, length, (byte) 1,
                        (byte) reminder0.type, (byte) reminder0.hour, (byte) reminder0.minute, (byte) reminder0.repeat, reminder0.enabled ? (byte) 1 : 0,
                        label,
                        (byte) reminder1.type, (byte) reminder1.hour, (byte) reminder1.minute, (byte) reminder1.repeat, reminder1.enabled ? (byte) 1 : 0
                ));
                break;


        }

    }

    /**
     * Mode byte 2 with a fixed length of 6 and a null label, so the reminder's text is not sent.
     * The second-slot bytes are all zero, as in sendUserProfile.
     */
    public void deleteAlarm(BluetoothCallback callback, ReminderData reminder) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new CommandWrapper(callback, 6, (byte) 2, (byte) reminder.type, (byte) reminder.hour, (byte) reminder.minute, (byte) reminder.repeat, (reminder.enabled) ? (byte) 1 : 0, null, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
        }
    }

    /**
     * Reuses the mode-1 layout of setDualAlarm with the same reminder in both slots; the label is
     * trimmed the same way to at most 24 bytes. Only the last byte differs: the first slot carries
     * reminder.enabled and the second carries aFlag. With enabled true and aFlag false, those
     * bytes are 1 and then 0.
     */
    public void setAlarmEnabled(BluetoothCallback callback, ReminderData reminder, boolean aFlag) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                int length = 11, n = 0;
                byte[] label = null;

                if (!TextUtils.isEmpty(reminder.content)) {
                    length += (reminder.content.getBytes().length > 24) ? 24 : reminder.content.getBytes().length;
                    label = new byte[length - 11];
                    System.arraycopy(reminder.content.getBytes(), n, label, n, label.length);
                }

                BluetoothUtil.getInstance().addCommand(new CommandWrapper(callback, length, (byte) 1, (byte) reminder.type, (byte) reminder.hour, (byte) reminder.minute, (byte) reminder.repeat, (reminder.enabled) ? (byte) 1 : 0, label, (byte) reminder.type, (byte) reminder.hour, (byte) reminder.minute, (byte) reminder.repeat, (aFlag) ? (byte) 1 : 0));
                break;
        }
    }

    /**
     * Queues exactly the same FlagsCommand(callback, 1, 0) as setSleepOff.
     */
    public void requestAlarms(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 1, 0));
                break;
        }
    }

    /**
     * For type 1 this calls stopService. The method itself does not call clearCommands, unlike
     * clearData and resetDevice.
     */
    public void cancelOperation() {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().stopService();
                break;
        }
    }

    /**
     * Each setReminder method sends FlagsCommand with count 3, a fixed 1, a selector byte and the
     * on/off byte. The selectors are A 4, B 5, C 6, D 8, E 7, F 9, G 0 and H 3; setExtraReminder
     * uses 14, and the two sleep requests use 2.
     */
    public void setReminderA(BluetoothCallback callback, boolean aFlag) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 3, (byte) 1, (byte) 4, aFlag ? (byte) 1 : (byte) 0));
                break;
        }
    }

    public void setReminderB(BluetoothCallback callback, boolean aFlag) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 3, (byte) 1, (byte) 5, aFlag ? (byte) 1 : (byte) 0));
                break;
        }
    }

    public void setReminderC(BluetoothCallback callback, boolean aFlag) {
        // The logged code comes from a separate getDeviceTypeCode call from the one the switch
        // uses.
        LogUtil.info(TAG, "---check : " + DeviceHelper.getDeviceTypeCode());
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 3, (byte) 1, (byte) 6, aFlag ? (byte) 1 : (byte) 0));
                break;
        }
    }

    public void setReminderD(BluetoothCallback callback, boolean aFlag) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // D uses selector 8 and E uses 7, so the selectors do not follow letter order.
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 3, (byte) 1, (byte) 8, aFlag ? (byte) 1 : (byte) 0));
                break;
        }
    }

    public void setReminderE(BluetoothCallback callback, boolean aFlag) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 3, (byte) 1, (byte) 7, aFlag ? (byte) 1 : (byte) 0));
                break;
        }
    }

    public void setReminderF(BluetoothCallback callback, boolean aFlag) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 3, (byte) 1, (byte) 9, aFlag ? (byte) 1 : (byte) 0));
                break;
        }
    }

    public void setReminderG(BluetoothCallback callback, boolean aFlag) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // G uses selector 0, the lowest value among these reminder methods.
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 3, (byte) 1, (byte) 0, aFlag ? (byte) 1 : (byte) 0));
                break;
        }
    }

    /**
     * TwoByteCommand gets selector 4 here and 3 in setMenuStyle. The (byte) cast keeps only the
     * low 8 bits, so a level of 300 is sent as 44.
     */
    public void setBrightnessLevel(BluetoothCallback callback, int brightnessLevel) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new TwoByteCommand(callback, 2, (byte) 4, (byte) brightnessLevel));
                break;
        }
    }

    /**
     * Same TwoByteCommand form as setBrightnessLevel but with selector 3; menuStyle is truncated
     * to its low 8 bits in the same way.
     */
    public void setMenuStyle(BluetoothCallback callback, int menuStyle) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new TwoByteCommand(callback, 2, (byte) 3, (byte) menuStyle));
                break;
        }
    }

    public void setReminderH(BluetoothCallback callback, boolean aFlag) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 3, (byte) 1, (byte) 3, aFlag ? (byte) 1 : (byte) 0));
                break;
        }
    }

    /**
     * Sends SetUserProfileCommand with gender, age, weight, height and a fixed 127, five bytes to
     * match the count 5. Each int becomes a signed Java byte, so a weight of 200 is passed as -56
     * (the same bit pattern, 0xC8).
     */
    public void setThresholds(BluetoothCallback callback, int userGender, int userAge, int userWeight, int userHeight) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new SetUserProfileCommand(callback, 5, (byte) userGender, (byte) userAge, (byte) userWeight, (byte) userHeight, (byte) 127));
                break;
        }
    }

    /**
     * Takes no on/off argument and queues the same FlagsCommand(callback, 1, 0) as requestAlarms.
     */
    public void setSleepOff(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {


            case 1:
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 1, 0));
                break;
        }
    }

    /**
     * Uses the query form of SetUserProfileCommand, the class that setThresholds sends with five
     * bytes.
     */
    public void requestSleepMode(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new SetUserProfileCommand(callback, 1, 0));
                break;
        }
    }

    /**
     * Uses selector 2 with a last byte of 1; requestSleepSummary sends the same command with 0.
     */
    public void requestSleepDetail(BluetoothCallback callback) {
        LogUtil.info(TAG, "----------开始睡眠:" + DeviceHelper.getDeviceTypeCode());
        switch (DeviceHelper.getDeviceTypeCode()) {


            case 1:
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 3, (byte) 1, (byte) 2, (byte) 1));
                break;
        }
    }

    public void requestSleepSummary(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 3, (byte) 1, (byte) 2, (byte) 0));
                break;
        }
    }

    /**
     * Only empties the type-1 command queue. Unlike resetDevice, it does not call resetSending.
     */
    public void clearData() {

        switch (DeviceHelper.getDeviceTypeCode()) {


            case 1:

                BluetoothUtil.getInstance().clearCommands();
                break;
        }
    }

    /**
     * flag is narrowed to its low 8 bits. requestSportSummary uses the query form of the same
     * command class.
     */
    public void setDeviceFlag(BluetoothCallback callback, int flag) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new SetDeviceFlagCommand(callback, 1, (byte) flag));
                break;
        }
    }

    /**
     * The two values are cast to bytes, while enabled is passed as a boolean. requestSleepSettings
     * uses the query form of this class.
     */
    public void setDeviceSettings(BluetoothCallback callback, int firstValue, int secondValue, boolean enabled) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new QueryDeviceSettingsCommand(callback, 3, (byte) firstValue, (byte) secondValue, enabled));
                break;
        }
    }

    public void requestSportSummary(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new SetDeviceFlagCommand(callback, 1, 0));
                break;

        }
    }

    public void requestSleepSettings(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {


            case 1:
                BluetoothUtil.getInstance().addCommand(new QueryDeviceSettingsCommand(callback, 1, 0));
                break;
        }
    }

    /**
     * Drops the queued commands and the in-flight mark but keeps the link, so the upgrade-mode
     * command can go out next.
     */
    public void resetDevice() {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().clearCommands();
                BluetoothUtil.getInstance().resetSending();
                break;
        }
    }

    public void requestUpgradeMode(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // Unlike the other requests, this one goes to the head of the queue.
                BluetoothUtil.getInstance().addCommandFirst(new UpgradeModeCommand(callback, 1, (byte) 0));
                break;
        }
    }

    /**
     * Sends seven values under a count of 8, ending with a fixed 100, and passes them as ints
     * without casts. The switch state is folded into cycleTime before the command is built.
     */
    public void setCycleAndWake(BluetoothCallback callback, boolean aFlag, int cycleTime, int activeStartHour, int activeStartMinute, int activeEndHour, int activeEndMinute, int sensivity) {

        switch (DeviceHelper.getDeviceTypeCode()) {
            case 1:
                LogUtil.info(TAG, "前 cycle : " + cycleTime + "sw : " + (aFlag ? "true" : "false") + " " + 128);
                // the switch state is carried in the top bit of the cycle byte
                cycleTime = (aFlag) ? cycleTime + 128 : cycleTime;
                // This log and the one above show cycleTime before and after the switch state is
                // added.
                LogUtil.info(TAG, "后 cycle : " + cycleTime);

                BluetoothUtil.getInstance().addCommand(new QueryDeviceConfigCommand(callback, 8,
                        cycleTime,
                        activeStartHour,
                        activeStartMinute,
                        activeEndHour,
                        activeEndMinute,
                        sensivity,
                        100
                ));
                break;
        }
    }

    /**
     * Query form of the QueryDeviceConfigCommand that setCycleAndWake sends with count 8.
     */
    public void requestCycleAndWake(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new QueryDeviceConfigCommand(callback, 1, 0));
                break;
        }
    }

    /**
     * Queues the same command as the type-1 branch of requestSync.
     */
    public void requestWatchId(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new WatchIdQueryCommand(callback, 1, 0));
                break;
        }
    }

    /**
     * The boolean becomes byte 1 or 0; requestSingleFlag uses the (1, 0) query form of the same
     * class.
     */
    public void setSingleFlag(BluetoothCallback callback, boolean enabled) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new SetSingleFlagCommand(callback, 1, enabled ? (byte) 1 : (byte) 0));
                break;
        }
    }

    public void requestSingleFlag(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new SetSingleFlagCommand(callback, 1, 0));
                break;
        }
    }

    /**
     * The boolean becomes byte 1 or 0; requestParam uses the (1, 0) query form of ParamCommand.
     */
    public void setParam(BluetoothCallback callback, boolean enabled) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new ParamCommand(callback, 1, enabled ? (byte) 1 : (byte) 0));
                break;
        }
    }

    public void requestParam(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new ParamCommand(callback, 1, 0));
                break;
        }
    }

    public void requestReminderSettings(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new ReminderSettingsCommand(callback, 1, 0));
                break;
        }
    }

    /**
     * The count 8 matches the eight values that follow, and each one is narrowed to its low 8
     * bits. requestReminderSettings uses the (1, 0) query form of this class.
     */
    public void setReminderSettings(BluetoothCallback callback, int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new ReminderSettingsCommand(callback, 8, (byte) first, (byte) second, (byte) third, (byte) fourth, (byte) fifth, (byte) sixth, (byte) seventh, (byte) eighth));
                break;
        }
    }

    public void setUnit(BluetoothCallback callback, int unit) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // -1 falls back to the stored unit setting
                int value = unit == -1 ? ((Integer) SpConfig.getValue("unit", 2)).intValue() : unit;
                // Only a unit of 1 maps to byte 0; every other value, including the default 2,
                // maps to byte 1.
                BluetoothUtil.getInstance().addCommand(new SetUnitCommand(callback, 1, value == 1 ? (byte) 0 : (byte) 1));
                break;
        }
    }

    public void setActivityValueInHundreds(BluetoothCallback callback, int value) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // Integer division drops the remainder, so 12345 is sent as 123 and any value from
                // 0 to 99 is sent as 0. Selector byte 0 is used only here; the other
                // setActivityValue methods send their value unscaled.
                BluetoothUtil.getInstance().addCommand(new QueryActivitySummaryCommand(callback, 4, (byte) 0, value / 100, (byte) 1));
                break;
        }
    }

    public void setActivityValueTypeTwo(BluetoothCallback callback, int value) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // Selector byte 2, with the value passed as given.
                BluetoothUtil.getInstance().addCommand(new QueryActivitySummaryCommand(callback, 4, (byte) 2, value, (byte) 1));
                break;
        }
    }

    public void setActivityValueTypeOne(BluetoothCallback callback, int value) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // Selector byte 1, with the value passed as given.
                BluetoothUtil.getInstance().addCommand(new QueryActivitySummaryCommand(callback, 4, (byte) 1, value, (byte) 1));
                break;
        }
    }

    public void setActivityValueTypeThree(BluetoothCallback callback, int value) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // Selector byte 3, with the value passed as given.
                BluetoothUtil.getInstance().addCommand(new QueryActivitySummaryCommand(callback, 4, (byte) 3, value, (byte) 1));
                break;
        }
    }

    public void requestValue(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new ValueCommand(callback, 1, 0));
                break;
        }
    }

    public void requestAlarm(BluetoothCallback callback, int index) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // The only CommandWrapper call here with no mode byte. index is passed as an int,
                // after the values 1 and 0.
                BluetoothUtil.getInstance().addCommand(new CommandWrapper(callback, 1, 0, index));
                break;
        }
    }

    public void release() {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // Only type 1 is released. For type 2 this call does nothing.
                BluetoothUtil.getInstance().release();
                break;
        }
    }

    public void requestAlertVibration(BluetoothCallback callback) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                BluetoothUtil.getInstance().addCommand(new AlertVibrationCommand(callback, 1, 0));
                break;
        }
    }

    public void setAlertVibration(BluetoothCallback callback, int mode, int level) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // The count 2 matches the mode and level bytes, each narrowed to its low 8 bits.
                // requestAlertVibration uses the (1, 0) query form.
                BluetoothUtil.getInstance().addCommand(new AlertVibrationCommand(callback, 2, (byte) mode, (byte) level));
                break;
        }
    }

    public void setExtraReminder(BluetoothCallback callback, boolean aFlag) {
        switch (DeviceHelper.getDeviceTypeCode()) {

            case 1:
                // Uses selector 14 in the same FlagsCommand layout as the setReminder methods.
                BluetoothUtil.getInstance().addCommand(new FlagsCommand(callback, 3, (byte) 1, (byte) 14, aFlag ? (byte) 1 : (byte) 0));
                break;
        }
    }

}
