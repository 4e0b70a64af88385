/*
 * A base screen that connects itself to the shared RCSP Bluetooth object. It registers a callback
 * in onCreate and passes onStart and onStop on to that object. Reports from the device are acted
 * on through the main-thread Handler: a lost connection or a mode change closes the screen, and a
 * light report goes to the small window. Volume keys are routed by the current mode of the
 * application's mode list adapter. They can go to the system, go out as step commands, or become
 * an absolute set-volume request built from the last reported current and max volume.
 * startJLBluetoothRcsp chains a version query and then a mode query before it marks the device
 * connected.
 */
package com.jieli.bluetooth.chest;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.jieli.bluetooth.chest.adapter.JL_ModeListAdapter;
import com.jieli.bluetooth.chest.application.JL_Application;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

public class JL_BluetoothBoxActivity extends AppCompatActivity {
    private static final String TAG = JL_BluetoothBoxActivity.class.getSimpleName();

    JL_Application mApplication;
    JL_BluetoothRcsp                mJLBluetoothRcsp;
    /**
     * Created with the activity, so it is bound to the main thread's looper, and everything posted
     * to it runs on the UI thread; subclasses share it for their own timers.
     */
    Handler                         mHandler = new Handler();

    private JL_ModeListAdapter      mModeListAdapter;
    /**
     * mCurrentVolume and mMaxVolume are cached from the volume callbacks and read by updateVolume;
     * both stay 0 until the device reports, so 0 is then the only target that passes the range
     * check.
     */
    private int mCurrentVolume;
    private int mMaxVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication            = (JL_Application) getApplicationContext();
        // instantiate(Context) makes the shared object when there is none yet, so it does not
        // return null and onStart, onStop and onDestroy can use it.
        mJLBluetoothRcsp        = JL_BluetoothRcsp.instantiate(getApplicationContext());
        if (null == mJLBluetoothRcsp) {
            Log.e(TAG, "onCreate: null == mJLBTBox");
        } else {
            mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mJLBluetoothRcsp.onStart();

        Log.e(TAG, "onStart: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        mJLBluetoothRcsp.onStop();
        Log.e(TAG, "onStop: ");
    }

    private JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Every status other than CONNECTION_OK closes the screen, not only a clean
            // disconnect.
            if (JL_BluetoothRcsp.CONNECTION_OK != status) {
                // Posted like the device commands below, so the screen closes after the RCSP
                // object has told every callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDeviceOffline();
                    }
                });
            }
        }

        @Override
        public boolean onDeviceCommand(final byte[] command, byte[] value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // command[0] picks the report and command[1] carries its value; the array is
                    // captured and read later on the main thread.
                    switch (command[0]) {
                        case JL_BluetoothRcsp.JL_COMMAND_LIGHT_POINT_SET:
                            // Only a value of exactly 1 means on; any other byte turns the light
                            // off.
                            onDeviceLightStatus(1 == command[1]);
                            break;
                        case JL_BluetoothRcsp.JL_COMMAND_MODE_SET:
                            // The reported index is shifted by one, so a device index of 0 arrives
                            // as 1; onDeviceModeChanged ignores the value and closes the screen.
                            onDeviceModeChanged(command[1] + 1);
                            break;
                        default:
                            break;
                    }
                }
            });
            // The post is queued whatever super returns, and super's result is what the RCSP
            // object gets back.
            return super.onDeviceCommand(command, value);
        }

        @Override
        public void onMaxVolumeCallback(int iMaxVolume) {
            super.onMaxVolumeCallback(iMaxVolume);
            mMaxVolume  = iMaxVolume;
        }

        @Override
        public void onCurrentVolumeCallback(int iCurrentVolume) {
            super.onCurrentVolumeCallback(iCurrentVolume);
            mCurrentVolume  = iCurrentVolume;
        }
    };

    public void onDeviceOffline() {
        finish();
    }

    public void onDeviceModeChanged(int index) {
        finish();
    }

    public void onDeviceLightStatus(boolean bIsOpen) {
        JL_SmallWindowManager.setLightEnabled(bIsOpen);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The adapter is fetched again on every key press, so a mode switch made elsewhere applies
        // at once; without an adapter the system handles the key.
        mModeListAdapter = (JL_ModeListAdapter) mApplication.getModeListAdapter();
        if (null == mModeListAdapter) {
            return super.onKeyDown(keyCode, event);
        } else {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // "devlist.app" and "bt_case.app" leave the key to the system, "udisk.app" sends
                // one relative step, and every other mode goes through updateVolume's absolute
                // request.
                if (mModeListAdapter.getCurrentMode().equals("devlist.app") || mModeListAdapter.getCurrentMode().equals("bt_case.app"))
                    return super.onKeyDown(keyCode, event);
                else if (mModeListAdapter.getCurrentMode().equals("udisk.app")) {
                    mJLBluetoothRcsp.addVolume(null);
                    return true;
                } else {
                    if (updateVolume(true))
                        return true;
                    mJLBluetoothRcsp.addVolume(null);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (mModeListAdapter.getCurrentMode().equals("devlist.app") || mModeListAdapter.getCurrentMode().equals("bt_case.app"))
                    return super.onKeyDown(keyCode, event);
                else if (mModeListAdapter.getCurrentMode().equals("udisk.app")) {
                    mJLBluetoothRcsp.subVolume(null);
                    return true;
                } else {
                    if (updateVolume(false))
                        return true;
                    mJLBluetoothRcsp.subVolume(null);
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Last volume value requested, -1 before the first; a repeat press that yields the same target
     * sends nothing.
     */
    int mProcess = -1;
    /**
     * The target is the cached current volume plus or minus one, ignoring earlier presses that are
     * still unanswered. Example: current 5, max 10, up gives 6, which is stored and sent as
     * setVolume(6). At current 10, up gives 11, which is stored but out of range, so nothing is
     * sent. A later down gives 9, which differs from 11 and is sent.
     */
    synchronized boolean updateVolume(boolean increase) {
        int current = mCurrentVolume;
        int max = mMaxVolume;
        if (increase) {
            current += 1;
        } else {
            current -= 1;
        }
        if (mProcess != current) {
            mProcess = current;
            final int target = current;
            if (mProcess >= 0 && mProcess <= max) {
                mJLBluetoothRcsp.setVolume(current, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int status, int data) {
                        super.onRespond(status, data);
                        if (status == 0) {
                            // Uses mMaxVolume as it is when the reply arrives, not the max read
                            // before the request; any nonzero status shows nothing.
                            if (!updateSeekBar(target, mMaxVolume)) {
                                JL_MessageBox.showToastShort(getString(R.string.msg_current_volume, target));
                            }
                        }
                    }
                });
            }
        }
        return true;
    }

    /**
     * Returns true only when the application's popup is showing and its content has
     * seekBar_volume. A false result makes the caller fall back to a toast.
     */
    private boolean updateSeekBar(int process, int max) {
        boolean result = false;
        if (mApplication.getPopWindow() != null && mApplication.getPopWindow().isShowing()) {
            View contentView = mApplication.getPopWindow().getContentView();
            if (contentView != null) {
                SeekBar seekBar = (SeekBar) contentView.findViewById(R.id.seekBar_volume);
                if (seekBar != null) {
                    // Max is set before progress because a SeekBar clamps progress to its current
                    // max; raising the max afterwards would leave the bar short.
                    seekBar.setMax(max);
                    seekBar.setProgress(process);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The mode query is sent from inside the version reply, whatever its status, and only the mode
     * reply sets the inquire interval to 500 and marks the small window connected.
     */
    void startJLBluetoothRcsp() {
        mJLBluetoothRcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_VERSION_GET}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int data) {
                super.onRespond(status, data);

                mJLBluetoothRcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_MODE_GET}, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(byte[] data) {
                        super.onRespond(data);
                        mJLBluetoothRcsp.setDeviceInquireTimeInterval(500);
                        JL_SmallWindowManager.setDeviceConnected(true);
                    }
                });
            }
        });
    }
}
