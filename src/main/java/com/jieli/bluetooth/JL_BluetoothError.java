package com.jieli.bluetooth;

/**
 * <p>
 *   蓝牙错误查询: root of the Bluetooth classes and of the RCSP command callbacks
 * </P>
 */
public class JL_BluetoothError {
}
