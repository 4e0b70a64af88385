/*
 * Checks that JL_DataSetting stores the address of the last connected device in the application
 * context and hands it back.
 */
package com.jieli.audio.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JL_DataSettingTest {
    @Test
    public void lastSavedDeviceIsReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been saved yet, so the getter gives an empty result.
        assertEquals("", JL_DataSetting.getLastConnectedDevice(context));
        JL_DataSetting.saveLastConnectedDevice(context, "00:11:22:33:44:55");
        // The second save replaces the first, so only the latest address is read back.
        JL_DataSetting.saveLastConnectedDevice(context, "66:77:88:99:AA:BB");
        assertEquals("66:77:88:99:AA:BB", JL_DataSetting.getLastConnectedDevice(context));
    }
}
