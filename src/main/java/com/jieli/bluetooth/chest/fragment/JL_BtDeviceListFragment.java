/*
 * Lists nearby and connected Bluetooth devices and connects to the one the user taps. The refresh
 * button and the adapter-enabled callback start or stop scanning, while discovery callbacks fill
 * the list adapter and toggle the progress bar. A tap either offers to drop the current
 * connection, then connects to the tapped device if it differs, or connects straight away, pairing
 * an unpaired classic device first. Connection callbacks mark devices in the list and schedule
 * reconnects through mHandler, using the shared retry counter and the last-connected time.
 */
package com.jieli.bluetooth.chest.fragment;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.adapter.JL_BtDeviceListAdapter;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

public class JL_BtDeviceListFragment extends JL_BTBoxModeFragment {
    private static final String TAG = JL_BtDeviceListFragment.class.getSimpleName();

    /**
     * The device of the latest connect attempt; onBondStatus compares against it to connect once
     * bonding completes.
     */
    private BluetoothDevice mCurrentDevice;
    /**
     * Read from the library when a row is tapped and used by the disconnect dialog.
     */
    private BluetoothDevice mConnectedDevice;
    private JL_BtDeviceListAdapter mDeviceListAdapter;
    private ProgressBar mProgressBar;
    /**
     * Bound to the looper of the thread that builds the fragment; every reconnect is posted here,
     * and onDestroy drops any still pending.
     */
    private Handler mHandler = new Handler();
    /**
     * 0 means no connection has been seen yet; the disconnect case in onConnection depends on
     * this.
     */
    private long mLastConnectedTime;

    @Override
    public String getInternalName() {
        return "devlist.app";
    }

    @Override
     public int getModeNameId() {
        return R.string.device_list2;
    }

    @Override
     public int getModeImageId() {
        return R.drawable.btn_mode_device_list;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_device_list_selected;
    }

    @Override
    public int setModeIndex(int modeIndex) {
        // The argument is ignored and 0 is always returned.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so callbacks arrive for the
        // fragment's whole lifetime.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called for the base class's optional mode attribute request; its return value is not
        // used.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_bt_device_list, container, false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.INVISIBLE);
        ImageButton refreshButton = (ImageButton) rootView.findViewById(R.id.imageButton_bluetoothDeviceSearch);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDeviceDiscovery();
            }
        });

        ListView deviceListView = (ListView) rootView.findViewById(R.id.listView_deviceList);
        mDeviceListAdapter = new JL_BtDeviceListAdapter(getActivity());
        deviceListView.setAdapter(mDeviceListAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                deviceItemClick(view, position);
            }
        });
        // Scanning starts as soon as the view is built.
        startDeviceDiscovery();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mJLBluetoothRcsp.stopScan();
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    /**
     * Acts as a toggle: when Bluetooth is off it only enables it, and onAdapterStatus starts the
     * scan once it is on; when not scanning it rebuilds the list and starts a scan; when already
     * scanning it stops the scan.
     */
    private void startDeviceDiscovery() {
        if (!mJLBluetoothRcsp.isEnabled()) {
            mJLBluetoothRcsp.enable();
        } else if (!mJLBluetoothRcsp.isScanning()) {
            mDeviceListAdapter.clear();
            // Only with the SCAN_TYPE_BRE scan type are the devices from
            // getDevicesConnectedByBreProfile listed first.
            if (JL_BluetoothRcsp.SCAN_TYPE_BRE == mJLBluetoothRcsp.getScanType()) {
                mDeviceListAdapter.add(mJLBluetoothRcsp.getDevicesConnectedByBreProfile());
            }
            // The library's connected device is listed and marked connected, so it shows before
            // any discovery result.
            BluetoothDevice device = mJLBluetoothRcsp.getConnectedDevice();
            if (device != null) {
                mDeviceListAdapter.add(device);
                mDeviceListAdapter.setConnectedDevice(device, true);
            }
            mJLBluetoothRcsp.startScan();
        } else {
            mJLBluetoothRcsp.stopScan();
        }
    }

    private void deviceItemClick(View view, int position) {
        // getDevice may return null, in which case the tap is ignored.
        BluetoothDevice clickedDevice = mDeviceListAdapter.getDevice(position);
        if (clickedDevice != null) {
            connectToDevice(view, clickedDevice);
        }
    }

    private void connectToDevice(View view, final BluetoothDevice device) {

        // The field is refreshed on every tap so the dialog below acts on the device connected at
        // that moment.
        mConnectedDevice = mJLBluetoothRcsp.getConnectedDevice();
        if (mConnectedDevice != null) {
            JL_MessageBox.showConfirmation(view, getString(R.string.msg_disconnect_confirmation)
                            + mConnectedDevice.getName(), getString(R.string.button_text_disconnect),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Disconnects and unpairs the connected device; for a BLE device the
                            // address given to unPair is first converted by
                            // exchangeBluetoothAddress. Tapping the connected device itself
                            // therefore only disconnects it.
                            mJLBluetoothRcsp.disconnectFromDevice(mConnectedDevice);
                            String address = mConnectedDevice.getAddress();
                            if (JL_BluetoothRcsp.isBleDevice(mConnectedDevice)) {
                                address = mJLBluetoothRcsp.exchangeBluetoothAddress(address);
                            }
                            mJLBluetoothRcsp.unPair(address);
                            if (!JL_BluetoothRcsp.deviceEquals(mConnectedDevice, device)) {
                                connectToDeviceEx(device);
                            }
                        }
                    }, getString(R.string.button_text_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JL_MessageBox.dismiss();
                        }
                    });
        } else {
            // With nothing connected, a connecting message is shown whose cancel button
            // disconnects the tapped device, and the attempt starts at once.
            JL_MessageBox.showConfirmation(view, getString(R.string.msg_device_is_connecting) + device.getName(),
                    getString(R.string.button_text_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mJLBluetoothRcsp.disconnectFromDevice(device);
                            JL_MessageBox.dismiss();
                        }
                    }, null, null);

            // Only this path resets the retry counter; a connect started from the disconnect
            // dialog keeps the counter's current value.
            count = 0;
            connectToDeviceEx(device);
        }
    }

    private void connectToDeviceEx(BluetoothDevice device) {
        mCurrentDevice = device;
        // Paired or BLE devices are connected directly; an unpaired classic device is paired first
        // and then connected by onBondStatus.
        if (mJLBluetoothRcsp.isPaired(device) || JL_BluetoothRcsp.isBleDevice(device)) {
            mJLBluetoothRcsp.connectToDevice(device);
        } else {
            mJLBluetoothRcsp.pair(device);
        }
    }

    private JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
            super.onAdapterStatus(bEnabled, bHasBle);
            // Once Bluetooth is on, this does what startDeviceDiscovery does when enabled, except
            // that no SCAN_TYPE_BRE profile devices are added.
            if (bEnabled) {
                if (!mJLBluetoothRcsp.isScanning()) {
                    mDeviceListAdapter.clear();
                    mDeviceListAdapter.setConnectedDevice(mJLBluetoothRcsp.getConnectedDevice(), true);
                    mJLBluetoothRcsp.startScan();
                } else {
                    mJLBluetoothRcsp.stopScan();
                }
            }
        }

        @Override
        public void onBondStatus(BluetoothDevice device, int bondStatus) {
            super.onBondStatus(device, bondStatus);
            // Only the device of the last connect attempt is connected, and only when its own bond
            // state reads BOND_BONDED; other bond changes are ignored.
            if (JL_BluetoothRcsp.deviceEquals(device, mCurrentDevice)) {
                if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
                    mJLBluetoothRcsp.connectToDevice(device);
                }
            }
        }

        @Override
        public void onDiscoveryStatus(boolean bBle, boolean bStart) {
            super.onDiscoveryStatus(bBle, bStart);
            if (bStart) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
            super.onDiscovery(device, scanRecord);
            mDeviceListAdapter.addDiscoveredDevice(device);
        }

        @Override
        public void onConnection(final BluetoothDevice device, int status) {
            super.onConnection(device, status);
            switch (status) {
                // The time of a connection feeds the quick-reconnect window of a disconnect.
                case JL_BluetoothRcsp.CONNECTION_OK: {
                    mDeviceListAdapter.setConnectedDevice(device, true);
                    mLastConnectedTime = System.currentTimeMillis();
                }
                break;
                case JL_BluetoothRcsp.CONNECTION_FAILED: {
                    mDeviceListAdapter.setConnectedDevice(device, false);
                    // retry with a growing delay, up to 10 times
                    if (count++ < 10) {
                        // count is compared before it is incremented, so old values 0 to 9 retry:
                        // the first retry waits 50 ms (count 1), the tenth 500 ms (count 10), and
                        // the next failure shows the failure message instead.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mJLBluetoothRcsp.connectToDevice(device);
                            }
                        }, (count) * 50);
                    } else {
                        JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(),
                                R.string.msg_device_connect_failed);
                    }
                }
                break;
                case JL_BluetoothRcsp.CONNECTION_DISCONNECT: {
                    mDeviceListAdapter.setConnectedDevice(device, false);
                    // Reconnects after 100 ms if the link dropped within 3000 ms of the last
                    // connection, or if no connection was seen yet; e.g. a drop 2000 ms after
                    // connecting retries, while a drop after 5000 ms shows the disconnected
                    // message.
                    if ((System.currentTimeMillis() - mLastConnectedTime) < 3000 || 0 == mLastConnectedTime) {
                        // A drop with no prior connection starts the 3000 ms window now, so
                        // repeated drops stop retrying 3 seconds later unless a connection
                        // succeeds in between.
                        if (0 == mLastConnectedTime) {
                            mLastConnectedTime = System.currentTimeMillis();
                        }
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mJLBluetoothRcsp.connectToDevice(device);
                            }
                        }, 100);
                    } else {
                        JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(),
                                R.string.msg_device_disconnected);
                    }
                }
                break;
                case JL_BluetoothRcsp.CONNECTION_CONNECTING: {
                    // A device that is still connecting is marked as not connected while the
                    // connecting message is shown.
                    mDeviceListAdapter.setConnectedDevice(device, false);
                    JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(),
                            getString(R.string.msg_device_is_connecting) + device.getName());
                }
                break;
            }
        }
    };
    /**
     * Retry counter for failed connections, shared by every connect attempt.
     */
    private int count = 0;

    @Override
    public void onPause() {
        super.onPause();
        // The JL_SmallWindowManager flag is true only while this fragment is resumed.
        JL_SmallWindowManager.setInLightFragment(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        JL_SmallWindowManager.setInLightFragment(true);
    }
}
