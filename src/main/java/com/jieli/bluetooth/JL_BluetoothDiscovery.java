/*
 * Runs classic discovery and BLE scans on the Bluetooth adapter and reports both through
 * onDiscoveryStatus and onDiscovery. mIsBreScanning is set when a classic request is accepted and
 * kept in step by the discovery started and finished broadcasts. mIsBleScanning is driven by
 * startBLEScan and stopBLEScan, and by a delayed runnable on mHandler that ends the scan after a
 * timeout. Starting a BLE scan stops a classic one. Only BLE results are stored in
 * mDiscoveredDevices, while classic results are only reported. The paired-device queries read the
 * adapter's bonded set on each call.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/* package */ class JL_BluetoothDiscovery extends JL_BluetoothAdapter {
    private static final String TAG = JL_BluetoothDiscovery.class.getSimpleName();

    /**
     * Used when startBLEScan gets a timeout of zero or less, which includes the no-argument
     * overload.
     */
    private final static long DISCOVERY_TIMEOUT = 8000; // 8秒后停止扫描
    private boolean mIsBleScanning = false;
    private boolean mIsBreScanning = false;
    /**
     * Scratch list that each paired-device query refills; callers only ever get copies of it.
     */
    private List<BluetoothDevice> mPairedDevices = new ArrayList<BluetoothDevice>();
    /**
     * Devices seen by the BLE scan since the last successful startBLEScan, one entry per device.
     */
    private List<BluetoothDevice> mDiscoveredDevices = new ArrayList<BluetoothDevice>();
    private JL_BluetoothDiscoveryReceiver mBluetoothDiscoveryReceiver;
    /**
     * The last timeout runnable posted, kept so the next startBLEScan can remove it.
     */
    private Runnable mBleScanTimeout;

    /**
     * @param context 上下文
     */
    /* package */ JL_BluetoothDiscovery(Context context) {
        super(context);

        registerReceiver();
    }

    /**
     * 销毁处理事件
     *
     * @throws Throwable 处理的异常
     */
    @Override
    protected void finalize() throws Throwable {
        unregisterReceiver();
        super.finalize();
    }

    public int startBREScan() {
        int nCode = 0;

        // mIsBreScanning is set once the request is accepted, and again by the DISCOVERY_STARTED
        // broadcast.
        if (mIsBreScanning) {
            nCode = 106;
        } else {
            // Discovery already running, for example started by another caller, is cancelled first
            // so that startDiscovery begins a new one.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            boolean bRet = mBluetoothAdapter.startDiscovery();
            nCode = bRet ? 0 : 1;
            mIsBreScanning = bRet;
        }

        return nCode;
    }

    public int stopBREScan() {
        int nCode = 0;
        // When no classic scan is known to run, 0 is returned without calling the adapter. The
        // flag is not cleared here; ACTION_DISCOVERY_FINISHED clears it once the adapter stops.
        if (mIsBreScanning) {
            boolean bRet = mBluetoothAdapter.cancelDiscovery();
            nCode = bRet ? 0 : 1;
        }
        return nCode;
    }

    // 注册广播
    private int registerReceiver() {

        if (null == mBluetoothDiscoveryReceiver) {
            mBluetoothDiscoveryReceiver = new JL_BluetoothDiscoveryReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            mContext.registerReceiver(mBluetoothDiscoveryReceiver, intentFilter);
        }

        return 0;
    }

    // 注销广播
    private int unregisterReceiver() {
        if (null != mBluetoothDiscoveryReceiver) {
            mContext.unregisterReceiver(mBluetoothDiscoveryReceiver);
            mBluetoothDiscoveryReceiver = null;
        }

        return 0;
    }

    //============================================================================================

    public int startBLEScan()
    {
        return startBLEScan(0);
    }

    public int startBLEScan(long timeout)
    {
        int nCode = 0;
        boolean bRet;

        // do/while(false) lets each failed check break out with its code to the single return.
        do {
            if (!isEnabled()) {
                nCode = 105;
                break;
            }

            if (mIsBleScanning) {
                nCode = 106;
                break;
            }

            if (mIsBreScanning) {
                // A running classic scan is stopped before the BLE scan starts; its result code is
                // ignored.
                stopBREScan();
            }

            if (timeout <= 0) {
                // Example: startBLEScan() passes 0, which becomes 8000 ms here.
                timeout = DISCOVERY_TIMEOUT;

            }
            // 超时后停止扫描
            // A timer left by an earlier scan (stopped, or failed to start) is removed, so it
            // cannot stop this one.
            mHandler.removeCallbacks(mBleScanTimeout);
            bRet = mHandler.postDelayed(mBleScanTimeout = new Runnable() {
                @Override public void run() {
                    // The flag check makes the timer do nothing when stopBLEScan has already ended
                    // this scan, so the stop status is not reported twice.
                    if (mIsBleScanning) {
                        mBluetoothAdapter.stopLeScan(leScanCallback);
                        mIsBleScanning = false;
                        onDiscoveryStatus(true, false);
                    }
                }
            }, timeout);
            if (bRet) {
                // The start status is reported before startLeScan. If the adapter refuses, a
                // matching stop status follows, and the posted timer later finds mIsBleScanning
                // false and does nothing.
                onDiscoveryStatus(true, true);
                bRet = mBluetoothAdapter.startLeScan(leScanCallback);
                if (!bRet) {
                    onDiscoveryStatus(true, false);
                }
            }
            if (!bRet) {
                nCode = 1;
                break;
            }

            // The device list is reset and the flag set only after the scan has started, so a
            // failed start leaves earlier results and state as they were.
            mDiscoveredDevices.clear();
            mIsBleScanning = true;

        } while (false);

        return nCode;
    }

    public int stopBLEScan() {

        // Only a running BLE scan is stopped and reported. The timeout runnable stays posted but
        // finds the flag false.
        if (mIsBleScanning) {
            mIsBleScanning = false;
            mBluetoothAdapter.stopLeScan(leScanCallback);
            onDiscoveryStatus(true, false);
        }

        return 0;
    }

    public boolean isBleScanning() {
        return mIsBleScanning;
    }

    public boolean isBreScanning() {
        return mIsBreScanning;
    }

    public boolean isScanning() {
        return mIsBreScanning || mIsBleScanning;
    }


    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A device can be reported many times during a scan. The list keeps one entry per
            // device by equals, while onDiscovery is still called for every report.
            if (!mDiscoveredDevices.contains(device)) {
                mDiscoveredDevices.add(device);
            }
            onDiscovery(device, scanRecord);
        }
    };

    public List<BluetoothDevice> getPairedDevices() {
        // A copy, so a later call does not change a list returned earlier.
        mPairedDevices.clear();
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            mPairedDevices.add(device);
        }
        return new ArrayList<BluetoothDevice>(mPairedDevices);
    }

    public List<BluetoothDevice> getPairedBLEDevices() {
        mPairedDevices.clear();
        int type;
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            type = device.getType();
            // Dual-mode devices count as BLE too; classic-only and unknown-type bonded devices are
            // left out.
            if (type == BluetoothDevice.DEVICE_TYPE_DUAL || type == BluetoothDevice.DEVICE_TYPE_LE) {
                mPairedDevices.add(device);
            }
        }

        return new ArrayList<BluetoothDevice>(mPairedDevices);
    }

    public List<BluetoothDevice> getDiscoveredDevices() {
        // A copy, so later scan results do not change a list already handed out.
        return new ArrayList<BluetoothDevice>(mDiscoveredDevices);
    }

    private class JL_BluetoothDiscoveryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Also set when discovery is started outside this class, so startBREScan then
                // returns 106.
                mIsBreScanning = true;
                onDiscoveryStatus(false, true);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mIsBreScanning = false;
                onDiscoveryStatus(false, false);
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // LE-only devices found by classic discovery are skipped. The others are reported
                // with a null scan record and are not added to mDiscoveredDevices.
                if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    onDiscovery(device, null);
                }
            }
        }
    }
}
