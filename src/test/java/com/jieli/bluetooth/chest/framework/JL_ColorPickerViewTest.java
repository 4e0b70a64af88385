/*
 * Checks that the colour picker reports, once and on ACTION_UP, the colour at the point where the
 * finger went down, even when the finger lifts off the wheel. The picker is measured and laid out
 * at 1000 by 1000 inside a FrameLayout, so the touch coordinates fall where the test expects.
 */
package com.jieli.bluetooth.chest.framework;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JL_ColorPickerViewTest {

    @Test
    public void aFingerLiftedOffTheColorsReportsTheColorItChose() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        JL_ColorPickerView picker = new JL_ColorPickerView(RuntimeEnvironment.getApplication());
        parent.addView(picker);
        // EXACTLY with 1000 fixes both sides at 1000 px, whatever the view asks for.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        picker.measure(spec, spec);
        picker.layout(0, 0, 1000, 1000);
        List<Integer> reported = new ArrayList<>();
        picker.setColorPickerListener(reported::add);

        // Down on the wheel right of its centre (red), up in the top corner, off the wheel.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 400, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // A single red entry shows that the lift off the wheel kept the colour chosen on the wheel
        // and was reported only once.
        assertEquals(Collections.singletonList(Color.RED), reported);
    }
}
