/*
 * Acts on the answer to one pending sleep upload, using the sent body to find the local record
 * when the cloud rejected it. Every exception is caught and logged, so a failure while handling
 * the answer leaves the record's flag as it was.
 */
package cn.torromex.appscomm.pedometer.account;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.model.SleepData;
import cn.torromex.appscomm.pedometer.net.NetCallback;

/**
 * Answer of a pending sleep upload: success stores the cloud's record (sleepId) through
 * parseDetails, 409 marks the local record as stored; any other answer puts the record back to
 * flag -1 (it was marked -2 before sending), so the next upload sends it again.
 */
class SleepRecordUploadCallback extends NetCallback {

    final SleepSyncManager owner;

    /**
     * The JSON body that was posted, kept to rebuild the local detail key.
     */
    final JSONObject sent;

    SleepRecordUploadCallback(SleepSyncManager owner, JSONObject sent) {
        this.owner = owner;
        this.sent = sent;
    }

    @Override
    public void onNetHttpResultCallBack(int code, String result) {
        try {
            if (code == 0) {
                // On success, the cloud's answer is passed to parseDetails with 1; on 409, the
                // sent body is passed with 0.
                owner.parseDetails(new JSONObject(result), 1);
            } else if (code == 409) {
                owner.parseDetails(sent, 0);
            } else {
                LogUtil.info(SleepSyncManager.TAG, "上传睡眠失败,下次重新上传");
                // The local detail holds the first 19 characters of each sent time, as in
                // parseDetails' 409 branch.
                JSONArray details = sent.getJSONArray("details");
                String detail = "";
                for (int i = 0; i < details.length(); i++) {
                    String time = details.getJSONObject(i).getString("time");
                    // Only the first 19 characters of each time are kept, so a longer time is cut
                    // to 19 and a shorter one is kept whole. The rebuilt string must equal the
                    // stored detail, or queryRecords finds nothing.
                    detail += (time.length() >= 19 ? time.substring(0, 19) : time) + "&" + details.getJSONObject(i).getString("type") + ",";
                }
                List<SleepData> records = SleepDao.getInstance().queryRecords(null, null, detail);
                // Only the first match is reset; with no match, nothing changes.
                if (records.size() > 0) {
                    SleepData record = records.get(0);
                    // Totals and date are written back unchanged, so only the flag moves to -1.
                    SleepDao.getInstance().updateSleepRecord(detail, record.totalSleep, record.awake,
                            record.light, record.deep, -1, record.date);
                }
            }
        } catch (Exception e) {
            LogUtil.info(SleepSyncManager.TAG, "处理睡眠上传结果异常:" + e.toString());
        }
    }
}
