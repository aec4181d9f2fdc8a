/*
 * Parses the server's list of per-date heart-rate averages into manager.samples and lowers
 * manager.minDate to the earliest date seen. When at least one non-zero average arrives, it starts
 * the manager's stopTask on a new thread. When none arrive, it clears syncing and records the
 * minDate~maxDate range as type 2. Parse errors end the sync, and a failed request restarts the
 * whole sync at most twice.
 */
package cn.torromex.appscomm.pedometer.account;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.model.HeartRateData;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.common.LogUtil;

/**
 * 心率周月数据下载结果回调
 */
class MonthHeartRateCallback extends NetCallback {
    final HeartRateSyncManager manager;
    MonthHeartRateCallback(HeartRateSyncManager mgr){
        this.manager = mgr;
    }

    @Override
    public void onNetHttpResultCallBack(int what, String data) {
        if (what == 0) {
            try {
                JSONArray arr = new JSONArray(data);
                if (arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        String date = o.getString("date");
                        String value = o.getString("value");
                        // Dates are compared as strings, so the earliest date wins only while
                        // every date shares one fixed-width format; an empty minDate takes the
                        // first date.
                        if (TextUtils.isEmpty(manager.minDate) || date.compareTo(manager.minDate) < 0) {
                            manager.minDate = date;
                        }
                        // A "0" average is skipped, but its date still counts toward minDate.
                        if (!value.equals("0")) {
                            // Integer.parseInt throws NumberFormatException on a non-numeric
                            // value, which ends the sync in the handler below.
                            manager.samples.add(new HeartRateData(Integer.parseInt(value), date, 0));
                        }
                    }
                    if (manager.samples.size() > 0) {
                        LogUtil.info(HeartRateSyncManager.TAG, "下载(心率 周月数据完成，总用时 : " + (System.currentTimeMillis() - manager.syncStartTime) + ")");
                        new Thread(manager.stopTask).start();
                    } else {
                        // Entries were present but all were "0", so nothing is saved and the range
                        // flag is written straight away.
                        manager.syncing = false;
                        CloudSyncHelper.getInstance().updateSyncDateRange(manager.minDate, manager.maxDate, 2, HeartRateSyncManager.TAG.getSimpleName());
                        LogUtil.info(HeartRateSyncManager.TAG, "没有周月数据,不需要保存到数据库,写标志(" + manager.minDate + "~" + manager.maxDate + ")");
                    }
                } else {
                    manager.syncing = false;
                    CloudSyncHelper.getInstance().updateSyncDateRange(manager.minDate, manager.maxDate, 2, HeartRateSyncManager.TAG.getSimpleName());
                    LogUtil.info(HeartRateSyncManager.TAG, "没有周月数据,不需要保存到数据库,写标志(" + manager.minDate + "~" + manager.maxDate + ")");
                }
            } catch (JSONException e) {
                manager.syncing = false;
                e.printStackTrace();
            } catch (NumberFormatException e) {
                manager.syncing = false;
                e.printStackTrace();
            }
        } else {
            LogUtil.info(HeartRateSyncManager.TAG, "下载心率周月数据失败，重新下载");
            manager.syncing = false;
            // The count is raised before the test: failures one and two restart the sync, and the
            // third leaves syncing false.
            if (++manager.retryCount <= 2) {
                manager.startSync();
            }
        }
    }
}
