/*
 * Part of the stand-in speaker box (see StandInBox), not a rebuild of any device: a
 * BluetoothAdapter shadow through which the boxes in range answer a scan. Classic discovery
 * broadcasts DISCOVERY_STARTED, ACTION_FOUND for each classic or dual-mode box and
 * DISCOVERY_FINISHED; an LE scan calls the callback back for each LE or dual-mode box. Both arrive
 * on the main looper. With no box in range it behaves as Robolectric's own shadow.
 */
package stubs.box;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.charset.StandardCharsets;
import java.util.List;

@Implements(BluetoothAdapter.class)
public class BoxAdapterShadow extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        List<StandInBox> boxes = StandInBox.all();
        if (!started || boxes.isEmpty()) { // no box switched on: nothing answers
            return started;
        }
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (StandInBox box : boxes) {
            if (box.isClassic()) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, box.getDevice());
                found.putExtra(BluetoothDevice.EXTRA_NAME, box.name());
                // Every box reports the same fixed RSSI, unlike Android, which reports the
                // measured signal.
                found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50);
                context.sendBroadcast(found);
            }
        }
        // Discovery ends on the next main-looper turn, not after the several seconds Android's
        // inquiry takes.
        new Handler(Looper.getMainLooper()).post(() -> {
            super.cancelDiscovery();
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        if (!super.startLeScan(callback)) {
            return false;
        }
        for (StandInBox box : StandInBox.all()) {
            if (box.isLe()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (getLeScanCallbacks().contains(callback)) {
                        callback.onLeScan(box.getDevice(), -50, advertisement(box.name()));
                    }
                });
            }
        }
        return true;
    }

    /** Complete local name and the 16-bit service UUID AE00 */
    private static byte[] advertisement(String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[text.length + 6];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09;
        System.arraycopy(text, 0, record, 2, text.length);
        record[text.length + 2] = 3;
        record[text.length + 3] = 0x03;
        record[text.length + 4] = 0x00;
        record[text.length + 5] = (byte) 0xAE;
        return record;
    }
}
