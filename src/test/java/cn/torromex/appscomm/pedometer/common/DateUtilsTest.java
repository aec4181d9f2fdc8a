/*
 * Pins the default time zone to Europe/Paris and the locale to France, then checks DateUtils
 * against fixed expected values. It covers formatting and parsing, week and month spans, date
 * checks, e-mail, sleep and unit conversions. at() reads the pinned zone, so the expected
 * wall-clock strings hold on any machine. Both defaults are JVM-wide and are restored afterwards
 * so they do not leak into other test classes.
 */
package cn.torromex.appscomm.pedometer.common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The date and text rules the day keys, charts, sync and forms rest on.
 */
public class DateUtilsTest {

    private TimeZone zone;
    private Locale locale;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        // The French locale tests that machine formats keep ASCII digits and separators. Paris is
        // at +01:00 in early March and moves to summer time on 2024-03-31.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        Locale.setDefault(Locale.FRANCE);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds and every other field, so equal arguments give equal
        // instants; the 1-based month is shifted to Calendar's 0-based one.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    /** Machine formats stay ASCII in any locale; the time text of cache rows parses back, suffix or not. */
    @Test
    public void formatCodesAndTheirParsing() {
        long t = at(2024, 3, 5, 7, 8, 9);
        assertEquals("2024-03-05 07:08:09", DateUtils.formatDate(t, 1));
        assertEquals("2024-03-05", DateUtils.formatDate(t, 2));
        assertEquals("2024", DateUtils.formatDate(t, 5));
        assertEquals("05", DateUtils.formatDate(t, 7));
        assertEquals("2024-03-05T07:08:09", DateUtils.formatDate(t, 14));
        assertEquals("7", DateUtils.formatDate(t, 18));
        assertEquals("2024:03:05 07:08:09", DateUtils.formatDate(t, 21));
        assertEquals("2024-03-05 07:08", DateUtils.formatDate(t, 23));
        // the watch's epoch seconds
        assertEquals("2024-03-05", DateUtils.formatDate(t / 1000, 2, true));
        // 07:08 is 7 * 60 + 8 = 428 minutes after midnight; as above, the argument is in seconds.
        assertEquals(7 * 60 + 8, DateUtils.minutesSinceMidnight(t / 1000, true));

        assertEquals(t, DateUtils.parseTime("2024-03-05T07:08:09"));
        // Text after & is ignored; the result matches the plain form.
        assertEquals(t, DateUtils.parseTime("2024-03-05T07:08:09&1709618889"));
        assertEquals(t, DateUtils.parseDate("2024-03-05 07:08:09", 1));
        // Unparseable text gives 0 rather than an exception.
        assertEquals(0, DateUtils.parseTime("not a time"));
        // cloud text keeps the wall-clock time in its first 19 characters
        assertEquals("2024-03-05T07:08:09+01:00", DateUtils.formatTime("2024-03-05T07:08:09"));
    }

    /** Weeks run Monday..Sunday, months to their real last day, day arithmetic crosses month, year and DST. */
    @Test
    public void weekMonthAndDaySpans() {
        // Wednesday 2024-03-06 and Sunday 2024-03-10 are in the week of Monday 2024-03-04
        assertEquals("2024-03-04", DateUtils.formatDate(DateUtils.getWeekStart(new java.util.Date(at(2024, 3, 6, 12, 0, 0))), 2));
        assertEquals("2024-03-10", DateUtils.formatDate(DateUtils.getWeekEnd(new java.util.Date(at(2024, 3, 6, 12, 0, 0))), 2));
        // Sunday 23:00 still belongs to the week of Monday 2024-03-04.
        assertEquals("2024-03-04", DateUtils.formatDate(DateUtils.getWeekStart(new java.util.Date(at(2024, 3, 10, 23, 0, 0))), 2));
        assertEquals("2024-03-01", DateUtils.getMonthStart("2024-03-17"));
        // 2024 is a leap year and 2023 is not.
        assertEquals("2024-02-29", DateUtils.getMonthEnd("2024-02-10"));
        assertEquals("2023-02-28", DateUtils.getMonthEnd("2023-02-10"));
        assertEquals("2024-04-30", DateUtils.getMonthEnd("2024-04-30"));

        assertEquals("2024-03-01", DateUtils.addDays("2024-02-29", 1));
        assertEquals("2023-12-31", DateUtils.addDays("2024-01-01", -1));
        assertEquals(1, DateUtils.daysBetween("2024-03-30", "2024-03-31")); // over the DST change
        // A later first argument gives a negative count; 2024 has 366 days.
        assertEquals(-366, DateUtils.daysBetween("2025-01-01", "2024-01-01"));
    }

    /** A picked date must exist and not lie ahead; "next day" may pass day 32 and roll into the next month. */
    @Test
    public void dateChecks() {
        Calendar today = Calendar.getInstance();
        int y = today.get(Calendar.YEAR);
        int m = today.get(Calendar.MONTH) + 1;
        int d = today.get(Calendar.DAY_OF_MONTH);
        assertFalse(DateUtils.isValidDate(2023, 4, 31));
        assertTrue(DateUtils.isValidDate(2024, 2, 29));
        assertFalse(DateUtils.isValidDate(y + 1, 1, 1));
        // Day 32 of January rolls to 1 February 2023, a real date in the past.
        assertTrue(DateUtils.isDateAvailable(2023, 1, 32));
        assertTrue(DateUtils.isDateAvailable(y, m, d));
        // Tomorrow lies ahead; at a month end, d + 1 rolls into the next month and is still in the
        // future.
        assertFalse(DateUtils.isDateAvailable(y, m, d + 1));
        // isToday takes a full date-time string, here built with format code 1.
        assertTrue(DateUtils.isToday(DateUtils.formatDate(System.currentTimeMillis(), 1)));
        assertFalse(DateUtils.isToday("2023-01-01"));
    }

    /** The e-mail check of the log-in, register, reset and change-address forms. */
    @Test
    public void emailCheck() {
        assertTrue(DateUtils.isEmail("anna.smith+fit@mail.example.com"));
        assertFalse(DateUtils.isEmail("anna.smith@mail"));
        assertFalse(DateUtils.isEmail("anna smith@mail.example"));
        assertFalse(DateUtils.isEmail(""));
        assertFalse(DateUtils.isEmail(null));
    }

    /** Awakenings count the entries into the AWAKE stage, not every awake sample. */
    @Test
    public void sleepAwakenings() {
        String detail = "2024-03-05T23:00:00&BEGIN,2024-03-05T23:00:00&LIGHT,2024-03-06T01:00:00&AWAKE,"
                + "2024-03-06T01:05:00&AWAKE,2024-03-06T01:10:00&DEEP,2024-03-06T05:00:00&AWAKE,2024-03-06T07:00:00&END,";
        // The AWAKE samples at 01:00 and 01:05 form one entry and the one at 05:00 a second, so 2.
        assertEquals(2, DateUtils.sleepQuality(detail));
    }

    /** Miles for display and goals; the height picker's index pairs convert both ways. */
    @Test
    public void distanceAndHeightUnits() {
        // 1609.344 m is one mile; 5000 m is 3.1069 mi, shown as 3.11.
        assertEquals(1.0f, DateUtils.roundUnit(1609.344f), 0f);
        assertEquals(3.11f, DateUtils.roundUnit(5000f), 0f);
        // 5 miles is 8046.72 m, asserted as 8047.
        assertEquals(8047, DateUtils.toMaxValue(5f));
        // 12345 m is 12.345 km, shown with two decimals as 12.35.
        assertEquals("12.35", DateUtils.formatKm(12345));
        assertEquals("3.11", DateUtils.formatMiles(5000f));
        // 170.2 cm (index 80, tenths 2) is 5 ft 7 in (index 2, 7) and back
        assertEquals(80, DateUtils.getIntItem(170, 1));
        assertEquals("2.7", DateUtils.convertHeight("80.2", 1));
        // The second argument picks the direction: 1 gives feet and inches, 0 gives centimetres.
        assertEquals("80.2", DateUtils.convertHeight("2.7", 0));
        assertEquals("2.11", DateUtils.convertHeight("90.0", 1)); // 180 cm = 5 ft 11 in
    }
}
