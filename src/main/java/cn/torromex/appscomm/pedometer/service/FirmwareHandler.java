/*
 * On message 14 it sets DeviceHelper.pickerDirty and, if the current UI has a handler, sends that
 * handler message 10. It ignores every other message code.
 */
package cn.torromex.appscomm.pedometer.service;

import android.os.Handler;
import android.os.Message;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;

class FirmwareHandler extends Handler {
    final BluetoothLeServiceNew service;

    FirmwareHandler(BluetoothLeServiceNew bluetoothLeServiceNew) {
        this.service = bluetoothLeServiceNew;

    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 14:
                DeviceHelper.pickerDirty = true;
                if (DeviceHelper.currentUI.getHandler() != null) {
                    LogUtil.info(BluetoothLeServiceNew.TAG,"检查版本成功,告诉当前UI有新固件更新...");
                    DeviceHelper.currentUI.getHandler().sendEmptyMessage(10);
                }
                break;
        }

    }

}
