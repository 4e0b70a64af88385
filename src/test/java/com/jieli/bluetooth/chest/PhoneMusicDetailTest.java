/*
 * Tests the phone music detail screen through PhoneMusicHost without a box, so the host shows
 * phone music by activating the mode directly. openDetail waits for playback, then taps the
 * current song under the list. It builds the detail activity from the intent the launcher started
 * and waits until that screen shows the first song. Each test then drives the screen's views and
 * checks both the shared JL_MediaPlayer and the screen's labels. PhoneMusicHost.waitFor advances
 * the looper clock between checks.
 */
package com.jieli.bluetooth.chest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhoneMusicDetailTest {
    @Rule
    public PhoneMusicHost host = new PhoneMusicHost(false);

    /**
     * Created in openDetail and destroyed in closeDetail for each test.
     */
    private ActivityController<JL_PhoneMusicDetailActivity> detail;

    /** A tap on the song's name under the list opens the detail screen */
    @Before
    public void openDetail() {
        host.showPhoneMusic();
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        host.launcher.get().findViewById(R.id.current_music).performClick();
        detail = Robolectric.buildActivity(JL_PhoneMusicDetailActivity.class,
                shadowOf(host.launcher.get()).getNextStartedActivity()).setup();
        // The screen is bound to the player once the first song, Aurora by Ann lasting 3:00,
        // shows.
        PhoneMusicHost.waitFor(() -> "Aurora".equals(text(R.id.music_details_music_name)));
    }

    @After
    public void closeDetail() {
        detail.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) detail.get().findViewById(id)).getText().toString();
    }

    @Test
    public void theDetailScreenShowsSeeksAndPausesTheSong() {
        assertEquals("Ann", text(R.id.music_details_musicer_name));
        assertEquals("03:00", text(R.id.music_end_time));
        // The user touches the middle of the bar: half of 3:00.
        SeekBar seekBar = (SeekBar) detail.get().findViewById(R.id.music_playing_seekbar);
        // The middle of the track, padding excluded, so the touch lands at half the bar.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        // A press and a release at the same point, 50 ms apart, make a tap on the bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        assertEquals(50, seekBar.getProgress());
        // Half of 3:00 is 1:30, shown as 01:30 once the player has moved.
        PhoneMusicHost.waitFor(() -> "01:30".equals(text(R.id.music_start_time)));

        detail.get().findViewById(R.id.music_details_play_stop).performClick();
        PhoneMusicHost.waitFor(() -> !host.player.isPlaying());
        // While paused, the button shows the play drawable.
        assertEquals(R.drawable.device_music_detail_play_drawable,
                shadowOf(detail.get().findViewById(R.id.music_details_play_stop).getBackground()).getCreatedFromResId());
        detail.get().findViewById(R.id.music_details_play_stop).performClick();
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        assertEquals(R.drawable.device_music_detail_pause_drawable,
                shadowOf(detail.get().findViewById(R.id.music_details_play_stop).getBackground()).getCreatedFromResId());
    }

    @Test
    public void previousAndNextChangeTheSong() {
        detail.get().findViewById(R.id.music_details_next).performClick();
        // Next from Aurora is Breeze by Bob, following the order of SONGS.
        PhoneMusicHost.waitFor(() -> "Breeze".equals(text(R.id.music_details_music_name)) && host.player.isPlaying());
        assertEquals("Bob", text(R.id.music_details_musicer_name));
        detail.get().findViewById(R.id.music_details_previous).performClick();
        PhoneMusicHost.waitFor(() -> "Aurora".equals(text(R.id.music_details_music_name)));
        // Before the first song comes the last.
        detail.get().findViewById(R.id.music_details_previous).performClick();
        // Previous from the first of the three songs wraps round to Comet, the last.
        PhoneMusicHost.waitFor(() -> "Comet".equals(text(R.id.music_details_music_name)) && host.player.isPlaying());
    }

    @Test
    public void controlsUsedBeforeThePlayerIsBoundDoNothing() {
        // A second detail screen, created: its service connection comes when the looper runs.
        ActivityController<JL_PhoneMusicDetailActivity> unbound = Robolectric.buildActivity(JL_PhoneMusicDetailActivity.class).create();
        // jl_mediaPlayer stays null until the looper delivers the service connection.
        assertNull(unbound.get().jl_mediaPlayer);
        for (int id : new int[]{R.id.music_details_previous, R.id.music_details_play_stop, R.id.music_details_next}) {
            unbound.get().findViewById(id).performClick();
        }
        unbound.get().findViewById(R.id.music_playing_seekbar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The shared player is untouched: it is still playing Aurora.
        assertTrue(host.player.isPlaying());
        assertEquals("Aurora", host.player.getCurrentMusicName());
        unbound.destroy();
    }
}
