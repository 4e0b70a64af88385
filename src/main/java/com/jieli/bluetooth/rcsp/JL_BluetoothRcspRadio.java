/*
 * Turns radio operations (channel scanning, stepping between channels and frequencies, saving,
 * removing and selecting channels or frequencies, play and pause) into byte frames sent through
 * the inherited sendCommandToDevice. Every frame starts with 0x01 and the mode index stored by
 * setRadioModeIndex, followed by a command byte and a parameter byte; the four methods that take a
 * number append it as two big-endian bytes. Each command returns 102 without sending anything
 * until a mode index other than -1 has been stored, and otherwise returns whatever
 * sendCommandToDevice returns.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

/**
 * Rcsp-Radio命令管理
 */
class JL_BluetoothRcspRadio extends JL_BluetoothRcspLight {


    /*Radio控制命令*/
    public static final byte JL_RADIO_COMMAND_DATA_PUSH = 0x00;
    public static final byte JL_RADIO_COMMAND_DATA_GET = 0x01;
    /**
     * The methods below put either this scan code or the channel control code in the third byte of
     * each frame.
     */
    public static final byte JL_RADIO_COMMAND_CHANNEL_SCAN = 0x02;
    public static final byte JL_RADIO_COMMAND_CHANNEL_CONTROL = 0x03;
    public static final byte JL_RADIO_COMMAND_RECORD_CONTROL = 0x04;

    /*JL_RADIO_COMMAND_RECORD_CONTROL具体参数信息*/
    public static final byte JL_RADIO_RECORD_START = 0x00;
    public static final byte JL_RADIO_RECORD_STOP = 0x01;
    public static final byte JL_RADIO_RECORD_CANCEL = 0x02;

    /*JL_RADIO_COMMAND_CHANNEL_SCAN具体参数信息*/
    public static final byte JL_RADIO_CHANNEL_SCAN_ALL = 0x00;
    /**
     * These go in the fourth byte of a scan frame; the values are not contiguous, with STOP being
     * 0x05, so use the constants rather than counting.
     */
    public static final byte JL_RADIO_CHANNEL_SCAN_UP = 0x01;
    public static final byte JL_RADIO_CHANNEL_SCAN_DOWN = 0x02;
    public static final byte JL_RADIO_CHANNEL_SCAN_START = 0x03;
    public static final byte JL_RADIO_CHANNEL_SCAN_STOP = 0x05;

    /*JL_RADIO_COMMAND_CHANNEL_CONTROL具体参数信息*/
    public static final byte JL_RADIO_CHANNEL_PREV = 0x00;
    /**
     * These go in the fourth byte of a channel control frame; codes 0x04 to 0x07 are followed by a
     * two-byte number, while the rest stand alone.
     */
    public static final byte JL_RADIO_CHANNEL_NEXT = 0x01;
    public static final byte JL_RADIO_FREQUENCY_PREV = 0x02;
    public static final byte JL_RADIO_FREQUENCY_NEXT = 0x03;
    public static final byte JL_RADIO_FREQUENCY_TO_CHANNEL = 0x04;
    public static final byte JL_RADIO_CHANNEL_REMOVE = 0x05;
    public static final byte JL_RADIO_CHANNEL_SELECT = 0x06;
    public static final byte JL_RADIO_FREQUENCY_SELECT = 0x07;
    public static final byte JL_RADIO_PLAY = 0x08;
    public static final byte JL_RADIO_PAUSE = 0x09;

    /**
     * -1 means no radio mode index has been set yet; because the field is private, the LineIn, USB
     * disk and phone music subclasses keep their own separate copies instead of reading this one.
     */
    private byte mModeIndex = -1;

    JL_BluetoothRcspRadio(Context context){
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * 本地Radio模式号
     * @param index Radio模式号
     * @return 存储结果
     */
    public int setRadioModeIndex(byte index){
        // Accepts any byte without checking; passing -1 returns the object to the unset state, and
        // 0 is always returned.
        mModeIndex = index;
        return 0;
    }

    /**
     * 获取本地Radio模式号
     * @return Radio模式号
     */
    public byte getRadioModeIndex(){
        return mModeIndex;
    }

    /**
     * radioScanAll:扫描全部电台
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioScanAll(final JL_BluetoothRcspRespond commandCallback){
        // Guard shared by every radio command: with no index stored, nothing is sent and 102, a
        // non-zero failure code, is returned.
        if(-1 == mModeIndex){
            return 102;
        }

        // Frame is a fixed 0x01, the radio mode index, the scan command, then SCAN_ALL. For mode
        // index 3 this is {0x01, 0x03, 0x02, 0x00}.
        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_SCAN,
                JL_RADIO_CHANNEL_SCAN_ALL
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioStopScan:停止扫描
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioStopScan(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        // Stopping reuses the scan command byte with parameter 0x05, so a scan is stopped by a
        // frame of the same shape as the one that started it.
        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_SCAN,
                JL_RADIO_CHANNEL_SCAN_STOP
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioScanUp:向上扫描
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioScanUp(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        // Up and down scans differ only in the last byte, 0x01 versus 0x02.
        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_SCAN,
                JL_RADIO_CHANNEL_SCAN_UP
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioScanDown:向下扫描
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioScanDown(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_SCAN,
                JL_RADIO_CHANNEL_SCAN_DOWN
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioPlayPrevChannel:播放上一个台
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioPlayPrevChannel(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        // Channel and frequency stepping, play and pause all use the channel control command and
        // differ only in the fourth byte.
        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,
                JL_RADIO_CHANNEL_PREV
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioPlayNextChannel:播放下一个台
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioPlayNextChannel(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        // Next channel differs from previous channel only in the last byte, 0x01 instead of 0x00.
        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,
                JL_RADIO_CHANNEL_NEXT
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioPlayPrevFreq:播放上一个频点
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioPlayPrevFreq(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        // Frequency steps use parameters 0x02 and 0x03, separate from the channel steps 0x00 and
        // 0x01.
        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,
                JL_RADIO_FREQUENCY_PREV
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioPlayNextFreq:播放下一个频点
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioPlayNextFreq(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,
                JL_RADIO_FREQUENCY_NEXT
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioSaveFreqToChannel:保存频点为电台
     * @param iFreq 频点
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioSaveFreqToChannel(int iFreq, final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        // The frequency goes out as two bytes, high byte first. For 1000 (0x03E8), freq[0] is 0x03
        // and freq[1] is 0xE8; bits above the low 16 are dropped, so 0x12345 is sent as 0x23,
        // 0x45.
        byte[] freq = new byte[2];
        freq[0] = (byte)((iFreq & 0xff00) >> 8);
        // The shift by zero leaves the low byte unchanged; the cast keeps values above 0x7F as
        // negative bytes with the same bit pattern.
        freq[1] = (byte)((iFreq & 0xff) >> 0);

        // Six-byte frame made of the four header bytes, then the frequency high and low bytes.
        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,
                JL_RADIO_FREQUENCY_TO_CHANNEL,
                freq[0],
                freq[1]
        };
        // The inherited sender's result is returned as is, so any code it produces reaches the
        // caller unchanged.
        return sendCommandToDevice(commandValue, commandCallback);
    }


    /**
     * radioRemoveChannel:删除收音台
     * @param iChannel 电台号
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioRemoveChannel(int iChannel, final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        // The channel number uses the same two-byte big-endian split as frequencies; channel 5
        // becomes 0x00, 0x05.
        byte[] channel = new byte[2];
        channel[0] = (byte)((iChannel & 0xff00) >> 8);
        channel[1] = (byte)((iChannel & 0xff) >> 0);

        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,
                JL_RADIO_CHANNEL_REMOVE,
                channel[0],
                channel[1]
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioSelectChannel:选择收音台
     * @param iChannel 电台号
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioSelectChannel(int iChannel, final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        // Selecting a channel builds the same frame as removing one, except that the fourth byte
        // is 0x06 instead of 0x05.
        byte[] channel = new byte[2];
        channel[0] = (byte)((iChannel & 0xff00) >> 8);
        channel[1] = (byte)((iChannel & 0xff) >> 0);

        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,
                JL_RADIO_CHANNEL_SELECT,
                channel[0],
                channel[1]
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioSelectFreq:选择频点
     * @param iFreq 频点
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioSelectFreq(int iFreq, final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        // Same encoding as radioSaveFreqToChannel; only the fourth byte, 0x07, tells the two
        // apart.
        byte[] freq = new byte[2];
        freq[0] = (byte)((iFreq & 0xff00) >> 8);
        freq[1] = (byte)((iFreq & 0xff) >> 0);

        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,
                JL_RADIO_FREQUENCY_SELECT,
                freq[0],
                freq[1]
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioPlay:收音机开始播放
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioPlay(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        // Play and pause are channel control parameters 0x08 and 0x09 rather than a separate
        // command, so they carry the radio mode index like any other radio frame.
        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,
                JL_RADIO_PLAY
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }

    /**
     * radioPause:收音机暂停
     * @param commandCallback 命令回调
     * @return 0:成功,其他:失败
     */
    public int radioPause(final JL_BluetoothRcspRespond commandCallback){
        if(-1 == mModeIndex){
            return 102;
        }

        byte[] commandValue = new byte[]{
                0x01,
                mModeIndex,
                JL_RADIO_COMMAND_CHANNEL_CONTROL,
                JL_RADIO_PAUSE
        };
        return sendCommandToDevice(commandValue, commandCallback);
    }
}
