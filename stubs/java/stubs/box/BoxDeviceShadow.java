/*
 * Part of the stand-in speaker box (see StandInBox), not a rebuild of any device: a
 * BluetoothDevice shadow that, for a box in range, makes one SPP socket per connect and bonds as
 * a phone does (BOND_STATE_CHANGED broadcasts NONE -> BONDING -> BONDED, and back on removeBond).
 * Every other device behaves as with Robolectric's own shadow.
 */
package stubs.box;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class BoxDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        StandInBox box = StandInBox.at(device.getAddress());
        if (box == null) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((BoxSocketShadow) Shadow.extract(socket)).box = box;
        return socket;
    }

    @Implementation
    @Override
    protected boolean createBond() {
        if (StandInBox.at(device.getAddress()) == null) {
            return super.createBond();
        }
        // Both bond changes and their broadcasts happen inside this call, so bonding has finished
        // when it returns; on Android, createBond only starts bonding and the broadcasts follow
        // later.
        bond(BluetoothDevice.BOND_BONDING);
        bond(BluetoothDevice.BOND_BONDED);
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        if (StandInBox.at(device.getAddress()) == null) {
            return super.removeBond();
        }
        bond(BluetoothDevice.BOND_NONE);
        return true;
    }

    private void bond(int state) {
        int previous = getBondState();
        setBondState(state);
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        if (state == BluetoothDevice.BOND_BONDED) {
            bonded.add(device);
        } else {
            bonded.remove(device);
        }
        adapter.setBondedDevices(bonded);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
