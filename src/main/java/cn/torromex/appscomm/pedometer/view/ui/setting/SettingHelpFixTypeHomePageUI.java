/*
 * Lets the user pick a nearby pedometer by Bluetooth scan, make it vibrate to confirm it is the
 * right unit, then move on to the repair screens. onResume resets all selection state and starts a
 * scan that stops after a timeout or once six matching devices are found. The first five matches
 * fill the five list slots in order. Tapping a filled slot connects to that device and queues
 * vibration commands. The command-type -6 success callback then asks the user to confirm the
 * vibration.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.a.a.device.VibrationTestCommand;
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

public class SettingHelpFixTypeHomePageUI extends BaseUI {

	/**
	 * A Class object, not a string, passed as the tag to every LogUtil call here.
	 */
	static final Class TAG = SettingHelpFixTypeHomePageUI.class;
	/**
	 * Milliseconds; used as the postDelayed delay for stopScanRunnable.
	 */
	private final int SCAN_TIMEOUT = 20000;// 搜索超时时长

	/**
	 * The five clickable slots, in the order added in init; slot i shows and selects
	 * bluetoothDevices.get(i).
	 */
	List<SettingFindDeviceItem> SettingFindDeviceItems;
	/**
	 * Matching devices in discovery order, without duplicates; may reach six entries, because the
	 * sixth is added before the scan is stopped.
	 */
	List<BluetoothDevice> bluetoothDevices;
	/**
	 * Null until a filled slot is tapped; it is reset to null on every initData call.
	 */
	BluetoothDevice currentSelectDevice;
	/**
	 * Non-null while the vibration-confirm dialog is showing, so repeated -6 callbacks don't stack
	 * dialogs.
	 */
	AlertDialog dialog;
	/**
	 * True from sendShock until the user confirms or taps fix-now; only while true does a -6
	 * callback open the confirm dialog.
	 */
	boolean shockStatus = false; // 测试震动状态

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * 结果按钮
	 */
	private TextView tv_setting_fix_type_home_page_scan,
			tv_setting_help_fix_type_home_page_fix_now;

	public SettingHelpFixTypeHomePageUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.SETTING_HELP_FIX_TYPE_HOME_PAGE;
	}

	@Override
	public void init() {

		middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_help_fix_type_home_page, null);

		// The order of these adds fixes the slot index that onClick and the scan callback use.
		SettingFindDeviceItems = new ArrayList<SettingFindDeviceItem>();
		SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_type_home_page_device1));
		SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_type_home_page_device2));
		SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_type_home_page_device3));
		SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_type_home_page_device4));
		SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_type_home_page_device5));
		
		tv_setting_fix_type_home_page_scan = (TextView) findViewById(R.id.tv_setting_fix_type_home_page_scan);
		tv_setting_help_fix_type_home_page_fix_now = (TextView) findViewById(R.id.tv_setting_help_fix_type_home_page_fix_now);

	}

	/**
	 * Resets the screen to a fresh, empty scan state; onResume runs it before scanning, because
	 * scanLeDevice uses mHandler, which is built here.
	 */
	private void initData() {
		
		// Requests Bluetooth enabling on every call, including each rescan.
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		context.startActivity(enableBtIntent);
		//修复固件
		if (mHandler == null) {
			// Built only once, so later rescans reuse the same handler and any runnables already
			// posted to it.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 13:
						LogUtil.info(TAG, "下载固件中...!!!");
						DialogHelper.showProgressDialog(context, context.getString(R.string.s_public_connect));
						break;
					case 11:
						LogUtil.info(TAG, "下载固件成功...!!!");
						DialogHelper.dismissDialogs();
						// Reuses an existing bundle and adds the flags the DFU updating screen
						// reads: a redo flag and the selected device's name.
						if (bundle == null) {
							bundle = new Bundle();
						}
						bundle.putBoolean("isRedoDFU",true);
						bundle.putString("dfuName", currentSelectDevice.getName());
						LogUtil.info(TAG, "需要升级的设备是"+currentSelectDevice.getName());
						// The background task is stopped before switching to the update screen.
						BackgroundTaskManager.getInstance().stopTask();
						UiManager.getInstance().showUI(
								SettingDFUUpdatingUI.class, bundle);
						break;
					case 12:
						LogUtil.info(TAG, "下载固件失败...!!!");
						DialogHelper.dismissDialogs();
						Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_LONG).show();          
						break;
					}
				}
			};
		}
				
		
		// Fetched lazily from the system BluetoothManager and kept for later calls.
		if (mBluetoothAdapter == null) {
			BluetoothManager mBluetoothManager=(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
		
		if (bluetoothDevices == null) {
			bluetoothDevices = new ArrayList<BluetoothDevice>();
		}
		
		// Cleared before the labels are blanked, so the slots and the list start empty together.
		bluetoothDevices.clear();
		
		for (SettingFindDeviceItem item:SettingFindDeviceItems) {
			item.setText("");
		}
		cleanSelect();
		tv_setting_help_fix_type_home_page_fix_now
				.setText(R.string.s_setting_help_fix_type_fix_now);
		currentSelectDevice = null;
		shockStatus = false;
		dialog = null;
		
		BluetoothUtil.getInstance().startServiceOnly();
	}

	@Override
	public void setListener() {
		
		for(SettingFindDeviceItem item:SettingFindDeviceItems){
			item.setOnClickListener(this);
		}
		tv_setting_fix_type_home_page_scan.setOnClickListener(this);
		tv_setting_help_fix_type_home_page_fix_now.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		// Clicks are ignored unless Bluetooth is ready.
		if (DeviceHelper.checkBluetoothReady(context, false)) {
			
			// Runs for every button, so scan and fix-now also uncheck all slots.
			cleanSelect();
			
			if(bluetoothDevices!=null){
				switch (view.getId()) {
				case R.id.sfdi_setting_help_fix_type_home_page_device1:
					LogUtil.info(TAG, "选择中设备1");
					// Guards against empty slots: with two devices found, tapping slot 3 only
					// clears the selection.
					if(bluetoothDevices.size()>=1){
						SettingFindDeviceItems.get(0).setChecked(true);
						currentSelectDevice = bluetoothDevices.get(0);
						sendShock();
						LogUtil.info(TAG, "选中device1 设备名:"+currentSelectDevice.getName()+" MAC:"+currentSelectDevice.getAddress());
						}
					break;
				case R.id.sfdi_setting_help_fix_type_home_page_device2:
					LogUtil.info(TAG, "选择中设备2");
					if(bluetoothDevices.size()>=2){
						SettingFindDeviceItems.get(1).setChecked(true);
						currentSelectDevice = bluetoothDevices.get(1);
						sendShock();
						LogUtil.info(TAG, "选中device2 设备名:"+currentSelectDevice.getName()+" MAC:"+currentSelectDevice.getAddress());
					}
					break;
				case R.id.sfdi_setting_help_fix_type_home_page_device3:
					LogUtil.info(TAG, "选择中设备3");
					if(bluetoothDevices.size()>=3){
						SettingFindDeviceItems.get(2).setChecked(true);
						currentSelectDevice = bluetoothDevices.get(2);
						sendShock();
						LogUtil.info(TAG, "选中device3 设备名:"+currentSelectDevice.getName()+" MAC:"+currentSelectDevice.getAddress());
					}
					break;
				case R.id.sfdi_setting_help_fix_type_home_page_device4:
					LogUtil.info(TAG, "选择中设备4");
					if(bluetoothDevices.size()>=4){
						SettingFindDeviceItems.get(3).setChecked(true);
						currentSelectDevice = bluetoothDevices.get(3);
						sendShock();
						LogUtil.info(TAG, "选中device4 设备名:"+currentSelectDevice.getName()+" MAC:"+currentSelectDevice.getAddress());
					}
					break;
				case R.id.sfdi_setting_help_fix_type_home_page_device5:
					LogUtil.info(TAG, "选择中设备5");
					if(bluetoothDevices.size()>=5){
						SettingFindDeviceItems.get(4).setChecked(true);
						currentSelectDevice = bluetoothDevices.get(4);
						sendShock();
						LogUtil.info(TAG, "选中device5 设备名:"+currentSelectDevice.getName()+" MAC:"+currentSelectDevice.getAddress());
					}
					break;
				case R.id.tv_setting_fix_type_home_page_scan:
					LogUtil.info(TAG, "重新扫描");
					// Rescans through onResume, which resets the list and selection first.
					onResume();
					break;
				case R.id.tv_setting_help_fix_type_home_page_fix_now:
					LogUtil.info(TAG, "现在修复");
					// Stops scanning first; with a device selected, shockStatus is cleared before
					// the stop-vibration command, so its -6 result only dismisses dialogs.
					scanLeDevice(false);
					if(currentSelectDevice!=null){
						shockStatus = false;
						BluetoothUtil.getInstance().addCommand(new VibrationTestCommand(this, 1, (byte) 0));
					}else{
						Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_LONG).show();  
					}
					break;
				}
			}
		}
	}

	@Override
	public void goBack() {

		UiManager.getInstance().navigateTo(SettingHelpFixTypeUI.class);
	}

	@Override
	public void onResume() {
		// initData must run before scanLeDevice(true), which depends on the handler and the
		// cleared list.
		initData();
		scanLeDevice(true);
	}

	private void cleanSelect(){
		for(SettingFindDeviceItem item:SettingFindDeviceItems){
			item.setChecked(false);
		}
	}
	
	/**
	 * Drops pending commands and releases the current link before connecting to the chosen MAC, so
	 * no queued command reaches the new device.
	 */
	private void sendShock(){
		DialogHelper.showProgressDialog(context, context.getString(R.string.s_public_connect),false);
		//连接设备
		BluetoothUtil.getInstance().clearCommands();
		BluetoothUtil.getInstance().release();
		DeviceHelper.skipNextCheck=true;
		BluetoothUtil.getInstance().connectToMac(currentSelectDevice.getAddress());
		// Set before the commands are queued, so their -6 results are treated as part of the
		// vibration check.
		shockStatus = true;
		// Three identical start-vibration commands (flag 1) are queued; the dialog guard in the
		// success callback keeps their results from opening more than one dialog.
		BluetoothUtil.getInstance().addCommand(new VibrationTestCommand(this, 1, (byte) 1));
		BluetoothUtil.getInstance().addCommand(new VibrationTestCommand(this, 1, (byte) 1));
		BluetoothUtil.getInstance().addCommand(new VibrationTestCommand(this, 1, (byte) 1));
	}
	
	/**
	 * 搜索设备
	 * 
	 * 
	 * @param enable
	 *            true or false
	 */
    final void scanLeDevice(boolean enable) {
		// With enable true, scans only if the GPS check passes, and re-arms the timeout so the
		// scan stops 20000 ms after the latest start; false cancels the timeout and stops at once.
		if (enable) {
			LogUtil.info(TAG, "准备扫描设备...");
			// 二十秒后自动停止搜索
			if(DeviceHelper.checkGpsEnabled(true)){
				//扫描设备
				mHandler.removeCallbacks(stopScanRunnable);
				mHandler.postDelayed(stopScanRunnable, SCAN_TIMEOUT);
				// Stopping first means a rescan never leaves two scans running.
				BleScanner.getInstance().stopScan();
				BleScanner.getInstance().startScan(bluetoothScanResultCallBack);
			}
		} else {
			LogUtil.info(TAG, "停止扫描...!!!");
			//停止扫描
			mHandler.removeCallbacks(stopScanRunnable);
			BleScanner.getInstance().stopScan();
		}
	}


	/**
	 * Runs on mHandler after SCAN_TIMEOUT and only stops the scanner; the slots keep their labels.
	 */
	Runnable stopScanRunnable = new Runnable() {
		@Override
		public void run() {
			LogUtil.info(TAG, "停止扫描...!!!");
			//停止扫描
			BleScanner.getInstance().stopScan();
		}
	};
	
	/**
	 * Runs on the scanner's thread; list changes happen here, while slot labels are posted to
	 * mHandler.
	 */
	private BleScanner.ScanResultCallback bluetoothScanResultCallBack=new BleScanner.ScanResultCallback() {
		
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi) {
			
			try {
				final String name = device.getName();
				LogUtil.info(TAG,"扫描到的设备:"+name+" mac:"+device.getAddress());
				// Only devices whose name contains the expected model substring are kept; null
				// names are skipped.
				if (name != null && name.length() >= 8 && (name.contains("TorroMex3") || name.contains("TorroMex3 HR"))){
					if(!bluetoothDevices.contains(device)){
						bluetoothDevices.add(device);
						// Example: the sixth distinct match makes the size 6, so it gets no slot
						// and scanning stops.
						if(bluetoothDevices.size()<6){
							LogUtil.info(TAG,"+++找到一个蓝牙设备:"+device.getAddress());
							// The index is taken now, e.g. the third match gets index 2 and labels
							// slot device3.
							final int index = bluetoothDevices.size()-1;
							mHandler.post(new Runnable() {
								public void run() {
								// The slot index is taken when the device was found; the label
								// is skipped if the list was cleared since then.
								if (index < bluetoothDevices.size() && bluetoothDevices.get(index).equals(device)) {
									SettingFindDeviceItems.get(index).setText(name);
								}
								}
							});
						}else{
							scanLeDevice(false);
						}
					}else{
						LogUtil.info(TAG,"找到一个相同的");
					}
				}
			} catch (Exception e) {
				// 忽略扫描回调中的异常
			}
		}
	};
	
	 private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

			@SuppressLint("NewApi")
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				try {
					final String name = device.getName();
					LogUtil.info(TAG, "扫描到的设备:" + name+" mac:"+device.getAddress());
					if (name != null
							&& name.length() >= 8
							&& (name.contains("TorroMex3") || name
									.contains("TorroMex3 HR"))) {
						if(!bluetoothDevices.contains(device)){
							bluetoothDevices.add(device);
							if(bluetoothDevices.size()<6){
								LogUtil.info(TAG, "+++找到一个蓝牙设备:"+device.getAddress());
								mHandler.post(new Runnable() {
									public void run() {
										SettingFindDeviceItems.get(bluetoothDevices.size()-1).setText(name);
									}
								});
							}else{
								scanLeDevice(false);
							}
						}else{
							LogUtil.info(TAG, "找到一个相同的");
						}
					}
				} catch (Exception e) {
					// 忽略扫描回调中的异常
				}
		 }
	 };
		
	/**
	 * Any failed Bluetooth command ends the progress dialog and shows a generic failure toast.
	 */
	@Override
	public void onBluetoothFailedCallBack(Object result) {
		DialogHelper.dismissDialogs();
		Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_LONG).show();  
	}

	@Override
	public void onBluetoothSuccessCallBack(Object result) {

		if ((result instanceof PedometerCommand)) {
			PedometerCommand callBackResult = (PedometerCommand) result;
			switch (callBackResult.getCmdType()) {
			// Only command type -6 is handled; other success results are ignored.
			case -6:
				if (shockStatus) {
					// When a dialog is already open, further -6 results are only logged.
					if(dialog==null)
					{
							DialogHelper.dismissDialogs();
							dialog = DialogHelper.showOptionDialog(context, context.getString(R.string.s_setting_help_fix_type_home_page_confirm_shock), new DialogHelper.OptionCallback() {
							@Override
							public void onClickOK() {
								// Cleared before the stop-vibration command is sent, so its own -6
								// result won't reopen the dialog.
								shockStatus = false;
								BluetoothUtil.getInstance().addCommand(new VibrationTestCommand(SettingHelpFixTypeHomePageUI.this, 1, (byte) 0));
								UiManager.getInstance().navigateTo(SettingHelpFixTypeHomePageFixSNUI.class);
								dialog=null;
							}
				
							@Override
							public void onClickCancel() {
								// Cancel drops the link and pending commands; the user must tap a
								// slot again to reconnect.
								BluetoothUtil.getInstance().clearCommands();
								BluetoothUtil.getInstance().release();
								Toast.makeText(context, context.getString(R.string.s_setting_help_fix_type_home_page_reselect_device),Toast.LENGTH_SHORT).show();
								dialog=null;
								}
							});
					}else{
						LogUtil.info(TAG, "已经弹框提示了，此处不做处理...");
					}	
				}else{
					// Outside the vibration check, for example after fix-now, a -6 result only
					// closes the progress dialog.
					DialogHelper.dismissDialogs();
				}
					
			break;
			}
		}
	}
}
