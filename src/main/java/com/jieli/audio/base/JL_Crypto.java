/*
 * Exposes a native CRC-16 routine from the "libjlaudio" library through static methods. Creating
 * an instance also runs the native module's initialize call, and garbage collection runs its
 * finalize call.
 */
package com.jieli.audio.base;

public class JL_Crypto {
    static {
        System.loadLibrary("libjlaudio");
    }

    public JL_Crypto() {
        jniModuleInitialize();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        jniModuleFinalize();
    }

    native int jniModuleInitialize();
    native void jniModuleFinalize();

    /**
     * crc16 is the starting value passed to native code, which lets a CRC be continued across
     * chunks; the one-argument form starts from 0.
     */
    public static int CRC16(byte[] data, int crc16) {
        return getCrc16(data, crc16);
    }

    public static int CRC16(byte[] data) {
        return getCrc16(data, 0);
    }

    //
    //jni crc部分
    //

    static native int getCrc16(byte[] data, int crc16);
}
