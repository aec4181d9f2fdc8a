/*
 * Handles the server reply for one day of minute heart-rate readings. On success it packs the
 * readings into a detail string and adds a HeartRateData to the manager's pendingSamples. Once
 * every date in pendingDates has a sample, it starts the manager's timeoutTask on a new thread. On
 * failure it requests the same date again, sharing retryCount and syncing with
 * HeartRateSyncManager.
 */
package cn.torromex.appscomm.pedometer.account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.model.HeartRateData;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.common.LogUtil;

class DayHeartRateCallback extends NetCallback {
    final HeartRateSyncManager manager;
    /**
     * Kept so that a failed request can be repeated for this same day.
     */
    final String date;
    DayHeartRateCallback(HeartRateSyncManager mgr, String date){
        this.manager = mgr;
        this.date = date;
    }
    @Override
    public void onNetHttpResultCallBack(int what, String data) {
        if (what == 0) {
            try {
                JSONObject obj = new JSONObject(data);
                // Only a reply whose JSON text contains "day" somewhere is parsed; any other reply
                // adds nothing toward the count check below.
                if (obj.toString().contains("day")) {
                    String day = obj.getString("day");
                    JSONArray arr = obj.getJSONArray("minute");
                    String recordDetail = "";
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        int minute = o.getInt("minute");
                        int value = o.getInt("value");
                        // Minutes become five-minute slots, so minute 13 with value 72 appends
                        // "2&72,".
                        recordDetail += ((minute / 5) + "&" + value) + ",";
                    }

                    manager.pendingSamples.add(new HeartRateData(recordDetail, day, 1));
                    if (manager.pendingDates.size() == manager.pendingSamples.size()) {
                        new Thread(manager.timeoutTask).start();
                    }
                }
            } catch (JSONException e) {
                LogUtil.info(HeartRateSyncManager.TAG, "解析心率异常...");
                e.printStackTrace();
            }
        } else {
            LogUtil.info(HeartRateSyncManager.TAG, "---心率请求失败");
            // A failed request is retried for the same date; after two retries in this sync
            // the sync ends.
            if (++manager.retryCount <= 2) {
                manager.requestMinuteRates(date);
            } else {
                manager.syncing = false;
            }
        }
    }
}
