package com.jieli.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothBreProfilesTest {
    private static final ParcelUuid HFP = ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid A2DP = ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb");

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final RecordingCallback callback = new RecordingCallback();

    /** The phone's profile services answer at once with these proxies (null: not at all). */
    private JL_Bluetooth bluetooth(BluetoothHeadset hfp, BluetoothA2dp a2dp) {
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, hfp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        JL_Bluetooth bluetooth = new JL_Bluetooth(app);
        bluetooth.registerBluetoothCallback(callback);
        return bluetooth;
    }

    private BluetoothDevice speaker(ParcelUuid... uuids) {
        BluetoothDevice device = adapter.getRemoteDevice("00:00:00:00:00:11");
        shadowOf(device).setUuids(uuids);
        return device;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hfpAndA2dpConnectDisconnectAndReportTheirState() {
        BluetoothHeadset hfp = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        JL_Bluetooth bluetooth = bluetooth(hfp, a2dp);
        BluetoothDevice device = speaker(HFP, A2DP);

        assertEquals(101, bluetooth.connectByBreProfiles(adapter.getRemoteDevice("00:00:00:00:00:12")));
        assertEquals(113, bluetooth.disconnectFromHfp(device));
        assertEquals(113, bluetooth.disconnectFromA2dp(device));
        // HFP is asked first; the phone's headset service takes the link up.
        assertEquals(0, bluetooth.connectByBreProfiles(device));
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        // Links that are already up are reported at once.
        assertEquals(0, bluetooth.connectByHfp(device));
        assertEquals(0, bluetooth.connectByA2dp(device));
        assertEquals(Arrays.asList(device), bluetooth.getDevicesConnectedByBreProfile());
        assertEquals(0, bluetooth.disconnectFromHfp(device.getAddress()));
        // Later states come with the profiles' broadcasts.
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTING));

        assertEquals(Arrays.asList("hfp 00:00:00:00:00:11 2", "a2dp 00:00:00:00:00:11 2",
                "hfp 00:00:00:00:00:11 0", "a2dp 00:00:00:00:00:11 3"), callback.events);
    }

    @Test
    public void eitherProfileCountsAsConnectedAndDisconnectReportsItsOutcome() {
        BluetoothDevice device = speaker(HFP, A2DP);
        // Before the profile services connect: not connected.
        assertFalse(bluetooth(null, null).isConnectedByBreProfile(device));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        JL_Bluetooth bluetooth = bluetooth(Shadow.newInstanceOf(BluetoothHeadset.class), a2dp);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        assertTrue(bluetooth.isConnectedByBreProfile(device));
        shadowOf(a2dp).removeDevice(device);

        // Up over HFP only: dropping it is a success, though A2DP had no link.
        assertEquals(0, bluetooth.connectByHfp(device));
        assertEquals(0, bluetooth.disconnectFromBreProfiles(device));
        assertFalse(bluetooth.isConnectedByBreProfile(device));
    }

    @Test
    public void profileCallsAnswer102UntilTheProfileServicesConnect() {
        JL_Bluetooth bluetooth = bluetooth(null, null);
        BluetoothDevice device = speaker(HFP, A2DP);

        assertEquals(102, bluetooth.connectByHfp(device));
        assertEquals(102, bluetooth.disconnectFromHfp(device));
        assertEquals(102, bluetooth.connectByA2dp(device.getAddress()));
        assertEquals(102, bluetooth.disconnectFromA2dp(device));
        assertEquals(0, bluetooth.getDevicesConnectedByBreProfile().size());
    }

    @Test
    public void uuidDiscoveryReportsTheUuidsTheDeviceSends() {
        JL_Bluetooth bluetooth = bluetooth(null, null);
        BluetoothDevice device = speaker();

        assertEquals(101, bluetooth.startServicesDiscovery(null));
        assertEquals(1, bluetooth.startServicesDiscovery(device));
        shadowOf(device).setFetchUuidsWithSdpResult(true);
        assertEquals(0, bluetooth.startServicesDiscovery(device));
        broadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_UUID, new ParcelUuid[]{HFP, A2DP}));
        broadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

        assertEquals(Arrays.asList("uuids 00:00:00:00:00:11 [" + HFP + ", " + A2DP + "]",
                "uuids 00:00:00:00:00:11 null"), callback.events);
    }
}
