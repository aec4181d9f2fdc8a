/*
 * Orders sleep records by ascending timestamp for sorting.
 */
package cn.torromex.appscomm.pedometer.model;

import java.util.Comparator;

final class TimeComparator implements Comparator {

    public int compare(Object obj, Object obj1) {
        return compareByTime((SleepData) obj, (SleepData) obj1);
    }

    public int compareByTime(SleepData sleepData, SleepData sleepData1) {
        // The result is negative when the first record is earlier; the long difference is narrowed
        // to int.
        return (int) (sleepData.timestamp - sleepData1.timestamp);
    }
}
