/*
 * Holds the same per-event no-op defaults as JL_BluetoothRcspCallback for volume, EQ, radio
 * channel and frequency, light and music playback state, but it extends JL_BluetoothError instead.
 * It has no hooks for connection, write status, raw notifications or the mode list. Its command
 * hook returns int instead of boolean. The class is package-private, so only code inside
 * com.jieli.bluetooth.rcsp can extend or reference it. Every method body here is empty or returns
 * a constant, so no state is shared and no call order is imposed.
 */
package com.jieli.bluetooth.rcsp;

import android.util.SparseIntArray;

import com.jieli.bluetooth.JL_BluetoothError;

import java.util.List;

/**
 * 类描述:RCSP命令回调类
 */
class JL_BluetoothRcspCommand extends JL_BluetoothError {
    /**
     * 设备命令回调，子类可重写以处理设备命令
     * @param byteCmd 命令的Byte值
     * @param data 带有的数据
     * @return 默认返回0
     */
    public int onDeviceCommand(byte[] byteCmd, byte[] data){
        // The int return type, unlike the boolean in JL_BluetoothRcspCallback, lets an override
        // hand back a numeric result. This default yields 0 for any byteCmd and data, including
        // null arrays, because it never reads them.
        return 0;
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
}
