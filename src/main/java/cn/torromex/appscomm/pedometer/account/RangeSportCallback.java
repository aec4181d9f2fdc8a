/*
 * Places a week's or a month's daily values into SportData. The start day is the Monday of date's
 * week for "/7d", or the first of date's month for anything else. Each answer day's offset in
 * whole days from that start picks its slot, and days outside the range are dropped. onResult is
 * always called once, with false for a non-zero code or any exception.
 */
package cn.torromex.appscomm.pedometer.account;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.net.SportData;

/**
 * Answer of a week ("/7d") or month ("/1m") daily download, [{"date","value"}]: each value goes
 * to its slot, days from the Monday of date's week or from the first of date's month, as the
 * detail page lays out its local data; then the maximum, the total and onResult.
 */
class RangeSportCallback extends NetCallback {

    final String date;

    final SportData sportData;

    final String period;

    RangeSportCallback(DataSyncManager owner, String date, SportData sportData, String period) {
        this.date = date;
        this.sportData = sportData;
        this.period = period;
    }

    @Override
    public void onNetHttpResultCallBack(int code, String result) {
        boolean success = false;
        if (code == 0) {
            try {
                // Parsing uses the default time zone, so the start and each answer day are both
                // local midnights.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Calendar start = Calendar.getInstance();
                start.setTime(format.parse(date));
                String[] slots;
                int slotCount;
                if (period.equals("/7d")) {
                    // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and (d + 5) % 7 gives the days
                    // since Monday: Monday 2 gives 0, Wednesday 4 gives 2 and Sunday 1 gives 6.
                    start.add(Calendar.DATE, -((start.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                    slots = sportData.sportDatasWeek;
                    slotCount = 7;
                } else {
                    // Every period other than "/7d" is handled as a month.
                    start.set(Calendar.DAY_OF_MONTH, 1);
                    slots = sportData.sportDatasMonth;
                    // The slot count is the month's length, for example 29 for a February in a
                    // leap year.
                    slotCount = start.getActualMaximum(Calendar.DAY_OF_MONTH);
                }
                JSONArray days = new JSONArray(result);
                int max = 0;
                int total = 0;
                for (int i = 0; i < days.length(); i++) {
                    JSONObject day = days.getJSONObject(i);
                    // Dividing by 86400000.0 and rounding absorbs a daylight-saving hour, so a 23-
                    // or 25-hour gap still counts as one day. A date two days after the start
                    // lands in slot 2.
                    long slot = Math.round((format.parse(day.getString("date")).getTime() - start.getTimeInMillis()) / 86400000.0);
                    // Dates before the start or past the range are skipped and do not count toward
                    // the maximum or the total.
                    if (slot >= 0 && slot < slotCount) {
                        int value = day.getInt("value");
                        slots[(int) slot] = "" + value;
                        max = Math.max(max, value);
                        total += value;
                    }
                }
                sportData.dayMax = max;
                sportData.totalSportValue = total;
                success = true;
            } catch (Exception e) {
                LogUtil.info(DataSyncManager.TAG, "解析周月数据异常");
            }
        }
        sportData.onResult(success);
    }
}
