/*
 * Drives sleep-data sync with the cloud through a single shared instance. A download starts at
 * loadDateRange, which sets the date range and calls requestSleepData. SleepDetailCallback passes
 * the reply to parseSleepData, which fills records and hands them to SleepSaveTask on a new
 * thread. The syncing flag keeps one download in flight; it is cleared by the save task, by any
 * branch that saves nothing and by failed requests, while retryCount limits retries. Uploads turn
 * local SleepData into JSON in buildSleepJson and post one request per record, and parseDetails
 * writes the server's answer back to the local records.
 */
package cn.torromex.appscomm.pedometer.account;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.model.SleepData;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;

/**
 * 睡眠数据同步管理器。负责从云端下载睡眠数据、解析并批量写入本地数据库，
 * 同时为本地睡眠记录构建 JSON 数据去上传。
 * 单例模式获取。
 *
 * <p>提供 {@link #loadDateRange(String)} 启动同步、
 * {@link #uploadPendingSleep()} 上传本地待传记录、{@link #uploadNewSleep(List, String, Handler)} 上传指定新增睡眠数据，
 * 以及 {@link #parseDetails(JSONObject, int)} 解析云端睡眠详情。</p>
 *
 * <p>依赖 {@link HttpRequestManager} 发起请求、{@link SleepDao} 操作本地数据库、
 * {@link CloudSyncHelper} 管理同步进度。</p>
 */
public class SleepSyncManager {
    /**
     * Used as the log tag and passed by simple name to updateSyncDateRange.
     */
    static final Class TAG = SleepSyncManager.class;
    private static SleepSyncManager INSTANCE = new SleepSyncManager();
    private String dateType; //网络请求日期类型

    /**
     * Lowered by parseSleepData to the earliest endTime received before the range is written.
     */
    String minDate; //最小的日期
    String maxDate;
    long syncStartTime;
    /**
     * Downloaded records waiting for SleepSaveTask; cleared at the start of each request.
     */
    List<SleepData> records = new ArrayList<>();
    SleepDao dao = SleepDao.getInstance();
    /**
     * True while a download is in flight or being saved; requestSleepData does nothing while it is
     * set.
     */
    boolean syncing = false;
    /**
     * Reset to zero by loadDateRange and raised by SleepDetailCallback on each failed download.
     */
    int retryCount = 0;

    private SleepSyncManager() {
    }

    /**
     * 把睡眠数据保存到数据库的任务
     */
    private Runnable saveTask = new SleepSaveTask(this);

    public static SleepSyncManager getInstance() {
        return INSTANCE;
    }

    /**
     * 同步状态置false
     */
    public void stopSync() {
        syncing = false;
    }
    /**
     * 清除同步标记，计算同步的最小/最大日期，然后触发 {@link #requestSleepData()} 请求云端睡眠数据；
     * 下载成功后会调用 {@link #parseSleepData(String)} 写入本地。
     *
     * @param mode 同步模式，由 {@link CloudSyncHelper#buildSyncQuery(String, int, Class)} 解析
     */
    public void loadDateRange(String mode) {
        CloudSyncHelper.getInstance().clearSyncDate(1);
        retryCount = 0;
        String query = CloudSyncHelper.getInstance().buildSyncQuery(mode, 1, TAG);
        // The query is expected in the form "type&maxDate"; without an "&", reading index 1
        // throws.
        dateType = query.split("&")[0];
        maxDate = query.split("&")[1];
        // minDate is derived from maxDate and the date type, then possibly lowered further while
        // parsing.
        minDate = CloudSyncHelper.getInstance().adjustDateByType(dateType, maxDate);
        LogUtil.info(TAG, "最小日期:" + minDate + " 最大日期:" + maxDate + " 日期类型:" + dateType);
        requestSleepData();
    }

    final void requestSleepData() {
        // Does nothing without a network or while another sync runs, so a retry must clear syncing
        // before calling here.
        if (HttpRequestManager.getInstance().isNetworkAvailable() && !syncing) {
            // Set before sending so that a second call made before the reply arrives is ignored.
            syncing = true;
            syncStartTime = System.currentTimeMillis();
            records.clear();

            // Today's date as year-month-day; Calendar.MONTH is zero-based, hence the +1, and both
            // month and day pass through formatTwoDigits.
            String date = Calendar.getInstance().get(Calendar.YEAR) + "-" + DateUtils.formatTwoDigits(Calendar.getInstance().get(Calendar.MONTH) + 1) + "-" + DateUtils.formatTwoDigits(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            // dateType is appended directly after the date in the path.
            String url = "https://prod-api.service.example/v1/data/sleep/" + date + dateType + "?withDetail=true";

            HttpRequestManager.getInstance().sendRequest(url, null, "GET", 101, new SleepDetailCallback(this));
        }
    }

    final void parseSleepData(String response) {
        try {
            JSONArray ja = new JSONArray(response);
            if (ja != null && ja.length() > 0) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    int sleepDuration = jo.getInt("sleepDuration");
                    int awakeDuration = jo.getInt("awakeDuration");
                    int lightDuration = jo.getInt("lightDuration");
                    int deepDuration = jo.getInt("deepDuration");
                    int sleepId = jo.getInt("sleepId");
                    String endTime = jo.getString("endTime");

                    JSONArray details = jo.getJSONArray("details");
                    String recordDetail = "";

                    // endTime strings are compared lexicographically, and an empty minDate takes
                    // the first endTime.
                    if (TextUtils.isEmpty(minDate) || endTime.compareTo(minDate) < 0) {
                        minDate = endTime;
                    }

                    for (int j = 0; j < details.length(); j++) {
                        JSONObject jj = details.getJSONObject(j);
                        // Each detail entry becomes "time&type," in arrival order.
                        recordDetail += jj.getString("time") + "&" + jj.getString("type") + ",";
                    }

                    int quality = DateUtils.sleepQuality(recordDetail);
                    // The stored total is the sum awake+light+deep, so 30+200+90 gives 320.
                    records.add(new SleepData(awakeDuration + lightDuration + deepDuration, awakeDuration, lightDuration, deepDuration, quality, recordDetail, endTime, sleepId));
                }

                if (records.size() > 0) {
                    // The save task clears syncing and writes the range once the insert finishes.
                    new Thread(saveTask).start();
                } else {
                    syncing = false;
                    CloudSyncHelper.getInstance().updateSyncDateRange(minDate, maxDate, 1, TAG.getSimpleName());

                    LogUtil.info(TAG, "退出(没有睡眠 日数据,退出)");
                }
            } else {
                syncing = false;
                CloudSyncHelper.getInstance().updateSyncDateRange(minDate, maxDate, 1, TAG.getSimpleName());

                LogUtil.info(TAG, "没有睡眠数据,不需要保存到数据库,写标志(" + minDate + "~" + maxDate + ")");
            }
        } catch (JSONException e) {
            // A parse error ends the sync without writing the date range, and records parsed
            // before the error are not saved.
            syncing = false;
            e.printStackTrace();
        }
    }

    /**
     * 上传本地待上传的睡眠数据
     */
    public void uploadPendingSleep() {
        // A local list of unuploaded records, separate from the records field used by downloads.
        List<SleepData> records = SleepDao.getInstance().queryUnuploaded();
        List<JSONObject> jo = buildSleepJson(records);
        if (jo != null && jo.size() > 0) {
            for (JSONObject jsonObject : jo) {
                // Each record is posted in its own request, with its own callback holding that
                // JSON.
                uploadSleep(jsonObject);
            }
        }
    }

    /**
     * 上传睡眠
     *
     * @param json 含 beginTime、endTime、details（time/type 列表）的睡眠数据
     */
    private void uploadSleep(JSONObject json) {
        LogUtil.info(TAG, "上传睡眠json:" + json.toString());
        HttpRequestManager.getInstance().sendRequest("https://prod-api.service.example/v1/data/sleep", json, "POST", 101, new SleepRecordUploadCallback(this, json));
    }

    /**
     * Returns one JSON object per record, or null for a null or empty list or when any
     * JSONException occurs; in that last case, objects already built are dropped too.
     */
    private List<JSONObject> buildSleepJson(List<SleepData> records) {
        if (records != null && records.size() > 0) {
            LogUtil.info(TAG, "待上传的睡眠数据有:" + records.size() + "条");
            List<JSONObject> jo = new ArrayList<JSONObject>();
            try {
                String beginTime = "";
                String endTime = "";
                for (SleepData sleep : records) {
                    // Before its JSON is built, each record is rewritten with -2 in the slot that
                    // parseDetails later sets to the server sleepId or to 0.
                    SleepDao.getInstance().updateSleepRecord(sleep.detail, sleep.totalSleep, sleep.awake,
                                                             sleep.light, sleep.deep, -2, sleep.date);
                    // The detail string is made of "time&type," segments, the same form
                    // parseSleepData builds.
                    String[] segments = sleep.detail.split(",");
                    JSONObject jsonObject = new JSONObject();
                    JSONArray details = new JSONArray();
                    for (String segment : segments) {
                        // A segment without "&" (such as an empty detail string) is skipped.
                        String[] pairs = segment.split("&");
                        if (pairs.length < 2) {
                            continue;
                        }
                        String time = pairs[0];
                        String type = pairs[1];
                        time = DateUtils.formatTime(time);
                        JSONObject _json = new JSONObject();
                        _json.put("time", time);
                        _json.put("type", type);
                        details.put(_json);
                        // BEGIN and END entries supply the object's beginTime and endTime.
                        if (type.equals("BEGIN")) {
                            beginTime = time;
                        } else if (type.equals("END")) {
                            endTime = time;
                        }
                    }
                    jsonObject.put("beginTime", beginTime);
                    jsonObject.put("endTime", endTime);
                    jsonObject.put("details", details);

                    CloudSyncHelper.getInstance().buildPairingInfo(jsonObject, false);
                    jo.add(jsonObject);
                }
                return jo;
            } catch (JSONException e) {
                LogUtil.info(TAG, "上传睡眠数据异常:" + e.toString());
            }
        }
        return null;
    }

    /**
     * @param json 睡眠json数据
     * @param flag 0 表示服务器返回409，其他表示服务器成功返回
     * @throws JSONException 解析失败时
     */
    void parseDetails(JSONObject json, int flag) throws JSONException {
        LogUtil.info(TAG, "json:" + json.toString());

        // getJSONArray throws when "details" is missing, and an empty array leaves local data
        // unchanged.
        JSONArray jsonObject = json.getJSONArray("details");
        if (jsonObject != null && jsonObject.length() > 0) {
            String detail = "";
            for (int i = 0; i < jsonObject.length(); i++) {
                JSONObject detailObject = jsonObject.getJSONObject(i);
                // flag 0 is the 409 path: a time of 24 characters keeps its first 19, and a time
                // shorter than 19 characters drops that entry.
                if (flag == 0) {
                    // 时间只保留前19位（精确到秒）
                    if (detailObject.getString("time").length() >= 19) {
                        detail += detailObject.getString("time").substring(0, 19) + "&" + detailObject.getString("type") + ",";
                    }
                } else {
                    detail += detailObject.getString("time") + "&" + detailObject.getString("type") + ",";
                }
            }

            LogUtil.info(TAG, "detail:" + detail);

            if (flag != 0) {
                LogUtil.info(TAG, "服务器成功返回处理");
                // Server values replace the local durations, with the total again the sum of
                // awake, light and deep, and the sleepId is stored against endTime.
                int sleepDuration = json.getInt("sleepDuration");
                int awakeDuration = json.getInt("awakeDuration");
                int lightDuration = json.getInt("lightDuration");
                int deepDuration = json.getInt("deepDuration");
                int sleepId = json.getInt("sleepId");
                String endTime = json.getString("endTime");
                SleepDao.getInstance().updateSleepRecord(detail, awakeDuration + lightDuration + deepDuration,
                                                         awakeDuration, lightDuration, deepDuration, sleepId, endTime);

            } else { //409
                LogUtil.info(TAG, "服务器返回409重复提交处理");
                // The local record is found by its exact detail string; its durations and date are
                // kept and the slot is set to 0.
                if (!TextUtils.isEmpty(detail)) {
                    List<SleepData> records = SleepDao.getInstance().queryRecords(null, null, detail);
                    if (records.size() > 0) {
                        SleepData record = records.get(0);
                        SleepDao.getInstance().updateSleepRecord(detail, record.totalSleep, record.awake,
                                                                 record.light, record.deep, 0, record.date);
                    }
                }
            }
        }
    }

    /**
     * 上传新增睡眠数据
     */
    public void uploadNewSleep(List<SleepData> list, String deviceAddress, Handler uiHandler) {
        // Unlike uploadPendingSleep, each request's callback also gets the device address and the
        // UI handler.
        List<JSONObject> jo = buildSleepJson(list);
        if (jo != null && jo.size() > 0) {
            for (JSONObject jsonObject : jo) {
                LogUtil.info(TAG, "上传新增睡眠json:" + jsonObject);
                HttpRequestManager.getInstance().sendRequest("https://prod-api.service.example/v1/data/sleep", jsonObject, "POST", 101, new SleepUploadSyncCallback(this, deviceAddress, uiHandler));
            }
        }
    }

    void fetchDayDetail(String deviceAddress, Handler uiHandler) {
        // Requests one day of sleep with details for the given device address.
        String url = "https://prod-api.service.example/v1/data/sleep/" + deviceAddress + "/1d?withDetail=true";
        HttpRequestManager.getInstance().sendRequest(url, null, "GET", 101, new SleepDataDownloadCallback(this, deviceAddress, uiHandler));
    }
}
