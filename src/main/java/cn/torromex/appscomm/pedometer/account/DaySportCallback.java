/*
 * Parses one day's answer into the SportData hourly slots, keeping a running maximum and sum, and
 * always calls onResult exactly once, with false for a non-zero code or malformed JSON. Only the
 * first element of the array is read.
 */
package cn.torromex.appscomm.pedometer.account;

import org.json.JSONArray;
import org.json.JSONException;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.net.SportData;

/**
 * Answer of one day's hourly download, [{"day","hours":[24]}]: fills the 24 hourly slots, the
 * maximum and the total of the SportData and reports the result through onResult.
 */
class DaySportCallback extends NetCallback {

    final SportData sportData;

    DaySportCallback(DataSyncManager owner, SportData sportData) {
        this.sportData = sportData;
    }

    @Override
    public void onNetHttpResultCallBack(int code, String result) {
        // Stays false for a non-zero code or a JSON error, so onResult(false) is reached in both
        // cases.
        boolean success = false;
        if (code == 0) {
            try {
                JSONArray days = new JSONArray(result);
                int max = 0;
                int total = 0;
                // An empty array still counts as success, with maximum and total 0 and the slots
                // left as they were.
                if (days.length() > 0) {
                    JSONArray hours = days.getJSONObject(0).getJSONArray("hours");
                    // Copies at most as many hours as there are slots. Extra hours are ignored,
                    // and fewer hours leave the later slots unchanged.
                    for (int i = 0; i < hours.length() && i < sportData.sportDatasDay.length; i++) {
                        int value = hours.getInt(i);
                        sportData.sportDatasDay[i] = "" + value;
                        max = Math.max(max, value);
                        total += value;
                    }
                }
                // For hours 100, 300 and 50, the maximum is 300 and the total is 450; a JSON error
                // partway through leaves some slots written but these two fields untouched.
                sportData.dayMax = max;
                sportData.totalSportValue = total;
                success = true;
            } catch (JSONException e) {
                LogUtil.info(DataSyncManager.TAG, "解析日数据异常");
            }
        }
        sportData.onResult(success);
    }
}
