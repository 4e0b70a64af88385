package com.jieli.audio.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JL_TimeTest {
    @Test
    public void secondsAreShownAsTwoDigitMinutesAndSeconds() {
        assertEquals("00:00", JL_Time.secToTimeString(0));
        assertEquals("02:05", JL_Time.secToTimeString(125));
        assertEquals("10:10", JL_Time.secToTimeString(610));
        assertEquals("100:00", JL_Time.secToTimeString(6000));
    }
}
