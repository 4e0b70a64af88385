/*
 * Wraps the system BluetoothAdapter to check and change the radio state. It also relays
 * ACTION_STATE_CHANGED broadcasts to registered callbacks through onAdapterStatus. The receiver is
 * registered in the constructor and unregistered in finalize. The BLE flag sent with every status
 * report is a cached value. Only hasBle() or enable() refresh it, so reports made before either
 * call carry false.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

class JL_BluetoothAdapter extends JL_BluetoothBase {
    /**
     * Cached BLE support flag, false until hasBle() or enable() re-reads the package manager
     * feature.
     */
    private boolean mHasBle = false;
    BluetoothAdapter mBluetoothAdapter;
    private JL_BluetoothAdapterReceiver mBluetoothAdapterReceiver;

    JL_BluetoothAdapter(Context context) {
        super(context);
        // getDefaultAdapter returns null on devices without Bluetooth. enable(), disable(),
        // isEnabled() and getRemoteDevice() check for this, but the other methods do not.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReceiver();
    }

    protected void finalize() throws Throwable {
        unregisterReceiver();
        super.finalize();
    }

    /**
     * The null check makes registration happen once. A second call would otherwise register a
     * second receiver and double every status report. Always returns 0.
     */
    private int registerReceiver() {
        if (mBluetoothAdapterReceiver == null) {
            mBluetoothAdapterReceiver = new JL_BluetoothAdapterReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(mBluetoothAdapterReceiver, intentFilter);
        }
        return 0;
    }
    /**
     * The receiver is dropped after unregistering so that a later registerReceiver call can
     * register it again.
     */
    private int unregisterReceiver() {
        if (mBluetoothAdapterReceiver != null) {
            mContext.unregisterReceiver(mBluetoothAdapterReceiver);
            mBluetoothAdapterReceiver = null;
        }
        return 0;
    }

    public boolean hasBle() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mHasBle = false;
        } else {
            mHasBle = true;
        }
        return mHasBle;
    }

    private class JL_BluetoothAdapterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The adapter's current state is read instead of the broadcast extras.
                // Intermediate states such as turning on or turning off match neither branch and
                // are not reported.
                if (BluetoothAdapter.STATE_OFF == mBluetoothAdapter.getState()) {
                    onAdapterStatus(false, mHasBle);
                } else if (BluetoothAdapter.STATE_ON == mBluetoothAdapter.getState()) {
                    onAdapterStatus(true, mHasBle);
                }
            }
        }

    }

    /** 开启蓝牙 -->需要等待系统开启完毕再发起其他蓝牙指令 */
    public boolean enable() {
        // Callbacks are told the adapter is off even when the cause is a missing context or
        // adapter.
        if (mContext == null || mBluetoothAdapter == null) {
            onAdapterStatus(false, mHasBle);
            return  false;
        }
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mHasBle = false;
        } else {
            mHasBle = true;
        }
        // Already on: callbacks get an immediate true report, because no state-change broadcast
        // will follow.
        if(mBluetoothAdapter.isEnabled()) {  // 蓝牙已打开。。。。
            onAdapterStatus(true, mHasBle);
            return  true;
        }
        // A true result only means the request was accepted. The ON report reaches callbacks later
        // through the state-change receiver.
        if(!mBluetoothAdapter.enable()) {  // 执行打开蓝牙。。。。
            onAdapterStatus(false, mHasBle);
            return  false;
        }
        return  true;
    }
    /** close BT */
    public int disable() {
        // Returns 0 when the adapter is already off or the disable request was accepted, and 1
        // when the adapter refused it.
        if (isEnabled()) {
            if (!mBluetoothAdapter.disable())
                return 1;
        }
        return 0;
    }
    /** 判断是否开启手机蓝牙 */
    public boolean isEnabled() {
        if (mContext == null || mBluetoothAdapter == null) {
            return  false;
        }
        return mBluetoothAdapter.isEnabled();
    }

    /** 根据Mac地址获取device */
    public BluetoothDevice getRemoteDevice(String address) {
        return mBluetoothAdapter == null ? null : mBluetoothAdapter.getRemoteDevice(address);
    }
    /** BT Mac address Exchange  */
    public String exchangeBluetoothAddress(String address){
        // Reverses the order of colon-separated groups. For example, "AA:BB:CC" gives temp of
        // length 3. At i=3 it appends "CC:", at i=2 "BB:", and at i=1 "AA" before breaking, giving
        // "CC:BB:AA". An empty string splits to one empty element and returns "".
        String str = "";
        String[] temp = address.split(":");

        for (int i = temp.length; i >0; i--) {
            str += temp[i-1];
            // Breaking before the separator keeps a trailing colon off the result.
            if (i==1) {
                break;
            }
            str +=':';
        }

        return str;
    }

}
