/*
 * Runs the light commands over BLE with the light mode index set to 6, and checks the mode,
 * colour, brightness and effect pushes each one causes. White turns the light on, and off turns it
 * off, each shown both as an LMOD value and as a raw pushed command.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothRcspLightTest extends BoxSession {

    @Test
    public void lightIsTurnedWhiteColouredDimmedBlinkedSetToASceneAndOff() {
        connect(BluetoothDevice.DEVICE_TYPE_LE);
        rcsp.setLightModeIndex((byte) 6);
        assertEquals("0 0", ask(r -> rcsp.setLightWhite(200, r)));
        await("LMOD 1");
        await("command [-119, 1]");
        ask(r -> rcsp.setLightColor(10, 20, 30, r));
        await("LRED 10");
        await("LGRR 20");
        await("LBLU 30");
        ask(r -> rcsp.setLightBrightness(50, r));
        await("LBRI 50");
        // Setting the brightness after a colour is reported as mode 2.
        await("LMOD 2");
        ask(r -> rcsp.setLightColorBlink(3, r));
        await("LEFF 3");

        List<JL_BluetoothRcspLightSceneData> scene = new ArrayList<>();
        for (int type = 0; type < 4; type++) {
            scene.add(new JL_BluetoothRcspLightSceneData(type,
                    Collections.singletonList(new JL_BluetoothRcspLightSceneValue(0, 255, 10))));
        }
        assertEquals("0 0", ask(r -> rcsp.setLightSceneMode(2, scene, r)));
        // A scene is reported as 0xff00 OR'd with its number, so scene 2 gives 65282.
        await("LMOD " + (0xff00 | 2));
        ask(r -> rcsp.lightOff(r));
        await("LMOD 0");
        await("command [-119, 0]");
    }
}
