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

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aRowSwipedLeftShowsItsDeleteAreaAndATapThereDeletesThatRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JL_MediaPlayer player = JL_MediaPlayer.instantiate(activity.getApplicationContext());
        List<JL_MediaPlayer.Music> musics = new ArrayList<>();
        musics.add(player.new Music(1, "first", "album", 1000, 1, "artist", "/1.mp3"));
        musics.add(player.new Music(2, "second", "album", 1000, 1, "artist", "/2.mp3"));
        final JL_PhoneMusicAdapter adapter = new JL_PhoneMusicAdapter(activity.getApplicationContext());
        adapter.setMusicList(musics);
        // The phone music screen's delete of a row that is not playing.
        adapter.setRightClickListener(new JL_PhoneMusicAdapter.OnItemRightClickListener() {
            @Override
            public void onClick(View v, int position) {
                adapter.remove(position);
            }
        });
        JL_SwipeListView list = new JL_SwipeListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 20;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 60, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 250, y);
        touch(list, MotionEvent.ACTION_UP, x - 250, y);
        assertEquals(list.getRightViewWidth(), row.getScrollX());
        View itemRight = row.findViewById(R.id.item_right);
        assertEquals(list.getWidth() - list.getRightViewWidth(), itemRight.getLeft() - row.getScrollX());

        float deleteX = list.getWidth() - list.getRightViewWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, deleteX, y);
        touch(list, MotionEvent.ACTION_UP, deleteX, y);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getCount());
        assertEquals("second", adapter.getMusicList().get(0).getMusicTitle());
        assertEquals(0, list.getChildAt(0).getScrollX());

        // A short slide springs back and leaves the row as it was.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 60, y);
        touch(list, MotionEvent.ACTION_UP, x - 60, y);
        assertEquals(0, list.getChildAt(0).getScrollX());
    }
}
