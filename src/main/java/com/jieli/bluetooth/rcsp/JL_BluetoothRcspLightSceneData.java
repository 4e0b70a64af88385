/*
 * Pairs a scene type code with the list of start, end and time values that make up that scene.
 */
package com.jieli.bluetooth.rcsp;

import java.util.List;

public class JL_BluetoothRcspLightSceneData {
    int mType;
    List<JL_BluetoothRcspLightSceneValue> mSceneValue;

    public JL_BluetoothRcspLightSceneData(int type, List<JL_BluetoothRcspLightSceneValue> sceneValue){
        mType = type;
        mSceneValue = sceneValue;
    }
}
