/*
 * Records every callback from the Bluetooth layer as one line of text, so that tests can check
 * what arrived and in what order. Most overrides pass their arguments to add, which formats them
 * as event, device address and value. The adapter and discovery callbacks carry no device and use
 * a shorter form. Byte and UUID arrays go through Arrays.toString, so equal contents give equal
 * strings. Tests wait for an exact line with await, which runs the Robolectric main looper so that
 * posted callbacks are delivered, or read back a device's latest bond state with lastBondState.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: writes each event down as "event address value", in the order they came. */
class RecordingCallback extends JL_BluetoothCallback {
    /**
     * Synchronized because callbacks can add lines from other threads while the test thread reads
     * the list; code that iterates over it works on a copy taken with toArray.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private void add(String event, BluetoothDevice device, Object value) {
        // A null device puts the text "null" in the address slot, e.g. add("bond", null, 12)
        // records "bond null 12"; await matches whole strings, so callers must use this exact
        // spacing.
        events.add(event + " " + (device == null ? null : device.getAddress()) + " " + value);
    }

    @Override public void onAdapterStatus(boolean bEnabled, boolean bHasBle) { events.add("adapter " + bEnabled + " " + bHasBle); }
    @Override public void onDiscoveryStatus(boolean bBle, boolean bStart) { events.add("discovery " + (bBle ? "ble " : "bre ") + bStart); }
    @Override public void onDiscovery(BluetoothDevice device, byte[] scanRecord) { add("found", device, Arrays.toString(scanRecord)); }
    @Override public void onBondStatus(BluetoothDevice device, int status) { add("bond", device, status); }
    @Override public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) { add("uuids", device, Arrays.toString(uuids)); }
    @Override public void onHfpStatus(BluetoothDevice device, int status) { add("hfp", device, status); }
    @Override public void onA2dpStatus(BluetoothDevice device, int status) { add("a2dp", device, status); }
    @Override public void onSppConnection(BluetoothDevice device, int status) { add("spp", device, status); }
    @Override public void onSppDataNotification(BluetoothDevice device, byte[] data) { add("sppData", device, Arrays.toString(data)); }
    @Override public void onBleConnection(BluetoothDevice device, int status) { add("ble", device, status); }
    /**
     * Only the status and the number of services are kept, e.g. status 0 with three services ends
     * the line in "0 3".
     */
    @Override public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services) { add("bleServices", device, status + " " + services.size()); }
    @Override public void onBleNotificationStatus(BluetoothDevice device, boolean bEnabled) { add("bleNotification", device, bEnabled); }
    @Override public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) { add("bleBlock", device, block + " " + status); }
    @Override public void onBleDataNotification(BluetoothDevice device, byte[] data) { add("bleData", device, Arrays.toString(data)); }
    @Override public void onBleWriteStatus(BluetoothDevice device, byte[] data, int status) { add("bleWrite", device, Arrays.toString(data) + " " + status); }

    /** Runs the main looper until event has been recorded (events from other threads), 5 s at most. */
    void await(String event) throws InterruptedException {
        // The list is checked before each round, so an event already recorded returns at once;
        // each round idles the main looper and sleeps 10 ms, and 500 rounds cap the sleeping at
        // about 5 s.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The message carries the whole list, so a spelling or order mismatch shows up in the
        // failure.
        assertTrue(event + " not in " + events, events.contains(event));
    }

    /** The last bond state reported for address, -1 for none. */
    int lastBondState(String address) {
        int state = -1;
        // Iterates over a snapshot, so callbacks arriving meanwhile do not disturb the loop.
        for (String event : events.toArray(new String[0])) {
            // The trailing space makes the prefix match only this exact address.
            if (event.startsWith("bond " + address + " ")) {
                // The state is the last space-separated token, e.g. "bond <address> 12" gives 12;
                // later matches overwrite earlier ones, so the most recent report wins.
                state = Integer.parseInt(event.substring(event.lastIndexOf(' ') + 1));
            }
        }
        return state;
    }
}
