/*
 * One scene step, a start value, an end value and a time, all stored exactly as given.
 */
package com.jieli.bluetooth.rcsp;

public class JL_BluetoothRcspLightSceneValue {
    int mStartValue;
    int mEndValue;
    int mTime;

    public JL_BluetoothRcspLightSceneValue(int startValue, int endValue, int time){
        mStartValue = startValue;
        mEndValue = endValue;
        mTime = time;
    }
}
