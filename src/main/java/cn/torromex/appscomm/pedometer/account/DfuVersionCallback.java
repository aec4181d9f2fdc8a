/*
 * Handles the firmware version reply for a DFU request and reports back through an optional
 * Handler. Every failure path posts message 12: an HTTP error, a reply without globalUrl, a JSON
 * error, a product mismatch or an empty server version. A match posts 14 and, when autoUpgrade is
 * set, fetches the firmware with a DfuDownloadFinalCallback, which later posts 11 or 12. Parsed
 * values go into the static DeviceHelper caches shared with the other version callbacks.
 */
package cn.torromex.appscomm.pedometer.account;

import android.os.Handler;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;

class DfuVersionCallback extends NetCallback {
    final FirmwareUpdater manager;
    final String dfuType;
    final Handler handler;
    /**
     * When false, a matching reply only posts message 14, and no fetch is started.
     */
    final boolean autoUpgrade;

    DfuVersionCallback(FirmwareUpdater firmwareUpdater, String dfuType, Handler handler, boolean autoUpgrade) {
        this.manager = firmwareUpdater;
        this.dfuType = dfuType;
        this.handler = handler;
        this.autoUpgrade = autoUpgrade;
    }

    @Override
    public void onNetHttpResultCallBack(int retCode, String strReturn) {
        if (retCode != 0) {
            LogUtil.info(FirmwareUpdater.logClass, "获取固件版本失败...!!!");
            if (handler != null) {
                handler.sendEmptyMessage(12);
            }
        } else if (strReturn.contains("globalUrl")) {
            try {
                JSONObject json = new JSONObject(strReturn);
                DeviceHelper.deviceNameCache = json.getString("globalUrl");
                JSONArray jsonArray = json.getJSONArray("firmwares");
                // Stays empty when no Nordic entry exists, which sends the flow to the mismatch
                // branch and message 12.
                String deviceName = "";
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject deviceJson = jsonArray.getJSONObject(i);
                        if (deviceJson.getString("name").equals("Nordic")) {
                            DeviceHelper.deviceVersionCache = deviceJson.getString("fileName");
                            DeviceHelper.watchIdCache = deviceJson.getString("versionTxt");
                            DeviceHelper.enableDebugLog = deviceJson.getBoolean("force");
                            deviceName = deviceJson.getString("productName");
                            break;
                        }
                    }
                }
                LogUtil.info(FirmwareUpdater.logClass, "Nordic名称:" + DeviceHelper.deviceVersionCache + " Nordic版本:" + DeviceHelper.watchIdCache + " 是否强制升级:" + DeviceHelper.enableDebugLog);
                LogUtil.info(FirmwareUpdater.logClass, "dfuType : " + this.dfuType + " productName : " + deviceName);
                // The device type must equal the product name in lower case, and neither may be
                // empty. For example, dfuType "abc" matches productName "ABC" but not "ABD". No
                // local version or force check is made on this path.
                if (!(TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(this.dfuType))
                        && this.dfuType.equals(deviceName.toLowerCase())) {
                    LogUtil.info(FirmwareUpdater.logClass, "服务器版本:" + DeviceHelper.watchIdCache + " 不用检查本地版本和是否强制升级,直接升级...!!!");
                    // Reaching this point means a Nordic entry was read, so watchIdCache holds
                    // this reply's versionTxt. An empty value is reported with message 12 and
                    // stops before any fetch.
                    if (TextUtils.isEmpty(DeviceHelper.watchIdCache)) {
                        LogUtil.info(FirmwareUpdater.logClass, "获取固件版本失败...!!!");
                        if (handler != null) {
                            handler.sendEmptyMessage(12);
                            return;
                        }
                        return;
                    }
                    if (handler != null) {
                        LogUtil.info(FirmwareUpdater.logClass, "检查版本成功,常用于扫描发现28Z/38s");
                        handler.sendEmptyMessage(14);
                    }
                    // The fetch runs even when handler is null; only the notifications depend on
                    // it.
                    if (this.autoUpgrade) {
                        this.manager.fetchFirmwareUrl(new DfuDownloadFinalCallback(this));
                    }
                } else {
                    LogUtil.info(FirmwareUpdater.logClass, "不给升级,读取的有问题");
                    if (handler != null) {
                        handler.sendEmptyMessage(12);
                    }
                }
            } catch (JSONException e) {
                LogUtil.info(FirmwareUpdater.logClass, "获取固件版本失败...!!!");
                if (handler != null) {
                    handler.sendEmptyMessage(12);
                }
            }
        } else {
            LogUtil.info(FirmwareUpdater.logClass, "获取固件版本失败...!!!");
            if (handler != null) {
                handler.sendEmptyMessage(12);
            }
        }
    }
}
