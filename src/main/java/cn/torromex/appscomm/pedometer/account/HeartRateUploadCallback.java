/*
 * Reacts to the server's answer to a heart-rate upload: success marks the uploaded local ids as
 * confirmed, a 409 deletes every uploaded record from the local store, and any other code changes
 * nothing.
 */
package cn.torromex.appscomm.pedometer.account;

import android.text.TextUtils;

import java.util.List;

import cn.torromex.appscomm.pedometer.database.HeartRateDao;
import cn.torromex.appscomm.pedometer.model.HeartRateData;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.common.LogUtil;

class HeartRateUploadCallback extends NetCallback {
    final HeartRateSyncManager manager;
    final String ids;
    final List records;
    HeartRateUploadCallback(HeartRateSyncManager mgr, String ids, List records){
        this.manager = mgr;
        this.ids = ids;
        this.records = records;
    }

    @Override
    public void onNetHttpResultCallBack(int what, String data) {
        if (what == 0) {
            if (!TextUtils.isEmpty(ids)) {
                // ids is a comma-separated list, so "3,7" confirms records 3 and 7; an empty or
                // null list skips this step.
                HeartRateDao.getInstance().markConfirmed(ids.split(","));
                LogUtil.info(HeartRateSyncManager.TAG, "成功保存心率到数据库...");
            }
        } else if (what == 409) {
            // 409 时删除本地对应记录
            for (HeartRateData hr : (List<HeartRateData>) records) {
                LogUtil.info(HeartRateSyncManager.TAG, "删除的id=" + hr.recordId);
                manager.sampleStore.deleteById(hr.recordId);
            }
        }
    }
}
