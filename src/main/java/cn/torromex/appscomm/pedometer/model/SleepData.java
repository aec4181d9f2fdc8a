/*
 * Represents both a raw sleep record (a type code plus a timestamp) and a summarized sleep session
 * (minutes awake, light and deep, quality, detail text and date). Raw records first go through
 * insertBoundaries, which sorts them by time and brackets each run with start (16) and end (17)
 * markers. The bracketed list then goes through parseSleepSegments, which walks it and emits one
 * summary per start/end pair. The ordering comes from the shared TimeComparator, so it rests on
 * timestamps alone.
 */
package cn.torromex.appscomm.pedometer.model;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 睡眠数据的结构
 */
public class SleepData implements Serializable {

    private static final long serialVersionUID = 2L;
    private static final Class logTag = SleepData.class;
    static Comparator timeComparator = new TimeComparator();
    public int id;
    public int totalSleep;
    public int awake;
    public int light;
    public int deep;
    public int quality;
    public String detail;
    public String date;
    /**
     * 数据状态标志
     */
    public int flag;

    /**
     * Record code read by both helpers: 16 opens a session, 17 closes it, 0 is deep, 1 is light,
     * and 2 to 4 are awake.
     */
    public int type;
    public long timestamp;

    public SleepData() {
    }

    public SleepData(int type, long timestamp) {
        // An id of -1 marks a boundary marker made by insertBoundaries rather than a record passed
        // in.
        this.id = -1;
        this.type = type;
        this.timestamp = timestamp;
    }

    public SleepData(int id, int t, int aw, int l, int deep, int quality,String detail, String date, int flag) {
        this.id = id;
        this.totalSleep = t;
        this.awake = aw;
        this.light = l;
        this.deep = deep;
        this.quality = quality;
        this.detail = detail;
        this.date = date;
        this.flag = flag;
    }
    public SleepData(int total, int aw, int l, int deep, int quality,String detail, String date, int flag) {
        this.totalSleep = total;
        this.awake = aw;
        this.light = l;
        this.deep = deep;
        this.detail = detail;
        this.quality = quality;
        this.date = date;
        this.flag = flag;
    }

    /**
     * 从传入的睡眠数据中插入起点和终点
     *
     * @param sleepDatas 要插入起点和终点的睡眠数据
     * @return 插入起点和终点的睡眠数据
     */
    public static List<SleepData> insertBoundaries(List<SleepData> sleepDatas) {
        // Sorts the caller's list in place, so the caller's order changes as a side effect.
        Collections.sort(sleepDatas, timeComparator);
        LogUtil.info(logTag, "转换前：" + Arrays.toString(sleepDatas.toArray()));
        List<SleepData> datas = new ArrayList<SleepData>();
        int lastP = -1;
        boolean sleeping = false;
        // Holds the previous record's timestamp. Inserted markers are stamped with it, so an added
        // end lands where the last record stopped.
        long timestamp = 0;
        for (SleepData data : sleepDatas) {
            if (timestamp == 0) {
                timestamp = data.timestamp;
            }
            if (data.type == 16) { // 另起一次 睡眠的起始
                // Two starts in a row get an end inserted at the previous record's time.
                if (sleeping) {
                    datas.add(new SleepData(17, timestamp));
                }
                sleeping = true;
            } else if (data.type == 17) { // 中断此次起始 睡眠重新当做 没睡眠
                // An end with no open session gets a start at the previous record's time, or at
                // its own time if it is the first record.
                if (!sleeping) {
                    datas.add(new SleepData(16, timestamp));
                }
                sleeping = false;
            } else {
                // Any other type arriving while no session is open opens one at that record's
                // time. For example, 1@1000 and 0@1600 become 16@1000, 1@1000, 0@1600, 17@1600.
                if (!sleeping) {
                    datas.add(new SleepData(16, data.timestamp));
                    sleeping = true;
                }
            }
            datas.add(data);
            timestamp = data.timestamp;
            lastP = data.type;
        }
        // A trailing session is closed unless the last record is 17 or 18. An empty list gets no
        // markers.
        if (lastP != -1 && lastP != 17 && lastP != 18) {
            datas.add(new SleepData(17, timestamp));
        }

        LogUtil.info(logTag, "转换后：" + Arrays.toString(datas.toArray()));
        return datas;
    }

    /**
     * 将睡眠数据转换成起始睡眠数据模式
     *
     * @param sleepDatas 待转换的睡眠数据
     * @return 起始睡眠数据模式
     */
    public static List<SleepData> parseSleepSegments(List<SleepData> sleepDatas) {
        // Expects the sorted, bracketed output of insertBoundaries. Every 17 needs an earlier 16,
        // because the summary object is created only on a start.
        List<SleepData> sleepCompleteDatas = new ArrayList<SleepData>();

        long time = 0;
        SleepData sleepData = null;
        String str = "";

        String antecedent = "";

        for (SleepData data : sleepDatas) {
            String formatTime = DateUtils.formatDate(data.timestamp, 14, true);
            LogUtil.info(logTag, "转换的睡眠时间 : " + formatTime);

            // First credits the gap since the previous record to the state that record set. The
            // gap is the timestamp difference divided by 60 with integer division, so LIGHT at
            // 1000 followed by a record at 1600 adds 10 to light.
            switch (antecedent) {
                case "BEGIN":
                    // The gap right after a start marker is not credited; counting begins at the
                    // first record after the 16.
                    time = data.timestamp;
                    break;
                case "AWAKE":
                    long temp = sleepData.awake;
                    sleepData.awake = (int) (temp + (data.timestamp - time) / 60);
                    time = data.timestamp;
                    break;
                case "DEEP":
                    long temp2 = sleepData.deep;
                    sleepData.deep = (int) (temp2 + (data.timestamp - time) / 60);
                    time = data.timestamp;
                    break;
                case "LIGHT":
                    long temp3 = sleepData.light;
                    sleepData.light = (int) (temp3 + (data.timestamp - time) / 60);
                    time = data.timestamp;
                    break;
                case "END":
                    // Clearing the state after an end keeps a type with no case, such as 18, from
                    // crediting time to the closed session.
                    antecedent = "";
                    time = 0;
                    break;
            }

            switch (data.type) {
                case 16: // 睡眠起点
                    sleepData = new SleepData();
                    antecedent = "BEGIN";
                    // A start resets the detail text, so each session's detail holds only its own
                    // formatted-time&STATE entries.
                    str = formatTime + "&" + antecedent +",";
                    LogUtil.info(logTag, "str : " + str);
                    break;
                case 17: // 睡眠终点
                    antecedent = "END";
                    str += formatTime +"&" + antecedent + ",";
                    LogUtil.info(logTag, "str : " + str);

                    sleepData.quality = DateUtils.sleepQuality(str);
                    sleepData.totalSleep = sleepData.awake + sleepData.light + sleepData.deep;
                    sleepData.date = DateUtils.formatDate(data.timestamp, 2, true);
                    sleepData.flag = -1;
                    sleepData.detail = str;
                    LogUtil.info(logTag, "sleepData : " + sleepData.toString());

                    // Sessions with zero credited minutes are dropped.
                    if (sleepData != null && sleepData.totalSleep > 0) {
                        sleepCompleteDatas.add(sleepData);
                    }
                    break;
                case 2:
                case 3:
                case 4:// 清醒
                    antecedent = "AWAKE";
                    str += formatTime + "&" + antecedent +",";
                    LogUtil.info(logTag, "str : " + str);
                    break;
                case 0:// 深睡
                    antecedent = "DEEP";
                    str += formatTime +"&" + antecedent +",";
                    LogUtil.info(logTag, "str : " + str);
                    break;
                case 1:// 轻睡
                    antecedent = "LIGHT";
                    str += formatTime + "&" + antecedent +",";
                    LogUtil.info(logTag, "str : " + str);
                    break;
            }
        }
        return sleepCompleteDatas;
    }

    @Override
    public String toString() {
        return "SleepData{" +
                "id=" + id +
                ", 总睡眠=" + totalSleep +
                ", 清醒=" + awake +
                ", 轻睡=" + light +
                ", 深睡=" + deep +
                ", 详情='" + detail + '\'' +
                ", 日期='" + date + '\'' +
                ", 标志=" + flag +
                ", 类型=" + type +
                ", 时间戳=" + timestamp +
                '}';
    }
}
