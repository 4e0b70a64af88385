/*
 * Holds a JL_Runnable together with its arguments so that JL_Handler can carry both in a single
 * serializable Bundle entry.
 */
package com.jieli.audio.base;

import java.io.Serializable;

public class JL_RunnablePackage implements Serializable {
    JL_Handler.JL_Runnable mRunnable;
    Object[] mObjects;

    public JL_RunnablePackage(JL_Handler.JL_Runnable r, Object... args) {
        mRunnable = r;
        mObjects = args;
    }

    /**
     * Runs the callback with the stored arguments.
     */
    public void run() {
        mRunnable.run(mObjects);
    }
}
