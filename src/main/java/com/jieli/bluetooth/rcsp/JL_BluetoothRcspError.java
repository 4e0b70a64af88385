/*
 * Adds no behavior of its own to JL_Bluetooth: the constructor passes the context up and finalize
 * only defers to the superclass.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;
import android.support.annotation.NonNull;

import com.jieli.bluetooth.JL_Bluetooth;

/**
 * <p>
 *   类RCSP错误查询
 * </P>
 */

public class JL_BluetoothRcspError extends JL_Bluetooth {

    public JL_BluetoothRcspError(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
