package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The protocol's error paths */
@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothRcspProtocolTest extends BoxSession {

    @Before
    public void connectSpp() {
        connect(BluetoothDevice.DEVICE_TYPE_CLASSIC);
    }

    @Test
    public void anUnansweredCommandTimesOutAndAnErrorStatusReachesTheRespond() {
        box.setAnswering(false);
        String[] answer = send(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_VERSION_GET}, r));
        // 500 ms: no check has failed it yet.
        pass(500);
        assertNull(answer[0]);
        // a timeout check every 600 ms; a command unanswered at two of them has timed out
        for (int i = 0; i < 8; i++) pass(100);
        assertEquals("3 128", answer[0]); // status 3 and the command byte
        box.setAnswering(true);
        // Once answering resumes, a firmware update request is refused with status 1.
        assertEquals("1 0", ask(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_FIRMWARE_UPDATE}, r)));
    }

    @Test
    public void aQuickReconnectKeepsTheTimeoutAtTwoChecks() {
        // the device list connects again at once when the link drops soon after connecting
        box.disconnect();
        await("connection 2");
        events.clear();
        rcsp.connectToDevice(device);
        await("connection 0");
        pass(0);
        box.setAnswering(false);
        String[] answer = send(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_VERSION_GET}, r));
        // After 700 ms the command must still be pending: the reconnect must not make the checks
        // come more often than every 600 ms.
        pass(700);
        assertNull(answer[0]);
    }

    @Test
    public void joinedAndSplitPacketsAreTakenApart() {
        // a reply and its push come in one write
        assertEquals("0 0", ask(r -> rcsp.setVolume(3, r)));
        await("CVOL 3");
        // The box now writes 3 bytes at a time, so every packet arrives split across reads.
        box.setWriteSize(3);
        assertEquals("0 0", ask(r -> rcsp.getModeAttributeValue(null, (byte) 1, r)));
        await("FILN Blue Note.mp3");
        assertEquals("0 1", ask(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_VERSION_GET}, r)));
    }

    @Test
    public void dataFromAnotherDeviceIsIgnored() {
        // a push {-119, 1}: the light is on
        byte[] lightOn = {(byte) 0xFE, (byte) 0xDC, (byte) 0xBA, 2, 0, 2, 0, 0, -119, 1, (byte) 0x8E, (byte) 0xEF};
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:0B:0C:0D:0E:99");
        rcsp.onSerialCommDataNotification(other, lightOn);
        // The same push from the connected device is the only one that counts.
        rcsp.onSerialCommDataNotification(device, lightOn);
        await("command [-119, 1]");
        pass(0);
        // Exactly one event for the two notifications.
        assertEquals(1, events.stream().filter("command [-119, 1]"::equals).count());
    }
}
