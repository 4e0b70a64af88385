package com.jieli.bluetooth.chest;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jieli.audio.media_player.ActionBroadcastReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneMusicMediaButtonsTest {
    @Rule
    public PhoneMusicHost host = new PhoneMusicHost(false);

    /** A click of a headset's or car's media key, as Android hands it to the session's receiver */
    private void click(int keyCode) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setClass(host.app, ActionBroadcastReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    private String currentMusic() {
        return ((TextView) host.launcher.get().findViewById(R.id.current_music)).getText().toString();
    }

    @Test
    public void mediaButtonsControlThePlayback() {
        host.showPhoneMusic();
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        click(KeyEvent.KEYCODE_MEDIA_NEXT);
        PhoneMusicHost.waitFor(() -> "Breeze".equals(currentMusic()) && host.player.isPlaying());
        click(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        PhoneMusicHost.waitFor(() -> "Aurora".equals(currentMusic()) && host.player.isPlaying());
        click(KeyEvent.KEYCODE_MEDIA_PAUSE);
        PhoneMusicHost.waitFor(() -> !host.player.isPlaying());
        click(KeyEvent.KEYCODE_MEDIA_PLAY);
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        click(KeyEvent.KEYCODE_HEADSETHOOK);
        PhoneMusicHost.waitFor(() -> !host.player.isPlaying());
        assertEquals("Aurora", host.player.getCurrentMusicName());
    }
}
