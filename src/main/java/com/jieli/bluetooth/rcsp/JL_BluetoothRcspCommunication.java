/*
 * Bridges Bluetooth transport events and a native protocol module through one looper thread.
 * Incoming BLE or serial notifications for the connected device, outgoing commands and writes,
 * cache cleanups, and the timeout and inquiry timers are all posted to mProfileWorkThread, so
 * native parsing and sending run one at a time in posting order. Command replies and device state
 * reports are handed back through mHandler: state values are first recorded in mStateInfos, then
 * each registered callback in mCallbackList is told. mRcspState gates command sending, and
 * connection changes reset the native cache and start or stop the timer chains.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply setDeviceMusicDeviceIndex and getDeviceMusicModeIndex. The constructor starts
 * the work thread, so each instance owns one looper thread.
 */
abstract class JL_BluetoothRcspCommunication extends JL_BluetoothRcspConnection {
    /**
     * Built inside ReceiveDataThread.run() after Looper.prepare(), so it is bound to the work
     * thread's looper. handleMessage adds nothing to the base behaviour, so work reaches the
     * thread as posted Runnables.
     */
    static class ReceiveDataHandler extends Handler {
        private final WeakReference<ReceiveDataThread> myClassWeakReference;
        ReceiveDataHandler(ReceiveDataThread receiveDataThread) {
            myClassWeakReference = new WeakReference<>(receiveDataThread);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
    /**
     * Looper thread that serialises all protocol work. mHandler stays null until run() has
     * prepared the looper, so handler() waits for it after start().
     */
    class ReceiveDataThread extends Thread {
        ReceiveDataHandler mHandler;

        @Override
        public void run() {
            // The handler must be created after Looper.prepare() binds a looper to this thread.
            // Otherwise constructing it fails because the thread has no looper.
            Looper.prepare();
            // The assignment and notifyAll share this object's lock with handler(), so a thread
            // waiting there sees the non-null field once it wakes.
            synchronized (this) {
                mHandler = new ReceiveDataHandler(this);
                notifyAll();
            }
            // Blocks here running posted tasks until the looper quits, so the log line below is
            // reached only after that.
            Looper.loop();
            log(ReceiveDataHandler.class.getSimpleName(), "loop: ");
        }

        /**
         * Callable from any thread. It waits on this thread object's monitor until run() publishes
         * mHandler. An interrupt does not end the wait: it is remembered and the flag is set again
         * before returning, so the caller still sees it.
         */
        synchronized ReceiveDataHandler handler() {
            boolean interrupted = false;
            while (mHandler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
            return mHandler;
        }
    }

    private final String TAG = JL_BluetoothRcspCommunication.class.getSimpleName();
    /**
     * Created by the field initialiser and started in the constructor. All native protocol calls
     * in this class are routed through its handler.
     */
    ReceiveDataThread mProfileWorkThread = new ReceiveDataThread();
    DeviceStateInfos mStateInfos;
    /**
     * When false, sendCommandToDevice(command, data, callback) returns 12 without queuing
     * anything.
     */
    boolean mRcspState = true;
    /**
     * Static, so a value set through one instance is seen by every instance. 0 means periodic
     * inquiry is off, and both timer runnables test it before scheduling an inquiry.
     */
    static int mDeviceInquireTimeInterval = 0;
    int mLogStatus = 0;

    /**
     * Order matters: log level 0 goes to both the Java and native side, then the native module is
     * initialised, then the work thread starts. mStateInfos is assigned last, after the thread is
     * already running.
     */
    JL_BluetoothRcspCommunication(@NonNull Context context) {
        super(context);
        setLogStatus(mLogStatus);
        jniSetLogStatus(mLogStatus);
        jniModuleInitialize();
        mProfileWorkThread.start();
        mStateInfos = new DeviceStateInfos();
    }

    public DeviceStateInfos getStateInfos() {
        return mStateInfos;
    }

    /**
     * Pairs with jniModuleInitialize in the constructor, releasing the native module when the
     * object is garbage collected. When that happens is up to the collector.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // jni 结束
        jniModuleFinalize();
    }

    /**
     * Turning off stops inquiry at once on the calling thread. The cache cleanup waits its turn on
     * the work thread behind tasks already posted. Turning on only sets the flag.
     */
    public void setState(boolean state) {
        mRcspState = state;
        if (!state) {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    JL_bluetoothProtocolCleanupCache();
                }
            });
            mDeviceInquireTimeInterval = 0;
        }
    }

    private native int jniModuleInitialize();
    private native void jniModuleFinalize();

    @Override
    public void onSerialCommDataNotification(final BluetoothDevice device, final byte[] data) {
        super.onSerialCommDataNotification(device, data);
        if (deviceEquals(mConnectedDevice, device)) {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!onDeviceNotificationData(data)) {
                        handleReceivedData(data);
                    }
                }
            });
        }
    }

    @Override
    public void onBleDataNotification(final BluetoothDevice device, final byte[] data) {
        // Same path as the serial notification, so BLE and SPP data reach the native parser
        // through one queue in arrival order.
        super.onBleDataNotification(device, data);
        if (deviceEquals(mConnectedDevice, device)) {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!onDeviceNotificationData(data))
                        handleReceivedData(data);
                }
            });
        }
    }

    /**
     * Returns 111 at once for any device other than the connected one. Otherwise it returns 0
     * after queuing, and the real outcome arrives through onDeviceDataWriteStatus.
     */
    public synchronized int writeDataToDevice(final BluetoothDevice device, final byte[] data) {
        if (!deviceEquals(mConnectedDevice, device))
            return 111;

        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                int type = device.getType();
                // BLE and dual-mode devices are written through the UUID_SERVICE/UUID_WRITE
                // characteristic. Only a nonzero result is reported here; a success is reported
                // later through onBleWriteStatus. Classic devices use SPP, and every result is
                // reported here.
                if (type == BluetoothDevice.DEVICE_TYPE_DUAL || type == BluetoothDevice.DEVICE_TYPE_LE) {
                    int result = writeDataToBLEDevice(device, UUID_SERVICE, UUID_WRITE, data);
                    if (result != 0) {
                        onDeviceDataWriteStatus(device, data, result);
                    }
                } else {
                    int result = writeDataToSppDevice(device, data);
                    onDeviceDataWriteStatus(device, data, result);
                }
            }
        });

        return 0;
    }

    @Override
    public void onBleWriteStatus(BluetoothDevice device, byte[] data, int status) {
        super.onBleWriteStatus(device, data, status);
        // Write status from the BLE stack is forwarded only for the connected device. It completes
        // the reporting that writeDataToDevice leaves open for successful BLE writes.
        if (deviceEquals(mConnectedDevice, device)) {
            onDeviceDataWriteStatus(device, data, status);
        }
    }

    public synchronized int sendCommandToDevice(final byte[] command, final JL_BluetoothRcspRespond callback) {
        // Same as the three-argument overload with data null.
        return sendCommandToDevice(command, null, callback);
    }

    /**
     * Queued, so the cleanup runs after tasks already posted and does not touch commands posted
     * afterwards.
     */
    public synchronized void cleanCommandCache() {
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                JL_bluetoothProtocolCleanupCache();
            }
        });
    }

    /**
     * Returns 12 when mRcspState is false, otherwise 0 as soon as the task is queued, whatever the
     * device later does. Outcomes reach the caller only through callback.
     */
    public synchronized int sendCommandToDevice(final byte[] command, final byte[] data, final JL_BluetoothRcspRespond callback) {
        if (!mRcspState)
            return 12;

        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                // command must hold at least one byte, or this throws on the work thread. A mode
                // set clears the native cache before it is sent, so replies pending from the
                // previous state are dropped.
                if (JL_COMMAND_MODE_SET == command[0]) {
                    JL_bluetoothProtocolCleanupCache();
                }
                // Native send with writeAfterWaitingRespond false. A result of 5 is reported
                // straight to the callback as onRespond(5, 0), if there is one. Other results are
                // not reported from here.
                int ret = sendCommandToDevice(callback, false, command, data);
                if (5 == ret) {
                    if (callback != null) {
                        callback.onRespond(ret, 0);
                    }
                }
            }
        });
        return 0;
    }

    private synchronized native int sendCommandToDevice(JL_BluetoothRcspRespond callback, boolean writeAfterWaitingRespond, byte[] command, byte[] data);

    private synchronized native int handleReceivedData(byte[] data);
    private synchronized native int commandListTimeoutCheck();

    synchronized native int JL_bluetoothProtocolCleanupCache();

    native int sendGetModeAttrsCommand(JL_BluetoothRcspRespond callback, byte index, int[] attrs);

    abstract void setDeviceMusicDeviceIndex(byte deviceIndex);

    public abstract byte getDeviceMusicModeIndex();

    /**
     * Must run on the work thread. Any other caller gets an IOException. Returns 113 when no
     * device is connected, otherwise 0. The write itself is posted, so it runs after the current
     * task finishes and its result is not returned.
     */
    int sendDataToDevice(final byte[] data) throws IOException {
        if (Thread.currentThread().getId() != mProfileWorkThread.getId()) {
            log(TAG, "sendDataToDevice: wrong g_pThread");
            throw new IOException("Thread error: please use mProfileWorkThread to do work!");
        }

        if (mConnectedDevice == null)
            return 113;

        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the device may disconnect between posting and running.
                if (mConnectedDevice != null) {
                    int type = mConnectedDevice.getType();
                    if (type == BluetoothDevice.DEVICE_TYPE_DUAL || type == BluetoothDevice.DEVICE_TYPE_LE) {
                        writeDataToBLEDevice(mConnectedDevice, UUID_SERVICE, UUID_WRITE, data);
                    } else {
                        writeDataToSppDevice(mConnectedDevice, data);
                    }
                }
            }
        });

        return 0;
    }

    /**
     * Replies are delivered on mHandler's thread, not the work thread. A callback that is not a
     * JL_BluetoothRcspRespond, including null, is ignored. It always returns 0.
     */
    int onCommandCswRespond(final Object callback, final int ret, final int data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback instanceof JL_BluetoothRcspRespond) {
                    JL_BluetoothRcspRespond respond = (JL_BluetoothRcspRespond)callback;
                    respond.onRespond(ret, data);
                }
            }
        });

        return 0;
    }

    /**
     * Data-carrying counterpart of onCommandCswRespond, with the same thread hand-off and the same
     * filtering of the callback.
     */
    int onCommandDataRespond(final Object callback, final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback instanceof JL_BluetoothRcspRespond) {
                    JL_BluetoothRcspRespond respond = (JL_BluetoothRcspRespond)callback;
                    respond.onRespond(data);
                }
            }
        });

        return 0;
    }

    /**
     * Device-initiated command. A mode set carries the new mode in command[1], so both bytes
     * must exist. After a mode change the native cache is cleared. Any command schedules a device
     * inquiry 100 ms later.
     */
    int onDeviceCommand(final byte[] command, final byte[] data) {
        // The mode byte is stored at once on the calling thread, while the cache cleanup is queued
        // behind earlier work-thread tasks.
        if (command[0] == JL_COMMAND_MODE_SET) {
            mCurrentDeviceMode = command[1];
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    JL_bluetoothProtocolCleanupCache();
                }
            });
        }
        onDeviceCommandNotify(command, data);

        // With mDeviceInquireTimeInterval at 0 the delayed run sends nothing. Because that
        // runnable removes queued copies of itself, three device commands arriving within 100 ms
        // still lead to one inquiry.
        mProfileWorkThread.handler().postDelayed(mDeviceInquireCommandRunnable, 100);
        return 0;
    }

    private native int jniSetLogStatus(int status);

    // 设备主动推送
    void onDeviceMaxVolumeCallback(final int iMax) {
        // Each state report below stores its value in mStateInfos on the calling thread before
        // posting, so getStateInfos() already shows it before listeners are told on mHandler's
        // thread.
        mStateInfos.maxVolume = iMax;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mCallbackList is read when the posted task runs, so only listeners registered at
                // that moment are told.
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onMaxVolumeCallback(iMax);
                }
            }
        });
    }

    void onDeviceCurrentVolumeCallback(final int iCurrent) {
        mStateInfos.currentVolume = iCurrent;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentVolumeCallback(iCurrent);
                }
            }
        });
    }

    void onDeviceCurrentEQCallback(final int iCurrent) {
        mStateInfos.currentEq = iCurrent;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentEQCallback(iCurrent);
                }
            }
        });
    }

    void onDeviceEQValuesCallback(final int iEQSL, final List<int[]> eqValues) {
        // The list is stored and handed to listeners as the same object the caller passed in.
        mStateInfos.EQSL = iEQSL;
        mStateInfos.eqValues = eqValues;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onEQSLCallback(iEQSL, eqValues);
                }
            }
        });
    }

    void onDeviceCurrentChannelCallback(final int iCurrentChannel) {
        mStateInfos.currentChannel = iCurrentChannel;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentChannelCallback(iCurrentChannel);
                }
            }
        });
    }

    void onDeviceCurrentFreqCallback(final int iCurrentFreq) {
        mStateInfos.currentFreq = iCurrentFreq;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentFreqCallback(iCurrentFreq);
                }
            }
        });
    }

    void onDeviceChannelListCallback(final SparseIntArray channelList) {
        mStateInfos.channelList = channelList;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onChannelListCallback(channelList);
                }
            }
        });
    }

    void onDeviceLightModeCallback(final int iMode) {
        mStateInfos.lightMode = iMode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightModeCallback(iMode);
                }
            }
        });
    }

    void onDeviceLightModeBrightCallback(final int iBright) {
        mStateInfos.lightBright = iBright;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightModeBrightCallback(iBright);
                }
            }
        });
    }

    void onDeviceLightModeEffectsCallback(final int iEffects) {
        mStateInfos.lightEffects = iEffects;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightModeEffectsCallback(iEffects);
                }
            }
        });
    }

    void onDeviceLightColorRedCallback(final int iRed) {
        mStateInfos.red = iRed;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightColorRedCallback(iRed);
                }
            }
        });
    }

    void onDeviceLightColorGreenCallback(final int iGreen) {
        mStateInfos.green = iGreen;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightColorGreenCallback(iGreen);
                }
            }
        });
    }

    void onDeviceLightColorBlueCallback(final int iBlue) {
        mStateInfos.blue = iBlue;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightColorBlueCallback(iBlue);
                }
            }
        });
    }

    void onDeviceMusicDirInfoCallback(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItems) {
        // Copied into a new list before posting, so changes the caller makes to fileInfoItems
        // afterwards are not seen by listeners.
        final List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> files = new ArrayList<>(fileInfoItems);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceDirInfoCallback(files);
                }
            }
        });
    }

    void onDeviceMusicCurrentFileClusterNumberCallback(final int iCluster) {
        mStateInfos.cluster = iCluster;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicCurrentFileClusterNumberCallback(iCluster);
                }
            }
        });
    }

    void onDeviceMusicPlayFileNameCallback(final String fileName) {
        mStateInfos.fileName = fileName;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicPlayFileNameCallback(fileName);
                }
            }
        });
    }

    void onDeviceMusicDeviceIndexNumCallback(final int iDeviceIndex) {
        // Narrowed to a byte for the subclass, while the full int is kept in mStateInfos. For
        // example, 300 becomes 44 in the subclass but stays 300 in deviceIndex.
        setDeviceMusicDeviceIndex((byte)iDeviceIndex);
        mStateInfos.deviceIndex = iDeviceIndex;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicDeviceIndexNumCallback(iDeviceIndex);
                }
            }
        });
    }

    void onDeviceMusicPlayFileIndexNumCallback(final int iFileIndex) {
        mStateInfos.fileIndex = iFileIndex;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicPlayFileIndexNumCallback(iFileIndex);
                }
            }
        });
    }

    void onDeviceMusicFileTotalNumCallback(final int iTotalFile) {
        // Unlike most reports, the total file count is not stored in mStateInfos. It only reaches
        // listeners.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicFileTotalNumCallback(iTotalFile);
                }
            }
        });
    }

    void onDeviceMusicCurrentPlayTimeCallback(final int iCurrentTime) {
        // Play time is not stored in mStateInfos. It only reaches listeners.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicCurrentPlayTimeCallback(iCurrentTime);
                }
            }
        });
    }
    void onDeviceMusicStartTimeCallback(final int iStartTime) {
        // Start time is not stored in mStateInfos.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicStartTimeCallback(iStartTime);
                }
            }
        });
    }
    void onDeviceMusicTotalTimeCallback(final int iTotalTime) {
        // Total time is not stored in mStateInfos.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicTotalTimeCallback(iTotalTime);
                }
            }
        });
    }

    void onDeviceMusicPlayModeCallback(final int iPlayMode) {
        mStateInfos.playMode = iPlayMode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicPlayModeCallback(iPlayMode);
                }
            }
        });
    }

    void onDeviceMusicCurrentPlayModeCallback(final int iCurrentPlayMode) {
        mStateInfos.currentPlayMode = iCurrentPlayMode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicCurrentPlayModeCallback(iCurrentPlayMode);
                }
            }
        });
    }

    void onDeviceModeListCallback(final List<String> modeLists) {
        // The mode list is not stored in mStateInfos and is passed on as the same object.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceModeListCallback(modeLists);
                }
            }
        });
    }

    /**
     * Delay in milliseconds between timeout checks. The check reads it each time it reschedules,
     * so a new value from setDeviceCommandTimeout applies from the next scheduling onward.
     */
    private int mDeviceCommandTimeoutInterval = 600;

    public void setDeviceCommandTimeout(int time) {
        mDeviceCommandTimeoutInterval = time;
    }

    /**
     * Self-rescheduling check that runs on the work thread while a device is connected. A reported
     * timeout triggers a fresh inquiry, but only when periodic inquiry is on. Once
     * mConnectedDevice is null the chain stops. Each run drops a check still queued from an
     * earlier connection, so a quick reconnect does not run two chains.
     */
    private Runnable mCommandTimeoutCheckingRunnable = new Runnable() {
        @Override
        public void run() {
            mProfileWorkThread.handler().removeCallbacks(this);
            // With the defaults (600 ms checks) and an inquiry interval of 2000, a timeout found
            // at a check queues an inquiry 2 s later, while checks keep running every 600 ms.
            if (0 != commandListTimeoutCheck() && 0 != mDeviceInquireTimeInterval) {
                // 有指令超时，重新查询设备
                mProfileWorkThread.handler().postDelayed(mDeviceInquireCommandRunnable, mDeviceInquireTimeInterval);
            }

            if (mConnectedDevice != null) {
                mProfileWorkThread.handler().postDelayed(mCommandTimeoutCheckingRunnable, mDeviceCommandTimeoutInterval);
            }
        }
    };

    @Override
    public void onDeviceConnection(BluetoothDevice device, int state) {
        // CONNECTION_OK for the current device clears stale commands and starts the timeout-check
        // chain. A failure or a disconnect only stops inquiry and clears the cache. All of this
        // runs before the superclass updates its own connection state.
        if (state == CONNECTION_OK) {
            if (deviceEquals(device, mCurrentDevice)) {
                mProfileWorkThread.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 停止设备查询，及时清除失效的指令
                        mDeviceInquireTimeInterval = 0;
                        JL_bluetoothProtocolCleanupCache();
                    }
                });
                // Posted after the cleanup on the same looper, so the first check runs 600 ms (by
                // default) after the cache is cleared.
                mProfileWorkThread.handler().postDelayed(mCommandTimeoutCheckingRunnable, mDeviceCommandTimeoutInterval);
            }
        }
        if (CONNECTION_DISCONNECT == state || CONNECTION_FAILED == state) {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    // 停止设备查询，及时清除失效的指令
                    mDeviceInquireTimeInterval = 0;
                    JL_bluetoothProtocolCleanupCache();
                }
            });
        }

        super.onDeviceConnection(device, state);
    }

    /**
     * Periodic inquiry sends JL_COMMAND_DEVICE_INQUIRE. It only reschedules itself after a reply
     * with data 0 while still connected and with a nonzero interval. Setting the interval to 0, or
     * any other reply, ends the chain. Each run drops the inquiries still queued (from the
     * interval being set again, from device commands or timeouts), so only one chain runs.
     */
    private Runnable mDeviceInquireCommandRunnable = new Runnable() {
        @Override
        public void run() {
            mProfileWorkThread.handler().removeCallbacks(this);
            if (0 != mDeviceInquireTimeInterval) {
                // 定时查询设备
                sendCommandToDevice(new byte[]{JL_COMMAND_DEVICE_INQUIRE}, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int respond, int data) {
                        // The respond code is only logged. Rescheduling depends on data alone.
                        log(TAG, "90 onRespond: " + respond + "  data=" + data);
                        if (mConnectedDevice != null) {
                            // For example, with an interval of 1000 and each reply carrying 0,
                            // inquiries go out about 1 s after each reply. A nonzero data value, a
                            // disconnect or an interval of 0 ends the chain.
                            if (0 == data && 0 != mDeviceInquireTimeInterval) {
                                mProfileWorkThread.handler().postDelayed(mDeviceInquireCommandRunnable, mDeviceInquireTimeInterval);
                            }
                        }
                    }

                    @Override
                    public void onRespond(byte[] data) {

                    }
                });
            }
        }
    };

    /**
     * For example, 1000 queues the first inquiry 1 s later. Setting 0 removes nothing from the
     * queue, but a queued inquiry then finds 0 and sends nothing. Calling again while a chain runs
     * adds another pending inquiry, and the first one to run removes the rest.
     */
    public void setDeviceInquireTimeInterval(int time) {
        mDeviceInquireTimeInterval = time;

        if (0 != mDeviceInquireTimeInterval) {
            mProfileWorkThread.handler().postDelayed(mDeviceInquireCommandRunnable, mDeviceInquireTimeInterval);
        }
    }

    /**
     * Always returns 0 once queued. The native result is reported to callback as onRespond(ret, 0)
     * only when it is nonzero and a callback was given.
     */
    public int getModeAttributeValue(final int[] attrs, final byte modeIndex, final JL_BluetoothRcspRespond callback) {
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                int ret = 0;
                // An empty array is passed to native code as null, the same as a null attrs. Only
                // a non-empty array is sent as given.
                if (attrs != null && attrs.length == 0) {
                    ret = sendGetModeAttrsCommand(callback, modeIndex, null);
                } else {
                    ret = sendGetModeAttrsCommand(callback, modeIndex, attrs);
                }
                if (callback != null) {
                    if (ret != 0) {
                        callback.onRespond(ret, 0);
                    }
                }
            }
        });
        return 0;
    }
}
