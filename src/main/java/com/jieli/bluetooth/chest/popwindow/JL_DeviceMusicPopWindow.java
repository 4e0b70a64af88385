/*
 * Shows a full-screen pop-up that controls music played from the device's own storage over the
 * RCSP link: volume, play mode, music source and a button that opens the equalizer screen. The
 * constructor wires the buttons and the seek bar, then fills them from getStateInfos(). After
 * that, mInfoCallback keeps them current; it is registered in showAtLocation and removed in
 * onPopWindowsDismiss. Play-mode and source taps only send requests, and their labels change when
 * the device reports back through the callback, which calls the same update methods used at
 * start-up. mFromUser is shared by the seek-bar listener and the callback, so device volume
 * reports cannot move the thumb while the user is dragging it.
 */
package com.jieli.bluetooth.chest.popwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.chest.JL_EqualizerActivity;
import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.ArrayList;
import java.util.List;

/*
 * 蓝牙设备音乐功能弹出框
 */
public class JL_DeviceMusicPopWindow extends JL_PopWindow {

    private static final String TAG = JL_DeviceMusicPopWindow.class.getSimpleName();

    /**
     * 音量进度条
     */
    private SeekBar mVolumeSeekBar;
    /**
     * 当前音量是否由拖动进度条产生
     */
    boolean mFromUser;
    /**
     * 等化器设置界面按钮
     */
    private TextView mEqualizer;
    /**
     * 播放模式按钮
     */
    private TextView mPlayMode;
    /**
     * 播放模式类型
     */
    int currentPlayMode = -1;
    /**
     * 播放模式集合
     */
    List<Integer> playMode = new ArrayList<>();
    /**
     * 播放设备按钮
     */
    private TextView mDeviceIndex;


    /**
     * The layout must contain the equalizer, play_mode, device_type and seekBar_volume views,
     * because each is cast and used here without a null check.
     */
    public JL_DeviceMusicPopWindow(Context context) {

        super(context, R.layout.layout_device_music_pop_window);

        // The order of this list is the order a play-mode tap cycles through: all devices, single
        // device, single file, single-device random, folder recycle, then back to all devices.
        playMode.add(JL_BluetoothRcsp.JL_PLAY_MODE_ALL_DEVICE);
        playMode.add(JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_DEVICE);
        playMode.add(JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_FILE);
        playMode.add(JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_DEVICE_RANDOM);
        playMode.add(JL_BluetoothRcsp.JL_PLAY_MODE_FOLDER_RECYCLE);

		/*
         * 进入等化器设置界面
		 */
        mEqualizer = (TextView) mView.findViewById(R.id.equalizer);
        // Opens the equalizer screen as a new activity started from mContext.
        mEqualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, JL_EqualizerActivity.class);
                mContext.startActivity(intent);
            }
        });

		/*
         * 设置播放模式
		 */
        mPlayMode = (TextView) mView.findViewById(R.id.play_mode);
        mPlayMode.setOnClickListener(mPlayModeOnClickListener);

		/*
         * 设置播放设备
		 */
        mDeviceIndex = (TextView) mView.findViewById(R.id.device_type);
        mDeviceIndex.setOnClickListener(mDeviceIndexOnClickListener);

		/*
         * 设置音量
		 */
        mVolumeSeekBar = (SeekBar) mView.findViewById(R.id.seekBar_volume);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {

                    // Set only by the user's drags, so device reports shown by setProgress do not
                    // make the next reports be ignored.
                    mFromUser = true;
                    // Each progress step during a drag sends its own setVolume request, and no
                    // respond handler is passed.
                    mJLBluetoothRcsp.setVolume(progress, null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The flag is cleared 1500 ms after the finger lifts rather than at once, so
                // current-volume reports that arrive in that window are still ignored.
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

        /*
         * 初始化音量
		 */
        mVolumeSeekBar.setMax(mJLBluetoothRcsp.getStateInfos().maxVolume);
        // Max is set before progress because SeekBar clamps progress to its current max, and the
        // bar's range must equal the device's range since progress is sent unscaled as the volume.
        mVolumeSeekBar.setProgress(mJLBluetoothRcsp.getStateInfos().currentVolume);

        /*
         * 初始化播放模式
         */
        updatePlayModeView(mJLBluetoothRcsp.getStateInfos().currentPlayMode);

        /*
         * 初始化音乐播放设备
         */
        updateDeviceIndexView(mJLBluetoothRcsp.getStateInfos().deviceIndex);
    }

    /**
     * The base class calls this just before dismiss(), so removing the callback here stops device
     * reports from updating a closed pop-up.
     */
    @Override
    void onPopWindowsDismiss() {

        mJLBluetoothRcsp.unregisterBluetoothCallback(mInfoCallback);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // The callback is registered only once the window is shown, so no device updates reach
        // these views before then.
        mJLBluetoothRcsp.registerBluetoothCallback(mInfoCallback);
    }


	/*
     * SD设备切换按钮回调
	 */
    private View.OnClickListener mDeviceIndexOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Asks the device to switch to its next music source; the button changes only when
            // onDeviceMusicDeviceIndexNumCallback reports the new index.
            mJLBluetoothRcsp.deviceMusicSetNextDevice(new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int iResult, int data) {
                    super.onRespond(iResult, data);
                    // A non-zero result means the switch failed, and the user is shown the
                    // no-device message.
                    if (iResult != 0) {
                        // The toast is posted through a Handler created on the thread that runs
                        // onRespond, so it runs on that thread's looper.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {

                                JL_MessageBox.showToastShort(R.string.msg_no_device);
                            }
                        });
                    }
                }
            });
        }
    };


	/*
     * 切换播放模式回调
	 */
    View.OnClickListener mPlayModeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Steps to the next code in playMode and wraps to the first. An unknown or initial
            // currentPlayMode (-1) gives index -1, so the next mode is playMode[0]; the last code
            // wraps to the first. The UI changes only when the device reports the new mode
            // back.
            int mode = playMode.get(0);
            int index = playMode.indexOf(currentPlayMode);
            if(index < playMode.size() - 1){

                mode = playMode.get(index + 1);
            }

            mJLBluetoothRcsp.deviceMusicSetPlayMode(
                    mode,
                    null
            );
        }
    };


	/*
	 * 更新界面和数据的回调
	 */
    private JL_BluetoothRcspCallback mInfoCallback = new JL_BluetoothRcspCallback() {
        // A new max also clears mFromUser, so the next current-volume report moves the thumb even
        // if a drag's delayed reset is still pending.
        @Override
        public void onMaxVolumeCallback(int iMax) {

            mVolumeSeekBar.setMax(iMax);
            mFromUser = false;
        }

        @Override
        public void onCurrentVolumeCallback(int iCurrent) {

            // This report is skipped during a drag and for 1.5 s after it, so the thumb is not
            // pulled away from the user's choice.
            if (mFromUser == false) {

                mVolumeSeekBar.setProgress(iCurrent);
            }
        }

        // Both device reports go through the same update methods that the constructor uses, so the
        // start-up state and live state are drawn the same way.
        @Override
        public void onDeviceMusicDeviceIndexNumCallback(int iDeviceIndex) {

            updateDeviceIndexView(iDeviceIndex);
        }

        @Override
        public void onDeviceMusicCurrentPlayModeCallback(int iPlayMode) {

            updatePlayModeView(iPlayMode);
        }
    };


	/*
	 * 更新音乐播放模式界面
	 */
    private void updatePlayModeView(int iPlayMode) {

        Drawable drawable = null;
        // currentPlayMode is stored before the switch, so an unrecognised code is still
        // remembered. For example, for a code not in playMode, the label and icon stay unchanged,
        // indexOf gives -1, and the next tap requests playMode[0].
        currentPlayMode = iPlayMode;
        switch (iPlayMode) {
            case JL_BluetoothRcsp.JL_PLAY_MODE_ALL_DEVICE:
                drawable = mContext.getResources().getDrawable(R.drawable.sequential_play);
                mPlayMode.setText(R.string.play_mode_all_device);
                break;
            case JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_DEVICE:
                drawable = mContext.getResources().getDrawable(R.drawable.single_device_cycle);
                mPlayMode.setText(R.string.play_mode_single_device);
                break;
            case JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_FILE:
                drawable = mContext.getResources().getDrawable(R.drawable.single_track);
                mPlayMode.setText(R.string.play_mode_single_file);
                break;
            case JL_BluetoothRcsp.JL_PLAY_MODE_SINGLE_DEVICE_RANDOM:
                // Random mode reuses the single-device icon, so only the text tells the two modes
                // apart.
                drawable = mContext.getResources().getDrawable(R.drawable.single_device_cycle);
                mPlayMode.setText(R.string.play_mode_single_device_random);
                break;

            case JL_BluetoothRcsp.JL_PLAY_MODE_FOLDER_RECYCLE:
                drawable = mContext.getResources().getDrawable(R.drawable.folder_cycle);
                mPlayMode.setText(R.string.play_mode_folder_loop);
                break;
        }

        // drawable stays null when no case matched, so the previous icon is kept.
        if (drawable != null) {
            // The icon is placed in the top slot, above the label text.
            mPlayMode.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }


	/*
	 * 更新音乐播放设备界面
	 */
    private void updateDeviceIndexView(int deviceIndex) {

        Drawable drawable = null;
        // Only the three music devices change the button; any other value leaves the previous label and
        // icon.
        switch (deviceIndex) {
            // Although default is listed first, it runs only when none of the three device cases
            // matches, because the order of case labels does not affect matching.
            default:
                break;
            case JL_BluetoothRcsp.JL_MUSIC_DEVICE_SD1:
                drawable = mContext.getResources().getDrawable(R.drawable.sd_card_1);
                mDeviceIndex.setText(R.string.sd1_music);
                break;
            case JL_BluetoothRcsp.JL_MUSIC_DEVICE_SD2:
                drawable = mContext.getResources().getDrawable(R.drawable.sd_card_2);
                mDeviceIndex.setText(R.string.sd2_music);
                break;
            case JL_BluetoothRcsp.JL_MUSIC_DEVICE_USB:
                drawable = mContext.getResources().getDrawable(R.drawable.usb);
                mDeviceIndex.setText(R.string.udisk_music);
                break;
        }

        if (drawable != null) {
            mDeviceIndex.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }


}
