/*
 * Holds what the watch last reported as public static fields without locking, so the command
 * parsers and the screens share one copy per process. Each group is written by the command whose
 * code its comment gives, and a value keeps its last setting until that command answers again. The
 * record lists start empty. A full record read clears its list when it begins, through
 * RecordPackets.begin. missingPackets gains the numbers a full read skipped (RecordPackets.end)
 * and loses each one when its single-packet read arrives.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import cn.torromex.appscomm.pedometer.model.HeartRateData;
import cn.torromex.appscomm.pedometer.model.ReminderData;
import cn.torromex.appscomm.pedometer.model.SleepData;
import cn.torromex.appscomm.pedometer.model.SportCacheData;

import java.util.ArrayList;
import java.util.List;

/**
 * 手环最近一次返回的数据。命令解析时写入，界面和同步服务读取。
 * The lists are never null; readers clear them after use.
 */
public class DeviceState {

    /** 手环ID (0x02) */
    public static String watchId;

    /** 固件版本 (0x03 类型1)，以及其他类型的版本 */
    public static String firmwareVersion;
    /**
     * Version texts for the version types other than type 1, each in its own field.
     */
    public static String versionType0;
    public static String versionType2;
    public static String versionType3;
    public static String versionType4;
    public static String versionOther;

    /** 电量百分比 (0x08) */
    public static int batteryLevel;

    /** 单位 (0x0C) */
    public static int unit;

    /** 表盘设置 (0x05)，依次为 8 个字节 */
    public static int watchFaceDateFormat;
    public static int watchFaceTimeFormat;
    public static int watchFaceBatteryShow;
    public static int watchFaceLunarFormat;
    public static int watchFaceScreenFormat;
    public static int watchFaceBackgroundStyle;
    public static int watchFaceSportDataShow;
    public static int watchFaceUsernameFormat;

    /** 各提醒的震动模式 (0x0A) */
    public static int antiLostVibration;
    public static int alarmVibration;
    public static int incomingCallVibration;
    public static int missedCallVibration;
    public static int smsVibration;
    public static int socialVibration;
    public static int emailVibration;
    public static int calendarVibration;
    public static int sedentaryVibration;
    public static int lowBatteryVibration;

    /** 个人信息 (0x30) */
    public static int threshold1;
    public static int threshold2;
    public static int threshold3;
    /**
     * The only fractional value of the personal information group; the other three are whole
     * numbers.
     */
    public static float threshold4;

    /** 佩戴习惯 (0x31) */
    public static int wearingHabits;

    /** 手环目标 (0x50)：步数、卡路里、距离、睡眠，以及各自的附加字节 */
    public static int goalStep;
    public static int goalCalories;
    public static int goalDistance;
    public static int goalSleep;
    /**
     * The byte that follows each goal in the 0x50 answer, kept as it is, one field per goal.
     */
    public static int stepsExtra;
    public static int caloriesExtra;
    public static int distanceExtra;
    public static int sleepTimeExtra;

    /** 手环中的记录条数 (0x52, 0x59) 与提醒条数 (0x91) */
    public static int sportTotal;
    /**
     * These counts are the total that a record read is built with. The packets it expects are the
     * count divided by the records per packet, rounded up.
     */
    public static int sleepTotal;
    public static int heartRateTotal;
    public static int reminderCount;

    /** 下载的记录 (0x54, 0x56, 0x5B, 0x92) */
    public static List<SportCacheData> sportData = new ArrayList<SportCacheData>();
    /**
     * Filled by ReadSleepTotalCommand, one entry per 5-byte record in arrival order.
     */
    public static List<SleepData> sleepData = new ArrayList<SleepData>();
    /**
     * Filled by ReadHeartRateTotalCommand. Each record takes the list size at that moment as its
     * index, so after a full read the indexes run from 0 in arrival order.
     */
    public static List<HeartRateData> heartRateData = new ArrayList<HeartRateData>();
    /**
     * Filled from the 0x92 answers; reminderCount holds the number the 0x91 answer reported.
     */
    public static List<ReminderData> reminders = new ArrayList<ReminderData>();

    /** 下载时丢失的包序号，需要重新获取 */
    public static List<Integer> missingPackets = new ArrayList<Integer>();

    /** 待删除的记录 */
    public static List<Long> pendingDelete = new ArrayList<Long>();

    /** 预设睡眠 (0x58)：入睡时分、起床时分，第5字节 */
    public static int bedTimeHour;
    public static int bedTimeMin;
    public static int awakeTimeHour;
    public static int awakeTimeMin;
    public static int userProfileValue5;

    /** 心率监测间隔 (0x5C) */
    public static int heartRateFrequency;

    /** 心率范围与范围报警 (0x5D) */
    public static int heartRateMax;
    public static int heartRateMin;
    public static boolean heartRateRangeAlert;

    /** 久坐提醒 (0x5E) */
    public static boolean inactivityAlertSwitch;
    public static int inactivityAlertCycle;
    public static int inactivityAlertInterval;
    public static int inactivityAlertStartHour;
    public static int inactivityAlertStartMin;
    public static int inactivityAlertEndHour;
    public static int inactivityAlertEndMin;

    /** 卡路里类型 (0x60) */
    public static int caloriesType;

    /** 开关 (0x90)，按位 */
    public static boolean pushAnti;
    /**
     * Bits of the 0x90 switch word are named by their position where no other name is given.
     */
    public static boolean flag1;
    public static boolean flag2;
    public static boolean presetSleepSwitch;
    public static boolean pushCall;
    public static boolean pushMissedCall;
    public static boolean pushSms;
    public static boolean pushSocial;
    public static boolean pushEmail;
    public static boolean pushCalendar;
    public static boolean flag10;
    public static boolean flag11;
    public static boolean flag12;
    public static boolean raiseWakeSwitch;

    /** TorroMex2 (0x6E 协议) 返回的数据 */
    public static String model;
    public static String deviceName;
    public static String serial;
    public static String version;
    public static boolean enabled;
    public static boolean switchFlag;
    public static int userSex;
    public static int userHeight;
    public static int userAge;
    public static int userStride;
    public static int userTargetSteps;
    public static int userWeight;
    public static int totalSteps;
    public static int targetSteps;
    public static int targetCalories;
    public static int counter;
    public static int limit;
    public static int rangeStart;
    public static int rangeEnd;
    public static int mode;
    /**
     * A list of its own, separate from sportData, which the 0x54 read fills.
     */
    public static List<SportCacheData> sportRecords = new ArrayList<SportCacheData>();
}
