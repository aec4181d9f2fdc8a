/*
 * After a successful or duplicate (409) step upload, deletes the cache rows whose keys start with
 * each sent beginTime and then starts a sync for today. Other codes do nothing here.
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
import cn.torromex.appscomm.pedometer.database.SportCacheDao;
import cn.torromex.appscomm.pedometer.net.NetCallback;

/**
 * Answer of the step upload. On success, or 409 when the cloud already holds the values, the
 * uploaded cache rows (re-keyed "time&epoch" while in flight) are deleted and today's totals are
 * downloaded again. Other answers leave the rows in flight; uploadPending puts them back after
 * two minutes.
 */
class StepUploadCallback extends NetCallback {

    final DataSyncManager owner;

    final JSONObject sent;

    StepUploadCallback(DataSyncManager owner, JSONObject sent) {
        this.owner = owner;
        this.sent = sent;
    }

    @Override
    public void onNetHttpResultCallBack(int code, String result) {
        LogUtil.info(DataSyncManager.TAG, "上传运动数据 code : " + code);
        if (code == 0 || code == 409) {
            // Each beginTime is used as a key prefix, which matches the rows re-keyed "time&epoch"
            // while in flight.
            List<String> times = new ArrayList<>();
            try {
                JSONArray values = sent.getJSONArray("values");
                for (int i = 0; i < values.length(); i++) {
                    times.add(values.getJSONObject(i).getString("beginTime"));
                }
            } catch (JSONException ignore) {
            }
            SportCacheDao.getInstance().deleteByTimePrefixes(times);
            Calendar calendar = Calendar.getInstance();
            // Builds today as year-month-day with two-digit fields; Calendar.MONTH counts from 0,
            // hence the +1, so month index 2 becomes "03".
            owner.startSync(calendar.get(Calendar.YEAR) + "-" + DateUtils.formatTwoDigits(calendar.get(Calendar.MONTH) + 1)
                    + "-" + DateUtils.formatTwoDigits(calendar.get(Calendar.DATE)));
        }
    }
}
