/*
 * Checks UnitConverter's height conversion between feet-and-inches and centimetres and its weight
 * conversion in both directions, as floats and, after init(), as strings; a string that is not one
 * of the converter's values gives an empty string.
 */
package cn.torromex.appscomm.pedometer.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Profile height and weight between metric and imperial, as the profile page and its wheels use them.
 */
public class UnitConverterTest {

    private final UnitConverter converter = UnitConverter.getInstance();

    @Test
    public void heightInFeetAndInches() {
        // 5 ft 7 in is 5 * 30.48 + 7 * 2.54 = 152.4 + 17.78 = 170.18 cm.
        assertEquals(170.18f, converter.feetToCm(5, 7), 0.01f);
        // cmToFeet packs feet and inches into one float with the inches after the point, so 5 ft 7
        // in reads 5.7; a tolerance of 0 demands that exact float.
        assertEquals(5.7f, converter.cmToFeet(170.18f), 0f);
        assertEquals(6.0f, converter.cmToFeet(182.88f), 0f);
    }

    @Test
    public void weightBothWays() {
        assertEquals(70.5f, converter.imperialToMetric(155.4f, true), 0f);
        assertEquals(155.4f, converter.metricToImperial(70.5f, true), 0f);
        // The string conversions below are only called after init().
        converter.init();
        assertEquals("155.4", converter.metricToImperial("70.5"));
        assertEquals("70.5", converter.imperialToMetric("155.4"));
        // not a wheel value: the callers fall back to the number form
        assertEquals("", converter.metricToImperial("70.55"));
    }
}
