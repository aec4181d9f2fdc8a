/*
 * Handles the final result of a firmware download started during the bind flow. Depending on that
 * result, it either records a force-upgrade flag for the device address or asks the
 * FirmwareUpdater to check again. The retry counter lives on the FirmwareUpdater and is shared
 * with the other upgrade callbacks.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;

class BindDownloadFinalCallback extends NetCallback {
    final FirmwareUpdater manager;
    final String address;

    BindDownloadFinalCallback(FirmwareUpdater firmwareUpdater, String str) {
        this.manager = firmwareUpdater;
        this.address = str;
    }

    @Override
    public void onNetFinalResultCallBack(boolean success) {
        if (success) {
            LogUtil.info(FirmwareUpdater.logClass, "绑定强制升级:下载固件成功,等待强制升级中...");
            this.manager.setForceUpgradeFlag(this.address, 2);
            return;
        }
        // Counts 1 and 2 trigger another checkForceUpgrade. The third failure resets the counter
        // to 0 and stores flag 3 instead.
        ++this.manager.retryCount;
        if (this.manager.retryCount > 2) {
            this.manager.retryCount = 0;
            this.manager.setForceUpgradeFlag(this.address, 3);
        } else {
            LogUtil.info(FirmwareUpdater.logClass, "已下载固件次数:" + this.manager.retryCount);
            this.manager.checkForceUpgrade(this.address);
        }
        LogUtil.info(FirmwareUpdater.logClass, "绑定强制升级:下载固件失败,重新下载...");
    }
}
