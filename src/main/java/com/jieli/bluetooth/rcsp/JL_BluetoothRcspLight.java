/*
 * Controls the device's lights on top of the music class: brightness, white, color, blinking
 * effects and scene sequences. Each public call posts a native command to the profile work thread
 * and returns 0 at once; the outcome arrives through the callback. iCurrentMode remembers the last
 * mode, set when a command is issued and overwritten when the device reports its mode, so a
 * brightness change can resend the current mode. The light mode index is its own field, separate
 * from the music one, and starts at -1.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

class JL_BluetoothRcspLight extends JL_BluetoothRcspDeviceMusic {

    public static final byte JL_LIGHT_COMMAND_DATA_PUSH = 0;

    private static final int JL_BTBOX_LIGHT_OFF = 0;
    private static final int JL_BTBOX_LIGHT_MODE_WHITE = 1;
    private static final int JL_BTBOX_LIGHT_MODE_COLOR = 2;
    private static final int JL_BTBOX_LIGHT_MODE_COLOR_BLINK = 3;

    private int iCurrentMode;
    /**
     * Separate from the parent's private field of the same name. It is set through
     * setLightModeIndex and sent unchecked with every light command.
     */
    private byte mModeIndex = -1;

    public JL_BluetoothRcspLight(@NonNull Context context) {
        super(context);
        // Each class starts its own native module: the parent's constructor has already started
        // its own. In finalize the parent's module is closed first, then this one.
        jniModuleInitialize();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        jniModuleFinalize();
    }


    @Deprecated
    public int getCurrentLightMode() {
        return iCurrentMode;
    }

    public int setLightModeIndex(byte modeIndex) {
        mModeIndex = modeIndex;
        return 0;
    }

    public byte getLightModeIndex() {
        return mModeIndex;
    }

    @Override
    void onDeviceLightModeCallback(int iMode) {
        // A device report overrides the mode recorded by the setters.
        iCurrentMode = iMode;
        super.onDeviceLightModeCallback(iMode);
    }

    public int lightOff(JL_BluetoothRcspRespond callback) {
        iCurrentMode = JL_BTBOX_LIGHT_OFF;
        return setDeviceLightColorMode(callback, mModeIndex, JL_BTBOX_LIGHT_OFF, null, null, null, null, null, null);
    }


    public int setLightBrightness(int brightness, JL_BluetoothRcspRespond callback) {
        int[] data = {brightness};
        // Only brightness is sent, with the current mode, e.g. mode 2 after setLightColor.
        return setDeviceLightColorMode(callback, mModeIndex, iCurrentMode, data, null, null, null, null, null);
    }

    public int setLightWhite(int white, JL_BluetoothRcspRespond callback) {
        int[] whiteData = {white};
        iCurrentMode = JL_BTBOX_LIGHT_MODE_WHITE;
        return setDeviceLightColorMode(callback, mModeIndex, JL_BTBOX_LIGHT_MODE_WHITE, null, null, whiteData, null, null, null);
    }

    public int setLightColor(int red, int green, int blue, JL_BluetoothRcspRespond callback) {
        int[] redData = {red};
        int[] greenData = {green};
        int[] blueData = {blue};
        iCurrentMode = JL_BTBOX_LIGHT_MODE_COLOR;
        return setDeviceLightColorMode(callback, mModeIndex, JL_BTBOX_LIGHT_MODE_COLOR, null, null, null, redData, greenData, blueData);
    }

    public int setLightColorBlink(int effects, JL_BluetoothRcspRespond callback) {
        int[] effectsData = {effects};
        iCurrentMode = JL_BTBOX_LIGHT_MODE_COLOR_BLINK;
        return setDeviceLightColorMode(callback, mModeIndex, JL_BTBOX_LIGHT_MODE_COLOR_BLINK, null, effectsData, null, null, null, null);
    }

    private int[] getSceneValue(JL_BluetoothRcspLightSceneData data) {
        List<JL_BluetoothRcspLightSceneValue> sceneValue = data.mSceneValue;
        // Three ints per value, in start, end, time order; e.g. (0, 255, 10) and (255, 0, 20) give
        // [0, 255, 10, 255, 0, 20].
        int[] value = new int[sceneValue.size() * 3];
        int i = 0;
        for (int j = 0; j < sceneValue.size(); ++j) {
            value[i++] = sceneValue.get(j).mStartValue;
            value[i++] = sceneValue.get(j).mEndValue;
            value[i++] = sceneValue.get(j).mTime;
        }
        return value;
    }

    /**
     * @param index       灯场景模式
     * @param sceneData   灯类型数据
     * @param commandRespond 命令回调
     * @return  0
     */
    public int setLightSceneMode(int index, List<JL_BluetoothRcspLightSceneData> sceneData,
                                         JL_BluetoothRcspRespond commandRespond) {
        // Needs at least four entries: entries 0 to 2 feed red, green and blue, and entry 3 feeds
        // blink, while white and brightness go as null. Fewer entries make get throw.
        return setLightSceneMode(commandRespond, mModeIndex, index, null,
                getSceneValue(sceneData.get(0)),
                getSceneValue(sceneData.get(1)),
                getSceneValue(sceneData.get(2)),
                null,
                getSceneValue(sceneData.get(3)));
    }

    private int setDeviceLightColorMode(final Object obj, final int modeIndex, final int lightMode, final int[] bright,
                                        final int[] effects, final int[] white, final int[] red, final int[] green, final int[] blue) {

        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                // The protocol cache is cleared before each color-mode command; the scene path
                // below does not do this.
                JL_bluetoothProtocolCleanupCache();
                sendDeviceLightControlCommand(obj, modeIndex, lightMode, bright, effects, white, red, green, blue);
            }
        });
        return 0;
    }

    private int setLightSceneMode(final Object obj, final int modeIndex, final int sceneMode, final int[] white, final int[] red, final int[] green, final int[] blue, final int[] bright, final int[] blink) {
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                sendDeviceLightSceneModeCommand(obj, modeIndex, sceneMode, white, red, green, blue, bright, blink);
            }
        });
        return 0;
    }

    private native int jniModuleInitialize();
    private native void jniModuleFinalize();

    private native int sendDeviceLightControlCommand(Object obj, int modeIndex, int lightMode, int[] bright, int[] effects, int[] white, int[] red, int[] green, int[] blue);
    private native int sendDeviceLightSceneModeCommand(Object obj, int modeIndex, int sceneMode, int[] white, int[] red, int[] green, int[] blue, int[] bright, int[] blink);
}
