/*
 * Shows a full-screen pop-up for music played from the phone. It has a volume bar that drives the
 * connected device over RCSP, a play-mode button backed by the supplied JL_MediaPlayer, and a
 * button that opens the equalizer screen. Play mode is handled locally: each tap advances the
 * player and redraws from getCurrentPlayMode(), with no round trip to the device. For volume,
 * mFromUser is shared between the seek-bar listener and the RCSP callback so device reports are
 * ignored during a drag and shortly after. The callback is registered in the constructor and in
 * showAtLocation, and removed in onPopWindowsDismiss.
 */
package com.jieli.bluetooth.chest.popwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.bluetooth.chest.JL_EqualizerActivity;
import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

/*
 * 手机内置音乐功能弹出框
 */
public class JL_PhoneMusicPopWindow extends JL_PopWindow {

    private static final String TAG = JL_PhoneMusicPopWindow.class.getSimpleName();

    /*
     * 音量进度条
     */
    private SeekBar mSeekBar;
    /*
     * 当前音量是否由拖动进度条产生
     */
    private boolean mFromUser;

    private ImageButton mVolumeSwitch;
    /*
     * 等化器设置界面按钮
     */
    private TextView mEqualizer;

    /*
     * 播放模式按钮
     */
    private TextView mPlayMode;

    /**
     * This player comes from the caller; play-mode taps change it and the button label is read
     * back from it.
     */
    private JL_MediaPlayer mMediaPlayer;


    /**
     * mediaPlayer must not be null, because the constructor calls getCurrentPlayMode() on it right
     * away.
     */
    public JL_PhoneMusicPopWindow(Context context, JL_MediaPlayer mediaPlayer) {

        super(context, R.layout.layout_phone_music_pop_window);
        mMediaPlayer = mediaPlayer;

		/*
         * 设置音量
		 */
        mSeekBar = (SeekBar) mView.findViewById(R.id.seekBar_volume);
        // Only user drags send setVolume and set the flag, and it clears 1.5 s after the drag
        // ends, so device reports cannot move the thumb during that time.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {

                    mFromUser = true;
                    // Progress is sent unscaled as the device volume, which is why the bar's max
                    // is taken from the device state.
                    mJLBluetoothRcsp.setVolume(progress, null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {

                                mFromUser = false;
                            }
                        },
                        1500
                );
            }
        });

        mVolumeSwitch = (ImageButton) mView.findViewById(R.id.volume_low);
        mVolumeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

		/*
		 * 播放模式
		 */
        mPlayMode = (TextView) mView.findViewById(R.id.play_mode);
        // The player is advanced first and its mode is then read back, so the button shows the
        // mode the player actually holds rather than a predicted next mode.
        mPlayMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /*
                 * 切换模式
                 */
                mMediaPlayer.setNextPlayMode();

                /*
                 * 更新UI
                 */
                updatePlayMode(mMediaPlayer.getCurrentPlayMode());
            }
        });
        // Draws the starting mode before the pop-up is first shown.
        updatePlayMode(mMediaPlayer.getCurrentPlayMode());

		/*
		 * 进入等化器设置界面
		 */
        mEqualizer = (TextView) mView.findViewById(R.id.equalizer);
        mEqualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, JL_EqualizerActivity.class);
                mContext.startActivity(intent);
            }
        });

        // The callback is registered here as well as in showAtLocation, so device reports can
        // reach the bar as soon as the pop-up is built.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
        mSeekBar.setMax(mJLBluetoothRcsp.getStateInfos().maxVolume);
        // Max is set before progress because SeekBar clamps progress to its current max.
        mSeekBar.setProgress(mJLBluetoothRcsp.getStateInfos().currentVolume);
    }


	/*
     * 更新匹配播放模式UI
	 */
    private void updatePlayMode(JL_MediaPlayer.PLAY_MODE mode) {

        // Each of the four known modes sets both the icon, in the top slot, and the text; any
        // other value leaves the button as it was.
        switch (mode) {
            case ONE_LOOP:

                Drawable drawableOne = mContext.getResources().getDrawable(R.drawable.single_track_drawable);
                mPlayMode.setCompoundDrawablesWithIntrinsicBounds(null, drawableOne, null, null);
                // ONE_LOOP shows the same single-file string that the device-music pop-up uses.
                mPlayMode.setText(R.string.play_mode_single_file);
                break;
            case ALL_LOOP:

                Drawable drawableAllLoop = mContext.getResources().getDrawable(R.drawable.all_loop_drawable);
                mPlayMode.setCompoundDrawablesWithIntrinsicBounds(null, drawableAllLoop, null, null);
                mPlayMode.setText(R.string.play_mode_all_loop);
                break;
            case ALL_RANDOM:

                Drawable drawableRand = mContext.getResources().getDrawable(R.drawable.random_play_drawable);
                mPlayMode.setCompoundDrawablesWithIntrinsicBounds(null, drawableRand, null, null);
                mPlayMode.setText(R.string.play_mode_random);
                break;
            case SEQUENCE:

                Drawable drawableSequence = mContext.getResources().getDrawable(R.drawable.sequential_play_drawable);
                mPlayMode.setCompoundDrawablesWithIntrinsicBounds(null, drawableSequence, null, null);
                mPlayMode.setText(R.string.play_mode_sequence);
                break;
            default:
                break;
        }
    }

    @Override
    void onPopWindowsDismiss() {

        // Called by the base class before dismiss(), so no reports touch the bar after the pop-up
        // closes.
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);

        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
    }


    private JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onMaxVolumeCallback(int iMax) {

            mSeekBar.setMax(iMax);
            // A new max clears the flag, so the next current-volume report is applied even if a
            // drag's delayed reset is pending.
            mFromUser = false;
        }

        @Override
        public void onCurrentVolumeCallback(int iCurrent) {

            // This report is ignored while mFromUser is set, which is during a drag and for 1.5 s
            // after the finger lifts.
            if (mFromUser == false) {

                mSeekBar.setProgress(iCurrent);
            }
        }

    };

}
