package com.jieli.bluetooth.rcsp;

/***
 * 命令回调接口
 */
public class JL_BluetoothRcspRespond {

    /**
     * onRespond:命令回调接口
     * @param ret 结果
     * @param data 数据
     */
    public void onRespond(int ret, int data){}

    /**
     * onRespond:命令回调接口
     * @param data 数据
     */
    public void onRespond(byte[] data){}
}
