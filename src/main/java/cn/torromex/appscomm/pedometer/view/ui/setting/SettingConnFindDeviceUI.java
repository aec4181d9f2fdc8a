/*
 * Runs the pairing screen: it scans for Bluetooth LE watches of the model in
 * DeviceHelper.selectDeviceType and lets the user pick one of up to four results. onResume calls
 * initData to reset all state, then starts a scan that stopScanRunnable ends after 20 seconds.
 * Each scan result that matches is appended to bluetoothDevices, and its name is posted into the
 * row with the same index. onClick depends on that pairing to map a tapped row to a device. Next
 * then either scans again or hands the chosen device's address and name to SettingConnPairUI.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.BleScanner;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.SettingFindDeviceItem;

import java.util.ArrayList;
import java.util.List;

public class SettingConnFindDeviceUI extends BaseUI {
    /**
     * Class object passed to LogUtil as the log tag.
     */
    static final Class TAG = SettingConnFindDeviceUI.class;
    private TextView tv_setting_conn_find_device_cancel;
    private TextView tv_setting_conn_find_device_cannot_see;
    private TextView tv_setting_conn_findDevice_next;
    private LinearLayout ll_setting_find_device;
    /**
     * The four row views in layout order. Row i shows bluetoothDevices entry i, so the two lists
     * must stay in step.
     */
    List<SettingFindDeviceItem> settingFindDeviceItems;
    private BluetoothDevice currentSelectDevice;
    /**
     * Matching devices in discovery order. It is null until the first initData, is emptied on each
     * reset, and may hold a fifth entry that has no row.
     */
    List<BluetoothDevice> bluetoothDevices;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * When true, Next restarts scanning instead of connecting. It is set true only by
     * scanLeDeviceEx when a stopped scan found nothing, and reset by initData and by the Next
     * handler.
     */
    private boolean isTryAgain = false;
    /**
     * Scan length in milliseconds: 20 × 1000 = 20 000, which is 20 seconds.
     */
    private final int SCAN_TIMEOUT = 20 * 1000;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds this
     * UI. Scan callbacks use it to set row text there.
     */
    Handler mHandler = new Handler();

    /**
     * Held in a field so scanLeDevice can cancel a pending timeout before posting a new one.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    public SettingConnFindDeviceUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_CONNECT_FIND_DEVICE;
    }

    @Override
    public void init() {
        // init inflates the layout and binds rows device1 to device4 in that order, which fixes
        // each row's index.
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_find_device, null);
        ll_setting_find_device = (LinearLayout) findViewById(R.id.ll_setting_find_device);

        settingFindDeviceItems = new ArrayList<>();
        settingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_conn_find_device1));
        settingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_conn_find_device2));
        settingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_conn_find_device3));
        settingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_conn_find_device4));
        tv_setting_conn_find_device_cancel = (TextView) findViewById(R.id.tv_setting_conn_find_device_cancel);
        tv_setting_conn_find_device_cannot_see = (TextView) findViewById(R.id.tv_setting_conn_find_device_cannot_see);
        tv_setting_conn_findDevice_next = (TextView) findViewById(R.id.tv_setting_conn_findDevice_next);
    }

    /**
     * Resets the page for a fresh scan. It runs from onResume, including when Next is pressed with
     * nothing selected.
     */
    private void initData() {

        //向手机申请打开蓝牙
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivity(enableBtIntent);

        // Only the two known model strings change the background; any other value keeps the one
        // already set.
        switch (DeviceHelper.selectDeviceType) {
            case "TorroMex3":
                ll_setting_find_device.setBackgroundResource(R.mipmap.setting_connect_start_torromex3_img);
                break;
            case "TorroMex3 HR":
                ll_setting_find_device.setBackgroundResource(R.mipmap.setting_connect_start_torromex3_hr_img);
                break;
        }

        // The adapter is fetched once and reused on later resets; scanLeDeviceEx needs it to be
        // non-null.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Emptying the list and the row labels together restarts the index pairing at row 0.
        if (bluetoothDevices == null) {
            bluetoothDevices = new ArrayList<BluetoothDevice>();
        } else {
            bluetoothDevices.clear();
        }
        for (SettingFindDeviceItem settingFindDeviceItem : settingFindDeviceItems) {
            settingFindDeviceItem.setText("");
        }
        //清空原来选中
        cleanSelect();
        tv_setting_conn_findDevice_next.setText(R.string.s_public_next);
        tv_setting_conn_find_device_cannot_see.setVisibility(View.INVISIBLE);
        isTryAgain = false;
        // Dropping the old choice means Next without a new tap scans again instead of connecting
        // to a device from an earlier scan.
        currentSelectDevice = null;

        DeviceCommander.getInstance().reconnect();

    }

    @Override
    public void setListener() {
        for (SettingFindDeviceItem settingFindDeviceItem : settingFindDeviceItems) {
            settingFindDeviceItem.setOnClickListener(this);
        }
        tv_setting_conn_find_device_cancel.setOnClickListener(this);
        tv_setting_conn_findDevice_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every click first needs DeviceHelper.checkBluetoothReady to pass; if it fails, nothing
        // changes, not even the checked row.
        if (!DeviceHelper.checkBluetoothReady(context, false)) {
            return;
        }
        // Unchecks all rows before handling any click. After a row tap at most one row is checked,
        // and a tap on Cancel or Next also clears the check marks.
        cleanSelect();
        // This is null only before the first initData, so clicks that come before the page has
        // resumed are ignored.
        if (bluetoothDevices == null) {
            return;
        }
        Bundle bundle;
        switch (v.getId()) {
            case R.id.sfdi_setting_conn_find_device1:
                // Row N selects a device only if at least N were found. For example, with two
                // devices a tap on row 3 leaves every row unchecked and currentSelectDevice as it
                // was.
                if (bluetoothDevices.size() >= 1) {
                    settingFindDeviceItems.get(0).setChecked(true);
                    currentSelectDevice = bluetoothDevices.get(0);
                    LogUtil.info(TAG, "选中device1 设备名:" + currentSelectDevice.getName()
                            +" MAC:" +currentSelectDevice.getAddress());
                }
                break;
            case R.id.sfdi_setting_conn_find_device2:
                if (bluetoothDevices.size() >= 2) {
                    settingFindDeviceItems.get(1).setChecked(true);
                    currentSelectDevice = bluetoothDevices.get(1);
                    LogUtil.info(TAG, "选中device2 设备名:" + currentSelectDevice.getName()
                            +" MAC:" +currentSelectDevice.getAddress() );
                }
                break;
            case R.id.sfdi_setting_conn_find_device3:
                if (bluetoothDevices.size() >= 3) {
                    settingFindDeviceItems.get(2).setChecked(true);
                    currentSelectDevice = bluetoothDevices.get(2);
                    LogUtil.info(TAG, "选中device3 设备名:" + currentSelectDevice.getName()
                            +" MAC:" +currentSelectDevice.getAddress() );
                }
                break;
            case R.id.sfdi_setting_conn_find_device4:
                if (bluetoothDevices.size() >= 4) {
                    settingFindDeviceItems.get(3).setChecked(true);
                    currentSelectDevice = bluetoothDevices.get(3);
                    LogUtil.info(TAG, "选中device4 设备名:" + currentSelectDevice.getName()
                            +" MAC:" +currentSelectDevice.getAddress() );
                }
                break;

            // Stops the scan and its timeout but stays on this page; the list and the current
            // choice are kept.
            case R.id.tv_setting_conn_find_device_cancel:
                scanLeDevice(false);
                break;

            case R.id.tv_setting_conn_findDevice_next:
                // Try-again mode restores the Next label and hides the hint, then scans again
                // without clearing the list.
                if (isTryAgain) {
                    isTryAgain = false;
                    tv_setting_conn_findDevice_next.setText(R.string.s_public_next);
                    tv_setting_conn_find_device_cannot_see.setVisibility(View.INVISIBLE);
                    scanLeDevice(true);
                } else {
                    // Stopping first keeps late scan results from changing the list while the page
                    // hands off.
                    scanLeDevice(false);
                    if (currentSelectDevice != null) {
                        //连接手表前清空消息队列
                        DeviceCommander.getInstance().clearData();
                        // The address goes to DeviceCommander before the pair page opens. The same
                        // address and the device name travel in the bundle under the keys "mac"
                        // and "name".
                        DeviceCommander.getInstance().sendText(currentSelectDevice.getAddress());
                        bundle = new Bundle();
                        bundle.putString("mac",
                                currentSelectDevice.getAddress());
                        bundle.putString("name",
                                currentSelectDevice.getName());
                        UiManager.getInstance().showUI(SettingConnPairUI.class, bundle);
                        // Returning here keeps the reset below from running after the page is
                        // left.
                        return;
                    }
                    // With no device chosen, Next resets the page and starts a fresh 20-second
                    // scan.
                    onResume();
                }
                break;
        }
    }

    @Override
    public void goBack() {
        // Back leads to the light-device tip page.
        UiManager.getInstance().navigateTo(SettingConnLightDeviceTipUI.class);

    }

    /**
     * Each showing of the page resets state and starts a scan, so results from an earlier visit
     * never remain.
     */
    @Override
    public void onResume() {
        initData();
        scanLeDevice(true);
    }

    /**
     * Only unchecks the rows; currentSelectDevice is left as it is.
     */
    private void cleanSelect() {
        for (SettingFindDeviceItem settingFindDeviceItem : settingFindDeviceItems) {
            settingFindDeviceItem.setChecked(false);
        }
    }

    /**
     * Scans through BluetoothAdapter.startLeScan with mLeScanCallback. Its timeout is an anonymous
     * runnable, so scanLeDevice cannot cancel it the way it cancels stopScanRunnable.
     */
    private void scanLeDeviceEx(final boolean enable) {
        if (enable) {
            LogUtil.info(TAG, "准备扫描设备...");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                }
            }, SCAN_TIMEOUT);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            LogUtil.info(TAG, "停止扫描...!!!");
            if (mBluetoothAdapter != null && mLeScanCallback != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            // Stopping with an empty list switches Next to the try-again label and shows the
            // cannot-see hint.
            if (bluetoothDevices.size() == 0) {
                isTryAgain = true;
                tv_setting_conn_findDevice_next.setText(R.string.s_public_try_again);
                tv_setting_conn_find_device_cannot_see.setVisibility(View.VISIBLE);
            }
        }
    }

     /**
      * Starting depends on DeviceHelper.checkGpsEnabled(true); if that fails, neither a scan nor a
      * timeout is set. Removing stopScanRunnable before posting restarts the timer: starts at 0 s
      * and at 15 s end the scan at 35 s, not at 20 s.
      */
     final void scanLeDevice(final boolean enable) {
        if (enable) {
            if (DeviceHelper.checkGpsEnabled(true)) {
                mHandler.removeCallbacks(stopScanRunnable);
                mHandler.postDelayed(stopScanRunnable, SCAN_TIMEOUT);
                BleScanner.getInstance().startScan(bluetoothScanResultCallBack);
            }
        } else {
            // Stopping cancels the pending timeout so it cannot fire later into a new scan.
            mHandler.removeCallbacks(stopScanRunnable);
            BleScanner.getInstance().stopScan();
        }
    }

    /**
     * Receives each device that BleScanner reports while a scan started by scanLeDevice is
     * running.
     */
    private BleScanner.ScanResultCallback bluetoothScanResultCallBack
            = new BleScanner.ScanResultCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi) {
            try {
                String name = bluetoothDevice.getName();
                LogUtil.info(TAG, "扫描到的设备:" + name + " mac:"
                        + bluetoothDevice.getAddress());
                // Keeps only names that contain the chosen model followed by "#". With
                // selectDeviceType "TorroMex3", a name containing "TorroMex3#" passes, but one
                // containing "TorroMex3 HR#" does not, because a space follows "TorroMex3" there.
                if (name != null && name.length() > 8 && name.contains(DeviceHelper.selectDeviceType+"#")) {
                    // BluetoothDevice equality compares the hardware address, so repeated reports
                    // of one device are only logged.
                    if (!bluetoothDevices.contains(bluetoothDevice)) {
                        bluetoothDevices.add(bluetoothDevice);
                        // After the add the size is at least 1. Devices 1 to 4 fill rows 0 to 3; a
                        // fifth match is still added to the list, but it has no row and stops the
                        // scan.
                        if (bluetoothDevices.size() < 5 && bluetoothDevices.size() > 0) {
                            LogUtil.info(TAG, "+++找到一个蓝牙设备:" + bluetoothDevice.getAddress());
                            // The new device's index: 0 for the first match, 3 for the fourth.
                            final int slot = bluetoothDevices.size() - 1;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (bluetoothDevices.size() > 0) {
                                        // Uses the slot index taken at post time, so each name
                                        // lands in the slot of its own device.
                                        settingFindDeviceItems.get(slot).setText(name);
                                    }
                                }
                            });
                        } else {
                            scanLeDevice(false);
                        }
                    } else {
                        LogUtil.info(TAG, "找到一个相同的");
                    }
                }
            } catch (Exception e) {
            }
        }
    };



    /**
     * Applies the same filtering and row filling as bluetoothScanResultCallBack, in the callback
     * form that BluetoothAdapter.startLeScan takes; scanLeDeviceEx passes it in.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @SuppressLint("NewApi")
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
                        try {

                        String name = bluetoothDevice.getName();
                        LogUtil.info(TAG, "扫描到的设备:" + name + " mac:"
                                     + bluetoothDevice.getAddress());
                        if (name != null && name.length() > 8 && name.contains(DeviceHelper.selectDeviceType+"#")) {
                            if (!bluetoothDevices.contains(bluetoothDevice)) {
                                bluetoothDevices.add(bluetoothDevice);
                                if (bluetoothDevices.size() < 5 && bluetoothDevices.size() > 0) {
                                    LogUtil.info(TAG, "+++找到一个蓝牙设备:" + bluetoothDevice.getAddress());
                                    final int slot = bluetoothDevices.size() - 1;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (bluetoothDevices.size() > 0) {
                                                settingFindDeviceItems.get(slot).setText(name);
                                            }
                                        }
                                    });
                                } else {
                                    scanLeDevice(false);
                                }
                            } else {
                                LogUtil.info(TAG, "找到一个相同的");
                            }
                        }
                        }catch (Exception e){}
                }
            };


}
