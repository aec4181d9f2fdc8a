/*
 * Parses every returned record before touching the database, then replaces the day's local records
 * in one call and sends 11. A non-zero code or malformed JSON leaves the local records unchanged
 * and sends 12.
 */
package cn.torromex.appscomm.pedometer.account;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.model.SleepData;
import cn.torromex.appscomm.pedometer.net.NetCallback;

/**
 * Answer of one day's sleep download after a sleep was added by hand: the day's records replace
 * the local ones (parsed as parseSleepData does), then the screen gets 11 (done) or 12 (failed).
 */
class SleepDataDownloadCallback extends NetCallback {

    final String day;

    final Handler uiHandler;

    SleepDataDownloadCallback(SleepSyncManager owner, String day, Handler uiHandler) {
        this.day = day;
        this.uiHandler = uiHandler;
    }

    @Override
    public void onNetHttpResultCallBack(int code, String result) {
        // The default is failure, used for a non-zero code and for a JSON error.
        int what = 12;
        if (code == 0) {
            try {
                JSONArray ja = new JSONArray(result);
                List<SleepData> records = new ArrayList<>();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    int awakeDuration = jo.getInt("awakeDuration");
                    int lightDuration = jo.getInt("lightDuration");
                    int deepDuration = jo.getInt("deepDuration");
                    JSONArray details = jo.getJSONArray("details");
                    String recordDetail = "";
                    for (int j = 0; j < details.length(); j++) {
                        JSONObject jj = details.getJSONObject(j);
                        // Builds "time&type," for each detail, so details with times T1 and T2 of
                        // types 1 and 2 give "T1&1,T2&2,", trailing comma included.
                        recordDetail += jj.getString("time") + "&" + jj.getString("type") + ",";
                    }
                    // The total is the sum of the three durations: awake 10, light 200 and deep 90
                    // give 300.
                    records.add(new SleepData(awakeDuration + lightDuration + deepDuration, awakeDuration, lightDuration,
                            deepDuration, DateUtils.sleepQuality(recordDetail), recordDetail, jo.getString("endTime"),
                            jo.getInt("sleepId")));
                }
                // Reached only after every record parsed, so a JSON error in any record leaves the
                // day's stored records untouched.
                SleepDao.getInstance().replaceByDate(day, records);
                what = 11;
            } catch (JSONException e) {
                LogUtil.info(SleepSyncManager.TAG, "解析睡眠数据异常");
            }
        }
        // With a null handler the records are still stored, but the screen is not told.
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(what);
        }
    }
}
