/*
 * Lets callers queue a JL_Runnable with arguments onto this handler's looper thread, either at
 * once or after a delay. Each post takes a fresh index from a synchronized counter. The package is
 * stored in the message Bundle under that index as a string key, and the same index is written to
 * msg.what. handleMessage reads msg.what to rebuild the key, finds the package, and runs the
 * callback with the original arguments.
 */
package com.jieli.audio.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class JL_Handler extends Handler {
    private final String TAG = JL_Handler.class.getSimpleName();

    private int index = 0;

    /**
     * Synchronized so posts from different threads get distinct indexes; returns the value, then
     * increments it, so the first post uses 0.
     */
    synchronized int getIndex() {
        return index++;
    }

    private int post(JL_RunnablePackage pkg) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        int idx = getIndex();
        bundle.putSerializable(String.valueOf(idx), pkg);
        msg.what = idx;
        msg.setData(bundle);
        sendMessage(msg);
        // Always 0; the result of sendMessage is discarded.
        return 0;
    }

    private int postDelayed(JL_RunnablePackage pkg, long delayMillis) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        int idx = getIndex();
        bundle.putSerializable(String.valueOf(idx), pkg);
        msg.what = idx;
        msg.setData(bundle);
        sendMessageDelayed(msg, delayMillis);
        return 0;
    }

    // 对外函数
    public int post(JL_Runnable r, Object... args) {
        JL_RunnablePackage pkg = new JL_RunnablePackage(r, args);
        return post(pkg);
    }

    public int postDelayed(JL_Runnable r, long delayMillis, Object... args) {
        JL_RunnablePackage pkg = new JL_RunnablePackage(r, args);
        return postDelayed(pkg, delayMillis);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle == null) {
            return;
        }
        int idx = msg.what;
        JL_RunnablePackage pkg = (JL_RunnablePackage) bundle.getSerializable(String.valueOf(idx));
        // A message with no package under String.valueOf(what), for example one sent to this
        // handler by other code, is ignored.
        if (pkg == null) {
            return;
        }
        pkg.mRunnable.run(pkg.mObjects);
    }

    public interface JL_Runnable {
        void run(Object... args);
    }
}
