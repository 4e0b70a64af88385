package com.jieli.audio.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JL_HandlerTest {
    @Test
    public void runsEachRunnableWithItsOwnArguments() {
        JL_Handler handler = new JL_Handler();
        List<Object[]> calls = new ArrayList<>();
        handler.post(args -> calls.add(args), "volume", 7);
        handler.postDelayed(args -> calls.add(args), 1000, "mode");
        handler.post(args -> calls.add(args));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.size());
        assertArrayEquals(new Object[]{"volume", 7}, calls.get(0));
        assertArrayEquals(new Object[0], calls.get(1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, calls.size());
        assertArrayEquals(new Object[]{"mode"}, calls.get(2));
    }
}
