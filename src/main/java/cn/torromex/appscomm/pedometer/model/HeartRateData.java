/*
 * Holds one heart-rate record, plus static helpers that work on a compact text form of rate data.
 * In that form each item is segment&rate, and items are joined by commas with a trailing comma.
 * groupByDate turns raw timestamped records into one such string per formatted date,
 * mergeRateStrings folds a newer string into an older one, and averageRate reduces a string to a
 * single mean. All three helpers share the format, so a string built by one can be passed to the
 * others.
 */
package cn.torromex.appscomm.pedometer.model;

import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 心率数据
 */
public class HeartRateData implements Serializable
{

    private static final long serialVersionUID = 4L;
    /**
     * Class passed to LogUtil as the log tag.
     */
    private static final Class owner = HeartRateData.class;
    
    /**
     * 数据ID
     */
    public int recordId;

    /**
     * 心率值
     */
    public int heartRate;

    /**
     * 纪录心率的时间戳
     */
    public long timestamp;

    /**
     * 纪录详情
     */
    public String detail;

    /**
     * 需提交的纪录详情
     */
    public String submitDetail;

    /**
     * 纪录日期
     */
    public String date;

    /**
     * 数据状态标志
     */
    public int flag;

    public HeartRateData()
    {

    }
    public HeartRateData(int heartRate,String date, int flag){
        this.heartRate = heartRate;
        this.date = date;
        this.flag = flag;
    }

    public HeartRateData(String detail,String date, int flag){
        this.detail = detail;
        this.date = date;
        this.flag = flag;
    }

    public HeartRateData(int recordId, int heartRate, long timestamp)
    {
        this.recordId = recordId;
        this.heartRate = heartRate;
        this.timestamp = timestamp;
    }

    public HeartRateData(int recordId, int heartRate, String detail, String submitDetail, String date, int flag)
    {
        this.recordId = recordId;
        this.heartRate = heartRate;
        this.detail = detail;
        this.submitDetail = submitDetail;
        this.date = date;
        this.flag = flag;
    }

    /**
     * 把心率记录按日期分组, 每5分钟为一段, 格式: 分段&心率,<BR>
     * 同一段内的心率取平均值
     * @param datas 要分组的心率记录
     */
    public static Map<String, String> groupByDate(List<HeartRateData> datas) {

        Map<String, String> dateRates = new HashMap<String, String>();

        for (HeartRateData rateData : datas) {
            String date = DateUtils.formatDate(rateData.timestamp, 2, true);
            // The segment index is minutes since midnight divided by five, so a record at 62
            // minutes falls in segment 12.
            String minute = DateUtils.minutesSinceMidnight(rateData.timestamp, true) / 5+"";
            LogUtil.info(owner, "要上传心率的日期 : "+date+" 分钟 : "+minute);
            String rates = dateRates.get(date);
            // A segment is new for this date when there is no string yet or no item in the
            // string starts with "segment&".
            if (TextUtils.isEmpty(rates) || !("," + rates).contains("," + minute+"&")) {
                if (TextUtils.isEmpty(rates)) {
                    rates = "";
                }
                rates += minute+"&";
                rates += rateData.heartRate+",";
            }else {
                String[] rateItems = rates.split(",");
                for (String rate : rateItems) {
                    if (rate.startsWith(minute+"&")) {
                        int rateValue = Integer.parseInt(rate.split("&")[1]);
                        // A later record in a known segment is averaged with the stored value by
                        // integer division, so 80 then 71 gives 75. With three records in one
                        // segment, the last one counts for half of the result.
                        int value = (rateData.heartRate + rateValue)/2;
                        // The pattern anchors the item at the string start or after a comma, and
                        // before a comma or the end. This way the item 2&80 does not match inside
                        // 12&80.
                        rates = rates.replaceAll("(^|,)" + minute+"&"+rateValue + "(?=,|$)", "$1" + minute+"&"+value);
                        break;
                    }
                }
            }
            dateRates.put(date, rates);
        }

        return dateRates;
    }

    @Override
    public String toString()
    {
        return "HeartRateData{" +
                "id=" + recordId +
                ", 心率值=" + heartRate +
                ", 详情='" + detail + '\'' +
                ", 需提交的详情='" + submitDetail + '\'' +
                ", 日期='" + date + '\'' +
                ", 标志=" + flag+
                ", 时间戳=" + timestamp +
                '}';
    }

    /**
     * 合并两个String类型的心率数据
     * @param older 更早的数据
     * @param latest 最近一次的数据
     * @return 合并结果, 相同分段的两个心率取平均值(向上取整); older为空时返回latest
     */
    public static String mergeRateStrings(String older, String latest) {
        // A null or empty older string returns latest unchanged.
        if (!TextUtils.isEmpty(older)) {
            String[] latestItems = latest.split(",");
            String[] olderItems = older.split(",");
            for (String rate : latestItems) {
                String date = rate.split("&")[0];
                int rateValue = Integer.parseInt(rate.split("&")[1]);
                // Each latest item whose segment already appears in older is merged into it. Other
                // items are appended with a trailing comma, so older must already end in a comma
                // for the result to keep its format.
                if (("," + older).contains("," + date+"&")) {
                    for (String s : olderItems) {
                        if (s.startsWith(date+"&")) {
                            int i = Integer.parseInt(s.split("&")[1]);
                            int sum = i + rateValue;
                            // Averaging rounds up: 80 and 71 sum to 151, which gives 75 plus 1, so
                            // 76.
                            int newRate = sum / 2 + sum % 2;
                            older = older.replaceAll("(^|,)" + date + "&" + i + "(?=,|$)", "$1" + date + "&" + newRate);
                        }
                    }
                }else {
                    older += date + "&" + rateValue + ",";
                }
            }

        } else {
            older = latest;
        }
        return older;
    }

    /**
     * 求String类型的心率数据的平均值
     * @param rates 心率数据
     * @return 心率的算数平局数
     */
    public static int averageRate(String rates) {
        int sum = 0;
        // split drops trailing empty items, so "12&70,13&80," yields two items and averages
        // (70+80)/2 = 75. Every item must carry a number after the &.
        String[] rateValues = rates.split(",");
        int i = 0;
        int heartRate = 0;

        for (String rate : rateValues) {
            i++;
            sum += Integer.parseInt(rate.split("&")[1]);
        }
        int avg;
        // A count of zero, as for a string made only of commas, returns 0.
        if (i!=0) {
            avg = sum / i;
        }else {
            avg = heartRate;
        }
        return avg;
    }
}
