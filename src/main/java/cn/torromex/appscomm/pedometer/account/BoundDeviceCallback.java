/*
 * Turns the bound-device response into local state. It picks one device from the returned JSON
 * array by model, then stores that device's id, firmware name, model and MAC in SpConfig, or
 * clears them all when none qualifies. It then refreshes DeviceHelper and sends status 2. It
 * navigates to ActivityUI when a device is bound, and to SettingConnBindUnbindUI otherwise. Any
 * code other than 0 or 404 only sends status 1 with the failure text.
 */
package cn.torromex.appscomm.pedometer.account;

import android.content.Context;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingConnBindUnbindUI;

import org.json.JSONArray;
import org.json.JSONObject;

class BoundDeviceCallback extends NetCallback {
    final AccountManager accountManager;
    final Context context;

    BoundDeviceCallback(AccountManager accountManager, Context ctx) {
        this.accountManager = accountManager;
        this.context = ctx;
    }

    @Override
    public void onNetHttpResultCallBack(int i, final String result) {
        LogUtil.info(AccountManager.logTag, "获取绑定的设备 code : " + i + " result : ");
        // A 404 is handled like success. A body that is not a JSON array throws, leaves
        // isBoundDevice false and so leads to the bind/unbind screen.
        if (i == 0 || i == 404) {
            boolean isBoundDevice = false;
            try {
                JSONArray json = new JSONArray(result);
                if (json != null) {
                    int type = -1;
                    String savedType = (String) SpConfig.getValue("device_type", 1);
                    // The tests run on the whole array text. "TorroMex3 HR" is checked first
                    // because "TorroMex3" is a substring of it. For example, an array holding only
                    // "TorroMex3 HR" gives type 0, not 1.
                    if (json.toString().contains("TorroMex3 HR")) {
                        type = 0;
                    } else if (json.toString().contains("TorroMex3")) {
                        type = 1;
                    }
                    // A saved device type found anywhere in the array text overrides both built-in
                    // models and selects type 2.
                    if (!TextUtils.isEmpty(savedType) && json.toString().contains(savedType)) {
                        type = 2;
                    }

                    LogUtil.info(AccountManager.logTag, "绑定类型 type : " + type);

                    JSONObject obj = null;
                    // The first item whose "model" equals the chosen name exactly is used. An item
                    // without "model" throws, and the catch below then treats the account as
                    // unbound.
                    if (type != -1 && json != null && json.length() > 0) {
                        for (int K = 0; K < json.length(); K++) {
                            JSONObject item = json.getJSONObject(K);
                            String model = item.getString("model");
                            boolean match = (type == 0 && model.equals("TorroMex3 HR"))
                                    || (type == 1 && model.equals("TorroMex3"))
                                    || (type == 2 && model.equals(savedType));
                            if (match) {
                                obj = item;
                                break;
                            }
                        }
                    }

                    // When no item matched, every field becomes empty, which forces the unbound
                    // branch.
                    String watchIdStr = (obj != null) ? obj.getString("id") : "";
                    String deviceName = (obj != null) ? obj.getString("firmwareName") : "";
                    String deviceType = (obj != null) ? obj.getString("model") : "";
                    String deviceMac = (obj != null) ? obj.getString("sim") : "";

                    if (!TextUtils.isEmpty(deviceMac)) {
                        // A MAC is kept only when it is exactly 17 characters, such as
                        // "AA:BB:CC:DD:EE:FF", and is not the literal "appMac". A bound device can
                        // therefore have an empty MAC.
                        if (deviceMac.length() != 17 || deviceMac.equals("appMac")) {
                            deviceMac = "";
                        }
                    }

                    // A binding needs a non-empty id, name and model; the MAC is not required.
                    if (TextUtils.isEmpty(watchIdStr) || TextUtils.isEmpty(deviceName)
                            || TextUtils.isEmpty(deviceType)) {
                        LogUtil.info(AccountManager.logTag, "绑定: 未绑定任何设备...!");
                        isBoundDevice = false;
                    } else {
                        isBoundDevice = true;
                        DeviceHelper.deviceType = deviceType;
                        LogUtil.info(AccountManager.logTag, "绑定: 设备: watchID : " + watchIdStr + " deviceName : "
                                + deviceName + " deviceType : " + deviceType + " MAC : " + deviceMac);
                    }
                    String mac = isBoundDevice ? deviceMac : "";
                    String tempDeviceType = (isBoundDevice) ? deviceType : "";
                    String tempDeviceName = (isBoundDevice) ? deviceName : "";
                    String tempWatchId  = (isBoundDevice) ? watchIdStr : "";
                    // All four keys are always written, so an earlier binding is erased whenever
                    // this response yields none.
                    SpConfig.putValue("watch_ID", tempWatchId);
                    SpConfig.putValue("device_name", tempDeviceName);
                    SpConfig.putValue("device_type", tempDeviceType);
                    SpConfig.putValue("mac", mac);
                    // selectDeviceType is reset. deviceType takes the matched model, or an empty
                    // string when nothing matched.
                    DeviceHelper.selectDeviceType = "";
                    DeviceHelper.deviceType = deviceType;
                    DeviceHelper.reportDeviceInfo();
                }
            } catch (Exception e) {
                // Parse errors are only logged; control still reaches the status call and
                // navigation below.
                LogUtil.info(AccountManager.logTag, "json 解析出错...");
            }
            // Status 2 is sent before navigating, whether or not a device is bound.
            accountManager.notifyStatus(context, 2, "");
            Class targetClass = isBoundDevice ? ActivityUI.class : SettingConnBindUnbindUI.class;
            UiManager.getInstance().navigateTo(targetClass);
        } else {
            accountManager.notifyStatus(context, 1, context.getString(R.string.s_public_failed));
        }
    }
}
