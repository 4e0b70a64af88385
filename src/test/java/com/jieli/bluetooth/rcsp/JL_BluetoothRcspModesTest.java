/*
 * Each test connects over classic first and covers radio, line-in and USB disk control. For radio,
 * it checks the channel list and current frequency and channel pushes through scan, tune, save,
 * select and remove, then play and pause. Line-in and USB disk only play and pause.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Radio, line-in and USB disk */
@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothRcspModesTest extends BoxSession {

    @Before
    public void connectSpp() {
        connect(BluetoothDevice.DEVICE_TYPE_CLASSIC);
    }

    @Test
    public void radioScansTunesSavesRemovesAndPlays() {
        rcsp.setRadioModeIndex((byte) 3);
        assertEquals("0 0", ask(r -> rcsp.radioScanAll(r)));
        await("FMTF {1=875, 2=918, 3=965, 4=1017, 5=1069}");
        ask(r -> rcsp.radioSelectFreq(1000, r));
        await("FMCP 1000");
        ask(r -> rcsp.radioSaveFreqToChannel(1000, r));
        // Saving a frequency appends it as channel 6 and makes that the current channel.
        await("FMTF {1=875, 2=918, 3=965, 4=1017, 5=1069, 6=1000}");
        await("FMCF 6");
        ask(r -> rcsp.radioSelectChannel(2, r));
        await("FMCP 918");
        ask(r -> rcsp.radioRemoveChannel(1, r));
        // Removing channel 1 renumbers the remaining channels from 1.
        await("FMTF {1=918, 2=965, 3=1017, 4=1069, 5=1000}");
        ask(r -> rcsp.radioPlay(r));
        // The pushed command's second byte matches the radio mode index 3 set above; line-in and
        // USB disk below show 4 and 5 the same way.
        await("command [1, 3, 3, 8]");
        ask(r -> rcsp.radioPause(r));
        await("command [1, 3, 3, 9]");
        // Removing channel 9, which doesn't exist, answers status 1.
        assertEquals("1 0", ask(r -> rcsp.radioRemoveChannel(9, r)));
    }

    @Test
    public void lineInAndUsbDiskPlayAndPause() {
        rcsp.setLineInModeIndex((byte) 4);
        ask(r -> rcsp.lineinPlay(r));
        await("command [1, 4, 2, 0]");
        ask(r -> rcsp.lineinPause(r));
        await("command [1, 4, 2, 1]");
        rcsp.setUDiskModeIndex((byte) 5);
        ask(r -> rcsp.udiskPlay(r));
        await("command [1, 5, 2, 0]");
        ask(r -> rcsp.udiskPause(r));
        await("command [1, 5, 2, 1]");
    }
}
