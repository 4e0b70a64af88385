/*
 * Converts a MIDI file to WAV through native code. Constructing an instance initializes the native
 * module and copies the asset "out_spi_all.info" into a "jl_spi_info" folder on external storage.
 * The three-argument midiToWav passes that copied file's path to the native converter.
 */
package com.jieli.audio.midi_decode;

import android.content.Context;
import android.os.Environment;

import com.jieli.audio.base.JL_Assets;

public class JL_MidiDecode {
    static {
        System.loadLibrary("libjlaudio");
    }
    /**
     * Computed once when the class loads; the trailing "/" lets the file name be appended
     * directly.
     */
    private static final String spiInfoPath = Environment.getExternalStorageDirectory().getPath() + "/jl_spi_info/";

    public JL_MidiDecode(Context appContext) {
        jniModuleInitialize();
        JL_Assets jlAssets = new JL_Assets(appContext);
        // The copy's result code is ignored, so midiToWav passes this path whether or not the file
        // arrived.
        jlAssets.copyFileToDest("out_spi_all.info", spiInfoPath);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        jniModuleFinalize();
    }

    native int jniModuleInitialize();
    native void jniModuleFinalize();

    public int midiToWav(String midiPath, String wavOutPath, int sRate) {
        return midiToWav(midiPath, wavOutPath, sRate, spiInfoPath + "out_spi_all.info");
    }

    public native int midiToWav(String midiPath, String wavOutPath, int sRate, String spiInfoPath);
}
