/*
 * Checks that every route to the media player yields one shared instance: the instantiate
 * callback, a JL_MediaServiceConnection bind, a JL_MusicServiceConnection bind and a direct
 * instantiate call. The three callbacks fill slots of got. The main looper is idled so the service
 * connections are delivered before the comparison. A second test builds a player with new and
 * checks that, before any song has played, marking a favourite fails and playing favourites does
 * nothing.
 */
package com.jieli.bluetooth.chest.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.audio.media_player.JL_MediaServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JL_MediaPlayerServiceTest {

    @Test
    public void everyWayToThePlayerGetsTheSameOne() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, JL_MediaPlayerService.class);

        // An array lets the anonymous listeners store their results, since captured locals must be
        // effectively final.
        final JL_MediaPlayer[] got = new JL_MediaPlayer[3];
        JL_MediaPlayer.instantiate(app, new JL_MediaPlayer.OnMusicPlayerInstListener() {
            @Override
            public void onInstantiated(JL_MediaPlayer jlMediaPlayer) {
                got[0] = jlMediaPlayer;
            }
        });
        // The phone music screens' connection.
        app.bindService(intent, new JL_MediaServiceConnection(new JL_MediaServiceConnection.ConnectionListener() {
            @Override
            public void bind(JL_MediaPlayer jl_mediaPlayer) {
                got[1] = jl_mediaPlayer;
            }

            @Override
            public void unbind() {
            }
        }), Context.BIND_AUTO_CREATE);
        // Held here, since the connection keeps its listener only weakly.
        JL_MusicServiceConnection.ConnectionListener listener = new JL_MusicServiceConnection.ConnectionListener() {
            @Override
            public void bind(JL_MediaPlayer player) {
                got[2] = player;
            }

            @Override
            public void unbind() {
            }
        };
        // Both connections bind the same intent with BIND_AUTO_CREATE, so the service is created
        // on the first bind.
        app.bindService(intent, new JL_MusicServiceConnection(listener), Context.BIND_AUTO_CREATE);
        // Runs the queued service connection callbacks, which fill got[1] and got[2].
        shadowOf(Looper.getMainLooper()).idle();

        JL_MediaPlayer direct = JL_MediaPlayer.instantiate(app);
        assertNotNull(direct);
        // assertSame checks identity, so each slot must hold the very object that instantiate
        // returns.
        assertSame(direct, got[0]);
        assertSame(direct, got[1]);
        assertSame(direct, got[2]);
    }

    @Test
    public void favouritesBeforeAnySongHasPlayed() {
        // Built with new rather than instantiate, so no song has been set on this player.
        JL_MediaPlayer player = new JL_MediaPlayer(RuntimeEnvironment.getApplication());
        // With no current song there is nothing to mark, so the call reports false and the loved
        // list stays empty.
        assertFalse(player.setCurrentMusicToLoved());
        assertTrue(player.getLovedMusics().isEmpty());
        player.playLoveMusic();
        assertFalse(player.isPlaying());
    }
}
