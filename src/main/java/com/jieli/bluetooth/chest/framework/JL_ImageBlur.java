/*
 * Declares native blur routines from the ImageBlur library, which is loaded once when the class
 * initialises.
 */
package com.jieli.bluetooth.chest.framework;

import android.graphics.Bitmap;

public class JL_ImageBlur {
    static{
        System.loadLibrary("ImageBlur");
    }

    public static native void blurIntArray(int[] data, int w,int h,int r);

    public static native void blurBitmap(Bitmap bitmap,int r);
}
