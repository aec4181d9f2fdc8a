/*
 * Runs a firmware upgrade as a step machine over one shared singleton. startUpgrade(callback,
 * name) registers a receiver for the upgrade service's broadcasts and scans for a device
 * advertising dfuName. On a match it binds DFUUpdateService. startUpgrade() then loads the image
 * and writes the first control command. From there, processData advances step on each finished
 * write and on each control notification, sending the image in 20-byte packets. finish and
 * stopTask tear everything down, so every run ends in STEP_IDLE.
 */
package cn.torromex.appscomm.pedometer.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.bluetooth.UpgradeCallback;
import cn.torromex.appscomm.pedometer.common.BleScanner;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.service.DFUUpdateService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 空中升级任务: 扫描处于升级模式的手环, 绑定 DFUUpdateService 连接它,
 * 把 DeviceHelper.firmwareZipFile 中的镜像发送过去(协议见 DFUUpdateService), 并把进度和结果告诉 UpgradeCallback
 */
public class BackgroundTaskManager {

    static final Class TAG = BackgroundTaskManager.class;

    private static BackgroundTaskManager instance = new BackgroundTaskManager();

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    private BackgroundTaskManager() {
    }

    private static final int STEP_IDLE = 0;
    private static final int STEP_START = 1;
    private static final int STEP_SIZE = 2;
    private static final int STEP_RECEIVE = 3;
    private static final int STEP_IMAGE = 4;
    private static final int STEP_IMAGE_DONE = 5;
    private static final int STEP_VALIDATE = 6;
    private static final int STEP_ACTIVATE = 7;

    boolean connected = false;
    /**
     * Package-private: this class only clears it (in stopTask) and never assigns it, so it must be
     * set elsewhere before startUpgrade() or processData can send anything.
     */
    DFUUpdateService dfuService;
    BluetoothDevice device;
    int retryCount = 0;
    UpgradeCallback upgradeCallback;

    private Context context;
    private String dfuName;
    private DfuServiceConnection serviceConnection;
    private DfuGattReceiver gattReceiver;
    private boolean scanning = false;
    private byte[] image;
    private int offset;
    /**
     * Current position in the exchange; STEP_IDLE makes processData ignore everything.
     */
    private int step = STEP_IDLE;

    private final BleScanner.ScanResultCallback scanCallback = new BleScanner.ScanResultCallback() {
        @Override
        public void onLeScan(BluetoothDevice found, int rssi) {
            // A callback arriving after the scan was stopped is ignored through scanning. A device
            // without a name is skipped before equals runs, and the name must match dfuName
            // exactly.
            if (!scanning || TextUtils.isEmpty(found.getName()) || !found.getName().equals(dfuName)) {
                return;
            }
            LogUtil.info(TAG, "找到升级模式的设备:" + dfuName + " " + found.getAddress());
            // Cleared first so repeated scan results for the same device do not bind the service
            // twice.
            scanning = false;
            BleScanner.getInstance().stopScan();
            device = found;
            serviceConnection = new DfuServiceConnection(BackgroundTaskManager.this);
            context.bindService(new Intent(context, DFUUpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    };

    /**
     * 开始升级: dfuName 为空时用绑定设备名称对应的升级名称
     */
    public void startUpgrade(UpgradeCallback callback, String dfuName) {
        // Any earlier run is torn down first, so its receiver, scan and service binding do not
        // linger.
        stopTask();
        upgradeCallback = callback;
        // An empty argument falls back to a name derived from the stored device name.
        this.dfuName = TextUtils.isEmpty(dfuName) ? DateUtils.getDfuName((String) SpConfig.getValue("device_name", 1)) : dfuName;
        retryCount = 0;
        device = null;
        context = GlobalApp.getInstance();
        LogUtil.info(TAG, "开始升级,扫描设备:" + this.dfuName);

        gattReceiver = new DfuGattReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_CONNECTED");
        filter.addAction("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_TIMEOUT");
        filter.addAction("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.mykronoz.torromex3.DFUUpdateService.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.mykronoz.torromex3.DFUUpdateService.ACTION_DATA_AVAILABLE");
        filter.addAction("com.mykronoz.torromex3.DFUUpdateService.ACTION_DATA_WRITER_CALLBACK");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The RECEIVER_NOT_EXPORTED flag exists only from API 33; it keeps broadcasts from other
        // apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(gattReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(gattReceiver, filter);
        }

        // Set before starting the scan so the first result is not dropped by the check in
        // scanCallback.
        scanning = true;
        BleScanner.getInstance().startScan(scanCallback);
    }

    /**
     * 连接就绪后开始发送镜像
     */
    void startUpgrade() {
        image = readImage();
        // A missing, unreadable or empty image ends the run as a failure before anything is
        // written.
        if (image == null || image.length == 0) {
            LogUtil.error(TAG, "没有固件镜像,升级失败...");
            finish(false);
            return;
        }
        offset = 0;
        // The progress maximum is the image length in bytes, the same unit as the offsets later
        // reported by sendNextPacket.
        upgradeCallback.curUpgradeMax(image.length);
        step = STEP_START;
        // step is set before the write, so the write's completion is handled as STEP_START.
        dfuService.writeControl(new byte[]{0x01, 0x04});
    }

    /**
     * value == null: 上一次写已完成; 否则是控制点的通知 [10 操作 状态]
     */
    void processData(byte[] value) {
        // Late callbacks after stopTask, or before the service is set, are dropped here.
        if (dfuService == null || step == STEP_IDLE) {
            return;
        }
        if (value == null) {
            // Only these steps react to a finished write. STEP_SIZE, STEP_IMAGE_DONE and
            // STEP_VALIDATE wait for a notification instead.
            switch (step) {
                case STEP_START:
                    step = STEP_SIZE;
                    byte[] sizes = new byte[12];
                    // The 12-byte packet is zero except for the image length, which is converted
                    // to 4 bytes at offsets 8 to 11.
                    System.arraycopy(DateUtils.intToBytes(image.length, 4), 0, sizes, 8, 4);
                    dfuService.writePacket(sizes);
                    break;
                case STEP_RECEIVE:
                    // The finished write of command 0x03 starts the image, so the first packet
                    // goes out here.
                    step = STEP_IMAGE;
                    sendNextPacket();
                    break;
                case STEP_IMAGE:
                    sendNextPacket();
                    break;
                case STEP_ACTIVATE:
                    LogUtil.info(TAG, "升级完成...");
                    finish(true);
                    break;
            }
            return;
        }
        // Notifications that are shorter than 3 bytes or do not start with 0x10 are ignored, not
        // treated as errors.
        if (value.length < 3 || value[0] != 0x10) {
            return;
        }
        // Any status other than 0x01 aborts the run, whatever the step.
        if (value[2] != 0x01) {
            LogUtil.error(TAG, "升级设备返回错误:" + DateUtils.toHexString(value));
            finish(false);
            return;
        }
        // Each reply is acted on only in the step that expects it; a repeated or out-of-order
        // reply changes nothing. Command 0x05 leads to STEP_ACTIVATE, and its write completion
        // reports success.
        if (value[1] == 0x01 && step == STEP_SIZE) {
            step = STEP_RECEIVE;
            dfuService.writeControl(new byte[]{0x03});
        } else if (value[1] == 0x03 && step == STEP_IMAGE_DONE) {
            step = STEP_VALIDATE;
            dfuService.writeControl(new byte[]{0x04});
        } else if (value[1] == 0x04 && step == STEP_VALIDATE) {
            step = STEP_ACTIVATE;
            dfuService.writeControl(new byte[]{0x05});
        }
    }

    private void sendNextPacket() {
        // Example: a 45-byte image goes out as 20, 20 and 5 bytes; after the third packet offset
        // is 45.
        int length = Math.min(20, image.length - offset);
        byte[] packet = new byte[length];
        System.arraycopy(image, offset, packet, 0, length);
        offset += length;
        // Switching to STEP_IMAGE_DONE before the last write means its completion sends nothing
        // more. The run then waits for the device's reply.
        if (offset >= image.length) {
            step = STEP_IMAGE_DONE;
        }
        dfuService.writePacket(packet);
        upgradeCallback.curUpgradeProgress(offset);
    }

    /**
     * 固件包里的 .bin 镜像; 不是 zip 时整个文件就是镜像
     */
    private byte[] readImage() {
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(DeviceHelper.firmwareZipFile));
            try {
                ZipEntry entry;
                boolean isZip = false;
                // Only the first entry whose name ends in ".bin" is read. readAll stops at the end
                // of that entry.
                while ((entry = zip.getNextEntry()) != null) {
                    isZip = true;
                    if (entry.getName().endsWith(".bin")) {
                        return readAll(zip);
                    }
                }
                // A zip that holds no ".bin" entry gives null, which startUpgrade() treats as
                // failure.
                if (isZip) {
                    return null;
                }
            } finally {
                zip.close();
            }
            // No entries at all means the file was not read as a zip, so the whole file is sent as
            // the image.
            FileInputStream in = new FileInputStream(DeviceHelper.firmwareZipFile);
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtil.error(TAG, "读取固件失败:" + e.getMessage());
            return null;
        }
    }

    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at end of stream, which ends the loop.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private void finish(boolean success) {
        // Teardown runs before the result is reported, so the callback sees an idle manager.
        stopTask();
        upgradeCallback.upgradeResult(success);
    }

    /**
     * 停止升级任务: 停止扫描, 注销广播, 断开并解绑升级服务
     */
    public void stopTask() {
        // Safe to call repeatedly. Each resource is released only if present and then set to null.
        // context is always set before the receiver or the connection exists.
        step = STEP_IDLE;
        connected = false;
        if (scanning) {
            scanning = false;
            BleScanner.getInstance().stopScan();
        }
        if (gattReceiver != null) {
            try {
                context.unregisterReceiver(gattReceiver);
            } catch (Exception e) {
                LogUtil.error(TAG, "注销升级广播失败: " + e);
            }
            gattReceiver = null;
        }
        if (dfuService != null) {
            dfuService.disconnect();
            dfuService = null;
        }
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                LogUtil.error(TAG, "解绑升级服务失败: " + e);
            }
            serviceConnection = null;
        }
    }
}
