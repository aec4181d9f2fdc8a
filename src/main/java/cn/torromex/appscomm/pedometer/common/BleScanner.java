/*
 * Runs one Bluetooth LE scan at a time for the app. startScan picks the scan API by Android
 * version and by whether an LE scanner is present, stores the caller's callback, and hands fixed
 * adapter objects to the system; both adapters are built with this scanner. stopScan clears the
 * callback first and stops through the same choice of API, so the stored callback is null whenever
 * no scan was started.
 */
package cn.torromex.appscomm.pedometer.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Build;

import cn.torromex.appscomm.pedometer.GlobalApp;

/**
 * 蓝牙BLE扫描。扫描结果只交给最近一次 startScan 传入的回调。
 * From Android 5.0 the scan runs on BluetoothLeScanner (ScanCallbackAdapter), before that on the
 * legacy BluetoothAdapter.startLeScan (LeScanAdapter).
 */
public class BleScanner {

    private static final Class TAG = BleScanner.class;

    private static BleScanner instance = new BleScanner();

    public static BleScanner getInstance() {
        return instance;
    }

    /**
     * 扫描结果回调
     */
    public interface ScanResultCallback {
        void onLeScan(BluetoothDevice device, int rssi);
    }

    /** 当前的扫描回调，停止扫描后为 null */
    ScanResultCallback callback;

    /**
     * The same adapter objects are passed to start and stop, since the system matches a stop to
     * the callback the scan began with.
     */
    private final ScanCallbackAdapter scanCallback = new ScanCallbackAdapter(this);
    private final LeScanAdapter leScanCallback = new LeScanAdapter(this);

    private BleScanner() {
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) GlobalApp.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the Bluetooth service is not available; both callers then treat Bluetooth as
        // unusable.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * 开始扫描；已在扫描时先停止，再以新的回调重新开始
     */
    public void startScan(ScanResultCallback resultCallback) {
        // Stopping first also clears the old callback, so a previous caller is no longer the
        // stored callback.
        stopScan();
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            LogUtil.error(TAG, "蓝牙不可用,不能扫描...");
            return;
        }
        callback = resultCallback;
        try {
            // getBluetoothLeScanner can return null, for instance while Bluetooth is off; the
            // older startLeScan is used then.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && adapter.getBluetoothLeScanner() != null) {
                LogUtil.info(TAG, "开始扫描(BluetoothLeScanner)...");
                adapter.getBluetoothLeScanner().startScan(scanCallback);
            } else {
                LogUtil.info(TAG, "开始扫描(startLeScan)...");
                adapter.startLeScan(leScanCallback);
            }
        } catch (SecurityException e) {
            // A missing scan permission throws SecurityException. The callback is cleared so no
            // scan seems to be running.
            LogUtil.error(TAG, "没有蓝牙扫描权限,不能扫描:" + e.getMessage());
            callback = null;
        }
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        callback = null;
        BluetoothAdapter adapter = getAdapter();
        // With Bluetooth off or absent there is no scan to stop, and the callback is already
        // cleared.
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        try {
            BluetoothLeScanner scanner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            } else {
                adapter.stopLeScan(leScanCallback);
            }
        } catch (SecurityException e) {
            LogUtil.error(TAG, "没有蓝牙扫描权限,不能停止扫描:" + e.getMessage());
        }
    }
}
