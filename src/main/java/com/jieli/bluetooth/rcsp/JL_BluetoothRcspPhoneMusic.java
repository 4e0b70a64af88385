/*
 * Keeps a mode index for phone music mode alongside the play-control byte codes, and inherits the
 * USB disk, LineIn and radio commands.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

/**
 * Rcsp-PhoneMusic命令管理
 */
class JL_BluetoothRcspPhoneMusic extends JL_BluetoothRcspUsbDisk {


    /*JL_PHONE_MUSIC_PLAY_CONTROL控制命令*/
    public static final byte JL_PHONE_MUSIC_COMMAND_DATA_PUSH = 0x00;
    public static final byte JL_PHONE_MUSIC_COMMAND_DATA_GET = 0x01;
    public static final byte JL_PHONE_MUSIC_PLAY_CONTROL = 0x02;

    /*JL_PHONE_MUSIC_PLAY_CONTROL具体参数信息*/
    public static final byte JL_PHONE_MUSIC_PLAY_PREV = 0x00;
    public static final byte JL_PHONE_MUSIC_PLAY_NEXT = 0x01;
    public static final byte JL_PHONE_MUSIC_PLAY = 0x02;
    public static final byte JL_PHONE_MUSIC_PAUSE = 0x03;

    /**
     * -1 marks the index as unset; the field is private to this class, so it hides the same-named
     * fields of the superclasses rather than sharing them.
     */
    private byte mModeIndex = -1;

    JL_BluetoothRcspPhoneMusic(Context context){
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * 本地PhoneMusic模式号
     * @param index PhoneMusic模式号
     * @return 存储结果
     */
    public int setPhoneMusicModeIndex(byte index){
        // Any byte is stored, -1 included, and 0 is returned in every case.
        mModeIndex = index;
        return 0;
    }

    /**
     * 获取本地PhoneMusic模式号
     * @return PhoneMusic模式号
     */
    public byte getPhoneMusicModeIndex(){
        return mModeIndex;
    }
}
