/*
 * Typed wrapper around one private SharedPreferences file named config, reached through an
 * application context captured when the class loads. Values are written according to their boxed
 * class and read back by a numeric type code. initDefaults() pairs the two through putIfAbsent to
 * seed each setting the first time, without overwriting values that are already stored.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.torromex.appscomm.pedometer.GlobalApp;

public class SpConfig {

	/**
	 * Captured once when the class loads. If it is null then, putValue returns false and getValue
	 * returns null, while removeValue and clearAll throw a NullPointerException.
	 */
	private static Context appContext = GlobalApp.getInstance();

	/**
	 * Returns false for a null value, a missing context or a class other than the five handled,
	 * such as Double. apply() writes asynchronously, so true only means the change was queued.
	 */
	public static boolean putValue(String key, Object value) {
		boolean result = false;
		if (appContext != null && value != null) {
			SharedPreferences sp = appContext.getSharedPreferences("config", Context.MODE_PRIVATE);
			SharedPreferences.Editor edtr = sp.edit();
			if (value.getClass() == String.class) {
				edtr.putString(key, (String) value);
			} else if (value.getClass() == Integer.class) {
				edtr.putInt(key, ((Integer) value).intValue());
			} else if (value.getClass() == Boolean.class) {
				edtr.putBoolean(key, ((Boolean) value).booleanValue());
			} else if (value.getClass() == Long.class) {
				edtr.putLong(key, ((Long) value).longValue());
			} else if (value.getClass() == Float.class) {
				edtr.putFloat(key, ((Float) value).floatValue());
			} else {
				return result;
			}
			edtr.apply();
			result = true;
		}
		return result;

	}

	/**
	 * Uses commit(), which writes synchronously and returns whether the write succeeded.
	 */
	public static boolean removeValue(String key) {
		SharedPreferences sp = appContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor edtr = sp.edit();

		edtr.remove(key);
		return edtr.commit();
	}
	
	public static boolean clearAll() {
		SharedPreferences sp = appContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor edtr = sp.edit();

		edtr.clear();
		return edtr.commit();
	}

	/**
	 * Type codes are 1 String, 2 int, 3 long, 4 boolean and 5 float. It returns null when the key
	 * is absent, the context is missing or the code is outside 1 to 5. The fallback values passed
	 * to the getters are never returned, because contains() is checked first. The code must match
	 * the stored type, since SharedPreferences throws ClassCastException on a mismatch.
	 */
	public static Object getValue(String key, int type) {
		Object value = null;
		if (appContext != null) {
			SharedPreferences sp = appContext.getSharedPreferences("config", Context.MODE_PRIVATE);
			if (sp != null && sp.contains(key)) {
				switch (type) {
				case 1:
					value = sp.getString(key, "");
					break;
				case 2:
					value = sp.getInt(key, -1);
					break;
				case 3:
					value = sp.getLong(key, 0);
					break;
				case 4:
					value = sp.getBoolean(key, false);
					break;
				case 5:
					value = sp.getFloat(key, 0);
					break;
				}
			}

		}

		return value;
	}

	

	/**
	 * Writes only keys that are missing from the file, so calling this again leaves every stored
	 * setting as it is.
	 */
	public static void initDefaults() {
		putIfAbsent("goal_step", 2, 7000);
		putIfAbsent("goal_distance", 2, 5);
		putIfAbsent("goal_sporttime", 2, 60);
		putIfAbsent("goal_calories", 2, 350);
		putIfAbsent("goal_sleep", 2, 8);

		// The birthday defaults to today's date, split into three ints parsed from
		// DateUtils.formatDate.
		int year = Integer.parseInt(DateUtils.formatDate(System.currentTimeMillis(), 5));
		int month = Integer.parseInt(DateUtils.formatDate(System.currentTimeMillis(), 6));
		int day = Integer.parseInt(DateUtils.formatDate(System.currentTimeMillis(), 7));
		putIfAbsent("name", 1, AppDefaults.defaultRegisterName);
		putIfAbsent("birthday_year", 2, year);
		putIfAbsent("birthday_month", 2, month);
		putIfAbsent("birthday_day", 2, day);
		putIfAbsent("gender", 2, 0);
		putIfAbsent("unit", 2, 0);
		putIfAbsent("weight", 2, 600);
		putIfAbsent("height", 2, 1700);
		putIfAbsent("country", 1, "CH");

		putIfAbsent("auto_sync", 4, false);
		putIfAbsent("preset_sleep_switch", 4, false);
		putIfAbsent("bedtime_hour", 2, 23);
		putIfAbsent("bedtime_min", 2, 0);
		putIfAbsent("awaketime_hour", 2, 7);
		putIfAbsent("awaketime_min", 2, 0);

		putIfAbsent("calories_type", 4, false);
		putIfAbsent("raise_wake", 4, false);
		putIfAbsent("wearing_habits", 4, false);

		putIfAbsent("push_call", 4, false);
		putIfAbsent("push_miscall", 4, false);
		putIfAbsent("push_sms", 4, false);
		putIfAbsent("push_email", 4, false);
		putIfAbsent("push_social", 4, false);
		putIfAbsent("push_calendar", 4, false);
		putIfAbsent("push_anti", 4, false);

		putIfAbsent("call_shock", 2, 7);
		putIfAbsent("miscall_shock", 2, 4);
		putIfAbsent("sms_shock", 2, 4);
		putIfAbsent("email_shock", 2, 4);
		putIfAbsent("social_shock", 2, 0);
		putIfAbsent("calendar_shock", 2, 4);

		putIfAbsent("heartrate_auto_track", 4, false);
		putIfAbsent("heartrate_frequency", 2, 5);
		putIfAbsent("heartrate_range_alert", 4, false);
		putIfAbsent("heartrate_min", 2, 50);
		putIfAbsent("heartrate_max", 2, 180);

		putIfAbsent("watch_face_index", 2, 0);
		putIfAbsent("watch_face_date_format", 2, 0);
		putIfAbsent("watch_face_time_format", 2, 1);
		putIfAbsent("watch_face_battery_show", 2, 0);
		putIfAbsent("watch_face_lunar_format", 2, 0);
		putIfAbsent("watch_face_screen_format", 2, 1);
		putIfAbsent("watch_face_background_style", 2, 0);
		putIfAbsent("watch_face_sportdata_show", 2, 0);
		putIfAbsent("watch_face_username_format", 2, 0);

		putIfAbsent("is_need_submit_bind", 4, false);
		putIfAbsent("is_need_submit_unbind", 4, false);

		/* 无动作提醒提醒 */
		putIfAbsent("inactivity_alert_switch", 4, false);
		putIfAbsent("inactivity_alert_interval", 2, 15);
		putIfAbsent("inactivity_alert_start_hour", 2, 0);
		putIfAbsent("inactivity_alert_start_min", 2, 0);
		putIfAbsent("inactivity_alert_end_hour", 2, 23);
		putIfAbsent("inactivity_alert_end_min", 2, 0);
		putIfAbsent("inactivity_alert_cycle", 2, 0);

		/* 登录相关 */
		putIfAbsent("auto_login", 4, false);
		putIfAbsent("third_party_login", 4, false);

		/* 全局配置 */
		putIfAbsent("sp_last_experience_time", 3, AppDefaults.startupTimeMillis);
		putIfAbsent("sp_is_already_experience", 4, false);
		putIfAbsent("sp_last_software_version_code", 2, 1);
	}

	/**
	 * The type code must describe the same type as the value. For goal_step, code 2 looks up an
	 * int, and when it is absent the boxed Integer 7000 is stored with putInt. Any stored value,
	 * even false or 0, counts as present and is kept.
	 */
	private static void putIfAbsent(String key, int type, Object value) {
		if (getValue(key, type) == null) {
			putValue(key, value);
		}
	}
}
