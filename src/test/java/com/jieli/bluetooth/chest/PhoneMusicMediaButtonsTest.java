/*
 * Checks that media keys steer the shared JL_MediaPlayer by two routes. One route sends
 * ACTION_MEDIA_BUTTON broadcasts straight to ActionBroadcastReceiver. The other hands key presses
 * to the player's framework MediaSession, reaching a private field and a non-public MediaSession
 * method by reflection; it breaks if either is renamed or changes its signature. The tests cover
 * next, previous, pause, play and headset hook, and check that the session's play-pause follows a
 * pause made by the broadcast route. They also check that next does nothing on an empty list but
 * starts the first song once songs exist.
 */
package com.jieli.bluetooth.chest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jieli.audio.media_player.ActionBroadcastReceiver;
import com.jieli.audio.media_player.JL_MediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubs.media.PhoneSongs;

@RunWith(RobolectricTestRunner.class)
public class PhoneMusicMediaButtonsTest {
    @Rule
    public PhoneMusicHost host = new PhoneMusicHost(false);

    /** A click of a headset's or car's media key, as Android hands it to the session's receiver */
    private void click(int keyCode) {
        // A click is sent as a down broadcast followed by an up broadcast.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // setClass makes the intent explicit, so it reaches only ActionBroadcastReceiver.
            host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setClass(host.app, ActionBroadcastReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    /** A key press as Android hands it to the app's active media session (Android 5 on) */
    private void pressOnSession(int keyCode) throws Exception {
        // JL_MediaPlayer keeps its MediaSessionCompat in the private field "session", and
        // getMediaSession exposes the framework session behind it.
        Field field = JL_MediaPlayer.class.getDeclaredField("session");
        field.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) field.get(host.player)).getMediaSession();
        // dispatchMediaButton is not public, so it is looked up by name and parameter types and
        // opened for access. Only a down event is sent here, unlike click.
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton",
                MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        // The caller is given as package "android", pid 0 and uid 1000.
        dispatch.invoke(session, new MediaSessionManager.RemoteUserInfo("android", 0, 1000),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    private String currentMusic() {
        return ((TextView) host.launcher.get().findViewById(R.id.current_music)).getText().toString();
    }

    @Test
    public void mediaButtonsControlThePlayback() {
        host.showPhoneMusic();
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        // From Aurora, next moves to Breeze and previous comes back to Aurora.
        click(KeyEvent.KEYCODE_MEDIA_NEXT);
        PhoneMusicHost.waitFor(() -> "Breeze".equals(currentMusic()) && host.player.isPlaying());
        click(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        PhoneMusicHost.waitFor(() -> "Aurora".equals(currentMusic()) && host.player.isPlaying());
        click(KeyEvent.KEYCODE_MEDIA_PAUSE);
        PhoneMusicHost.waitFor(() -> !host.player.isPlaying());
        click(KeyEvent.KEYCODE_MEDIA_PLAY);
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        // HEADSETHOOK while playing pauses, and the current song is still Aurora.
        click(KeyEvent.KEYCODE_HEADSETHOOK);
        PhoneMusicHost.waitFor(() -> !host.player.isPlaying());
        assertEquals("Aurora", host.player.getCurrentMusicName());
    }

    @Test
    public void theSessionsPlayPauseKeyFollowsThePlayer() throws Exception {
        host.showPhoneMusic();
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        pressOnSession(KeyEvent.KEYCODE_HEADSETHOOK);
        PhoneMusicHost.waitFor(() -> !host.player.isPlaying());
        pressOnSession(KeyEvent.KEYCODE_HEADSETHOOK);
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        // The pause comes by the broadcast route, so the session's PLAY_PAUSE that follows resumes
        // only if it acts on the player's paused state.
        click(KeyEvent.KEYCODE_MEDIA_PAUSE);
        PhoneMusicHost.waitFor(() -> !host.player.isPlaying());
        pressOnSession(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        assertEquals("Aurora", host.player.getCurrentMusicName());
    }

    @Test
    public void nextAndPreviousBeforeAnySongHasPlayed() {
        // The player is taken directly, without showing the screen, so no song has been chosen
        // yet.
        host.player = JL_MediaPlayer.instantiate(host.app);
        // A phone without songs: there is nothing to move to.
        File none = new File(host.folder, "none");
        none.mkdir();
        PhoneSongs.install(host.app, none);
        // Loads the empty folder into the player's list before the keys are sent.
        host.player.getPhoneMusicList();
        click(KeyEvent.KEYCODE_MEDIA_NEXT);
        click(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        PhoneMusicHost.waitFor(() -> true);
        assertFalse(host.player.isPlaying());
        // With songs, next starts the first.
        PhoneSongs.install(host.app, host.folder);
        // The list is loaded again after the real folder is installed, so that next finds Aurora.
        host.player.getPhoneMusicList();
        click(KeyEvent.KEYCODE_MEDIA_NEXT);
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        assertEquals("Aurora", host.player.getCurrentMusicName());
    }
}
