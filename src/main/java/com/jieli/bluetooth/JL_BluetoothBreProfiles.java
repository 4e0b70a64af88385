/*
 * Manages classic Bluetooth HFP and A2DP links on top of the BLE connection layer it extends. The
 * constructor asks the adapter for the headset and A2DP profile proxies. These arrive later
 * through mBTServiceListener, which stores them in two fields; until a proxy is bound, connect and
 * disconnect calls for that profile return 102. Connects and disconnects call the proxies' connect
 * and disconnect methods by reflection and return an int code in which 0 means the request was
 * accepted. A registered receiver forwards connection-state and ACTION_UUID broadcasts to
 * onHfpStatus, onA2dpStatus and onDeviceUuidsDiscovery. The combined methods pick a profile from
 * the UUIDs the device reports, and startServicesDiscovery refreshes those UUIDs.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/* package */ class JL_BluetoothBreProfiles extends JL_BluetoothBleConnect {
    private static final String TAG = JL_BluetoothBreProfiles.class.getSimpleName();

    /**
     * deviceHasHfp and deviceHasA2dp compare these as strings; UUID.toString always prints
     * lowercase hex, so the uppercase letters written here still match.
     */
    UUID UUID_HFP = UUID.fromString("0000111e-0000-1000-8000-00805F9B34FB");
    UUID UUID_A2DP = UUID.fromString("0000110b-0000-1000-8000-00805F9B34FB");

    /**
     * Set and cleared only by mBTServiceListener; each stays null until its asynchronous
     * getProfileProxy request completes.
     */
    private BluetoothA2dp mBluetoothA2dp;
    private BluetoothHeadset mBluetoothHfp;
    /**
     * Non-null exactly while the receiver is registered with mContext, which lets registerReceiver
     * and unregisterReceiver each skip a repeated call.
     */
    private JL_BluetoothHandFreeReceiver mBluetoothHandFreeReceiver = null;

    /**
     * @param context 上下文
     */
    /* package */ JL_BluetoothBreProfiles(Context context) {
        super(context);
        boolean ret;
        // getProfileProxy only starts binding: true means the request was sent, and the proxy
        // arrives later in onServiceConnected. mBTServiceListener is already set at this point
        // because field initializers run right after super(context) returns.
        ret = mBluetoothAdapter.getProfileProxy(mContext, mBTServiceListener, BluetoothProfile.A2DP);
        if (!ret) {
            log(TAG, "JL_BluetoothBreProfiles: ");
        }

        ret = mBluetoothAdapter.getProfileProxy(mContext, mBTServiceListener, BluetoothProfile.HEADSET);
        if (!ret) {
            log(TAG, "JL_BluetoothBreProfiles: ");
        }

        // The connect and disconnect methods only report whether a request was accepted, so the
        // real outcome reaches onHfpStatus and onA2dpStatus only through this receiver.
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

    /**
     * @return 获取通过蓝牙配置文件连接的设备列表
     */
    public List<BluetoothDevice> getDevicesConnectedByBreProfile()
    {
        // A device connected over both profiles is listed once.
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        // Stays null when the HFP proxy is not bound, so an unbound profile adds nothing; with
        // neither proxy bound the result is an empty list.
        List<BluetoothDevice> connectedDevices = null;

        if (null != mBluetoothHfp) {
            connectedDevices = mBluetoothHfp.getConnectedDevices();
        }
        if (null != connectedDevices) {
            devices.addAll(connectedDevices);
        }
        connectedDevices = null;
        if (null != mBluetoothA2dp) {
            connectedDevices = mBluetoothA2dp.getConnectedDevices();
        }
        if (null != connectedDevices) {
            for (BluetoothDevice device : connectedDevices) {
                // contains relies on BluetoothDevice.equals, which compares hardware addresses.
                if (!devices.contains(device)) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * 判断设备是否有hfp特征码
     * @param device 蓝牙设备
     * @return 是否有hfp特征码 true 有 false 无
     */
    public boolean deviceHasHfp(BluetoothDevice device) {
        // Reads the UUIDs cached from the device's last service discovery; a null device or a null
        // UUID array counts as no HFP. startServicesDiscovery refreshes the cache.
        boolean hasUUID = false;

        if (null != device) {
            ParcelUuid[] uuids = device.getUuids();
            if (null != uuids) {
                for (ParcelUuid uuid : uuids) {
                    if (uuid.toString().equals(UUID_HFP.toString())) {
                        hasUUID = true;
                        break;
                    }
                }
            }
        }

        return hasUUID;
    }

    /**
     * 判断设备是否有a2dp特征码
     * @param device 蓝牙设备
     * @return 是否有a2dp特征码 true 有 false 无
     */
    public boolean deviceHasA2dp(BluetoothDevice device) {
        // Same cached-UUID check as deviceHasHfp, against UUID_A2DP; a null device or UUID array
        // gives false.
        boolean hasUUID = false;

        if (null != device) {
            ParcelUuid[] uuids = device.getUuids();
            if (null != uuids) {
                for (ParcelUuid uuid : uuids) {
                    if (uuid.toString().equals(UUID_A2DP.toString())) {
                        hasUUID = true;
                        break;
                    }
                }
            }
        }

        return hasUUID;
    }

    /**
     * 通过蓝牙配置文件连接设备
     * @param device 蓝牙设备
     * @return 连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int connectByBreProfiles(BluetoothDevice device)
    {
        // 101 remains only for a null device or one listing neither profile. Example: if HFP is
        // listed and connectByHfp returns 1, and A2DP is listed and connectByA2dp returns 0, the
        // result is 0. If HFP returns 0, A2DP is never tried.
        int nCode = 101;

        if (null != device) {
            if (deviceHasHfp(device)) {
                nCode = connectByHfp(device);
                if (nCode == 0) {
                    return nCode;
                }
            }
            if (deviceHasA2dp(device)) {
                nCode = connectByA2dp(device);
            } else if (!deviceHasHfp(device)) {
                // A device with HFP but no A2DP keeps its HFP failure code.
                nCode = 101;
            }
        }
        return nCode;
    }

    /**
     * 通过蓝牙配置文件连接设备
     * @param address 蓝牙地址
     * @return 连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int connectByBreProfiles(String address)
    {
        // Only one profile is tried here: HFP when its UUID is listed, otherwise A2DP. A failed
        // HFP attempt returns its own code without trying A2DP. A null address, a null device from
        // getRemoteDevice, or a device listing neither UUID gives 101.
        int nCode = 101;

        if (null != address) {
            BluetoothDevice device = getRemoteDevice(address);
            if (null != device) {
                if (deviceHasHfp(device)) {
                    nCode = connectByHfp(device);
                } else if (deviceHasA2dp(device)) {
                    nCode = connectByA2dp(device);
                }
            }
        }
        return nCode;
    }

    /**
     * 通过蓝牙配置文件断开连接设备
     * @param device 蓝牙设备
     * @return 断开连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int disconnectFromBreProfiles(BluetoothDevice device)
    {
        // 101 remains for a null device or one listing neither UUID; otherwise the HFP result is
        // merged with the A2DP result below.
        int nCode = 101;
        if (null != device) {
            if (deviceHasHfp(device)) {
                nCode = disconnectFromHfp(device);
            }
            if (deviceHasA2dp(device)) {
                // A profile with no link (113) leaves the other's result; a failure is kept.
                int a2dpCode = disconnectFromA2dp(device);
                // Examples: HFP 0 and A2DP 113 keeps 0; HFP 113 and A2DP 0 gives 0; HFP 0 and A2DP
                // 1 gives 1; HFP 1 and A2DP 0 keeps 1.
                if (nCode == 101 || nCode == 113 || (a2dpCode != 0 && a2dpCode != 113)) {
                    nCode = a2dpCode;
                }
            }
        }
        return nCode;
    }

    /**
     * 通过蓝牙配置文件断开设备连接设备
     * @param address 蓝牙地址
     * @return 连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int disconnectFromBreProfiles(String address)
    {
        int nCode = 101;
        BluetoothDevice device = getRemoteDevice(address);
        // Only a null device short-circuits with 101; otherwise the device overload merges both
        // profiles' results.
        if (null == device) {
            return nCode;
        }

        return disconnectFromBreProfiles(device);
    }

    /**
     * 判断是否通过蓝牙配置文件连接设备
     * @param device 蓝牙设备
     * @return 是否连接 true 已连接 false 未连接
     */
    public boolean isConnectedByBreProfile(@NonNull BluetoothDevice device) {
        boolean isConnected = false;
        List<BluetoothDevice> connectedDevices;

        // Both profiles count; a proxy that has not connected yet adds no device.
        connectedDevices = getDevicesConnectedByBreProfile();
        if (null != connectedDevices) {
            for(BluetoothDevice item: connectedDevices)
            {
                // Matching is by address string, so a different BluetoothDevice object for the
                // same address still counts.
                if (item.getAddress().equals(device.getAddress())) {
                    isConnected = true;
                    break;
                }
            }
        }
        return isConnected;
    }

    /**
     * 通过蓝牙配置文件中的遗留配置文件hfp连接设备
     * @param device 蓝牙设备
     * @return 连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int connectByHfp(@NonNull BluetoothDevice device) {
        int nCode = 0;

        // The && short-circuits, so isConnectedByHfp, which reads mBluetoothHfp directly, runs
        // here only when the proxy is bound.
        log(TAG, "connectByHfp  ------------" + (null != mBluetoothHfp && isConnectedByHfp(device)));
        if (null == mBluetoothHfp) {
            nCode = 102;
        } else {
            if (isConnectedByHfp(device)) {
                nCode = 0;
                // An already connected device produces no state-change broadcast, so the
                // STATE_CONNECTED callback is fired directly, giving the caller the notification
                // it would get after a real connect.
                onHfpStatus(device, BluetoothProfile.STATE_CONNECTED);
            } else {
                boolean isSuc = false;
                // connect is looked up by reflection on the proxy's run-time class. A failed
                // lookup or invoke, or a false return, gives 1. True only means the request was
                // accepted; the outcome arrives later as a headset connection broadcast.
                Class<?> hfpClass = mBluetoothHfp.getClass();
                try {
                    Method m = hfpClass.getMethod("connect",
                            BluetoothDevice.class);
                    isSuc = (boolean) m.invoke(mBluetoothHfp, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isSuc) {
                    nCode = 0;
                } else {
                    nCode = 1;
                }
            }
        }

        return nCode;
    }

    /**
     * 通过蓝牙配置文件中的遗留配置文件hfp连接设备
     * @param address 蓝牙地址
     * @return 连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int connectByHfp(@NonNull String address) {
        int nCode;

        // A null result from getRemoteDevice gives 101 without touching the proxy.
        BluetoothDevice device = getRemoteDevice(address);
        if (null == device) {
            nCode = 101;
        } else {
            nCode = connectByHfp(device);
        }
        return nCode;
    }

    /**
     * 通过蓝牙配置文件中的遗留配置文件hfp断开连接设备
     * @param device 蓝牙设备
     * @return 断开连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int disconnectFromHfp(@NonNull BluetoothDevice device) {

        int nCode = 0;
        if (null == mBluetoothHfp) {
            nCode = 102;
        } else {
            // 113 for a device that is not in the proxy's connected list, so no request is sent;
            // disconnectFromBreProfiles treats this code as neutral when merging.
            if (!isConnectedByHfp(device)) {
                nCode = 113;
            } else {
                boolean isSuc = false;
                try {
                    // Here the method is looked up on BluetoothHeadset itself, not on the proxy's
                    // run-time class. Failures and a false return give 1, and the final state
                    // arrives through the connection broadcast.
                    Method m = BluetoothHeadset.class.getMethod("disconnect",
                            BluetoothDevice.class);
                    isSuc = (boolean) m.invoke(mBluetoothHfp, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isSuc) {
                    nCode = 0;
                } else {
                    nCode = 1;
                }
            }
        }

        return nCode;
    }

    /**
     * 通过蓝牙配置文件中的遗留配置文件hfp断开连接设备
     * @param address 蓝牙地址
     * @return 连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int disconnectFromHfp(@NonNull String address) {
        BluetoothDevice device = getRemoteDevice(address);
        if (null != device) {
            return disconnectFromHfp(device);
        }
        return 101;
    }

    /**
     * 判断通过蓝牙配置文件中的遗留配置文件hfp是否连接设备
     * @param device 蓝牙设备
     * @return 连接状态 true 已连接 false 未连接
     */
    public boolean isConnectedByHfp(@NonNull BluetoothDevice device) {

        boolean isConnected = false;
        List<BluetoothDevice> connectedDevices;

        // Requires a bound HFP proxy, since mBluetoothHfp is read without a check; connectByHfp
        // and disconnectFromHfp check it before calling.
        connectedDevices = mBluetoothHfp.getConnectedDevices();
        if (null != connectedDevices) {
            for(BluetoothDevice item: connectedDevices)
            {
                if (item.getAddress().equals(device.getAddress())) {
                    isConnected = true;
                    break;
                }
            }
        }
        return isConnected;
    }

    /**
     * 通过蓝牙配置文件中的遗留配置文件a2dp连接设备
     * @param device 蓝牙设备
     * @return 连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int connectByA2dp(@NonNull BluetoothDevice device) {
        int nCode = 0;

        if (null == mBluetoothA2dp) {
            nCode = 102;
        } else {
            if (isConnectedByA2dp(device)) {
                nCode = 0;
                // An already connected device sends no A2DP state broadcast, so STATE_CONNECTED is
                // reported here directly.
                onA2dpStatus(device, BluetoothProfile.STATE_CONNECTED);
            } else {
                boolean isSuc = false;
                // Same reflective connect as for HFP: any exception or a false return gives 1, and
                // true only means the request was accepted.
                Class<?> a2dpClass = mBluetoothA2dp.getClass();
                try {
                    Method m = a2dpClass.getMethod("connect",
                            BluetoothDevice.class);
                    isSuc = (boolean) m.invoke(mBluetoothA2dp, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isSuc) {
                    nCode = 0;
                } else {
                    nCode = 1;
                }
            }
        }

        return nCode;
    }

    /**
     * 通过蓝牙配置文件中的遗留配置文件a2dp连接设备
     * @param address 蓝牙地址
     * @return 连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int connectByA2dp(@NonNull String address) {
        int nCode;
        BluetoothDevice device = getRemoteDevice(address);
        if (null == device) {
            nCode = 101;
        } else {
            nCode = connectByA2dp(device);
        }

        return nCode;
    }

    /**
     * 通过蓝牙配置文件中的遗留配置文件a2dp断开连接设备
     * @param device 蓝牙设备
     * @return 连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int disconnectFromA2dp(@NonNull BluetoothDevice device) {

        int nCode = 0;
        if (null == mBluetoothA2dp) {
            nCode = 102;
        } else {
            // 113 for a device not in the A2DP connected list; no disconnect request is sent.
            if (!isConnectedByA2dp(device)) {
                nCode = 113;
            } else {
                boolean isSuc = false;
                try {
                    // Looked up on BluetoothA2dp itself; failures give 1, and the final state
                    // comes through the A2DP connection broadcast.
                    Method m = BluetoothA2dp.class.getMethod("disconnect",
                            BluetoothDevice.class);
                    isSuc = (boolean) m.invoke(mBluetoothA2dp, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isSuc) {
                    nCode = 0;
                } else {
                    nCode = 1;
                }
            }
        }

        return nCode;
    }

    /**
     * 通过蓝牙配置文件中的遗留配置文件a2dp断开连接设备
     * @param address 蓝牙地址
     * @return 连接结果 0 正常返回
     *          错误码 JL_ErrorCode
     */
    public int disconnectFromA2dp(@NonNull String address) {
        BluetoothDevice device = getRemoteDevice(address);
        if (null != device) {
            return disconnectFromA2dp(device);
        }
        return 101;
    }

    /**
     * 判断通过蓝牙配置文件中的遗留配置文件a2dp是否连接设备
     * @param device 蓝牙设备
     * @return 是否连接 true 已连接 false 未连接
     */
    public boolean isConnectedByA2dp(@NonNull BluetoothDevice device) {

        boolean isConnected = false;
        List<BluetoothDevice> connectedDevices;

        // Requires a bound A2DP proxy, since mBluetoothA2dp is read without a check; the A2DP
        // connect and disconnect methods check it first.
        connectedDevices = mBluetoothA2dp.getConnectedDevices();
        if (null != connectedDevices) {
            for(BluetoothDevice item: connectedDevices)
            {
                if (item.getAddress().equals(device.getAddress())) {
                    isConnected = true;
                    break;
                }
            }
        }

        return isConnected;
    }

    // 注册广播
    private int registerReceiver() {
        // The null check turns a second call into a no-op, so the same receiver is not registered
        // twice.
        if (null == mBluetoothHandFreeReceiver) {
            mBluetoothHandFreeReceiver = new JL_BluetoothHandFreeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_UUID);
            intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            mContext.registerReceiver(mBluetoothHandFreeReceiver, intentFilter);
        }
        return 0;
    }

    // 注销广播
    private int unregisterReceiver() {
        if (null != mBluetoothHandFreeReceiver) {
            // Clearing the field after unregistering lets a later registerReceiver register again.
            mContext.unregisterReceiver(mBluetoothHandFreeReceiver);
            mBluetoothHandFreeReceiver = null;
        }
        return 0;
    }

    //============================================================================================

    private class JL_BluetoothHandFreeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int state;
            String action = intent.getAction();
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
                    BluetoothDevice.ACTION_UUID.equals(action)
                    ) {
                // All three handled actions carry the device in EXTRA_DEVICE.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    try {
                        // A missing EXTRA_STATE gives -1, which is passed on as is. An exception
                        // from the callback is printed and does not leave onReceive.
                        state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        onHfpStatus(device, state);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    try {
                        state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        onA2dpStatus(device, state);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (BluetoothDevice.ACTION_UUID.equals(action)) {
                    Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                    if (null == uuidExtra) {
                        // A broadcast without EXTRA_UUID still reaches the callback, with null for
                        // the UUIDs.
                        onDeviceUuidsDiscovery(device, null);
                        log(TAG, "onReceive: ACTION_UUID no uuids");
                    } else {
                        ParcelUuid[] uuids = new ParcelUuid[uuidExtra.length];
                        for (int i = 0; i < uuidExtra.length; i++) {
                            // Each Parcelable is rebuilt as a ParcelUuid from its string form,
                            // giving the typed array the callback takes.
                            uuids[i] = ParcelUuid.fromString(uuidExtra[i].toString());
                            log(TAG, "onReceive: ACTION_UUID " + uuids[i].toString());
                        }
                        onDeviceUuidsDiscovery(device, uuids);
                        log(TAG, "onReceive: ACTION_UUID " + uuids.toString());
                    }
                }
            }
        }
    }

    /**
     * A2DP / HEADSET 配置文件服务监听器
     */
    private BluetoothProfile.ServiceListener mBTServiceListener = new BluetoothProfile.ServiceListener() {

        //BluetoothProfile.A2DP = 2
        //BluetoothProfile.HEADSET = 1
        //当配置文件服务连接的时候，调用 onServiceConnected 回调函数
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            log(TAG, "------------onServiceConnected--------profile=" + profile);
            // Both getProfileProxy requests share this listener, so the profile id decides which
            // field receives the cast proxy.
            if (BluetoothProfile.A2DP == profile) {
                mBluetoothA2dp = (BluetoothA2dp) proxy;
            } else if (BluetoothProfile.HEADSET == profile) {
                mBluetoothHfp = (BluetoothHeadset) proxy;
            }
        }

        //当配置文件服务断开的时候，调用 onServiceDisconnected 回调函数
        @Override
        public void onServiceDisconnected(int profile) {
            log(TAG, "------------onServiceDisconnected--------");
            if (BluetoothProfile.A2DP == profile) {
                // With the field null again, connect and disconnect calls for that profile return
                // 102 until onServiceConnected sets it once more.
                mBluetoothA2dp = null;
            } else if (BluetoothProfile.HEADSET == profile) {
                mBluetoothHfp = null;
            }
        }
    };

    /**
     * 获取服务
     */
    public int startServicesDiscovery(BluetoothDevice device) {
        int nCode = 0;
        if (null == device){
            nCode = 101;
        }else {
            boolean bRet
                    = device.fetchUuidsWithSdp();
            nCode = bRet ? 0 : 1;
        }
        return nCode;
    }
}
