/*
 * Records the outcome of a pairing upload in SpConfig: the bind stays pending unless the server
 * returned code 0, and the pending unbind flag is always cleared.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.NetCallback;

    class BindCallback extends NetCallback {

        final FirmwareUpdater updater;

        BindCallback(FirmwareUpdater fu) {
            this.updater = fu;
        }

        @Override
        public void onNetHttpResultCallBack(int resultCode, String responseBody) {
            LogUtil.info(FirmwareUpdater.logClass, "绑定 code : " + resultCode + " result : " + responseBody);
            // Code 0 clears the pending bind; any other code keeps it set.
            boolean needUnbind = (resultCode != 0);
            SpConfig.putValue("is_need_submit_bind", needUnbind);
            SpConfig.putValue("is_need_submit_unbind", false);
        }
    }
