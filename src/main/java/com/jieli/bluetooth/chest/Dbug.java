package com.jieli.bluetooth.chest;

import android.util.Log;

/**
 * The app's log switch: e() writes to the error level only while debugging is on.
 */
public class Dbug {
    /**
     * Off by default, so nothing is logged until openOrCloseDebug(true).
     */
    private static boolean mIsDebug = false;

    public static void openOrCloseDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    public static void e(String tag, String msg) {
        if (mIsDebug) {
            Log.e(tag, msg);
        }
    }
}
