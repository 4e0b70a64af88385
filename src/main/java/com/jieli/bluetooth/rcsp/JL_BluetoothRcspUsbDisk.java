/*
 * Builds USB disk play, pause, previous and next commands as four-byte frames from a stored mode
 * index, returning 102 without sending when the index is unset. The mode index must be set first
 * with setUDiskModeIndex; each command then passes its frame to the inherited sendCommandToDevice
 * and returns that result.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

/**
 * USB控制命令管理
 */
class JL_BluetoothRcspUsbDisk extends JL_BluetoothRcspLineIn {
    //USB信息获取
    public static final int JL_UDISK_DATA_PUSH = 0x0000;
    public static final int JL_UDISK_DATA_GET = 0x0001;

    //播放控制
    public static final int JL_UDISK_COMMAND_CONTROL = 0x0002;
    public static final int JL_UDISK_CONTROL_PLAY = 0x0000;
    public static final int JL_UDISK_CONTROL_PAUSE = 0x0001;
    public static final int JL_UDISK_CONTROL_PREV = 0x0002;
    public static final int JL_UDISK_CONTROL_NEXT = 0x0003;

    /**
     * Unset is -1; this private field is distinct from the mode index fields of the LineIn, radio
     * and phone music classes.
     */
    private byte mModeIndex = -1;

    JL_BluetoothRcspUsbDisk(Context context){
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * 本地USB模式号
     * @param index USB模式号
     * @return 存储结果
     */
    public int setUDiskModeIndex(byte index){
        // There is no range check; storing -1 puts the object back into the unset state.
        mModeIndex = index;
        return 0;
    }

    /**
     * 获取本地USB模式号
     * @return USB模式号
     */
    public byte getUDiskModeIndex(){
        return mModeIndex;
    }

    /**
     * udiskPlay:播放音乐
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int udiskPlay(final JL_BluetoothRcspRespond commandCallback){
        // Every command here shares this guard, so a call made before setUDiskModeIndex always
        // yields 102.
        if(-1 == mModeIndex){
            return 102;
        }

        // The int constants compile into this byte array only because they are compile-time
        // constants whose values fit in a byte; making them non-final or larger than 127 would
        // stop this from compiling.
        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_UDISK_COMMAND_CONTROL,
                JL_UDISK_CONTROL_PLAY
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * udiskPause:暂停音乐
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int udiskPause(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_UDISK_COMMAND_CONTROL,
                JL_UDISK_CONTROL_PAUSE
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * udiskPlayPrev:播放上一首
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int udiskPlayPrev(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        // Same layout as play and pause; only the last byte changes, to 0x02 for previous.
        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_UDISK_COMMAND_CONTROL,
                JL_UDISK_CONTROL_PREV
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * udiskPlayNext:播放下一首
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int udiskPlayNext(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_UDISK_COMMAND_CONTROL,
                JL_UDISK_CONTROL_NEXT
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

}
