package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void underAnHourIsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65_000));
        assertEquals("59:59", TimeFormat.format(3_599_999));
    }

    @Test
    public void fromAnHourOnHoursLead() {
        assertEquals("1:00:00", TimeFormat.format(3_600_000));
        assertEquals("10:02:05", TimeFormat.format(36_125_000));
    }
}
