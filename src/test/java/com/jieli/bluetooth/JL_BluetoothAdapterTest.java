package com.jieli.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothAdapterTest {

    @Test
    public void enableAndDisableAreReportedWithTheAdapterBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        JL_Bluetooth bluetooth = new JL_Bluetooth(app);
        RecordingCallback callback = new RecordingCallback();
        bluetooth.registerBluetoothCallback(callback);

        // Off: the request goes to the adapter, the outcome comes with its broadcast.
        assertTrue(bluetooth.enable());
        assertTrue(bluetooth.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callback.events.isEmpty());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Already on: reported at once.
        assertTrue(bluetooth.enable());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, bluetooth.disable());
        assertFalse(adapter.isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("adapter true true", "adapter true true", "adapter false true"),
                callback.events);
    }
}
