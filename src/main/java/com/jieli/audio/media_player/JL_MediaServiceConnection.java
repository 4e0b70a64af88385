/*
 * Connects Android service binding to a ConnectionListener. When the service connects, the binder
 * is cast to JL_MediaPlayerService.LocalBinder, and its service is passed to the listener as a
 * JL_MediaPlayer. On disconnect the listener is told and then dropped. After a disconnect or a
 * clear() call, later callbacks do nothing, so a new connection object is needed to be notified
 * again.
 */
package com.jieli.audio.media_player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class JL_MediaServiceConnection implements ServiceConnection {
    private String tag = this.getClass().getSimpleName();

    private ConnectionListener connectionListener = null;
    /**
     *
     * @param listener
     *  在里面获取{@link JL_MediaPlayerService} 进行使用。
     */
    public JL_MediaServiceConnection(ConnectionListener listener) {
        connectionListener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (connectionListener != null) {
            // The cast works only for a binder from JL_MediaPlayerService in the same process; any
            // other binder throws ClassCastException.
            JL_MediaPlayer jl_mediaPlayer = ((JL_MediaPlayerService.LocalBinder) service).getService();
            connectionListener.bind(jl_mediaPlayer);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (connectionListener != null) {
            // Android calls onServiceDisconnected when the service's process dies, not on a normal
            // unbindService call.
            connectionListener.unbind();
        }
        connectionListener = null;
    }

    /**
     * Drops the listener without calling its unbind.
     */
    public void clear() {
        if (connectionListener != null) {
            connectionListener = null;
        }
    }

    public interface ConnectionListener {
        void bind(JL_MediaPlayer jl_mediaPlayer);
        void unbind();
    }
}
