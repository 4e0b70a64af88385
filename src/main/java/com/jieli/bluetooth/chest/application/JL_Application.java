/*
 * Sets up the JL_BluetoothRcsp instance with the application context and turns on Dbug debugging
 * at start, and keeps two shared slots that screens write and read: the pop window last shown and
 * an untyped mode list adapter.
 */
package com.jieli.bluetooth.chest.application;

import android.app.Application;

import com.jieli.bluetooth.chest.Dbug;
import com.jieli.bluetooth.chest.popwindow.JL_PopWindow;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

public class JL_Application extends Application {
    private static final String TAG = JL_Application.class.getSimpleName();

    /**
     * Written by JL_BTBoxModeFragment.showPopFromBottom each time it shows a pop window.
     */
    private JL_PopWindow mPopWindow;
    private Object mModeListAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        JL_BluetoothRcsp.instantiate(this.getApplicationContext()).setLogStatus(2);
        Dbug.openOrCloseDebug(true);
    }

    public void setModeListAdapter(Object adapter) {
        this.mModeListAdapter = adapter;
    }

    public Object getModeListAdapter() {
        return this.mModeListAdapter;
    }

    public void setPopWindow(JL_PopWindow popWindow) {
        this.mPopWindow = popWindow;
    }

    public JL_PopWindow getPopWindow() {
        return this.mPopWindow;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
