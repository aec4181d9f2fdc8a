/*
 * Handles the end of the firmware download in the regular forced-upgrade flow. On success it
 * resets the shared retry counter and shows the update dialog, unless a DFU updating or result
 * screen is current. On failure it retries through checkLatestFirmware.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUResultUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;

class ForceUpgradeFinalCallback extends NetCallback {
    final FirmwareUpdater manager;

    ForceUpgradeFinalCallback(FirmwareUpdater firmwareUpdater) {
        this.manager = firmwareUpdater;
    }

    @Override
    public void onNetFinalResultCallBack(boolean success) {
        if (success) {
            this.manager.retryCount = 0;
            // Comparing exact classes means a subclass of these screens does not suppress the
            // dialog.
            if (DeviceHelper.currentUI.getClass() == SettingDFUUpdatingUI.class
                    || DeviceHelper.currentUI.getClass() == SettingDFUResultUI.class) {
                LogUtil.info(FirmwareUpdater.logClass, "目前设备在升级,本次强制升级操作忽略...");
                return;
            }
            DialogHelper.dismissDialogs();
            this.manager.showUpdateDialog();
            return;
        }
        LogUtil.info(FirmwareUpdater.logClass, "强制升级:下载固件失败,重新下载...");
        // A failed download is retried twice, as in the bind flow.
        if (++this.manager.retryCount <= 2) {
            this.manager.checkLatestFirmware();
        } else {
            this.manager.retryCount = 0;
        }
    }
}
