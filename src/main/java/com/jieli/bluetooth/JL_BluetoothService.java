package com.jieli.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service behind JL_Bluetooth.instantiate(context, listener): its binder hands out the
 * shared instance, the same one JL_Bluetooth.instantiate(context) returns.
 */
public class JL_BluetoothService extends Service {
    /**
     * Every client gets this one binder, and getService goes through instantiate, so all share one
     * JL_Bluetooth.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public JL_Bluetooth getService() {
            // The application context keeps the instance from holding on to this service.
            return JL_Bluetooth.instantiate(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
