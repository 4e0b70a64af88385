/*
 * Wraps one Android MediaPlayer as a music player over the device's audio library, with play
 * modes, loved, history and random lists, audio focus and media-session buttons. A shared instance
 * is reached through instantiate, either built directly or handed over when JL_MediaPlayerService
 * binds, with listeners queued until then. getPhoneMusicList fills the track list from MediaStore.
 * play(Music) resets and prepares the player, and onPrepared starts it and records history.
 * onCompletion, the session callbacks and the focus listener then move on through
 * handlerPlayCompletion, playNext or playPrev according to playMode. Registered
 * JL_MediaPlayerCallback objects hear play, pause, track, mode and list changes, and each play,
 * pause or completion notice also updates the media session state.
 */
package com.jieli.audio.media_player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JL_MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = JL_MediaPlayer.class.getSimpleName();
    /**
     * The shared instance, set either by instantiate(Context) or by the service connection; once
     * set, both instantiate overloads hand it back.
     */
    private static JL_MediaPlayer mJLMusicPlayer;
    private static AudioManager mAudioManager;
    /**
     * Listeners waiting for the service to bind; onServiceConnected calls each one and then
     * empties the list.
     */
    private static List<OnMusicPlayerInstListener> mMusicPlayerInstListeners = new ArrayList<>();
    private static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to JL_MediaPlayerService.LocalBinder, and the instance it
            // supplies replaces any one held before.
            mJLMusicPlayer = ((JL_MediaPlayerService.LocalBinder) iBinder).getService();
            for (OnMusicPlayerInstListener listener : mMusicPlayerInstListeners) {
                listener.onInstantiated(mJLMusicPlayer);
            }
            // Emptied after notifying, so a later reconnect does not call the same listeners a
            // second time.
            mMusicPlayerInstListeners.clear();
        }

        // Does nothing, so mJLMusicPlayer keeps the last instance and instantiate goes on
        // returning it.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    /**
     * The MediaStore table that getPhoneMusicList queries.
     */
    private Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private MediaPlayer mMediaPlayer;                           //音乐播放器
    private ContentResolver mContentResolver;
    private Music mCurrentPlayMusic;                            //当前播放的音乐
    private Context mContext;
    private PLAY_MODE playMode = PLAY_MODE.ALL_LOOP;                         //播放模式
    private List<Music> mAllMusics = new ArrayList<Music>();//存放所有音乐
    private List<Music> mHistoryMusics = new ArrayList<Music>();//最近播放的音乐
    private List<Music> mLovedMusics = new ArrayList<Music>();//我的收藏
    /**
     * Acts as a stack: each ALL_RANDOM pick in playNext or handlerPlayCompletion is pushed at the
     * end, and playPrev drops the last entry before taking the one under it.
     */
    private List<Music> mRandomMusics = new ArrayList<Music>();//随机播放的音乐，当点击上一曲时，从该列表中获取，用于回退到前一个随机播放的
    /**
     * False from reset until onPrepared starts the track; onCompletion moves on only while it is
     * true.
     */
    private boolean mPrepareDone = false;
    /**
     * Tracks that failed to open in a row. play skips a failing track only while fewer tracks
     * than the list holds have failed, so a list in which no file opens ends.
     */
    private int mFailedPlays = 0;
    /**
     * The mode held before the latest setPlayMode call; setNextPlayMode leaves it untouched.
     */
    private PLAY_MODE lastMode = PLAY_MODE.ALL_LOOP;
    /**
     * Set by removeMusic. Once true, getPhoneMusicList never reloads from MediaStore, even if
     * removals have emptied the list, so removed tracks do not come back.
     */
    private boolean isRemove = false;
    /**
     * Routes media-session transport commands to play, pause, playNext and playPrev; the
     * constructor also hands it to ActionBroadcastReceiver.
     */
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            JL_MediaPlayer.this.play();
        }

        @Override
        public void onPause() {
            super.onPause();
            JL_MediaPlayer.this.pause();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            JL_MediaPlayer.this.playNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            JL_MediaPlayer.this.playPrev();
        }
    };
    /**
     * A transient loss pauses. A full loss pauses and rebuilds the media session through
     * setMediaButtonEvent. Regaining focus resumes through play(). Other codes, such as a ducking
     * loss, are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    JL_MediaPlayer.this.pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    JL_MediaPlayer.this.pause();
                    JL_MediaPlayer.this.setMediaButtonEvent(JL_MediaPlayer.this.mContext);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    JL_MediaPlayer.this.play();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * JL_MediaPlayerCallback 是 JL_MediaPlayer 的回调接口
     * 用于音乐状态/列表发生改变时,通知音乐播放页UI进行相应的改变
     */
    private List<JL_MediaPlayerCallback> musicPlayerCallbackList = new ArrayList<>();

    /**
     * Columns read for each row. IS_MUSIC only filters rows and is not stored in Music.
     */
    private String[] projection = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.IS_MUSIC,
    };
    private MediaSessionCompat session;

    /**
     * Sets the player to STREAM_MUSIC and makes this object its prepared and completion listener.
     * The error listener returns false, which MediaPlayer treats as unhandled, so a playback error
     * ends in onCompletion.
     */
    public JL_MediaPlayer(Context context) {
        this.mContentResolver = context.getContentResolver();
        this.mContext = context;
        this.mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mMediaPlayer.setOnPreparedListener(this);
        this.mMediaPlayer.setOnCompletionListener(this);
        this.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                return false;
            }
        });
        mCurrentPlayMusic = null;
        // mAudioManager is static, so each new instance replaces the manager that every instance
        // uses.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Builds the first media session, so setSessionState, which the play, pause and completion
        // notices call, has a session to update.
        setMediaButtonEvent(context.getApplicationContext());
        ActionBroadcastReceiver.setCallback(sessionCallback);
    }

    public PLAY_MODE getLastMode() {
        return lastMode;
    }

    /**
     * 获取当前播放进度
     *
     * @return 播放进度 0-100
     */
    public int getPlayingProgress() {
        // Multiplies before dividing so integer arithmetic keeps the percentage: 30000 ms into a
        // 240000 ms track gives 3000000 / 240000 = 12. A zero duration returns 0 instead of
        // dividing by zero.
        return mMediaPlayer.getDuration() == 0 ? 0 : (mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration());
    }

    /**
     * 获取音频焦点
     *
     * @return
     */
    private boolean requestAudioFocus() {
        // Asks for full focus on STREAM_MUSIC; onPrepared calls this after starting and does not
        // use the result.
        int result = mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * 释放音频焦点
     */
    public void release() {
        // Only gives up audio focus; the MediaPlayer and the media session are left as they are.
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
    }

    /**
     * 初始化MusicPlayer
     *
     * @param context
     * @return
     */
    public synchronized static JL_MediaPlayer instantiate(Context context) {
        // Synchronized on the class, so two threads cannot both build an instance. This overload
        // builds the player directly and does not start the service.
        if (mJLMusicPlayer != null)
            return mJLMusicPlayer;

        mJLMusicPlayer = new JL_MediaPlayer(context);
        return mJLMusicPlayer;
    }

    /**
     * 获取当前播放的位置/ms
     *
     * @return
     */
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    /**
     * 获取音频总时间
     *
     * @return
     */
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    /**
     * 获取当前播放音乐的名称
     *
     * @return
     */
    public String getCurrentMusicName() {
        return mCurrentPlayMusic == null ? "" : mCurrentPlayMusic.getMusicTitle();
    }

    /**
     * 获取当前播放音乐的歌手
     *
     * @return
     */
    public String getCurrentMusicArtist() {
        return mCurrentPlayMusic == null ? "" : mCurrentPlayMusic.getMusicArtist();
    }

    /**
     * 获取当前播放音乐的地址
     *
     * @return
     */
    public String getCurrentMusicUrl() {
        return mCurrentPlayMusic == null ? "" : mCurrentPlayMusic.getMusicUrl();
    }

    /**
     * 设置播放进度
     *
     * @param progress 进度条 0-100
     */
    public void setPlayProgress(int progress) {
        // Seeks to duration * progress / 100 ms; for example, 50 on a 200000 ms track seeks to
        // 100000. The range is not checked.
        mMediaPlayer.seekTo(mMediaPlayer.getDuration() * progress / 100);
    }

    /**
     * 获取当前播放歌曲的下标
     *
     * @return
     */
    public int getCurrentMusicIndex() {
        // List.indexOf uses Music.equals, which Music does not override, so only the same object
        // is found, while getIndexOfMusic matches by id. A track from play(String) gives -1.
        return mCurrentPlayMusic == null ? -1 : mAllMusics.indexOf(mCurrentPlayMusic);
    }

    public PLAY_MODE getCurrentPlayMode() {
        return this.playMode;
    }

    /**
     * 初始化MusicPlayerService
     *
     * @param context
     * @param listener
     * @return
     */
    public synchronized static int instantiate(Context context, OnMusicPlayerInstListener listener) {
        // An existing instance is passed to the listener at once, on the caller's thread.
        // Otherwise the service is started, so it keeps running apart from the binding, and then
        // bound, and the listener waits in the queue for onServiceConnected. The method returns 0
        // in every case.
        if (mJLMusicPlayer != null) {
            listener.onInstantiated(mJLMusicPlayer);
        } else {
            Intent serviceIntent = new Intent(context, JL_MediaPlayerService.class);
            context.startService(serviceIntent);
            // Bound through the application context: the shared player lasts as long as the app,
            // so an activity that asks for it is not left holding the binding when destroyed.
            boolean bound = context.getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                // A failed bind is only logged, and the listener stays queued.
                Log.e(TAG, "onCreate: " + bound + " = bindService");
            }
            mMusicPlayerInstListeners.add(listener);
        }

        return 0;
    }

    /**
     * 获取当前播放的音乐
     *
     * @return
     */
    public Music getCurrentPlayMusic() {
        return mCurrentPlayMusic;
    }

    /**
     * Only changes which track play() resumes and where playNext, playPrev and completion count
     * from; the MediaPlayer is not touched.
     */
    public void setCurrentPlayMusic(Music mCurrentPlayMusic) {
        this.mCurrentPlayMusic = mCurrentPlayMusic;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Focus is given up at every completion, before anything else; onPrepared for the next
        // track asks for it again.
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        // Events from any other MediaPlayer are ignored.
        if (mMediaPlayer.equals(mediaPlayer)) {
            callbackOnCompletion();
            // NONE stops after the track. A track that never reached onPrepared does not advance.
            if (mPrepareDone && PLAY_MODE.NONE != playMode) {
                handlerPlayCompletion();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mMediaPlayer.equals(mediaPlayer)) {
            // Listeners hear about the new track before it starts, then about the play state.
            callbackOnMusicChanged(mCurrentPlayMusic);
            try {
                mMediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPrepareDone = true;
            callbackOnPlay();
            requestAudioFocus();
            // Appended on every prepare, so a replayed track appears again; nothing here trims the
            // list.
            mHistoryMusics.add(mCurrentPlayMusic);
            for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
                callback.onMusicHistoryListUpdated(mHistoryMusics);
            }
        }
    }

    /**
     * 获取最近播放的音乐
     *
     * @return
     */
    public List<Music> getHistoryMusics() {
        return mHistoryMusics;
    }

    /**
     * 获取我喜欢的音乐
     *
     * @return
     */
    public List<Music> getLovedMusics() {
        return mLovedMusics;
    }

    /**
     * 设置当前播放的音乐到我的喜欢列表里
     */
    public boolean setCurrentMusicToLoved() {
        // Returns false when no track is current or the same object is already loved. Unlike
        // addLoveMusic it does not sort, and neither method sets Music.love.
        if (null == mCurrentPlayMusic || mLovedMusics.contains(mCurrentPlayMusic)) {
            return false;
        }

        mLovedMusics.add(mCurrentPlayMusic);
        callbackOnMusicLovedListUpdated(mLovedMusics);
        return true;
    }

    /**
     * 添加一首音乐到"我喜欢"列表
     */
    public boolean addLoveMusic(Music music) {
        // ArrayList.add always returns true, so the list is always re-sorted by ascending id.
        // Duplicates are not checked, and no callback is fired. The comparison uses explicit
        // branches because ids are long.
        boolean ret = mLovedMusics.add(music);
        if (ret) {
            Collections.sort(mLovedMusics, new Comparator<Music>() {
                @Override
                public int compare(Music o1, Music o2) {
                    return o1.getId() == o2.getId() ? 0 : o1.getId() < o2.getId() ? -1 : 1;
                }
            });
        }
        return ret;
    }

    /**
     * 加载“我喜欢”音乐列表
     *
     * @param list
     */
    public void setLoveMusic(List<Music> list) {
        // Keeps the caller's list itself and sorts it in place, so the caller's list is reordered
        // and later changes through either reference are shared. No callback is fired.
        this.mLovedMusics = list;
        Collections.sort(mLovedMusics, new Comparator<Music>() {
            @Override
            public int compare(Music o1, Music o2) {
                return o1.getId() == o2.getId() ? 0 : o1.getId() < o2.getId() ? -1 : 1;
            }
        });
    }

    /**
     * 删除一首我的收藏
     */
    public boolean removeLoveMusic(Music music) {
        // Both contains and remove compare with Music.equals, which is object identity. No
        // callback is fired.
        if (!mLovedMusics.contains(music)) {
            return false;
        }
        return mLovedMusics.remove(music);
    }

    /**
     * 播放指定歌曲
     *
     * @param music 音乐
     */
    public boolean play(Music music) {
        // Resets the player, then prepares synchronously. On any failure it moves to the next
        // track through playNext, so a bad file skips itself, and returns whether that one played.
        boolean result = false;
        if (null != music) {
            try {
                mPrepareDone = false;
                mMediaPlayer.reset();
                // Assigned before prepare so that onPrepared, which runs inside prepare, reports
                // and records this track, and before the file is opened so that a skip moves on
                // from it.
                mCurrentPlayMusic = music;
                mMediaPlayer.setDataSource(music.getMusicUrl());
                mMediaPlayer.prepare();
                mFailedPlays = 0;
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Each failure counts, and the count is reset only by a success. For example, with
                // 3 tracks that all fail, the counts reach 1 and 2 with playNext each time, then
                // 3, which is not below 3, so the chain stops and returns false all the way up.
                if (++mFailedPlays < mAllMusics.size()) {
                    result = playNext();
                }
            }
        }
        return result;
    }

    /**
     * 直接输入音频地址进行播放
     *
     * @param pathName 音频地址
     * @return
     */
    public boolean play(String pathName) {
        // Plays a path outside the library. A failure here neither counts in mFailedPlays nor
        // skips to another track.
        if (null == pathName) {
            return false;
        }
        boolean result = false;
        try {
            mPrepareDone = false;
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(pathName);
            // Set after setDataSource, so a path that cannot be opened leaves the previous current
            // track. The wrapper has id 0, so getIndexOfMusic then matches only a library track
            // whose id is also 0.
            mCurrentPlayMusic = new Music(0, null, null, 0, 0, null, pathName);
            mMediaPlayer.prepare();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 播放(可用于第一次播放)
     */
    public boolean play() {
        // With no current track it first prepares library track 0 through play(Music), then
        // continues below; an empty library returns false. With a current track it only resumes.
        if (mCurrentPlayMusic == null) {
            if (mAllMusics != null && mAllMusics.size() > 0) {
                mCurrentPlayMusic = mAllMusics.get(0);
                play(mCurrentPlayMusic);
            } else {
                return false;
            }
        }
        boolean result = false;
        // A player already running only has the play notice sent again.
        if (mMediaPlayer.isPlaying()) {
            callbackOnPlay();
            result = true;
        } else {
            try {
                mMediaPlayer.start();

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            callbackOnPlay();
            result = true;
        }
        return result;
    }

    /**
     * 播放"我的收藏"列表
     */
    public void playLoveMusic() {
        // Calls isPlaying on the singleton rather than on this instance.
        if (null != mCurrentPlayMusic && mCurrentPlayMusic.isLove()) {
            // A current track flagged love is resumed when paused. Otherwise the mode switches to
            // LOVE and playNext moves to a loved track. The flag is set only through
            // Music.setLove.
            if (!mJLMusicPlayer.isPlaying()) {
                play();
            }
        } else {
            if (this.playMode != PLAY_MODE.LOVE) {
                this.playMode = PLAY_MODE.LOVE;
            }
            playNext();
        }
    }

    /**
     * 暂停
     */
    public boolean pause() {
        // Listeners and the session are told of a pause even when nothing was playing; false is
        // returned only if pause throws.
        boolean result = true;
        if (!mMediaPlayer.isPlaying()) {
            callbackOnPause();
        } else {
            try {
                mMediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            callbackOnPause();
        }
        return result;
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * 播放/暂停切换
     *
     * @return 是否成功
     */
    public boolean playOrPause() {
        // Chooses play or pause from whether the player is running.
        return !mMediaPlayer.isPlaying() ? play() : pause();
    }

    /**
     * Chooses the track to play when one finishes, based on the mode. SEQUENCE stops after the
     * last track, and LOVE stops after the last loved track. play already skips a track that
     * fails to open, so the method calls itself again only when nothing played and not every
     * track has failed.
     */
    private void handlerPlayCompletion() {
        boolean played = false;
        switch (this.playMode) {
            case NONE:
                break;
            case ONE_LOOP:
                played = play(mCurrentPlayMusic);
                break;
            case SEQUENCE://顺序播放
            case ALL_LOOP:
                // For example, with 5 tracks: index 4 wraps to 0 in ALL_LOOP, while SEQUENCE
                // returns without playing or retrying. A current track outside the library (index
                // -1) restarts at 0.
                int index = getIndexOfMusic(mCurrentPlayMusic);

                if (-1 == index) {
                    index = 0;
                } else if ((mAllMusics.size() - 1) <= index) {
                    if (PLAY_MODE.SEQUENCE == this.playMode)
                        return;
                    index = 0;
                } else {
                    index++;
                }
                played = play(mAllMusics.get(index));
                break;

            case LOVE:
                // A current track that is not loved starts the loved list from 0; the last loved
                // track stops playback. With an empty loved list, index 0 fails the size check
                // below, so the mode steps from LOVE to ALL_LOOP and playNext plays a library
                // track.
                index = getIndexOfLoveMusic(mCurrentPlayMusic);

                if (index < 0) {
                    index = 0;
                } else if ((mLovedMusics.size() - 1) <= index) {
                    return;
                } else {
                    index++;
                }

                if (mLovedMusics.size() > index) {
                    played = play(mLovedMusics.get(index));
                } else {
                    this.setNextPlayMode();
                    played = playNext();
                }
                break;
            case ALL_RANDOM:
                do {
                    // Math.random() * size lies in [0, size), and the cast and modulo keep it a
                    // valid index. The draw repeats while it hits the current track's position,
                    // unless the library holds one track, so the same track is not chosen twice in
                    // a row.
                    index = (int) (Math.random() * mAllMusics.size()) % mAllMusics.size();
                } while (mAllMusics.indexOf(mCurrentPlayMusic) == index && mAllMusics.size() != 1);
                Music music = mAllMusics.get(index);
                mRandomMusics.add(music);
                played = play(music);
                break;

            default:
                break;
        }

        // play has already skipped past failing files, so this retry runs only when nothing played
        // and fewer tracks than the library holds have failed.
        if (!played && mFailedPlays < mAllMusics.size()) {
            handlerPlayCompletion();

        }

    }

    /**
     * Builds a fresh MediaSession, marks it active and points it at sessionCallback. Each call
     * releases the session it replaces.
     */
    public void setMediaButtonEvent(final Context context) {
        // Points media-button broadcasts at ActionBroadcastReceiver through a PendingIntent and a
        // component name, both built from the application context.
        ComponentName cn = new ComponentName(context.getApplicationContext().getPackageName(), ActionBroadcastReceiver.class.getName());
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(context.getApplicationContext(), ActionBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0x1234578, intent, 1);
        // Releasing the old session before building its replacement leaves only one session
        // active; this runs from the constructor and after a full focus loss.
        if (session != null) {
            session.release();
        }
        session = new MediaSessionCompat(context.getApplicationContext(), "JL_Mdiaplayer", cn, pendingIntent);
        // The allowed actions are fixed here. The first state copies isPlaying, and
        // setSessionState later updates it while keeping these actions.
        PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(mMediaPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        10L, 10f, SystemClock.elapsedRealtime())
                .build();
        session.setPlaybackState(playbackStateCompat);
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(sessionCallback);
        session.setActive(true);
    }

    /**
     * 播放下一首
     */
    public boolean playNext() {
        // Moves to the next track according to the mode. Unlike completion, ONE_LOOP and SEQUENCE
        // move on and wrap to index 0 at the end. With no songs there is none to move to.
        boolean played = false;
        int index;
        // An empty library returns false even in LOVE mode with loved tracks.
        if (mAllMusics.size() == 0) {
            return played;
        }
        switch (this.playMode) {
            case LOVE:
                index = getIndexOfLoveMusic(mCurrentPlayMusic);

                // Advances while the current track is loved and not last, and otherwise starts
                // again at 0; for example, with 3 loved tracks, index 2 goes to 0. An empty loved
                // list steps the mode to ALL_LOOP and calls playNext again.
                if (index >= 0 && (mLovedMusics.size() - 1) > index) {
                    index++;
                } else {
                    index = 0;
                }

                if (mLovedMusics.size() > index) {
                    played = play(mLovedMusics.get(index));
                } else {
                    this.setNextPlayMode();
                    playNext();
                }
                break;
            case ONE_LOOP:
            case SEQUENCE:
            case ALL_LOOP:
                // ONE_LOOP moves to the next track here, whereas completion replays the same one.
                index = getIndexOfMusic(mCurrentPlayMusic);

                if (-1 == index) {
                    index = 0;
                } else if ((mAllMusics.size() - 1) <= index) {
                    index = 0;
                } else {
                    index++;
                }
                played = play(mAllMusics.get(index));
                break;
            case ALL_RANDOM:
                do {
                    // The same draw as in handlerPlayCompletion; each pick is pushed onto
                    // mRandomMusics.
                    index = (int) (Math.random() * mAllMusics.size()) % mAllMusics.size();
                } while (mAllMusics.indexOf(mCurrentPlayMusic) == index && mAllMusics.size() != 1);

                Music music = mAllMusics.get(index);
                mRandomMusics.add(music);
                played = play(music);
                break;
            default:
                break;
        }
        return played;
    }

    /**
     * 播放上一首
     *
     * @return 是否成功
     */
    public boolean playPrev() {
        // Moves to the previous track. LOVE and the sequential modes wrap from index 0 to the last
        // entry. With no songs there is none to move to.
        boolean played = false;
        int index;
        if (mAllMusics.size() == 0) {
            return played;
        }
        switch (this.playMode) {
            case LOVE:
                index = getIndexOfLoveMusic(mCurrentPlayMusic);
                // Index 0 wraps to the last loved track, and a track that is not loved starts at
                // 0. An empty loved list steps the mode to ALL_LOOP and calls playPrev again.
                if (index < 0) {
                    index = 0;
                } else if (index == 0) {
                    index = mLovedMusics.size() - 1;
                } else {
                    index--;
                }
                if (mLovedMusics.size() > index) {
                    played = play(mLovedMusics.get(index));
                } else {
                    this.setNextPlayMode();
                    playPrev();
                }
                break;
            case ONE_LOOP:
            case SEQUENCE:
            case ALL_LOOP:
                index = getIndexOfMusic(mCurrentPlayMusic);
                // For example, with 5 tracks, index 0 wraps to 4 and index 3 goes to 2; a track
                // outside the library starts at 0.
                if (-1 == index) {
                    index = 0;
                } else if (index == 0) {
                    index = mAllMusics.size() - 1;
                } else {
                    index--;
                }
                played = play(mAllMusics.get(index));
                break;
            case ALL_RANDOM:
                // Drops the top entry, then takes and removes the new top, and that pick is not
                // pushed again. For example, with the stack [A, B, C] and C playing: C is dropped,
                // B is played, and the stack becomes [A]. The next call drops A, finds the stack
                // empty and draws at random without pushing.
                if (mRandomMusics.size() > 0)
                    mRandomMusics.remove(mRandomMusics.size() - 1);
                index = mRandomMusics.size() - 1;
                Music music;
                if (-1 >= index) {
                    do {
                        index = (int) (Math.random() * mAllMusics.size()) % mAllMusics.size();
                    } while (mAllMusics.indexOf(mCurrentPlayMusic) == index && mAllMusics.size() != 1);

                    music = mAllMusics.get(index);
                } else {
                    music = mRandomMusics.get(index);
                    mRandomMusics.remove(music);
                }
                played = play(music);
                break;
            default:
                break;
        }
        return played;
    }

    /**
     * 获取已经播放的时间(毫秒)
     *
     * @return 已播放的时间(毫秒)
     */
    @Deprecated
    public int getPlayedTime() {
        // Same as getCurrentPosition, except that an exception gives 0.
        int playTime = 0;
        try {
            playTime = mMediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playTime;
    }

    /**
     * Matches by id and returns -1 when nothing matches or no track is given.
     */
    private int getIndexOfMusic(Music music) {
        int index = -1;
        // The null check in the loop condition makes a null track return -1 without a dereference.
        for (int i = 0; null != music && i < mAllMusics.size(); i++) {
            if (mAllMusics.get(i).getId() == music.getId()) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Matches by id and returns -1 when nothing matches or no track is given.
     */
    private int getIndexOfLoveMusic(Music music) {
        int index = -1;
        for (int i = 0; null != music && i < mLovedMusics.size(); i++) {
            if (mLovedMusics.get(i).getId() == music.getId()) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 设置播放模式
     *
     * @param mode 播放模式
     */
    public void setPlayMode(PLAY_MODE mode) {
        // Keeps the old mode in lastMode. Unlike setNextPlayMode it does not notify listeners.
        this.lastMode = this.playMode;
        this.playMode = mode;
    }

    public String modeToString(PLAY_MODE mode) {
        // NONE, and any value not listed, keeps the label "none".
        String modeName = "none";
        switch (mode) {
            case NONE:
                break;
            case ONE_LOOP:
                modeName = "单曲循环";
                break;
            case SEQUENCE:
                modeName = "顺序播放";
                break;
            case ALL_LOOP:
                modeName = "循环播放";
                break;
            case ALL_RANDOM:
                modeName = "随机播放";
                break;
            case LOVE:
                modeName = "我的收藏";
                break;
            default:
                break;
        }
        return "mode is -->" + modeName;

    }

    /**
     * 设置播放进度
     *
     * @param position 0-100
     */
    @Deprecated
    public void setPlayPosition(int position) {
        // Same seek as setPlayProgress.
        mMediaPlayer.seekTo(mMediaPlayer.getDuration() * position / 100);
    }

    /**
     * 切换到下一个播放模式
     */
    public void setNextPlayMode() {
        // Cycles ONE_LOOP, SEQUENCE, ALL_LOOP, ALL_RANDOM and back to ONE_LOOP; LOVE and NONE go
        // to ALL_LOOP. Listeners hear the new mode.
        switch (playMode) {
            case ONE_LOOP:
                playMode = PLAY_MODE.SEQUENCE;
                break;
            case SEQUENCE:
                playMode = PLAY_MODE.ALL_LOOP;
                break;
            case ALL_LOOP:
                playMode = PLAY_MODE.ALL_RANDOM;
                break;
            case ALL_RANDOM:
                playMode = PLAY_MODE.ONE_LOOP;
                break;
            case LOVE:
            default:
                playMode = PLAY_MODE.ALL_LOOP;
                break;
        }
        callbackOnMusicPlayMode(playMode);
    }

    /**
     * Keeps the session's state in step with the player: a headset's play/pause key pauses a
     * session that reports playing and plays one that does not.
     */
    private void setSessionState(int state) {
        // Starts from the state the session's controller reports, so the actions set in
        // setMediaButtonEvent are kept and only the state changes. It needs the session that the
        // constructor creates.
        session.setPlaybackState(new PlaybackStateCompat.Builder(session.getController().getPlaybackState())
                .setState(state, 10L, 10f).build());
    }

    private void callbackOnPlay() {
        setSessionState(PlaybackStateCompat.STATE_PLAYING);
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicPlay();
        }
    }

    private void callbackOnPause() {
        setSessionState(PlaybackStateCompat.STATE_PAUSED);
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicPause();
        }
    }

    private void callbackOnCompletion() {
        // The session reports a finished track as paused.
        setSessionState(PlaybackStateCompat.STATE_PAUSED);
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicCompletion();
        }
    }

    /**
     * Clears the selected flag on every library track, then sets it on the given track, even one
     * outside the library. Null changes nothing and calls no listener.
     */
    private void callbackOnMusicChanged(Music music) {
        if (music != null) {
            for (Music other : mAllMusics) {
                other.setSelected(false);
            }
            music.setSelected(true);
            for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
                callback.onMusicChanged(music);
            }
        }
    }

    private void callbackOnMusicPlayMode(PLAY_MODE mode) {
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicPlayMode(mode);
        }
    }

    private void callbackOnMusicAllListUpdated(List<Music> allMusics) {
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicAllListUpdated(allMusics);
        }
    }

    private void callbackOnMusicLovedListUpdated(List<Music> lovedMusics) {
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicLovedListUpdated(lovedMusics);
        }
    }

    private void callbackOnMusicHistoryListUpdated(List<Music> historyMusics) {
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicHistoryListUpdated(historyMusics);
        }
    }

    /**
     * 注册回调
     *
     * @param callback
     */
    public boolean registerMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        // Registering the same callback again is rejected.
        if (musicPlayerCallbackList.contains(callback)) {
            return false;
        }

        musicPlayerCallbackList.add(callback);

        // A new callback gets a full snapshot: the lists, the current track, the mode and the play
        // state. These helpers loop over every registered callback, so the others receive the same
        // snapshot again, and the play-state notice also updates the session.
        callbackOnMusicAllListUpdated(mAllMusics);
        callbackOnMusicLovedListUpdated(mLovedMusics);
        callbackOnMusicHistoryListUpdated(mHistoryMusics);
        callbackOnMusicChanged(mCurrentPlayMusic);
        callbackOnMusicPlayMode(playMode);

        if (mMediaPlayer.isPlaying()) {
            callbackOnPlay();
        } else {
            callbackOnPause();
        }
        return true;
    }

    /**
     * 取消注册回调
     *
     * @param callback
     */
    public boolean unregisterMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        // The callback's toString is logged at error level on every call, before the check.
        Log.e(TAG, callback.toString());
        if (!musicPlayerCallbackList.contains(callback)) {
            return false;
        }

        musicPlayerCallbackList.remove(callback);
        return true;
    }

    /**
     * 获取手机上所有的歌曲
     */
    public List<Music> getPhoneMusicList() {
        // An empty query becomes the pattern "%%", which matches any non-null title.
        return getPhoneMusicList("");
    }

    /**
     * Removes the first equal occurrence from each of the four lists and blocks reloading from
     * MediaStore. Playback and the current track are left alone, and the current track is
     * announced again even if it was the one removed.
     */
    public void removeMusic(Music music) {
        isRemove = true;
        mAllMusics.remove(music);
        mHistoryMusics.remove(music);
        mLovedMusics.remove(music);
        mRandomMusics.remove(music);
        callbackOnMusicAllListUpdated(mAllMusics);
        callbackOnMusicLovedListUpdated(mLovedMusics);
        callbackOnMusicHistoryListUpdated(mHistoryMusics);
        callbackOnMusicChanged(mCurrentPlayMusic);
    }


    public List<Music> getPhoneMusicList(String query) {
        // A list that is already loaded is returned whatever the query, so the query filters only
        // the first load.
        if (mAllMusics.size() != 0)
            return mAllMusics;
        if (isRemove)
            return mAllMusics;

        mAllMusics = new ArrayList<Music>();
        String condition = MediaStore.Audio.Media.TITLE
                + " LIKE ?";
        // The query is wrapped in % for a substring match and passed as an argument, not spliced
        // into the SQL text.
        String[] conditionArgs = new String[]{"%" + query + "%"};
        String sortOrder = MediaStore.Audio.Media._ID + " COLLATE LOCALIZED ";
        Cursor cursor = mContentResolver.query(contentUri, projection,
                condition, conditionArgs, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Music music = new Music(
                        cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Audio.Media._ID)), cursor
                        .getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.TITLE)),
                        cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.ALBUM)), cursor
                        .getInt(cursor
                                .getColumnIndex(MediaStore.Audio.Media.DURATION)),
                        cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Audio.Media.SIZE)), cursor
                        .getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                        cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.DATA)));
                // A fresh load keeps the current track marked by matching its id.
                if (this.mCurrentPlayMusic != null
                        && this.mCurrentPlayMusic.getId() == music.getId()) {
                    music.setSelected(true);
                }
                // Rows whose IS_MUSIC is zero are skipped, though the selection check above has
                // already run for them.
                if (cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
                    mAllMusics.add(music);
                }
            } while (cursor.moveToNext());
        }
        // The cursor may be null, or non-null but empty, and both cases end here with the list
        // left empty.
        if (cursor != null) {
            cursor.close();
        }

        // Listeners hear about the list only when a load actually ran.
        for (JL_MediaPlayerCallback callback : musicPlayerCallbackList) {
            callback.onMusicAllListUpdated(mAllMusics);
        }
        return mAllMusics;
    }

    /**
     * Receives the shared player from either instantiate overload.
     */
    public interface OnMusicPlayerInstListener {
        void onInstantiated(JL_MediaPlayer jlMediaPlayer);
    }

    /**
     * 播放模式：
     * SEQUENCE	顺序播放
     * ALL_LOOP 全部循环
     * ONE_LOOP	单曲循环
     * ALL_RANDOM	全部随机
     * LOVE     我的收藏
     */
    public enum PLAY_MODE {NONE, ONE_LOOP, ALL_LOOP, ALL_RANDOM, SEQUENCE, LOVE}

    /**
     * A non-static inner class, so each instance needs an enclosing JL_MediaPlayer. equals is not
     * overridden, so list lookups compare objects while the index helpers compare ids.
     */
    public class Music {
        private long mId;
        private String mTitle;
        private String mAlbum;
        private int mDuration;
        private long mSize;
        private String mArtist;
        private String mUrl;
        /**
         * Set by callbackOnMusicChanged and getPhoneMusicList.
         */
        private boolean selected;
        /**
         * Changed only through setLove and read by playLoveMusic.
         */
        private boolean love;

        public void setLove(boolean love) {
            this.love = love;
        }

        public boolean isLove() {
            return love;
        }

        public Music(long id, String title, String album, int duration,
                     long size, String artist, String url) {
            this.mId = id;
            this.mTitle = title;
            this.mAlbum = album;
            this.mDuration = duration;
            this.mSize = size;
            this.mArtist = artist;
            this.mUrl = url;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public long getId() {
            return mId;
        }

        /**
         * Changing the id changes how getIndexOfMusic and getIndexOfLoveMusic match the track and
         * where the loved sort places it.
         */
        public void setId(long mId) {
            this.mId = mId;
        }

        public String getMusicTitle() {
            return mTitle;
        }

        public String getMusicAlbum() {
            return mAlbum;
        }

        public int getMusicDuration() {
            return mDuration;
        }

        public long getMusicSize() {
            return mSize;
        }

        public String getMusicUrl() {
            return mUrl;
        }

        public String getMusicArtist() {
            return mArtist;
        }


    }

}
