/*
 * Supplies the rows of an equaliser style list, each built from a string resource id and an image
 * resource id added in order. setCurrentEQ stores the selected position and redraws, and getView
 * gives that row a distinct text colour. Rows are recycled through a ViewHolder kept as the view's
 * tag.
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

public class JL_EQStyleAdapter extends BaseAdapter {
    private static final String TAG = JL_EQStyleAdapter.class.getSimpleName();
    private List<JL_EQStyleItem> mJLEqStyleItems = new ArrayList<>();
    private Context mContext;
    /**
     * Defaults to 0, so the first row is drawn as selected until setCurrentEQ is called.
     */
    private int mCurrentEQ;

    public JL_EQStyleAdapter(Context context) {
        mContext = context;
    }

    /**
     * Appends without notifying. The row appears at the next notifyDataSetChanged, for example
     * from setCurrentEQ.
     */
    public void add(int stringId, int imageId) {
        JL_EQStyleItem item = new JL_EQStyleItem(stringId, imageId);
        mJLEqStyleItems.add(item);
    }

    public void clear() {
        mJLEqStyleItems.clear();
        notifyDataSetChanged();
    }

    /**
     * index is a list position compared directly with i in getView.
     */
    public void setCurrentEQ(int index) {
        mCurrentEQ = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mJLEqStyleItems.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return mJLEqStyleItems.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View v = view;

        // A recycled view already carries its holder as the tag. Every row is re-coloured and
        // re-filled below, so nothing from its previous position remains.
        if (null == v) {
            holder = new ViewHolder();
            v = LayoutInflater.from(mContext).inflate(R.layout.layout_eq_style_item, null);
            holder.text = (TextView) v.findViewById(R.id.eq_style_name);
            holder.img = (ImageView) v.findViewById(R.id.eq_style_image);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Both branches set a colour, so a recycled row that was once selected loses the
        // highlight.
        if (mCurrentEQ == i) {
            holder.text.setTextColor(mContext.getResources().getColor(R.color.text_eq_selected));
        } else {
            holder.text.setTextColor(mContext.getResources().getColor(R.color.text_black));
        }
        holder.text.setText(mJLEqStyleItems.get(i).mStyleStringId);
        holder.img.setImageResource(mJLEqStyleItems.get(i).mStyleImageId);

        return v;
    }

    static class ViewHolder {
        TextView text;
        ImageView img;
    }

    private class JL_EQStyleItem {
        public int mStyleStringId;
        public int mStyleImageId;

        public JL_EQStyleItem(int stringId, int imageId) {
            mStyleStringId = stringId;
            mStyleImageId = imageId;
        }
    }
}
