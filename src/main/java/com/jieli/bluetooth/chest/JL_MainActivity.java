package com.jieli.bluetooth.chest;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jieli.bluetooth.chest.adapter.JL_ModeListAdapter;
import com.jieli.bluetooth.chest.fragment.JL_BTBoxModeFragment;
import com.jieli.bluetooth.chest.fragment.JL_BtDeviceListFragment;
import com.jieli.bluetooth.chest.fragment.JL_DeviceMusicFragment;
import com.jieli.bluetooth.chest.fragment.JL_LightFragment;
import com.jieli.bluetooth.chest.fragment.JL_LineInFragment;
import com.jieli.bluetooth.chest.fragment.JL_PhoneMusicFragment;
import com.jieli.bluetooth.chest.fragment.JL_RadioFragment;
import com.jieli.bluetooth.chest.fragment.JL_UsbDiskFragment;
import com.jieli.bluetooth.chest.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

import java.util.List;

/**
 * Launcher: the list of modes and, below it, the current mode's fragment. The device list is the
 * first mode; the box's own modes join the list once it is connected, in the box's order, so list
 * position p is box mode p - 1.
 */
public class JL_MainActivity extends JL_BluetoothBoxActivity {

    private JL_ModeListAdapter mModeListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mModeListAdapter = new JL_ModeListAdapter(this, getSupportFragmentManager());
        // Registered first, as the device list is position 0 before any box mode.
        mModeListAdapter.registerMode(new JL_BtDeviceListFragment());
        // Each box mode is marked to request its attributes when shown.
        mModeListAdapter.registerMode(requestOnShow(new JL_DeviceMusicFragment()));
        mModeListAdapter.registerMode(requestOnShow(new JL_PhoneMusicFragment()));
        mModeListAdapter.registerMode(requestOnShow(new JL_RadioFragment()));
        mModeListAdapter.registerMode(requestOnShow(new JL_LineInFragment()));
        mModeListAdapter.registerMode(requestOnShow(new JL_UsbDiskFragment()));
        mModeListAdapter.registerMode(requestOnShow(new JL_LightFragment()));
        mModeListAdapter.modeChangedListener = new JL_ModeListAdapter.ModeChanged() {
            @Override
            public void onModeChanged(int iCurrentIndex, int iLastIndex) {
                // At once, so the mode's callback sees the play state that the box pushes after a switch.
                // A box may switch modes while another screen is on top, after the state is saved.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.layout_mode_container, mModeListAdapter.getCurrentFragment())
                        .commitNowAllowingStateLoss();
            }
        };
        mApplication.setModeListAdapter(mModeListAdapter);
        mModeListAdapter.active("devlist.app");

        RecyclerView modeList = (RecyclerView) findViewById(R.id.recyclerView_mode);
        modeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        modeList.setAdapter(mModeListAdapter);

        // Paired with the unregister in onDestroy, so a destroyed activity gets no callbacks.
        mJLBluetoothRcsp.registerBluetoothCallback(mMainCallback);

        // Created here and removed in onDestroy, so it lasts only as long as this activity.
        JL_SmallWindowManager.createSmallWindow(getApplicationContext());
        JL_SmallWindowManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the floating button opens the light control screen.
                startActivity(new Intent(JL_MainActivity.this, JL_LightControlActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        mJLBluetoothRcsp.unregisterBluetoothCallback(mMainCallback);
        JL_SmallWindowManager.removeSmallWindow(getApplicationContext());
        super.onDestroy();
    }

    /**
     * A box mode asks for its attributes each time it is shown.
     */
    private static JL_BTBoxModeFragment requestOnShow(JL_BTBoxModeFragment mode) {
        // Set before the fragment is added, which Fragment.setArguments requires.
        Bundle args = new Bundle();
        args.putBoolean("request", true);
        mode.setArguments(args);
        return mode;
    }

    @Override
    public void onDeviceModeChanged(int index) {
        // A mode the list does not hold yet is left alone.
        if (index < mModeListAdapter.getItemCount()) {
            // With three items, only indexes 0 to 2 reach here.
            mModeListAdapter.setCurrentMode(index, false);
        }
    }

    @Override
    public void onDeviceOffline() {
        mModeListAdapter.inactiveAll();
        JL_SmallWindowManager.setDeviceConnected(false);
    }

    private JL_BluetoothRcspCallback mMainCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            // Only a completed connection starts RCSP and asks for the mode names; other states
            // are ignored here.
            if (JL_BluetoothRcsp.CONNECTION_OK == status) {
                startJLBluetoothRcsp();
                // The mode names are common to all modes: asked with the box's first mode.
                mJLBluetoothRcsp.getModeAttributeValue(new int[]{JL_BluetoothRcsp.ATTR_MODE_NAMES}, (byte) 1, null);
            }
        }

        @Override
        public void onDeviceModeListCallback(List<String> modeList) {
            // Box mode i is i + 1 in the box's mode commands and list position i + 1 here.
            for (int i = 0; i < modeList.size(); i++) {
                // e.g. three names become positions 1, 2 and 3.
                mModeListAdapter.active(modeList.get(i), i + 1);
            }
        }
    };
}
