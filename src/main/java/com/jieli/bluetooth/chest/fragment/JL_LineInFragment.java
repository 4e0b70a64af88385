/*
 * Shows the line-in mode screen with a play/pause button, a rotating disc image and a "more" icon
 * that opens a bottom popup. The button sends play or pause to the device according to
 * mLineInIsPlay and changes the icon and rotation only when the reply reports 0. A registered
 * callback applies the same changes when the device itself reports play or pause for this mode.
 * Both paths go through updateLineInStatus, which keeps the flag, the button image and the
 * rotation in step, and setModeIndex changes the mode byte the callback matches.
 */
package com.jieli.bluetooth.chest.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.popwindow.JL_LineInPopWindow;
import com.jieli.bluetooth.chest.widgets.JL_CircleImageView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

public class JL_LineInFragment extends JL_BTBoxModeFragment {
    /**
     * Mode byte matched against byte 1 of incoming commands; starts at 0x04 and is replaced by
     * setModeIndex.
     */
    public byte                      modeIndex  = 0x04;
    private View                     mFragmentView;
    JL_CircleImageView               mJLCircleImageView;
    JL_LineInPopWindow               lineInPopWindow;
    Button                           mButtonStartStop;
    /**
     * Starts false, so the first tap sends play.
     */
    private boolean                  mLineInIsPlay;

    /**
     * Returns false for commands outside this mode without passing them on; for matching ones the
     * result comes from JL_BluetoothRcspCallback's own onDeviceCommand, since super here refers to
     * the callback class, not the fragment.
     */
    JL_BluetoothRcspCallback mLineInCommandCallback = new JL_BluetoothRcspCallback(){
        @Override
        public boolean onDeviceCommand(byte[] command, byte[] value) {


            boolean bReturn = false;
            // Only commands with byte 0 equal to 0x01 for this mode are handled; the base class
            // sees them only after this match. The array must hold at least 4 bytes when byte 2 is
            // JL_LINE_IN_CONTROL.
            if ((0x01 == command[0]) && (modeIndex == command[1])) {
                if (JL_BluetoothRcsp.JL_LINE_IN_CONTROL == command[2]) {
                    switch (command[3]) {
                        case JL_BluetoothRcsp.JL_LINE_IN_COMMAND_PLAY:
                            updateLineInStatus(true);
                            break;
                        case JL_BluetoothRcsp.JL_LINE_IN_COMMAND_PAUSE:
                            updateLineInStatus(false);
                            break;
                        default:
                            break;
                    }
                } else if(JL_BluetoothRcsp.JL_LINE_IN_COMMAND_DATA_PUSH == command[2]){
                    // A data push closes any progress dialog that is showing.
                    JL_MessageBox.dismiss();
                }

                bReturn = super.onDeviceCommand(command, value);
            }
            return bReturn;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_line_in, container, false);

        ImageView imageView = (ImageView)mFragmentView.findViewById(R.id.linein_more_icon);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on the first tap and reused afterwards; onDestroy drops the
                // reference.
                if(null == JL_LineInFragment.this.lineInPopWindow)
                {
                    JL_LineInFragment.this.lineInPopWindow = new JL_LineInPopWindow(getActivity());
                }
                showPopFromBottom(v, JL_LineInFragment.this.lineInPopWindow);
            }
        });

        mButtonStartStop = (Button) mFragmentView.findViewById(R.id.linein_btnStartStop);
        mButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A confirmed pause calls updateLineInStatus(false) and a confirmed play calls it
                // with true, so the button and rotation follow the state the device confirmed.
                if(mLineInIsPlay){
                    mJLBluetoothRcsp.lineinPause(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int ret, int data) {
                            super.onRespond(ret, data);
                            if (ret == 0) {
                                updateLineInStatus(false);
                            }
                        }
                    });
                }else{
                    mJLBluetoothRcsp.lineinPlay(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int ret, int data) {
                            super.onRespond(ret, data);
                            if (ret == 0)
                                updateLineInStatus(true);
                        }
                    });
                }
            }
        });

        mJLCircleImageView = (JL_CircleImageView)mFragmentView.findViewById(R.id.circleImageView);
        // Registered only after mButtonStartStop and mJLCircleImageView are found, because
        // updateLineInStatus uses both when a device command arrives.
        mJLBluetoothRcsp.registerBluetoothCallback(mLineInCommandCallback);
        return mFragmentView;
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
        super.onDestroy();
        lineInPopWindow = null;
        // Removes the command callback registered in onCreateView.
        mJLBluetoothRcsp.unregisterBluetoothCallback(mLineInCommandCallback);
    }


    /**
     * Must run after onCreateView, since it touches the button and image views; true sets the
     * pause image and starts rotation, false sets the play image and stops it.
     */
    void updateLineInStatus(boolean bPlay){
        mLineInIsPlay = bPlay;
        if (mLineInIsPlay) {
            mButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
            mJLCircleImageView.startRotation();
        } else {
            mButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
            mJLCircleImageView.stopRotation();
        }
    }
    /**
     * Overrides that give this mode fixed values: an internal name string plus name text and
     * normal and selected icon resources.
     */
    @Override
    public String getInternalName() {
        return "linein.app";
    }

    @Override
    public int getModeNameId() {
        return R.string.line_in;
    }

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_line_in;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_line_in_selected;
    }

    @Override
    public int setModeIndex(int modeIndex) {

        // The device layer is updated before the local field, and both get the byte cast, so 0x105
        // becomes 0x05; the method always returns 0.
        mJLBluetoothRcsp.setLineInModeIndex((byte)modeIndex);
        this.modeIndex = (byte) modeIndex;
        return 0;
    }
}
