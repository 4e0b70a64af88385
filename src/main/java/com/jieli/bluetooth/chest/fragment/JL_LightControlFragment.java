/*
 * Shows a light panel that drives a Bluetooth device's light through JL_BluetoothRcsp and mirrors
 * the state the device reports back. Switch, color-picker, blink-button and spinner handlers call
 * the send* methods; each sends a command, and when the response status is 0 it repaints through
 * updateViews and updateBlinkMode. Device callbacks registered in onCreateView call the same
 * repaint methods. Light modes are 0x00 off, 0x01 white, 0x02 solid color and 0x03 color blink.
 * The code both reads and writes the shared getStateInfos() object, so the next handler sees the
 * mode that was last confirmed. onCreate must obtain the RCSP instance before onCreateView uses
 * it, and onDestroy unregisters the callback that onCreateView registered.
 */
package com.jieli.bluetooth.chest.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.framework.JL_ColorPickerView;
import com.jieli.bluetooth.chest.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

/**
 * 灯光控制fragment
 * <p>
 * <p>
 * A simple {@link Fragment} subclass.
 */
public class JL_LightControlFragment extends Fragment {

    private static final String TAG = JL_LightControlFragment.class.getSimpleName();
    /**
     * Interface for light control
     */
    private JL_BluetoothRcsp mJLBluetoothRcsp;
    /**
     * ui control
     */
    private View mFragmentView;
    /**
     * Last known color channels, each 0–255; they start at 0 and are seeded from the device only
     * when it is in color mode at view creation.
     */
    private int mRed;
    private int mGreen;
    private int mBlue;
    /**
     * Last picked or reported color; it is also the color sent when white or blink mode is
     * switched off.
     */
    private int mColors = Color.RED;

    private JL_ColorPickerView mJLColorPickerView;
    SeekBar mBrightness;

    ToggleButton mMasterSwitch;
    ToggleButton mWhiteLightSwitch;
    ToggleButton mColorBlinkSwitch;
    Spinner mColorBlinkMode;
    private ArrayAdapter<CharSequence> mColorBlinkModeAdapter;
    Button mButtonQuick;
    Button mButtonSlow;
    Button mButtonSlower;
    Button mButtonMusic;

    /**
     * Holds only the blink speed bits (mask 0xc0) of the effects byte; the low six bits come from
     * the spinner.
     */
    int mBlinkMode = 0x00;
    /**
     * Clears every speed highlight, marks the one tapped, then sends a blink command at once, so
     * tapping a speed also turns blink mode on. The mapping is quick 0xc0, slow 0x80, slower 0x40
     * and music 0x00.
     */
    private View.OnClickListener mBlinkModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mButtonQuick.setBackgroundResource(R.drawable.default_ficker);
            mButtonSlow.setBackgroundResource(R.drawable.default_ficker);
            mButtonSlower.setBackgroundResource(R.drawable.default_ficker);
            mButtonMusic.setBackgroundResource(R.drawable.default_ficker);
            switch (v.getId()) {
                case R.id.quick:
                    mBlinkMode = 0xc0;
                    mButtonQuick.setBackgroundResource(R.drawable.selected);
                    break;
                case R.id.slow:
                    mBlinkMode = 0x80;
                    mButtonSlow.setBackgroundResource(R.drawable.selected);
                    break;
                case R.id.slower:
                    mBlinkMode = 0x40;
                    mButtonSlower.setBackgroundResource(R.drawable.selected);
                    break;
                case R.id.music:
                    mBlinkMode = 0x00;
                    mButtonMusic.setBackgroundResource(R.drawable.selected);
                    break;
                default:
                    break;
            }
            sendColorBlinkCommand(true);
        }
    };


    /**
     * Reads the mode last stored in the shared state: when it is off, white light is turned on;
     * otherwise the light is turned off and the switches are cleared only after the device
     * confirms.
     */
    private View.OnClickListener mMasterSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mJLBluetoothRcsp.getStateInfos().lightMode == 0x00) {
                sendWhiteLightCommand(true);
            } else {
                mJLBluetoothRcsp.lightOff(new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int status, int cmd) {
                        if (status == 0) {
                            updateViews(0x00);
                        }
                    }
                });
            }
        }
    };

    /**
     * Toggles on the device's current mode: when it is not white, white is sent; when it already
     * is white, the light falls back to solid color with mColors rather than turning off.
     */
    private View.OnClickListener mWhiteLightSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendWhiteLightCommand(0x01 != mJLBluetoothRcsp.getCurrentLightMode());
        }
    };

    /**
     * Uses the same toggle rule as the white switch: blink starts unless blink is already current,
     * in which case the light falls back to solid color.
     */
    private View.OnClickListener mColorBlinkSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendColorBlinkCommand(0x03 != mJLBluetoothRcsp.getCurrentLightMode());
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every other method dereferences this instance without a check; a null here is only
        // logged.
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getActivity().getApplicationContext());
        if (null == mJLBluetoothRcsp) {
            Log.e(TAG, "onCreate: null == mJLBluetoothRcsp");
        }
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
        // Unregisters the callback that onCreateView registered, so device events stop reaching
        // views that no longer exist.
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mFragmentView = inflater.inflate(R.layout.fragment_light_control, container, false);

        mJLColorPickerView = (JL_ColorPickerView) mFragmentView.findViewById(R.id.id_color_picker);
        mJLColorPickerView.setBackgroundColor(Color.TRANSPARENT);
        // Every color change is sent to the device right away, and the stored color is updated
        // even if the send later fails.
        mJLColorPickerView.setColorPickerListener(new JL_ColorPickerView.OnColorPickerListener() {
            @Override
            public void onColorChanged(int color) {
                mColors = color;
                sendColorLightCommand(color);
            }
        });
        // Only in color mode (0x02) is the picker preset from the device's channels; in other
        // modes mColors keeps its current value, which is red on a fresh fragment.
        if (mJLBluetoothRcsp.getStateInfos().lightMode == 0x02) {
            mRed = mJLBluetoothRcsp.getStateInfos().red;
            mBlue = mJLBluetoothRcsp.getStateInfos().blue;
            mGreen = mJLBluetoothRcsp.getStateInfos().green;
            mColors = Color.rgb(mRed, mGreen, mBlue);
            mJLColorPickerView.setSelectedColor(mColors);
        }

        mBrightness = (SeekBar) mFragmentView.findViewById(R.id.sb_lightness);
        // Brightness is on a 0–100 scale; the value is sent only when the drag ends, and no
        // response handler is attached.
        mBrightness.setMax(100);

        mBrightness.setProgress(mJLBluetoothRcsp.getStateInfos().lightBright);
        mBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mJLBluetoothRcsp.setLightBrightness(seekBar.getProgress(), null);
            }
        });

        mMasterSwitch = (ToggleButton) mFragmentView.findViewById(R.id.master_switch);
        mMasterSwitch.setOnClickListener(mMasterSwitchListener);
        mWhiteLightSwitch = (ToggleButton) mFragmentView.findViewById(R.id.white_light_switch);
        mWhiteLightSwitch.setOnClickListener(mWhiteLightSwitchListener);
        mColorBlinkSwitch = (ToggleButton) mFragmentView.findViewById(R.id.color_swicth);
        mColorBlinkSwitch.setOnClickListener(mColorBlinkSwitchListener);
        mColorBlinkMode = (Spinner) mFragmentView.findViewById(R.id.color_blink_mode);
        mColorBlinkModeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.lights, R.layout.layout_spinner);
        mColorBlinkModeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mColorBlinkMode.setAdapter(mColorBlinkModeAdapter);

        mButtonQuick = (Button) mFragmentView.findViewById(R.id.quick);
        mButtonSlow = (Button) mFragmentView.findViewById(R.id.slow);
        mButtonSlower = (Button) mFragmentView.findViewById(R.id.slower);
        mButtonMusic = (Button) mFragmentView.findViewById(R.id.music);

        mButtonQuick.setOnClickListener(mBlinkModeClickListener);
        mButtonSlow.setOnClickListener(mBlinkModeClickListener);
        mButtonSlower.setOnClickListener(mBlinkModeClickListener);
        mButtonMusic.setOnClickListener(mBlinkModeClickListener);

        // The first selection event after the view is built only sets a tag and sends nothing.
        // Later events send a blink command only when the picked pattern differs from the stored
        // one. The stored pattern is one-based, so spinner index 1 matches pattern 2.
        mColorBlinkMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e(TAG, "onItemSelected: " + i);
                if (mColorBlinkMode.getTag() == null) {
                    mColorBlinkMode.setTag("init");
                } else {
                    final int selectedMode = mJLBluetoothRcsp.getStateInfos().lightEffects & 0x3f;
                    if (selectedMode != i + 1) {
                        sendColorBlinkCommand(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Seeds the speed bits from the device's effects byte before any blink button is tapped;
        // the next line highlights the speed and spinner entry to match.
        mBlinkMode = mJLBluetoothRcsp.getStateInfos().lightEffects & 0xc0;
        updateBlinkMode(mJLBluetoothRcsp.getStateInfos().lightEffects);
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
        mFragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e(JL_LightFragment.class.getSimpleName(), "onTouch: ");
                return false;
            }
        });
        // The initial repaint runs after all views are bound; updateViews returns early if the
        // spinner is still null.
        updateViews(mJLBluetoothRcsp.getStateInfos().lightMode);
        return mFragmentView;
    }


    /**
     * Device-pushed updates go through the same repaint methods as command responses, so both
     * paths keep the switches consistent.
     */
    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onDeviceLightModeCallback(int lightmode) {
            Log.e(TAG, "onDeviceLightModeCallback-------->" + lightmode);
            updateViews(lightmode);
        }

        @Override
        public void onDeviceLightModeBrightCallback(int iBright) {

            mBrightness.setProgress(iBright);
        }

        @Override
        public void onDeviceLightModeEffectsCallback(int iEffects) {
            updateBlinkMode(iEffects);
        }

        /**
         * 响应灯光模式下颜色通道红码值设置
         * @param iRed
         */
        @Override
        public void onDeviceLightColorRedCallback(int iRed) {
            // Channels arrive one at a time, so the color is rebuilt from all three stored values.
            // Example: stored G=0 and B=255, and a red report of 255 gives Color.rgb(255, 0, 255),
            // magenta, until the other channels update.
            mRed = iRed;
            mColors = Color.rgb(mRed, mGreen, mBlue);
            mJLColorPickerView.setSelectedColor(mColors);
        }

        @Override
        public void onDeviceLightColorGreenCallback(int iGreen) {
            mGreen = iGreen;
            mColors = Color.rgb(mRed, mGreen, mBlue);
            mJLColorPickerView.setSelectedColor(mColors);
        }

        @Override
        public void onDeviceLightColorBlueCallback(int iBlue) {
            mBlue = iBlue;
            mColors = Color.rgb(mRed, mGreen, mBlue);
            mJLColorPickerView.setSelectedColor(mColors);
        }
    };


    /**
     * Sets both the checked state and the on/off background. Only the master switch also reports
     * its state to JL_SmallWindowManager.
     */
    void setSwitchStatus(ToggleButton toggleButton, boolean enabled) {
        toggleButton.setChecked(enabled);
        if (mMasterSwitch == toggleButton) {
            JL_SmallWindowManager.setLightEnabled(enabled);
        }
        if (enabled) {
            toggleButton.setBackgroundResource(R.drawable.small_bt_on);
        } else {
            toggleButton.setBackgroundResource(R.drawable.small_bt_off);
        }
    }

    /**
     * Returns early when there is no RCSP instance or the views are not bound yet. Otherwise it
     * writes the mode into the shared state first, so the switch listeners read it on their next
     * click.
     */
    void updateViews(int iMode) {
        if (null == mJLBluetoothRcsp || null == mColorBlinkMode) {
            return;
        }
        mJLBluetoothRcsp.getStateInfos().lightMode = iMode;
        setBrightEnable(iMode);
        // Speed highlights are cleared for every mode except blink; in blink mode they are left
        // for updateBlinkMode to set.
        if (0x03 != iMode) {
            mButtonQuick.setBackgroundResource(R.drawable.default_ficker);
            mButtonSlow.setBackgroundResource(R.drawable.default_ficker);
            mButtonSlower.setBackgroundResource(R.drawable.default_ficker);
            mButtonMusic.setBackgroundResource(R.drawable.default_ficker);
        }
        if (iMode == 0x00) {
            setSwitchStatus(mMasterSwitch, false);
            setSwitchStatus(mWhiteLightSwitch, false);
            setSwitchStatus(mColorBlinkSwitch, false);
            mJLColorPickerView.setSelectedColor(Color.TRANSPARENT);
        } else {
            setSwitchStatus(mMasterSwitch, true);
            switch (iMode) {

                case 0x01:
                    setSwitchStatus(mWhiteLightSwitch, true);
                    setSwitchStatus(mColorBlinkSwitch, false);
                    mJLColorPickerView.setSelectedColor(Color.TRANSPARENT);
                    break;
                case 0x02:
                    setSwitchStatus(mWhiteLightSwitch, false);
                    setSwitchStatus(mColorBlinkSwitch, false);
                    mJLColorPickerView.setSelectedColor(mColors);
                    break;
                case 0x03:
                    setSwitchStatus(mWhiteLightSwitch, false);
                    setSwitchStatus(mColorBlinkSwitch, true);
                    mJLColorPickerView.setSelectedColor(Color.TRANSPARENT);
                    break;
                // Unknown non-zero modes leave the master switch on and the other two switches and
                // the picker cleared.
                default:
                    setSwitchStatus(mWhiteLightSwitch, false);
                    setSwitchStatus(mColorBlinkSwitch, false);
                    setSwitchStatus(mMasterSwitch, true);
                    mJLColorPickerView.setSelectedColor(Color.TRANSPARENT);
                    break;
            }
        }
    }

    /**
     * Decodes an effects byte: bits 7–6 select the speed button and bits 5–0 hold the one-based
     * pattern index. Example: 0x83 shifted right by 6 gives 2, which marks slow, and 0x83 & 0x3f
     * gives 3, so spinner position 2 is selected. A byte with zero low bits gives position -1,
     * which leaves the spinner unchanged.
     */
    void updateBlinkMode(int iBlinkMode) {
        mButtonQuick.setBackgroundResource(R.drawable.default_ficker);
        mButtonSlow.setBackgroundResource(R.drawable.default_ficker);
        mButtonSlower.setBackgroundResource(R.drawable.default_ficker);
        mButtonMusic.setBackgroundResource(R.drawable.default_ficker);
        switch ((iBlinkMode >> 6) & 0xff) {
            case 0x03:
                mButtonQuick.setBackgroundResource(R.drawable.selected);
                break;
            case 0x02:
                mButtonSlow.setBackgroundResource(R.drawable.selected);
                break;
            case 0x01:
                mButtonSlower.setBackgroundResource(R.drawable.selected);
                break;
            case 0x00:
                mButtonMusic.setBackgroundResource(R.drawable.selected);
                break;
        }
        final int position = (iBlinkMode & 0x3f) - 1;//spinner 与MCU端索引值差一
        if (position >= 0 && position < mColorBlinkMode.getCount()) {
            mColorBlinkMode.setSelection(position);
        }
    }

    /**
     * Brightness is disabled when the light is off or when the high byte of the mode is 0xff00;
     * for example, 0x01 enables it and 0xff01 disables it.
     */
    private void setBrightEnable(int nMode) {
        if (((nMode & 0xff00) == 0xff00) || nMode == 0) {
            mBrightness.setEnabled(false);
        } else {
            mBrightness.setEnabled(true);
        }
    }

    /**
     * Returns whatever the RCSP call returns. Turning on sends white at level 255 and repaints as
     * white only on status 0; turning off sends the stored solid color instead.
     */
    private int sendWhiteLightCommand(boolean enabled) {
        int ret;
        if (enabled) {
            ret = mJLBluetoothRcsp.setLightWhite(255, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int cmd) {
                    if (status == 0) {
                        updateViews(0x01);
                    }
                }
            });
        } else {
            ret = sendColorLightCommand(mColors);
        }
        return ret;
    }

    /**
     * Builds the effects byte as (spinner position + 1) | speed bits, because + binds tighter than
     * |. Example: position 2 with slow (0x80) gives 3 | 0x80 = 0x83.
     */
    private int sendColorBlinkCommand(boolean enabled) {
        int ret;
        if (enabled) {
            ret = mJLBluetoothRcsp.setLightColorBlink(mColorBlinkMode.getSelectedItemPosition() + 0x01 | mBlinkMode
                    , new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int cmd) {
                            if (status == 0) {
                                updateViews(0x03);
                                // Only the speed bits are passed here, so the pattern bits are 0
                                // and updateBlinkMode leaves the spinner as the user set it.
                                updateBlinkMode(mBlinkMode);
                                // The shared effects byte is written only after success, so the
                                // spinner listener compares later picks against the confirmed
                                // pattern.
                                mJLBluetoothRcsp.getStateInfos().lightEffects = mColorBlinkMode.getSelectedItemPosition() + 0x01 | mBlinkMode;
                            }
                        }
                    });
        } else {
            ret = sendColorLightCommand(mColors);
        }
        return ret;
    }

    /**
     * This method serves the color picker and the fallback when white or blink is switched off.
     * The command cache is cleared before every color send, and the repaint to color mode happens
     * only on status 0.
     */
    private int sendColorLightCommand(int red, int green, int blue) {
        mJLBluetoothRcsp.cleanCommandCache();
        return mJLBluetoothRcsp.setLightColor(red, green, blue, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int cmd) {
                if (status == 0) {
                    updateViews(0x02);
                }
            }
        });
    }

    /**
     * Splits a packed ARGB int into its three 0–255 channels and drops alpha; for example,
     * Color.RED gives (255, 0, 0).
     */
    private int sendColorLightCommand(int color) {
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);
        return sendColorLightCommand(r, g, b);
    }

}
