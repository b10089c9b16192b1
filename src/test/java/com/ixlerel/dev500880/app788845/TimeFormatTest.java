/*
 * Checks that TimeFormat.format turns milliseconds into m:ss below one hour and h:mm:ss from one
 * hour on.
 */
package com.ixlerel.dev500880.app788845;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsMinutesAndFromOneHourOnHours() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65999 ms is 65.999 s; the leftover milliseconds are dropped, so this gives 1:05.
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:02:05", TimeFormat.format(3725000));
    }
}
