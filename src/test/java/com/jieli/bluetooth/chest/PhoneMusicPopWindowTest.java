/*
 * Tests the menu popup opened from more_icon on the phone music screen. Its volume bar sends
 * changes to the box and follows the box's volume, its play_mode entry advances the player's mode,
 * and its equalizer entry starts JL_EqualizerActivity. popUp shows the screen, opens the menu and
 * returns the popup's content view, which JL_Application holds.
 */
package com.jieli.bluetooth.chest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.bluetooth.chest.application.JL_Application;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneMusicPopWindowTest {
    @Rule
    public PhoneMusicHost host = new PhoneMusicHost(true);

    private View popUp() {
        host.showPhoneMusic();
        host.launcher.get().findViewById(R.id.more_icon).performClick();
        // The popup is read from JL_Application only once it exists there.
        PhoneMusicHost.waitFor(() -> ((JL_Application) host.app).getPopWindow() != null);
        return ((JL_Application) host.app).getPopWindow().getContentView();
    }

    @Test
    public void theVolumeBarSetsTheBoxsVolume() {
        View popUp = popUp();
        SeekBar volume = (SeekBar) popUp.findViewById(R.id.seekBar_volume);
        // The bar spans 0 to 16 and starts at 8.
        assertEquals(16, volume.getMax());
        assertEquals(8, volume.getProgress());
        // The user moves the bar one step up.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Passes only when host.box.received(-125) is 1 and the Rcsp state's current volume reads
        // 9.
        PhoneMusicHost.waitFor(() -> host.box.received(-125) == 1
                && JL_BluetoothRcsp.instantiate(host.app).getStateInfos().currentVolume == 9);
    }

    @Test
    public void theVolumeBarFollowsTheBoxsVolume() {
        SeekBar volume = (SeekBar) popUp().findViewById(R.id.seekBar_volume);
        assertEquals(8, volume.getProgress());
        // The box's volume goes up with no drag on the bar.
        JL_BluetoothRcsp.instantiate(host.app).sendCommandToDevice(new byte[]{-127, 1}, null);
        PhoneMusicHost.waitFor(() -> volume.getProgress() == 9);
    }

    @Test
    public void thePlayModeButtonGoesToTheNextMode() {
        TextView playMode = (TextView) popUp().findViewById(R.id.play_mode);
        assertEquals(host.app.getString(R.string.play_mode_all_loop), playMode.getText().toString());
        playMode.performClick();
        // One press from all-loop gives ALL_RANDOM, and the label changes to play_mode_random
        // along with the player.
        assertEquals(JL_MediaPlayer.PLAY_MODE.ALL_RANDOM, host.player.getCurrentPlayMode());
        assertEquals(host.app.getString(R.string.play_mode_random), playMode.getText().toString());
    }

    @Test
    public void theEqualizerEntryOpensTheEqualizer() {
        popUp().findViewById(R.id.equalizer).performClick();
        // getNextStartedActivity returns the intent the launcher's activity started, and its class
        // must be JL_EqualizerActivity.
        assertEquals(JL_EqualizerActivity.class.getName(),
                shadowOf(host.launcher.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
