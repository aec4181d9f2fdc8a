/*
 * Follows a firmware download. On code 0 it unzips every file in the internal directory whose name
 * contains deviceVersionCache into firmwareZipFile and reports true. On any other code it cleans
 * up and reports false.
 */
package cn.torromex.appscomm.pedometer.account;

import java.io.File;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;

class FirmwareUnzipCallback extends NetCallback {
    final FirmwareUpdater manager;
    /**
     * Must not be null, since both branches call it without a check.
     */
    final NetCallback callback;

    FirmwareUnzipCallback(FirmwareUpdater firmwareUpdater, NetCallback netCallback) {
        this.manager = firmwareUpdater;
        this.callback = netCallback;
    }

    @Override
    public void onNetHttpResultCallBack(int retCode, String strReturn) {
        if (retCode == 0) {
            // strReturn, the download's result string, is handed to prepareUnzip before any file
            // is unpacked.
            LogUtil.info(FirmwareUpdater.logClass, "下载固件成功(" + strReturn + ") 现在进行解压");
            // Every file in the internal directory whose name contains the cached firmware file
            // name is unzipped into the same target, so several matches overwrite each other.
            DateUtils.prepareUnzip(strReturn);
            for (File file : DeviceHelper.internalFilesDir.listFiles()) {
                LogUtil.info(FirmwareUpdater.logClass, "file name : " + file.getName());
                // Matching uses contains because sendRequest names the downloaded file after
                // deviceVersionCache, so that file is among the matches.
                if (file.getName().contains(DeviceHelper.deviceVersionCache)) {
                    DateUtils.unzipFile(file, DeviceHelper.firmwareZipFile);
                }
            }
            // Success is reported even if no file matched and nothing was unzipped.
            this.callback.onNetFinalResultCallBack(true);
            return;
        }
        LogUtil.info(FirmwareUpdater.logClass, "下载固件失败...");
        // On failure partial files are removed before the caller is told.
        DateUtils.cleanUp();
        this.callback.onNetFinalResultCallBack(false);
    }
}
