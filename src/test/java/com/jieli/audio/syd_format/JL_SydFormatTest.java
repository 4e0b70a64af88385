package com.jieli.audio.syd_format;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JL_SydFormatTest {
    @Test
    public void filesToSydDataReportsThatTheFormatIsUnknown() {
        assertNotEquals(0, new JL_SydFormat().filesToSydData("mp3", new String[]{"a.mp3", "out.syd"}));
    }
}
