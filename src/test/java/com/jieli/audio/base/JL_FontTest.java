package com.jieli.audio.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JL_FontTest {
    @Test
    public void loadsTheBundledFontOnlyWhenNoNameIsGiven() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(JL_Font.getMyTypeface(context, null));
        assertNotNull(JL_Font.getMyTypeface(context, ""));
        assertNull(JL_Font.getMyTypeface(context, "other.ttf"));
    }
}
