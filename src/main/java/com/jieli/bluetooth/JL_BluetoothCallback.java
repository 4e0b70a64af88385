package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import java.util.List;

/**
 * Every callback has a logging default, so subclasses override only the events they need.
 */
public abstract class JL_BluetoothCallback {

    private static final String TAG = JL_BluetoothCallback.class.getSimpleName();

    /**
     * Empty, so the default callbacks below log nothing unless a subclass overrides log.
     */
    void log(String TAG, String msg) {
    }
    /**
     * 通知蓝牙开关状态
     *
     * @param bEnabled true 开启 fasle 关闭
     * @param bHasBle  是否支持低功耗蓝牙
     */
    public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
        log(TAG, "onAdapterStatus: " + bEnabled + " has ble: " + bHasBle);
    }

    /**
     * 通知扫描设备的开关状态
     *
     * @param bBle 是否低功耗
     * @param bStart true - 开始扫描 false - 结束扫描
     */
    public void onDiscoveryStatus(boolean bBle, boolean bStart) {

        log(TAG, "onDiscoveryStatus: " + bStart);
    }

    /**
     * 通知获取到经典蓝牙被搜索到的设备结果
     *
     * @param device 设备
     * @param scanRecord 扫描记录
     */
    public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
        // Classic discovery passes null scanRecord, so overrides must not assume it is present.
        log(TAG, "onDiscovery: " + device.toString());
    }

    /**
     * 通知蓝牙的绑定状态
     *
     * @param device 设备
     * @param status 状态{@link BluetoothDevice#BOND_BONDED, #BOND_BONDING, #BOND_NONE}
     */
    public void onBondStatus(BluetoothDevice device, int status) {
        log(TAG, "onBondStatus: " + device.getAddress() + " status: " + status);
    }

    /**
     * 通知字获取的设备的特征码
     *
     * @param device 设备
     * @param uuids  特征码
     */
    public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
        // uuids may be null when the SDP lookup returned none.
        log(TAG, "onDeviceUuidsDiscovery: " + device.getAddress());
    }

    /**
     * 通知低功耗蓝牙的连接状态
     *
     * @param device 设备
     * @param status 状态{@link BluetoothProfile#STATE_CONNECTING, #STATE_CONNECTED, #STATE_DISCONNECTING, #STATE_DISCONNECTED}
     */
    public void onBleConnection(BluetoothDevice device, int status) {
        log(TAG, "onBleConnection: " + device.getAddress() + " status: " + status);
    }

    /**
     * 通知经典蓝牙hfp(Hand Free)连接状态
     *
     * @param device 设备
     * @param status 状态{@link BluetoothProfile#STATE_CONNECTING, #STATE_CONNECTED, #STATE_DISCONNECTING, #STATE_DISCONNECTED}
     */
    public void onHfpStatus(BluetoothDevice device, int status) {
        log(TAG, "onHfpStatus: " + device.getAddress() + " status: " + status);
    }

    /**
     * 通知经典蓝牙a2dp状态
     *
     * @param device 设备
     * @param status 状态{@link BluetoothProfile#STATE_CONNECTING, #STATE_CONNECTED, #STATE_DISCONNECTING, #STATE_DISCONNECTED}
     */
    public void onA2dpStatus(BluetoothDevice device, int status) {
        log(TAG, "onA2dpStatus: " + device.getAddress() + " status: " + status);
    }

    /**
     * 通知Spp通道接收到与设备通信的数据
     *
     * @param device 设备
     * @param data   数据
     */
    public void onSppDataNotification(BluetoothDevice device, byte[] data) {
        log(TAG, "onSppDataNotification: " + device.getAddress());
    }

    /**
     * 通知Spp通道的连接状态
     *
     * @param device 设备
     * @param status 状态{@link BluetoothProfile#STATE_CONNECTING, #STATE_CONNECTED, #STATE_DISCONNECTING, #STATE_DISCONNECTED}
     */
    public void onSppConnection(BluetoothDevice device, int status) {
        log(TAG, "onSppConnection: " + device.getAddress() + " status: " + status);
    }

    /**
     * 通知设备提供的低功耗蓝牙服务
     *
     * @param device   设备
     * @param status   服务发现的状态{@link BluetoothGatt#GATT_FAILURE, #GATT_SUCCESS}
     * @param services 服务结果
     */
    public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services) {
        log(TAG, "onBleServiceDiscovery: " + device.getAddress() + " status: " + status);
        // services is walked only on success, since it may be null or empty on failure.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            for (BluetoothGattService service : services) {
                log(TAG, "onBleServiceDiscovery: service UUID:" + service.getUuid().toString());
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    log(TAG, "onBleServiceDiscovery: \t characteristic UUID:" + characteristic.getUuid().toString());
                }
            }
        }
    }

    /**
     * 通知低功耗蓝牙设置通知使能结果
     *
     * @param device 设备
     * @param bEnabled 开启 ? true - 开启成功 false - 开启失败 : true - 关闭成功 false - 关闭失败
     */
    public void onBleNotificationStatus(BluetoothDevice device, boolean bEnabled) {
        log(TAG, "onBleNotificationStatus: " + device.getAddress() + " status: " + bEnabled);
    }
    /**
     * 通知低功耗蓝牙数据块发生变化
     *
     * @param device 设备
     * @param newBlockSize 新的数据块大小
     * @param status 状态{@link BluetoothGatt#GATT_FAILURE, #GATT_SUCCESS}
     */
    public void onBleDataBlockChanged(BluetoothDevice device, int newBlockSize, int status){
        // The log label reuses the notification-status name although this reports a block-size
        // change.
        log(TAG, "onBleNotificationStatus: " + device.getAddress() + " block: " + newBlockSize);
    }
    /**
     * 通知低功耗蓝牙收到设备发送过来的数据
     *
     * @param device 设备
     * @param data 数据
     */
    public void onBleDataNotification(BluetoothDevice device, byte[] data) {
        log(TAG, "onBleDataNotification: " + device.getAddress());
    }

    /**
     * 通知低功耗蓝牙发送数据给设备的状态
     *
     * @param device 设备
     * @param data 数据
     * @param status 结果{@link BluetoothGatt#GATT_FAILURE, #GATT_SUCCESS}
     */
    public void onBleWriteStatus(BluetoothDevice device, byte[] data, int status){
        // data.toString prints the array identity, not its bytes.
        log(TAG, "onBleWriteStatus: " + device.getAddress() + " data: " + data.toString() + " status: " + status);
    }

}
