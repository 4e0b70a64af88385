/*
 * Holds the shared context, a Handler and the registered callback list, and fans each Bluetooth
 * event out to every callback. Most event methods post their dispatch to the Handler, so callbacks
 * run on the thread whose Looper the Handler was created on. onSerialCommDataNotification,
 * onBleDataNotification and onBleWriteStatus instead loop over the callbacks directly on the
 * caller's thread. Logging goes through log(), which prints only when mLogStatus is nonzero.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class JL_BluetoothBase extends JL_BluetoothError {
    private static final String TAG = JL_BluetoothBase.class.getSimpleName();

    /** 连接状态 */
    public final static int CONNECTION_OK = 0;
    /**
     * Status codes passed as the int status argument of connection events.
     */
    public final static int CONNECTION_FAILED = 1;
    public final static int CONNECTION_DISCONNECT = 2;
    public final static int CONNECTION_CONNECTING = 3;

    Context mContext;
    /**
     * The no-argument Handler binds to the Looper of the thread constructing this object.
     * Construction therefore fails with a RuntimeException on a thread without a Looper.
     */
    Handler mHandler = new Handler();

    /**
     * Zero silences log(). Any other value prints every message at error level.
     */
    int mLogStatus= 0;
    /**
     * Iteration works on a snapshot, so a callback may register or unregister during dispatch
     * without a ConcurrentModificationException. It then affects only later events.
     */
    private List<JL_BluetoothCallback> mCallbackList = new CopyOnWriteArrayList<>();

    JL_BluetoothBase(Context context){
        mContext = context;
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void setLogStatus(int logStatus) {
        mLogStatus = logStatus;
    }

    public void log(String TAG, String str){
        if (mLogStatus != 0) {
            Log.e(TAG, str);
        }
    }

    public static boolean isBleDevice(@NonNull BluetoothDevice device) {
        // DEVICE_TYPE_DUAL counts as BLE too. Classic and unknown device types return false.
        int type = device.getType();
        return  (type == BluetoothDevice.DEVICE_TYPE_LE
                || type == BluetoothDevice.DEVICE_TYPE_DUAL);
    }

    public static boolean deviceEquals(BluetoothDevice src, BluetoothDevice dst) {
        // Devices are compared by address string only. A null on either side, including both null,
        // gives false.
        return (src != null && dst != null)
        && src.getAddress().equals(dst.getAddress());
    }

    /**
     * Callback management
     */
    public boolean registerBluetoothCallback(JL_BluetoothCallback callback) {
        log(TAG, "registerBluetoothCallback: " + callback);
        // Null is rejected, and duplicates are detected with equals, so the same listener is never
        // called twice per event.
        if (callback == null || mCallbackList.contains(callback)) {
            return  false;
        }
        mCallbackList.add(callback);
        return true;
    }
    public boolean unregisterBluetoothCallback(JL_BluetoothCallback callback) {
        log(TAG, "unregisterBluetoothCallback: " + callback);
        // An unregistered or null callback returns false and leaves the list unchanged.
        if (!mCallbackList.contains(callback)){
            return false;
        }
        mCallbackList.remove(callback);
        return true;
    }
    public void onAdapterStatus(final boolean bEnabled, final boolean bHasBle) {
        // The arguments are captured as finals, and the loop runs later on the Handler's thread,
        // in registration order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onAdapterStatus: " + bEnabled
                        + " has BLE: " + bHasBle);
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onAdapterStatus(bEnabled, bHasBle);
                }
            }
        });
    }

    public void onDiscoveryStatus(final boolean bBle, final boolean bStart) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onDiscoveryStatus: " + bStart);
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onDiscoveryStatus(bBle, bStart);
                }
            }
        });
    }

    public void onDiscovery(final BluetoothDevice device, final byte[] scanRecord) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onDiscovery: " + device.toString()
                        + " scanRecord: " + scanRecord);
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onDiscovery(device, scanRecord);
                }
            }
        });
    }

    public void onBondStatus(final BluetoothDevice device, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onBondStatus: " + device.getAddress()
                        + " status: " + status);
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onBondStatus(device, status);
                }
            }
        });
    }

    public void onDeviceUuidsDiscovery(final BluetoothDevice device, final ParcelUuid[] uuids) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onDeviceUuidsDiscovery: " + device.getAddress());
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onDeviceUuidsDiscovery(device, uuids);
                }
            }
        });
    }

    public void onHfpStatus(final BluetoothDevice device, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onHfpStatus: " + device.getAddress()
                        + " status: " + status);
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onHfpStatus(device, status);
                }
            }
        });
    }

    public void onA2dpStatus(final BluetoothDevice device, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onA2dpStatus: " + device.getAddress()
                        + " status: " + status);
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onA2dpStatus(device, status);
                }
            }
        });
    }

    /**
     * Unlike most events, this one is dispatched synchronously on the caller's thread. Callbacks
     * must be fast.
     */
    public void onSerialCommDataNotification(BluetoothDevice device, byte[] data) {
        log(TAG, "onSppDataNotification: " + device.getAddress());
        for (JL_BluetoothCallback callback : mCallbackList) {
            callback.onSppDataNotification(device, data);
        }
    }

    public void onSerialCommConnection(final BluetoothDevice device, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onSppConnection: " + device.getAddress());
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onSppConnection(device, status);
                }
            }
        });
    }
    public void onBleConnection(final BluetoothDevice device, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onBleConnection(device, status);
                }
            }
        });
    }

    public void onBleServiceDiscovery(final BluetoothDevice device,
                                       final int status, final List<BluetoothGattService> services) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Status 0 is the GATT success code. Characteristic UUIDs are walked and logged
                // only then, but callbacks receive the services list whatever the status.
                if (status == 0) {
                    for (BluetoothGattService service : services) {
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            log(TAG, "onBleServiceDiscovery: " + "\t characteristic UUID:" + characteristic.getUuid().toString());

                        }
                    }
                }
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onBleServiceDiscovery(device, status, services);
                }
            }
        });
    }

    public void onBleNotificationStatus(final BluetoothDevice device,
                                         final boolean status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onBleNotificationStatus: " + device.getAddress() + " status: " + status);
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onBleNotificationStatus(device, status);
                }
            }
        });
    }
    public void onBleDataBlockChanged(final BluetoothDevice device,
                                      final int block, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onBleNotificationStatus: " + device.getAddress() + " mtu: " + block);
                for (JL_BluetoothCallback callback : mCallbackList) {
                    callback.onBleDataBlockChanged(device, block, status);
                }
            }
        });
    }

    public void onBleDataNotification(BluetoothDevice device, byte[] data) {
        // Dispatched synchronously on the caller's thread, like serial data notifications, so
        // callbacks see notification data without a Handler hop.
        for (JL_BluetoothCallback callback : mCallbackList) {
            callback.onBleDataNotification(device, data);
        }
    }
    public void onBleWriteStatus(BluetoothDevice device, byte[] data, int status) {
        // Only failed writes, those with a nonzero status, are logged. Callbacks still receive
        // every write result synchronously.
        if (status != 0) {
            log(TAG, "onBleWriteStatus: " + device.getAddress()
                    + " data: " + data.toString()
                    + " status: " + status);
        }
        for (JL_BluetoothCallback callback : mCallbackList) {
            callback.onBleWriteStatus(device, data, status);
        }
    }
}
