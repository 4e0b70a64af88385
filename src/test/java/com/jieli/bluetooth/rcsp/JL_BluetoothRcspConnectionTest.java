package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.box.StandInBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothRcspConnectionTest extends BoxSession {

    @Test
    public void findsPairsConnectsOverSppAsksVersionAndModeAndDisconnects() {
        box = new StandInBox(new StandInBox.Config());
        device = box.putInRange();
        rcsp.setScanType(JL_BluetoothRcsp.SCAN_TYPE_BRE);
        assertEquals(0, rcsp.startScan());
        await("found " + device.getAddress());
        await("scan finished", () -> !rcsp.isScanning());

        assertEquals(0, rcsp.pair(device));
        await("bond " + BluetoothDevice.BOND_BONDED);
        assertTrue(rcsp.isPaired(device));
        rcsp.connectToDevice(device);
        await("connection 0");

        assertEquals("0 1", ask(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_VERSION_GET}, r)));
        assertEquals("[0]", ask(r -> rcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_MODE_GET}, r)));

        assertEquals(0, rcsp.disconnectFromDevice(device));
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

        box.leaveRange();
        await("connection 2");
        assertNull(rcsp.getConnectedDevice());
    }
}
