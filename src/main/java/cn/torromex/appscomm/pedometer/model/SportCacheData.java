/*
 * Serializable holder for one cached block of activity figures: steps, distance, calories,
 * duration, a timestamp and a spare text field.
 */
package cn.torromex.appscomm.pedometer.model;

import java.io.Serializable;

/**
 * 运动数据
 */
public class SportCacheData implements Serializable{
	
    private static final long serialVersionUID = 1L;
    
    /**
     * 数据ID
     */
    public int id;

    /**
     * 步数
     */
    public int steps;

    /**
     * 距离
     */
    public int distance;

    /**
     * 卡路里
     */
    public int calories;

    /**
     * 运动时长
     */
    public int duration;


    /**
     * 纪录时间戳
     */
    public long timestamp;
    
    /**
     * 备用字段
     */
    public String extra;

    /**
     * The no-argument form starts every count at zero and leaves timestamp at 0 and extra at null.
     */
    public SportCacheData() {
        steps = 0;
        distance = 0;
        calories = 0;
        duration = 0;
    }


    /**
     * The argument order puts duration before calories. timestamp is not set and stays 0.
     */
    public SportCacheData(int id, int steps, int distance, int duration, int calories, String extra) {
        this.id = id;
        this.steps = steps;
        this.distance = distance;
        this.duration = duration;
        this.calories = calories;
        this.extra = extra;
    }

    @Override
    public String toString()
    {
        // The printed form leaves out extra.
        return "SportCacheData{" +
                "id=" + id +
                ", 步数=" + steps +
                ", 距离=" + distance +
                ", 运动时长=" + duration +
                ", 卡路里=" + calories +
                ", 时间戳=" + timestamp +
                '}';
    }
}
