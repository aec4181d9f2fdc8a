/*
 * Responds to confirmation of the forced-upgrade dialog by first showing a progress dialog. It
 * then asks the connected device for sport data, with the FirmwareUpdater as receiver. When no
 * device is connected, it dismisses the dialogs, shows a failure toast and reopens the update
 * dialog.
 */
package cn.torromex.appscomm.pedometer.account;

import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;

class ForceUpgradeConfirmListener implements DialogHelper.OkCallback {
    final FirmwareUpdater manager;

    ForceUpgradeConfirmListener( FirmwareUpdater firmwareUpdater) {
        this.manager = firmwareUpdater;
    }

    @Override
    public void onClickOK() {
        DialogHelper.showProgressDialog(DeviceHelper.currentUI.getContext(), DeviceHelper.currentUI.getContext().getString(R.string.s_public_connect), false, false);
        if (DeviceCommander.getInstance().isConnected()) {
            LogUtil.info(FirmwareUpdater.logClass, "强制升级:获取电量");
            // Returning here leaves the progress dialog open while the request is answered.
            DeviceCommander.getInstance().requestSportData(this.manager);
            return;
        }
        LogUtil.info(FirmwareUpdater.logClass, "强制升级:未连接蓝牙服务");
        DialogHelper.dismissDialogs();
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(DeviceHelper.currentUI.getContext(), R.string.s_public_failed, 1).show();
        this.manager.showUpdateDialog();
    }
}
