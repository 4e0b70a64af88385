/*
 * Each test connects over classic, then drives a box-wide command and waits for what it pushes
 * back. The tests cover mode switching, volume, EQ presets and the mode attribute queries. The two
 * inquiry tests measure how often the periodic inquiry reaches the box by counting the inquiry
 * commands the box received while time is advanced.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The box-wide commands: mode, volume, EQ, attributes, inquiry */
@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothRcspTest extends BoxSession {

    @Before
    public void connectSpp() {
        connect(BluetoothDevice.DEVICE_TYPE_CLASSIC);
    }

    @Test
    public void modeSwitchIsPushedBackAndAnUnknownModeIsRefused() {
        assertEquals("0 0", ask(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_MODE_SET, 2}, r)));
        await("command [-124, 2]");
        // Switching to mode 2 is followed by a play-state push for that mode.
        await("command [1, 3, 3, 9]"); // the radio's play state: paused
        assertEquals(2, rcsp.getCurrentDeviceMode());

        // Unknown mode 9 is refused with status 1, and a mode query afterwards still gives 2.
        assertEquals("1 0", ask(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_MODE_SET, 9}, r)));
        assertEquals("[2]", ask(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_MODE_GET}, r)));
    }

    @Test
    public void volumeIsSetRaisedAndLoweredWithinItsMaximum() {
        assertEquals("0 0", ask(r -> rcsp.setVolume(12, r)));
        await("CVOL 12");
        ask(r -> rcsp.addVolume(r));
        await("CVOL 13");
        ask(r -> rcsp.subVolume(r));
        await("CVOL 12");
        ask(r -> rcsp.setVolume(30, r));
        // Asking for 30 gives 16, the maximum volume reported as MVOL 16.
        await("CVOL 16");
        assertEquals(16, rcsp.getStateInfos().currentVolume);
    }

    @Test
    public void eqIsSelectedSetResetSavedAndStepped() {
        assertEquals("0 0", ask(r -> rcsp.selectEQ((byte) 4, r)));
        await("EQCU 4");
        byte[] bands = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        assertEquals("0 0", ask(r -> rcsp.setEQ((byte) 4, bands, r)));
        // The new bands appear in an EQVL report whose first number is 63.
        await("preset 2 set", () -> lastEqHas("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10]"));
        assertEquals("0 0", ask(r -> rcsp.resetEQ((byte) 4, r)));
        await("preset 2 reset", () -> lastEqHas("[2, 1, 0, 1, 2, 2, 1, 0, 1, 2]"));
        assertEquals("0 0", ask(r -> rcsp.saveEQ(r)));
        assertEquals("0 0", ask(r -> rcsp.setNextEQ(r)));
        // Stepping on from EQ 4 lands on EQ 8.
        await("EQCU 8");
        assertEquals(6, rcsp.getStateInfos().eqValues.size());
    }

    private boolean lastEqHas(String bands) {
        // The events list is a synchronized list, and streaming over it needs its lock held
        // because the work thread may add events meanwhile.
        synchronized (events) {
            return events.stream().anyMatch(e -> e.startsWith("EQVL 63 ") && e.contains(bands));
        }
    }

    @Test
    public void modeAttributesComeAllOrAsAsked() {
        assertEquals("0 0", ask(r -> rcsp.getModeAttributeValue(null, (byte) 1, r)));
        await("MODI [music.app, bt_case.app, radio.app, linein.app, udisk.app, light.app]");
        await("MVOL 16");
        await("FILN Blue Note.mp3");
        await("TOTF 6");

        // Passing null asks for every attribute; this array asks for the maximum volume only.
        assertEquals("0 0", ask(r -> rcsp.getModeAttributeValue(new int[]{JL_BluetoothRcsp.ATTR_MAX_VOLUME}, (byte) 1, r)));
        await("MVOL 16");
        // Only the attribute asked for is reported, so no current-volume event appears.
        assertFalse(events.contains("CVOL 8"));
    }

    @Test
    public void inquiryRepeatsWhileAnActivityIsStarted() {
        rcsp.onStart();
        await("inquiries", () -> {
            // The condition itself advances time by 100 ms on each check, which lets the repeating
            // inquiry fire while await polls.
            pass(100);
            return box.received(JL_BluetoothRcsp.JL_COMMAND_DEVICE_INQUIRE) >= 3;
        });
        rcsp.onStop();
        pass(1000);
        int inquiries = box.received(JL_BluetoothRcsp.JL_COMMAND_DEVICE_INQUIRE);
        for (int i = 0; i < 30; i++) pass(100);
        // One extra inquiry is allowed for one already scheduled when onStop ran.
        assertTrue(box.received(JL_BluetoothRcsp.JL_COMMAND_DEVICE_INQUIRE) <= inquiries + 1);
    }

    @Test
    public void inquiryRunsOnceAnIntervalHoweverOftenItIsStarted() {
        rcsp.onStart();
        // the launcher sets the interval once more when the box answers, and the box pushes
        rcsp.setDeviceInquireTimeInterval(500);
        box.pushCommand(-119, 1);
        await("command [-119, 1]");
        box.pushCommand(-119, 0);
        await("command [-119, 0]");
        pass(600);
        int inquiries = box.received(JL_BluetoothRcsp.JL_COMMAND_DEVICE_INQUIRE);
        for (int i = 0; i < 30; i++) pass(100);
        // At a 500 ms interval, 30 × 100 ms = 3000 ms gives 6 inquiries, plus 1 of slack. A second
        // timer started by the repeated interval setting or by the pushes would exceed this.
        assertTrue(box.received(JL_BluetoothRcsp.JL_COMMAND_DEVICE_INQUIRE) <= inquiries + 7);
        rcsp.onStop();
    }
}
