/*
 * Keeps the app's static helpers; apart from constants they hold no state between calls. The date
 * helpers go through dateFormat, which builds a new SimpleDateFormat on every call, so no
 * formatter is shared between threads. The yyyy-MM-dd day arithmetic uses UTC formats instead of
 * the default zone. The watch commands use the byte helpers in pairs: intToBytes to build fields
 * and bytesToLong to read them back. The firmware and photo helpers work on paths kept in
 * DeviceHelper.
 */
package cn.torromex.appscomm.pedometer.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.CloudSyncHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Shared static helpers: dates by format code, day/week/month arithmetic, two-digit padding,
 * the e-mail check, little-endian byte helpers, units, pixels, files and links.
 * <p>
 * Format codes: 1 yyyy-MM-dd HH:mm:ss, 2 yyyy-MM-dd, 4 HH:mm, 5 yyyy, 6 MM, 7 dd, 10 date label,
 * 12 month name, 13 month and year, 14 yyyy-MM-dd'T'HH:mm:ss (time text of sleep details and
 * sport cache rows), 16 HH:mm:ss, 18 hour of day, 20 HH:mm, 21 yyyy:MM:dd HH:mm:ss (EXIF),
 * 22 photo file name, 23 yyyy-MM-dd HH:mm. Timestamps are milliseconds unless a method says
 * otherwise.
 */
public class DateUtils {

    private static final Class TAG = DateUtils.class;

    /**
     * Miles use the exact international mile of 1609.344 metres.
     */
    private static final double METRES_PER_MILE = 1609.344;

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * The pattern for a format code. Codes 10, 12 and 13 are shown to the user and follow the
     * default locale; all others are machine formats in Locale.US.
     */
    private static SimpleDateFormat dateFormat(int code) {
        // An unknown code throws IllegalArgumentException. None of the callers in this class catch
        // it.
        switch (code) {
            case 1:
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            case 2:
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            case 4:
            // Codes 4 and 20 share the 24-hour pattern, and formatTime swaps in a 12-hour one for
            // both.
            case 20:
                return new SimpleDateFormat("HH:mm", Locale.US);
            case 5:
                return new SimpleDateFormat("yyyy", Locale.US);
            case 6:
                return new SimpleDateFormat("MM", Locale.US);
            case 7:
                return new SimpleDateFormat("dd", Locale.US);
            case 10:
                return new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            case 12:
                return new SimpleDateFormat("MMMM", Locale.getDefault());
            case 13:
                return new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            case 14:
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            case 16:
                return new SimpleDateFormat("HH:mm:ss", Locale.US);
            case 18:
                // Hour of day without padding, 0 to 23.
                return new SimpleDateFormat("H", Locale.US);
            case 21:
                return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            case 22:
                return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            case 23:
                return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            default:
                throw new IllegalArgumentException("unknown date format code " + code);
        }
    }

    /**
     * Formats epoch milliseconds with a format code.
     */
    public static String formatDate(long millis, int code) {
        // Uses the default time zone, as every code here does. Only the day arithmetic below works
        // in UTC.
        return dateFormat(code).format(new Date(millis));
    }

    /**
     * Formats a timestamp with a format code; seconds tells that the timestamp is in epoch seconds
     * (as the watch records are) rather than milliseconds.
     */
    public static String formatDate(long time, int code, boolean seconds) {
        // Seconds are multiplied as a long, so a 10-digit seconds value does not overflow.
        return formatDate(seconds ? time * 1000L : time, code);
    }

    /**
     * Time text as the cloud takes it: ISO local time, with the zone offset when withZone is set.
     */
    public static String formatDate(long millis, boolean withZone) {
        if (!withZone) {
            return formatDate(millis, 14);
        }
        // XXX writes the offset as +08:00, or as Z in UTC.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(millis));
    }

    /**
     * Formats epoch milliseconds with a format code; with clockSetting the hour follows the
     * phone's 12/24-hour setting loaded by UnitConverter.init.
     */
    public static String formatTime(long millis, int code, boolean clockSetting) {
        // Only codes 4 and 20 are switched. With the 12-hour setting, 13:05 shows as "1:05 PM" in
        // an English locale.
        if (clockSetting && (code == 4 || code == 20) && !UnitConverter.getInstance().is24HourFormat()) {
            return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(millis));
        }
        return formatDate(millis, code);
    }

    /**
     * Turns the local time text of a sleep detail (format 14) into the cloud's time text (with
     * the zone offset). Text that does not parse is passed on unchanged.
     */
    public static String formatTime(String localTime) {
        try {
            // In a zone at +01:00, local text ending in T22:10:00 comes back with +01:00 appended.
            return formatDate(dateFormat(14).parse(localTime).getTime(), true);
        } catch (ParseException e) {
            return localTime;
        }
    }

    /**
     * Parses time text of format 14 into epoch milliseconds. Text after the time (such as the
     * "&amp;seconds" upload suffix of a sport cache row) is ignored; 0 when it does not parse.
     */
    public static long parseTime(String time) {
        return parseDate(time, 14);
    }

    /**
     * Parses text of a format code into epoch milliseconds; 0 when it does not parse.
     */
    public static long parseDate(String text, int code) {
        // Null text and unparsable text both give 0, so callers cannot tell them from the epoch
        // start.
        if (text == null) {
            return 0;
        }
        try {
            return dateFormat(code).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Day arithmetic on yyyy-MM-dd text is done in UTC so that a daylight-saving change never
     * shifts the day.
     */
    private static SimpleDateFormat dayFormat() {
        // UTC has no daylight-saving gaps, so every day is exactly 86400000 ms long.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Adds days (negative to go back) to a yyyy-MM-dd date.
     */
    public static String addDays(String date, int days) {
        SimpleDateFormat format = dayFormat();
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(format.parse(date));
            // The calendar carries over months and years: the last day of a month plus 1 gives the
            // first day of the next.
            calendar.add(Calendar.DAY_OF_MONTH, days);
            return format.format(calendar.getTime());
        } catch (ParseException e) {
            // Unparsable text is logged and returned unchanged.
            LogUtil.info(TAG, "addDays: " + date);
            return date;
        }
    }

    /**
     * Days from the yyyy-MM-dd date start to the yyyy-MM-dd date end (negative when end comes
     * first); 0 when either does not parse.
     */
    public static int daysBetween(String start, String end) {
        SimpleDateFormat format = dayFormat();
        try {
            long diff = format.parse(end).getTime() - format.parse(start).getTime();
            // Both dates are UTC midnights, so the division is exact: a week apart gives 7.
            return (int) (diff / 86400000L);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Milliseconds of 00:00:00.000 on the Monday of the date's week.
     */
    public static long getWeekStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar numbers Sunday 1 to Saturday 7, so (day + 5) % 7 is the number of days back to
        // Monday. Monday gives 0, Sunday 6 and Saturday 5, whatever the locale's first day of the
        // week.
        calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Milliseconds of 23:59:59.999 on the Sunday of the date's week.
     */
    public static long getWeekEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Adds six days to the Monday, so the end always falls in the same Monday-to-Sunday week
        // as the start.
        calendar.setTimeInMillis(getWeekStart(date));
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * The first day (yyyy-MM-01) of a yyyy-MM-dd date's month.
     */
    public static String getMonthStart(String date) {
        // Relies on the first eight characters being yyyy-MM-.
        return date.substring(0, 8) + "01";
    }

    /**
     * The last day of a yyyy-MM-dd date's month.
     */
    public static String getMonthEnd(String date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Zeroing the time first removes the current time of day, so only year and month count. A
        // February in a leap year gives 29.
        calendar.setTimeInMillis(0);
        calendar.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1, 1);
        // The maximum day is padded, so 9 would read "09"; month lengths give 28 to 31.
        return date.substring(0, 8) + formatTwoDigits(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * Minutes since local midnight of a timestamp; seconds tells that it is in epoch seconds.
     */
    public static int minutesSinceMidnight(long time, boolean seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds ? time * 1000L : time);
        // 13:45 local time gives 13 * 60 + 45 = 825.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * Whether text that starts with a yyyy-MM-dd date names today.
     */
    public static boolean isToday(String date) {
        // Compares today's local yyyy-MM-dd with the start of the text, so a full time text of
        // today also matches.
        return date != null && date.startsWith(formatDate(System.currentTimeMillis(), 2));
    }

    /**
     * Whether year, month (1-12) and day name an existing date that is not after today.
     */
    public static boolean isValidDate(int year, int month, int day) {
        if (month < 1 || month > 12 || day < 1) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        // Cleared so no current time leaks in. Day 1 keeps the month from rolling over before its
        // length is read.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // Day 30 of February fails here, since that month has at most 29 days.
        if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        return isDateAvailable(year, month, day);
    }

    /**
     * Whether the day is not after today. Fields out of range roll over, so the day after the
     * 31st of a month may be passed as day 32.
     */
    public static boolean isDateAvailable(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        // For four-digit years, yyyy-MM-dd text sorts like the dates it holds, so a string compare
        // decides before-or-equal.
        return formatDate(calendar.getTimeInMillis(), 2).compareTo(formatDate(System.currentTimeMillis(), 2)) <= 0;
    }

    /**
     * Whether the date is today.
     */
    public static boolean isDateAvailable(Date date) {
        // Both sides are formatted as local yyyy-MM-dd, so the time of day does not matter.
        return formatDate(date.getTime(), 2).equals(formatDate(System.currentTimeMillis(), 2));
    }

    /**
     * The localized name of a Calendar.DAY_OF_WEEK value.
     */
    public static String getWeekName(int dayOfWeek) {
        // The weekday array is indexed by Calendar.DAY_OF_WEEK directly, Sunday 1 to Saturday 7.
        return DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays()[dayOfWeek];
    }

    /**
     * Writes the date label of a day: mode 0 (today) with the full month name, mode 1 (another
     * day, under its weekday name) with the short one.
     */
    public static void setDateText(TextView textView, Date date, int mode) {
        // Both patterns take the month names of the default locale.
        String pattern = mode == 0 ? "d MMMM yyyy" : "d MMM yyyy";
        textView.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(date));
    }

    /**
     * Two-digit text of a number, zero-padded: 7 gives "07".
     */
    public static String formatTwoDigits(int value) {
        // Wider numbers are not cut: 123 gives "123".
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Whether the text is an e-mail address.
     */
    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * How often a sleep woke up: the number of times a detail string ("time&amp;TYPE,...") enters
     * the AWAKE stage.
     */
    public static int sleepQuality(String detail) {
        int count = 0;
        // previous holds the stage of the last valid segment, so a run of AWAKE counts once.
        // LIGHT, AWAKE, AWAKE, DEEP, AWAKE gives 2.
        String previous = "";
        if (TextUtils.isEmpty(detail)) {
            return 0;
        }
        for (String segment : detail.split(",")) {
            String[] parts = segment.split("&");
            // Segments with no type after '&' are skipped and leave previous unchanged.
            if (parts.length < 2) {
                continue;
            }
            if ("AWAKE".equals(parts[1]) && !"AWAKE".equals(previous)) {
                count++;
            }
            previous = parts[1];
        }
        return count;
    }

    /**
     * The model suffix ("3", "3HR") in bold, appended after the product name.
     */
    public static Spanned getModelText(String model) {
        SpannableString text = new SpannableString(model);
        // The bold span covers the whole text.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * A unit text at half size, appended after a value.
     */
    public static Spanned formatUnit(String unit) {
        SpannableString text = new SpannableString(unit);
        // The span covers the whole unit text at half the size of the text around it.
        text.setSpan(new RelativeSizeSpan(0.5f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * The name a watch advertises in update (DFU) mode: "DFU_" + "38S" (HR model) or "28Z", then
     * the "#..." part of its normal name. "" when no watch name is known.
     */
    public static String getDfuName(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return "";
        }
        // Keeps everything from the first '#'. A name ending in "#AB12" gives "DFU_28Z#AB12"
        // unless it contains the HR model name.
        int hash = deviceName.indexOf('#');
        String suffix = hash >= 0 ? deviceName.substring(hash) : "";
        return "DFU_" + (deviceName.contains("TorroMex3 HR") ? "38S" : "28Z") + suffix;
    }

    /**
     * The terms of service (true) or the privacy policy (false).
     */
    public static String getAgreementUrl(boolean terms) {
        return terms ? "https://www.vendor.example/eu/en/terms-of-service" : "https://www.vendor.example/eu/en/privacy-policy";
    }

    /**
     * Kilometres with two decimals from metres.
     */
    public static String formatKm(int metres) {
        // 1234 metres give "1.23". Locale.US keeps the dot as the decimal separator in every
        // locale.
        return String.format(Locale.US, "%.2f", metres / 1000f);
    }

    /**
     * Miles with two decimals from metres.
     */
    public static String formatMiles(float metres) {
        // 1609.344 metres give "1.00".
        return String.format(Locale.US, "%.2f", metres / METRES_PER_MILE);
    }

    /**
     * Miles from metres, rounded to two decimals.
     */
    public static float roundUnit(float metres) {
        // 5000 metres are 3.1069 miles. Times 100 that rounds to 311, which gives 3.11.
        return Math.round(metres / METRES_PER_MILE * 100) / 100f;
    }

    /**
     * Metres from miles (a goal in miles as a progress maximum in metres).
     */
    public static int toMaxValue(float miles) {
        // 3.1 miles are 4988.97 metres, rounded to 4989.
        return (int) Math.round(miles * METRES_PER_MILE);
    }

    /**
     * Wheel index of the integer part of a height: unit 1 counts centimetres from 90, unit 0
     * feet from 3.
     */
    public static int getIntItem(int value, int unit) {
        // 170 cm gives index 80, and 5 ft gives index 2.
        return unit == 1 ? value - 90 : value - 3;
    }

    /**
     * Converts a height picker's index pair "int.dec" into the other unit's pair. Unit 1: the pair
     * is cm (index from 90 cm) and tenths, the result feet (index from 3 ft) and inches. Unit 0:
     * the reverse. The result is clamped to the wheels' ranges.
     */
    public static String convertHeight(String indexPair, int unit) {
        String[] parts = indexPair.split("\\.");
        int intIndex = Integer.parseInt(parts[0]);
        int decIndex = Integer.parseInt(parts[1]);
        if (unit == 1) {
            // Example: "80.0" is 170.0 cm, or 66.93 inches, which rounds to 67. That is 5 ft 7 in,
            // so the result is "2.7".
            float cm = 90 + intIndex + decIndex / 10f;
            int inches = Math.round(cm / 2.54f);
            // The feet index is kept to 0..4, that is 3 to 7 ft. Below that range the result is 3
            // ft 0 in, above it 7 ft 11 in.
            int feetIndex = Math.max(0, Math.min(4, inches / 12 - 3));
            int inch = inches / 12 - 3 == feetIndex ? inches % 12 : (feetIndex == 0 ? 0 : 11);
            return feetIndex + "." + inch;
        }
        // Reverse example: "2.7" is 67 inches, 170.18 cm, 1702 tenths, which gives "80.2".
        float cm = ((intIndex + 3) * 12 + decIndex) * 2.54f;
        int tenths = Math.round(cm * 10);
        // Tenths are clamped to 90.0 to 240.9 cm, the centimetre wheel's range.
        tenths = Math.max(900, Math.min(2409, tenths));
        return (tenths / 10 - 90) + "." + (tenths % 10);
    }

    /**
     * Pixels from scaled pixels.
     */
    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Pixels from density-independent pixels (system display metrics).
     */
    public static float dp(float dp) {
        // Uses the system display metrics, so it needs no context.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The low count bytes of value, least significant first (little-endian).
     */
    public static byte[] intToBytes(int value, int count) {
        byte[] bytes = new byte[count];
        // At most four bytes come from the int, and any further bytes stay zero.
        // intToBytes(0x1234, 3) gives 34 12 00.
        for (int i = 0; i < count && i < 4; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * The unsigned little-endian number in bytes from..to (both included).
     */
    public static long bytesToLong(byte[] bytes, int from, int to) {
        long value = 0;
        for (int i = to; i >= from; i--) {
            // Walks from the highest byte down, masking each byte so values above 0x7F are not
            // sign-extended. Bytes 34 12 from 0 to 1 give 0x1234, which is 4660.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * Hex dump of bytes, upper case, separated by spaces.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // Each byte is masked to 0..255, so 0xD2 prints as D2 and not as a negative number.
            // {6F, D2} gives "6F D2".
            builder.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Opens a link in the browser; nothing happens when no app can show it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A new task is needed when the context is not an activity, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.info(TAG, "no app opens " + url);
        }
    }

    /**
     * Whether this installation's version differs from the one stored at the last log-in, so
     * the rating prompt is armed again for a new version.
     */
    public static boolean isTrialActive() {
        Object stored = SpConfig.getValue("sp_last_software_version_code", 2);
        try {
            GlobalApp app = GlobalApp.getInstance();
            int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            // A missing stored value also counts as a new version. An error reading the package
            // info gives false.
            return stored == null || (Integer) stored != versionCode;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops stored download ranges that no longer fit the clock (reversed, or reaching past
     * today), so the days are fetched again.
     */
    public static void clearCache() {
        // Items 0, 1 and 2 are each passed to CloudSyncHelper.clearSyncDate.
        for (int item = 0; item <= 2; item++) {
            CloudSyncHelper.getInstance().clearSyncDate(item);
        }
    }

    /**
     * Forgets the firmware found for the previous watch after it is unbound.
     */
    public static void resetLocalCache() {
        // Also resets the picker flag and the debug log switch along with the cached watch
        // identity.
        DeviceHelper.pickerDirty = false;
        DeviceHelper.watchIdCache = "";
        DeviceHelper.deviceNameCache = "";
        DeviceHelper.deviceVersionCache = "";
        DeviceHelper.enableDebugLog = false;
    }

    /**
     * Resets the bind counters before a new bind attempt.
     */
    public static void resetBinding() {
        DeviceHelper.bondCount = 0;
        DeviceHelper.errorCount = 0;
    }

    /**
     * Removes the previous firmware image before a downloaded package is unpacked.
     */
    public static void prepareUnzip(String packagePath) {
        LogUtil.info(TAG, "unpack " + packagePath);
        // Only the image file in DeviceHelper is removed; packagePath is only logged.
        if (DeviceHelper.firmwareZipFile.exists()) {
            DeviceHelper.firmwareZipFile.delete();
        }
    }

    /**
     * Writes the first file entry of the zip package into target; a file that is no zip is
     * copied as it is.
     */
    public static void unzipFile(File zip, File target) {
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
            try {
                ZipEntry entry;
                // Directory entries are skipped. The first file entry is written to target and the
                // method returns, leaving any later entries unread.
                while ((entry = in.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        copy(in, target);
                        return;
                    }
                }
            } finally {
                in.close();
            }
            // Reached only when the stream yields no file entry, and then the source file is
            // copied whole.
            copyFile(zip.getAbsolutePath(), target.getAbsolutePath());
        } catch (IOException e) {
            LogUtil.info(TAG, "unpack failed: " + e);
            // On failure target is deleted, so no partly written output stays.
            target.delete();
        }
    }

    /**
     * Removes what a failed firmware download left in the files directory.
     */
    public static void cleanUp() {
        File[] files = DeviceHelper.internalFilesDir.listFiles();
        // Nothing is removed when the directory cannot be listed or no version is cached.
        if (files == null || TextUtils.isEmpty(DeviceHelper.deviceVersionCache)) {
            return;
        }
        for (File file : files) {
            // A file matches when the cached version text appears anywhere in its name.
            if (file.getName().contains(DeviceHelper.deviceVersionCache)) {
                file.delete();
            }
        }
    }

    /**
     * Whether a firmware image is ready for an update.
     */
    public static boolean isFirmwareDownloaded() {
        // An empty file counts as not downloaded.
        return DeviceHelper.firmwareZipFile.exists() && DeviceHelper.firmwareZipFile.length() > 0;
    }

    /**
     * Turns a photo upright by its EXIF orientation before it is shown.
     */
    public static void prepareFile(String path) {
        ImageOrientation.rotate(0, path, GlobalApp.getInstance());
    }

    /**
     * Copies a file; a failure is logged.
     */
    public static void copyFile(String from, String to) {
        try {
            InputStream in = new FileInputStream(from);
            try {
                copy(in, new File(to));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtil.info(TAG, "copy failed: " + e);
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Stops when read returns -1 at the end of input. The output is closed even when a
            // write fails.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Decodes a photo scaled down to at most 800 pixels on its longer side; null when it cannot
     * be read.
     */
    public static Bitmap decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample size until the longer side is at most 800. For 4000 by 3000 that
        // gives 2000, 1000, then 500 at sample 8.
        while (Math.max(options.outWidth, options.outHeight) / sample > 800) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Saves the avatar bitmap as the JPEG that is uploaded (DeviceHelper.tempPhotoPath).
     */
    public static void saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(DeviceHelper.tempPhotoPath);
            try {
                // JPEG at quality 90. The stream is closed even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogUtil.info(TAG, "save failed: " + e);
        }
    }

    /**
     * Shares a PNG of what the context's window shows (the context is MainActivity); false when
     * it could not.
     */
    public static boolean share(Context context) {
        // Any context that is not an activity returns false without trying.
        return context instanceof Activity && isShareAvailable((Activity) context);
    }

    /**
     * Draws the activity's content into a PNG and starts a share of it through a chooser; false
     * when nothing was drawn, the file was not saved or no app takes it.
     */
    public static boolean isShareAvailable(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content == null || content.getWidth() <= 0 || content.getHeight() <= 0) {
            return false;
        }
        File file = new File(activity.getCacheDir(), "share/screen.png");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        // The content URI goes through the FileProvider authority of the package name plus
        // ".share". It is built before the file is written, since it only names the file.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".share", file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checked before drawing, so no bitmap is made when no app takes the share.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        // Draws the view at its current size into an ARGB bitmap, which is recycled once written.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        boolean saved = false;
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogUtil.info(TAG, "share save failed: " + e);
        }
        bitmap.recycle();
        // The chooser starts only after compress reports success.
        if (!saved) {
            return false;
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.s_title_share)));
        return true;
    }

    /**
     * Whether this app may read notifications (it is one of the enabled notification listeners).
     */
    public static boolean isNotificationListenerEnabled() {
        GlobalApp app = GlobalApp.getInstance();
        String listeners = Settings.Secure.getString(app.getContentResolver(), "enabled_notification_listeners");
        // The setting is a list of listener component names, so the package name is looked for as
        // part of that text.
        return listeners != null && listeners.contains(app.getPackageName());
    }
}
