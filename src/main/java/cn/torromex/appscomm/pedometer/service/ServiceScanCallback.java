/*
 * Scan-result callback for the shared BleScanner. It compares each device name with the service's
 * target and with its DFU-mode variant. On a normal match it saves MAC and name, stops scanning
 * and posts a connect one second later. On a DFU-mode match it may start a firmware download keyed
 * by the name, then stops scanning.
 */
package cn.torromex.appscomm.pedometer.service;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.account.FirmwareUpdater;
import cn.torromex.appscomm.pedometer.common.BleScanner;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

class ServiceScanCallback implements BleScanner.ScanResultCallback {
    final BluetoothLeServiceNew service;

    ServiceScanCallback(BluetoothLeServiceNew service) {
        this.service = service;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi) {
        // Exceptions are printed and only this result is skipped; a null target name with a named
        // device throws at equals.
        try {
            // Every result sets the in-progress status, even for unrelated devices.
            BluetoothLeServiceNew.scanStatus = 2;
            String name = device.getName();
            String dfuName = DateUtils.getDfuName(service.deviceName);
            LogUtil.info(BluetoothLeServiceNew.TAG, "需要找的设备是:(" + service.deviceName + " / " + dfuName + ") 扫描到的设备:" + name + " mac:" + device.getAddress());
            // Unnamed devices are never matched, since empty names are skipped before comparing.
            if (!TextUtils.isEmpty(name) && service.deviceName.equals(name)) {
                LogUtil.warn(BluetoothLeServiceNew.TAG, "找到该设备了 设备名称是:" + service.deviceName + " MAC:" + device.getAddress());
                BluetoothLeServiceNew.scanStatus = 1;
                // Stored statically and in preferences; ConnectAfterFindTask reads the static copy
                // when it runs.
                BluetoothLeServiceNew.macAddress = device.getAddress();
                SpConfig.putValue("mac", BluetoothLeServiceNew.macAddress);
                SpConfig.putValue("device_name", name);
                // 停止扫描，1秒后连接
                service.stopScan(false);
                service.handler.postDelayed(new ConnectAfterFindTask(this), 1000);
            }else if(!TextUtils.isEmpty(name) && dfuName.equals(name)){
                LogUtil.warn(BluetoothLeServiceNew.TAG, "找到要升级的设备 名称是:" + name + " MAC:" + device.getAddress());
                String fileVersion = "";
                // A name containing both markers ends with the second key. A name with neither
                // downloads nothing, yet scanning stops below.
                if(name.contains("28Z")) {
                    fileVersion = "torromex3";
                }
                if(name.contains("38S")) {
                    fileVersion = "torromex3hr";
                }
                if(!TextUtils.isEmpty(fileVersion)) {
                    LogUtil.info(BluetoothLeServiceNew.TAG, "蓝牙扫描找到处于DFU状态的设备,准备检查版本............");
                    FirmwareUpdater.getInstance().downloadFirmware(service.handler, fileVersion, false);
                }
                service.stopScan(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
