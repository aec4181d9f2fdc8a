/*
 * Gives each listed page type a fixed case number from 1 to 59, stored in a table indexed by the
 * page's ordinal. The table is built once, when the class is initialized. The array initializer
 * comes before the static block in the source, so it runs first and the array exists before any
 * slot is written.
 */
package cn.torromex.appscomm.pedometer.view.navigation;

import cn.torromex.appscomm.pedometer.common.Page;

/**
 * Looks up a page type's switch case number through this table, so a switch can branch on a plain
 * int. The array is sized from Page.values() when the class loads, so it always has one slot
 * per constant.
 */
class PageSwitchMap{

	// Switch case number for each page type, indexed by the page type's ordinal
	static final int[] PAGE_TYPE_CASES = new int[Page.values().length];

	static {
		// Case numbers count up from 1 in the order of these lines, not in ordinal order. For
		// example, WELCOME's slot, at index WELCOME.ordinal(), receives 1. A constant not named
		// here keeps the int default 0, which no line assigns, so 0 marks a page with no case.
		// Removing or renaming a constant listed here stops this class from compiling.
		PAGE_TYPE_CASES[Page.WELCOME.ordinal()] = 1;
		PAGE_TYPE_CASES[Page.ACTIVITY.ordinal()] = 2;
		PAGE_TYPE_CASES[Page.ACTIVITY_SHARE.ordinal()] = 3;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_STEP_DAY.ordinal()] = 4;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_DISTANCE_DAY.ordinal()] = 5;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_CALORIES_DAY.ordinal()] = 6;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_HEART_RATE_DAY.ordinal()] = 7;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_STEP_WEEK.ordinal()] = 8;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_DISTANCE_WEEK.ordinal()] = 9;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_CALORIES_WEEK.ordinal()] = 10;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_HEART_RATE_WEEK.ordinal()] = 11;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_SLEEP_WEEK.ordinal()] = 12;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_STEP_MONTH.ordinal()] = 13;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_DISTANCE_MONTH.ordinal()] = 14;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_CALORIES_MONTH.ordinal()] = 15;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_HEART_RATE_MONTH.ordinal()] = 16;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_SLEEP_MONTH.ordinal()] = 17;
		// SLEEP_DAY gets 18, after the week and month entries, so the numbers do not follow the
		// day, week and month grouping of the names. All 59 numbers here are distinct, so each
		// listed page maps to its own case.
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_SLEEP_DAY.ordinal()] = 18;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_START_SLEEP.ordinal()] = 19;
		PAGE_TYPE_CASES[Page.ACTIVITY_DETAIL_ADD_SLEEP.ordinal()] = 20;
		PAGE_TYPE_CASES[Page.LOGIN.ordinal()] = 21;
		PAGE_TYPE_CASES[Page.LOGIN_FORGOT_PASSWORD.ordinal()] = 22;
		PAGE_TYPE_CASES[Page.REGISTER.ordinal()] = 23;
		PAGE_TYPE_CASES[Page.GOAL.ordinal()] = 24;
		PAGE_TYPE_CASES[Page.REMINDER.ordinal()] = 25;
		PAGE_TYPE_CASES[Page.REMINDER_ADD_CHG.ordinal()] = 26;
		PAGE_TYPE_CASES[Page.SETTING.ordinal()] = 27;
		PAGE_TYPE_CASES[Page.SETTING_DFU_UPDATING.ordinal()] = 28;
		PAGE_TYPE_CASES[Page.SETTING_DFU_RESULT.ordinal()] = 29;
		PAGE_TYPE_CASES[Page.SETTING_MY_PROFILE.ordinal()] = 30;
		PAGE_TYPE_CASES[Page.SETTING_MY_PROFILE_NEW_PASSWORD.ordinal()] = 31;
		PAGE_TYPE_CASES[Page.SETTING_MY_PROFILE_CHANGE_EMAIL.ordinal()] = 32;
		PAGE_TYPE_CASES[Page.SETTING_HEART_RATE.ordinal()] = 33;
		PAGE_TYPE_CASES[Page.SETTING_NOTIFICATIONS.ordinal()] = 34;
		PAGE_TYPE_CASES[Page.SETTING_NOTIFICATIONS_SHOCK.ordinal()] = 35;
		PAGE_TYPE_CASES[Page.SETTING_WATCH_FACES.ordinal()] = 36;
		PAGE_TYPE_CASES[Page.SETTING_CAMERA_BACK.ordinal()] = 37;
		PAGE_TYPE_CASES[Page.SETTING_CAMERA_FRONT.ordinal()] = 38;
		PAGE_TYPE_CASES[Page.SETTING_ADVANCED_SETTINGS.ordinal()] = 39;
		PAGE_TYPE_CASES[Page.SETTING_ADVANCED_SETTINGS_INACTIVITY_ALERT.ordinal()] = 40;
		PAGE_TYPE_CASES[Page.SETTING_ADVANCED_SETTINGS_PRESET_SLEEP.ordinal()] = 41;
		PAGE_TYPE_CASES[Page.SETTING_ADVANCED_SETTINGS_CALORIES_TYPE.ordinal()] = 42;
		PAGE_TYPE_CASES[Page.SETTING_ADVANCED_SETTINGS_RAISE_WAKE.ordinal()] = 43;
		PAGE_TYPE_CASES[Page.SETTING_ADVANCED_SETTINGS_WEARING_HABITS.ordinal()] = 44;
		PAGE_TYPE_CASES[Page.SETTING_CONNECT_BIND_UNBIND.ordinal()] = 45;
		PAGE_TYPE_CASES[Page.SETTING_CONNECT_START_TIP.ordinal()] = 46;
		PAGE_TYPE_CASES[Page.SETTING_CONNECT_SETUP_TIP.ordinal()] = 47;
		PAGE_TYPE_CASES[Page.SETTING_CONNECT_OPEN_BLUETOOTH_TIP.ordinal()] = 48;
		PAGE_TYPE_CASES[Page.SETTING_CONNECT_LIGHT_DEVICE_TIP.ordinal()] = 49;
		PAGE_TYPE_CASES[Page.SETTING_CONNECT_FIND_DEVICE.ordinal()] = 50;
		PAGE_TYPE_CASES[Page.SETTING_CONNECT_PAIR.ordinal()] = 51;
		PAGE_TYPE_CASES[Page.SETTING_CONNECT_PAIR_RESULT.ordinal()] = 52;
		PAGE_TYPE_CASES[Page.SETTING_RESET.ordinal()] = 53;
		PAGE_TYPE_CASES[Page.SETTING_HELP.ordinal()] = 54;
		PAGE_TYPE_CASES[Page.SETTING_HELP_FIX_TYPE.ordinal()] = 55;
		PAGE_TYPE_CASES[Page.SETTING_HELP_FIX_TYPE_HOME_PAGE.ordinal()] = 56;
		PAGE_TYPE_CASES[Page.SETTING_HELP_FIX_TYPE_HOME_PAGE_FIX_SN.ordinal()] = 57;
		PAGE_TYPE_CASES[Page.SETTING_HELP_FIX_TYPE_OTA.ordinal()] = 58;
		// 59 is the highest number used. A new Page constant needs its own line here, with an
		// unused number such as 60, or its slot stays 0.
		PAGE_TYPE_CASES[Page.SETTING_ABOUT_US.ordinal()] = 59;
	}
}
