/*
 * Builds a swipe list from two music rows and dispatches gestures to the list itself, so the list
 * decides which row moves. A long leftward slide on the first row leaves it scrolled by exactly
 * the right-side width, with its item_right area flush against the list's right edge. A short
 * slide on the second row then closes the open row, and the second row springs back to zero as
 * well.
 */
package com.jieli.bluetooth.chest.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.adapter.JL_PhoneMusicAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JL_SwipeListViewTest {

    /**
     * Down time and event time are both the current uptime, and the event goes to the list rather
     * than the row so the list's own touch handling sees it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aRowSwipedFarEnoughShowsItsDeleteAreaAndAShortSlideSpringsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JL_MediaPlayer player = JL_MediaPlayer.instantiate(activity.getApplicationContext());
        List<JL_MediaPlayer.Music> musics = new ArrayList<>();
        // Two rows are needed: one to open, and another to slide on so the open one closes.
        musics.add(player.new Music(1, "first", "album", 1000, 1, "artist", "/1.mp3"));
        musics.add(player.new Music(2, "second", "album", 1000, 1, "artist", "/2.mp3"));
        JL_PhoneMusicAdapter adapter = new JL_PhoneMusicAdapter(activity.getApplicationContext());
        adapter.setMusicList(musics);
        JL_SwipeListView list = new JL_SwipeListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        // The gesture starts 20 px inside the right edge, leaving room for the leftward moves.
        float x = list.getWidth() - 20;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 60, y);
        // The finger ends 250 px left of where it started, and the row is then expected to sit
        // open by getRightViewWidth.
        touch(list, MotionEvent.ACTION_MOVE, x - 250, y);
        touch(list, MotionEvent.ACTION_UP, x - 250, y);
        assertEquals(list.getRightViewWidth(), row.getScrollX());
        View itemRight = row.findViewById(R.id.item_right);
        // Subtracting the row's scroll gives item_right's position on screen, and its left edge
        // must land at list width minus right width.
        assertEquals(list.getWidth() - list.getRightViewWidth(), itemRight.getLeft() - row.getScrollX());

        // A short slide on another row only closes the open one, and it springs back.
        View other = list.getChildAt(1);
        float y1 = other.getTop() + other.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y1);
        touch(list, MotionEvent.ACTION_MOVE, x - 60, y1);
        // This slide is only 60 px, and afterwards both rows are expected back at scroll 0.
        touch(list, MotionEvent.ACTION_UP, x - 60, y1);
        assertEquals(0, row.getScrollX());
        assertEquals(0, other.getScrollX());
    }
}
