/*
 * Handles one hourly-range response for a single data type. Each element supplies a day and an
 * "hours" list, whose bracket-stripped text is stored unparsed in that type's field of the day's
 * record. Days after maxDate are dropped, as are days missing from storedDays, the list
 * WeekSaveTask builds. Each success sets that type's done flag; the response that completes all
 * three starts DaySaveTask on a new thread. A non-zero status ends the sync.
 */
package cn.torromex.appscomm.pedometer.account;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.model.SportRecord;
import cn.torromex.appscomm.pedometer.net.NetCallback;

class HourlyCallback extends NetCallback {

    /**
     * One of "STEPS/", "DISTANCE/" or "CAL/", the same strings used in the request path; any other
     * value fills no field and sets no flag.
     */
    final String dataType;

    final DataSyncManager owner;

    HourlyCallback(DataSyncManager owner, String dataType) {
        this.owner = owner;
        this.dataType = dataType;
    }

    @Override
    public void onNetHttpResultCallBack(int statuesCode, String result) {
        try {
            if (statuesCode == 0) {
                JSONArray jsonArray = new JSONArray(result);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String day = jsonObject.getString("day");
                        String hours = jsonObject.getString("hours");
                        // Example: "[1,2,3]" becomes "1,2,3", kept as comma-separated text.
                        hours = hours.replace("[", "");
                        hours = hours.replace("]", "");
                        // Plain string comparison, which orders correctly only for zero-padded
                        // dates.
                        if (day.compareTo(owner.maxDate) <= 0) {
                            // minDate is widened down to the earliest day returned, so the
                            // recorded sync range covers it.
                            if (TextUtils.isEmpty(owner.minDate) || day.compareTo(owner.minDate) < 0) {
                                owner.minDate = day;
                            }
                            if (owner.storedDays.contains(day)) {
                                boolean addData = false;
                                // The three responses for one day share a single record; the first
                                // creates it with init(day, 1), and later ones fill their own
                                // field in place.
                                SportRecord sportRecord = owner.dayRecords.get(day);
                                if (sportRecord == null) {
                                    addData = true;
                                    sportRecord = new SportRecord();
                                    sportRecord.init(day, 1);
                                }
                                switch (dataType) {
                                    case "CAL/":
                                        sportRecord.calories = hours;
                                        break;
                                    case "DISTANCE/":
                                        sportRecord.distance = hours;
                                        break;
                                    case "STEPS/":
                                        sportRecord.steps = hours;
                                        break;
                                }
                                // Only a new record needs inserting, since an existing one was
                                // changed through its reference.
                                if (addData) {
                                    owner.dayRecords.put(day, sportRecord);
                                }
                            }
                        }
                    }
                }
                // Every success sets its done flag, an empty one too; a failed response ends the
                // sync below without saving, so the next sync asks again.
                switch (dataType) {
                    case "STEPS/":
                        owner.stepsDone = true;
                        break;
                    case "DISTANCE/":
                        owner.distanceDone = true;
                        break;
                    case "CAL/":
                        owner.caloriesDone = true;
                        break;
                }
                LogUtil.info(DataSyncManager.TAG, "下载(步数、距离、卡路里 日数据完成，总用时 : " + (System.currentTimeMillis() - owner.syncStartTime) + ")");
                // Responses can arrive in any order; the one that finds all three flags set starts
                // the save.
                if (owner.stepsDone && owner.distanceDone && owner.caloriesDone) {
                    new Thread(owner.saveDayTask).start();
                }
            } else {
                // The done flags and dayRecords are left as they are, and the next startDownload
                // resets them.
                owner.downloading = false;
            }
        } catch (JSONException e) {
        }
    }
}
