/*
 * Finishes the step that follows an available firmware update. Dialogs are dismissed whatever the
 * outcome. On success, DeviceHelper.pickerDirty is set, and message 10 is posted to the current
 * UI's handler when it has one.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;

class UpdateNotifyCallback extends NetCallback {
    final VersionCheckCallback parent;

    UpdateNotifyCallback(VersionCheckCallback callback) {
        this.parent = callback;
    }

    @Override
    public void onNetFinalResultCallBack(boolean success) {
        DialogHelper.dismissDialogs();
        if (success) {
            DeviceHelper.pickerDirty = true;
            if (DeviceHelper.currentUI.getHandler() != null) {
                LogUtil.info(FirmwareUpdater.logClass, "告诉当前UI有新固件更新...");
                DeviceHelper.currentUI.getHandler().sendEmptyMessage(10);
            }
        }
    }
}
