/*
 * Tests the small floating window from JL_SmallWindowManager. A touch that barely moves counts as
 * a click, while a drag moves the window's layout params by the finger's travel and gives no
 * click. Before each test, setUp clears the manager's static window manager and window by
 * reflection; tearDown removes the window afterwards. touch builds each event, dispatches it to
 * the view and recycles it.
 */
package com.jieli.bluetooth.chest.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class JL_FloatWindowSmallViewTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static fields from test to test, but not the window manager they hold.
        for (String name : new String[]{"mWindowManager", "mSmallWindow"}) {
            Field field = JL_SmallWindowManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // Passing null as the target sets the static field, since no instance is involved.
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        JL_SmallWindowManager.removeSmallWindow(mApp);
    }

    private static void touch(View view, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    @Test
    public void aTapReachesTheClickListenerAndADragMovesTheWindow() {
        View window = JL_SmallWindowManager.createSmallWindow(mApp);
        final int[] clicks = {0};
        JL_SmallWindowManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        // Runs pending main-thread work before the first touch.
        shadowOf(Looper.getMainLooper()).idle();

        touch(window, MotionEvent.ACTION_DOWN, 10, 10);
        // The finger moves 1 px between down and up, which still counts as a tap.
        touch(window, MotionEvent.ACTION_UP, 11, 10);
        assertEquals(1, clicks[0]);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // The window's position is read before the drag so the move can be measured.
        int x = params.x;
        int y = params.y;
        touch(window, MotionEvent.ACTION_DOWN, 10, 10);
        // A move from (10, 10) to (60, 40) is 50 px right and 30 px down, and the params must
        // shift by the same amounts without a click.
        touch(window, MotionEvent.ACTION_MOVE, 60, 40);
        touch(window, MotionEvent.ACTION_UP, 60, 40);
        assertEquals(1, clicks[0]);
        assertEquals(x + 50, params.x);
        assertEquals(y + 30, params.y);
    }
}
