/*
 * Keeps heart-rate data in step with the server through a single shared instance. loadDateRange
 * gets the date type and range from CloudSyncHelper and calls startSync, which requests today's
 * daily average rates. fetchMinuteRatesAll requests minute-level rates for each date in
 * pendingDates. The callback classes handed to HttpRequestManager share the lists, range and
 * counters held here. uploadHeartRates sends stored rows not yet submitted and then marks them.
 */
package cn.torromex.appscomm.pedometer.account;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.database.HeartRateDao;
import cn.torromex.appscomm.pedometer.model.HeartRateData;

public class HeartRateSyncManager {
    final static Class TAG = HeartRateSyncManager.class;
    private static HeartRateSyncManager INSTANCE = new HeartRateSyncManager();
    private String dateType;
    String maxDate;
    String minDate;
    List<HeartRateData> samples = new ArrayList();
    List<HeartRateData> pendingSamples = new ArrayList();
    List<String> pendingDates = new ArrayList();
    HeartRateDao sampleStore = HeartRateDao.getInstance();
    /**
     * Guards startSync, so a second call does nothing until stopSync clears this flag.
     */
    boolean syncing = false;
    int retryCount = 0;
    long syncStartTime = 0;
    Runnable stopTask = new MonthHeartRateSaveTask(this);
    Runnable timeoutTask = new HeartRateDetailSaveTask(this);

    private HeartRateSyncManager() {
    }

    public static HeartRateSyncManager getInstance() {
        return INSTANCE;
    }

    public void stopSync() {
        this.syncing = false;
    }

    public void loadDateRange(String strDateType) {
        CloudSyncHelper.getInstance().clearSyncDate(2);
        this.retryCount = 0;
        String strDateList = CloudSyncHelper.getInstance().buildSyncQuery(strDateType, 2, TAG);
        // The result of buildSyncQuery is split on "&": the first field is the date type and the
        // second is the newest date. For "T&D" these are "T" and "D". The oldest date is then
        // derived from both values.
        this.dateType = strDateList.split("&")[0];
        this.maxDate = strDateList.split("&")[1];
        this.minDate = CloudSyncHelper.getInstance().adjustDateByType(this.dateType, this.maxDate);
        LogUtil.info(TAG, "最小日期:" + this.minDate + " 最大日期:" + this.maxDate + " 日期类型:" + this.dateType);
        startSync();
    }

    final void startSync() {
        // Nothing happens while a sync is running or when no network is available, and in those
        // cases the lists keep their contents.
        if (!this.syncing && HttpRequestManager.getInstance().isNetworkAvailable()) {
            this.syncing = true;
            this.syncStartTime = System.currentTimeMillis();
            this.samples.clear();
            this.pendingSamples.clear();
            Calendar calendar = Calendar.getInstance();
            // Calendar fields 1, 2 and 5 are YEAR, the zero-based MONTH and DAY_OF_MONTH. That is
            // why 1 is added to the month before formatting; month index 0 becomes 1.
            int year = calendar.get(1);
            String month = DateUtils.formatTwoDigits(calendar.get(2) + 1);
            requestDailyActivities("AVGRATE/", year + "-" + month + "-" + DateUtils.formatTwoDigits(calendar.get(5)), this.dateType);
        }
    }

    public void requestDailyActivities(String strType, String strDate, String strDateType) {
        HttpRequestManager.getInstance().sendRequest("https://prod-api.example/v1/data/tracking/activities/daily/" + strType + strDate + strDateType, null, "GET", 101, new MonthHeartRateCallback(this));
    }

    final void fetchMinuteRatesAll() {
        if (this.pendingDates.size() > 0) {
            // Requests are issued from a copy of pendingDates, so the loop is unaffected if the
            // list changes while they are being sent. pendingSamples is emptied first so the day
            // callbacks fill it afresh.
            String[] strPendingDates = new String[this.pendingDates.size()];
            strPendingDates = this.pendingDates.toArray(strPendingDates);
            this.pendingSamples.clear();
            for (String str : strPendingDates) {
                requestMinuteRates(str);
            }
        }
    }

    final void requestMinuteRates(String date) {
        HttpRequestManager.getInstance().sendRequest("https://prod-api.example/v1/data/tracking/activities/minute/AVGRATE/" + date, null, "GET", 101, new DayHeartRateCallback(this, date));
    }

    public void uploadHeartRates() {
        List<HeartRateData> pendingSamples = this.sampleStore.queryPendingSubmit();
        if (pendingSamples != null && pendingSamples.size() > 0) {
            try {
                JSONObject objectData = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                String strPendingDates = "";
                for (int n = 0; n < pendingSamples.size(); n++) {
                    HeartRateData twoDayHeartRate = pendingSamples.get(n);
                    // submitDetail holds comma-separated "slot&rate" pairs, so "12&75,13&80"
                    // produces two values.
                    String[] strDetail = twoDayHeartRate.submitDetail.split(",");
                    // Collects every date followed by a comma, for example "d1,d2,", and hands the
                    // result to the upload callback.
                    strPendingDates = strPendingDates + twoDayHeartRate.date + ",";
                    for (String submitDetail : strDetail) {
                        JSONObject json = new JSONObject();
                        int slot = Integer.parseInt(submitDetail.split("&")[0]);
                        int rate = Integer.parseInt(submitDetail.split("&")[1]);
                        // Each slot is five minutes past the date's parsed start. Slot 12 adds 12
                        // × 300,000 ms = 3,600,000 ms, which is one hour. The same time is used
                        // for both beginTime and endTime.
                        String dateEnd = DateUtils.formatDate(DateUtils.parseDate(twoDayHeartRate.date, 2) + slot * 5 * 60 * 1000L, true);
                        json.put("beginTime", dateEnd);
                        json.put("endTime", dateEnd);
                        json.put("avgRate", rate);
                        jsonArray.put(json);
                    }
                }
                objectData.put("values", jsonArray);
                CloudSyncHelper.getInstance().buildPairingInfo(objectData, false);
                LogUtil.info(TAG, "上传心率json : " + objectData.toString());
                postHeartRates(objectData, strPendingDates, pendingSamples);
                // Rows are marked once the POST is handed to HttpRequestManager.
                // HeartRateUploadCallback receives the same list and date string.
                this.sampleStore.markSubmitted(pendingSamples);
            } catch (JSONException e) {
                LogUtil.info(TAG, "上传心率异常:" + e.toString());
            }
        }
    }

    private void postHeartRates(JSONObject objectData, String strPendingDates, List<HeartRateData> pendingSamples) {
        HttpRequestManager.getInstance().sendRequest("https://prod-api.example/v1/data/tracking/activities", objectData, "POST", 101, new HeartRateUploadCallback(this, strPendingDates, pendingSamples));
    }
}
