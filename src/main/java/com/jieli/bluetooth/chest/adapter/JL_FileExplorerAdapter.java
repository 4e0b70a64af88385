/*
 * Lists the files and folders reported by a device's music storage as JL_FileInfoItem entries,
 * keeping one entry per cluster index. The current file is tracked by cluster index, not by list
 * position, and getView highlights the row whose item has that cluster index. Rows are recycled
 * through a ViewHolder that also carries the row's item for later lookup.
 */
package com.jieli.bluetooth.chest.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.widgets.JL_MarqueeTextView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;

import java.util.ArrayList;
import java.util.List;

public class JL_FileExplorerAdapter extends BaseAdapter {
    private List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> mFileList = new ArrayList<>();
    private Context mContext;
    /**
     * Holds a cluster index, not a position. The start value -1 highlights no row unless an item
     * reports cluster index -1.
     */
    private int mCurrentFile = -1;

    public JL_FileExplorerAdapter(Context context) {
        mContext = context;
    }

    /**
     * For each incoming item, scans the current list for the same cluster index. Items added
     * earlier in the same batch take part in the check, so a batch with clusters 5, 7, 5 added to
     * a list holding {7} adds only 5.
     */
    synchronized public void addFiles(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileNames) {
        for (JL_BluetoothRcspDeviceMusic.JL_FileInfoItem item : fileNames) {
            boolean bFound = false;

            for (JL_BluetoothRcspDeviceMusic.JL_FileInfoItem itemExist : mFileList) {
                if (item.getClusterIndex() == itemExist.getClusterIndex()) {
                    bFound = true;
                    break;
                }
            }

            if (!bFound) {
                mFileList.add(item);
            }
        }

        // Notifies once per batch, even when every item was a duplicate.
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return mFileList.isEmpty();
    }

    public void clear() {
        mFileList.clear();
        notifyDataSetChanged();
    }

    /**
     * iIndex must be a cluster index, such as one returned by getItemClusterIndex, because getView
     * compares it with getClusterIndex.
     */
    public void setCurrentFile(int iIndex) {
        mCurrentFile = iIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int i) {
        return mFileList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        JL_BluetoothRcspDeviceMusic.JL_FileInfoItem fileItem = mFileList.get(i);
        View v;
        ViewHolder viewHolder;

        if (null == view) {
            v = LayoutInflater.from(mContext).inflate(R.layout.layout_device_music_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mFileName = (JL_MarqueeTextView) v.findViewById(R.id.filename);
            viewHolder.mIcon = (ImageView) v.findViewById(R.id.icon);
            viewHolder.mSelected = (ImageView) v.findViewById(R.id.selected);
            v.setTag(viewHolder);
        } else {
            v = view;
            viewHolder = (ViewHolder) v.getTag();
        }

        viewHolder.mFileName.setText(fileItem.getFileName());
        // Non-regular entries get the folder icon; regular files get the music icon.
        if (!fileItem.isRegFile()) {
            viewHolder.mIcon.setImageResource(R.drawable.ic_explorer_folder);
        } else {
            viewHolder.mIcon.setImageResource(R.drawable.ic_explorer_music_file);
        }
        // Both branches set the marker image and the background, so a recycled row never keeps an
        // old highlight.
        if (mCurrentFile == fileItem.getClusterIndex()) {
            viewHolder.mSelected.setImageResource(R.drawable.listview_item_selected);
            v.setBackgroundColor(mContext.getResources().getColor(R.color.text_gray));
        } else {
            viewHolder.mSelected.setImageResource(R.color.transparent);
            v.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        }

        // Keeping the item on the holder lets code that reads the row's tag reach the file entry
        // without a position.
        viewHolder.mFileInfoItem = fileItem;

        return v;
    }

    /**
     * Maps a list position to the cluster index, the form of value that setCurrentFile and the
     * highlight check use.
     */
    public int getItemClusterIndex(int i) {
        return mFileList.get(i).getClusterIndex();
    }

    public class ViewHolder {
        public JL_MarqueeTextView mFileName;
        public ImageView mIcon;
        public ImageView mSelected;
        public JL_BluetoothRcspDeviceMusic.JL_FileInfoItem mFileInfoItem;
    }
}
