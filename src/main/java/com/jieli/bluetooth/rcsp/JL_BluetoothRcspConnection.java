/*
 * Drives one Bluetooth connection attempt at a time and reports how it ends through
 * onDeviceConnection. mCurrentDevice marks the device being connected or already connected.
 * mConnectedDevice is set only once the link is usable. Devices of LE or dual type take the BLE
 * path: the link callback, then service discovery on mHandler, then a check for the service with
 * write and notification characteristics, then enabling notifications with retries. Other types
 * take the SPP path, where a successful link alone counts as connected. Every callback first
 * defers to the superclass and ignores events for any device other than mCurrentDevice.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

class JL_BluetoothRcspConnection extends JL_BluetoothRcspBase {

    /**
     * Set only when a connection is fully usable: after SPP reports OK, or after BLE notifications
     * are enabled.
     */
    BluetoothDevice mConnectedDevice;
    BluetoothDevice mCurrentDevice;
    private int mBleNotificationCount;

    public JL_BluetoothRcspConnection(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public BluetoothDevice getConnectedDevice(){
        return mConnectedDevice;
    }

    /**
     * Returns 113 when the device is not the one tracked in mCurrentDevice. Otherwise it returns
     * the result of the BLE or SPP disconnect call, picking the path by device type the same way
     * connectToDevice does. Neither field is cleared here.
     */
    public int disconnectFromDevice(@NonNull final BluetoothDevice device){
        int ret;
        synchronized (this){
            if(!deviceEquals(mCurrentDevice,device)){
                return 113;
            }
            switch (device.getType()){
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                case BluetoothDevice.DEVICE_TYPE_LE:
                    ret = disconnectBLEDevice(device);
                    break;
                default:
                    ret = disconnectSPPDevice(device);
                    break;
            }
        }
        return ret;
    }

    /**
     * Refuses with 112 while another attempt is tracked and 107 while a device is connected.
     * Otherwise returns the BLE or SPP connect call's result: 0 when the attempt is under way,
     * whose outcome arrives through onDeviceConnection.
     */
    public int connectToDevice(@NonNull final BluetoothDevice device){
        synchronized (this){
            if(mCurrentDevice != null){
                return 112;
            }
            if (mConnectedDevice != null){
                return 107;
            }
            // Set before the connect call so the callbacks, which drop events for other devices,
            // accept this device's results.
            mCurrentDevice = device;
            int ret = 0;
            switch (device.getType()){
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                case BluetoothDevice.DEVICE_TYPE_LE:
                    ret = connectBLEDevice(device);
                    break;
                default:
                    ret = connectSPPDevice(device);
                    break;
            }
            // A failed start clears the attempt so a later call is not refused with 112; a result
            // of 107 keeps it set.
            if(0 != ret && 107 != ret){
                mCurrentDevice = null;
            }
            return ret;
        }
    }

    @Override
    public void onSerialCommConnection(BluetoothDevice device, int status) {
        super.onSerialCommConnection(device, status);
        if( mCurrentDevice == null || (!deviceEquals(mCurrentDevice, device))){
            return;
        }
        // This is an intermediate state; only a final status is handled.
        if(CONNECTION_CONNECTING == status) return;
        if(CONNECTION_OK == status){
            mConnectedDevice = device;
        }else{
            mConnectedDevice = null;
            mCurrentDevice = null;
        }
        onDeviceConnection(device,status);
    }

    @Override
    public void onBleConnection(final BluetoothDevice device, int status) {
        super.onBleConnection(device, status);
        if( mCurrentDevice == null || (!deviceEquals(mCurrentDevice, device))){
            return;
        }
        if(CONNECTION_CONNECTING == status) return;
        if(CONNECTION_OK == status){
            // A BLE link alone is not reported. Discovery and then notification setup must succeed
            // first, so mConnectedDevice stays unset here.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    discoverBLEDeviceServices(device);
                }
            });
        }else{
            mConnectedDevice = null;
            mCurrentDevice = null;
            onDeviceConnection(device,status);
        }
    }

    @Override
    public void onBleServiceDiscovery(final BluetoothDevice device, int status, List<BluetoothGattService> services) {
        super.onBleServiceDiscovery(device, status, services);
        if (mCurrentDevice == null || !deviceEquals(mCurrentDevice, device))return;
        boolean bServiceFound = false;
        // Passes when any service with UUID_SERVICE carries both the write and the notification
        // characteristic; otherwise the link is dropped.
        for(BluetoothGattService service:services){
            if(service.getUuid().equals(UUID_SERVICE)){
                if(service.getCharacteristic(UUID_WRITE) != null &&
                        service.getCharacteristic(UUID_NOTIFICATION) != null){
                    bServiceFound = true;
                }
            }
        }
        if(!bServiceFound){
            disconnectBLEDevice(device);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reset before the first enable so each connection gets its own retry budget.
                mBleNotificationCount = 0;
                enableBLEDeviceNotification(device,UUID_SERVICE,UUID_NOTIFICATION);
            }
        });

    }

    @Override
    public void onBleNotificationStatus(final BluetoothDevice device, boolean bEnabled) {
        super.onBleNotificationStatus(device, bEnabled);
        if(!deviceEquals(mCurrentDevice, device))return;
        if(!bEnabled){
            // retry enabling notifications a few times before giving up
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The counter is checked before it is incremented. Failures seen at counts 0
                    // to 4 retry, so after five retries spaced 100 ms apart, the sixth failure
                    // disconnects.
                    if(mBleNotificationCount++ < 5){
                        enableBLEDeviceNotification(device,UUID_SERVICE,UUID_NOTIFICATION);
                    }else{
                        disconnectBLEDevice(device);
                    }
                }
            },100);
        }else{
            // Only here does a BLE connection count as made.
            mConnectedDevice = device;
            onDeviceConnection(device,CONNECTION_OK);
        }
    }
}
