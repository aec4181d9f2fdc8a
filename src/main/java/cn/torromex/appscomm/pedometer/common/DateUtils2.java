/*
 * Turns a Calendar into the first and the last whole second of its day as epoch seconds, working
 * in the calendar's own time zone and leaving the caller's calendar as it was.
 */
package cn.torromex.appscomm.pedometer.common;

import java.util.Calendar;

/**
 * Day boundaries in epoch seconds, the unit of the heart-rate chart.
 */
public class DateUtils2 {

    /**
     * Epoch seconds of 00:00:00 on the calendar's day.
     */
    public static long getDayStartTime(Calendar calendar) {
        // Works on a copy, so the caller's calendar keeps its time of day.
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis() / 1000L;
    }

    /**
     * Epoch seconds of 23:59:59 on the calendar's day.
     */
    public static long getDayEndTime(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        // With milliseconds zeroed, the result is the day start plus 86399 on a 24-hour day.
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis() / 1000L;
    }
}
