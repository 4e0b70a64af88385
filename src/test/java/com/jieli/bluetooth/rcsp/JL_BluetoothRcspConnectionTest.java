/*
 * Runs whole connection flows against a StandInBox through the session set up by BoxSession. One
 * flow is a classic scan, pair, connect, version and mode queries, then disconnect. Another is a
 * BLE scan and connect ending when the box leaves range. The rest check a callback that
 * unregisters itself during the connection report, a connect refused at once with Bluetooth off,
 * and fresh instances that take work straight away.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.box.StandInBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothRcspConnectionTest extends BoxSession {

    @Test
    public void findsPairsConnectsOverSppAsksVersionAndModeAndDisconnects() {
        box = new StandInBox(new StandInBox.Config());
        device = box.putInRange();
        // The classic scan reports the box's address and then ends on its own, so isScanning turns
        // false with no stopScan call.
        rcsp.setScanType(JL_BluetoothRcsp.SCAN_TYPE_BRE);
        assertEquals(0, rcsp.startScan());
        await("found " + device.getAddress());
        await("scan finished", () -> !rcsp.isScanning());

        // pair returns 0 at once, and the bonded state arrives later through onBondStatus.
        assertEquals(0, rcsp.pair(device));
        await("bond " + BluetoothDevice.BOND_BONDED);
        assertTrue(rcsp.isPaired(device));
        rcsp.connectToDevice(device);
        await("connection 0");

        // A numeric reply reads "status data": status 0 with version 1 from the default config.
        // The BLE test sets version 7 and gets "0 7".
        assertEquals("0 1", ask(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_VERSION_GET}, r)));
        // A reply carrying bytes comes back in array form, here a single mode byte.
        assertEquals("[0]", ask(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_MODE_GET}, r)));

        assertEquals(0, rcsp.disconnectFromDevice(device));
        // Disconnecting reports status 2 and clears the connected device.
        await("connection 2");
        assertNull(rcsp.getConnectedDevice());
    }

    @Test
    public void findsConnectsOverBleAndSeesTheBoxGo() {
        StandInBox.Config config = new StandInBox.Config();
        config.type = BluetoothDevice.DEVICE_TYPE_LE;
        config.version = 7;
        box = new StandInBox(config);
        device = box.putInRange();
        rcsp.setScanType(JL_BluetoothRcsp.SCAN_TYPE_BLE);
        assertEquals(0, rcsp.startScan());
        await("found " + device.getAddress());
        rcsp.stopScan();

        rcsp.connectToDevice(device);
        await("connection 0");
        assertEquals("0 7", ask(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_VERSION_GET}, r)));

        // The box leaving range on its own is also reported as status 2.
        box.leaveRange();
        await("connection 2");
        assertNull(rcsp.getConnectedDevice());
    }

    @Test
    public void aCallbackMayUnregisterItselfWhenTheConnectionIsReported() {
        final List<Integer> seen = new ArrayList<>();
        // This callback removes itself while the connection is being reported. The test expects
        // exactly one call, with status 0, and commands still answered afterwards.
        rcsp.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public void onConnection(BluetoothDevice d, int status) {
                seen.add(status);
                rcsp.unregisterBluetoothCallback(this);
            }
        });
        connect(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        assertEquals(Collections.singletonList(0), seen);
        assertEquals("0 1", ask(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_VERSION_GET}, r)));
    }

    @Test
    public void aConnectionRefusedAtOnceIsReturnedAndLateCallbacksAreIgnored() {
        StandInBox.Config config = new StandInBox.Config();
        config.type = BluetoothDevice.DEVICE_TYPE_LE;
        box = new StandInBox(config);
        device = box.putInRange();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, connectToDevice returns 105 straight away and no connection
        // attempt stays open.
        assertEquals(105, rcsp.connectToDevice(device)); // Bluetooth is off
        // a notification status that comes after the attempt was given up
        rcsp.onBleNotificationStatus(device, true);
        // pass(0) lets the work thread handle the late notification before the asserts run.
        pass(0);
        assertNull(rcsp.getConnectedDevice());
        assertFalse(events.contains("connection 0"));
    }

    @Test
    public void aNewInstanceTakesWorkAtOnce() {
        for (int i = 0; i < 10; i++) {
            // The constructor is called directly, and handler() is used with no wait, so a new
            // instance must have its handler ready. Quitting each looper ends its thread.
            JL_BluetoothRcsp fresh = new JL_BluetoothRcsp(RuntimeEnvironment.getApplication());
            fresh.cleanCommandCache();
            fresh.mProfileWorkThread.handler().getLooper().quit();
        }
    }
}
