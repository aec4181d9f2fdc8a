/*
 * Handles the reply to a routine firmware version check. A reply containing globalUrl is parsed
 * into the static DeviceHelper caches, and the server version is compared with the locally stored
 * device_version. A newer server version starts fetchFirmwareUrl with an UpdateNotifyCallback,
 * plus checkLatestFirmware when the entry's force field is true. HTTP errors, replies without
 * globalUrl and JSON errors end the callback with no retry.
 */
package cn.torromex.appscomm.pedometer.account;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.NetCallback;

class VersionCheckCallback extends NetCallback {
    final FirmwareUpdater manager;

    VersionCheckCallback(FirmwareUpdater firmwareUpdater) {
        this.manager = firmwareUpdater;
    }

    @Override
    public void onNetHttpResultCallBack(int retCode, String strReturn) {
        if (retCode != 0) {
            LogUtil.info(FirmwareUpdater.logClass, "获取固件版本失败,重新获取...!!!");
        } else if (strReturn.contains("globalUrl")) {
            try {
                JSONObject json = new JSONObject(strReturn);
                DeviceHelper.deviceNameCache = json.getString("globalUrl");
                JSONArray jsonArray = json.getJSONArray("firmwares");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject deviceJson = jsonArray.getJSONObject(i);
                        // Only the first Nordic entry is read. Without one, the caches keep values
                        // from an earlier reply, and those are the values compared below.
                        if (deviceJson.getString("name").equals("Nordic")) {
                            DeviceHelper.deviceVersionCache = deviceJson.getString("fileName");
                            DeviceHelper.watchIdCache = deviceJson.getString("versionTxt");
                            DeviceHelper.enableDebugLog = deviceJson.getBoolean("force");
                            break;
                        }
                    }
                }
                LogUtil.info(FirmwareUpdater.logClass, "Nordic名称:" + DeviceHelper.deviceVersionCache + " Nordic版本:" + DeviceHelper.watchIdCache + " 是否强制升级:" + DeviceHelper.enableDebugLog);
                String localVersion = (String) SpConfig.getValue("device_version", 1);
                LogUtil.info(FirmwareUpdater.logClass, "服务器版本:" + DeviceHelper.watchIdCache + " 本地版本:" + localVersion);
                // An update is offered only when both versions are non-empty and the server's is
                // newer, compared part by part as numbers.
                if (!(TextUtils.isEmpty(DeviceHelper.watchIdCache) || TextUtils.isEmpty(localVersion))
                        && DeviceHelper.compareVersion(DeviceHelper.watchIdCache, localVersion) > 0) {
                    this.manager.fetchFirmwareUrl(new UpdateNotifyCallback(this));
                    // Both calls are issued when force is true; otherwise only fetchFirmwareUrl
                    // runs.
                    if (DeviceHelper.enableDebugLog) {
                        this.manager.checkLatestFirmware();
                    }
                }
            } catch (JSONException e) {
            }
        }
    }
}
