/*
 * Loads the bundled typeface from the app's assets.
 */
package com.jieli.audio.base;

import android.content.Context;
import android.graphics.Typeface;

public class JL_Font {
    public static Typeface getMyTypeface(Context context, String fontName) {
        Typeface tf = null;
        // Only a null or empty fontName loads the bundled font; any other name returns null.
        if (fontName == null || fontName.isEmpty()) {
            tf = Typeface.createFromAsset(context.getAssets(), "fonts/font_musicplant.ttf");
        }
        return tf;
    }
}
