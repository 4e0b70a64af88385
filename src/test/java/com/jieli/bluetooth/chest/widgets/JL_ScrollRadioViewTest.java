/*
 * Drives the radio tuning scale with timed touch events and records every listener callback as a
 * "name value" string in arrival order. A slow drag reports its change and then an up with the
 * value it rests on, with no fling. setSelectedValue moves the scale so that a bare tap reports
 * the new value. Dragging far past the band's low end stops at 87.5. A fast release reports a
 * fling, then an up with the same resting value, and a later touch stops it there.
 */
package com.jieli.bluetooth.chest.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JL_ScrollRadioViewTest {
    private JL_ScrollRadioView mView;
    /**
     * Keeping the reports as text means the asserts compare the exact float formatting the
     * listener gets, for example "99.0".
     */
    private final List<String> mReports = new ArrayList<>();
    private float mTickSpacing;
    /**
     * This is the down time shared by every event in a test, so each event's time is an offset
     * from one gesture start.
     */
    private long mTime;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new JL_ScrollRadioView(activity);
        mView.setOnValueChangeListener(new JL_ScrollRadioView.OnValueChangeListener() {
            @Override
            public void onChange(JL_ScrollRadioView view, int position, float value) {
                mReports.add("change " + position + " " + value);
            }

            @Override
            public void onActionUp(float value) {
                mReports.add("up " + value);
            }

            @Override
            public void onFling(float value) {
                mReports.add("fling " + value);
            }
        });
        activity.setContentView(mView);
        shadowOf(Looper.getMainLooper()).idle();
        // Ticks are 8 dp apart, a tenth of a MHz each.
        mTickSpacing = 8 * activity.getResources().getDisplayMetrics().density;
        mTime = SystemClock.uptimeMillis();
    }

    /**
     * Each event gets the same down time and an event time atMillis later, so the gaps between
     * moves set the drag speed the view measures; y is always 10.
     */
    private void touch(int action, float x, long atMillis) {
        MotionEvent event = MotionEvent.obtain(mTime, mTime + atMillis, action, x, 10, 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
    }

    private String last() {
        return mReports.get(mReports.size() - 1);
    }

    @Test
    public void aSlowDragReportsTheValueItRestsOnAndSetSelectedValueMovesTheScale() {
        mView.setSelectedValue(98.0f);
        touch(MotionEvent.ACTION_DOWN, 200, 0);
        // Moving the finger left by ten ticks raises the value by 10 × 0.1 = 1.0, from 98.0 to
        // 99.0. Position 115 follows from (99.0 − 87.5) / 0.1.
        touch(MotionEvent.ACTION_MOVE, 200 - 5 * mTickSpacing, 400);
        touch(MotionEvent.ACTION_MOVE, 200 - 10 * mTickSpacing, 800);
        // The finger lifts 800 ms after the last move at the same x, so no speed remains and no
        // fling is reported.
        touch(MotionEvent.ACTION_UP, 200 - 10 * mTickSpacing, 1600);
        assertTrue(mReports.contains("change 115 99.0"));
        assertEquals("up 99.0", last());
        assertFalse(mReports.toString().contains("fling"));

        // A tap with no move reports the value just set, which shows that setSelectedValue moved
        // the scale.
        mView.setSelectedValue(102.3f);
        touch(MotionEvent.ACTION_DOWN, 200, 2000);
        touch(MotionEvent.ACTION_UP, 200, 2400);
        assertEquals("up 102.3", last());

        // The band ends at 87.5 MHz however far it is dragged.
        touch(MotionEvent.ACTION_DOWN, 0, 3000);
        // Dragging right lowers the value, and 3000 px is far more than the band holds below the
        // value set earlier.
        touch(MotionEvent.ACTION_MOVE, 3000, 3400);
        touch(MotionEvent.ACTION_UP, 3000, 4400);
        assertEquals("up 87.5", last());
    }

    @Test
    public void aFlingRunsOnAndReportsWhereItComesToRest() {
        mView.setSelectedValue(98.0f);
        // Moves of 20, 40 and 40 px at 10 ms steps are fast enough for the release to start a
        // fling.
        touch(MotionEvent.ACTION_DOWN, 300, 0);
        touch(MotionEvent.ACTION_MOVE, 280, 10);
        touch(MotionEvent.ACTION_MOVE, 240, 20);
        touch(MotionEvent.ACTION_UP, 200, 30);
        String up = last();
        // The report just before the up is the fling, and it must carry the same value as the up.
        String fling = mReports.get(mReports.size() - 2);
        assertEquals(fling.replace("fling", "up"), up);
        // substring(3) strips the "up " prefix and leaves the number.
        float rest = Float.parseFloat(up.substring(3));
        // Released about 12 ticks on; the fling carries it further up the band.
        assertTrue(rest > 99.3f);

        // A touch stops the fling on that value.
        touch(MotionEvent.ACTION_DOWN, 200, 40);
        // Lifting with no move reports the value where the fling was stopped.
        touch(MotionEvent.ACTION_UP, 200, 800);
        assertEquals(up, last());
    }
}
