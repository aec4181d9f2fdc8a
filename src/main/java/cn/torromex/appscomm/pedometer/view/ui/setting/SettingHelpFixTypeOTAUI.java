/*
 * Lists up to five nearby BLE devices whose names contain "28Z" or "38S", lets the user pick one,
 * downloads the matching firmware and then opens the DFU update screen for that device. onResume
 * resets the list and slots through initData, then starts a scan that ends after ten seconds or
 * when a sixth match appears. Scan results fill bluetoothDevices in discovery order, and slot i of
 * SettingFindDeviceItems shows entry i, so a tap on a slot picks the device at the same index.
 * mHandler is passed to the firmware download and reacts to codes 11, 12 and 13 by showing or
 * closing the progress dialog, switching screens or showing a failure toast.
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
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.FirmwareUpdater;
import cn.torromex.appscomm.pedometer.dfu.BackgroundTaskManager;
import cn.torromex.appscomm.pedometer.common.BleScanner;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.SettingFindDeviceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * OTA修复
 * 
 */
public class SettingHelpFixTypeOTAUI extends BaseUI {

	/**
	 * Logging tag passed to LogUtil.
	 */
	static final Class TAG = SettingHelpFixTypeOTAUI.class;

	// 设备列表
	List<SettingFindDeviceItem> SettingFindDeviceItems;

	private TextView tv_setting_fix_ota_scan;

	private TextView tv_setting_help_fix_ota_fix_now;

	/**
	 * Scan length in milliseconds (10 s); scanLeDevice(true) posts stopScanRunnable this long
	 * after starting.
	 */
	private final int SCAN_TIMEOUT = 10 * 1000;

	/**
	 * Timed stop posted by scanLeDevice(true); it only stops the scanner and leaves the device
	 * list and slots as they are.
	 */
	Runnable stopScanRunnable = new Runnable() {

		@Override
		public void run() {
			LogUtil.info(TAG, "停止扫描...!!!");
			BleScanner.getInstance().stopScan();
		}
	};

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Matching devices in discovery order, with no duplicates; index i maps to display slot i, and
	 * onClick reads it by the same index.
	 */
	List<BluetoothDevice> bluetoothDevices;

	/**
	 * Device picked by the last slot tap that found an entry; initData resets it to null.
	 */
	BluetoothDevice currentSelectDevice;

	// 正在下载固件的设备名
	private String dfuDeviceName;

	/**
	 * Active scan callback: keeps a device only if its name has at least 8 characters and contains
	 * "28Z" or "38S"; a device already listed is only logged.
	 */
	private BleScanner.ScanResultCallback bluetoothScanResultCallBack = new BleScanner.ScanResultCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi) {
			try {
				final String name = device.getName();
				LogUtil.info(TAG, "扫描到的设备:" + name + " mac:" + device.getAddress());
				if (name != null && name.length() >= 8) {
					if (name.contains("28Z")||name.contains("38S")) {
						if (!bluetoothDevices.contains(device)) {
							bluetoothDevices.add(device);
							// size is captured here so the posted Runnable writes to the slot
							// chosen now, even if more devices arrive before it runs; for example
							// the third match gives size 3 and fills slot index 2.
							final int size = bluetoothDevices.size();
							if (size<6&&size>0) {
								// 显示扫描到的设备
								LogUtil.info(TAG, "+++找到一个蓝牙设备:" + device.getAddress());
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										SettingFindDeviceItems.get(size-1).setText(name);
									}
								});
								
							} else {
								// Reached when the sixth distinct match is added: it stays in
								// bluetoothDevices but has no slot, and scanning stops.
								scanLeDevice(false);
							}
						} else {
							LogUtil.info(TAG, "找到一个相同的");
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@SuppressLint("NewApi")
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			try {
				final String name = device.getName();
				LogUtil.info(TAG, "扫描到的设备:" + name + " mac:" + device.getAddress());
				if (name != null && name.length() >= 8) {
					if (name.contains("28Z")||name.contains("38S")) {
						if (!bluetoothDevices.contains(device)) {
							bluetoothDevices.add(device);
							if (bluetoothDevices.size()<6&&bluetoothDevices.size()>0) {
								// 显示扫描到的设备
								LogUtil.info(TAG, "+++找到一个蓝牙设备:" + device.getAddress());
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										SettingFindDeviceItems.get(bluetoothDevices.size()-1).setText(name);
									}
								});
								
							} else {
								scanLeDevice(false);
							}
						} else {
							LogUtil.info(TAG, "找到一个相同的");
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};
	
	public SettingHelpFixTypeOTAUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.SETTING_HELP_FIX_TYPE_OTA;
	}

	@Override
	public void init() {
		middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_help_fix_type_ota, null);
		// The five slots are collected in order, and their position in this list is the index used
		// by the scan callback and onClick.
		SettingFindDeviceItems = new ArrayList<SettingFindDeviceItem>();
		SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_ota_device1));
		SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_ota_device2));
		SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_ota_device3));
		SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_ota_device4));
		SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_ota_device5));

		tv_setting_fix_ota_scan = (TextView) findViewById(R.id.tv_setting_fix_ota_scan);

		tv_setting_help_fix_ota_fix_now = (TextView) findViewById(R.id.tv_setting_help_fix_ota_fix_now);

	}

	/**
	 * Runs on every resume and on the rescan button: asks the system to enable Bluetooth, creates
	 * the handler and adapter only once, then empties the device list, the slot texts, the check
	 * marks and the current selection.
	 */
	private void initData() {

		// 请求打开蓝牙
		Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		context.startActivity(enableBluetoothIntent);

		if (mHandler==null) {
			// Created only when no handler exists yet, so repeated resumes reuse one handler.
			mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 11:// 下载固件成功
						LogUtil.info(TAG, "下载固件成功...!!!");
						DialogHelper.dismissDialogs();
						if (bundle==null) {
							bundle = new Bundle();
						}
						// 需要修复
						bundle.putBoolean("isRedoDFU", true);
						// dfuDeviceName is recorded when the download starts, so a rescan before
						// the download finishes does not change the device to update.
						bundle.putString("dfuName", dfuDeviceName);
						
						LogUtil.info(TAG, "需要升级的设备是"+dfuDeviceName);
						
						// Any running update task is stopped before switching to the DFU screen,
						// so a task for an earlier device does not run during the update.
						BackgroundTaskManager.getInstance().stopTask();
						// 跳转之前,清空队列任务
						UiManager.getInstance().showUI(SettingDFUUpdatingUI.class, bundle);
						break;
					case 12:// 下载固件失败
						LogUtil.info(TAG, "下载固件失败...!!!");
						DialogHelper.dismissDialogs();
						Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_LONG).show();
						break;
					case 13:// 下载固件中
						LogUtil.info(TAG, "下载固件中...!!!");
						// Code 13 is sent by the fix-now branch before the download starts, so the
						// dialog is up during the download; codes 11 and 12 dismiss it.
						DialogHelper.showProgressDialog(context, context.getString(R.string.s_public_connect));
						break;

					default:
						break;
					}
				}
			};
		}
		
		if (mBluetoothAdapter==null) {
			mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		}
		if (bluetoothDevices == null) {
			bluetoothDevices = new ArrayList<BluetoothDevice>();
		}

		// 清掉上次搜索结果
		bluetoothDevices.clear();
		// 清空显示的设备名
		for (SettingFindDeviceItem item : SettingFindDeviceItems) {
			item.setText("");
		}
		cleanSelect();
		tv_setting_help_fix_ota_fix_now.setText(R.string.s_setting_help_fix_type_fix_now);

		currentSelectDevice = null;
	}

	@Override
	public void setListener() {
		for (SettingFindDeviceItem item : SettingFindDeviceItems) {
			item.setOnClickListener(this);
		}

		tv_setting_fix_ota_scan.setOnClickListener(this);
		tv_setting_help_fix_ota_fix_now.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored entirely until Bluetooth is ready.
		if (!DeviceHelper.checkBluetoothReady(context, false)) {
			return;
		}

		// 选择搜索到的设备
		// 取消前一次选择
		cleanSelect();

		// bluetoothDevices stays null until the first initData, so taps before any resume do
		// nothing.
		if (bluetoothDevices == null) {
			return;
		}
		// All check marks were cleared above, even for the scan and fix-now buttons; each slot
		// case checks the list size first, so a tap on an empty slot leaves nothing checked and
		// keeps the earlier currentSelectDevice.
		switch (v.getId()) {
		case R.id.sfdi_setting_help_fix_ota_device1:
			LogUtil.info(TAG, "选择中设备1");
			if (bluetoothDevices.size() >= 1) {
				SettingFindDeviceItems.get(0).setChecked(true);
				currentSelectDevice = bluetoothDevices.get(0);
				LogUtil.info(TAG, "选中device1 设备名:" + currentSelectDevice.getName() + " MAC:"
						+ currentSelectDevice.getAddress());
			}
			break;
		case R.id.sfdi_setting_help_fix_ota_device2:
			LogUtil.info(TAG, "选择中设备2");
			if (bluetoothDevices.size() >= 2) {
				SettingFindDeviceItems.get(1).setChecked(true);
				currentSelectDevice = bluetoothDevices.get(1);
				LogUtil.info(TAG, "选中device2 设备名:" + currentSelectDevice.getName() + " MAC:"
						+ currentSelectDevice.getAddress());
			}
			break;
		case R.id.sfdi_setting_help_fix_ota_device3:
			LogUtil.info(TAG, "选择中设备3");
			if (bluetoothDevices.size() >= 3) {
				SettingFindDeviceItems.get(2).setChecked(true);
				currentSelectDevice = bluetoothDevices.get(2);
				LogUtil.info(TAG, "选中device3 设备名:" + currentSelectDevice.getName() + " MAC:"
						+ currentSelectDevice.getAddress());
			}
			break;
		case R.id.sfdi_setting_help_fix_ota_device4:
			LogUtil.info(TAG, "选择中设备4");
			if (bluetoothDevices.size() >= 4) {
				SettingFindDeviceItems.get(3).setChecked(true);
				currentSelectDevice = bluetoothDevices.get(3);
				LogUtil.info(TAG, "选中device4 设备名:" + currentSelectDevice.getName() + " MAC:"
						+ currentSelectDevice.getAddress());
			}
			break;
		case R.id.sfdi_setting_help_fix_ota_device5:
			LogUtil.info(TAG, "选择中设备5");
			if (bluetoothDevices.size() >= 5) {
				SettingFindDeviceItems.get(4).setChecked(true);
				currentSelectDevice = bluetoothDevices.get(4);
				LogUtil.info(TAG, "选中device5 设备名:" + currentSelectDevice.getName() + " MAC:"
						+ currentSelectDevice.getAddress());
			}
			break;
			
		case R.id.tv_setting_fix_ota_scan:
			LogUtil.info(TAG, "重新扫描");
			// Rescan repeats the whole resume path, so the Bluetooth enable request is sent again
			// and earlier results and selection are dropped.
			onResume();
			break;
		case R.id.tv_setting_help_fix_ota_fix_now:
			LogUtil.info(TAG, "现在修复");
			// The scan is stopped first, whether or not a device has been selected.
			scanLeDevice(false);
			
			if (currentSelectDevice==null) {
				Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_LONG).show();
			} else {
				dfuDeviceName = currentSelectDevice.getName();
				mHandler.sendEmptyMessage(13);
				// The name decides the firmware type: "28Z" gives torromex3 and "38S" gives
				// torromex3hr; a name containing both ends as torromex3hr because the second check
				// overwrites the first. Any other name leaves the empty string and sends code 12
				// instead of downloading.
				String deviceType = "";
				if (currentSelectDevice.getName().contains("28Z")) {
					deviceType = "torromex3";
				}
				if (currentSelectDevice.getName().contains("38S")) {
					deviceType = "torromex3hr";
				}
				LogUtil.info(TAG, "选择的设备是 : "+deviceType);
				if (!TextUtils.isEmpty(deviceType)) {
					// 下载最新固件
					FirmwareUpdater.getInstance().downloadFirmware(mHandler, deviceType, true);
				} else {
					mHandler.sendEmptyMessage(12);
				}
			} 
			
			break;

		default:
			break;
		}

	}

	// 如果返回，返回修复类型列表
	@Override
	public void goBack() {
		UiManager.getInstance().navigateTo(SettingHelpFixTypeUI.class);
	}

	@Override
	public void onResume() {
		// The reset runs before the scan, so results from an earlier scan never stay in the slots.
		initData();
		scanLeDevice(true);
	}

	private void cleanSelect() {
		for (SettingFindDeviceItem item : SettingFindDeviceItems) {
			item.setChecked(false);
		}
	}

	/**
	 * Starting needs GPS enabled, or it returns without scanning or scheduling a stop. Any pending
	 * timeout is removed before a new one is posted, so only the latest start sets the ten-second
	 * end, and a running scan is stopped before a new one starts. Stopping also removes the
	 * pending timeout.
	 */
	final void scanLeDevice(boolean enable) {
		if (enable) {
			LogUtil.info(TAG, "准备扫描设备...");
			if (!DeviceHelper.checkGpsEnabled(true)) {
				return;
			}

			// 10秒后结束扫描
			mHandler.removeCallbacks(stopScanRunnable);
			mHandler.postDelayed(stopScanRunnable, SCAN_TIMEOUT);
			BleScanner.getInstance().stopScan();
			BleScanner.getInstance().startScan(bluetoothScanResultCallBack);
		
		} else {
			LogUtil.info(TAG, "停止扫描...!!!");
			mHandler.removeCallbacks(stopScanRunnable);
			BleScanner.getInstance().stopScan();
		}
	}
}
