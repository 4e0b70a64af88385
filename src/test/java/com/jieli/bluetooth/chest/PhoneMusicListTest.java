/*
 * Exercises the phone music screen end to end under Robolectric, with a PhoneMusicHost JUnit rule
 * supplying the app, the activity launcher, the shared player and a folder of three songs: Aurora,
 * Breeze and Comet. Each test acts through real views, using item clicks, button clicks, touch
 * gestures and mode switches. It then reads back both the player's state and the text on screen.
 * Time moves only when a test idles the main looper, either through PhoneMusicHost.waitFor or
 * through finishSong, which moves the clock to the end of the playing song so the player's
 * completion handling runs.
 */
package com.jieli.bluetooth.chest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.audio.media_player.JL_MediaServiceConnection;
import com.jieli.bluetooth.chest.adapter.JL_PhoneMusicAdapter;
import com.jieli.bluetooth.chest.application.JL_Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import stubs.media.PhoneSongs;

@RunWith(RobolectricTestRunner.class)
public class PhoneMusicListTest {
    @Rule
    public PhoneMusicHost host = new PhoneMusicHost(false);

    @Test
    public void theListShowsThePhonesSongsAndPlaysTheFirst() {
        host.showPhoneMusic();
        // Each row string joins the number, title, artist and duration views with "|", so a wrong
        // field or a wrong order fails a single compare.
        assertEquals("1.|Aurora|Ann-|03:00", row(0));
        assertEquals("2.|Breeze|Bob-|02:30", row(1));
        assertEquals("3.|Comet|Cy-|04:10", row(2));
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        assertEquals("Aurora", currentMusic());
        // The adapter's click position follows the song that started on its own, even though
        // nothing was tapped.
        assertEquals(0, adapter().getClickPosition());
    }

    @Test
    public void aPhoneWithoutSongsSaysSo() {
        // An empty subfolder is installed as the phone's songs. The mode is then switched directly
        // rather than through showPhoneMusic, so this empty folder is what the screen loads.
        File none = new File(host.folder, "none");
        none.mkdir();
        PhoneSongs.install(host.app, none);
        host.modes().active("bt_case.app", 2);
        host.modes().setCurrentMode("bt_case.app");
        // The empty result is reported in a popup window whose message view holds
        // msg_no_music_in_phone.
        PhoneMusicHost.waitFor(() -> shadowOf(host.app).getLatestPopupWindow() != null);
        TextView message = (TextView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.message);
        assertEquals(host.app.getString(R.string.msg_no_music_in_phone), message.getText().toString());
        assertEquals(0, host.list().getCount());
    }

    @Test
    public void aTappedSongPlays() {
        host.showPhoneMusic();
        ListView list = host.list();
        // performItemClick takes the row view, its position and its id; 2 picks the third row,
        // Comet.
        list.performItemClick(list.getChildAt(2), 2, 2);
        PhoneMusicHost.waitFor(() -> host.player.isPlaying() && "Comet".equals(currentMusic()));
        assertEquals(2, adapter().getClickPosition());
        // The player's URL must end with the third file name in PhoneMusicHost.SONGS, which shows
        // the tap chose the file and not just the title text.
        assertTrue(host.player.getCurrentMusicUrl().endsWith(PhoneMusicHost.SONGS[2]));
    }

    @Test
    public void playPauseTogglesThePlayerAndItsIcon() {
        host.showPhoneMusic();
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        View button = host.launcher.get().findViewById(R.id.btnStartStop);
        button.performClick();
        PhoneMusicHost.waitFor(() -> true);
        assertFalse(host.player.isPlaying());
        // getCreatedFromResId names the drawable the background was loaded from: play_drawable
        // while paused, pause_drawable while playing.
        assertEquals(R.drawable.play_drawable, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        PhoneMusicHost.waitFor(() -> true);
        assertTrue(host.player.isPlaying());
        assertEquals(R.drawable.pause_drawable, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void aSwipedSongIsRemoved() {
        host.showPhoneMusic();
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        // Another song goes; the current one plays on.
        swipeAndDelete(1);
        // Removing row 1 (Breeze) shifts Comet up to row 1, while the click position stays 0
        // because the playing song kept its place.
        PhoneMusicHost.waitFor(() -> host.list().getCount() == 2);
        assertEquals("Comet", title(1));
        assertEquals("Aurora", host.player.getCurrentMusicName());
        assertEquals(0, adapter().getClickPosition());
        // The current song goes; the first one left plays.
        swipeAndDelete(0);
        // Once Aurora is gone, Comet is the only song and sits in row 0, and both the player and
        // the current_music label move to it.
        PhoneMusicHost.waitFor(() -> host.list().getCount() == 1 && host.player.isPlaying());
        assertEquals("Comet", host.player.getCurrentMusicName());
        assertEquals("Comet", currentMusic());
        // The last song goes; nothing plays.
        swipeAndDelete(0);
        PhoneMusicHost.waitFor(() -> host.list().getCount() == 0);
        assertFalse(host.player.isPlaying());
        // With the list empty, the label is cleared to an empty string and does not keep the last
        // title.
        assertEquals("", currentMusic());
    }

    @Test
    public void refreshReloadsTheList() {
        host.showPhoneMusic();
        host.launcher.get().findViewById(R.id.image_button_refresh).performClick();
        // Right after the click the list is already empty; the three songs come back only after
        // waiting, and a msg_music_updated toast follows.
        assertEquals(0, host.list().getCount());
        PhoneMusicHost.waitFor(() -> host.list().getCount() == 3);
        assertEquals("Breeze", title(1));
        assertEquals(host.app.getString(R.string.msg_music_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFinishedSongGivesWayAsThePlayModeSays() {
        host.showPhoneMusic();
        ListView list = host.list();
        // Loop all, the first mode: after the last song comes the first.
        list.performItemClick(list.getChildAt(2), 2, 2);
        PhoneMusicHost.waitFor(() -> "Comet".equals(host.player.getCurrentMusicName()) && host.player.isPlaying());
        finishSong();
        PhoneMusicHost.waitFor(() -> "Aurora".equals(host.player.getCurrentMusicName()) && host.player.isPlaying());
        // Single track, two presses on: the song plays again.
        host.launcher.get().findViewById(R.id.more_icon).performClick();
        // The popup opened by more_icon is held by JL_Application; its play_mode view steps to the
        // next mode on each click.
        View playMode = ((JL_Application) host.app).getPopWindow().getContentView().findViewById(R.id.play_mode);
        // From all-loop, the first press gives ALL_RANDOM, as PhoneMusicPopWindowTest checks, and
        // the second press gives single track.
        playMode.performClick();
        playMode.performClick();
        finishSong();
        // A restart shows as a position under 1000 ms on the same song, since the song's name
        // alone would not change.
        PhoneMusicHost.waitFor(() -> host.player.isPlaying() && host.player.getCurrentPosition() < 1000);
        assertEquals("Aurora", host.player.getCurrentMusicName());
        // In order, one press on: after the last song, nothing.
        playMode.performClick();
        list.performItemClick(list.getChildAt(2), 2, 2);
        PhoneMusicHost.waitFor(() -> "Comet".equals(host.player.getCurrentMusicName()) && host.player.isPlaying());
        finishSong();
        PhoneMusicHost.waitFor(() -> !host.player.isPlaying());
        // The player stops but keeps Comet as its current song.
        assertEquals("Comet", host.player.getCurrentMusicName());
    }

    @Test
    public void leavingPhoneMusicUnbindsItsService() {
        host.showPhoneMusic();
        // While the screen shows, a JL_MediaServiceConnection is among the app's bound
        // connections; switching to devlist.app must drop it.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().stream().anyMatch(c -> c instanceof JL_MediaServiceConnection));
        host.modes().setCurrentMode("devlist.app");
        PhoneMusicHost.waitFor(() -> true);
        assertFalse(shadowOf(host.app).getBoundServiceConnections().stream().anyMatch(c -> c instanceof JL_MediaServiceConnection));
    }

    @Test
    public void refreshWithoutTheMusicServiceDoesNothing() {
        // declareComponentUnbindable makes Robolectric refuse the bind to JL_MediaPlayerService,
        // so the screen runs without a player.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, JL_MediaPlayerService.class));
        host.modes().active("bt_case.app", 2);
        host.modes().setCurrentMode("bt_case.app");
        host.launcher.get().findViewById(R.id.image_button_refresh).performClick();
        // Advances the main looper's clock by 400 ms, running every task due in that span; the
        // list must still be empty afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, host.list().getCount());
    }

    @Test
    public void songsThatNoLongerOpenAreEachTriedOnce() {
        host.showPhoneMusic();
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        // Breeze is gone: after Aurora comes Comet.
        gone(1);
        finishSong();
        PhoneMusicHost.waitFor(() -> "Comet".equals(host.player.getCurrentMusicName()) && host.player.isPlaying());
        // All are gone: after Comet, nothing.
        gone(0);
        gone(2);
        finishSong();
        PhoneMusicHost.waitFor(() -> !host.player.isPlaying());
    }

    /** The song's file can no longer be opened, as when the phone's storage is taken away */
    private void gone(int song) {
        // ShadowMediaPlayer.addException makes setting this data source throw the given exception.
        // The key is built from host.folder and the file name, so it must equal the path the
        // player passes.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                new File(host.folder, PhoneMusicHost.SONGS[song]).getAbsolutePath()), new IOException("gone"));
    }

    private void finishSong() {
        // Moves the clock just past the song's end. For a 180000 ms song at 30000 ms, it idles for
        // 150010 ms; the extra 10 ms puts the completion inside the span.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(host.player.getDuration() - host.player.getCurrentPosition() + 10));
    }

    private JL_PhoneMusicAdapter adapter() {
        return (JL_PhoneMusicAdapter) host.list().getAdapter();
    }

    private String currentMusic() {
        return ((TextView) host.launcher.get().findViewById(R.id.current_music)).getText().toString();
    }

    private String title(int position) {
        // getChildAt counts visible rows, so position matches the adapter position only while the
        // list is not scrolled.
        return ((TextView) host.list().getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    private String row(int position) {
        View row = host.list().getChildAt(position);
        return ((TextView) row.findViewById(R.id.title_id)).getText() + "|" + title(position) + "|"
                + ((TextView) row.findViewById(R.id.artist)).getText() + "|"
                + ((TextView) row.findViewById(R.id.duration)).getText();
    }

    /** Slides the row left to show its delete area, then taps there */
    private void swipeAndDelete(int position) {
        ListView list = host.list();
        // The gesture starts 10 px below the row's top and 20 px in from the list's right edge.
        float y = list.getChildAt(position).getTop() + 10;
        float x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each 20 px further left with a matching time step, bring the finger 200 px
        // left by t+200; the lift at t+220 ends the swipe there.
        for (int dx = 20; dx <= 200; dx += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + dx, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - 200, y, 0));
        // A fresh down time starts the tap as a new gesture, back at the original x where the slid
        // row now shows its delete area.
        t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the deletion run before the caller checks the list.
        PhoneMusicHost.waitFor(() -> true);
    }
}
