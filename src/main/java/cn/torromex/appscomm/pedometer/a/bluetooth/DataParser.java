/*
 * Decodes frames received from the device and writes the decoded values into static fields of
 * DeviceState. parse validates the frame, strips its three header bytes and its trailing end byte,
 * and dispatches on the type byte to one private parser per type. Parsers return 0 on success and
 * mostly -1 on a bad length. The sport record parser returns 3 and appends to a shared list. The
 * integer result tells the caller which case occurred.
 */
package cn.torromex.appscomm.pedometer.a.bluetooth;

import android.util.Log;

import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.model.SportCacheData;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * 解析设备发来的数据包
 */
public class DataParser {

	/**
	 * A frame needs at least 4 bytes, with 110 and 1 at the start and -113 at the end; the content
	 * is everything from index 3 up to the end byte. For example, [110,1,0,80,-113] has type 0 and
	 * content [80], which sets the battery level to 80. A bad frame or an unknown type returns 2.
	 */
	public static int parse(byte[] data) {
		int ret = 2;// 默认返回2,-1数据接收错误,3运动数据.
		// 起始位
		if (data != null && data.length >= 4 && data[0] == 110
				&& data[1] == 1
				// 结束位
				&& data[data.length - 1] == -113) {
			// 数据原始内容
			byte[] contentData = new byte[data.length - 4];
			System.arraycopy(data, 3, contentData, 0, contentData.length);

			switch (data[2]) {
			case 0:
				// 电池电量
				ret = parseByteValue(contentData);
				break;
			case 1:
				// 结果
				ret = parseResult(contentData);
				break;
			case 2:
				// 型号
				ret = parseModel(contentData);
				break;
			case 10:
				// 设备是否可用
				ret = parseEnabledFlag(contentData);
				break;
			case 4:
				// 名称
				ret = parseDeviceName(contentData);
				break;
			case 5:
				// 运动数据
				ret = parseSportRecord(contentData);
				break;
			case 8:
				// 设备串号
				ret = parseSerial(contentData);
				break;
			case 9:
				// 装置固件版本
				ret = parseVersion(contentData);
				break;
			case 11:
				// 用户信息
				ret = parseUserInfo(contentData);
				break;
			case 13:
				// 总步数
				ret = parseTotalSteps(contentData);
				break;
			case 15:
				ret = parseTargetInfo(contentData);
				break;
			case 16:
				// 切换标志
				ret = parseSwitchFlag(contentData);
				break;
			case 17:
				// 空指令
				ret = parseNoop(contentData);
				break;
			case 18:
				// 计数
				ret = parseCounter(contentData);
				break;
			case 19:
				// 忽略(无用)
				ret = parseIgnored(contentData);
				break;
			case 21:
				// 限制
				ret = parseLimit(contentData);
				break;
			case 25:
				// 范围
				ret = parseRange(contentData);
				break;
			case 30:
				// 模式
				ret = parseMode(contentData);
				break;
			}
		}
		Log.i("custom_photo_text-RevDataUtils", "ret : " + ret);
		return ret;
	}

	/**
	 * Needs exactly one content byte, read unsigned (0..255); any other length returns 1, not -1.
	 */
	private static int parseByteValue(byte[] data) {
		int ret = 0;
		if (data.length == 1) {
			DeviceState.batteryLevel = (data[0] & 0xFF);
		} else {
			ret = 1;
		}
		return ret;
	}

	/**
	 * Expects a flag byte and a status byte. Flag 6 treats status 0 or 4 as success, and flag 0x31
	 * treats 0 or 3 as success. Other flags return the status byte itself, signed, so it shares
	 * its range with the other return codes.
	 */
	private static int parseResult(byte[] data) {
		// 数据长度为2,否则是错误
		if (data.length == 2) {
			byte flag = data[0];
			if (flag == 6) {
				if (data[1] == 0 || data[1] == 4) {
					return 0;
				} else {
					return -1;
				}
			} else if (flag == 0x31) {
				if (data[1] == 0 || data[1] == 3) {
					return 0;
				} else {
					return -1;
				}
			} else {// 其他情况,返回标记
				return data[1];
			}
		} else {
			return -1;
		}
	}

	/**
	 * DateUtils.bytesToLong combines the two content bytes into an index into an 11-entry name
	 * table. An index outside 0..10, or any other length, returns -1 and leaves DeviceState.model
	 * unchanged.
	 */
	private static int parseModel(byte[] data) {
		int ret = 0;
		if (data.length == 2) {
			int model = (int) DateUtils.bytesToLong(data, 0, 1);
			String[] models = new String[] { "L7", "L10", "L12", "L9", "L13",
					"L18", "L19", "L20", "L21", "L23", "L28" };
			if (model >= 0 && model < models.length) {
				DeviceState.model = models[model];
			} else {
				ret = -1;
			}
		} else {
			ret = -1;
		}
		return ret;
	}

	private static int parseDeviceName(byte[] data) {
		int ret = 0;
		if (data.length > 0) {
			try {
				DeviceState.deviceName = new String(Arrays.copyOfRange(data, 0,
						data.length), "US-ASCII");
			} catch (Exception e) {
				ret = -1;
			}
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Needs at least 15 content bytes, and byte 0 is skipped. Bytes 1-4 are a time in seconds
	 * (multiplied by 1000 for the log), 5-8 are steps, and 9-12 are the value stored as calories.
	 * The record is appended to DeviceState.sportRecords, which is created on first use and grows
	 * with each record.
	 */
	private static int parseSportRecord(byte[] data) {
		Log.i("custom_photo_text-sport", "运动数据:" + DateUtils.toHexString(data));
		int ret = -1;
		if (data.length >= 15) {
			long time = DateUtils.bytesToLong(data, 1, 4);
			int step = (int) DateUtils.bytesToLong(data, 5, 8);
			int road = (int) DateUtils.bytesToLong(data, 9, 12);
			int sportType = (int) DateUtils.bytesToLong(data, 13, 14);
			SportCacheData sportM = new SportCacheData();
			sportM.steps = step;
			sportM.calories = road;
			sportM.timestamp = time;
			Log.i("custom_photo_text-sport",
					"运动数据(时间(" + time
							+ "):"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
									Locale.CHINA).format(new Date(time * 1000))
							+ " 步数:" + step + "步 卡路里:" + road + "卡");
			if (DeviceState.sportRecords == null) {
				DeviceState.sportRecords = new LinkedList<SportCacheData>();
			}
			DeviceState.sportRecords.add(sportM);
			ret = 3; // 运动数据
		}
		return ret;
	}

	/**
	 * Like the name parser, but it trims whitespace from the decoded ASCII string; empty content
	 * returns -1.
	 */
	private static int parseSerial(byte[] data) {
		int ret = 0;
		if (data.length > 0) {
			try {
				DeviceState.serial = new String(Arrays.copyOfRange(data, 0,
						data.length), "US-ASCII").trim();
			} catch (Exception e) {
				ret = -1;
			}
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Joins the first two bytes as signed values, so [1,5] gives "1.5" and a byte of 200 prints as
	 * -56.
	 */
	private static int parseVersion(byte[] data) {
		int ret = 0;
		if (data.length >= 2) {
			DeviceState.version = (int) data[0] + "." + (int) data[1];
		} else {
			ret = -1;
		}
		return ret;
	}

	private static int parseEnabledFlag(byte[] data) {
		int ret = 0;
		if (data.length > 0) {
			DeviceState.enabled = data[0] == 0 ? false : true;
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Content order is sex, two-byte height, age, stride, target steps and two-byte weight. This
	 * differs from buildSetCommand, which sends height first and sex after age.
	 */
	private static int parseUserInfo(byte[] data) {
		int ret = 0;
		if (data.length >= 8) {
			DeviceState.userSex = data[0];
			DeviceState.userHeight = (int) DateUtils.bytesToLong(data, 1, 2);
			DeviceState.userAge = (int) data[3] & 0xFF;
			DeviceState.userStride = (int) data[4] & 0xFF;
			DeviceState.userTargetSteps = (int) data[5] & 0xFF;
			DeviceState.userWeight = (int) DateUtils.bytesToLong(data, 6, 7);
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Only bytes 8-11 are used and the first eight content bytes are skipped; fewer than 12 bytes
	 * return -1.
	 */
	private static int parseTotalSteps(byte[] data) {
		int ret = -1;
		if (data.length >= 12) {
			DeviceState.totalSteps = (int) DateUtils.bytesToLong(data, 8, 11);
			ret = 0;
		}
		return ret;
	}

	/**
	 * Calories come from bytes 4-7 and steps from bytes 8-11 of at least 12 content bytes.
	 */
	private static int parseTargetInfo(byte[] data) {
		int ret = -1;
		if (data.length >= 12) {
			DeviceState.targetSteps = (int) DateUtils.bytesToLong(data, 8, 11);
			DeviceState.targetCalories = (int) DateUtils
					.bytesToLong(data, 4, 7);
			ret = 0;
		}
		return ret;
	}

	private static int parseSwitchFlag(byte[] data) {
		int ret = 0;
		if (data.length > 0) {
			DeviceState.switchFlag = data[0] == 0 ? false : true;
		} else {
			ret = -1;
		}
		return ret;
	}

	private static int parseNoop(byte[] data) {
		return 0;
	}

	private static int parseCounter(byte[] data) {
		int ret = 0;
		if (data.length >= 4) {
			DeviceState.counter = (int) DateUtils.bytesToLong(data, 0, 3);
		} else {
			ret = -1;
		}
		return ret;
	}

	private static int parseIgnored(byte[] data) {
		return 0;
	}

	private static int parseLimit(byte[] data) {
		int ret = 0;
		if (data.length >= 4) {
			DeviceState.limit = (int) DateUtils.bytesToLong(data, 0, 3);
		} else {
			ret = -1;
		}
		return ret;
	}

	private static int parseRange(byte[] data) {
		int ret = 0;
		if (data.length >= 8) {
			DeviceState.rangeStart = (int) DateUtils.bytesToLong(data, 0, 3);
			DeviceState.rangeEnd = (int) DateUtils.bytesToLong(data, 4, 7);
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Only the second byte is stored and the first is ignored; fewer than 2 bytes return -1.
	 */
	private static int parseMode(byte[] data) {
		int ret = -1;
		if (data.length >= 2) {
			DeviceState.mode = data[1];
			ret = 0;
		}
		return ret;

	}
}
