package com.jieli.audio.media_player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that hands out the shared JL_MediaPlayer, so instantiate(context, listener), the
 * phone music screens and instantiate(context) all use the same player.
 */
public class JL_MediaPlayerService extends Service {
    /**
     * One binder for the service's life, so every bound client gets the same LocalBinder.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public JL_MediaPlayer getService() {
            // The application context keeps the singleton from holding on to this service.
            return JL_MediaPlayer.instantiate(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns the same binder, whatever the intent.
        return mBinder;
    }
}
