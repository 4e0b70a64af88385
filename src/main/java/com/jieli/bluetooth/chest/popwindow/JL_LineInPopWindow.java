/*
 * Shows a full-screen pop-up with a single volume seek bar, used for line-in playback and driven
 * over the RCSP link. User drags send setVolume and set mFromUser, which is cleared 1.5 s after
 * the drag ends; while it is set, current-volume reports from the device are not applied. The
 * callback that applies reports is registered in the constructor and again in showAtLocation, and
 * removed in onPopWindowsDismiss.
 */
package com.jieli.bluetooth.chest.popwindow;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

/*
 * 手机和设备LineIn功能弹出框
 */
public class JL_LineInPopWindow extends JL_PopWindow {
    /*
     * 音量进度条
     */
    private SeekBar mVolumeSeekBar;

    /*
     * 当前音量是否由拖动进度条产生
     */
    private boolean mFromUser;


    public JL_LineInPopWindow(Context context) {

        super(context, R.layout.layout_linein_pop_window);

        /*
         * 设置音量
         */
        mVolumeSeekBar = (SeekBar) mView.findViewById(R.id.seekBar_volume);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {

                    mFromUser = true;
                    // Each progress step of a drag is sent to the device as the raw volume, with
                    // no respond handler.
                    mJLBluetoothRcsp.setVolume(progress, null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Because of the delay, reports arriving in the 1500 ms after the finger lifts
                // still cannot move the thumb.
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

        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
        // The bar is filled from the cached state so it is correct before any report arrives; max
        // comes first because SeekBar clamps progress to its current max.
        mVolumeSeekBar.setMax(mJLBluetoothRcsp.getStateInfos().maxVolume);
        mVolumeSeekBar.setProgress(mJLBluetoothRcsp.getStateInfos().currentVolume);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);

        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    void onPopWindowsDismiss() {

        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }


    private JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onMaxVolumeCallback(int iMax) {

            mVolumeSeekBar.setMax(iMax);
            // A new max clears the flag, so the next current-volume report is applied.
            mFromUser = false;
        }

        @Override
        public void onCurrentVolumeCallback(int iCurrent) {

            if (mFromUser == false) {

                mVolumeSeekBar.setProgress(iCurrent);
            }
        }
    };


}
