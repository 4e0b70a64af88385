/*
 * Shows a USB disk play screen for the Bluetooth device, with a play/pause button and a rotating
 * disc image. Taps send play or pause with no reply handler. The button icon, the rotation and
 * mUDiskStatusIsPlay therefore change only when the device pushes a control report through
 * jlBluetoothRcspCallback. That callback is registered in onCreate and removed in onDestroy, so
 * reports also arrive while no view exists.
 */
package com.jieli.bluetooth.chest.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.popwindow.JL_UDiskPopWindow;
import com.jieli.bluetooth.chest.widgets.JL_CircleImageView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

public class JL_UsbDiskFragment extends JL_BTBoxModeFragment {

    View mFragmentView;
    /**
     * Set only by device pushes; it decides whether a tap sends pause or play.
     */
    boolean mUDiskStatusIsPlay;
    ImageButton mImageButtonStartStop;
    ImageView mImageButtonMore;
    JL_CircleImageView mJLCircleImageView;
    JL_UDiskPopWindow uDiskPopWindow;

    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public boolean onDeviceCommand(byte[] command, byte[] data) {
            if (1 == command[0]) {
                if (mJLBluetoothRcsp.getUDiskModeIndex() == command[1]) {
                    // The control command holds play state: play starts the rotation, pause stops
                    // it; a report before the view is built is skipped.
                    if (JL_BluetoothRcsp.JL_UDISK_COMMAND_CONTROL == command[2] && null != mFragmentView) {
                        switch (command[3]) {
                            case JL_BluetoothRcsp.JL_UDISK_CONTROL_PLAY:
                                mUDiskStatusIsPlay = true;
                                mImageButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                                mJLCircleImageView.startRotation();
                                break;
                            case JL_BluetoothRcsp.JL_UDISK_CONTROL_PAUSE:
                                mUDiskStatusIsPlay = false;
                                mImageButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                                mJLCircleImageView.stopRotation();
                                break;
                        }
                    } else if (command[2] == JL_BluetoothRcsp.JL_UDISK_DATA_PUSH) {
                        JL_MessageBox.dismiss();
                    }
                    return super.onDeviceCommand(command, data);
                } else {
                    return false;
                }
            } else
                return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_usb_disk,
                container, false);

        mImageButtonStartStop = (ImageButton) mFragmentView.findViewById(R.id.udisk_btnStartStop);
        // No reply handler is passed, so the tap changes nothing on screen until the device pushes
        // its new play state.
        mImageButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUDiskStatusIsPlay)
                    mJLBluetoothRcsp.udiskPause(null);
                else
                    mJLBluetoothRcsp.udiskPlay(null);
            }
        });

        mJLCircleImageView = (JL_CircleImageView) mFragmentView.findViewById(R.id.circleImageView);
        mImageButtonMore = (ImageView)mFragmentView.findViewById(R.id.udisk_more_icon);
        mImageButtonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pop window is built on first tap and reused until onDestroy clears it.
                if(uDiskPopWindow == null)
                {
                    uDiskPopWindow = new JL_UDiskPopWindow(getActivity());
                }
                showPopFromBottom(v,uDiskPopWindow);
            }
        });
        return mFragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Clears the pop window so a later tap builds a new one, and stops device reports to this
        // fragment.
        super.onDestroy();
        uDiskPopWindow = null;
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public String getInternalName() {
        return "udisk.app";
    }

    @Override
    public int getModeNameId() {
        return R.string.usb_disk;
    }

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_usb_disk;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_usb_disk_selected;
    }

    /**
     * Narrows the index to a byte, which onDeviceCommand compares with command[1]. Always returns
     * 0.
     */
    @Override
    public int setModeIndex(int modeIndex) {

        mJLBluetoothRcsp.setUDiskModeIndex((byte) modeIndex);
        return 0;
    }
}
