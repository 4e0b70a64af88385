package com.jieli.audio.media_player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

/**
 * Media button receiver of the player's MediaSession: each key press is turned into a call on the
 * callback that the most recently built JL_MediaPlayer set.
 */
public class ActionBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so every receiver instance the system creates sees the callback set last.
     */
    private static MediaSessionCompat.Callback mCallback;

    /**
     * Replaces any earlier callback; with null every key is ignored.
     */
    public static void setCallback(MediaSessionCompat.Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions, and keys arriving before a callback is set, are dropped.
        if (mCallback == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        // A broadcast without a key event yields null and is ignored below.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the press is handled, so one click does not act twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        // Keys not listed here, such as stop, are ignored.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                mCallback.onPlay();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                mCallback.onPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // The callback only knows play and pause, so the toggle asks the shared player,
                // which set this callback, whether it is playing.
                if (JL_MediaPlayer.instantiate(context.getApplicationContext()).isPlaying()) {
                    mCallback.onPause();
                } else {
                    mCallback.onPlay();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                mCallback.onSkipToNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                mCallback.onSkipToPrevious();
                break;
            default:
                break;
        }
    }
}
