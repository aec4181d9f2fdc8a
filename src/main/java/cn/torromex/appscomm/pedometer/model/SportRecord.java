/*
 * Holds one day of sport data as public fields, one string per measure, so a whole day of hourly
 * values travels as one comma list. `init` resets a record in place to zeros shaped by its type,
 * and `toString` is for logging.
 */
package cn.torromex.appscomm.pedometer.model;

import java.io.Serializable;

/**
 * 运动记录 (tb_sport)
 * <p>
 * Type 1 is a day whose values are comma lists of 24 hourly values; type 2 is a day total, used
 * by the week and month views.
 */
public class SportRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * `init` leaves `id` as it was, so a reset record keeps its row identity.
     */
    public int id;
    public String steps;
    public String distance;
    public String sporttime;
    public String calories;
    public String date;
    /**
     * `init` builds hourly lists only for 1; any other value, including 2, gets a single "0" per
     * measure.
     */
    public int type;

    public SportRecord() {
    }

    /**
     * Calories come before sporttime, as SportRecordStore reads them.
     */
    public SportRecord(int id, String steps, String distance, String calories, String sporttime, String date, int type) {
        this.id = id;
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
        this.sporttime = sporttime;
        this.date = date;
        this.type = type;
    }

    /**
     * Sets date and type and every value to zero: "0", or 24 hourly zeros for type 1.
     */
    public void init(String date, int type) {
        this.date = date;
        this.type = type;
        String zero = "0";
        if (type == 1) {
            // One "0" plus 23 appended ",0" gives 24 values, "0,0,…,0", 47 characters long.
            StringBuilder hours = new StringBuilder("0");
            for (int i = 1; i < 24; i++) {
                hours.append(",0");
            }
            zero = hours.toString();
        }
        steps = zero;
        distance = zero;
        sporttime = zero;
        calories = zero;
    }

    @Override
    public String toString() {
        return "SportRecord{" +
                "id=" + id +
                ", 步数=" + steps +
                ", 距离=" + distance +
                ", 运动时长=" + sporttime +
                ", 卡路里=" + calories +
                ", 日期=" + date +
                ", 类型=" + type +
                '}';
    }
}
