/*
 * Browses the music files stored on a connected device over the inherited mJLBluetoothRcsp link,
 * and plays or pauses them. onCreateView wires the views and registers jlBluetoothRcspCallback.
 * The first data push report on that callback sets mCurrentPath to the device root and requests
 * its listing. Every directory request goes through sendGetDirInfoCommand, and its entries arrive
 * later in onDeviceDirInfoCallback, which appends them to the adapter and moves mCurrentPath's
 * start index on for the next page. mCurrentPath is null until that first root load, and onDestroy
 * unregisters the callback that onCreateView registered.
 */
package com.jieli.bluetooth.chest.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.bluetooth.chest.JL_DeviceMusicDetailActivity;
import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.adapter.JL_FileExplorerAdapter;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.popwindow.JL_DeviceMusicPopWindow;
import com.jieli.bluetooth.chest.widgets.JL_RefreshListView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.List;

/**
 * Also acts as one selectable box mode: the getters at the end supply its internal name, label and
 * icons, and setModeIndex forwards the chosen index to the device.
 */
public class JL_DeviceMusicFragment extends JL_BTBoxModeFragment {

    private static final String TAG = JL_DeviceMusicFragment.class.getSimpleName();

    private View mFragmentView;
    private LinearLayout mImageViewReturn;
    private LinearLayout mImageViewUpdate;
    private JL_RefreshListView mJLRefreshFileListView;
    private JL_FileExplorerAdapter mJLFileExplorerAdapter;
    private TextView mTextViewCurrentPath;
    /**
     * Path of the directory being browsed, shared by every click handler and the listing callback;
     * its start index tells the next listing request where to resume.
     */
    private JL_BluetoothRcspDeviceMusic.JL_DevicePath mCurrentPath;
    private boolean mIsPost;
    private TextView mMusicName;
    private Button mButtonStartStop;
    /**
     * Last device index reported; it starts at 0, so a first report of any other index reloads the
     * root listing.
     */
    private int mDeviceIndex;
    private JL_DeviceMusicPopWindow deviceMusicPopWindow;
    private boolean mIsFirst = false;
    /**
     * Mirrors the device's play state and is set only by play-state reports in onDeviceCommand,
     * never by the button's own responses.
     */
    private boolean mIsPlay = false;
    /**
     * Kept in fields because the play response reads them later; a second tap before that response
     * arrives replaces them.
     */
    private JL_BluetoothRcspDeviceMusic.JL_FileInfoItem mFileItem;
    private int mCurrentPlayFile;

    public JL_DeviceMusicFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to false when the fragment was created without arguments.
            mIsPost = bundle.getBoolean("isPost");
        } else {
            mIsPost = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mFragmentView = inflater.inflate(R.layout.fragment_device_music, container, false);

        mTextViewCurrentPath = (TextView)mFragmentView.findViewById(R.id.item_path);

        mImageViewReturn = (LinearLayout) mFragmentView.findViewById(R.id.listview_return_btn);
        mImageViewReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Level 1 is the root, so the back action does nothing there, nor before the
                // device's first report has set the path.
                if (null != mCurrentPath && 1 != mCurrentPath.getCurrentPathLevel()) {
                    mJLFileExplorerAdapter.clear();
                    mCurrentPath.back();
                    mTextViewCurrentPath.setText(mCurrentPath.getPathString());
                    sendGetDirInfoCommand();
                }
            }
        });

        mImageViewUpdate = (LinearLayout) mFragmentView.findViewById(R.id.update_file);
        mImageViewUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to refresh before the device's first report has set the path.
                if (null == mCurrentPath) {
                    return;
                }
                mJLFileExplorerAdapter.clear();
                // Resetting the start index to 1 makes the refresh fetch the directory again from
                // its first entry instead of continuing after the rows already shown.
                mCurrentPath.setStartIndex(1);
                mTextViewCurrentPath.setText(mCurrentPath.getPathString());
                sendGetDirInfoCommand();
            }
        });

        mJLRefreshFileListView = (JL_RefreshListView) mFragmentView.findViewById(R.id.file_list);
        mJLFileExplorerAdapter = new JL_FileExplorerAdapter(getActivity());
        mJLRefreshFileListView.setAdapter(mJLFileExplorerAdapter);
        // Pull-down refresh is off; pulling up fetches the next page of the current directory from
        // the path's start index.
        mJLRefreshFileListView.setPullRefreshEnable(false);
        mJLRefreshFileListView.setPullLoadEnable(true);
        mJLRefreshFileListView.setXListViewListener(new JL_RefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "onRefresh: " );
            }

            @Override
            public void onLoadMore() {
                // Nothing to load before the device's first report has set the path.
                if (null == mCurrentPath) {
                    mJLRefreshFileListView.stopLoadMore();
                    return;
                }
                sendGetDirInfoCommand();
            }
        });

        mJLRefreshFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag must hold the adapter's ViewHolder, which carries the item the row
                // shows.
                JL_FileExplorerAdapter.ViewHolder viewHolder = (JL_FileExplorerAdapter.ViewHolder) view.getTag();
                JL_BluetoothRcspDeviceMusic.JL_FileInfoItem fileInfoItem = viewHolder.mFileInfoItem;

                // Directories are entered: the list is cleared, the item is appended to the path
                // and the new directory is fetched. Regular files are played instead.
                if (!fileInfoItem.isRegFile()) {
                    mJLFileExplorerAdapter.clear();
                    mCurrentPath.append(fileInfoItem);
                    mTextViewCurrentPath.setText(mCurrentPath.getPathString());
                    sendGetDirInfoCommand();
                } else {
                    // The file is appended to a copy so that the browsing path, and with it the
                    // back and refresh actions, stays on the directory.
                    JL_BluetoothRcspDeviceMusic.JL_DevicePath filePath = mCurrentPath.copy();
                    filePath.append(fileInfoItem);
                    mCurrentPlayFile = fileInfoItem.getClusterIndex();
                    mFileItem = fileInfoItem;
                    mJLBluetoothRcsp.deviceMusicPlayFile(filePath, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int ret, int data) {
                            super.onRespond(ret, data);
                            if (ret == 0) {
                                mJLFileExplorerAdapter.setCurrentFile(mCurrentPlayFile);
                                mMusicName.setText(mFileItem.getFileName());
                            }
                        }
                    });
                }
            }
        });

        mButtonStartStop = (Button)mFragmentView.findViewById(R.id.device_music_btnStartStop);
        mButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the device has sent a play-state report, mIsPlay is false and the button
                // always sends play.
                if (mIsPlay) {
                    mJLBluetoothRcsp.deviceMusicPause(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int ret, int data) {
                            if (ret == 0) {
                                mButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                            }
                        }
                    });
                } else {
                    mJLBluetoothRcsp.deviceMusicPlay(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int ret, int data) {
                            if (ret == 0) {
                                mButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                            }
                        }
                    });
                }
            }
        });

        ImageView imageViewMoreIcon = (ImageView)mFragmentView.findViewById(R.id.device_music_more_icon);
        imageViewMoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created once on the first tap and reused; onDestroy drops it.
                if (deviceMusicPopWindow == null) {
                    deviceMusicPopWindow = new JL_DeviceMusicPopWindow(getActivity());
                }
                JL_DeviceMusicFragment.this.showPopFromBottom(v, deviceMusicPopWindow);
            }
        });

        mMusicName = (TextView)mFragmentView.findViewById(R.id.device_music_name);
        mMusicName.setMovementMethod(new ScrollingMovementMethod());
        mMusicName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), JL_DeviceMusicDetailActivity.class);
                startActivity(intent);
            }
        });

        // This arms the one-time root load that runs on the first data push report.
        mIsFirst = true;
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);

        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deviceMusicPopWindow = null;
        // Matches the registration in onCreateView, so reports stop reaching a destroyed fragment.
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shows a wait box, asks the device for up to 20 entries of mCurrentPath, and returns
     * getDirFiles' result code. The entries come through onDeviceDirInfoCallback, not through this
     * respond object. mCurrentPath must already be set.
     */
    private int sendGetDirInfoCommand() {
        JL_MessageBox.showProcess(getActivity().getCurrentFocus(), R.string.msg_wait_dir_info);

        int ret = mJLBluetoothRcsp.getDirFiles(mCurrentPath, 20, false, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(byte[] respond) {
                super.onRespond(respond);
            }

            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);

                // A non-zero ret shows a failure message in the wait dialog's place and ends the
                // load-more footer. Both are posted to the UI thread and skipped once the
                // fragment is detached.
                if (ret != 0) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mJLRefreshFileListView.stopLoadMore();
                                JL_MessageBox.showConfirmation(activity.getCurrentFocus(), "Failed");
                            }
                        });
                    }

                }
            }
        });


        return ret;
    }

    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onDeviceDirInfoCallback(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> dirInfo) {
            // Any listing reply ends both the wait box and the load-more footer, even an empty
            // one.
            JL_MessageBox.dismiss();
            mJLRefreshFileListView.stopLoadMore();
            // An empty or null list changes nothing else, so the path text and the start index
            // stay as they were.
            if (dirInfo == null || dirInfo.size() == 0) return;
            // the first entry describes the directory itself
            if (dirInfo.get(0).getClusterIndex() == mCurrentPath.getCurrentDirIndex()) {
                mCurrentPath.setCurrentFileName(dirInfo.get(0).getFileName());
                mTextViewCurrentPath.setText(mCurrentPath.getPathString());
                dirInfo.remove(0);

                if (dirInfo.size() != 0) {
                    mJLFileExplorerAdapter.addFiles(dirInfo);
                    // Start indices count from 1: if the adapter holds 19 rows after adding, the
                    // next load-more request starts at 20.
                    mCurrentPath.setStartIndex(mJLFileExplorerAdapter.getCount() + 1);
                } else {
                    // A reply with only the directory entry means no files remain past the start
                    // index.
                    JL_MessageBox.showToastShort(R.string.msg_no_more_file);
                }
            }
        }

        @Override
        public void onDeviceMusicCurrentFileClusterNumberCallback(int iCluster) {
            mJLFileExplorerAdapter.setCurrentFile(iCluster);
        }

        @Override
        public void onDeviceMusicPlayFileNameCallback(String fileName) {
            mMusicName.setText(fileName);
        }

        @Override
        public void onDeviceMusicDeviceIndexNumCallback(int iDeviceIndex) {
            // When the index changes, the adapter and path are reset to the root and fetched
            // again. This is posted through a Handler bound to the calling thread's looper, so it
            // runs after this callback returns.
            if (iDeviceIndex != mDeviceIndex) {
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mJLFileExplorerAdapter.clear();
                        mCurrentPath = mJLBluetoothRcsp.getDeviceRootPath(0);
                        mTextViewCurrentPath.setText(mCurrentPath.getPathString());
                        sendGetDirInfoCommand();
                    }
                });

            }

            // Stored whether or not it changed, so repeated reports of the same index do nothing.
            mDeviceIndex = iDeviceIndex;
        }

        @Override
        public boolean onDeviceCommand(byte[] command, byte[] data) {
            // When the first two bytes match, at least four bytes are read from command.
            if (command[0] == 0x01 && command[1] == 0x01) {
                // play state report
                if (command[2] == JL_BluetoothRcsp.JL_MUSIC_COMMAND_PLAY_CONTROL) {
                    // Play and pause set the button and mIsPlay. Any other value leaves both
                    // unchanged.
                    switch (command[3]) {
                        case JL_BluetoothRcsp.JL_MUSIC_COMMAND_PLAY:
                            mButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                            mIsPlay = true;
                            break;
                        case JL_BluetoothRcsp.JL_MUSIC_COMMAND_PAUSE:
                            mButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                            mIsPlay = false;
                            break;
                    }
                } else if (command[2] == JL_BluetoothRcsp.JL_MUSIC_COMMAND_DATA_PUSH){
                    // Only the first data push after the view is created loads the root listing.
                    // Later reports leave the browsed path and list alone.
                    if (mIsFirst) {
                        // Cleared before the request, so later data pushes leave the browsed path
                        // and list alone until the view is created again.
                        mIsFirst = false;
                        mJLFileExplorerAdapter.clear();
                        mCurrentPath = mJLBluetoothRcsp.getDeviceRootPath(0);
                        mTextViewCurrentPath.setText(mCurrentPath.getPathString());
                        sendGetDirInfoCommand();
                    }
                }
            }

            // Returns false for every command, handled or not.
            return false;
        }
    };

    @Override
    public String getInternalName() {
        // Fixed key naming this mode; the label and icons below are resources.
        return "music.app";
    }

    @Override
    public int getModeNameId() {
        return R.string.device_music;
    }

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_device_music;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_device_music_selected;
    }

    @Override
    public int setModeIndex(int modeIndex) {
        // The index is cast to a byte, so values above 127 wrap: 200 is sent as -56. The method
        // returns 0 whatever the device does.
        mJLBluetoothRcsp.setDeviceMusicModeIndex((byte) modeIndex);
        return 0;
    }
}
