/*
 * Static helpers and shared state for the pedometer app. It reads the bound watch's ID, name, type
 * and version from SpConfig, checks bluetooth and location availability, and navigates to the bind
 * screen or shows a prompt when they are missing. It also fills option arrays for picker views and
 * compares version strings. Most fields are mutable statics shared by every caller, and several
 * are computed when the class loads, so GlobalApp must already exist by then. checkGpsEnabled with
 * enableCheck needs currentUI set to a UI whose context is an Activity.
 */
package cn.torromex.appscomm.pedometer.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingCameraBackUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingCameraFrontUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingConnBindUnbindUI;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class DeviceHelper {
    private static final Class logTag = DeviceHelper.class;
    public static int scanCount = 0;
    public static int connectCount = 0;
    public static int bondCount = 0;
    public static int errorCount = 0;
    public static boolean enableDebugLog = false;
    public static boolean ready = false;
    public static BaseUI currentUI;
    public static String tempPhotoPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/temp.jpg";
    public static SettingCameraFrontUI cameraFrontUI;
    public static SettingCameraBackUI cameraBackUI;
    public static File externalStorageDir = Environment.getExternalStorageDirectory();
    public static File internalFilesDir = GlobalApp.getInstance().getFilesDir();
    public static File firmwareZipFile = new File(GlobalApp.getInstance().getFilesDir(),
            "application.zip");
    public static int pendingCount;
    public static String currentDeviceName;
    public static String selectDeviceType;
    public static boolean gpsPromptShown;
    public static boolean bluetoothPromptShown;

    public static String[] genderOptions; // 性别
    public static String[] yearOptions;
    public static String[] dayOptions;
    public static String[] shortMonthOptions;
    public static String[] fullMonthOptions;
    public static String[] heightCmOptions; // 单位cm
    public static String[] heightFeetOptions; // 单位ft
    public static String[] tenthsOptions; // 0.0,0.1,0.2,...,0.9
    public static String[] inchOptions; // 单位inch
    public static String[] heightUnitOptions; // 单位前缀数组
    public static String[] weightKgOptions; // 单位kg
    public static String[] weightLbsOptions; // 单位lbs
    public static String[] fractionOptions;
    public static String[] weightUnitOptions;
    public static String[] localeSortedKeys;
    public static String[] localeSortedValues;
    public static String[] intervalOptions;
    public static String[] ageOptions;
    public static String[] heightOptions;
    public static String[] durationOptions;
    public static String[] sleepDayOptions;

    public static String deviceVersionCache;
    public static String deviceNameCache;
    public static int lastPosition = 0;
    public static int lastSelection = 0;

    public static String watchIdCache;
    /**
     * Computed at class load, when deviceType is still null, so loadDeviceType reads the stored
     * type from SpConfig and yields "" if nothing is stored.
     */
    public static String deviceType = DeviceHelper.loadDeviceType();
    /**
     * Cleared at the end of initPickerOptions.
     */
    public static boolean pickerDirty;
    /**
     * One-shot flag: the next isTorroMex3HR call returns false and resets it.
     */
    public static boolean skipNextCheck = false;
    /**
     * Captured once at class load, so a locale change later does not affect the month arrays in
     * initPickerOptions. The country list there calls getLanguage again instead.
     */
    public static String language = DeviceHelper.getLanguage();

    /**
     * Maps the selected type, or else the stored type, to 1 for either TorroMex3 model, 2 for TorroMex2
     * and -1 when empty or unknown.
     */
    public static int getDeviceTypeCode() {
        LogUtil.info(logTag, "deviceType : " + deviceType + " selectDeviceType : " + selectDeviceType);

        // Each call reloads the stored type and overwrites the cached deviceType, but a non-empty
        // selectDeviceType still takes precedence over it.
        deviceType = (String) SpConfig.getValue("device_type", 1);

        // This guard is needed because a switch on a null String throws NullPointerException.
        // Empty and null both map to -1.
        if (TextUtils.isEmpty(TextUtils.isEmpty(selectDeviceType) ? deviceType : selectDeviceType)) return -1;

        switch (TextUtils.isEmpty(selectDeviceType) ? deviceType : selectDeviceType) {
            case "TorroMex3 HR":
            case "TorroMex3":
                return 1;
            case "TorroMex2":
                return 2;
        }

        return -1;
    }

    /**
     * When skipNextCheck is set, exactly one call returns false and clears the flag, without
     * looking at the stored name.
     */
    public static boolean isTorroMex3HR() {
        if (skipNextCheck) {
            skipNextCheck = false;
            return false;
        }

        String deviceName = (String) SpConfig.getValue("device_name", 1);
        // True if the stored device name contains "TorroMex3 HR" or the selected type equals it
        // exactly.
        return (!TextUtils.isEmpty(deviceName) && deviceName.contains
                ("TorroMex3 HR")) || (!TextUtils.isEmpty(selectDeviceType) &&
                selectDeviceType.equals("TorroMex3 HR"));
    }

    /**
     * Loads from SpConfig only while the cached value is null or empty, and turns a missing stored
     * value into "". Because of that, an empty result is looked up again on the next call.
     */
    public static String loadDeviceType() {
        if (TextUtils.isEmpty(deviceType)) {
            deviceType = (String) SpConfig.getValue("device_type", 1);
            if (deviceType == null)
                deviceType = "";
        }
        return deviceType;
    }

    /**
     * 检查设备是否已绑定
     *
     * @param enableCheck 如果未绑定设备，是否跳转到绑定UI
     */
    public static boolean isDeviceBound(boolean enableCheck) {
        String watchId = (String) SpConfig.getValue("watch_ID", 1);
        String deviceName = (String) SpConfig.getValue("device_name", 1);
        // Bound means both the stored watch ID and the device name are non-empty; if either one is
        // missing, the phone counts as unbound.
        if (TextUtils.isEmpty(watchId) || TextUtils.isEmpty(deviceName)) { // 手机未绑定
            if (enableCheck) {
                UiManager.getInstance().navigateTo(SettingConnBindUnbindUI.class);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 在Bugly中设置用户数据——设备名称、设备ID、设备固件版本信息
     */
    public static void reportDeviceInfo() {
        String watchId = (String) SpConfig.getValue("watch_ID", 1);
        String deviceName = (String) SpConfig.getValue("device_name", 1);
        String deviceVersion = (String) SpConfig.getValue("device_version", 1);
        // Empty or missing values become the literal "null" so the report string always carries
        // all three fields.
        watchId = TextUtils.isEmpty(watchId) ? "null" : watchId;
        deviceName = TextUtils.isEmpty(deviceName) ? "null" : deviceName;
        deviceVersion = TextUtils.isEmpty(deviceVersion) ? "null" : deviceVersion;
        // Sets a single user-data entry under key DeviceInfo, shaped like "DeviceName : <name> &
        // WatchID : <id> & DeviceVersion : null" when no version is stored.
        CrashReport.putUserData(GlobalApp.getInstance(), "DeviceInfo",
                "DeviceName : " + deviceName + " & WatchID : " + watchId +
                        " & DeviceVersion : " + deviceVersion);
    }

    public static boolean checkBluetoothReady(Context context, boolean enableCheck) {
        String watchId = (String) SpConfig.getValue("watch_ID", 1);
        // With enableCheck false, a missing watch ID is not checked and the method goes straight
        // on to the adapter checks.
        if (TextUtils.isEmpty(watchId) && enableCheck) {
            UiManager.getInstance().navigateTo(SettingConnBindUnbindUI.class);
            return false;
        }

        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).
                getAdapter();
        // A null adapter means the phone has no bluetooth, so only a toast is shown.
        if (bluetoothAdapter == null) {
            Toast.makeText(context, R.string.s_public_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }
        // If bluetooth is off, the method asks the system to turn it on and returns false at once
        // without waiting for the user's answer, so the caller has to check again later.
        if (!bluetoothAdapter.isEnabled()) {
            try {
                context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (Exception e) {

            }
            return false;
        }
        return true;
    }

    /**
     * 判断设备是否已打开蓝牙
     */
    public static boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) GlobalApp.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A phone with no bluetooth adapter is reported the same as one with bluetooth turned off.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            LogUtil.info(logTag, "蓝牙没有打开...!!!");
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查设备是否开启GPS，如果没有打开则弹出设置提示框
     */
    public static boolean checkGpsEnabled(boolean enableCheck) {
        // Below API 23 no location check is made and true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            LogUtil.info(logTag, "手机Android系统是6.0或以上的，需要检查GPS...");
            LocationManager locationManager = (LocationManager) GlobalApp.getInstance().
                    getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gpsProviderFlag = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkProviderFlag = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            LogUtil.info(logTag, "gpsProviderFlag : " + gpsProviderFlag + " networkProviderFlag : " + networkProviderFlag);
            // Location counts as on if either the GPS provider or the network provider is enabled;
            // only both off fails.
            if (!gpsProviderFlag && !networkProviderFlag) {
                LogUtil.info(logTag, "GPS没有打开");
                if (enableCheck) {
                    // Posting through runOnUiThread makes the dialog appear on the main thread
                    // whichever thread calls this method.
                    Activity activity = (Activity) DeviceHelper.currentUI.getContext();
                    if (activity != null) {
                        activity.runOnUiThread(new GpsSettingsPrompt(activity));
                    }
                }
                // Returns false whether or not a prompt was shown.
                return false;
            }
        }
        return true;
    }

    /**
     * Returns only the language part of the current configuration locale, e.g. "zh" for a zh_CN
     * locale.
     */
    static String getLanguage() {
        Resources resources = GlobalApp.getInstance().getResources();
        Configuration configuration = resources.getConfiguration();
        String language = configuration.locale.getLanguage();
        String country = configuration.locale.getCountry().toLowerCase();
        return language;
    }

    /** 设置PickerView的最初数值范围 */
    public static void initPickerOptions() {
        // Each block below runs only while its array is null, so repeated calls keep the arrays
        // that already exist.
        if (genderOptions == null) {
            genderOptions = new String[2];
            genderOptions[0] = GlobalApp.getInstance().getString(R.string.s_setting_my_profile_male);
            genderOptions[1] = GlobalApp.getInstance().getString(R.string.s_setting_my_profile_female);
        }
        if (yearOptions == null) {
            // With current year Y the length is Y - 1899, so entries run from "1900" to "Y"
            // inclusive.
            yearOptions = new String[Calendar.getInstance().get(Calendar.YEAR) - 1899];
            for (int i = 0; i < yearOptions.length; i++) {
                yearOptions[i] = "" + (i + 1900);
            }
        }
        if (shortMonthOptions == null) {
            // English and French get localized month names; every other language gets plain
            // numbers "1" to "12" for both the short and full arrays.
            if (language.equals("en") || language.equals("fr")) {
                shortMonthOptions = new String[12];
                shortMonthOptions[0] = GlobalApp.getInstance().getString(R.string.s_public_short_month_Jan);
                shortMonthOptions[1] = GlobalApp.getInstance().getString(R.string.s_public_short_month_Feb);
                shortMonthOptions[2] = GlobalApp.getInstance().getString(R.string.s_public_short_month_Mar);
                shortMonthOptions[3] = GlobalApp.getInstance().getString(R.string.s_public_short_month_Apr);
                shortMonthOptions[4] = GlobalApp.getInstance().getString(R.string.s_public_short_month_May);
                shortMonthOptions[5] = GlobalApp.getInstance().getString(R.string.s_public_short_month_Jun);
                shortMonthOptions[6] = GlobalApp.getInstance().getString(R.string.s_public_short_month_Jul);
                shortMonthOptions[7] = GlobalApp.getInstance().getString(R.string.s_public_short_month_Aug);
                shortMonthOptions[8] = GlobalApp.getInstance().getString(R.string.s_public_short_month_Sep);
                shortMonthOptions[9] = GlobalApp.getInstance().getString(R.string.s_public_short_month_Oct);
                shortMonthOptions[10] = GlobalApp.getInstance().getString(R.string.s_public_short_month_Nov);
                shortMonthOptions[11] = GlobalApp.getInstance().getString(R.string.s_public_short_month_Dec);
                fullMonthOptions = new String[12];
                fullMonthOptions[0] = GlobalApp.getInstance().getString(R.string.s_public_full_month_January);
                fullMonthOptions[1] = GlobalApp.getInstance().getString(R.string.s_public_full_month_February);
                fullMonthOptions[2] = GlobalApp.getInstance().getString(R.string.s_public_full_month_March);
                fullMonthOptions[3] = GlobalApp.getInstance().getString(R.string.s_public_full_month_April);
                fullMonthOptions[4] = GlobalApp.getInstance().getString(R.string.s_public_full_month_May);
                fullMonthOptions[5] = GlobalApp.getInstance().getString(R.string.s_public_full_month_June);
                fullMonthOptions[6] = GlobalApp.getInstance().getString(R.string.s_public_full_month_July);
                fullMonthOptions[7] = GlobalApp.getInstance().getString(R.string.s_public_full_month_August);
                fullMonthOptions[8] = GlobalApp.getInstance().getString(R.string.s_public_full_month_September);
                fullMonthOptions[9] = GlobalApp.getInstance().getString(R.string.s_public_full_month_October);
                fullMonthOptions[10] = GlobalApp.getInstance().getString(R.string.s_public_full_month_November);
                fullMonthOptions[11] = GlobalApp.getInstance().getString(R.string.s_public_full_month_December);
            } else {
                shortMonthOptions = new String[12];
                fullMonthOptions = new String[12];
                for (int i = 0; i < 12; i++) {
                    shortMonthOptions[i] = "" + (i + 1);
                    fullMonthOptions[i] = "" + (i + 1);
                }
            }
        }
        if (dayOptions == null) {
            // Always 31 entries, whatever the month.
            dayOptions = new String[31];
            for (int i = 0; i < dayOptions.length; i++) {
                dayOptions[i] = "" + (i + 1);
            }
        }
        if (heightCmOptions == null) {
            // 151 entries, from "90" to "240" cm.
            heightCmOptions = new String[151];
            for (int i = 0; i < heightCmOptions.length; i++) {
                heightCmOptions[i] = "" + (i + 90);
            }
        }
        if (heightFeetOptions == null) {
            // Five entries, from "3'" to "7'".
            heightFeetOptions = new String[5];
            for (int i = 0; i < heightFeetOptions.length; i++) {
                heightFeetOptions[i] = (i + 3) + "'";
            }
        }
        if (tenthsOptions == null) {
            tenthsOptions = new String[]{".0", ".1", ".2", ".3", ".4", ".5", ".6", ".7", ".8", ".9"};
        }
        if (inchOptions == null) {
            inchOptions = new String[]{"0\"", "1\"", "2\"", "3\"", "4\"", "5\"", "6\"", "7\"",
                    "8\"", "9\"", "10\"", "11\""};
        }
        if (heightUnitOptions == null) {
            heightUnitOptions = new String[2];
            heightUnitOptions[0] = GlobalApp.getInstance().getString(R.string.s_setting_my_profile_unit_ft_in);
            heightUnitOptions[1] = GlobalApp.getInstance().getString(R.string.s_setting_my_profile_unit_cm);
        }
        if (weightLbsOptions == null) {
            // 930 entries, from "70" to "999" lbs.
            weightLbsOptions = new String[930];
            for (int i = 0; i < weightLbsOptions.length; i++) {
                weightLbsOptions[i] = "" + (i + 70);
            }
        }
        if (weightKgOptions == null) {
            // 371 entries, from "30" to "400" kg.
            weightKgOptions = new String[371];
            for (int i = 0; i < weightKgOptions.length; i++) {
                weightKgOptions[i] = "" + (i + 30);
            }
        }
        if (fractionOptions == null) {
            // Assigned the same array object as tenthsOptions, so a change to one shows in the
            // other.
            fractionOptions = tenthsOptions;
        }
        if (weightUnitOptions == null) {
            weightUnitOptions = new String[2];
            weightUnitOptions[0] = GlobalApp.getInstance().getString(R.string.s_setting_my_profile_unit_lbs);
            weightUnitOptions[1] = GlobalApp.getInstance().getString(R.string.s_setting_my_profile_unit_kg);
        }
        if (localeSortedKeys == null) {
            // For zh the TreeMap is swapped for a LinkedHashMap, which keeps the source order.
            // Every other language is sorted with FrenchAwareComparator.
            Comparator<String> comparator = new FrenchAwareComparator();
            Map<String, String> map = new TreeMap<>(comparator);
            // Calls getLanguage afresh rather than using the cached language field.
            switch (getLanguage()) {
                case "zh":
                    localeSortedKeys = CountryNames.chineseNames;
                    map = new LinkedHashMap<>();
                    break;
                case "fr":
                    localeSortedKeys = CountryNames.frenchNames;
                    break;
                case "ko":
                    localeSortedKeys = CountryNames.koreanNames;
                    break;
                default:
                    localeSortedKeys = CountryNames.englishNames;
                    break;
            }
            localeSortedValues = new String[localeSortedKeys.length];
            // Each name is paired with the country code at the same index, so the name arrays and
            // countryCodes must line up index by index.
            for (int i = 0; i < localeSortedKeys.length; i++) {
                map.put(localeSortedKeys[i], CountryNames.countryCodes[i]);
            }
            // Keys and values come from the same map, so both arrays iterate in the same order and
            // stay paired by index.
            localeSortedKeys = map.keySet().toArray(localeSortedKeys);
            localeSortedValues = map.values().toArray(localeSortedValues);
        }
        if (intervalOptions == null) {
            intervalOptions = new String[]{"5", "15", "30", "45", "60"};
        }
        if (ageOptions == null) {
            // 190 entries, from "30" to "219".
            ageOptions = new String[190];
            for (int i = 0; i < ageOptions.length; i++) {
                ageOptions[i] = "" + (i + 30);
            }
        }
        if (heightOptions == null) {
            // 190 entries, from "31" to "220".
            heightOptions = new String[190];
            for (int i = 0; i < heightOptions.length; i++) {
                heightOptions[i] = "" + (i + 31);
            }
        }
        if (durationOptions == null) {
            // Sixteen steps of 15, from "15" to "240".
            durationOptions = new String[16];
            for (int i = 0; i < durationOptions.length; i++) {
                durationOptions[i] = "" + (15 + i * 15);
            }
        }
        if (sleepDayOptions == null) {
            sleepDayOptions = new String[2];
            sleepDayOptions[0] = GlobalApp.getInstance().getString(R.string.s_activity_detail_add_sleep_yesterday);
            sleepDayOptions[1] = GlobalApp.getInstance().getString(R.string.s_activity_detail_add_sleep_today);
        }
        // Cleared only after every array has been filled.
        pickerDirty = false;
    }

    /** 若字符串以指定前缀开头，则用替换串代替其第一个字符 */
    static String replacePrefix(String str, String prefix, String replacement) {
        return str.startsWith(prefix) ? replacement + str.substring(1) : str;
    }

    /** 按数字逐段比较版本号(如 "1.10" 比 "1.9" 新), 返回值同 compareTo */
    public static int compareVersion(String a, String b) {
        // Splits on runs of non-digits, so "v1.10" gives ["", "1", "10"]; a leading empty segment
        // compares equal to another empty one.
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Leading zeros are stripped so "01" equals "1". A missing segment counts as "", which
            // also equals a zero segment, so "1" and "1.0" compare as 0.
            String p = i < x.length ? x[i].replaceFirst("^0+", "") : "";
            String q = i < y.length ? y[i].replaceFirst("^0+", "") : "";
            // A longer digit string is the bigger number without parsing it, so very long segments
            // cannot overflow. For "1.10" against "1.9", the segments "10" and "9" return 1. The
            // sign carries the meaning, not the size.
            if (p.length() != q.length()) {
                return p.length() - q.length();
            }
            // At equal length, lexicographic order of the digits is the same as numeric order.
            int c = p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
