/*
 * Converts height and weight between metric and imperial, and caches the phone's 12/24-hour
 * setting, through one shared instance. Float conversions round to one decimal on request. The
 * string versions look up tables that init fills with every wheel value. Each table maps a
 * "whole.tenth" text to its counterpart. Until init has run, string lookups find nothing and give
 * "".
 */
package cn.torromex.appscomm.pedometer.common;

import android.text.format.DateFormat;

import cn.torromex.appscomm.pedometer.GlobalApp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Metric/imperial conversions of height and weight, and the phone's 12/24-hour setting.
 * Heights in feet are "feet.inch" numbers (5.7 is 5 ft 7 in); weights have one decimal.
 */
public class UnitConverter {

    private static final float LBS_PER_KG = 2.2046226f;
    private static final float CM_PER_INCH = 2.54f;

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final UnitConverter INSTANCE = new UnitConverter();

    /** Weight wheel values "kg.d" to "lbs.d" and back; filled by init. */
    private final Map<String, String> kgToLbs = new HashMap<>();
    private final Map<String, String> lbsToKg = new HashMap<>();
    /**
     * Stays true unless init finds an application instance to ask.
     */
    private boolean is24Hour = true;

    private UnitConverter() {
    }

    public static UnitConverter getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the weight tables for the wheel values (30.0-400.9 kg, 70.0-999.9 lbs) and reads
     * the 12/24-hour setting.
     */
    public void init() {
        // The tables are built once, but every call to init reads the 12/24-hour setting again.
        if (kgToLbs.isEmpty()) {
            for (int tenths = 300; tenths <= 4009; tenths++) {
                // Example: 705 tenths is "70.5" kg; 705 × 2.2046226 ≈ 1554.26, which rounds to
                // 1554, giving "155.4".
                kgToLbs.put(text(tenths), text(Math.round(tenths * LBS_PER_KG)));
            }
            for (int tenths = 700; tenths <= 9999; tenths++) {
                // Example: 1554 tenths / 2.2046226 ≈ 704.88, which rounds to 705, giving "70.5",
                // so that pair maps both ways.
                lbsToKg.put(text(tenths), text(Math.round(tenths / LBS_PER_KG)));
            }
        }
        if (GlobalApp.getInstance() != null) {
            is24Hour = DateFormat.is24HourFormat(GlobalApp.getInstance());
        }
    }

    private static String text(int tenths) {
        // Locale.US keeps the dot as separator, so keys always match wheel texts such as "70.5".
        return String.format(Locale.US, "%d.%d", tenths / 10, tenths % 10);
    }

    private static float round(float value, boolean round) {
        // Example: 155.4256 × 10 = 1554.256, rounded to 1554, divided by 10 gives 155.4.
        return round ? Math.round(value * 10) / 10f : value;
    }

    public boolean is24HourFormat() {
        return is24Hour;
    }

    /**
     * Centimetres from feet and inches (0-11).
     */
    public float feetToCm(int feet, int inches) {
        // Example: 5 ft 7 in is 67 inches, and 67 × 2.54 = 170.18 cm.
        return (feet * 12 + inches) * CM_PER_INCH;
    }

    /**
     * Whole inches from centimetres, to the nearest inch.
     */
    public int cmToInches(float cm) {
        return Math.round(cm / CM_PER_INCH);
    }

    /**
     * "feet.inch" from centimetres, to the nearest inch.
     */
    public float cmToFeet(float cm) {
        int inches = cmToInches(cm);
        // Example: 170 cm / 2.54 ≈ 66.93, rounded to 67 inches, which is 5 ft 7 in and parses to
        // 5.7.
        return Float.parseFloat((inches / 12) + "." + (inches % 12));
    }

    /**
     * Kilograms from pounds, to one decimal when round is set.
     */
    public float imperialToMetric(float lbs, boolean round) {
        return round(lbs / LBS_PER_KG, round);
    }

    /**
     * Pounds from kilograms, to one decimal when round is set.
     */
    public float metricToImperial(float kg, boolean round) {
        return round(kg * LBS_PER_KG, round);
    }

    /**
     * The pound wheel value of a kilogram wheel value ("70.5" gives "155.4"); "" when the value
     * is not on the wheel.
     */
    public String metricToImperial(String kg) {
        // The key must match a table text exactly; "70.50" or "70" finds nothing.
        String lbs = kgToLbs.get(kg);
        return lbs == null ? "" : lbs;
    }

    /**
     * The kilogram wheel value of a pound wheel value; "" when the value is not on the wheel.
     */
    public String imperialToMetric(String lbs) {
        String kg = lbsToKg.get(lbs);
        return kg == null ? "" : kg;
    }
}
