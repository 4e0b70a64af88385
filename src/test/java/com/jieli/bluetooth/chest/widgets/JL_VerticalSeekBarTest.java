/*
 * Checks that a finger lifted above the top of a 300-px-tall bar with max 24 gives 24, and one
 * lifted below the bottom gives 0. Each of these values reaches the registered listener in that
 * order.
 */
package com.jieli.bluetooth.chest.widgets;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JL_VerticalSeekBarTest {

    @Test
    public void aFingerLiftedBeyondAnEndGivesThatEnd() {
        JL_VerticalSeekBar bar = new JL_VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(24);
        // Laying the bar out gives it the 300-px height that the y positions are measured against.
        bar.layout(0, 0, 40, 300);
        List<Integer> told = new ArrayList<>();
        bar.registerProcessChangedListener(told::add);

        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, -30, 0));
        assertEquals(24, bar.getProgress());
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 330, 0));
        assertEquals(0, bar.getProgress());
        assertEquals(Arrays.asList(24, 0), told);
    }
}
