/*
 * Lets the user pick a watch face for the connected device from 36 tiles, split between a vertical
 * tab and a horizontal tab, and keeps the chosen settings in step with the device and with
 * SpConfig. Each tile stands for one fixed set of seven display values, and watchFacesImages and
 * watchFaceTypeList share one index, so position i in both lists is the same face. On resume,
 * initData restores the saved index and values, checks that tile, and asks the device for its
 * current settings. A tap goes through onClick to sendData, which sends the values and checks the
 * tile at once, while the Bluetooth callbacks map the device's answer back to a tile index and
 * store everything under the watch_face_* keys.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.WatchFacesImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingWatchFacesUI extends BaseUI {
	private final static Class TAG = SettingWatchFacesUI.class;
	private LinearLayout ll_setting_WF_vertical, ll_setting_WF_horizontal;
	private LinearLayout ll_setting_WF_vertical_iconShow,
			ll_setting_WF_horizontal_iconShow;
	/**
	 * Tiles in a fixed order: vertical tiles at indices 0 to 19, then horizontal tiles at 20 to
	 * 35. This order must match watchFaceTypeList and the index bounds used in setView and
	 * onBluetoothSuccessCallBack.
	 */
	private List<WatchFacesImage> watchFacesImages;
	/**
	 * Index of the checked tile, saved as watch_face_index. It stays unchanged when a lookup finds
	 * no matching tile.
	 */
	private int currentIndex;
	private TextView tv_setting_WF_vertical_text, tv_setting_WF_vertical_line,
			tv_setting_WF_horizontal_text, tv_setting_WF_horizontal_line;
	/**
	 * Comma-joined strings of dateFormat, timeFormat, batteryShow, lunarFormat, screenFormat,
	 * sportDataShow and usernameFormat, each at the same position as its tile in watchFacesImages.
	 * indexOf on this list turns a set of values back into a tile index; backgroundStyle is not
	 * part of the key.
	 */
	private List<String> watchFaceTypeList;
	/**
	 * Tile index set by the last tap during this visit, or -1 if there was none; while it is not
	 * -1 it overrides the index derived from a device reply.
	 */
	private int onclickIndex = -1;
	/**
	 * Last known values, filled from SpConfig, from a tap or from a device reply, and written back
	 * to SpConfig after each successful reply.
	 */
	private int dateFormat, timeFormat, batteryShow, lunarFormat, screenFormat,
			backgroundStyle, sportDataShow, usernameFormat;

	public SettingWatchFacesUI(Context context) {
		super(context);
	}

	@Override
	public Page getID() {
		return Page.SETTING_WATCH_FACES;
	}

	@Override
	public void init() {
		// The views below are looked up inside the inflated middle layout, so the inflate must
		// come first.
		middle = (ViewGroup) View.inflate(context,
				R.layout.ui_setting_watch_faces, null);
		ll_setting_WF_vertical = (LinearLayout) findViewById(R.id.ll_setting_WF_vertical);
		ll_setting_WF_horizontal = (LinearLayout) findViewById(R.id.ll_setting_WF_horizontal);
		ll_setting_WF_vertical_iconShow = (LinearLayout) findViewById(R.id.ll_setting_WF_vertical_iconShow);
		ll_setting_WF_horizontal_iconShow = (LinearLayout) findViewById(R.id.ll_setting_WF_horizontal_iconShow);
		tv_setting_WF_vertical_text = (TextView) findViewById(R.id.tv_setting_WF_vertical_text);
		tv_setting_WF_vertical_line = (TextView) findViewById(R.id.tv_setting_WF_vertical_line);
		tv_setting_WF_horizontal_text = (TextView) findViewById(R.id.tv_setting_WF_horizontal_text);
		tv_setting_WF_horizontal_line = (TextView) findViewById(R.id.tv_setting_WF_horizontal_line);

		// The order of adding defines the tile indices. Vertical icon ids 12 to 14 and horizontal
		// icon id 15 are skipped, so ids and indices differ: vertical icon15 is index 11 and
		// horizontal icon1 is index 20.
		watchFacesImages = new ArrayList<WatchFacesImage>();
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon1));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon2));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon3));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon4));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon5));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon6));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon7));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon8));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon9));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon10));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon11));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon15));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon16));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon17));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon18));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon19));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon20));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon21));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon22));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon23));

		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon1));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon2));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon3));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon4));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon5));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon6));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon7));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon8));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon9));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon10));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon11));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon12));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon13));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon14));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon16));
		watchFacesImages
				.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_horizontal_icon17));

		// The screen starts on the vertical tab.
		setVerticalView();
	}

	/**
	 * Runs on every resume and needs watchFacesImages from init. The lookup list is built only on
	 * the first call, because it is kept in the field afterwards.
	 */
	private void initData() {
		if (watchFaceTypeList == null) {
			watchFaceTypeList = new ArrayList<String>();
			String[] values = { "0,1,0,0,1,0,0", "0,2,0,0,1,0,0",
					"6,1,0,0,1,0,0", "5,2,0,0,1,0,0", "6,1,1,0,1,0,0",
					"5,2,1,0,1,0,0", "6,1,0,0,1,1,0", "5,2,0,0,1,1,0",
					"6,1,0,0,1,1,1", "5,2,0,0,1,1,1", "5,2,0,1,1,0,0",
					"0,1,0,1,1,0,0", "5,2,0,1,1,2,0", "5,2,0,1,1,3,0",
					"5,2,0,1,1,4,0", "5,2,0,1,1,5,0", "0,2,0,1,1,6,0",
					"5,2,0,1,1,7,0", "0,1,0,1,1,8,0", "0,2,0,1,1,9,0",

					"0,1,0,0,0,0,0", "0,2,0,0,0,0,0", "6,1,0,0,0,0,0",
					"5,2,0,0,0,0,0", "6,1,1,0,0,0,0", "5,2,1,0,0,0,0",
					"6,1,0,0,0,1,0", "5,2,0,0,0,1,0", "6,1,0,0,0,1,1",
					"5,2,0,0,0,1,1", "5,2,0,1,0,0,0", "5,2,0,1,0,0,1",
					"6,1,0,1,0,0,0", "6,1,0,1,0,0,1", "5,2,0,1,0,2,0",
					"5,2,0,1,0,3,0" };
			watchFaceTypeList = Arrays.asList(values);
		}
		// For this device type, hides tiles 6 to 9 and 17 to 19 (vertical icons 7 to 10 and 21 to
		// 23) and tiles 26 to 29 (horizontal icons 7 to 10).
		if (DeviceHelper.deviceType.equals("TorroMex3")) {
			watchFacesImages.get(6).setVisibility(View.GONE);
			watchFacesImages.get(7).setVisibility(View.GONE);
			watchFacesImages.get(8).setVisibility(View.GONE);
			watchFacesImages.get(9).setVisibility(View.GONE);
			watchFacesImages.get(17).setVisibility(View.GONE);
			watchFacesImages.get(18).setVisibility(View.GONE);
			watchFacesImages.get(19).setVisibility(View.GONE);
			watchFacesImages.get(26).setVisibility(View.GONE);
			watchFacesImages.get(27).setVisibility(View.GONE);
			watchFacesImages.get(28).setVisibility(View.GONE);
			watchFacesImages.get(29).setVisibility(View.GONE);
		}

		// Clears any tap from an earlier visit, so the coming device reply decides the selection.
		onclickIndex = -1;
		// Defaults of 2 apply when nothing has been saved yet, so a first visit checks tile 2, the
		// third vertical face.
		currentIndex = (Integer) SpConfig.getValue("watch_face_index", 2);
		dateFormat = (Integer) SpConfig.getValue(
				"watch_face_date_format", 2);
		timeFormat = (Integer) SpConfig.getValue(
				"watch_face_time_format", 2);
		batteryShow = (Integer) SpConfig.getValue(
				"watch_face_battery_show", 2);
		lunarFormat = (Integer) SpConfig.getValue(
				"watch_face_lunar_format", 2);
		screenFormat = (Integer) SpConfig.getValue(
				"watch_face_screen_format", 2);
		backgroundStyle = (Integer) SpConfig.getValue(
				"watch_face_background_style", 2);
		sportDataShow = (Integer) SpConfig.getValue(
				"watch_face_sportdata_show", 2);
		usernameFormat = (Integer) SpConfig.getValue(
				"watch_face_username_format", 2);
		// Shows the saved selection right away, before the device answers.
		setView(currentIndex);
		// The reply arrives in onBluetoothSuccessCallBack with sub-type 112 and replaces the
		// values with the ones the device reports.
		DeviceCommander.getInstance().requestReminderSettings(this);

	}

	/**
	 * Both tab headers, both tile containers and every tile share this class's onClick.
	 */
	@Override
	public void setListener() {
		ll_setting_WF_vertical.setOnClickListener(this);
		ll_setting_WF_horizontal.setOnClickListener(this);
		ll_setting_WF_vertical_iconShow.setOnClickListener(this);
		ll_setting_WF_horizontal_iconShow.setOnClickListener(this);
		for (WatchFacesImage image : watchFacesImages) {
			image.setOnClickListener(this);
		}
	}

	/**
	 * Highlights the vertical tab header and its underline and shows only the vertical tile
	 * container; setHorizontalView does the mirror image.
	 */
	private void setVerticalView() {
		tv_setting_WF_vertical_text.setTextColor(context.getResources()
				.getColor(R.color.color_watchfaces_text_select));
		tv_setting_WF_horizontal_text.setTextColor(context.getResources()
				.getColor(R.color.color_watchfaces_text_no_select));
		tv_setting_WF_vertical_line.setVisibility(View.VISIBLE);
		tv_setting_WF_horizontal_line.setVisibility(View.INVISIBLE);
		ll_setting_WF_vertical_iconShow.setVisibility(View.VISIBLE);
		ll_setting_WF_horizontal_iconShow.setVisibility(View.GONE);
	}

	private void setHorizontalView() {
		tv_setting_WF_vertical_text.setTextColor(context.getResources()
				.getColor(R.color.color_watchfaces_text_no_select));
		tv_setting_WF_horizontal_text.setTextColor(context.getResources()
				.getColor(R.color.color_watchfaces_text_select));
		tv_setting_WF_vertical_line.setVisibility(View.INVISIBLE);
		tv_setting_WF_horizontal_line.setVisibility(View.VISIBLE);
		ll_setting_WF_vertical_iconShow.setVisibility(View.GONE);
		ll_setting_WF_horizontal_iconShow.setVisibility(View.VISIBLE);
	}

	/**
	 * Tab switches work without a connection. Every other click, including one on a tile
	 * container, first needs BluetoothUtil to report ready; otherwise it only shows a disconnected
	 * toast.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_setting_WF_vertical) {
			setVerticalView();
		} else if (v.getId() == R.id.ll_setting_WF_horizontal) {
			setHorizontalView();
		} else if (!BluetoothUtil.getInstance().isReady()) {
			Toast.makeText(context, R.string.s_public_ble_disconnected,
					Toast.LENGTH_SHORT).show();
		} else {
			// Each tile sends the same seven values that sit at its index in watchFaceTypeList, so
			// sendData can find the tile again with indexOf.
			switch (v.getId()) {

			// 竖屏手表的表盘选择监听
			case R.id.wfi_setting_WF_vertical_icon1:
				// Vertical icon1 sends 0,1,0,0,1,0,0, which is entry 0 of the lookup list.
				sendData(0, 1, 0, 0, 1, 0, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon2:
				sendData(0, 2, 0, 0, 1, 0, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon3:
				sendData(6, 1, 0, 0, 1, 0, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon4:
				sendData(5, 2, 0, 0, 1, 0, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon5:
				sendData(6, 1, 1, 0, 1, 0, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon6:
				sendData(5, 2, 1, 0, 1, 0, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon7:
				sendData(6, 1, 0, 0, 1, 1, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon8:
				sendData(5, 2, 0, 0, 1, 1, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon9:
				sendData(6, 1, 0, 0, 1, 1, 1);
				break;
			case R.id.wfi_setting_WF_vertical_icon10:
				sendData(5, 2, 0, 0, 1, 1, 1);
				break;
			case R.id.wfi_setting_WF_vertical_icon11:
				sendData(5, 2, 0, 1, 1, 0, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon15:
				sendData(0, 1, 0, 1, 1, 0, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon16:
				sendData(5, 2, 0, 1, 1, 2, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon17:
				sendData(5, 2, 0, 1, 1, 3, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon18:
				sendData(5, 2, 0, 1, 1, 4, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon19:
				sendData(5, 2, 0, 1, 1, 5, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon20:
				sendData(0, 2, 0, 1, 1, 6, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon21:
				sendData(5, 2, 0, 1, 1, 7, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon22:
				sendData(0, 1, 0, 1, 1, 8, 0);
				break;
			case R.id.wfi_setting_WF_vertical_icon23:
				sendData(0, 2, 0, 1, 1, 9, 0);
				break;

			// 横屏手表的表盘选择监听
			case R.id.wfi_setting_WF_horizontal_icon1:
				// Horizontal faces send 0 as the fifth value, screenFormat, where every vertical
				// face sends 1.
				sendData(0, 1, 0, 0, 0, 0, 0);
				break;
			case R.id.wfi_setting_WF_horizontal_icon2:
				sendData(0, 2, 0, 0, 0, 0, 0);
				break;
			case R.id.wfi_setting_WF_horizontal_icon3:
				sendData(6, 1, 0, 0, 0, 0, 0);
				break;
			case R.id.wfi_setting_WF_horizontal_icon4:
				sendData(5, 2, 0, 0, 0, 0, 0);
				break;
			case R.id.wfi_setting_WF_horizontal_icon5:
				sendData(6, 1, 1, 0, 0, 0, 0);
				break;
			case R.id.wfi_setting_WF_horizontal_icon6:
				sendData(5, 2, 1, 0, 0, 0, 0);
				break;
			case R.id.wfi_setting_WF_horizontal_icon7:
				sendData(6, 1, 0, 0, 0, 1, 0);
				break;
			case R.id.wfi_setting_WF_horizontal_icon8:
				sendData(5, 2, 0, 0, 0, 1, 0);
				break;
			case R.id.wfi_setting_WF_horizontal_icon9:
				sendData(6, 1, 0, 0, 0, 1, 1);
				break;
			case R.id.wfi_setting_WF_horizontal_icon10:
				sendData(5, 2, 0, 0, 0, 1, 1);
				break;
			case R.id.wfi_setting_WF_horizontal_icon11:
				sendData(5, 2, 0, 1, 0, 0, 0);
				break;
			case R.id.wfi_setting_WF_horizontal_icon12:
				sendData(5, 2, 0, 1, 0, 0, 1);
				break;
			case R.id.wfi_setting_WF_horizontal_icon13:
				sendData(6, 1, 0, 1, 0, 0, 0);
				break;
			case R.id.wfi_setting_WF_horizontal_icon14:
				sendData(6, 1, 0, 1, 0, 0, 1);
				break;
			case R.id.wfi_setting_WF_horizontal_icon16:
				sendData(5, 2, 0, 1, 0, 2, 0);
				break;
			case R.id.wfi_setting_WF_horizontal_icon17:
				sendData(5, 2, 0, 1, 0, 3, 0);
				break;
			// Container clicks and any id not listed end here without sending anything.
			default:
				break;
			}
		}

	}

	/**
	 * Back always returns to SettingUI.
	 */
	@Override
	public void goBack() {
		UiManager.getInstance().navigateTo(SettingUI.class);
	}

	@Override
	public void onResume() {
		initData();
	}

	/**
	 * Checks exactly one tile. A negative index, such as the -1 that indexOf gives when no entry
	 * matches, returns early and leaves both currentIndex and the checked tile unchanged.
	 */
	private void setView(int index) {
		if (index > 36 || index < 0)
			return;
		currentIndex = index;
		cleanView();
		watchFacesImages.get(currentIndex).setChecked(true);
	}

	/**
	 * Unchecks every tile, hidden ones included, so only the tile set next stays checked.
	 */
	private void cleanView() {
		for (WatchFacesImage image : watchFacesImages) {
			image.setChecked(false);
		}
	}

	/**
	 * Stores the tapped values in the fields, sends them to the device and checks the tile before
	 * any reply comes back. The progress dialog stays open until one of the Bluetooth callbacks
	 * dismisses it.
	 */
	private void sendData(int dateFormat, int timeFormat, int batteryShow,
			int lunarFormat, int screenFormat, int sportDataShow,
			int usernameFormat) {
		DialogHelper.showProgressDialogRes(context,
				R.string.s_public_connect);
		this.dateFormat = dateFormat;
		this.timeFormat = timeFormat;
		this.batteryShow = batteryShow;
		this.lunarFormat = lunarFormat;
		this.screenFormat = screenFormat;
		// Tiles do not choose a background style; every tap sends 0.
		this.backgroundStyle = 0;
		this.sportDataShow = sportDataShow;
		this.usernameFormat = usernameFormat;
		// The backgroundStyle argument here is the field just set to 0, since this method has no
		// parameter of that name.
		DeviceCommander.getInstance().setReminderSettings(this, dateFormat,
				timeFormat, batteryShow, lunarFormat, screenFormat,
				backgroundStyle, sportDataShow, usernameFormat);
		// Builds the key in the same format as watchFaceTypeList. For vertical icon5, the values
		// 6,1,1,0,1,0,0 give "6,1,1,0,1,0,0", which is found at index 4.
		String str = dateFormat + "," + timeFormat + "," + batteryShow + ","
				+ lunarFormat + "," + screenFormat + "," + sportDataShow + ","
				+ usernameFormat;
		int index = watchFaceTypeList.indexOf(str);
		// Remembered so that a later device reply cannot move the selection away from the tapped
		// tile.
		onclickIndex = index;
		setView(index);
	}

	/**
	 * Handles both the reply to the settings query and the reply to a set command. A result that
	 * is not a PedometerCommand only closes the dialog.
	 */
	@Override
	public void onBluetoothSuccessCallBack(Object obj) {
		DialogHelper.dismissDialogs();
		if (obj instanceof PedometerCommand) {
			PedometerCommand command = (PedometerCommand) obj;
			// 112: reply to the watch face configuration query
			if (command.getCmdSubType() == 112) {
				// A query reply replaces the fields with the values the device reports in
				// DeviceState; a set reply keeps the values sendData stored.
				dateFormat = DeviceState.watchFaceDateFormat;
				timeFormat = DeviceState.watchFaceTimeFormat;
				batteryShow = DeviceState.watchFaceBatteryShow;
				lunarFormat = DeviceState.watchFaceLunarFormat;
				screenFormat = DeviceState.watchFaceScreenFormat;
				backgroundStyle = DeviceState.watchFaceBackgroundStyle;
				sportDataShow = DeviceState.watchFaceSportDataShow;
				usernameFormat = DeviceState.watchFaceUsernameFormat;
			} else {
				Toast.makeText(context, R.string.s_public_successful,
						Toast.LENGTH_SHORT).show();
			}
			// Maps the values back to a tile. For example, device values 5,2,0,0,0,1,1 give
			// "5,2,0,0,0,1,1", which is index 29, horizontal icon10.
			String str = dateFormat + "," + timeFormat + "," + batteryShow
					+ "," + lunarFormat + "," + screenFormat + ","
					+ sportDataShow + "," + usernameFormat;
			int index = watchFaceTypeList.indexOf(str);
			LogUtil.info(TAG, "currentIndex=" + currentIndex + "/index="
					+ index);
			// A set of values with no matching entry (index -1) keeps the previous selection.
			currentIndex = index > 35 || index < 0 ? currentIndex : index;
			// A tap made during this visit wins over the derived index, so a query reply that
			// arrives after a tap does not undo it.
			if (onclickIndex != -1) {
				currentIndex = onclickIndex;
			}
			setView(currentIndex);
			// Saves the index and all eight values, so initData can restore them on the next
			// resume even before the device answers.
			SpConfig.putValue("watch_face_index", currentIndex);
			SpConfig.putValue("watch_face_date_format", dateFormat);
			SpConfig.putValue("watch_face_time_format", timeFormat);
			SpConfig.putValue("watch_face_battery_show", batteryShow);
			SpConfig.putValue("watch_face_lunar_format", lunarFormat);
			SpConfig.putValue("watch_face_screen_format", screenFormat);
			SpConfig.putValue("watch_face_background_style",
					backgroundStyle);
			SpConfig.putValue("watch_face_sportdata_show", sportDataShow);
			SpConfig.putValue("watch_face_username_format", usernameFormat);

		}
	}

	/**
	 * Any failure closes the progress dialog and shows a failed toast. The fields and the checked
	 * tile stay as sendData set them, and nothing is saved to SpConfig.
	 */
	@Override
	public void onBluetoothFailedCallBack(Object obj) {
		DialogHelper.dismissDialogs();
		Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT)
				.show();
	}

}
