/*
 * A plain mutable holder for one device's reported state: volume, light mode and colour, current
 * file, play modes, equalizer settings and radio channel data. All fields are public and there is
 * no logic; the name, the list and the channel map start empty rather than null.
 */
package com.jieli.bluetooth.rcsp;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DeviceStateInfos {
    public int deviceIndex;
    public int currentVolume;
    public int maxVolume;
    public int cluster;
    public int lightMode;
    public int lightBright;
    public int lightEffects;
    public int red;
    public int green;
    public int blue;
    public int fileIndex;
    public String fileName = "";
    public int currentPlayMode;
    public int EQSL;
    public int currentEq;
    public int playMode;
    public List<int[]> eqValues = new ArrayList<int[]>();
    public int currentChannel;
    public int currentFreq;
    public SparseIntArray channelList = new SparseIntArray();
}
