/*
 * Thin wrapper over native code that turns input files into SYD data; construction initializes the
 * native module and finalization releases it.
 */
package com.jieli.audio.syd_format;

public class JL_SydFormat {
    static {
        System.loadLibrary("libjlaudio");
    }
    public JL_SydFormat() {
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
     * Synchronized, so calls on one instance run one at a time; separate instances are not
     * serialized against each other.
     */
    public synchronized native int filesToSydData(String inputFormat, String[] outputFileSets);
}
