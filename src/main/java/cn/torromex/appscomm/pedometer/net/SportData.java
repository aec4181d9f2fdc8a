/*
 * Container for charted activity values by hour, weekday and day of month. It also holds
 * heart-rate records, a daily maximum, a total and a daily heart-rate average.
 */
package cn.torromex.appscomm.pedometer.net;

import cn.torromex.appscomm.pedometer.model.HeartRateData;

import java.util.ArrayList;
import java.util.List;

/**
 * 运动的数据  包括 最大值  总量
 */
public class SportData {
    /**
     * 天的数据day
     */
    public String[] sportDatasDay;

    /**
     * 周的数据week
     */
    public String[] sportDatasWeek;

    /**
     * 月的数据month
     */
    public String[] sportDatasMonth;

    /**
     * 心率数据List
     */
    public List<HeartRateData> heartRateDatas;

    /**
     * 最大值
     */
    public int dayMax;

    /**
     * 总量
     */
    public int totalSportValue;

    /**
     * Empty hook that a subclass can override to receive a result.
     */
    public void onResult(boolean useHeartRate){}

    public int heartRateDayAvg;
    public SportData() {
        // There are 24 slots per day, 7 per week and 31 per month. Each is filled with the string
        // "0", so a fresh instance has no null entries.
        sportDatasDay = new String[24];
        sportDatasWeek = new String[7];
        sportDatasMonth = new String[31];
        heartRateDatas = new ArrayList<HeartRateData>();
        for (int i=0;i<sportDatasMonth.length;i++){
            sportDatasMonth[i] = "0";
        }
        for (int i=0;i<sportDatasWeek.length;i++){
            sportDatasWeek[i] = "0";
        }
        for (int i=0;i<sportDatasDay.length;i++){
            sportDatasDay[i] = "0";
        }
        dayMax = 0;
        totalSportValue = 0;
        heartRateDayAvg = 0;
        heartRateDatas.clear();
    }

}
