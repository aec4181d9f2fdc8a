/*
 * Once the firmware-update service is bound, stores it on the owner and immediately asks it to
 * connect to the owner's device. When the service goes away, the reference is cleared, and
 * DfuGattReceiver's disconnect handling checks for that before reconnecting.
 */
package cn.torromex.appscomm.pedometer.dfu;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.service.DFUUpdateService;

//服务连接回调
class DfuServiceConnection implements ServiceConnection {

    final BackgroundTaskManager owner;

    DfuServiceConnection(final BackgroundTaskManager owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
        LogUtil.info(BackgroundTaskManager.TAG, "");
        // The cast works only for a DfuServiceBinder from this process; any other binder would
        // throw ClassCastException.
        DFUUpdateService.DfuServiceBinder dfuServiceBinder = (DFUUpdateService.DfuServiceBinder) rawBinder;
        owner.dfuService = dfuServiceBinder.getService();
        owner.dfuService.connect(owner.device, 1);
    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
        LogUtil.info(BackgroundTaskManager.TAG, "BluetoothLeService服务开启失败...");
        owner.dfuService = null;

    }

}
