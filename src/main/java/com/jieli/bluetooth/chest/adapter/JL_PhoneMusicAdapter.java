/*
 * Backs a ListView of phone music tracks held as JL_MediaPlayer.Music, building each row from a
 * recycled view and a ViewHolder cached in its tag. The list and the selected position are changed
 * through setters that each call notifyDataSetChanged, so the ListView redraws with the new data.
 * getView then highlights the row whose position equals the stored click position. A tap on a
 * row's right-hand area is passed, with that row's position, to the registered
 * OnItemRightClickListener.
 */
package com.jieli.bluetooth.chest.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.framework.JL_FormatHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 播音列表适配器
 */

public class JL_PhoneMusicAdapter extends BaseAdapter {


    /**
     * Caches the row's child views after the first findViewById lookups so recycled rows skip
     * those lookups.
     */
    static class ViewHolder {
        public ImageView mSelected;
        public TextView mTitle;
        public TextView mTitleId;
        public TextView mDuration;
        public TextView mArtist;
        public View mItemLeft;
        public View mItemRight;
        public ImageView mItemRightImg;
    }

    /**
     * Starts empty so getCount is 0 before any list is set; setMusicList stores the caller's list
     * itself, so remove changes that same list and getMusicList hands it back.
     */
    private List<JL_MediaPlayer.Music> mMusicList = new ArrayList<>();
    private Context mContext;
    /**
     * Defaults to 0, so the first row shows as selected until setClickPosition is called; a value
     * outside the list highlights no row.
     */
    private int mClickPosition;
    private OnItemRightClickListener mRightClickListener;

    public void setMusicList(List<JL_MediaPlayer.Music> musicList) {
        this.mMusicList = musicList;
        notifyDataSetChanged();
    }

    public JL_PhoneMusicAdapter(Context context) {
        mContext = context;
    }

    /**
     * Redraws without replacing the list, for when the list's contents were changed in place, for
     * instance through the list returned by getMusicList.
     */
    public void refreshMusicList() {
        notifyDataSetChanged();
    }

    public void clear() {
        this.mMusicList = new ArrayList<JL_MediaPlayer.Music>();
        notifyDataSetChanged();
    }

    /**
     * Returns false and leaves the list unchanged when position is negative or not below the size,
     * e.g. position 3 on a three-track list; otherwise removes that track and redraws.
     */
    public boolean remove(int position) {
        if (position < 0 || this.mMusicList.size() <= position) {
            return false;
        }
        this.mMusicList.remove(position);
        notifyDataSetChanged();
        return true;
    }

    /**
     * Only moves the highlight; getView compares this value with each row's position.
     */
    public void setClickPosition(int clickPosition) {
        this.mClickPosition = clickPosition;
        notifyDataSetChanged();
    }

    public void setRightClickListener(OnItemRightClickListener listener) {
        this.mRightClickListener = listener;
    }

    public int getClickPosition() {
        return mClickPosition;
    }

    public List<JL_MediaPlayer.Music> getMusicList() {
        return this.mMusicList;
    }

    @Override
    public int getCount() {
        return mMusicList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMusicList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are the row positions, so they shift when a track is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_phone_music_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mSelected = (ImageView) convertView.findViewById(R.id.selected);
            viewHolder.mTitleId = (TextView) convertView.findViewById(R.id.title_id);
            viewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
            viewHolder.mDuration = (TextView) convertView.findViewById(R.id.duration);
            viewHolder.mArtist = (TextView) convertView.findViewById(R.id.artist);
            viewHolder.mItemLeft = convertView.findViewById(R.id.item_left);
            viewHolder.mItemRight = convertView.findViewById(R.id.item_right);
            viewHolder.mItemRightImg = (ImageView) convertView.findViewById(R.id.item_right_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Rows are recycled, so text, layout params, click listener and selection state are all
        // set again on every call, not only at inflate time.
        // Numbering is 1-based, e.g. position 0 shows "1.".
        viewHolder.mTitleId.setText((position + 1) + ".");
        String title;
        // Titles of 15 characters or more are cut to their first 10 characters plus "...", e.g. a
        // 20-character title shows 10 characters and "..."; a 14-character title is shown whole.
        if (mMusicList.get(position).getMusicTitle().length() >= 15) {
            title = mMusicList.get(position).getMusicTitle().substring(0, 10) + "...";
        } else {
            title = mMusicList.get(position).getMusicTitle();
        }
        viewHolder.mTitle.setText(title);
        viewHolder.mDuration.setText(JL_FormatHelper.formatDuration(mMusicList.get(position).getMusicDuration()));
        String artist;
        // Artists are shortened by the same 15/10 rule, and a "-" is appended in every case.
        if (mMusicList.get(position).getMusicArtist().length() >= 15) {
            artist = mMusicList.get(position).getMusicArtist().substring(0, 10) + "...";
        } else {
            artist = mMusicList.get(position).getMusicArtist();
        }
        viewHolder.mArtist.setText(artist + "-");

        // The left area fills the row, while the right area is fixed at 170 pixels wide; both take
        // the row's full height, and these params are rebuilt on every bind.
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        viewHolder.mItemLeft.setLayoutParams(leftParams);

        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(170,
                LinearLayout.LayoutParams.MATCH_PARENT);
        viewHolder.mItemRight.setLayoutParams(rightParams);

        // The listener is replaced on every bind, so a recycled row reports its current position
        // rather than the one it was inflated for; nothing happens when no listener is set.
        viewHolder.mItemRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mRightClickListener != null) {
                    mRightClickListener.onClick(v, position);
                }
            }
        });

        // Both branches set the image and the background so a recycled row that was selected
        // earlier loses its highlight.
        if (position == mClickPosition) {
            viewHolder.mSelected.setImageResource(R.drawable.listview_item_selected);
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.text_gray));
        } else {
            viewHolder.mSelected.setImageResource(R.color.transparent);
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.text_white));
        }

        return convertView;
    }

    /**
     * Receives the clicked right-hand view and the row's position.
     */
    public interface OnItemRightClickListener {
        void onClick(View v, int position);
    }
}
