package com.jieli.bluetooth;

import android.app.Application;
import android.os.Looper;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * instantiate(context, listener) starts and binds the library's service; its binder must hand the
 * listener the same object that instantiate(context) returns.
 */
@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bluetoothServiceHandsOutTheSharedInstance() {
        ReflectionHelpers.setStaticField(JL_Bluetooth.class, "mJLBluetooth", null);
        final JL_Bluetooth[] delivered = new JL_Bluetooth[1];

        assertEquals(0, JL_Bluetooth.instantiate(app, bluetooth -> delivered[0] = bluetooth));
        assertNull(delivered[0]);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(delivered[0]);
        assertSame(JL_Bluetooth.instantiate(app), delivered[0]);
        assertEquals(JL_BluetoothService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void rcspServiceHandsOutTheSharedInstance() {
        // The application has made one already; the service path is taken when there is none.
        ReflectionHelpers.setStaticField(JL_BluetoothRcsp.class, "mJLBluetoothRcsp", null);
        final JL_BluetoothRcsp[] delivered = new JL_BluetoothRcsp[1];

        assertEquals(0, JL_BluetoothRcsp.instantiate(app,
                (JL_BluetoothRcsp.OnBluetoothRcspInstListener) rcsp -> delivered[0] = rcsp));
        assertNull(delivered[0]);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(delivered[0]);
        assertSame(JL_BluetoothRcsp.instantiate(app), delivered[0]);
        assertEquals(JL_BluetoothRcspService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
