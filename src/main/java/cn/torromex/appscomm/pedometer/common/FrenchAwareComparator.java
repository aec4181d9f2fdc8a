/*
 * Orders country names for DeviceHelper's sorted map. While the current language is French, a
 * leading É compares as E and a leading Î as IA; otherwise plain String.compareTo order applies.
 */
package cn.torromex.appscomm.pedometer.common;

import java.util.Comparator;

final class FrenchAwareComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareFrench((String) o1, (String) o2);
    }

    public int compareFrench(String str1, String str2) {
        if (DeviceHelper.getLanguage().equals("fr")) {
            str1 = DeviceHelper.replacePrefix(str1, "É", "E");
            str2 = DeviceHelper.replacePrefix(str2, "É", "E");
            str1 = DeviceHelper.replacePrefix(str1, "Î", "IA");
            str2 = DeviceHelper.replacePrefix(str2, "Î", "IA");
        }
        return str1.compareTo(str2);
    }
}
