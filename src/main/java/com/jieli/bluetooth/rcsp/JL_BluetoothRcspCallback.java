/*
 * Supplies do-nothing defaults for every Bluetooth device event a client of this package may want,
 * so a subclass overrides only the events it needs and inherits the rest from
 * JL_BluetoothCallback. The events fall into these groups: connection state, write status of
 * outgoing data, raw notification and command bytes, volume, EQ, radio channel and frequency,
 * light mode, brightness and RGB colour, the music file list and playback state, and the list of
 * modes the device supports. Each void method has an empty body. The two byte-array hooks return
 * false unless overridden. Nothing in the class holds shared state or requires calls in a set
 * order.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.util.SparseIntArray;

import com.jieli.bluetooth.JL_BluetoothCallback;

import java.util.List;

/**
 * 类描述:JL_Bluetooth的RCSP命令回调类
 */
public abstract class JL_BluetoothRcspCallback extends JL_BluetoothCallback {
    /**
     * Because getClass() is evaluated on each instance, a subclass such as MyCallback gets
     * "MyCallback" here, not this abstract class's name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * 设备连接状态回调
     * @param bluetoothDevice 回调的设备
     * @param iConnType 回调的状态
     */
    public void onConnection(BluetoothDevice bluetoothDevice, int iConnType){

    }

    /**
     * 设备数据写入状态回调
     * @param bluetoothDevice 写入的设备
     * @param aData 写入的数据
     * @param iStatus 写入的状态
     */
    public void onDeviceDataWriteStatus(BluetoothDevice bluetoothDevice, byte[] aData, int iStatus){

    }

    /**
     * 收到特征数据通知回调
     * @param byteArray 回调的数据
     * @return 默认返回false
     */
    public boolean onDeviceDataNotification(byte[] byteArray){
        // The constant result ignores byteArray entirely, so any decision about the notification
        // bytes has to come from a subclass override that may return true instead.
        return false;
    }

    /**
     * 收到设备命令
     * @param byteCmd 回调命令的Byte值
     * @return 默认返回false
     */
    public boolean onDeviceCommand(byte[] byteCmd, byte[] data){
        // Both byteCmd and the undocumented data array are ignored here, and false comes back
        // whatever they hold, until a subclass replaces this method.
        return false;
    }

    /**
     * 最大音量回调
     * @param iMax 获取到的音量
     */
    public void onMaxVolumeCallback(int iMax){

    }

    /**
     * 当前音量回调
     */
    public void onCurrentVolumeCallback(int iCurrent){

    }

    /**
     * 当前EQ模式回调
     */
    public void onCurrentEQCallback(int iCurrent){

    }

    /**
     * 当前EQ以及数据回调
     */
    public void onEQSLCallback(int iEQ, List<int[]> listEQList){

    }

    /**
     * 当前频段回调
     */
    public void onCurrentChannelCallback(int iCurrentChannel){

    }

    /**
     * 当前的频率回调
     */
    public void onCurrentFreqCallback(int iCurrentFreq){

    }

    /**
     * 频段回调
     */
    public void onChannelListCallback(SparseIntArray channelList){

    }

    /**
     * 当前灯光模式回调
     */
    public void onDeviceLightModeCallback(int iMode){

    }

    /**
     * 当前灯光亮度回调
     */
    public void onDeviceLightModeBrightCallback(int iBright){

    }

    /**
     * 当前灯光效果回调
     */
    public void onDeviceLightModeEffectsCallback(int iEffects){

    }

    /**
     * 当前灯光颜色回调
     */
    public void onDeviceLightColorRedCallback(int iRed){

    }

    /**
     * 当前灯光颜色回调
     */
    public void onDeviceLightColorGreenCallback(int iGreen){

    }

    /**
     * 当前灯光颜色回调
     */
    public void onDeviceLightColorBlueCallback(int iBlue){

    }

    /**
     * 文件信息回调
     */
    public void onDeviceDirInfoCallback(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> listDir){

    }

    /**
     * 当前播放的音乐簇号回调
     */
    public void onDeviceMusicCurrentFileClusterNumberCallback(int iCluster){

    }

    /**
     * 当前播放的音乐名字回调
     */
    public void onDeviceMusicPlayFileNameCallback(String name){

    }

    /**
     * 当前播放的音乐播放的设备名序号
     */
    public void onDeviceMusicDeviceIndexNumCallback(int iDeviceIndex){

    }

    /**
     * 当前播放的音乐播放的序号回调
     */
    public void onDeviceMusicPlayFileIndexNumCallback(int iFileIndex){

    }

    /**
     * 音乐文件总数回调
     */
    public void onDeviceMusicFileTotalNumCallback(int iTotalFile){

    }

    /**
     * 当前播放时间回调
     */
    public void onDeviceMusicCurrentPlayTimeCallback(int iCurrentTime){

    }

    /**
     * 音乐开始时间回调
     */
    public void onDeviceMusicStartTimeCallback(int iStartTime){

    }

    /**
     * 音乐总时间回调
     */
    public void onDeviceMusicTotalTimeCallback(int iTotalTime){

    }

    /**
     * 音乐播放模式回调
     */
    public void onDeviceMusicPlayModeCallback(int iPlayMode){

    }

    /**
     * 音乐当前播放模式回调
     */
    public void onDeviceMusicCurrentPlayModeCallback(int iCurrentPlayMode){

    }

    /**
     * 设备所支持的模式回调
     */
    public void onDeviceModeListCallback(List<String> modeList){

    }
}
