/*
 * Passes the music player service binding on to a listener held only weakly. When the system
 * connects the service, the binder is unwrapped to a JL_MediaPlayer and handed to the listener's
 * bind. On disconnect or clear, the weak reference is dropped.
 */
package com.jieli.bluetooth.chest.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerService;

import java.lang.ref.WeakReference;

/**
 * <p>Class: JL_MusicServiceConnection
 * <p>Description: 跟音乐播放服务进行绑定的函数
 */

public class JL_MusicServiceConnection implements ServiceConnection {

	private WeakReference<ConnectionListener> weakReference ; // 使用Weak主要是方便回收
		
	public JL_MusicServiceConnection(ConnectionListener connectionListener) {
		weakReference = new WeakReference<ConnectionListener>(connectionListener);
	}
	

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		//这里是服务已经绑定的回调

		if (weakReference.get() != null) {
			// Assumes the binder is JL_MediaPlayerService.LocalBinder; a binder of any other type
			// throws ClassCastException here.
			JL_MediaPlayer service = ((JL_MediaPlayerService.LocalBinder)binder).getService();// 返回Service对象
			weakReference.get().bind(service); // 这里回调监听对象的bind
		}
		

	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		weakReference.clear();
		weakReference = null;
		
	}
	
	/**
	 * The null check makes a second call do nothing, whether the reference was already dropped
	 * here or in onServiceDisconnected.
	 */
	public void clear(){
		if (weakReference != null) {
			weakReference.clear();
			weakReference = null;
		}
	}

	/**
	 * 音乐播放服务连接的监听对象
	 */
	public interface ConnectionListener {
		void bind(JL_MediaPlayer player);
		void unbind();
	}

}
