package com.jieli.bluetooth.chest;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneMusicBoxButtonsTest {
    @Rule
    public PhoneMusicHost host = new PhoneMusicHost(true);

    /** A press of one of the box's play buttons in phone music mode: {1, mode, 2, action} */
    private void press(int action) {
        // phone music is the box's second mode; {1, ...} numbers modes from 1
        host.box.pushCommand(1, 2, 2, action);
    }

    @Test
    public void theBoxsButtonsControlThePhonesPlayback() {
        host.showPhoneMusic();
        // Showing phone music starts playback.
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        press(1);
        // Per the waits: action 1 goes to the next song, 0 to the previous, 3 pauses and 2 plays.
        PhoneMusicHost.waitFor(() -> "Breeze".equals(host.player.getCurrentMusicName()) && host.player.isPlaying());
        press(0);
        PhoneMusicHost.waitFor(() -> "Aurora".equals(host.player.getCurrentMusicName()) && host.player.isPlaying());
        press(3);
        PhoneMusicHost.waitFor(() -> !host.player.isPlaying());
        press(2);
        PhoneMusicHost.waitFor(() -> host.player.isPlaying());
        // A press meant for another mode (the box's music, 1) is not the phone's.
        host.box.pushCommand(1, 1, 2, 1);
        press(3);
        PhoneMusicHost.waitFor(() -> !host.player.isPlaying());
        // After the other mode's press the song is still Aurora.
        assertEquals("Aurora", host.player.getCurrentMusicName());
    }
}
