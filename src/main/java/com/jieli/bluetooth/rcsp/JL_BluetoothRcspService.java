package com.jieli.bluetooth.rcsp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service behind JL_BluetoothRcsp.instantiate(context, listener): its binder hands out the
 * shared instance, the same one JL_BluetoothRcsp.instantiate(context) returns.
 */
public class JL_BluetoothRcspService extends Service {
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public JL_BluetoothRcsp getService() {
            // Looked up on each call rather than held, so every bound client gets the instance
            // instantiate returns.
            return JL_BluetoothRcsp.instantiate(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
