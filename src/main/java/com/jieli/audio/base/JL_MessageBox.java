/*
 * Shows short or long toasts from a string or a string resource id. The last toast is kept in one
 * static field shared by all four methods, so each new toast cancels the previous one instead of
 * queueing behind it. Toast.makeText needs a thread with a Looper, normally the main thread.
 */
package com.jieli.audio.base;

import android.content.Context;
import android.widget.Toast;

public class JL_MessageBox {
    static Toast mToast;

    public static void showToastShort(final Context context, final String textString) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, textString, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * id is a string resource id that makeText resolves through the context.
     */
    public static void showToastShort(final Context context, final int id) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, id, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public static void showToastLong(final Context context, final String textString) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, textString, Toast.LENGTH_LONG);
        mToast.show();
    }

    public static void showToastLong(final Context context, final int id) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, id, Toast.LENGTH_LONG);
        mToast.show();
    }
}
