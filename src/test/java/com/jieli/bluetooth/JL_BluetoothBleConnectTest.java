package com.jieli.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothBleConnectTest {
    private static final UUID SERVICE = UUID.fromString("0000AE00-0000-1000-8000-00805F9B34FB");
    private static final UUID WRITE = UUID.fromString("0000AE01-0000-1000-8000-00805F9B34FB");
    private static final UUID NOTIFY = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB");
    private static final String ADDRESS = "00:00:00:00:00:31";

    @Test
    public void gattLinkConnectsEnablesNotificationAndCarriesDataBothWays() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        JL_Bluetooth bluetooth = new JL_Bluetooth(RuntimeEnvironment.getApplication());
        RecordingCallback callback = new RecordingCallback();
        bluetooth.registerBluetoothCallback(callback);
        // The speaker's GATT server.
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        final BluetoothGatt[] gatt = new BluetoothGatt[1];
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt[0] = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(notify);
        });

        assertEquals(0, bluetooth.connectBLEDevice(device));
        assertEquals(107, bluetooth.connectBLEDevice(device));
        shadowOf(gatt[0]).notifyConnection(ADDRESS);
        assertEquals(0, bluetooth.discoverBLEDeviceServices(device));
        assertEquals(0, bluetooth.enableBLEDeviceNotification(device, SERVICE, NOTIFY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bluetooth.writeDataToBLEDevice(device, SERVICE, WRITE, new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt[0]).getLatestWrittenBytes());
        notify.setValue(new byte[]{9});
        shadowOf(gatt[0]).getGattCallback().onCharacteristicChanged(gatt[0], notify, new byte[]{9});
        assertEquals(0, bluetooth.disconnectBLEDevice(device));
        assertEquals(113, bluetooth.writeDataToBLEDevice(device, SERVICE, WRITE, new byte[]{3}));
        shadowOf(Looper.getMainLooper()).idle();

        // Connected comes once the MTU is exchanged; a block is the MTU less the ATT header.
        String at = " " + ADDRESS + " ";
        assertEquals(Arrays.asList("ble" + at + "3", "bleBlock" + at + "509 0", "ble" + at + "0",
                "bleServices" + at + "0 1", "bleNotification" + at + "true", "bleWrite" + at + "[1, 2] 0",
                "bleData" + at + "[9]", "ble" + at + "2"), callback.events);
    }
}
