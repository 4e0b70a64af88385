/*
 * A shared base for the device link. It holds the protocol command and EQ opcode bytes, packs
 * four-character tags into int attribute ids, and keeps the GATT service, write and notification
 * UUIDs. It keeps its own callback list next to the superclass's. Its dispatch methods fan device
 * events out to that list: connection events and command notifications are posted to the Handler,
 * while notification data and write status run on the caller's thread.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

class JL_BluetoothRcspBase extends JL_BluetoothRcspError {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Java bytes are signed, so codes of 0x80 and above appear negative; -128 is 0x80 and -112 is
     * 0x90.
     */
    public final static byte JL_COMMAND_DEVICE_INQUIRE = -112; // CMD_INQUIRE ;
    public final static byte JL_COMMAND_REQUEST_DEVICE_IDENTIFY = -107;
    public final static byte JL_COMMAND_VERSION_GET = -128; // CMD_VERSION_GET;
    public final static byte JL_COMMAND_MODE_GET = -123; // CMD_MODE_GET ;
    public final static byte JL_COMMAND_MODE_SET = -124; //CMD_MODE_SET ;
    public final static byte JL_COMMAND_VOLUME_ADD = -127; // CMD_VOL_UP ;
    public final static byte JL_COMMAND_VOLUME_SUB = -126; // CMD_VOL_DOWN ;
    public final static byte JL_COMMAND_VOLUME_SET = -125; // CMD_VOL_SET ;
    public final static byte JL_COMMAND_LIGHT_POINT_SET = -119;
    public final static byte JL_COMMAND_EQ_CONTROL = -120; // CMD_EQ ;
    public final static byte JL_COMMAND_FIRMWARE_UPDATE = -118; // CMD_FIRMWARE_UPDATE ;
    public final static byte JL_COMMAND_TIME_OUT = -121; // CMD_TIME_OUT ;
    public final static byte JL_COMMAND_APP_NOT_MATCH = -122; // CMD_NOT_MATCH ;
    // sub mod
    public static final byte JL_COMMAND_SUB_MOD = 0x01;
    // eq opcode
    public static final byte JL_COMMAND_EQ_SELECT = 0x00;
    public static final byte JL_COMMAND_EQ_SET = 0x01;
    public static final byte JL_COMMAND_EQ_SAVE = 0x02;
    public static final byte JL_COMMAND_EQ_RESET = 0x03;
    public static final byte JL_COMMAND_EQ_NEXT = 0x04;

    // attribute ids, each packed from four ASCII characters
    public static final int ATTR_MODE_NUMBER = ATTR("MODN");
    public static final int ATTR_MODE_NAMES = ATTR("MODI");
    public static final int ATTR_TOTAL_FILES = ATTR("TOTF");
    public static final int ATTR_CURRENT_FILE_INDEX = ATTR("CURF");
    public static final int ATTR_FILE_NAME = ATTR("FILN");
    public static final int ATTR_TOTAL_TIME = ATTR("TOTT");
    public static final int ATTR_START_TIME = ATTR("SATT");
    public static final int ATTR_CURRENT_TIME = ATTR("CURT");
    public static final int ATTR_SAMPLING_RATE = ATTR("SART");
    public static final int ATTR_BIT_RATE = ATTR("BTRT");
    public static final int ATTR_CHANNEL = ATTR("CHAL");
    public static final int ATTR_MAX_VOLUME = ATTR("MVOL");
    public static final int ATTR_CURRENT_VOLUME = ATTR("CVOL");
    public static final int ATTR_DEVICE_TOTAL_NUMBER = ATTR("MDEV");
    public static final int ATTR_CURRENT_DEVICE = ATTR("CDEV");
    public static final int ATTR_DEVICE_NAME = ATTR("DEVN");
    public static final int ATTR_EQ_SL = ATTR("EQSL");
    public static final int ATTR_EQ_VALUE = ATTR("EQVL");
    public static final int ATTR_CURRENT_EQ = ATTR("EQCU");
    public static final int ATTR_FM_TOTAL_CHANNEL = ATTR("FMTF");
    public static final int ATTR_FM_CURRENT_CHANNEL = ATTR("FMCF");
    public static final int ATTR_FM_CURRENT_FREQ_POINT = ATTR("FMCP");
    public static final int ATTR_PATH = ATTR("PATH");
    public static final int ATTR_FILE_TYPE = ATTR("FITP");
    public static final int ATTR_REQUEST_JLID = ATTR("JLID");
    public static final int ATTR_LIGHT_MODE = ATTR("LMOD");
    public static final int ATTR_LIGHT_BRIGHTNESS = ATTR("LBRI");
    public static final int ATTR_LIGHT_EFFECTS = ATTR("LEFF");
    public static final int ATTR_LIGHT_WHITE = ATTR("LWHI");
    public static final int ATTR_LIGHT_RED = ATTR("LRED");
    public static final int ATTR_LIGHT_GREEN = ATTR("LGRR");
    public static final int ATTR_LIGHT_BLUE = ATTR("LBLU");
    public static final int ATTR_LIGHT_SCENE_MODE = ATTR("LSCE");
    public static final int ATTR_LIGHT_BLINK = ATTR("LBLK");
    /**
     * Built from the same tag as ATTR_CURRENT_TIME, so the two constants hold equal ids.
     */
    public static final int ATTR_CURRENT_PLAY_TIME = ATTR("CURT");
    public static final int ATTR_CURRENT_PLAY_STAT = ATTR("PLST");
    public static final int ATTR_FILE_CLUSTER_NUM = ATTR("CLUS");
    public static final int ATTR_PLAY_MODE = ATTR("PLMD");
    public static final int ATTR_PLAY_CURRENT_MODE = ATTR("PLCU");

    /**
     * Packs four characters big-endian with the first in the top byte; "MODN" gives 0x4D4F444E. A
     * string whose length is not 4 returns 0. Each byte is sign-extended before the OR, so a byte
     * with its high bit set also fills the bits above its own slot with ones; plain ASCII tags
     * avoid this.
     */
    public static int ATTR(String ID) {
        if (4 != ID.length()) return 0;
        int ret = 0;
        byte[] bytes = ID.getBytes();
        ret |= bytes[0] << 24;
        ret |= bytes[1] << 16;
        ret |= bytes[2] << 8;
        ret |= bytes[3] << 0;
        return ret;
    }

    /**
     * UUID
     */
    UUID UUID_SERVICE = UUID.fromString("0000AE00-0000-1000-8000-00805F9B34FB");
    /**
     * The defaults use the Bluetooth base UUID with the 16-bit values AE00, AE01 and AE02; setUuid
     * replaces all three together.
     */
    UUID UUID_WRITE = UUID.fromString("0000AE01-0000-1000-8000-00805F9B34FB");
    UUID UUID_NOTIFICATION = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB");

    /**
     * 主线程消息发送器
     */
    Handler mHandler = new Handler();

    /**
     * 回调
     */
    List<JL_BluetoothRcspCallback> mCallbackList;


    ////////////////////////////////////////////////////////////////////////
    /**
     * 设备当前模式
     */
    byte mCurrentDeviceMode = -1;


    /**
     * The Handler field is created before this body runs, on the constructing thread's Looper, so
     * construction needs a thread with a Looper, and posted events run there. A copy-on-write list
     * lets callbacks register or unregister during a dispatch, because each loop walks a snapshot.
     */
    public JL_BluetoothRcspBase(@NonNull Context context) {
        super(context);
        mCallbackList = new CopyOnWriteArrayList<>();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returns -1 while no mode has been stored.
     */
    public byte getCurrentDeviceMode() {
        return mCurrentDeviceMode;
    }

    public void setUuid(@NonNull UUID UUID_SERVICE, @NonNull UUID UUID_WRITE, @NonNull UUID UUID_NOTIFICATION) {
        this.UUID_SERVICE = UUID_SERVICE;
        this.UUID_WRITE = UUID_WRITE;
        this.UUID_NOTIFICATION = UUID_NOTIFICATION;
    }

    /**
     * Null and duplicates are rejected before the superclass is told, so the superclass only sees
     * callbacks this list accepted.
     */
    public boolean registerBluetoothCallback(JL_BluetoothRcspCallback callback) {
        log(TAG, "registerBluetoothCallback: " + callback);
        if (callback == null) return false;
        if (mCallbackList.contains(callback)) return false;
        mCallbackList.add(callback);
        super.registerBluetoothCallback(callback);
        return true;
    }

    /**
     * Only callbacks found here are also removed from the superclass; unknown ones return false
     * without reaching it.
     */
    public boolean unregisterBluetoothCallback(JL_BluetoothRcspCallback callback) {
        log(TAG, "unregisterBluetoothCallback: " + callback);
        if (!mCallbackList.contains(callback)) return false;
        mCallbackList.remove(callback);
        super.unregisterBluetoothCallback(callback);
        return true;
    }

    ///////////////////////////////////////////////////
    void onDeviceConnection(final BluetoothDevice device, final int status) {
        // Posted, so callbacks run on the Handler's thread rather than the caller's.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onConnection(device, status);
                }
            }
        });
    }

    boolean onDeviceNotificationData(byte[] bytes) {
        // The first callback that returns true claims the data, and later callbacks never see it.
        // Returns false when none claims it, including when the list is empty.
        for (JL_BluetoothRcspCallback callback : mCallbackList) {
            if (callback.onDeviceDataNotification(bytes)) {
                return true;
            }
        }
        return false;
    }

    void onDeviceDataWriteStatus(final BluetoothDevice device, final byte[] buffer, final int status) {
        // Every callback is called directly on the caller's thread, with no Handler post.
        for (JL_BluetoothRcspCallback callback : mCallbackList) {
            callback.onDeviceDataWriteStatus(device, buffer, status);
        }
    }


    boolean onDeviceCommandNotify(final byte[] with, final byte[] data) {
        // Because dispatch is posted, a callback's answer never reaches this method's caller,
        // which always gets false. Inside the posted run, the first callback that returns true
        // ends the loop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    if (callback.onDeviceCommand(with, data)) {
                        return;
                    }
                }
            }
        });
        return false;
    }

}
