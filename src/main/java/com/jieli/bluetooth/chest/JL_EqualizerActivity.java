/*
 * Shows an equalizer screen with six preset styles in a grid and ten vertical band sliders, kept
 * in step with the Bluetooth device through the RCSP object inherited from the base activity. On
 * creation it asks the device for the EQ attributes and fills the screen from the cached state in
 * the meantime. Later device updates arrive through the registered callback, which stores the
 * preset mask and band tables and redraws the sliders. Picking a preset sends a one-bit mask and,
 * once the device accepts it, redraws the sliders from that preset's row. Moving any slider sends
 * all ten bands. On destroy it calls saveEQ and unregisters its listeners.
 */
package com.jieli.bluetooth.chest;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jieli.bluetooth.chest.adapter.JL_EQStyleAdapter;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.widgets.JL_VerticalSeekBar;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.List;

public class JL_EqualizerActivity extends JL_BluetoothBoxActivity {

    private TextView mReset;
    /**
     * Slots 0 to 9 hold the sliders eq_band_1 to eq_band_10, in the same order as the entries of
     * each mEQValues row.
     */
    private JL_VerticalSeekBar[] mEQSeekBar = new JL_VerticalSeekBar[10];

    private GridView mGridView;
    private JL_EQStyleAdapter mJLEqStyleAdapter;

    /**
     * Raw preset bit mask as the device reports it: bit n stands for grid position n. setEQ sends
     * it unchanged.
     */
    int mCurrentEQ;
    int mEQSL;
    /**
     * One int[] of band gains per preset, indexed by grid position. It is null until the cached
     * state or onEQSLCallback supplies it.
     */
    List<int[]> mEQValues;

    /**
     * Grid position 0 to 5. It picks the row of mEQValues shown on the sliders and builds the
     * masks for select and reset.
     */
    private int selectIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        mReset = (TextView) findViewById(R.id.head_right_textview);
        mReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset sends the selected preset as a mask, e.g. position 2 gives 1 << 2 = 0x04.
                // With no respond callback, the sliders change only when the device reports new
                // values.
                mJLBluetoothRcsp.resetEQ((byte) (1 << selectIndex), null);
            }
        });

        mGridView = (GridView)findViewById(R.id.id_eq_style);
        mJLEqStyleAdapter = new JL_EQStyleAdapter(this);
        // The order of these adds fixes each position, and position n maps to bit n of the device
        // mask. Reordering them changes which preset is sent.
        mJLEqStyleAdapter.add(R.string.eq_popular, R.drawable.eq_popular);
        mJLEqStyleAdapter.add(R.string.eq_rock, R.drawable.eq_rock);
        mJLEqStyleAdapter.add(R.string.eq_rural, R.drawable.eq_rural);
        mJLEqStyleAdapter.add(R.string.eq_jazz, R.drawable.eq_jazz);
        mJLEqStyleAdapter.add(R.string.eq_classical, R.drawable.eq_classical);
        mJLEqStyleAdapter.add(R.string.eq_customize, R.drawable.eq_customize);
        mGridView.setAdapter(mJLEqStyleAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Stored before the request. The response handler reads this field rather than
                // position, so a second tap that lands before the reply decides what gets
                // highlighted.
                selectIndex = position;
                mJLBluetoothRcsp.selectEQ((byte) (1 << position), new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int ret, int data) {
                        // ret 0 means the device accepted. On any other value the highlight and
                        // sliders stay as they were, even though selectIndex has already moved.
                        if (ret == 0) {
                            mJLEqStyleAdapter.setCurrentEQ(selectIndex);
                            updateEQSeekBar();
                        }
                    }
                });
            }
        });

        mEQSeekBar[0] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_1);
        mEQSeekBar[1] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_2);
        mEQSeekBar[2] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_3);
        mEQSeekBar[3] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_4);
        mEQSeekBar[4] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_5);
        mEQSeekBar[5] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_6);
        mEQSeekBar[6] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_7);
        mEQSeekBar[7] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_8);
        mEQSeekBar[8] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_9);
        mEQSeekBar[9] = (JL_VerticalSeekBar) findViewById(R.id.eq_band_10);
        for (int i = 0; i < 10; i++) {
            mEQSeekBar[i].registerProcessChangedListener(mProcessChangedListener);
        }

        // Registered before the attribute request so that device updates reaching this callback
        // refresh the screen.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);

        // Asks for the EQ attributes of the current mode, sent as getCurrentDeviceMode() + 1. No
        // respond callback is passed.
        mJLBluetoothRcsp.getModeAttributeValue(new int[]{JL_BluetoothRcsp.ATTR_EQ_SL, JL_BluetoothRcsp.ATTR_EQ_VALUE, JL_BluetoothRcsp.ATTR_CURRENT_EQ}, (byte) (mJLBluetoothRcsp.getCurrentDeviceMode() + 1), null);

        // Until the device answers, the screen is filled from the state cached in the RCSP object.
        mEQSL = mJLBluetoothRcsp.getStateInfos().EQSL;
        mEQValues = mJLBluetoothRcsp.getStateInfos().eqValues;
        // The cached preset is a bit mask, converted to a list index as in onCurrentEQCallback.
        mCurrentEQ = mJLBluetoothRcsp.getStateInfos().currentEq;
        selectIndex = getEQIndex(mCurrentEQ);
        mJLEqStyleAdapter.setCurrentEQ(selectIndex);
        updateEQSeekBar();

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
    public void onDestroy() {
        super.onDestroy();
        // saveEQ is called while the callback is still registered, before the listeners are
        // removed.
        mJLBluetoothRcsp.saveEQ(null);
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
        for (int i = 0; i < 10; i++) {
            mEQSeekBar[i].unregisterProcessChangedListener(mProcessChangedListener);
        }
    }

    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onCurrentEQCallback(int iCurrent) {
            // The raw mask is kept for setEQ, and only its index is used for display.
            mCurrentEQ = iCurrent;

            selectIndex = getEQIndex(iCurrent);
            mJLEqStyleAdapter.setCurrentEQ(selectIndex);
            updateEQSeekBar();
        }

        @Override
        public void onEQSLCallback(int iEQSL, List<int[]> eqValues) {
            mEQSL = iEQSL;
            mEQValues = eqValues;
            updateEQSeekBar();
        }
    };

    JL_VerticalSeekBar.onProcessChangedListener mProcessChangedListener = new JL_VerticalSeekBar.onProcessChangedListener() {
        @Override
        public void onProcessChanged(int process) {
            setEQ();
        }
    };

    /**
     * Converts each slider's progress to a signed gain by subtracting 12, e.g. progress 0 gives
     * -12, 12 gives 0 and 24 gives +12, then sends all ten at once. It always returns 0.
     */
    int setEQ() {
        byte[] eqValues = new byte[10];
        for (int i = 0; i < 10; i++) {
            eqValues[i] = (byte) (mEQSeekBar[i].getProgress() - 12);
        }
        // Sends mCurrentEQ, the last mask reported by the device or cached when the screen opened.
        mJLBluetoothRcsp.setEQ((byte) mCurrentEQ, eqValues, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int ret, int data) {
                if (ret != 0) {
                    // A failure only shows a message, and the sliders keep the user's values.
                    JL_MessageBox.showConfirmation(getCurrentFocus(), R.string.msg_failed_to_set_eq);
                }
            }
        });
        return 0;
    }

    /**
     * The reverse of setEQ: each stored gain plus 12 becomes the progress. It does nothing while
     * mEQValues is null, and it needs row selectIndex to exist with at least ten entries.
     */
    void updateEQSeekBar() {
        if (mEQValues!=null) {
            for (int i = 0; i < 10; i++) {
                int iValue = mEQValues.get(selectIndex)[i];
                mEQSeekBar[i].setProgress(iValue + 12);
            }
        }
    }

    /**
     * Returns the lowest set bit among bits 0 to 5. For example, 0x08 gives 3 and 0x0C gives 2,
     * while 0, or a mask with only bits 6 and above set, falls back to 0.
     */
    int getEQIndex(int current){
        int i;
        for (i = 0; i < 6; i++) {
            if (1 == ((current >> i) & 0x1)) {
                break;
            }
        }
        if (6 <= i) {
            i = 0;
        }
        return i;
    }
}
