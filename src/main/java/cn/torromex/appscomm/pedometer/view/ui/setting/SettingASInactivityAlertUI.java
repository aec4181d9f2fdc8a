/*
 * Edits the device's inactivity alert: an on/off switch, an interval in minutes, a start and end
 * time, and a set of weekdays packed into one bitmask. onResume loads cached values from SpConfig,
 * draws them, then requests the device's current settings through DeviceCommander. Interval and
 * time wheels change the fields in memory and redraw. goSave packs the weekday buttons, reads the
 * switch and sends everything. A command type 94 success reply overwrites the fields (subtype 112)
 * or confirms a save (subtype 113), then caches all seven values and redraws.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.widget.TextWheelPopup;
import cn.torromex.appscomm.pedometer.widget.TimeWheelDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 久坐提醒
 */
public class SettingASInactivityAlertUI extends BaseUI {

	private static final Class TAG = SettingASInactivityAlertUI.class;
	
	private ListViewItem clv_setting_AD_inactivity_alert_switch,clv_setting_AD_inactivity_alert_interval,clv_setting_AD_inactivity_alert_start,clv_setting_AD_inactivity_alert_end;
	/**
	 * One button per weekday, Monday to Sunday, in the order that decides their bit positions in
	 * the cycle mask.
	 */
	private List<ToggleButton> toggleButtons;
	/**
	 * Not updated when the switch is tapped; goSave reads the switch view itself.
	 */
	private boolean curInactivityAlertSwitch;
	/**
	 * Weekday bitmask: bit 0 is Monday through bit 6 for Sunday. For example, Monday, Wednesday
	 * and Friday give 1 + 4 + 16 = 21.
	 */
	private int curInactivityAlertCycle;
	int curInactivityAlertInterval,curInactivityAlertStartHour,curInactivityAlertStartMin,curInactivityAlertEndHour,curInactivityAlertEndMin;
	
	/**
	 * Each popup is built on its first use and then reused, so its starting position comes from
	 * the values at that moment.
	 */
	private TextWheelPopup intervalWheel;
	private TimeWheelDialog startWheel,endWheel;
	
	public SettingASInactivityAlertUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.SETTING_ADVANCED_SETTINGS_INACTIVITY_ALERT;
	}

	@Override
	public void init() {
		middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_advanced_settings_inactivity_alert, null);
		clv_setting_AD_inactivity_alert_switch = (ListViewItem) findViewById(R.id.clv_setting_AD_inactivity_alert_switch);
		clv_setting_AD_inactivity_alert_interval = (ListViewItem) findViewById(R.id.clv_setting_AD_inactivity_alert_interval);
		clv_setting_AD_inactivity_alert_start = (ListViewItem) findViewById(R.id.clv_setting_AD_inactivity_alert_start);
		clv_setting_AD_inactivity_alert_end = (ListViewItem) findViewById(R.id.clv_setting_AD_inactivity_alert_end);
		// Insertion order matters: getCycle and setView map list index i to bit i.
		toggleButtons = new ArrayList<ToggleButton>();
		toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_monday));
		toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_tuesday));
		toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_wednesday));
		toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_thursday));
		toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_friday));
		toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_saturday));
		toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_sunday));
	}

	private void initData() {
		curInactivityAlertSwitch = (Boolean) SpConfig.getValue("inactivity_alert_switch", 4);
		curInactivityAlertInterval = (Integer) SpConfig.getValue("inactivity_alert_interval", 2);
		curInactivityAlertStartHour = (Integer) SpConfig.getValue("inactivity_alert_start_hour", 2);
		curInactivityAlertStartMin = (Integer) SpConfig.getValue("inactivity_alert_start_min", 2);
		curInactivityAlertEndHour = (Integer) SpConfig.getValue("inactivity_alert_end_hour", 2);
		curInactivityAlertEndMin = (Integer) SpConfig.getValue("inactivity_alert_end_min", 2);
		curInactivityAlertCycle = (Integer) SpConfig.getValue("inactivity_alert_cycle", 2);
		
		// The cached values are drawn before the device request goes out, so the screen is filled
		// while the reply is pending.
		LogUtil.info(TAG, "cycle : " + curInactivityAlertCycle);
		setSwitch();
		setView();
		// 获取最新设备数据
		DeviceCommander.getInstance().requestCycleAndWake(this);
	}

	@Override
	public void setListener() {
		// The switch and the weekday buttons get no listener; their state is read straight from
		// the views at save time.
		clv_setting_AD_inactivity_alert_interval.setOnClickListener(this);
		clv_setting_AD_inactivity_alert_start.setOnClickListener(this);
		clv_setting_AD_inactivity_alert_end.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clv_setting_AD_inactivity_alert_interval:
			showIntervalWheel();
			break;
		case R.id.clv_setting_AD_inactivity_alert_start:
			showStartWheel();
			break;
		case R.id.clv_setting_AD_inactivity_alert_end:
			showEndWheel();
			break;
		default:
			break;
		}
	}
	@Override
	public void goBack() {
		UiManager.getInstance().navigateTo(SettingAdvancedSettingsUI.class);
	}

	@Override
	public void goSave(TextView leftView, TextView rightView) {
		if (!BluetoothUtil.getInstance().isReady()) {
			Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
			return;
		}
		// An empty mask is rejected with a toast before any dialog is shown or command sent, so at
		// least one weekday must be checked.
		int cycle = getCycle();
		if (cycle == 0) {
			Toast.makeText(context, R.string.s_setting_AD_inactivity_alert_no_select_cycle, Toast.LENGTH_SHORT).show();
			return;
		}
		DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
		// The packed buttons and the switch are copied into the fields only now, after both checks
		// have passed.
		curInactivityAlertCycle = cycle;
		curInactivityAlertSwitch = clv_setting_AD_inactivity_alert_switch.getSwitchChecked();
		
		DeviceCommander.getInstance().setCycleAndWake(SettingASInactivityAlertUI.this, curInactivityAlertSwitch, curInactivityAlertCycle,
				curInactivityAlertInterval, curInactivityAlertStartHour, curInactivityAlertStartMin, curInactivityAlertEndHour, curInactivityAlertEndMin);
	}

	@Override
	public void onResume() {
		initData();
	}
	private void setSwitch(){
		clv_setting_AD_inactivity_alert_switch.setSwitchViewAndChecked(true, curInactivityAlertSwitch);
	}
	final void setView() {
		// The interval is shown as the number followed by the minute unit string, such as 45 with
		// that unit.
		clv_setting_AD_inactivity_alert_interval.setTextRightView(true, ""+curInactivityAlertInterval+" " + context.getString(R.string.s_activity_detail_unit_min));
		clv_setting_AD_inactivity_alert_start.setTextRightView(true, DateUtils.formatTwoDigits(curInactivityAlertStartHour) + ":" + DateUtils.formatTwoDigits(curInactivityAlertStartMin));
		clv_setting_AD_inactivity_alert_end.setTextRightView(true, DateUtils.formatTwoDigits(curInactivityAlertEndHour) + ":" + DateUtils.formatTwoDigits(curInactivityAlertEndMin));
		// 每个星期按钮对应周期的一位
		int cycleBit = 1;
		for (int i = 0; i < toggleButtons.size(); i++) {
			if ((curInactivityAlertCycle & cycleBit) > 0) {
				toggleButtons.get(i).setChecked(true);
			} else {
				toggleButtons.get(i).setChecked(false);
			}
			cycleBit <<= 1;
		}
	}
	
	private void showIntervalWheel(){
		if (intervalWheel == null) {
			// Interval to wheel index: 15 minutes is index 0, and 45 is 45 / 15 − 1 = 2.
			int intervalIndex = (curInactivityAlertInterval / 15)-1;
			intervalWheel = new TextWheelPopup(context, DeviceHelper.durationOptions,8,intervalIndex,
					new TextWheelPopup.OnTextSelectListener() {
				@Override
				public void callBack(int selectIndex) {
					// Index back to minutes: index 2 gives (2 + 1) × 15 = 45.
					curInactivityAlertInterval = (selectIndex+1)*15;
					// setView redraws the buttons from curInactivityAlertCycle, so the days
					// toggled on screen are packed first; otherwise the redraw would restore the
					// previous days.
					curInactivityAlertCycle = getCycle();
					setView();
				}
			});
		}
		intervalWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void showStartWheel(){
		if (startWheel == null) {
			startWheel = new TimeWheelDialog(context, 6,curInactivityAlertStartHour,curInactivityAlertStartMin, new TimeWheelDialog.OnTimeSetListener() {
				
				@Override
				public void callBack(int hour, int minute) {
					// Only the in-memory start time changes here; nothing reaches the device until
					// goSave.
					curInactivityAlertStartHour = hour;
					curInactivityAlertStartMin = minute;
					// Packs the on-screen days before setView redraws them, for the same reason as
					// in the interval callback.
					curInactivityAlertCycle = getCycle();
					setView();
				}
			});
		}
		startWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	private void showEndWheel(){
		if (endWheel == null) {
			endWheel = new TimeWheelDialog(context, 6,curInactivityAlertEndHour,curInactivityAlertEndMin, new TimeWheelDialog.OnTimeSetListener() {
				
				@Override
				public void callBack(int hour, int minute) {
					// Only the in-memory end time changes here; nothing reaches the device until
					// goSave.
					curInactivityAlertEndHour = hour;
					curInactivityAlertEndMin = minute;
					// Packs the on-screen days before setView redraws them, for the same reason as
					// in the interval callback.
					curInactivityAlertCycle = getCycle();
					setView();
				}
			});
		}
		endWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Adds 2^i for each checked button i. For example, only Tuesday and Sunday checked gives 2 +
	 * 64 = 66, and no days checked gives 0.
	 */
	private int getCycle() {
		int value = 0;
		int cycleBit = 1;
		for (int i = 0; i < toggleButtons.size(); i++) {
			if (toggleButtons.get(i).isChecked()) {
				value += cycleBit;
			}
			cycleBit <<= 1;
		}
		return value;
	}

	@Override
	public void onBluetoothSuccessCallBack(Object object) {
		// The dialog is dismissed for every reply, including the one to the request sent from
		// onResume.
		DialogHelper.dismissDialogs();
		if (object instanceof PedometerCommand) {
			PedometerCommand command = (PedometerCommand)object;
			byte cmdType = command.getCmdType();
			byte cmdSubType = command.getCmdSubType();
			
			// Only type 94 replies are handled. Subtype 112 replaces every field with the
			// DeviceState values, while subtype 113 keeps the values just sent and only shows a
			// toast.
			if(cmdType == 94){
				if (cmdSubType == 112) {
					curInactivityAlertSwitch = DeviceState.inactivityAlertSwitch;
					curInactivityAlertInterval = DeviceState.inactivityAlertInterval;
					curInactivityAlertStartHour = DeviceState.inactivityAlertStartHour;
					curInactivityAlertStartMin = DeviceState.inactivityAlertStartMin;
					curInactivityAlertEndHour = DeviceState.inactivityAlertEndHour;
					curInactivityAlertEndMin = DeviceState.inactivityAlertEndMin;
					curInactivityAlertCycle = DeviceState.inactivityAlertCycle;
				}else if (cmdSubType == 113) {
					Toast.makeText(context, R.string.s_public_successful,Toast.LENGTH_SHORT).show();
				}
				// A zero interval becomes 15 minutes, which keeps the wheel index computed from it
				// at 0 or higher.
				curInactivityAlertInterval = curInactivityAlertInterval==0?15:curInactivityAlertInterval;
				
				// Every type 94 reply rewrites all seven cache entries, so the next onResume
				// starts from these values.
				SpConfig.putValue("inactivity_alert_switch", curInactivityAlertSwitch);
				SpConfig.putValue("inactivity_alert_interval", curInactivityAlertInterval);
				SpConfig.putValue("inactivity_alert_start_hour", curInactivityAlertStartHour);
				SpConfig.putValue("inactivity_alert_start_min", curInactivityAlertStartMin);
				SpConfig.putValue("inactivity_alert_end_hour", curInactivityAlertEndHour);
				SpConfig.putValue("inactivity_alert_end_min", curInactivityAlertEndMin);
				SpConfig.putValue("inactivity_alert_cycle", curInactivityAlertCycle);
				
				// The switch is redrawn here as well as in initData because a device reply can
				// change it.
				setSwitch();
				setView();
			}
		}
	}

	@Override
	public void onBluetoothFailedCallBack(Object object) {
		// Every failure closes the dialog and shows a toast, whatever its command type, and the
		// fields and cache are left as they were.
		DialogHelper.dismissDialogs();
		Toast.makeText(context, R.string.s_public_failed,Toast.LENGTH_SHORT).show();
	}
}
