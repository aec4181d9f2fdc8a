/*
 * Records the outcome of an unpair request: code 0 clears the pending unbind flag in SpConfig, and
 * any other code keeps the unbind pending.
 */
package cn.torromex.appscomm.pedometer.account;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.NetCallback;

    class UnbindCallback extends NetCallback {

        final FirmwareUpdater updater;

        UnbindCallback(FirmwareUpdater fu) {
            this.updater = fu;
        }

        @Override
        public void onNetHttpResultCallBack(int resultCode, String responseBody) {
            LogUtil.info(FirmwareUpdater.logClass, "解绑 code : " + resultCode + " result : " + responseBody);
            // The pending bind flag is left untouched.
            boolean needRebind = (resultCode != 0);
            SpConfig.putValue("is_need_submit_unbind", needRebind);
        }
    }
