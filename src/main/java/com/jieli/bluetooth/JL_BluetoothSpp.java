package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial port (SPP over RFCOMM) link to one classic device at a time, and pairing. The link is
 * made on its own thread, which then reads: states go through onSerialCommConnection
 * (CONNECTION_*), every chunk read through onSerialCommDataNotification on that thread. Bond
 * changes go through onBondStatus.
 */
/* package */ class JL_BluetoothSpp extends JL_BluetoothBreProfiles {
    private static final String TAG = JL_BluetoothSpp.class.getSimpleName();

    private final static UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Guards the three link fields below; releaseLink clears them together.
     */
    private final Object mSppLock = new Object();
    private BluetoothDevice mSppDevice;
    /** The link being made or up; a thread whose socket is no longer this one has been dropped */
    private BluetoothSocket mSppSocket;
    /** Set once the link is up */
    private OutputStream mSppOutputStream;
    private JL_BluetoothBondReceiver mBluetoothBondReceiver;

    /**
     * @param context 上下文
     */
    /* package */ JL_BluetoothSpp(Context context) {
        super(context);
        // The bond receiver stays registered until finalize, so bond changes are reported for the
        // object's whole life.
        registerReceiver();
    }

    @Override
    protected void finalize() throws Throwable {
        unregisterReceiver();
        super.finalize();
    }

    /**
     * 连接SPP设备
     * @return 0 请求已发出, 101 无设备, 107 已有连接, 1 失败
     */
    public int connectSPPDevice(final BluetoothDevice device) {
        if (null == device) {
            return 101;
        }
        final BluetoothSocket socket;
        synchronized (mSppLock) {
            // A link still connecting counts too.
            if (null != mSppSocket) {
                return 107;
            }
            try {
                // Only creates the socket; connecting blocks, so it happens on the link thread.
                socket = device.createRfcommSocketToServiceRecord(UUID_SPP);
            } catch (IOException e) {
                log(TAG, "connectSPPDevice: " + e);
                return 1;
            }
            // Set before the thread starts, so disconnectSPPDevice can cancel an attempt in
            // progress by closing this socket.
            mSppDevice = device;
            mSppSocket = socket;
        }
        // Sent before the thread starts, so it comes before that thread's OK or FAILED.
        onSerialCommConnection(device, CONNECTION_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runSppLink(device, socket);
            }
        }, TAG + "-" + device.getAddress()).start();
        return 0;
    }

    private void runSppLink(BluetoothDevice device, BluetoothSocket socket) {
        InputStream inputStream;
        try {
            // A running discovery slows the connection down.
            mBluetoothAdapter.cancelDiscovery();
            socket.connect();
            inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();
            synchronized (mSppLock) {
                // A disconnect during connect() has already released and reported the link; this
                // socket is only closed.
                if (socket != mSppSocket) {
                    throw new IOException("disconnected while connecting");
                }
                mSppOutputStream = outputStream;
                // The output stream is set first, so writes work as soon as OK is seen.
                onSerialCommConnection(device, CONNECTION_OK);
            }
        } catch (IOException e) {
            log(TAG, "runSppLink: " + e);
            closeSocket(socket);
            // Reports FAILED only if this socket is still the current link.
            releaseLink(device, socket, CONNECTION_FAILED);
            return;
        }

        // Chunks of at most 1024 bytes; one device message may arrive split or merged across
        // chunks.
        byte[] buffer = new byte[1024];
        try {
            int len;
            // read returns -1 at end of stream, which ends the loop as an IOException does.
            while ((len = inputStream.read(buffer)) >= 0) {
                if (len > 0) {
                    // Copied because the next read reuses the buffer.
                    onSerialCommDataNotification(device, Arrays.copyOf(buffer, len));
                }
            }
        } catch (IOException e) {
            log(TAG, "runSppLink: " + e);
        }
        // Lost by the peer, unless disconnectSPPDevice has already released and reported it.
        closeSocket(socket);
        releaseLink(device, socket, CONNECTION_DISCONNECT);
    }

    /**
     * Clears the link and reports status, if socket is still the current link. Reported inside
     * the lock, so the states of one link keep their order.
     */
    private void releaseLink(BluetoothDevice device, BluetoothSocket socket, int status) {
        synchronized (mSppLock) {
            // The identity check makes each link report its end once, whether disconnect or the
            // link thread gets here first.
            if (socket == mSppSocket) {
                mSppSocket = null;
                mSppDevice = null;
                mSppOutputStream = null;
                onSerialCommConnection(device, status);
            }
        }
    }

    private void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            log(TAG, "closeSocket: " + e);
        }
    }

    /**
     * 断开SPP设备, reported at once as CONNECTION_DISCONNECT
     * @return 0 正常, 101 无设备, 113 设备未连接
     */
    public int disconnectSPPDevice(BluetoothDevice device) {
        if (null == device) {
            return 101;
        }
        BluetoothSocket socket;
        synchronized (mSppLock) {
            if (!deviceEquals(mSppDevice, device)) {
                return 113;
            }
            // The socket may still be connecting; closing it makes connect() or read() on the link
            // thread throw.
            socket = mSppSocket;
            releaseLink(device, socket, CONNECTION_DISCONNECT);
        }
        closeSocket(socket);
        return 0;
    }

    /**
     * 发送数据给SPP设备, written before it returns
     * @return 0 正常, 101 无设备或数据, 113 设备未连接, 1 写失败
     */
    public int writeDataToSppDevice(BluetoothDevice device, byte[] data) {
        if (null == device || null == data) {
            return 101;
        }
        OutputStream outputStream;
        synchronized (mSppLock) {
            // A link still connecting has no output stream yet, so it also gives 113.
            if (!deviceEquals(mSppDevice, device) || null == mSppOutputStream) {
                return 113;
            }
            outputStream = mSppOutputStream;
        }
        try {
            // Written outside the lock; a disconnect meanwhile makes this throw, which gives 1.
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            log(TAG, "writeDataToSppDevice: " + e);
            return 1;
        }
        return 0;
    }

    //============================================================================================

    public boolean isPaired(BluetoothDevice device) {
        // A null device counts as not paired.
        return null != device && BluetoothDevice.BOND_BONDED == device.getBondState();
    }

    /**
     * 配对, the bond states that follow come through onBondStatus
     * @return 0 请求已发出, 101 无设备, 1 失败
     */
    public int pair(BluetoothDevice device) {
        if (null == device) {
            return 101;
        }
        return callBondMethod(device, "createBond");
    }

    /**
     * 取消配对
     * @return 0 请求已发出, 1 失败
     */
    public int unPair(String address) {
        return callBondMethod(getRemoteDevice(address), "removeBond");
    }

    /**
     * createBond is public only from API 19 and removeBond is hidden, so both are reached by
     * reflection.
     */
    private int callBondMethod(BluetoothDevice device, String name) {
        // A null device or a missing method makes getMethod or invoke throw; every such exception
        // gives 1.
        boolean isSuc = false;
        try {
            Method m = BluetoothDevice.class.getMethod(name);
            // The methods return false when the request is not started.
            isSuc = (boolean) m.invoke(device);
        } catch (Exception e) {
            log(TAG, name + ": " + e);
        }
        return isSuc ? 0 : 1;
    }

    // 注册广播
    private int registerReceiver() {
        // Registered at most once per object.
        if (null == mBluetoothBondReceiver) {
            mBluetoothBondReceiver = new JL_BluetoothBondReceiver();
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(mBluetoothBondReceiver, intentFilter);
        }
        return 0;
    }

    // 注销广播
    private int unregisterReceiver() {
        if (null != mBluetoothBondReceiver) {
            mContext.unregisterReceiver(mBluetoothBondReceiver);
            mBluetoothBondReceiver = null;
        }
        return 0;
    }

    private class JL_BluetoothBondReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // When the extra is missing, ERROR is passed on.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                // Bond changes of every device are passed on, not only those of the SPP device.
                onBondStatus(device, state);
            }
        }
    }
}
