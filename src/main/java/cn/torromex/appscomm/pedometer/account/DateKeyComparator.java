/*
 * Compares keys with String.compareTo; a non-String argument throws ClassCastException.
 */
package cn.torromex.appscomm.pedometer.account;

import java.util.Comparator;

final class DateKeyComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareKeys((String)o1, (String)o2);
    }

    public int compareKeys(String key1, String key2) {
        return key1.compareTo(key2);
    }

}
