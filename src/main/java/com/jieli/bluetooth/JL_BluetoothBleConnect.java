package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.UUID;

/**
 * GATT link to one BLE device at a time. Every request returns 0 when it was accepted and reports
 * its outcome later through the onBle... events: the connection with the CONNECTION_* states,
 * services, notification enabling, received data, write results and the data block size.
 */
/* package */ class JL_BluetoothBleConnect extends JL_BluetoothDiscovery {
    private static final String TAG = JL_BluetoothBleConnect.class.getSimpleName();

    /** Client Characteristic Configuration descriptor */
    private final static UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** MTU asked for once connected; a data block is the MTU less the 3-byte ATT header */
    private final static int BLE_MTU = 512;

    /**
     * The one GATT client, null when no link is made or being made. Callbacks from any other
     * client are stale and dropped.
     */
    private BluetoothGatt mBluetoothGatt;
    /** CONNECTION_CONNECTING until the link is up and its MTU exchanged, then CONNECTION_OK */
    private int mBleState = CONNECTION_DISCONNECT;

    /**
     * @param context 上下文
     */
    /* package */ JL_BluetoothBleConnect(Context context) {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * @return the GATT client of device, or null when device is not the one linked
     */
    private synchronized BluetoothGatt getGatt(BluetoothDevice device) {
        // Any other device gets null, so requests naming it return 113.
        if (null != mBluetoothGatt && deviceEquals(mBluetoothGatt.getDevice(), device)) {
            return mBluetoothGatt;
        }
        return null;
    }

    /**
     * 连接BLE设备
     * @return 0 请求已发出, 101 无设备, 105 蓝牙未开启, 107 已有连接, 1 失败
     */
    public int connectBLEDevice(BluetoothDevice device) {
        if (null == device) {
            return 101;
        }
        if (!isEnabled()) {
            return 105;
        }
        synchronized (this) {
            // A link still connecting counts too, so a second connect is refused until that link
            // ends.
            if (null != mBluetoothGatt) {
                return 107;
            }
            // connectGatt runs inside the lock, so a state change arriving before mBluetoothGatt
            // is set waits for it instead of being taken as stale.
            mBleState = CONNECTION_CONNECTING;
            onBleConnection(device, CONNECTION_CONNECTING);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Dual-mode devices would otherwise be reached over the classic transport.
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            } else {
                // autoConnect false: one direct attempt rather than waiting for the device to
                // appear.
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
            }
            // The listener then sees CONNECTING followed by FAILED.
            if (null == mBluetoothGatt) {
                mBleState = CONNECTION_DISCONNECT;
                onBleConnection(device, CONNECTION_FAILED);
                return 1;
            }
        }
        return 0;
    }

    /**
     * 断开BLE设备, reported at once as CONNECTION_DISCONNECT
     * @return 0 正常, 101 无设备, 113 设备未连接
     */
    public int disconnectBLEDevice(BluetoothDevice device) {
        if (null == device) {
            return 101;
        }
        BluetoothGatt gatt;
        synchronized (this) {
            gatt = getGatt(device);
            if (null == gatt) {
                return 113;
            }
            // Cleared first, so the state change this causes is taken as a stale one.
            mBluetoothGatt = null;
            mBleState = CONNECTION_DISCONNECT;
            onBleConnection(device, CONNECTION_DISCONNECT);
        }
        // Outside the lock; whatever state change this still causes meets a null mBluetoothGatt
        // and is dropped.
        gatt.disconnect();
        gatt.close();
        return 0;
    }

    /**
     * 获取BLE设备的服务, reported through onBleServiceDiscovery
     */
    public int discoverBLEDeviceServices(BluetoothDevice device) {
        if (null == device) {
            return 101;
        }
        BluetoothGatt gatt = getGatt(device);
        if (null == gatt) {
            return 113;
        }
        // On refusal an empty list is reported, so the listener gets onBleServiceDiscovery either
        // way.
        if (!gatt.discoverServices()) {
            onBleServiceDiscovery(device, BluetoothGatt.GATT_FAILURE, new ArrayList<BluetoothGattService>());
            return 1;
        }
        return 0;
    }

    /**
     * 使能BLE设备特征的通知: turns it on locally and writes the CCC descriptor of the
     * characteristic; the outcome comes through onBleNotificationStatus, a failure here too.
     */
    public int enableBLEDeviceNotification(BluetoothDevice device, UUID serviceUuid, UUID notifyUuid) {
        if (null == device) {
            return 101;
        }
        BluetoothGatt gatt = getGatt(device);
        if (null == gatt) {
            return 113;
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUuid, notifyUuid);
        // This only turns notifications on locally; the CCC write below tells the device.
        boolean bRet = null != characteristic && gatt.setCharacteristicNotification(characteristic, true);
        if (bRet) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCC);
            bRet = null != descriptor
                    && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    && gatt.writeDescriptor(descriptor);
        }
        if (!bRet) {
            onBleNotificationStatus(device, false);
            return 1;
        }
        return 0;
    }

    /**
     * 发送数据给BLE设备, the result comes through onBleWriteStatus
     */
    public int writeDataToBLEDevice(BluetoothDevice device, UUID serviceUuid, UUID writeUuid, byte[] data) {
        if (null == device || null == data) {
            return 101;
        }
        BluetoothGatt gatt = getGatt(device);
        if (null == gatt) {
            return 113;
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUuid, writeUuid);
        // A refused write returns 1 without any onBleWriteStatus.
        if (null == characteristic || !characteristic.setValue(data)
                || !gatt.writeCharacteristic(characteristic)) {
            return 1;
        }
        return 0;
    }

    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID uuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        return null == service ? null : service.getCharacteristic(uuid);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            log(TAG, "onConnectionStateChange: " + device.getAddress() + " status: " + status
                    + " newState: " + newState);
            // Reported inside the lock, so the states of one link keep their order.
            synchronized (JL_BluetoothBleConnect.this) {
                // Callbacks of a closed or replaced client are ignored.
                if (gatt != mBluetoothGatt) {
                    return;
                }
                if (BluetoothProfile.STATE_CONNECTED == newState) {
                    // Connected is reported once the MTU is exchanged, so the service discovery
                    // that follows does not run into the exchange.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            && gatt.requestMtu(BLE_MTU)) {
                        return;
                    }
                    // Reached when the MTU request is refused or before Lollipop: connected at
                    // once, and no data block size is reported.
                    mBleState = CONNECTION_OK;
                    onBleConnection(device, CONNECTION_OK);
                } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                    // Dropped before CONNECTION_OK means the attempt failed; after it, the link
                    // was lost.
                    onBleConnection(device, (CONNECTION_OK == mBleState) ? CONNECTION_DISCONNECT : CONNECTION_FAILED);
                    mBluetoothGatt = null;
                    mBleState = CONNECTION_DISCONNECT;
                    // close releases the client; mBluetoothGatt is already null, so a new connect
                    // is allowed.
                    gatt.close();
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BluetoothDevice device = gatt.getDevice();
            // Reported on every MTU event, before the stale check and whatever the status, e.g.
            // 512 gives a block of 509.
            onBleDataBlockChanged(device, mtu - 3, status);
            synchronized (JL_BluetoothBleConnect.this) {
                // Only the exchange that follows connecting completes it; later ones only change
                // the block size.
                if (gatt == mBluetoothGatt && CONNECTION_CONNECTING == mBleState) {
                    mBleState = CONNECTION_OK;
                    onBleConnection(device, CONNECTION_OK);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            onBleServiceDiscovery(gatt.getDevice(), status, gatt.getServices());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only CCC writes are reported; other descriptor writes pass silently.
            if (UUID_CCC.equals(descriptor.getUuid())) {
                onBleNotificationStatus(gatt.getDevice(), BluetoothGatt.GATT_SUCCESS == status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onBleWriteStatus(gatt.getDevice(), characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onBleDataNotification(gatt.getDevice(), characteristic.getValue());
        }
    };
}
