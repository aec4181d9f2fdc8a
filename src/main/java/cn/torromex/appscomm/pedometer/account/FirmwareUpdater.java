/*
 * Handles the watch's server-side pairing and its firmware updates from one singleton. When the
 * network is up, pairing and unpairing call the server; otherwise they only set the
 * is_need_submit_bind and is_need_submit_unbind flags in SpConfig, which BindCallback and
 * UnbindCallback also update from server replies. Firmware work takes two steps: a version query
 * handled by its callback, then fetchFirmwareUrl, which downloads from
 * DeviceHelper.deviceNameCache. For a forced upgrade the class is also the Bluetooth callback, and
 * it checks the battery level before opening the DFU screen.
 */
package cn.torromex.appscomm.pedometer.account;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;

import org.json.JSONObject;

    public class FirmwareUpdater implements BluetoothCallback {

        static final Class logClass = FirmwareUpdater.class;
        private static FirmwareUpdater instance = new FirmwareUpdater();
        int retryCount = 0;

        private FirmwareUpdater() {
        }

        public static FirmwareUpdater getInstance() {
            return instance;
        }

        // Uploads pairing info to the server, or marks it pending when offline
        public void uploadPairingInfo() {
            String watchId = (String) SpConfig.getValue("watch_ID", 1);
            if (!TextUtils.isEmpty(watchId)) {
                if (HttpRequestManager.getInstance().isNetworkAvailable()) {
                    LogUtil.info(logClass, "有网络,准备上传配对信息到服务器...");
                    // Any exception while building or sending the payload is swallowed, and the
                    // flags stay as they were.
                    try {
                        JSONObject payload = CloudSyncHelper.getInstance().buildPairingInfo(null, true);
                        LogUtil.info(logClass, "json : " + payload.toString());
                        HttpRequestManager.getInstance().sendRequest(
                                "https://api.wearsync.example/v1/pairing/pair",
                                payload, "POST", 101, new BindCallback(this));
                    } catch (Exception ignored) {
                    }
                } else {
                    LogUtil.info(logClass, "无网络,保存配对信息,等有网络再上传...");
                    SpConfig.putValue("is_need_submit_bind", true);
                    SpConfig.putValue("is_need_submit_unbind", false);
                }
            }
        }

        // Unbinds the device on the server, or marks the unbind pending when offline
        public void unpairDevice() {
            String watchId = (String) SpConfig.getValue("watch_ID", 1);
            if (HttpRequestManager.getInstance().isNetworkAvailable()) {
                boolean pendingBind = (Boolean) SpConfig.getValue("is_need_submit_bind", 4);
                if (!TextUtils.isEmpty(watchId)) {
                    // While a bind is still pending, no unpair request is sent; the pending bind
                    // is simply cancelled below.
                    if (!pendingBind) {
                        String url = "https://api.wearsync.example/v1/pairing/unpair/" + watchId;
                        HttpRequestManager.getInstance().sendRequest(url, null, "GET", 101, new UnbindCallback(this));
                    }
                    SpConfig.putValue("is_need_submit_bind", false);
                } else {
                    SpConfig.putValue("is_need_submit_bind", false);
                    SpConfig.putValue("is_need_submit_unbind", true);
                }
            } else {
                SpConfig.putValue("is_need_submit_bind", false);
                SpConfig.putValue("is_need_submit_unbind", true);
                LogUtil.info(logClass, "无网络,延迟解绑...");
            }
        }

        // Checks for firmware update from cloud
        public void checkFirmwareUpdate() {
            if (HttpRequestManager.getInstance().isNetworkAvailable()) {
                // The DeviceHelper caches are emptied before each query is sent; fetchFirmwareUrl
                // later reads deviceNameCache as its URL.
                DeviceHelper.enableDebugLog = false;
                DeviceHelper.deviceVersionCache = "";
                DeviceHelper.watchIdCache = "";
                DeviceHelper.deviceNameCache = "";
                String url;
                String deviceName = (String) SpConfig.getValue("device_name", 1);
                if (!TextUtils.isEmpty(deviceName)) {
                    // Any stored name containing "TorroMex3 HR" maps to torromex3hr and anything
                    // else maps to torromex3. Without a stored name, DeviceHelper.deviceType is
                    // matched exactly instead.
                    String slug = deviceName.contains("TorroMex3 HR") ? "torromex3hr" : "torromex3";
                    url = "https://api.wearsync.example/v1/firmware/last/" + slug;
                    LogUtil.info(logClass, "最终URL:" + url);
                } else {
                    String slug = DeviceHelper.deviceType.equals("TorroMex3 HR") ? "torromex3hr" : "torromex3";
                    url = "https://api.wearsync.example/v1/firmware/last/" + slug;
                }
                HttpRequestManager.getInstance().sendRequest(url, null, "GET", 101, new VersionCheckCallback(this));
            }
        }

        // Queries the latest firmware for the given device type
        public void downloadFirmware(Handler handler, String deviceType, boolean showDialog) {
            if (HttpRequestManager.getInstance().isNetworkAvailable()) {
                DeviceHelper.enableDebugLog = false;
                DeviceHelper.deviceVersionCache = "";
                DeviceHelper.deviceNameCache = "";
                // Unlike the other queries, deviceType goes into the URL as given, without being
                // mapped to a lower-case name.
                String url = "https://api.wearsync.example/v1/firmware/last/" + deviceType;
                HttpRequestManager.getInstance().sendRequest(url, null, "GET", 101,
                        new DfuVersionCallback(this, deviceType, handler, showDialog));
            } else {
                LogUtil.info(logClass, "没有网络...!!!");
                // When offline, the handler, if there is one, gets empty message 12 and no request
                // is made.
                if (handler != null) {
                    handler.sendEmptyMessage(12);
                }
            }
        }

        // Downloads the latest firmware file
        public void checkLatestFirmware() {
            if (HttpRequestManager.getInstance().isNetworkAvailable()) {
                fetchFirmwareUrl(new ForceUpgradeFinalCallback(this));
            }
        }

        // Downloads the firmware file from the cached firmware URL
        public void fetchFirmwareUrl(NetCallback callback) {
            if (HttpRequestManager.getInstance().isNetworkAvailable()) {
                // The cached value is used as the request URL. The query methods in this class set
                // it to an empty string, so this must run only after it has been refilled.
                String firmwareUrl = DeviceHelper.deviceNameCache;
                HttpRequestManager.getInstance().sendRequest(firmwareUrl, null, "GET_FIRMWARE", 101,
                        new FirmwareUnzipCallback(this, callback));
            }
        }

        // Checks the latest firmware for a forced upgrade after binding
        public void forceUpgradeDevice(String deviceType) {
            if (HttpRequestManager.getInstance().isNetworkAvailable()) {
                // When online, the device's force-upgrade flag is set to 0 before the query; when
                // offline it is set to 1 below.
                setForceUpgradeFlag(deviceType, 0);
                DeviceHelper.deviceVersionCache = "";
                DeviceHelper.watchIdCache = "";
                DeviceHelper.deviceNameCache = "";
                String slug = deviceType.equals("TorroMex3 HR") ? "torromex3hr" : "torromex3";
                String url = "https://api.wearsync.example/v1/firmware/last/" + slug;
                LogUtil.info(logClass, "url : " + url + " deviceType : " + deviceType);
                HttpRequestManager.getInstance().sendRequest(url, null, "GET", 101,
                        new BindForceUpgradeCallback(this, deviceType));
            } else {
                LogUtil.info(logClass, "绑定强制升级:没有网络");
                setForceUpgradeFlag(deviceType, 1);
            }
        }

        final void checkForceUpgrade(String deviceType) {
            if (HttpRequestManager.getInstance().isNetworkAvailable()) {
                fetchFirmwareUrl(new BindDownloadFinalCallback(this, deviceType));
            }
        }

        /**
         * Only two device types map to a flag: "TorroMex3" to DeviceHelper.lastPosition and
         * "TorroMex3 HR" to DeviceHelper.lastSelection. Any other type is ignored, and a null type
         * throws in the switch.
         */
        final void setForceUpgradeFlag(String deviceType, int value) {
            switch (deviceType) {
                case "TorroMex3":
                    DeviceHelper.lastPosition = value;
                    break;
                case "TorroMex3 HR":
                    DeviceHelper.lastSelection = value;
                    break;
            }
        }

        final void showUpdateDialog() {
            // Uses the current UI's context, so DeviceHelper.currentUI must be set.
            DialogHelper.showForceUpdateDialog(DeviceHelper.currentUI.getContext(), new ForceUpgradeConfirmListener(this));
        }

        @Override
        public void onBluetoothSuccessCallBack(Object data) {
            // Dialogs are dismissed first for every reply, including replies that are not acted
            // on.
            DialogHelper.dismissDialogs();
            if (data instanceof PedometerCommand) {
                PedometerCommand cmd = (PedometerCommand) data;
                // Only command type 8 is acted on, and DeviceState.batteryLevel decides the
                // outcome. Below 30 (for example 29), a toast is shown and the update dialog
                // reopens; at 30 or more, the DFU screen opens.
                if (cmd.getCmdType() == 8) {
                    LogUtil.info(logClass, "强制升级:获取电量成功,如果电量大于30,则进行升级...");
                    if (DeviceState.batteryLevel < 30) {
                        Toast.makeText(DeviceHelper.currentUI.getContext(), R.string.s_public_low_power, Toast.LENGTH_LONG).show();
                        showUpdateDialog();
                    } else {
                        LogUtil.info(logClass, "强制升级:下载固件成功,准备升级...");
                        UiManager.getInstance().navigateTo(SettingDFUUpdatingUI.class);
                    }
                }
            }
        }

        @Override
        public void onBluetoothFailedCallBack(Object error) {
            // After the failure toast, the force-update dialog is reopened so the flow can be
            // started again.
            DialogHelper.dismissDialogs();
            Toast.makeText(DeviceHelper.currentUI.getContext(), R.string.s_public_failed, Toast.LENGTH_LONG).show();
            showUpdateDialog();
        }
    }
