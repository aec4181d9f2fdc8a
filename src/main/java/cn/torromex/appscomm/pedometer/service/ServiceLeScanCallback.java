/*
 * Legacy LeScanCallback that matches each scanned device against the service's target name. An
 * exact match stores the MAC and name in preferences, stops the scan and schedules a connect one
 * second later. A match on the DFU-mode name derived from the target instead picks a firmware key
 * from the name, starts a download and stops the scan. Other devices are only logged.
 */
package cn.torromex.appscomm.pedometer.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.account.FirmwareUpdater;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

class ServiceLeScanCallback implements BluetoothAdapter.LeScanCallback {

    final BluetoothLeServiceNew service;
    ServiceLeScanCallback(BluetoothLeServiceNew service) {
        this.service = service;
    }

    @SuppressLint("NewApi")
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Any exception, such as a null target name reaching equals, is printed and skips only
        // this result.
        try {
            // Every result marks scanning in progress, before any match check.
            BluetoothLeServiceNew.scanStatus = 2;
            String name = device.getName();
            String dfuName = DateUtils.getDfuName(service.deviceName);
            LogUtil.info(BluetoothLeServiceNew.TAG, "需要找的设备是:(" + service.deviceName + " / " + dfuName + ") 扫描到的设备:" + name + " mac:" + device.getAddress());
            if (!TextUtils.isEmpty(name) && service.deviceName.equals(name)) {
                LogUtil.warn(BluetoothLeServiceNew.TAG, "找到该设备了 设备名称是:" + service.deviceName + " MAC:" + device.getAddress());
                BluetoothLeServiceNew.scanStatus = 1;
                // macAddress is static, so the delayed connect task reads this value.
                BluetoothLeServiceNew.macAddress = device.getAddress();
                SpConfig.putValue("mac", BluetoothLeServiceNew.macAddress);
                SpConfig.putValue("device_name", name);
                //停止扫描
                service.stopScan(false);
                //1秒后连接
                service.handler.postDelayed(new ConnectAfterScanTask(this),1000);
            }else if(!TextUtils.isEmpty(name) && dfuName.equals(name)){
                LogUtil.warn(BluetoothLeServiceNew.TAG, "找到要升级的设备 名称是:" + name + " MAC:" + device.getAddress());
                String fileVersion = "";
                // If a name contains both markers, the later check wins. With neither, no download
                // starts but the scan still stops.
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
