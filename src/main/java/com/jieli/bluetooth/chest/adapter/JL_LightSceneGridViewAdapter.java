/*
 * Supplies the cells of a light scene grid, each a title with an image resource id, in the order
 * they were added. setSelectedIndex stores one grid position and redraws. getView gives that cell
 * the selected text colour and its selected image, and gives other cells the normal colour and
 * image. Cells are recycled through a ViewHolder tag.
 */
package com.jieli.bluetooth.chest.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetooth.chest.R;

import java.util.ArrayList;
import java.util.List;

public class JL_LightSceneGridViewAdapter extends BaseAdapter {
    private static final String TAG = JL_LightSceneGridViewAdapter.class.getSimpleName();
    private List<JL_SceneItem> mSceneList = new ArrayList<>();
    private Context mContext;
    /**
     * -1 selects no cell, since grid positions start at 0.
     */
    private int mSelectedIndex = -1;

    public JL_LightSceneGridViewAdapter(Context context) {
        super();

        mContext = context;
    }

    /**
     * Each add notifies, so adding several scenes redraws once per scene.
     */
    public void add(String strName, int iImageId) {
        mSceneList.add(new JL_SceneItem(strName, iImageId));
        notifyDataSetChanged();
    }

    public void clear() {
        mSceneList.clear();
    }

    /**
     * iIndex is a grid position compared directly with i in getView.
     */
    public void setSelectedIndex(int iIndex) {
        mSelectedIndex = iIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSceneList.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return mSceneList.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;

        View v = view;
        if (null == v) {
            v = LayoutInflater.from(mContext).inflate(R.layout.layout_light_scene_grid_item, null);
            holder = new ViewHolder();
            holder.mImageView = (ImageView) v.findViewById(R.id.eq_style_image);
            holder.mTextView = (TextView) v.findViewById(R.id.textView1);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.mTextView.setText(mSceneList.get(i).mTitle);
        // Both branches set the colour and the image, so a recycled cell is fully reset for its
        // new position.
        if (mSelectedIndex == i) {
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.text_eq_selected));
            holder.mImageView.setImageResource(mSceneList.get(i).mImageSelectedId);
        } else {
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.text_black));
            holder.mImageView.setImageResource(mSceneList.get(i).mImageId);
        }

        return v;
    }

    private class ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;
    }

    private class JL_SceneItem {
        public String mTitle;
        public int mImageId;
        public int mImageSelectedId;

        /**
         * The selected image starts equal to the normal image. For example, scene ("Party", 12)
         * shows image 12 selected or not, and only the text colour changes unless mImageSelectedId
         * is reassigned.
         */
        public JL_SceneItem(String title, int imageId) {
            mTitle = title;
            mImageId = imageId;
            mImageSelectedId = imageId;
        }
    }
}
