/*
 * Checks TimeFormatter.format: a negative position gives 0:00, leftover milliseconds are dropped
 * (65999 gives 1:05), hours appear.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesSecondsHoursAndUnknownPositions() {
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
