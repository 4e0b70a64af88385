/*
 * Gives callers one shared JL_Bluetooth instance, either built directly or supplied by
 * JL_BluetoothService once it is bound. Both instantiate methods read and write the static
 * mJLBluetooth field. The listener form starts and binds the service, then queues the listener.
 * When the binding connects, the service's instance is stored, every queued listener is handed it,
 * and the queue is emptied.
 */
package com.jieli.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JL_Bluetooth extends JL_BluetoothSpp {
    private static final String TAG = JL_Bluetooth.class.getSimpleName();

    private static JL_Bluetooth mJLBluetooth;
    private static List<OnBluetoothInstListener> mBluetoothInstListeners = new ArrayList<>();
    public JL_Bluetooth(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Synchronous path: this creates the instance on the first call only, so the context passed on
     * the first call is the one kept. Later calls ignore their context and return the stored
     * instance.
     */
    public static synchronized JL_Bluetooth instantiate(Context context) {
        if (mJLBluetooth == null) {
            mJLBluetooth = new JL_Bluetooth(context);
        } else {
            return mJLBluetooth;
        }
        return mJLBluetooth;
    }

    private static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This replaces any instance built by the synchronous instantiate with the one owned
            // by the service.
            mJLBluetooth = ((JL_BluetoothService.LocalBinder)service).getService();
            for (OnBluetoothInstListener callback : mBluetoothInstListeners) {
                callback.onInstantiated(mJLBluetooth);
            }
            // Clearing the queue stops a listener from being notified again on a later connection.
            mBluetoothInstListeners.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Always returns 0. If an instance already exists, the callback runs at once on the caller's
     * thread. Otherwise it is queued and runs when onServiceConnected fires.
     */
    public static synchronized int instantiate(Context context, OnBluetoothInstListener callback) {
        if (mJLBluetooth != null) {
            callback.onInstantiated(mJLBluetooth);
        } else {
            Intent serviceIntent = new Intent(context, JL_BluetoothService.class);
            context.startService(serviceIntent);
            boolean bound = context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                Log.e(TAG, "onCreate: " + bound + " = bindService");
            }
            mBluetoothInstListeners.add(callback);
        }
        return 0;
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public interface OnBluetoothInstListener {
        void onInstantiated(JL_Bluetooth bluetooth);
    }

}
