/*
 * A single shared entry point for talking to the device. It is created directly or obtained
 * asynchronously by starting and binding JL_BluetoothRcspService, whose binder hands back the
 * instance. Scan calls go to the superclass's BLE or BRE methods according to the stored scan
 * type, and paired onStart/onStop counts switch periodic device inquiry on and off. The volume and
 * EQ helpers each build a short command byte array and send it with the caller's callback.
 */
package com.jieli.bluetooth.rcsp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JL_BluetoothRcsp extends JL_BluetoothRcspPhoneMusic {
    private static final String TAG = JL_BluetoothRcsp.class.getSimpleName();

    /**
     * 扫描设备类型
     */
    public static final int SCAN_TYPE_BLE = 0;
    public static final int SCAN_TYPE_BRE = 1;

    private static JL_BluetoothRcsp mJLBluetoothRcsp;

    static {
        // Loads the native library on first use of the class; if it is missing, class
        // initialization fails.
        System.loadLibrary("libjlbluetooth");
    }

    /**
     * Listeners waiting for the service to bind; each is called once in onServiceConnected, then
     * the list is cleared.
     */
    private static List<OnBluetoothRcspInstListener> mBluetoothInstListeners = new ArrayList<>();

    private static ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service's instance replaces the static one before every waiting listener
            // receives it.
            mJLBluetoothRcsp = ((JL_BluetoothRcspService.LocalBinder) iBinder).getService();
            for (OnBluetoothRcspInstListener listener : mBluetoothInstListeners) {
                listener.onInstantiated(mJLBluetoothRcsp);
            }
            mBluetoothInstListeners.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    private int mScanType;

    private int mActivityStartCount;

    public interface OnBluetoothRcspInstListener {
        void onInstantiated(JL_BluetoothRcsp jlRcsp);
    }

    public JL_BluetoothRcsp(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returns the existing instance if there is one; otherwise builds one without the service, and
     * later calls to either instantiate return that same object.
     */
    public static synchronized JL_BluetoothRcsp instantiate(Context context) {
        if (mJLBluetoothRcsp != null) return mJLBluetoothRcsp;
        mJLBluetoothRcsp = new JL_BluetoothRcsp(context);
        return mJLBluetoothRcsp;
    }


    /**
     * Returns 0 in two cases: when the instance exists and the listener is called at once, or when
     * binding has started and the listener is queued for onServiceConnected. Returns 1 if
     * bindService fails, and then the listener is neither queued nor called.
     */
    public static synchronized int instantiate(Context context, OnBluetoothRcspInstListener listener) {
        if (mJLBluetoothRcsp != null) {
            listener.onInstantiated(mJLBluetoothRcsp);
            return 0;
        }
        Intent serviceIntent = new Intent(context, JL_BluetoothRcspService.class);
        // Starting the service before binding keeps it running after any unbind.
        context.startService(serviceIntent);
        boolean bound = context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            Log.e(TAG, "instantiate: " + bound + " = bindService");
            return 1;
        }
        mBluetoothInstListeners.add(listener);
        return 0;
    }

    public int getScanType() {
        return mScanType;
    }

    public int setScanType(int scanType) {
        // Only the two scan types are accepted; any other value returns 111 and keeps the old
        // type.
        if (scanType != SCAN_TYPE_BLE && SCAN_TYPE_BRE != scanType) {
            return 111;
        }
        mScanType = scanType;
        return 0;
    }

    public int startScan() {
        // 102 is returned only if the stored type is neither BLE nor BRE.
        int ret = 102;
        if (mScanType == SCAN_TYPE_BLE) {
            ret = startBLEScan();
        } else if (SCAN_TYPE_BRE == mScanType) {
            ret = startBREScan();
        }
        return ret;
    }

    public int stopScan() {
        int ret = 102;
        if (mScanType == SCAN_TYPE_BLE) {
            ret = stopBLEScan();
        } else if (SCAN_TYPE_BRE == mScanType) {
            ret = stopBREScan();
        }
        return ret;
    }

    @Override
    public boolean isScanning() {
        boolean ret = false;
        if (mScanType == SCAN_TYPE_BLE) {
            ret = isBleScanning();
        } else if (SCAN_TYPE_BRE == mScanType) {
            ret = isBreScanning();
        }
        return ret;
    }

    public void onStart() {
        // Counts started screens. The first start with a connected device sets the inquiry
        // interval to 500, and the count falling to 0 sets it to 0. With two screens started, one
        // stop leaves the count at 1 and inquiry running, so every onStart needs a matching
        // onStop.
        mActivityStartCount++;
        if (1 == mActivityStartCount && getConnectedDevice() != null) {
            setDeviceInquireTimeInterval(500);
        }
    }

    public void onStop() {
        mActivityStartCount--;
        if (mActivityStartCount == 0) {
            setDeviceInquireTimeInterval(0);
        }
    }

    public int addVolume(JL_BluetoothRcspRespond callback) {
        return sendCommandToDevice(new byte[]{JL_COMMAND_VOLUME_ADD,
                JL_COMMAND_SUB_MOD,}, callback);
    }

    public int subVolume(JL_BluetoothRcspRespond callback) {
        return sendCommandToDevice(new byte[]{JL_COMMAND_VOLUME_SUB,
                JL_COMMAND_SUB_MOD,}, callback);
    }

    public int setVolume(int value, JL_BluetoothRcspRespond callback) {
        // Only the low 8 bits of the value are sent; 300 becomes 44.
        return sendCommandToDevice(new byte[]{JL_COMMAND_VOLUME_SET,
                (byte) value,}, callback);
    }

    public int selectEQ(byte mod, JL_BluetoothRcspRespond respond) {
        return sendCommandToDevice(new byte[]{JL_COMMAND_EQ_CONTROL,
                JL_COMMAND_EQ_SELECT, mod}, respond);
    }

    public int setNextEQ(JL_BluetoothRcspRespond respond) {
        return sendCommandToDevice(new byte[]{JL_COMMAND_EQ_CONTROL,
                JL_COMMAND_EQ_NEXT}, respond);
    }

    public int resetEQ(byte mod, JL_BluetoothRcspRespond respond) {
        return sendCommandToDevice(new byte[]{JL_COMMAND_EQ_CONTROL,
                JL_COMMAND_EQ_RESET, mod}, respond);
    }

    public int saveEQ(JL_BluetoothRcspRespond respond) {
        return sendCommandToDevice(new byte[]{JL_COMMAND_EQ_CONTROL,
                JL_COMMAND_EQ_SAVE}, respond);
    }

    public int setEQ(byte mod, byte[] datas, JL_BluetoothRcspRespond respond) {
        // The layout is the EQ opcode, the set sub-opcode, mod, then every data byte, so three
        // data bytes give a six-byte command; datas must not be null.
        byte[] command = new byte[datas.length + 3];
        command[0] = JL_COMMAND_EQ_CONTROL;
        command[1] = JL_COMMAND_EQ_SET;
        command[2] = mod;
        for (int i = 0; i < datas.length; i++) {
            command[i + 3] = datas[i];
        }
        return sendCommandToDevice(command, respond);
    }
}
