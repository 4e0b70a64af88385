/*
 * Stores and reads back one string, the last connected device address, under key
 * "last_device_address" in a private SharedPreferences file named "btdata".
 */
package com.jieli.audio.base;

import android.content.Context;
import android.content.SharedPreferences;

public class JL_DataSetting {
    public static void saveLastConnectedDevice(Context context, String address) {
        SharedPreferences tokens = context.getSharedPreferences("btdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = tokens.edit();

        editor.putString("last_device_address", address);

        // apply writes to disk asynchronously, but a later read in the same process already sees
        // the new value.
        editor.apply();
    }

    public static String getLastConnectedDevice(Context context) {
        SharedPreferences tokens = context.getSharedPreferences("btdata", Context.MODE_PRIVATE);

        // Returns an empty string, not null, when nothing has been saved.
        String address = tokens.getString("last_device_address", "");

        return address;
    }
}
