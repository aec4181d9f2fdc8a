/*
 * Handles the server's answer to the bind-time firmware check for one device address. A failed
 * request is retried through forceUpgradeDevice. A reply with firmware data is parsed into the
 * static DeviceHelper caches, and the entry's force field decides between calling
 * checkForceUpgrade and storing flag 1. Its retry counter is the same one on FirmwareUpdater that
 * BindDownloadFinalCallback uses.
 */
package cn.torromex.appscomm.pedometer.account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;

class BindForceUpgradeCallback extends NetCallback {
    final FirmwareUpdater manager;
    final String address;

    BindForceUpgradeCallback(FirmwareUpdater firmwareUpdater, String str) {
        this.manager = firmwareUpdater;
        this.address = str;
    }

    @Override
    public void onNetHttpResultCallBack(int retCode, String strReturn) {
        if (retCode != 0) {
            // A failed check is retried twice; the third failure counts as no forced upgrade, as
            // when there is no network.
            if (++this.manager.retryCount > 2) {
                this.manager.retryCount = 0;
                this.manager.setForceUpgradeFlag(this.address, 1);
            } else {
                this.manager.forceUpgradeDevice(this.address);
            }
        } else {
            // A successful reply clears any count left by earlier failed attempts, so the next
            // stage starts counting from 0.
            this.manager.retryCount = 0;
            LogUtil.info(FirmwareUpdater.logClass, "result : " + strReturn);
            // A reply without globalUrl is treated as having no firmware, and flag 1 is stored
            // without any parsing.
            if (strReturn.contains("globalUrl")) {
                try {
                    JSONObject json = new JSONObject(strReturn);
                    DeviceHelper.deviceNameCache = json.getString("globalUrl");
                    JSONArray jsonArray = json.getJSONArray("firmwares");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject deviceJson = jsonArray.getJSONObject(i);
                            // Only the first entry named Nordic is read. If none matches, the
                            // DeviceHelper caches keep whatever an earlier reply stored, and that
                            // older force value drives the decision below.
                            if (deviceJson.getString("name").equals("Nordic")) {
                                DeviceHelper.deviceVersionCache = deviceJson.getString("fileName");
                                DeviceHelper.watchIdCache = deviceJson.getString("versionTxt");
                                DeviceHelper.enableDebugLog = deviceJson.getBoolean("force");
                                break;
                            }
                        }
                    }
                    LogUtil.info(FirmwareUpdater.logClass, "Nordic名称:" + DeviceHelper.deviceVersionCache + " Nordic版本:" + DeviceHelper.watchIdCache + " 是否强制升级:" + DeviceHelper.enableDebugLog);
                    if (DeviceHelper.enableDebugLog) {
                        LogUtil.info(FirmwareUpdater.logClass, "绑定强制升级:有强制升级固件,下载固件中...");
                        this.manager.retryCount = 0;
                        // This is the same call BindDownloadFinalCallback repeats after a failed
                        // download, so both callbacks add to one shared counter.
                        this.manager.checkForceUpgrade(this.address);
                        return;
                    }
                    LogUtil.info(FirmwareUpdater.logClass, "绑定强制升级:没有强制升级固件...");
                    this.manager.setForceUpgradeFlag(this.address, 1);
                } catch (JSONException e) {
                }
            } else {
                LogUtil.info(FirmwareUpdater.logClass, "绑定强制升级:没有固件,不需要强制升级...");
                this.manager.setForceUpgradeFlag(this.address, 1);
            }
        }
    }
}
