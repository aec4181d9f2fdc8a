/*
 * Serializable value object describing one reminder: its kind, time of day, repeat setting, on/off
 * switch and text. The full constructor also sets an id.
 */
package cn.torromex.appscomm.pedometer.model;

import java.io.Serializable;

public class ReminderData implements Serializable {
    /**
     * Version used by Java serialization; changing it makes previously serialized instances fail
     * to load.
     */
    private static final long serialVersionUID = 3L;
    
    /**
     * 数据ID
     */
    public int reminderId;

    /**
     * 提醒类型
     */
    public int type;

    /**
     * 提醒小时
     */
    public int hour;

    /**
     * 提醒分钟
     */
    public int minute;

    /**
     * 提醒周期
     */
    public int repeat;

    /**
     * 提醒开关
     */
    public boolean enabled;

    /**
     * 提醒内容
     */
    public String content;
    public ReminderData(int reminderId, int type, int hour, int minute, int repeat, boolean enabled, String content) {
        this.reminderId = reminderId;
        this.type = type;
        this.hour = hour;
        this.minute = minute;
        this.repeat = repeat;
        this.enabled = enabled;
        this.content = content;
    }

    /**
     * Leaves reminderId at its default of 0.
     */
    public ReminderData(int type, int hour, int minute, int repeat, boolean enabled, String content) {
        this.type = type;
        this.hour = hour;
        this.minute = minute;
        this.repeat = repeat;
        this.enabled = enabled;
        this.content = content;
    }
    public ReminderData(){}

    @Override
    public String toString()
    {
        // The printed form omits reminderId.
        return "ReminderData{" +
                "提醒类型=" + type +
                ", 提醒小时=" + hour +
                ", 提醒分钟=" + minute +
                ", 提醒周期=" + repeat +
                ", 提醒开关=" + enabled +
                ", 提醒内容='" + content + '\'' +
                '}';
    }
}
