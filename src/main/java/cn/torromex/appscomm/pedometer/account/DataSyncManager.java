/*
 * Syncs activity data (steps, distance, calories) between the cloud and local storage, and uploads
 * locally cached records. startSync gets a "dateType&maxDate" query from CloudSyncHelper and
 * derives minDate. startDownload then resets state and requests a week/month summary, which
 * WeekSummaryCallback parses into weekRecords. WeekSaveTask stores those records and requests
 * hourly ranges for three data types, which HourlyCallback merges into dayRecords. Once all three
 * done flags are set, DaySaveTask stores the day records and clears downloading. The singleton's
 * package-private fields are the state shared by these callbacks and tasks, and downloading keeps
 * two syncs from overlapping.
 */
package cn.torromex.appscomm.pedometer.account;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.database.SportCacheDao;
import cn.torromex.appscomm.pedometer.database.SportRecordStore;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.model.SportRecord;
import cn.torromex.appscomm.pedometer.net.SportData;

public class DataSyncManager {

    /**
     * Used as the log tag; its simple name is also passed to updateSyncDateRange when a sync ends.
     */
    static final Class TAG = DataSyncManager.class;

    /**
     * Eager singleton; every callback and task is built with this instance as owner and reads and
     * writes its fields directly.
     */
    private static DataSyncManager INSTANCE = new DataSyncManager();

    // Min and max dates of the synchronization range.
    String maxDate;

    /**
     * The callbacks can lower this to the earliest returned date; downloadHourlyRange replaces it
     * when it does not look like a ten-character date beginning with "20".
     */
    String minDate;

    /**
     * First part of the sync query; it is appended straight after maxDate in the summary request
     * path.
     */
    private String dateType;

    // Weekly records downloaded from the cloud, keyed by date.
    Map<String, SportRecord> weekRecords = new TreeMap<>(KEY_COMPARATOR);

    // Daily records downloaded from the cloud, keyed by date.
    Map<String, SportRecord> dayRecords = new TreeMap<>(KEY_COMPARATOR);

    // Dates that already have week records stored locally.
    List<String> storedDays = new ArrayList<>();

    /**
     * HourlyCallback sets one of these three flags per successful response, and only when all
     * three are true does it start saveDayTask; WeekSaveTask and DaySaveTask reset them before
     * requesting again.
     */
    boolean stepsDone = false;

    boolean distanceDone = false;

    boolean caloriesDone = false;

    /**
     * Set in startDownload, cleared when a sync ends (empty summary, non-zero status, summary
     * parse failure, DaySaveTask success) or by clearDownloading; while true, startSync and
     * startDownload return at once.
     */
    boolean downloading = false;

    /**
     * Only feeds the elapsed-time log lines; several steps reset it, so each log line times just
     * the step since the last reset.
     */
    long syncStartTime = 0;

    /**
     * Both tasks are started on fresh threads by the callbacks, and each instance is reused across
     * syncs.
     */
    Runnable saveWeekTask = new WeekSaveTask(this);

    Runnable saveDayTask = new DaySaveTask(this);

    public static DataSyncManager getInstance() {
        return INSTANCE;
    }

    private DataSyncManager() { }

    /**
     * Lets callers release the guard so a later startSync can run.
     */
    public void clearDownloading() {
        this.downloading = false;
    }

    /**
     * Start downloading cloud data for the date range derived from the given date.
     *
     * @param queryDate date the query is built from
     */
    public void startSync(String queryDate) {
        // Returns before the date range is touched, so a running sync keeps its own minDate and
        // maxDate.
        if (downloading) {
            return;
        }
        // The same type 0 is later passed to updateSyncDateRange by the tasks and callbacks when
        // the sync ends.
        int type = 0;

        CloudSyncHelper.getInstance().clearSyncDate(type);

        String query = CloudSyncHelper.getInstance().buildSyncQuery(queryDate, type, TAG);
        // The query must hold at least two "&"-separated parts; without a second part, the next
        // line throws ArrayIndexOutOfBoundsException.
        this.dateType = query.split("&")[0];
        this.maxDate = query.split("&")[1];
        this.minDate = CloudSyncHelper.getInstance().adjustDateByType(this.dateType, this.maxDate);

        LogUtil.info(TAG, "---最小日期:" + this.minDate + " 最大日期:" + this.maxDate + " 日期类型:" + this.dateType);

        startDownload();
    }

    /**
     * Start downloading week data if there is no other download in progress and the network is available.
     */
    private void startDownload() {
        LogUtil.info(TAG, "isDownloadFlag : " + this.downloading);
        // Checked again here because startDownload can be reached only after startSync's own check
        // has passed, and the network may be down.
        if(downloading || !HttpRequestManager.getInstance().isNetworkAvailable()){
            LogUtil.info(TAG,"后台(有运动数据在下载或网络没连上,这里不做处理...)");
            return;
        }
        this.downloading = true;
        this.syncStartTime = System.currentTimeMillis();

        // Maps and flags from an earlier round are dropped so that records from two syncs never
        // mix.
        this.weekRecords.clear();
        this.dayRecords.clear();

        this.stepsDone = false;
        this.distanceDone = false;
        this.caloriesDone = false;

        downloadWeekSummary();
    }

    /**
     * Download the weekly and monthly summary data for the current date range.
     */
    public void downloadWeekSummary() {
        if (!HttpRequestManager.getInstance().isNetworkAvailable()) {
            return;
        }
        this.syncStartTime = System.currentTimeMillis();
        String url = "https://prod-api.fitness.example/v1/data/tracking/activities/summary/" + maxDate + dateType;
        // The response goes to WeekSummaryCallback, which starts the rest of the chain.
        HttpRequestManager.getInstance().sendRequest(url, null, "GET", 0x65, new WeekSummaryCallback(this));
    }

    public void downloadHourlyRange(String dataType) {
        // 需要验证开始日期是否合法
        if (!HttpRequestManager.getInstance().isNetworkAvailable()) {
            return;
        }
        // Accepts only a non-empty ten-character string beginning with "20", i.e. a yyyy-MM-dd
        // date. Otherwise the range collapses to the single day after maxDate, since both ends
        // become maxDate plus one.
        if(TextUtils.isEmpty(minDate) || minDate.length() != 10 || !minDate.startsWith("20")){
            LogUtil.info(DataSyncManager.TAG,"查询的开始日期不合法![" + minDate + "]");
            minDate = DateUtils.addDays(maxDate,1);
        }
        // dataType already ends in "/" (e.g. "STEPS/"), so the path reads type, "range/", start,
        // end; the end is always one day past maxDate.
        String url = "https://prod-api.fitness.example/v1/data/tracking/activities/hourly/" + dataType + "range/" + minDate + "/" + DateUtils.addDays(maxDate,1);
        LogUtil.info(TAG, "最小日期:" + minDate + " 最大日期:" + maxDate);
        // The callback keeps dataType so it knows which record field and which done flag a
        // response belongs to.
        HttpRequestManager.getInstance().sendRequest(url, null, "GET", 0x65, new HourlyCallback(this, dataType));
    }


    /**
     * Upload locally cached records
     */
    public void uploadPending() {
        // A cache row's extra encodes its upload state: a single part means not yet sent, while
        // "value&seconds" means sent at that epoch second and still awaiting the server.
        List<SportCacheData> caches = SportCacheDao.getInstance().querySportCaches();
        if (caches != null && caches.size() > 0) {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                for (int i = 0; i < caches.size(); i++) {
                    JSONObject object = new JSONObject();
                    SportCacheData data = caches.get(i);
                    // 未上传
                    String extra = data.extra;
                    // The row is marked as sent before the request goes out, and updateSportCache
                    // receives the unmarked value as well.
                    if (data.extra.split("&").length <= 1) {
                        data.extra = data.extra + "&" + System.currentTimeMillis()/1000;
                        SportCacheDao.getInstance().updateSportCache(data, extra);
                        // json参数
                        object.put("beginTime", extra);
                        object.put("endTime", extra);
                        object.put("steps", data.steps);
                        object.put("distance", data.distance);
                        object.put("calories", data.calories);
                        // 统计本次连接过程中上传的步数
                        if (data.steps > 0) {
                            // Counts steps uploaded since DeviceHelper last reset connectCount;
                            // rows with zero or negative steps add nothing.
                            DeviceHelper.connectCount = DeviceHelper.connectCount + data.steps;
                            LogUtil.ignore("上传:本次步数("+data.steps+") 总步数("+DeviceHelper.connectCount+")");
                        }
                        LogUtil.info(TAG, "上传的时间戳:" + data.timestamp + " " + extra);
                        jsonArray.put(object);
                    }else{
                        LogUtil.info(TAG, "上传中的数据:" +data.toString());
                        try {
                            // A second part that does not parse as a number is swallowed by the
                            // catch, and the row is left as it is.
                            long timeSearched = Long.parseLong(data.extra.split("&")[1]);
                            // 如果当前时间减去上次上传时间超过2分钟就修改extra字段
                            if ((System.currentTimeMillis()/1000 - timeSearched) >= 2 * 60) {
                                LogUtil.info(TAG, "准备修改未从服务器返回的上传中数据为未上传状态");
                                // Dropping the time mark returns the row to the unsent state, so
                                // the next call resends it. Example: marked at second 1000,
                                // checked at 1120, gives 120 ≥ 120, so the row is reset.
                                data.extra = data.extra.split("&")[0];
                                SportCacheDao.getInstance().updateSportCache(data, extra);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
                // A POST is sent only if this call newly marked at least one row; rows already in
                // flight are never resent here.
                if(jsonArray.length() > 0){
                    jsonObject.put("values", jsonArray);
                    CloudSyncHelper.getInstance().buildPairingInfo(jsonObject, false);
                    LogUtil.info(TAG, "上传运动数据json : " + jsonObject.toString());
                    uploadActivities(jsonObject);
                }
            } catch (JSONException ignore) { }
        }
    }

    /**
     * Upload local data to the cloud.
     *
     * @param jsonObject upload data JSONObject
     */
    private void uploadActivities(final JSONObject jsonObject) {
        String url = "https://prod-api.fitness.example/v1/data/tracking/activities";
        // StepUploadCallback is also given the payload that was sent.
        HttpRequestManager.getInstance().sendRequest(url, jsonObject, "POST", 101,
                new StepUploadCallback(this,jsonObject));
    }

    /**
     * Adds step to the comma-separated number at index and rejoins the list with a trailing comma.
     * Example: "1,2,3", step 5, index 1 gives "1,7,3,". A non-numeric entry throws
     * NumberFormatException, and an index past the end throws ArrayIndexOutOfBoundsException.
     */
    private String addToField(String source, int step, int index) {
        String tmp = "";
        String[] data = source.split(",");
        Integer tmpStep = Integer.parseInt(data[index]);
        data[index] = "" + (tmpStep + step);
        for (String aData : data) {
            tmp += aData + ",";
        }
        return tmp;
    }

    /**
     * Download day steps and dist and calo
     *
     * @param date date to query
     * @param key activity type path segment
     */
    public void downloadHourlyForDay(String date, String key, SportData sportData) {
        // key carries its own trailing "/", so it is joined straight to the date.
        String dataTypeUrl = "https://prod-api.fitness.example/v1/data/tracking/activities/hourly/" + key + date;
        HttpRequestManager.getInstance().sendRequest(dataTypeUrl, null, "GET", 0x65,
                new DaySportCallback(this,sportData));
        // After the day request is sent, a full sync anchored on the same date also starts, unless
        // one is already running.
        this.startSync(date);
    }

    /**
     * Download daily data for the period that contains the given calendar date.
     *
     * @param newInstance Calendar
     * @param key activity type path segment
     * @param period period suffix of the query, "/7d" for seven days
     */
    public void downloadDaily(Calendar newInstance, String key, String period, SportData sportData) {
        String date;
        // The span ends at date: "/7d" asks for the week ending on its Sunday, any other period
        // for the month ending on its last day.
        if(period.equals("/7d")){
            date = DateUtils.formatDate(DateUtils.getWeekEnd(newInstance.getTime()), 2);
        }
        else{
            date = DateUtils.getMonthEnd(DateUtils.formatDate(newInstance.getTimeInMillis(), 2));
        }
        // RangeSportCallback is given the resolved end date and the period, so it knows which span
        // the response covers.
        String dataTypeUrl = "https://prod-api.fitness.example/v1/data/tracking/activities/daily/" + key + date + period;
        HttpRequestManager.getInstance().sendRequest(dataTypeUrl, null, "GET", 0x65,
                new RangeSportCallback(this,date,sportData, period));
        // As in downloadHourlyForDay, a full sync is also started from the span's end date.
        this.startSync(date);
    }

    /**
     * For today's record only, compares server totals with the stored record plus the summed cache
     * for today, and deletes today's cache unless the server is below both sums. Example: server
     * 500 steps/20 cal, stored 300/10, cache 300/15: 500 < 600 and 20 < 25, so the cache is kept;
     * with server calories 25 it is deleted.
     */
    void reconcileLocalCache(SportRecord sportRecord) {
        try {
            // Builds today as yyyy-MM-dd with zero-padded month and day; MONTH is zero-based,
            // hence the +1.
            String todayStr = Calendar.getInstance().get(Calendar.YEAR) + "-" + DateUtils.formatTwoDigits(Calendar.getInstance().get(Calendar.MONTH) + 1) + "-" + DateUtils.formatTwoDigits(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            LogUtil.info("testCache", "today : " + todayStr + " sday :" + sportRecord.date);
            int day_flag = 0;
            // Only today's record is checked. day_flag 2 is the same value WeekSummaryCallback
            // passes to init.
            if (todayStr.equals(sportRecord.date)) {
                day_flag = 2;
                // A null or non-numeric steps or calories value throws, and the outer catch skips
                // reconciliation for this record.
                int sStep = Integer.parseInt(sportRecord.steps);
                int sCalo = Integer.parseInt(sportRecord.calories);
                // Stored record for today
                SportRecord lResume = SportRecordStore.getInstance().getRecord(todayStr, day_flag);
                // Local cache
                SportCacheData cacheData = SportCacheDao.getInstance().sumUploadedForDate(todayStr);
                int lStep = 0;
                int lCalo = 0;
                if (lResume != null) {
                    lStep = Integer.parseInt(lResume.steps);
                    lCalo = Integer.parseInt(lResume.calories);
                }
                int cStep = 0;
                int cCalo = 0;
                if (cacheData != null) {
                    cStep = cacheData.steps;
                    cCalo = cacheData.calories;
                }
                LogUtil.info("testCache", "sStep : " + sStep + " lStep : " + lStep + " cStep : " + cStep);
                // The empty branch is the keep case: the cache survives only while the server is
                // below both sums.
                if ((sStep < (lStep + cStep)) && (sCalo < (lCalo + cCalo))) {
                } else {
                    LogUtil.info("testCache", "服务器的数据 >= 本地 + 缓存");
                    SportCacheDao.getInstance().deleteTodayCache(todayStr);
                }
            }
        } catch (Exception ignore) {
        }
    }

    final void onDownloadStart() {

    }

    final void onSaveFinished() {

    }

    /**
     * Plain lexicographic string order; for zero-padded yyyy-MM-dd keys this is also date order.
     */
    private static Comparator<String> KEY_COMPARATOR = new DateKeyComparator();

}
