/*
 * Sends LineIn play and pause commands as four-byte frames built from a locally stored mode index,
 * which must be set through setLineInModeIndex before either command is accepted. The class sits
 * between the radio and USB disk layers of the inheritance chain and hands each frame to the
 * inherited sendCommandToDevice.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

/**
 * Rcsp-LineIn命令管理
 */
class JL_BluetoothRcspLineIn extends JL_BluetoothRcspRadio {

    /*JL_LINE_IN_CONTROL控制命令*/
    public static final byte JL_LINE_IN_CONTROL = 0x02;

    /*JL_LINE_IN_CONTROL参数*/
    public static final byte JL_LINE_IN_COMMAND_DATA_PUSH = 0x00;
    public static final byte JL_LINE_IN_COMMAND_APP_PULL = 0x01;
    public static final byte JL_LINE_IN_COMMAND_PLAY = 0x00;
    public static final byte JL_LINE_IN_COMMAND_PAUSE = 0x01;

    /**
     * Starts at -1, meaning unset; this private field is separate from the same-named fields in
     * the parent class and the subclasses.
     */
    private byte mModeIndex = -1;

    JL_BluetoothRcspLineIn(Context context){
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * 本地LineIn模式号
     * @param index LineIn模式号
     * @return 存储结果
     */
    public int setLineInModeIndex(byte index){
        mModeIndex = index;
        return 0;
    }

    /**
     * 获取本地LineIn模式号
     * @return LineIn模式号
     */
    public byte getLineInModeIndex(){
        return mModeIndex;
    }

    /**
     * lineinPlay:开始LineIn播放
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int lineinPlay(final JL_BluetoothRcspRespond commandCallback){
        // Without a stored index nothing is sent and 102 comes back, a non-zero failure code.
        if(-1 == mModeIndex){
            return 102;
        }

        // Frame layout is a fixed 0x01, the mode index, the control command, then the play or
        // pause parameter.
        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_LINE_IN_CONTROL,
                JL_LINE_IN_COMMAND_PLAY
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * lineinPause:暂停LineIn播放
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int lineinPause(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_LINE_IN_CONTROL,
                JL_LINE_IN_COMMAND_PAUSE
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }
}
