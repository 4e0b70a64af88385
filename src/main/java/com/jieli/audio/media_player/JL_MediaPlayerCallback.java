/*
 * Base class for player state callbacks. Every method has an empty body, so a subclass overrides
 * only the events it needs: play, pause, completion, track or mode change, and updates to the
 * full, loved or history lists.
 */
package com.jieli.audio.media_player;

import java.util.List;

// 开放给外面的播放器状态回调
public abstract class JL_MediaPlayerCallback {
    // 播放器状态
    public void onMusicPlay() {}
    public void onMusicPause() {}
    public void onMusicCompletion() {}

    /**
     * 音乐列表状态
     */
    // 切换音乐
    public void onMusicChanged(JL_MediaPlayer.Music music) {}
    // 切换模式
    public void onMusicPlayMode(JL_MediaPlayer.PLAY_MODE playMode) {}
    // 所有音乐更新
    public void onMusicAllListUpdated(List<JL_MediaPlayer.Music> musics) {}
    // 收藏列表更新
    public void onMusicLovedListUpdated(List<JL_MediaPlayer.Music> musics) {}
    // 播放历史列表更新
    public void onMusicHistoryListUpdated(List<JL_MediaPlayer.Music> musics) {}
}
