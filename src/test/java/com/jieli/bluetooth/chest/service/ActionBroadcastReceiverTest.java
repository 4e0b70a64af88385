package com.jieli.bluetooth.chest.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.jieli.audio.media_player.ActionBroadcastReceiver;
import com.jieli.audio.media_player.JL_MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionBroadcastReceiverTest {

    private static Intent button(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    @Test
    public void mediaButtonPressesDriveTheCallback() {
        Application app = RuntimeEnvironment.getApplication();
        // The shared player, stopped; building it sets its own callback, replaced below.
        JL_MediaPlayer player = JL_MediaPlayer.instantiate(app);
        player.pause();
        final List<String> calls = new ArrayList<>();
        ActionBroadcastReceiver.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                calls.add("play");
            }

            @Override
            public void onPause() {
                calls.add("pause");
            }

            @Override
            public void onSkipToNext() {
                calls.add("next");
            }

            @Override
            public void onSkipToPrevious() {
                calls.add("previous");
            }
        });

        ActionBroadcastReceiver receiver = new ActionBroadcastReceiver();
        receiver.onReceive(app, button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        receiver.onReceive(app, button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        receiver.onReceive(app, button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        receiver.onReceive(app, button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        receiver.onReceive(app, button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        // Toggle keys play, since the player is not playing.
        receiver.onReceive(app, button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        receiver.onReceive(app, button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        receiver.onReceive(app, new Intent("other.action"));
        assertEquals(Arrays.asList("play", "pause", "next", "previous", "play", "play"), calls);

        // While it plays, a toggle key pauses.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        player.play("/song.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        calls.clear();
        receiver.onReceive(app, button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(Arrays.asList("pause"), calls);
    }
}
