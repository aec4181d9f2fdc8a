/*
 * Tracks, for each data kind, the span of dates already downloaded from the cloud, and turns a
 * requested date into a download query. Each span is stored in SpConfig as "min,max" under a key
 * chosen by syncItem: 0 is sport, 2 is heart rate, and any other value is sleep. isDateSynced and
 * buildSyncQuery read the span, updateSyncDateRange widens it after a download, and clearSyncDate
 * wipes it when it is inconsistent. adjustDateByType turns a query's span token into a start date.
 * The same singleton also triggers pending uploads and builds the pairing JSON that
 * FirmwareUpdater sends.
 */
package cn.torromex.appscomm.pedometer.account;

import android.os.Build;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

    public class CloudSyncHelper {

        private static final Class logClass = CloudSyncHelper.class;
        private static CloudSyncHelper instance = new CloudSyncHelper();

        private CloudSyncHelper() {
        }

        public static CloudSyncHelper getInstance() {
            return instance;
        }

        /**
         * Returns true when dateStr lies inside the stored span, bounds included, or is today.
         * With no stored span it returns false, even for today. Dates are compared as strings, so
         * stored and queried dates need the same zero-padded format for string order to match
         * calendar order.
         */
        public boolean isDateSynced(String dateStr, int syncItem) {
            String spKey = syncItem == 0 ? "sport_download_date" : "sleep_download_date";
            if (syncItem == 2) {
                spKey = "heart_rate_download_date";
            }
            String storedRange = (String) SpConfig.getValue(spKey, 1);
            LogUtil.info(logClass, "记录的日期:" + storedRange + " 类型:" + spKey);
            if (!TextUtils.isEmpty(storedRange)) {
                // The stored value must have text after its comma; otherwise split drops the empty
                // tail and index 1 throws.
                String rangeMin = storedRange.split(",")[0];
                String rangeMax = storedRange.split(",")[1];
                if (rangeMin.compareTo(dateStr) <= 0 && rangeMax.compareTo(dateStr) >= 0) {
                    LogUtil.info(logClass, "记录日期位于期间...");
                    return true;
                }
                if (DateUtils.isToday(dateStr)) {
                    LogUtil.info(logClass, "记录的日期是今天...");
                    return true;
                }
            }
            return false;
        }

        // Clears the stored range when it is reversed or reaches past today
        public void clearSyncDate(int syncItem) {
            Calendar cal = Calendar.getInstance();
            // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH; months start at 0,
            // hence the +1.
            String todayStr = cal.get(1) + "-" + DateUtils.formatTwoDigits(cal.get(2) + 1) + "-" + DateUtils.formatTwoDigits(cal.get(5));
            String spKey = syncItem == 0 ? "sport_download_date" : "sleep_download_date";
            if (syncItem == 2) {
                spKey = "heart_rate_download_date";
            }
            String storedRange = (String) SpConfig.getValue(spKey, 1);
            if (!TextUtils.isEmpty(storedRange)) {
                String rangeStart = storedRange.split(",")[0];
                String rangeEnd = storedRange.split(",")[1];
                // A span is cleared when its start is after its end, or when either end lies after
                // today. The empty string then makes isDateSynced return false and buildSyncQuery
                // ask for /1y.
                boolean isInvalid = false;
                if (rangeStart.compareTo(rangeEnd) > 0) {
                    isInvalid = true;
                }
                if (rangeStart.compareTo(todayStr) > 0 || rangeEnd.compareTo(todayStr) > 0) {
                    isInvalid = true;
                }
                if (isInvalid) {
                    SpConfig.putValue(spKey, "");
                }
            }
        }

        // Returns "<dateType>&<date>" describing which span has to be downloaded
        public String buildSyncQuery(String dateStr, int syncItem, Class callerClass) {
            String dateType = "";
            String spKey = syncItem == 2 ? "heart_rate_download_date" :
                    (syncItem == 0 ? "sport_download_date" : "sleep_download_date");
            String storedRange = (String) SpConfig.getValue(spKey, 1);
            // With no stored span, the widest token /1y is used and dateStr is left unchanged.
            if (TextUtils.isEmpty(storedRange)) {
                dateType = "/1y";
            } else {
                String rangeMin = storedRange.split(",")[0];
                String rangeMax = storedRange.split(",")[1];
                LogUtil.info(callerClass, "最小日期:" + rangeMin + " 最大日期:" + rangeMax + " 查询的日期:" + dateStr);
                // A date before the stored span still asks for /1y, but anchored at the span's
                // start instead of at the requested date.
                if (rangeMin.compareTo(dateStr) > 0) {
                    LogUtil.info(callerClass, "今天小于最小日期,下载一年数据...");
                    dateType = "/1y";
                    dateStr = rangeMin;
                } else if (rangeMax.compareTo(dateStr) < 0) {
                    // After the span, the smallest token covering the gap from the span's end is
                    // chosen: a gap of 1 gives /1d, 5 gives /7d, 40 gives /3m (over 31, within 93)
                    // and 200 gives /1y.
                    int gap = DateUtils.daysBetween(rangeMax, dateStr);
                    dateType = gap == 1 ? "/1d" :
                            (gap <= 7 ? "/7d" :
                                    (gap <= 31 ? "/1m" :
                                            (gap <= 93 ? "/3m" :
                                                    (gap <= 186 ? "/6m" : "/1y"))));
                    LogUtil.info(callerClass, "下载" + rangeMax + " ~ " + dateStr + " 这段时间的数据...(dateType : " + dateType + " 两个日期相隔日数 : " + gap + "日)");
                } else {
                    dateType = "/1d";
                    LogUtil.info(callerClass, "下载今天的数据...");
                }
            }
            // Callers must split the result on "&"; for example, a gap of 5 yields "/7d&" followed
            // by dateStr.
            return dateType + "&" + dateStr;
        }

        /**
         * Moves dateStr back by the days a token covers: 7, 31, 93, 186 or 366, and none for /1d.
         * Any other token yields an empty string, and a null token throws in the switch.
         */
        public String adjustDateByType(String dateType, String dateStr) {
            switch (dateType) {
                case "/1d":
                    break;
                case "/7d":
                    dateStr = DateUtils.addDays(dateStr, -7);
                    break;
                case "/1m":
                    dateStr = DateUtils.addDays(dateStr, -31);
                    break;
                case "/3m":
                    dateStr = DateUtils.addDays(dateStr, -93);
                    break;
                case "/6m":
                    dateStr = DateUtils.addDays(dateStr, -186);
                    break;
                case "/1y":
                    dateStr = DateUtils.addDays(dateStr, -366);
                    break;
                default:
                    dateStr = "";
            }
            return dateStr;
        }

        // Widens the stored range so that it also covers the given one
        public void updateSyncDateRange(String rangeMin, String rangeMax, int syncItem, String logTag) {
            String spKey = syncItem == 0 ? "sport_download_date" : "sleep_download_date";
            if (syncItem == 2) {
                spKey = "heart_rate_download_date";
            }
            String storedRange = (String) SpConfig.getValue(spKey, 1);
            if (!TextUtils.isEmpty(storedRange)) {
                String existingMin = storedRange.split(",")[0];
                String existingMax = storedRange.split(",")[1];
                if (!TextUtils.isEmpty(existingMin) && rangeMin.compareTo(existingMin) > 0) {
                    rangeMin = existingMin;
                }
                if (!TextUtils.isEmpty(existingMax) && rangeMax.compareTo(existingMax) < 0) {
                    rangeMax = existingMax;
                }
            }
            SpConfig.putValue(spKey, rangeMin + "," + rangeMax);
            LogUtil.info(logTag, "最后标志(" + rangeMin + " ~ " + rangeMax + ")");
        }

        /**
         * Does nothing when offline; otherwise asks the data, sleep and heart-rate managers, in
         * that order, to upload what they hold.
         */
        public void uploadPendingData() {
            if (HttpRequestManager.getInstance().isNetworkAvailable()) {
                DataSyncManager.getInstance().uploadPending();
                SleepSyncManager.getInstance().uploadPendingSleep();
                HeartRateSyncManager.getInstance().uploadHeartRates();
            }
        }

        /**
         * Missing settings become empty strings, so every key is always present, and the MAC is
         * sent under "sim". With standalone true the new object is returned and parentJson is
         * ignored, so null is allowed there. Otherwise the object is stored under "info" in
         * parentJson, which is then returned.
         */
        public JSONObject buildPairingInfo(JSONObject parentJson, boolean standalone) throws JSONException {
            String watchId = (String) SpConfig.getValue("watch_ID", 1);
            String deviceType = (String) SpConfig.getValue("device_type", 1);
            String macAddr = (String) SpConfig.getValue("mac", 1);
            String deviceName = (String) SpConfig.getValue("device_name", 1);
            String deviceVersion = (String) SpConfig.getValue("device_version", 1);
            watchId = TextUtils.isEmpty(watchId) ? "" : watchId;
            deviceType = TextUtils.isEmpty(deviceType) ? "" : deviceType;
            macAddr = TextUtils.isEmpty(macAddr) ? "" : macAddr;
            deviceName = TextUtils.isEmpty(deviceName) ? "" : deviceName;
            deviceVersion = TextUtils.isEmpty(deviceVersion) ? "" : deviceVersion;
            String appName = GlobalApp.getInstance().getString(R.string.app_name);
            String appVersion = "1.4.6";
            String deviceModel = Build.MODEL;
            String osVersion = Build.VERSION.RELEASE;
            JSONObject deviceJson = new JSONObject()
                    .put("id", watchId)
                    .put("model", deviceType)
                    .put("sim", macAddr)
                    .put("firmwareName", deviceName)
                    .put("firmwareVersion", deviceVersion);
            JSONObject appJson = new JSONObject()
                    .put("appVersion", appVersion)
                    .put("appName", appName)
                    .put("model", deviceModel)
                    .put("osVersion", osVersion);
            JSONObject pairingJson = new JSONObject()
                    .put("device", deviceJson)
                    .put("app", appJson);
            return standalone ? pairingJson : parentJson.put("info", pairingJson);
        }
    }
