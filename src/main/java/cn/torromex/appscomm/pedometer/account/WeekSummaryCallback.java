/*
 * Parses the week/month summary response into weekRecords, then starts WeekSaveTask on a new
 * thread. Each element names an activity, a date and a value. Elements sharing a date fill
 * separate fields of one record, so the three activities for a date build one record. An empty
 * array ends the sync and records the range; a parse failure or non-zero status ends it without
 * recording anything.
 */
package cn.torromex.appscomm.pedometer.account;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.model.SportRecord;
import cn.torromex.appscomm.pedometer.net.NetCallback;

class WeekSummaryCallback extends NetCallback {

    final DataSyncManager owner;

    WeekSummaryCallback(DataSyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void onNetHttpResultCallBack(int statuesCode, String result) {
        // A non-zero status ends the sync without saving, so the next sync asks again.
        if (statuesCode == 0) {
            try {
                JSONArray jsonArray = new JSONArray(result);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // The "/" makes the key match the type strings used elsewhere; e.g.
                        // "STEPS" becomes "STEPS/". An unknown activity still creates the date's
                        // record but fills no field.
                        String key = jsonObject.getString("activity") + "/";
                        String date = jsonObject.getString("date");
                        String value = jsonObject.getString("value");
                        // Dates after maxDate are skipped; the comparison is on strings, which
                        // matches date order for zero-padded dates.
                        if (date.compareTo(owner.maxDate) <= 0) {
                            // Widens minDate down to the earliest date in the response.
                            if (TextUtils.isEmpty(owner.minDate) || date.compareTo(owner.minDate) < 0) {
                                owner.minDate = date;
                            }
                            boolean addData = false;
                            SportRecord sportRecord = owner.weekRecords.get(date);
                            if (sportRecord == null) {
                                addData = true;
                                sportRecord = new SportRecord();
                                // Type 2 marks a summary record, the same type reconcileLocalCache
                                // uses to look up today's stored record.
                                sportRecord.init(date, 2);
                            }
                            switch (key) {
                                case "CAL/":
                                    sportRecord.calories = value;
                                    break;
                                case "DISTANCE/":
                                    sportRecord.distance = value;
                                    break;
                                case "STEPS/":
                                    sportRecord.steps = value;
                                    break;
                            }
                            // Only a new record is put; an existing one was updated in place.
                            if (addData) {
                                owner.weekRecords.put(date, sportRecord);
                            }
                        }
                    }
                    LogUtil.info(DataSyncManager.TAG, "下载(步数、距离、卡路里 周月数据完成，总用时 : " + (System.currentTimeMillis() - owner.syncStartTime) + ")");
                    // The whole array is parsed before the thread starts, so the task sees the
                    // complete map.
                    new Thread(owner.saveWeekTask).start();
                    // 存入数据库
                } else {
                    // 上一次的周月数据查询完毕
                    owner.downloading = false;
                    // Update syncDate
                    CloudSyncHelper.getInstance().updateSyncDateRange(owner.minDate, owner.maxDate, 0,DataSyncManager.TAG.getSimpleName());
                    LogUtil.info(DataSyncManager.TAG, "没有周月数据,不需要保存到数据库,写标志(" + owner.minDate + "~" + owner.maxDate + ")");
                }
            } catch (Exception e) {
                // Any failure here, such as a missing key or bad JSON, ends the sync; records
                // already put in weekRecords are not saved.
                owner.downloading = false;
                LogUtil.info(DataSyncManager.TAG, "下载周月数据异常");
            }
        } else {
            owner.downloading = false;
        }
    }

}
