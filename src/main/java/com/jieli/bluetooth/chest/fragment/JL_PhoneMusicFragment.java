/*
 * Presents the phone's local music as one mode of a Bluetooth box: it binds to a media player
 * service, lists its songs in a swipe list, and lets the user play, pause, refresh, remove songs
 * or open a detail screen. When the service connects, the player is stored and the song list is
 * loaded off the UI thread and shown. A player callback is then registered so that play state and
 * the current title keep the views in step. Device commands arriving through the RCSP callback are
 * filtered by the stored modeIndex and mapped to player actions. onCreate binds and registers;
 * onDestroy pauses, unregisters and unbinds.
 */
package com.jieli.bluetooth.chest.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.audio.media_player.JL_MediaServiceConnection;
import com.jieli.bluetooth.chest.JL_PhoneMusicDetailActivity;
import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.adapter.JL_PhoneMusicAdapter;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.popwindow.JL_PhoneMusicPopWindow;
import com.jieli.bluetooth.chest.widgets.JL_SwipeListView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

import java.util.List;

public class JL_PhoneMusicFragment extends JL_BTBoxModeFragment {
    private static final String TAG = JL_PhoneMusicFragment.class.getSimpleName();

    // 当前Fragment View
    private View mFragmentView;

    /**
     * Created lazily on the first tap of the more icon, so one popup instance is reused while the
     * fragment lives.
     */
    private JL_PhoneMusicPopWindow phoneMusicPopWindow;

    // 列表相关
    private JL_SwipeListView mMusicListView;
    ImageButton mImageButtonStartStop;
    ImageButton mImageButtonRefresh;
    TextView mCurrentMusic;
    ImageView mImageViewMoreIcon;



    // 音乐播放模块
    JL_MediaPlayer mMediaPlayer;
    /**
     * Its bind callback hands the player to the fragment; it is cleared and unbound in onDestroy.
     */
    private JL_MediaServiceConnection mMediaServiceConnection;
    JL_PhoneMusicAdapter mJLPhoneMusicAdapter;
    // 回调
    private JL_MediaPlayerCallback jl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
            // Player events reach here only after registration in the bind step; they swap the
            // play/pause icon to match the player's state.
            mImageButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
        }


        @Override
        public void onMusicPause() {
            super.onMusicPause();
            mImageButtonStartStop.setBackgroundResource(R.drawable.play_drawable);


        }

        @Override
        public void onMusicChanged(JL_MediaPlayer.Music music) {
            super.onMusicChanged(music);
            // The highlighted row comes from the player's current index rather than from the
            // passed music, so it matches the player's own list position.
            mJLPhoneMusicAdapter.setClickPosition(mMediaPlayer.getCurrentMusicIndex());
            mCurrentMusic.setText(music.getMusicTitle());

        }

        @Override
        public void onMusicAllListUpdated(List<JL_MediaPlayer.Music>  allMusics) {
            // Only the base handling runs; the adapter's list is not replaced by this event.
            super.onMusicAllListUpdated(allMusics);
        }
    };

    @Override
    public String getInternalName() {
        return "bt_case.app";
    }

    @Override
    public int getModeNameId() {
        return R.string.phone_music;
    }

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_phone_music;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_phone_music_selected;
    }

    @Override
    public int setModeIndex(int modeIndex) {
        // The int is narrowed to a byte before it is sent and stored, so only its low eight bits
        // survive; 300, for example, becomes 44. The stored copy is what onDeviceCommand compares
        // against command[1].
        mJLBluetoothRcsp.setPhoneMusicModeIndex((byte) modeIndex);
        this.modeIndex = (byte) modeIndex;
        return 0;
    }


    /**
     * Stays 0 until setModeIndex runs, so until then device frames carrying mode 0 are the ones
     * handled.
     */
    public byte modeIndex;





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "oncreta");
        Intent intent = new Intent(getActivity(), JL_MediaPlayerService.class);
        mMediaServiceConnection = new JL_MediaServiceConnection(new JL_MediaServiceConnection.ConnectionListener() {
            @Override
            public void bind(JL_MediaPlayer jl_mediaPlayer) {
                mMediaPlayer = jl_mediaPlayer;
                // The list is read on a worker thread, and every adapter and view change is posted
                // back to the UI thread.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        final List<JL_MediaPlayer.Music>  musics = mMediaPlayer.getPhoneMusicList();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty first read triggers a second read on the UI thread; if
                                // that is empty too, the adapter stays empty and the no-music
                                // message below is shown.
                                if (musics.size() == 0) {
                                    mJLPhoneMusicAdapter.setMusicList(mMediaPlayer.getPhoneMusicList());
                                }else {
                                    mJLPhoneMusicAdapter.setMusicList(musics);
                                }
                                if (mJLPhoneMusicAdapter.getCount() == 0) {
                                    JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(), R.string.msg_no_music_in_phone);
                                }
                                if(null != mMediaPlayer) {
                                    int index = mMediaPlayer.getCurrentMusicIndex();
                                    // An index of -1 means no song is current, so row 0 is
                                    // highlighted and play() is called with no song argument.
                                    if (-1 == index) {
                                        mJLPhoneMusicAdapter.setClickPosition(0);
                                        mMediaPlayer.play();
                                    } else {
                                        mJLPhoneMusicAdapter.setClickPosition(index);
                                    }
                                    mCurrentMusic.setText(mMediaPlayer.getCurrentMusicName());
                                    // The callback is registered only after the initial highlight
                                    // and title are set.
                                    mMediaPlayer.registerMusicPlayerCallback(jl_mediaPlayerCallback);
                                }
                            }
                        });
                    }
                }.start();
            }
            @Override
            public void unbind() {
            }
        });
        // BIND_AUTO_CREATE creates the service if it is not running; a false result means the bind
        // failed and no connection will be delivered for this attempt.
        boolean bound = getActivity().bindService(intent, mMediaServiceConnection,
                Context.BIND_AUTO_CREATE);
        if(!bound){
            JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(), "Failed to start music service.");
        }
        // Paired with the unregister in onDestroy.
        mJLBluetoothRcsp.registerBluetoothCallback(mCommandCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is paused and its callback is removed before the service connection is
        // cleared and unbound. This stops late callbacks from touching views of a destroyed
        // fragment.
        if(null != mMediaPlayer) {
            mMediaPlayer.pause();
            mMediaPlayer.unregisterMusicPlayerCallback(jl_mediaPlayerCallback);
        }
        if(null!= mMediaServiceConnection) {
            mMediaServiceConnection.clear();
            getActivity().unbindService(mMediaServiceConnection);
        }
        phoneMusicPopWindow = null;
        mJLBluetoothRcsp.unregisterBluetoothCallback(mCommandCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_phone_music, container, false);

        mMusicListView = (JL_SwipeListView) mFragmentView.findViewById(R.id.swipe_list_view);
        mJLPhoneMusicAdapter = new JL_PhoneMusicAdapter(getActivity().getApplicationContext());
        mMusicListView.setAdapter(mJLPhoneMusicAdapter);

        mMusicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps that arrive before the player is bound are ignored.
                if (null != mMediaPlayer) {
                    mJLPhoneMusicAdapter.setClickPosition(position);
                    // The highlight moves at once, but the icon changes only when play reports
                    // success.
                    if (mMediaPlayer.play(mJLPhoneMusicAdapter.getMusicList().get(position))) {
                        mImageButtonStartStop.setBackgroundResource(R.drawable.pause);
                    }
                }
            }
        });

        mJLPhoneMusicAdapter.setRightClickListener(new JL_PhoneMusicAdapter.OnItemRightClickListener() {
            @Override
            public void onClick(View v, int position) {
                // Removing the last remaining song pauses playback, drops the row, clears the
                // title and shows the no-music message.
                if (mJLPhoneMusicAdapter.getCount() == 1 && position == 0) {
                    mMediaPlayer.pause();
                    mJLPhoneMusicAdapter.remove(position);
                    mCurrentMusic.setText("");
                    JL_MessageBox.showConfirmation(v, R.string.msg_no_music_in_phone);
                } else if (mJLPhoneMusicAdapter.getClickPosition() == position) {
                    mMediaPlayer.pause();
                    mJLPhoneMusicAdapter.remove(position);
                    mJLPhoneMusicAdapter.setClickPosition(0);
                    mMediaPlayer.play(mJLPhoneMusicAdapter.getMusicList().get(0));
                } else {
                    // Any other row is removed through the player rather than through the adapter.
                    mMediaPlayer.removeMusic(mJLPhoneMusicAdapter.getMusicList().get(position));
                }
            }
        });

        mImageButtonRefresh = (ImageButton) mFragmentView.findViewById(R.id.image_button_refresh);

        mImageButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the other controls, refresh does nothing until the player is bound.
                if (null == mMediaPlayer) {
                    return;
                }
                // The list is emptied at once and reloaded 300 ms later on the looper of the
                // thread that created the Handler; click listeners run on the UI thread, so that
                // is the thread used.
                mJLPhoneMusicAdapter.clear();
                // show toast
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mJLPhoneMusicAdapter.setMusicList(mMediaPlayer.getPhoneMusicList());
                        if (mJLPhoneMusicAdapter.getCount() == 0) {
                            // An empty reload shows a confirmation anchored to the window's decor
                            // view; otherwise a short toast confirms the update.
                            JL_MessageBox.showConfirmation(getActivity().getWindow().getDecorView(), R.string.msg_no_music_in_phone);
                        } else {
                            JL_MessageBox.showToastShort(R.string.msg_music_updated);
                        }
                    }
                }, 300);
            }
        });

        mImageButtonStartStop = (ImageButton) mFragmentView.findViewById(R.id.btnStartStop);

        mImageButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list blocks the toggle and shows the no-music message instead.
                if (mJLPhoneMusicAdapter.getCount() == 0) {
                    JL_MessageBox.showConfirmation(v, R.string.msg_no_music_in_phone);
                } else {
                    // playOrPause returns whether it succeeded, pausing included, so the icon
                    // follows whether the player ended up playing.
                    mMediaPlayer.playOrPause();
                    if (!mMediaPlayer.isPlaying()) {
                        mImageButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                    } else {
                        mImageButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                    }
                    mCurrentMusic.setText(mMediaPlayer.getCurrentMusicName());
                }
            }
        });


        mCurrentMusic = (TextView) mFragmentView.findViewById(R.id.current_music);
        // ScrollingMovementMethod lets a long title scroll inside the text view.
        mCurrentMusic.setMovementMethod(new ScrollingMovementMethod());

        mImageViewMoreIcon = (ImageView) mFragmentView.findViewById(R.id.more_icon);
        mImageViewMoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(phoneMusicPopWindow == null) {
                    // The popup keeps the player reference held at its first creation; later taps
                    // reuse that same instance.
                    phoneMusicPopWindow = new JL_PhoneMusicPopWindow(getActivity(), mMediaPlayer);
                }
                showPopFromBottom(v, phoneMusicPopWindow);
            }
        });

        mCurrentMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen opens only when the list has songs.
                if (mJLPhoneMusicAdapter.getCount() == 0) {
                    JL_MessageBox.showConfirmation(v, R.string.msg_no_music_in_phone);
                } else {
                    Intent detailIntent = new Intent(getActivity(), JL_PhoneMusicDetailActivity.class);
                    startActivity(detailIntent);
                }
            }
        });

        return mFragmentView;
    }

    private JL_BluetoothRcspCallback mCommandCallback = new JL_BluetoothRcspCallback() {
        @Override
        public boolean onDeviceCommand(byte[] command, byte[] data) {
            // A frame whose first byte is not 1, or whose second byte differs from modeIndex, goes
            // straight to the base callback. For example, {1, modeIndex, PLAY_CONTROL, PLAY_NEXT}
            // passes both checks and ends in playNext.
            if(1 != command[0]) {
                return super.onDeviceCommand(command, data);
            }

            if(modeIndex != command[1]) {
                return super.onDeviceCommand(command, data);
            }
            // command[2] selects the operation: a data push closes any open message box, and the
            // play control carries the action in command[3]. Handled frames are still passed to
            // the base callback at the end.
            switch (command[2]) {
                case JL_BluetoothRcsp.JL_PHONE_MUSIC_COMMAND_DATA_PUSH:
                    JL_MessageBox.dismiss();
                    break;
                case JL_BluetoothRcsp.JL_PHONE_MUSIC_PLAY_CONTROL:
                {
                    // Play-control frames are dropped until the player is bound.
                    if(null == mMediaPlayer) {
                        break;
                    }
                    switch (command[3]) {
                        case JL_BluetoothRcsp.JL_PHONE_MUSIC_PLAY_PREV:
                            mMediaPlayer.playPrev();
                            break;
                        case JL_BluetoothRcsp.JL_PHONE_MUSIC_PLAY_NEXT:

                            mMediaPlayer.playNext();
                            break;
                        case JL_BluetoothRcsp.JL_PHONE_MUSIC_PLAY:
                            // PLAY toggles only when the player is stopped, so a repeated PLAY
                            // never pauses it, while PAUSE always calls pause. Any other value in
                            // command[3] does nothing.
                            if(!mMediaPlayer.isPlaying()) {
                                mMediaPlayer.playOrPause();
                            }
                            break;
                        case JL_BluetoothRcsp.JL_PHONE_MUSIC_PAUSE:
                            mMediaPlayer.pause();
                            break;
                    }
                }
                break;
            }
            // The base callback's result is returned for handled and unhandled frames alike.
            return super.onDeviceCommand(command, data);
        }
    };
}
