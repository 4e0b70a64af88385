/*
 * A music screen built on the base Bluetooth screen. It shows the track name, play time and total
 * time that arrive through its own second callback, and sends play, pause, previous and next
 * commands. A long press on previous or next repeats a backward or forward step every 500 ms until
 * the finger lifts. A self-reposting runnable asks for total and current time once a second, but
 * only while bIsPlaying and mUpdate are both true. bIsPlaying changes only when the device reports
 * play or pause, and the play button reads it to decide which command to send.
 */
package com.jieli.bluetooth.chest;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jieli.bluetooth.chest.framework.JL_TimeTransform;
import com.jieli.bluetooth.chest.widgets.JL_CircleImageView;
import com.jieli.bluetooth.chest.widgets.JL_CustomSeekBar;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

public class JL_DeviceMusicDetailActivity extends JL_BluetoothBoxActivity {
    private static final String TAG = JL_DeviceMusicDetailActivity.class.getSimpleName();

    private Button mMusicPlay;
    private Button mMusicPrev;
    private Button mMusicNext;

    /**
     * Starts true so the first post from onResume polls at once, before any play report has
     * arrived.
     */
    boolean                 bIsPlaying = true;
    RelativeLayout          mRelativeLayout;
    TextView                mMusicDetailsMusicName;
    TextView                mMusicDetailsMusicerName;
    TextView                mPlayTimeTextView;
    TextView                mTotalTimeTextView;
    ImageView               mMusicBackView;
    int                     mPlayTime;
    int                     mTotalTime;
    boolean                 mUpdate;
    JL_CircleImageView      mCircleImageView;
    JL_CustomSeekBar        mMusicProgressSeekBar;

    @Override
    protected void onResume() {
        super.onResume();
        // mUpdate gates the once-a-second poll, so polling stops while paused and starts again
        // here; the chain still pending from before the pause, if any, is replaced.
        mUpdate = true;
        mHandler.removeCallbacks(runnable);
        mHandler.post(runnable);
        // A one-off query on resume for the music mode index, passing null where the poll passes
        // its attribute list.
        mJLBluetoothRcsp.getModeAttributeValue(null, mJLBluetoothRcsp.getDeviceMusicModeIndex(), null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUpdate = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: the base onCreate sets mJLBluetoothRcsp, which the listeners and the
        // registration below use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_detail);

        mRelativeLayout             = (RelativeLayout) findViewById(R.id.music_details_layout);
        mMusicDetailsMusicName      = (TextView) findViewById(R.id.music_details_music_name);
        mMusicDetailsMusicerName    = (TextView) findViewById(R.id.music_details_musicer_name);
        mMusicBackView              = (ImageView) findViewById(R.id.music_details_left_icon);
        mMusicBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mMusicPrev                  = (Button) findViewById(R.id.music_details_previous);
        mMusicPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mJLBluetoothRcsp.deviceMusicPlayPrev(null);
            }
        });
        mMusicPrev.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the single previous command in
                // onClick is not also sent.
                mBackward     = true;
                mHandler.post(mBackwardRun);
                return true;
            }
        });
        mMusicPrev.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false so click and long-press detection still see the events; clearing
                // the flag lets the pending mBackwardRun stop at its next tick.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mBackward     = false;
                }
                return false;
            }
        });

        mMusicPlay                   = (Button) findViewById(R.id.music_details_play_stop);
        mMusicPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the command from bIsPlaying; the replies change only the icon and the
                // rotation, and the flag waits for the device's own play or pause report.
                if (!bIsPlaying) {
                    mJLBluetoothRcsp.deviceMusicPlay(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int data) {
                            super.onRespond(status, data);

                            // Runs for any reply status, so the icon follows the request even if
                            // the device refused it.
                            mMusicPlay.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
                            mCircleImageView.startRotation();
                        }
                    });
                } else {
                    mJLBluetoothRcsp.deviceMusicPause(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int data) {
                            super.onRespond(status, data);

                            mMusicPlay.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
                            mCircleImageView.stopRotation();
                        }
                    });
                }
            }
        });

        mMusicNext                   = (Button)findViewById(R.id.music_details_next);
        mMusicNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mJLBluetoothRcsp.deviceMusicPlayNext(null);
            }
        });
        mMusicNext.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mForward     = true;
                mHandler.post(mForwardRun);
                return true;
            }
        });
        mMusicNext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mForward     = false;
                }
                return false;
            }
        });

        mCircleImageView             = (JL_CircleImageView) findViewById(R.id.musice_details_img);
        mMusicProgressSeekBar        = (JL_CustomSeekBar) findViewById(R.id.music_playing_seekbar);
        // Disabled so the bar only displays progress and the user cannot drag it.
        mMusicProgressSeekBar.setEnabled(false);
        mPlayTimeTextView            = (TextView) findViewById(R.id.music_start_time);
        mTotalTimeTextView           = (TextView) findViewById(R.id.music_end_time);

        // Registered alongside the base class's callback, so device reports reach both; each is
        // unregistered in its own onDestroy.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
    }

    /**
     * Re-posts itself every 1000 ms only while playing and visible; once either flag clears, the
     * chain stops until a play report or onResume posts it again.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (bIsPlaying && mUpdate) {
                mJLBluetoothRcsp.getModeAttributeValue(new int[] {JL_BluetoothRcsp.ATTR_TOTAL_TIME, JL_BluetoothRcsp.ATTR_CURRENT_TIME},
                        mJLBluetoothRcsp.getDeviceMusicModeIndex(), null);
                mHandler.postDelayed(runnable, 1000);
            }
        }
    };

    boolean mBackward;
    /**
     * The first backward step goes out as soon as the long press fires, then one every 500 ms
     * while mBackward holds. Holding for 1.2 s after the long press sends steps at 0, 500 and 1000
     * ms.
     */
    Runnable mBackwardRun = new Runnable() {
        @Override
        public void run() {
            if (mBackward) {
                mJLBluetoothRcsp.deviceMusicPlayBackward(null);
                mHandler.postDelayed(mBackwardRun, 500);
            }
        }
    };

    boolean mForward;
    /**
     * Works like mBackwardRun, but is driven by mForward and sends forward steps.
     */
    Runnable mForwardRun = new Runnable() {
        @Override
        public void run() {
            if (mForward) {
                mJLBluetoothRcsp.deviceMusicPlayForward(null);
                mHandler.postDelayed(mForwardRun, 500);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        // Unlike the base callback, this one changes views directly instead of posting to mHandler
        // first.
        @Override
        public boolean onDeviceCommand(byte[] command, byte[] parameters) {

            // player status report for the device music mode
            if (command[0] == 0x01 &&
                    command[1] == mJLBluetoothRcsp.getDeviceMusicModeIndex() &&
                    command[2] == JL_BluetoothRcsp.JL_MUSIC_COMMAND_PLAY_CONTROL) {
                // command[3] selects the player state: pause sets paused UI and ends polling, play
                // sets playing UI and starts the poll.
                switch (command[3]) {
                    case JL_BluetoothRcsp.JL_MUSIC_COMMAND_PAUSE:
                        // With bIsPlaying false, the poll ends at its next run instead of
                        // rescheduling.
                        bIsPlaying = false;
                        mMusicPlay.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
                        mCircleImageView.stopRotation();
                        break;
                    case JL_BluetoothRcsp.JL_MUSIC_COMMAND_PLAY:
                        bIsPlaying = true;
                        // Restarts the poll, which stopped when bIsPlaying went false; it still
                        // polls only if mUpdate is true.
                        mHandler.post(runnable);
                        mMusicPlay.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
                        mCircleImageView.startRotation();
                        break;
                    default:
                        break;
                }
            }
            return super.onDeviceCommand(command, parameters);
        }

        @Override
        public void onDeviceMusicPlayFileNameCallback(String fileName) {
            mMusicDetailsMusicName.setText(fileName);
        }

        @Override
        public void onDeviceMusicCurrentPlayTimeCallback(int cur) {
            mPlayTime   = cur;
            // Progress uses the same units as the max set from the total-time report, and both
            // labels go through the same formatter.
            mMusicProgressSeekBar.setProgress(cur);
            mPlayTimeTextView.setText(JL_TimeTransform.formatDurationDeviceMusic(cur));
        }

        @Override
        public void onDeviceMusicTotalTimeCallback(int total) {
            mTotalTime  = total;
            // The max is taken from each total-time report, so progress values for the current
            // track fit the bar.
            mMusicProgressSeekBar.setMax(total);
            mTotalTimeTextView.setText(JL_TimeTransform.formatDurationDeviceMusic(total));
        }

    };
}
