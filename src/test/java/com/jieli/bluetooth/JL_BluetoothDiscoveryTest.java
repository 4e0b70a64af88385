package com.jieli.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothDiscoveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private JL_Bluetooth bluetooth;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() {
        bluetooth = new JL_Bluetooth(app);
        bluetooth.registerBluetoothCallback(callback);
    }

    private BluetoothDevice device(String address, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setType(type);
        return device;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void classicScanReportsStartFoundDevicesAndFinish() {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice classic = device("00:00:00:00:00:01", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice le = device("00:00:00:00:00:02", BluetoothDevice.DEVICE_TYPE_LE);

        assertEquals(0, bluetooth.startBREScan());
        assertTrue(adapter.isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(callback.events.toString(), 106, bluetooth.startBREScan());
        // LE-only devices are left to the LE scan.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, le));
        assertEquals(0, bluetooth.stopBREScan());
        assertFalse(adapter.isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        assertFalse(bluetooth.isScanning());
        assertEquals(Arrays.asList("discovery bre true", "found 00:00:00:00:00:01 null",
                "discovery bre false"), callback.events);
    }

    @Test
    public void leScanReportsFoundDevicesAndStopsOnRequestOrTimeout() {
        BluetoothDevice le = device("00:00:00:00:00:03", BluetoothDevice.DEVICE_TYPE_LE);
        assertEquals(105, bluetooth.startBLEScan());
        shadowOf(adapter).setEnabled(true);

        assertEquals(0, bluetooth.startBLEScan(1000));
        assertEquals(106, bluetooth.startBLEScan());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(le, -40, new byte[]{2, 1, 6});
        assertEquals(0, bluetooth.stopBLEScan());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, bluetooth.startBLEScan(5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(bluetooth.isBleScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        assertEquals(Arrays.asList("discovery ble true", "found 00:00:00:00:00:03 [2, 1, 6]",
                "discovery ble false", "discovery ble true", "discovery ble false"), callback.events);
    }

    @Test
    public void leScanKeepsWhatItFindsAndAStoppedScansTimerLeavesTheNextOne() {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice le = device("00:00:00:00:00:07", BluetoothDevice.DEVICE_TYPE_LE);
        assertEquals(0, bluetooth.startBLEScan(5000));
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(le, -40, new byte[]{2, 1, 6});
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(le, -42, new byte[]{2, 1, 6});
        assertEquals(Arrays.asList(le), bluetooth.getDiscoveredDevices());
        assertEquals(0, bluetooth.stopBLEScan());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, bluetooth.startBLEScan(5000));
        // The first scan's 5 s are over, the second's are not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(bluetooth.isBleScanning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(bluetooth.isBleScanning());
    }

    @Test
    public void pairedListsHoldTheBondedDevicesAndTheirBleOnes() {
        BluetoothDevice classic = device("00:00:00:00:00:04", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice le = device("00:00:00:00:00:05", BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice dual = device("00:00:00:00:00:06", BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(classic, le, dual)));

        assertEquals(new HashSet<>(Arrays.asList(classic, le, dual)), new HashSet<>(bluetooth.getPairedDevices()));
        assertEquals(new HashSet<>(Arrays.asList(le, dual)), new HashSet<>(bluetooth.getPairedBLEDevices()));
    }
}
