/*
 * Controls music on the connected device through RCSP: selecting its storage, browsing folders,
 * and playing, pausing, skipping or seeking. The folder browser keeps the path as a JL_DevicePath,
 * a stack of JL_FileInfoItem levels starting at ROOT. getDirFiles sends the cluster index of every
 * level, and getFileItems turns the reply bytes into items through native code. Folder and
 * play-file requests need RCSP up and a mode index set first; they are posted to the profile work
 * thread and their result comes later through the callback. The simple controls build short byte
 * frames and hand them straight to sendCommandToDevice.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class JL_BluetoothRcspDeviceMusic extends JL_BluetoothRcspCommunication {

    public static final byte JL_MUSIC_COMMAND_DATA_PUSH = 0;
    public static final byte JL_MUSIC_COMMAND_DATA_ASK = 1;
    public static final byte JL_MUSIC_COMMAND_FILE_TYPE_SET = -1;
    public static final byte JL_MUSIC_COMMAND_DIR_LIST = -2;
    public static final byte JL_MUSIC_COMMAND_PLAY_FILE = -3;
    /**
     * Sub-command values repeat across groups (PREV, FILE_PREV and PLAY are all 0). The
     * command-group byte sent before them decides which meaning applies.
     */
    public static final byte JL_MUSIC_COMMAND_DEVICE_PREV = 0x00;
    public static final byte JL_MUSIC_COMMAND_DEVICE_NEXT = 0x01;
    public static final byte JL_MUSIC_COMMAND_DEVICE_SET = 0x02;
    public static final byte JL_MUSIC_COMMAND_FILE_PREV = 0x00;
    public static final byte JL_MUSIC_COMMAND_FILE_NEXT = 0x01;
    public static final byte JL_MUSIC_COMMAND_FILE_SELECT = 0x02;
    public static final byte JL_MUSIC_COMMAND_FILE_REMOVE = 0x03;

    public static final byte JL_MUSIC_COMMAND_PLAY = 0x00;
    public static final byte JL_MUSIC_COMMAND_PAUSE = 0x01;
    public static final byte JL_MUSIC_COMMAND_FORWARD = 0x02;
    public static final byte JL_MUSIC_COMMAND_BACKWARD = 0x03;

    public static final byte JL_MUSIC_COMMAND_MUSIC_INFO_PUSH = 0x04;
    public static final byte JL_MUSIC_COMMAND_MUSIC_INFO_PULL = 0x05;

    public static final byte JL_MUSIC_COMMAND_DEVICE_CONTROL = 0x06;
    public static final byte JL_MUSIC_COMMAND_FILE_CONTROL = 0x02;
    public static final byte JL_MUSIC_COMMAND_PLAY_CONTROL = 0x03;
    public static final byte JL_MUSIC_COMMAND_PLAY_MODE = 0x07;
    public static final byte JL_MUSIC_COMMAND_GET_ID3 = 0x08;
    /**
     * Declared as an int so it can hold 0xFF; cast to byte it is sent as -1.
     */
    public static final int JL_SET_NEXT_PLAY_MODE = 0xFF;
    public static final byte JL_MUSIC_COMMAND_PLAY_LOVE = 0x0A;

    public static final byte JL_MUSIC_COMMAND_ID3V1 = 0;
    public static final byte JL_MUSIC_COMMAND_ID3V2 = 1;

    public static final int JL_MUSIC_DEVICE_SD1 = 0;
    public static final int JL_MUSIC_DEVICE_SD2 = 1;
    public static final int JL_MUSIC_DEVICE_USB = 2;

    /**
     * Powers of two, one bit each.
     */
    public static final int JL_PLAY_MODE_ALL_DEVICE = 1;
    public static final int JL_PLAY_MODE_SINGLE_DEVICE = 2;
    public static final int JL_PLAY_MODE_SINGLE_FILE = 4;
    public static final int JL_PLAY_MODE_SINGLE_DEVICE_RANDOM = 8;
    public static final int JL_PLAY_MODE_FOLDER_RECYCLE = 16;

    /**
     * Both indexes start at -1, meaning not set.
     */
    private byte mDeviceMusicDeviceIndex;
    private byte mModeIndex;

    /**
     * One entry of a device folder listing. Its cluster index is what folder and play requests
     * send to the device.
     */
    public class JL_FileInfoItem {
        String mFileName;
        int mClusterIndex;
        boolean mIsRegFile;
        private boolean isLove;

        public void setLove(boolean love) {
            isLove = love;
        }

        public boolean isLove() {
            return isLove;
        }

        public JL_FileInfoItem(String filename, int clusterIndex, int isReg){
            mFileName = filename;
            mClusterIndex = clusterIndex;
            // Any nonzero isReg counts as true, e.g. 1 or -1.
            mIsRegFile = 0 != isReg;
        }

        void setFileName(String filename){
            mFileName = filename;
        }

        public String getFileName(){
            return mFileName;
        }
        public int getClusterIndex(){
            return mClusterIndex;
        }
        public boolean isRegFile(){
            return  mIsRegFile;
        }

        @Override
        public String toString() {
            return "JL_FileInfoItem{" +
                    "mFileName='" + mFileName + '\'' +
                    ", mClusterIndex=" + mClusterIndex +
                    ", mIsRegFile=" + mIsRegFile +
                    ", isLove=" + isLove +
                    '}';
        }
    }

    /**
     * 设备文件路径
     */
    public class JL_DevicePath {
        /**
         * Where the next listing starts; root paths, back and append all set it to 1.
         */
        int mStartIndex;
        int mDeviceIndex;
        /**
         * Levels from the root, with ROOT first as built by getDeviceRootPath; the last entry is
         * the current level.
         */
        List<JL_FileInfoItem> mDirs;

        /**
         * Copies the list but not the items, so setCurrentFileName on a copy also renames the
         * original's last item.
         */
        JL_DevicePath(JL_DevicePath devicePath) {
            this.mDeviceIndex = devicePath.mDeviceIndex;
            this.mStartIndex = devicePath.mStartIndex;
            this.mDirs = new ArrayList<JL_FileInfoItem>(devicePath.mDirs);
        }

        JL_DevicePath(int deviceIndex, int currentIndex, List<JL_FileInfoItem> dirs) {
            mDeviceIndex = deviceIndex;
            mStartIndex = currentIndex;
            mDirs = dirs;
        }

        public JL_FileInfoItem getFileItem() {
            // Returns null for an empty path.
            return mDirs.size() == 0 ? null : mDirs.get(mDirs.size() - 1);
        }

        /**
         * Each level is followed by a slash, e.g. ROOT then MUSIC gives ROOT/MUSIC/.
         */
        public String getPathString() {
            String pathString = "";
            for (JL_FileInfoItem item : mDirs) {
                pathString += item.getFileName();
                pathString += "/";
            }
            return pathString;
        }

        public boolean isRegFile() {
            // An empty path reports true.
            return mDirs.size() > 0 ? mDirs.get(mDirs.size() - 1).isRegFile() : true;
        }

        public String getFileNameString() {
            String pathString = "";
            if (mDirs.size() > 0) {
                pathString = mDirs.get(mDirs.size() - 1).getFileName();
            }
            return pathString;
        }

        public int getCurrentPathLevel() {
            return mDirs.size();
        }

        public int getCurrentDirIndex() {
            // Needs at least one level; on an empty list get(-1) throws.
            return mDirs.get(mDirs.size() - 1).getClusterIndex();
        }

        public void setCurrentFileName(String filename) {
            if (mDirs.size() > 0) {
                mDirs.get(mDirs.size() - 1).setFileName(filename);
            }
        }

        public JL_DevicePath copy() {
            return new JL_DevicePath(this);
        }

        /**
         * Never removes the last remaining level, so the root stays; the start index resets either
         * way.
         */
        public void back() {
            mStartIndex = 1;
            if (1 < mDirs.size()) {
                mDirs.remove(mDirs.size() - 1);
            }
        }

        public void append(JL_FileInfoItem dirItem) {
            mStartIndex = 1;
            mDirs.add(dirItem);
        }

        public void setStartIndex(int startIndex) {
            mStartIndex = startIndex;
        }

        public int getLevel() {
            return mDirs.size();
        }
    }

    /**
     * A value of -1 in both indexes marks them unset until the setters run. This class's native
     * module starts here and is finalized after the superclass in finalize.
     */
    JL_BluetoothRcspDeviceMusic(Context context) {
        super(context);
        mModeIndex = -1;
        mDeviceMusicDeviceIndex = -1;
        jniModuleInitialize();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        jniModuleFinalize();
    }


    public int setDeviceMusicModeIndex(byte modeIndex) {
        mModeIndex = modeIndex;
        return 0;
    }

    @Override
    public byte getDeviceMusicModeIndex() {
        return mModeIndex;
    }

    public byte getDeviceMusicDeviceIndex() {
        return mDeviceMusicDeviceIndex;
    }

    @Override
    public void setDeviceMusicDeviceIndex(byte index) {
        mDeviceMusicDeviceIndex = index;
    }

    public List<JL_FileInfoItem> getFileItems(byte[] data) {
        List<JL_FileInfoItem> fileInfoItems = new ArrayList<JL_FileInfoItem>();
        // A 4-byte reply is taken as an empty listing and skips native parsing. Otherwise the
        // parsed list is copied into a new ArrayList.
        if(4 == data.length)
        {
            return fileInfoItems;
        }
        fileInfoItems = getFileInfoItems(data);
        return new ArrayList<JL_FileInfoItem>(fileInfoItems);
    }

    /**
     * 获取设备根目录
     *
     * @param deviceIndex 设备的盘符索引
     * @return 设备路径
     */
    public JL_DevicePath getDeviceRootPath(int deviceIndex) {
        JL_FileInfoItem rootFileItem = new JL_FileInfoItem("ROOT", 0, 0);
        List<JL_FileInfoItem> files = new ArrayList<JL_FileInfoItem>();
        files.add(rootFileItem);
        JL_DevicePath devicePath = new JL_DevicePath(deviceIndex, 1, files);
        return devicePath;
    }

    public JL_DevicePath copy(JL_DevicePath devicePath) {
        return new JL_DevicePath(devicePath);
    }

    /**
     * 获取设备目录的列表
     * @param path 获取列表的路径
     * @param count 获取文件的数目
     * @param hasCache 是否启动缓存
     * @return 参数的有效性
     */
    public int getDirFiles(final JL_DevicePath path, final int count, final boolean hasCache, final JL_BluetoothRcspRespond callback) {
        // Returns 12 while RCSP is down and 102 while no mode index is set. A return of 0 only
        // means the request was queued.
        if(!mRcspState)return 12;
        if(-1 == mModeIndex)return 102;
        // Sends the cluster index of every level from the root down, e.g. [0, 37] for one
        // subfolder. Read here, so the caller may change the path once this returns.
        int pathLevel = path.mDirs.size();
        final int[] clusterList = new int[pathLevel];
        for (int i = 0; i < pathLevel; ++i) {
            clusterList[i] = path.mDirs.get(i).mClusterIndex;
        }
        final int startIndex = path.mStartIndex;
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                // mModeIndex is read when the task runs, not when it is queued. A nonzero native
                // result is reported to the callback, if one is given, as onRespond(1, 0).
                int ret  = sendGetDirInfoCommand(callback,mModeIndex,startIndex,count,hasCache?1:0,clusterList);
                if(0 != ret && null != callback){
                    callback.onRespond(1,0);
                }
            }
        });
        return 0;
    }

    /**
     * 播放设备制定路径下的音频文件
     *
     * @param path 文件路径
     * @return 参数的有效性
     */
    public int deviceMusicPlayFile(JL_DevicePath path, final JL_BluetoothRcspRespond callback) {
        if(!mRcspState)return 12;
        if(-1 == mModeIndex)return 102;
        // Only the last level's cluster index is sent, e.g. [37] for ROOT/MUSIC when MUSIC has
        // cluster 37. An empty path makes get(-1) throw.
        final int[] clusterList = {path.mDirs.get(path.mDirs.size() - 1).mClusterIndex};
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                sendPlayMusicFileRequest(callback,mModeIndex,clusterList);
            }
        });
        return 0;
    }

    /**
     * The caller's array goes to the task as is, not copied, so changing it before the task runs
     * changes what is sent.
     */
    public int deviceMusicPlayFile(final int[] clusterList, final JL_BluetoothRcspRespond callback) {
        if(!mRcspState)return 12;
        if(-1 == mModeIndex)return 102;
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                sendPlayMusicFileRequest(callback,mModeIndex,clusterList);
            }
        });
        return 0;
    }

    public int deviceMusicSetPrevDevice(JL_BluetoothRcspRespond respond) {
        // Frame layout for the controls below: 1, the mode index, the command group, the
        // sub-command, plus an argument for DEVICE_SET. Unlike getDirFiles, these do not check the
        // mode index for -1.
        byte[] command = { 1,getDeviceMusicModeIndex(), JL_MUSIC_COMMAND_DEVICE_CONTROL , JL_MUSIC_COMMAND_DEVICE_PREV};
        return sendCommandToDevice(command,respond);
    }
    public int deviceMusicSetNextDevice(JL_BluetoothRcspRespond respond) {
        byte[] command = { 1,getDeviceMusicModeIndex(), JL_MUSIC_COMMAND_DEVICE_CONTROL , JL_MUSIC_COMMAND_DEVICE_NEXT};
        return sendCommandToDevice(command,respond);
    }
    public int deviceMusicSetDevice(int deviceIndex, JL_BluetoothRcspRespond respond) {
        // The cast keeps the low 8 bits, e.g. JL_MUSIC_DEVICE_USB 2 stays 2, and 258 also becomes
        // 2.
        byte[] command = { 1,getDeviceMusicModeIndex(), JL_MUSIC_COMMAND_DEVICE_CONTROL , JL_MUSIC_COMMAND_DEVICE_SET , (byte)deviceIndex};
        return sendCommandToDevice(command,respond);
    }

    public int deviceMusicSetPlayMode(int playMode, JL_BluetoothRcspRespond respond) {
        byte[] command = { 1,getDeviceMusicModeIndex(), JL_MUSIC_COMMAND_PLAY_MODE , (byte)playMode};
        return sendCommandToDevice(command,respond);
    }

    public int deviceMusicSetNextPlayMode(JL_BluetoothRcspRespond respond) {
        // 0xFF becomes the byte -1.
        byte[] command = { 1,getDeviceMusicModeIndex(), JL_MUSIC_COMMAND_PLAY_MODE , (byte)JL_SET_NEXT_PLAY_MODE};
        return sendCommandToDevice(command,respond);
    }

    public int deviceMusicPlay(JL_BluetoothRcspRespond respond) {
        byte[] command = { 1,getDeviceMusicModeIndex(), JL_MUSIC_COMMAND_PLAY_CONTROL , JL_MUSIC_COMMAND_PLAY};
        return sendCommandToDevice(command,respond);
    }

    public int deviceMusicPause(JL_BluetoothRcspRespond respond) {
        byte[] command = { 1,getDeviceMusicModeIndex(), JL_MUSIC_COMMAND_PLAY_CONTROL , JL_MUSIC_COMMAND_PAUSE};
        return sendCommandToDevice(command,respond);
    }

    public int deviceMusicPlayPrev(JL_BluetoothRcspRespond respond) {
        byte[] command = { 1,getDeviceMusicModeIndex(), JL_MUSIC_COMMAND_FILE_CONTROL , JL_MUSIC_COMMAND_FILE_PREV};
        return sendCommandToDevice(command,respond);
    }
    public int deviceMusicPlayNext(JL_BluetoothRcspRespond respond) {
        byte[] command = { 1,getDeviceMusicModeIndex(), JL_MUSIC_COMMAND_FILE_CONTROL , JL_MUSIC_COMMAND_FILE_NEXT};
        return sendCommandToDevice(command,respond);
    }

    public int deviceMusicPlayForward(JL_BluetoothRcspRespond respond) {
        byte[] command = { 1,getDeviceMusicModeIndex(), JL_MUSIC_COMMAND_PLAY_CONTROL , JL_MUSIC_COMMAND_FORWARD};
        return sendCommandToDevice(command,respond);
    }
    public int deviceMusicPlayBackward(JL_BluetoothRcspRespond respond) {
        byte[] command = { 1,getDeviceMusicModeIndex(), JL_MUSIC_COMMAND_PLAY_CONTROL , JL_MUSIC_COMMAND_BACKWARD};
        return sendCommandToDevice(command,respond);
    }

    /**
     * Type 1 decodes as GBK and type 0 as UTF-16LE. Any other type gives the fixed text unicode
     * name, and if decoding throws the result stays unknown name.
     */
    String getJavaString(byte[] bytes, int type) {
        String str = "unknown name";
        try {
            if(1==type){
                str = new String(bytes, "gbk");
            }else if(0 == type){
                str = new String(bytes, "utf-16le");
            }else {
                str = "unicode name";
            }
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Copies the name's characters into a new String and returns the item typed as Object.
     */
    Object createFileInfoItem(String filename, int clusterIndex, int isReg){
        String str = String.copyValueOf(filename.toCharArray());
        return  new JL_FileInfoItem(str,clusterIndex,isReg);
    }

    private native int jniModuleInitialize();
    private native void jniModuleFinalize();

    /**
     * obj carries the respond callback through to native code; cache is 1 or 0 from hasCache.
     */
    private native int sendGetDirInfoCommand(Object obj,int mode, int start,int count ,int cache,  int[] clusterList);

    private native int sendPlayMusicFileRequest(Object obj,int mode,int[] clusterList);

    private native List<JL_FileInfoItem> getFileInfoItems(byte[] data);
}
