/*
 * Drives a RecyclerView of switchable device modes, each a JL_BTBoxModeFragment. Modes must first
 * be registered as supported. active then looks one up by internal name and appends it to the
 * shown list, whose positions are the indexes used everywhere else. setCurrentMode records the new
 * index, repaints the old and new rows through holders kept from binding, and calls the
 * ModeChanged listener. Tapping a row other than position 0 sends a mode-set command through
 * JL_BluetoothRcsp and switches only when the device replies without error; position 0 switches
 * locally.
 */
package com.jieli.bluetooth.chest.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetooth.chest.Dbug;
import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.fragment.JL_BTBoxModeFragment;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JL_ModeListAdapter extends RecyclerView.Adapter<JL_ModeListAdapter.ViewHolder> {
    private static final String TAG = JL_ModeListAdapter.class.getSimpleName();

    public interface ModeChanged {
        /**
         * Receives the new position and the previous one, which is -1 on the first change.
         */
        void onModeChanged(int iCurrentIndex, int iLastIndex);
    }

    /**
     * All supported modes, in registration order; active only picks from these.
     */
    private List<JL_BTBoxModeFragment> mRegisteredModes = new ArrayList<>();
    /**
     * Active modes in display order; their positions are the indexes passed to setCurrentMode and
     * the listener.
     */
    private List<JL_BTBoxModeFragment> mModes = new ArrayList<>();
    private int mCurrentIndex = -1;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private FragmentManager mFragmentManager;
    /**
     * The index last applied by setCurrentMode; comparing against it decides whether anything
     * changes.
     */
    private int mLastIndex = -1;
    public ModeChanged modeChangedListener;
    private JL_BluetoothRcsp jlBluetoothRcsp;
    /**
     * Position-to-holder map filled during binding, so setCurrentMode can recolour rows directly
     * without rebinding.
     */
    private HashMap<Integer, ViewHolder> mItemViews = new HashMap<>();

    public JL_ModeListAdapter(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mLayoutInflater = LayoutInflater.from(mContext);
        jlBluetoothRcsp = JL_BluetoothRcsp.instantiate(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = mLayoutInflater.inflate(R.layout.layout_mode_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(JL_ModeListAdapter.ViewHolder holder, int i) {
        holder.mTextView.setText(mModes.get(i).getModeNameId());

        // The current row uses the selected colour and image; every other row is reset to the
        // normal pair.
        if (mCurrentIndex != i) {
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.mode_item));
            holder.mImageView.setImageResource(mModes.get(i).getModeImageId());
        } else {
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.mode_item_selected));
            holder.mImageView.setImageResource(mModes.get(i).getModeImageSelectedId());
        }

        // Save the ViewHolder to the map for the coming use.
        mItemViews.remove(i);
        mItemViews.put(i, holder);
    }

    @Override
    public int getItemCount() {
        return mModes.size();
    }

    /**
     * Register the supported mode in the device.
     * ONLY supported and registered modes can be showed in the switch list.
     *
     * @param mode
     * @return true for success, false for failure
     */
    public boolean registerMode(JL_BTBoxModeFragment mode) {
        // Registering the same fragment instance twice returns false and leaves the list
        // unchanged.
        if (mRegisteredModes.contains(mode)) {
            return false;
        }

        mRegisteredModes.add(mode);
        return true;
    }

    /**
     * Activate the specific mode to show in the switch list.
     *
     * @param strName the name of the specific mode
     * @return true for success, false for failure.
     */
    public boolean active(String strName) {
        // Returns false for a name that was not registered. A mode that is already active returns
        // true without change.
        JL_BTBoxModeFragment mode = getMode(strName);
        if (null != mode) {
            if (mModes.contains(mode)) {
                return true;
            }

            mModes.add(mode);
            // The first mode activated becomes current at position 0, which fires the listener
            // with (0, -1).
            if (1 == mModes.size()) {
                setCurrentMode(0, false);
            }

            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Activate the specific mode to show in the switch list with a mode index.
     *
     * @param strName the name of the specific mode
     * @param index   the mode index
     * @return true for success, false for failure.
     */
    public boolean active(String strName, int index) {
        JL_BTBoxModeFragment mode = getMode(strName);
        if (null != mode) {
            if (mModes.contains(mode)) {
                return true;
            }

            mModes.add(mode);
            // The index is stored only when the mode is newly activated; an already active mode
            // returns above with its old index.
            mode.setModeIndex(index);
            if (1 == mModes.size()) {
                setCurrentMode(0, false);
            }

            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * All modes become inactived except for Default one.
     *
     * @return true for success, false for failure
     */
    public boolean inactiveAll() {
        // Switches to position 0 first, then removes entries from the end down. For example, four
        // active modes lose positions 3, 2 and 1, leaving position 0.
        setCurrentMode(0, false);
        for (int i = mModes.size(); 1 < i; i--) {
            mModes.remove(i - 1);
        }
        notifyDataSetChanged();
        return true;
    }

    /**
     * Linear search of the registered modes by internal name, returning null when none matches.
     */
    public JL_BTBoxModeFragment getMode(String strName) {
        for (JL_BTBoxModeFragment mode : mRegisteredModes) {
            if (mode.getInternalName().equals(strName)) {
                return mode;
            }
        }

        return null;
    }

    public Fragment getCurrentFragment() {
        // Throws while mCurrentIndex is still -1, that is, before any mode is active.
        return mModes.get(mCurrentIndex);
    }

    public String getCurrentMode() {
        return mModes.get(mCurrentIndex).getInternalName();
    }

    /**
     * Set the current mode through the index.
     *
     * @param iIndex the index for the current mode.
     */
    public void setCurrentMode(int iIndex, boolean bPost) {
        Log.e(TAG, "setCurrentMode: " + iIndex);
        mCurrentIndex = iIndex;

        // Setting the index that is already current does nothing, and the listener is not called.
        if (mCurrentIndex != mLastIndex) {
            if (!mItemViews.isEmpty()) {
                // The previously current row, if it was bound, goes back to the normal colour and
                // image.
                if (-1 != mLastIndex) {
                    ViewHolder holder = mItemViews.get(mLastIndex);
                    if (null != holder) {
                        holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.mode_item));
                        holder.mImageView.setImageResource(mModes.get(mLastIndex).getModeImageId());
                    }
                }

                if (mCurrentIndex <= mItemViews.size()) {
                    ViewHolder holderNew = mItemViews.get(mCurrentIndex);
                    if (null != holderNew) {
                        holderNew.mTextView.setTextColor(mContext.getResources().getColor(R.color.mode_item_selected));
                        holderNew.mImageView.setImageResource(mModes.get(mCurrentIndex).getModeImageSelectedId());
                    }
                }
            }

            // The listener runs after both rows are repainted and before mLastIndex moves on, so
            // it receives the old value.
            if (null != modeChangedListener) {
                modeChangedListener.onModeChanged(mCurrentIndex, mLastIndex);
            }

            mLastIndex = mCurrentIndex;
        }
    }

    /**
     * Lists every registered mode, active or not, in registration order.
     */
    public List<String> getAllSupportedModes() {
        List<String> nameList = new ArrayList<>();
        for (JL_BTBoxModeFragment mode : mRegisteredModes) {
            nameList.add(mode.getInternalName());
        }

        return nameList;
    }

    public void setCurrentMode(String strName, boolean bPost) {
        // Searches only active modes; a name not shown in the list leaves the current mode
        // unchanged.
        for (int i = 0; i < mModes.size(); i++) {
            JL_BTBoxModeFragment mode = mModes.get(i);
            if (mode.getInternalName().equals(strName)) {
                setCurrentMode(i, bPost);
                break;
            }
        }
    }

    public void setCurrentMode(String strMode) {
        setCurrentMode(strMode, false);
    }

    /**
     * Clear all resources related.
     */
    public void clear() {
        // Only the registered list is emptied; active modes and the current index stay as they
        // are.
        mRegisteredModes.clear();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView mTextView;
        public ImageView mImageView;

        public ViewHolder(View itemView) {
            super(itemView);

            mTextView = (TextView) itemView.findViewById(R.id.textView_mode);
            mImageView = (ImageView) itemView.findViewById(R.id.imageView_mode);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // The row's position in the shown list, the same index that mModes and setCurrentMode
            // use.
            final int index = getLayoutPosition();

            // Tapping the mode that is already current does nothing.
            if (index == mLastIndex) {
                return;
            }

            if (0 != index) {
                // The name is captured before the request so the reply handler can find the mode
                // by name.
                final String strName = mModes.get(index).getInternalName();

                JL_MessageBox.showProcess(v, R.string.msg_switch_mode);
                // The device index is the list position minus one, because position 0 never sends
                // a command. For example, tapping position 2 sends 1.
                jlBluetoothRcsp.sendCommandToDevice(new byte[]{JL_BluetoothRcsp.JL_COMMAND_MODE_SET, (byte) (index - 1)},
                        new JL_BluetoothRcspRespond() {
                            @Override
                            public void onRespond(int error, int opCode) {
                                super.onRespond(error, opCode);
                                Dbug.e(TAG, "sendCommandToDevice switch mode onRespond");
                                // An error of 0 counts as success; the row switches only then.
                                if (0 == error) {
                                    // The reply may arrive after the list has changed, so the mode
                                    // is found again by name; a mode no longer listed is skipped.
                                    setCurrentMode(strName, false);
                                } else {
                                    // An opCode of 32 shows the no-device message; any other
                                    // failure shows the switch-failed message.
                                    if (32 == opCode) {
                                        JL_MessageBox.showConfirmation(v, R.string.msg_no_device);
                                    } else {
                                        JL_MessageBox.showConfirmation(v, R.string.msg_switch_mode_failed);
                                    }
                                }
                            }

                            @Override
                            public void onRespond(byte[] bResponse) {
                                // A data reply is only logged; the mode changes only through the
                                // error callback above.
                                super.onRespond(bResponse);
                                Dbug.e(TAG, "sendCommandToDevice switch mode onRespond data");
                            }
                        });
            } else {
                // Position 0 is switched locally without asking the device.
                setCurrentMode(index, false);
            }
        }
    }
}
