/*
 * Listens for broadcasts that carry extra raw bytes from the device and logs each payload as hex.
 * Non-empty payloads go on to the connection manager, which decodes them; broadcasts with any
 * other action are ignored.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;

class OtherFunctionReceiver extends BroadcastReceiver {

    final ConnectionManager controller;

    OtherFunctionReceiver(ConnectionManager controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The literal is on the left of equals, so an intent with a null action is simply skipped
        // rather than throwing.
        if ("com.mykronoz.torromex3.ACTION_DATA_OTHER_FUNCTION_AVAILABLE".equals(intent.getAction())) {
            byte[] bb = intent.getByteArrayExtra("com.mykronoz.torromex3.EXTRA_DATA");
            LogUtil.warn(ConnectionManager.logTag, "手环发送的数据:" + DateUtils.toHexString(bb));
            // The log call above runs first, so even null or empty payloads are logged before they
            // are dropped here.
            if (bb == null || bb.length <= 0) {
                return;
            }
            controller.handleDeviceData(bb);
        }
    }
}
