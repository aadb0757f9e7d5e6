/*
 * Checks the sun's elevation and azimuth for 48.2° N, 16.37° E at 11:00 UTC on the June solstice.
 */
package com.dalrovia.util.astro;

import static org.junit.Assert.assertEquals;

import java.time.Instant;

import org.junit.Test;

public class SunPositionCalculatorTest {
    @Test
    public void sunAtNoonOfTheSummerSolsticeInVienna() {
        SunPositionCalculator calculator = new SunPositionCalculator();
        calculator.setLocation(new Location2(48.2, 16.37));
        calculator.setTime(Instant.parse("2024-06-21T11:00:00Z").toEpochMilli());

        // 90 - 48.2 + 23.44: the sun stands due south at its highest.
        assertEquals(65.2, calculator.getElevation(), 0.3);
        // At 16.37° E, solar noon falls near 10:56 UTC, so the 3° allows for 11:00 being a few
        // minutes past due south.
        assertEquals(180, calculator.getAzimuth(), 3);
    }
}
