/*
 * Shows a radio mode screen that mirrors and drives a tuner on a Bluetooth device through the
 * inherited mJLBluetoothRcsp object. Several user actions send one request each: a long press on
 * the frequency label, releasing the scroll tuner, tapping a channel row or its swipe-revealed
 * delete area, and the play/pause button. Where a handler changes the screen, it does so only when
 * the reply's ret is 0. Device reports arrive through jlBluetoothRcspCallback, which writes
 * frequency, channel list, selected channel and play state into the fields and, once built, the
 * views. Frequencies travel as integers in tenths of a megahertz and are shown divided by ten.
 */
package com.jieli.bluetooth.chest.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.popwindow.JL_RadioPopWindow;
import com.jieli.bluetooth.chest.widgets.JL_ScrollRadioView;
import com.jieli.bluetooth.chest.widgets.JL_SwipeListView;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

public class JL_RadioFragment extends JL_BTBoxModeFragment {

    private static final String TAG = JL_RadioFragment.class.getSimpleName();

    View mFragmentView;
    ImageView mImageButtonMore;
    TextView mTextViewCurrentFreq;
    JL_ScrollRadioView mJLScrollRadioViewCurrentFreq;
    ImageButton mImageButtonStartStop;
    TextView mBottomFreq;
    JL_SwipeListView mJLSwipeListViewChannelList;

    int mMaxVolume = 0;
    int mCurrentVolume = 0;
    /**
     * Current frequency in tenths of MHz, as last reported by the device; the long press saves
     * this value, not the tuner's last released position.
     */
    int mCurrentFreqPoint;
    /**
     * Play state as last confirmed by a reply or a device push; it decides whether the button
     * sends pause or play.
     */
    boolean mRadioStatusIsPlay;
    /**
     * Last tuner value released by the user.
     */
    float mValue;
    /**
     * Kept from onCreateView for the adapter's rows, so it is null until the view has been
     * created.
     */
    LayoutInflater mLayoutInflater;

    /**
     * Created with the fragment, so device callbacks can fill it before the list view exists.
     */
    ChannelListAdapter mChannelListAdapter = new ChannelListAdapter();
    private JL_RadioPopWindow radioPopWindow;

    /**
     * Rows come from a SparseArray keyed by zero-based index (channel number minus one), and
     * getView reads it by list position, so rows line up with channels while the keys run from 0
     * to count minus one.
     */
    class ChannelListAdapter extends BaseAdapter {

        /**
         * -1 means no row is highlighted; otherwise it is a zero-based position.
         */
        int mCurrentSelected = -1;
        SparseArray<String> mChannels = new SparseArray<>();

        /**
         * Takes a one-based channel and a frequency in tenths of MHz and stores display text, e.g.
         * channel 3 at 1015 goes under key 2 as "101.5"; an existing key is replaced.
         */
        public void add(int iChannel, int iFreq) {
            mChannels.put(iChannel - 1, String.valueOf(iFreq / 10.0f));
            notifyDataSetChanged();
        }

        /**
         * Takes a one-based channel; a key that is not present leaves the array unchanged.
         */
        public void remove(int iChannel) {
            mChannels.remove(iChannel - 1);
            notifyDataSetChanged();
        }

        public void clear() {
            mChannels.clear();
            notifyDataSetChanged();
        }

        /**
         * Takes a one-based channel; channel 0 gives -1, so no row shows as selected.
         */
        public void setSelect(int iChannel) {
            mCurrentSelected = iChannel - 1;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mChannels.size();
        }

        @Override
        public Object getItem(int position) {
            // SparseArray.get returns null for a position with no key.
            return (mChannels == null) ? null : mChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // New rows get their widths fixed once: the left part fills the row and the right
            // delete part takes the width the swipe list reveals.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.layout_radio_channel_item, null);
                holder = new ViewHolder();
                holder.mChannel = (TextView) view.findViewById(R.id.tv_radio_station_index);
                holder.mFreqPoint = (TextView) view.findViewById(R.id.tv_radio_station_frequency);
                holder.mViewLeft = view.findViewById(R.id.item_left);
                holder.mViewRight = view.findViewById(R.id.item_right);
                holder.mViewRightImg = (ImageView) view.findViewById(R.id.item_right_img);
                holder.mSelected = (ImageView) view.findViewById(R.id.selected);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                holder.mViewLeft.setLayoutParams(lp1);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mJLSwipeListViewChannelList.getRightViewWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
                holder.mViewRight.setLayoutParams(lp2);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Recycled views must carry the channel of their current position
            holder.mChannelIndex = position + 1;

            // Every bind sets both background and marker, so a recycled row never keeps a previous
            // row's highlight.
            if (mCurrentSelected == position) {
                view.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_gray));
                holder.mSelected.setSelected(true);
            } else {
                view.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_white));
                holder.mSelected.setSelected(false);
            }

            String channelItem = (position + 1) + ".";
            holder.mChannel.setText(channelItem);
            holder.mFreqPoint.setText(mChannels.get(position));
            // The delete area only sends the request; this handler never changes the list on
            // success, and a failure shows a confirmation. The progress box is closed by
            // onDeviceCommand when a data push arrives.
            holder.mViewRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JL_MessageBox.showProcess(v, R.string.msg_delete_channel);
                    mJLBluetoothRcsp.radioRemoveChannel(position + 1, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int ret, int data) {
                            if (ret != 0) {
                                JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(), R.string.msg_failed_to_delete_channel);
                            }
                        }
                    });
                }
            });
            // Sends the channel held in the tapped row's holder; the highlight moves only after
            // the device replies with 0.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ViewHolder holder = (ViewHolder) v.getTag();

                    mJLBluetoothRcsp.radioSelectChannel(holder.mChannelIndex, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int ret, int data) {
                            if (ret == 0) {
                                mChannelListAdapter.setSelect(position + 1);
                            }
                        }
                    });
                }
            });
            return view;
        }

        private final class ViewHolder {
            TextView mChannel = null;
            TextView mFreqPoint = null;
            View mViewLeft;
            View mViewRight;
            ImageView mViewRightImg;
            ImageView mSelected;
            int mChannelIndex;
        }
    }

    /**
     * Inflates the layout, keeps the inflater for the adapter and wires each control. A frequency
     * reported before this runs is kept only in mCurrentFreqPoint; these views are not filled from
     * it here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        mLayoutInflater = inflater;
        mFragmentView = inflater.inflate(R.layout.fragment_radio,
                container, false);

        mTextViewCurrentFreq = (TextView) mFragmentView.findViewById(R.id.radio_current_frequency);
        // Saves mCurrentFreqPoint to a channel; returning true consumes the press so no click
        // follows. The progress box is closed by a data push, and a failed reply shows a
        // confirmation.
        mTextViewCurrentFreq.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                JL_MessageBox.showProcess(v, R.string.msg_save_channel);
                mJLBluetoothRcsp.radioSaveFreqToChannel(mCurrentFreqPoint, new JL_BluetoothRcspRespond() {

                    @Override
                    public void onRespond(int ret, int data) {
                        if (ret != 0) {
                            JL_MessageBox.showConfirmation(getActivity().getCurrentFocus(), R.string.msg_failed_to_save_channel);
                        }
                    }
                });
                return true;
            }
        });

        mJLScrollRadioViewCurrentFreq = (JL_ScrollRadioView) mFragmentView.findViewById(R.id.radio_current_frequency_scroll);
        // Only a release sends a command; onChange and onFling are empty, so dragging or flinging
        // alone changes nothing on the device.
        mJLScrollRadioViewCurrentFreq.setOnValueChangeListener(new JL_ScrollRadioView.OnValueChangeListener() {
            @Override
            public void onChange(JL_ScrollRadioView view, int position, float value) {

            }

            @Override
            public void onActionUp(final float value) {
                // Stored before the reply, so it holds the released value even if the device
                // rejects it.
                mValue = value;
                // MHz is turned back into tenths, e.g. 98.7 becomes 987; rounded, so a float just
                // under the value keeps its step.
                mJLBluetoothRcsp.radioSelectFreq(Math.round(value * 10), new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int ret, int data) {
                        if (0 == ret) {
                            // The label shows the value this reply confirms, not a later release.
                            mTextViewCurrentFreq.setText(String.valueOf(value));
                        }
                    }
                });
            }

            @Override
            public void onFling(float value) {

            }
        });

        mJLSwipeListViewChannelList = (JL_SwipeListView) mFragmentView.findViewById(R.id.channelList);
        mJLSwipeListViewChannelList.setAdapter(mChannelListAdapter);

        mImageButtonStartStop = (ImageButton) mFragmentView.findViewById(R.id.btnStartStop);
        // Sends the opposite of the stored state; the flag and icon change only on ret 0, so a
        // failed request leaves both as they were.
        mImageButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRadioStatusIsPlay)
                    mJLBluetoothRcsp.radioPause(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int ret, int data) {
                            if (ret == 0) {
                                mRadioStatusIsPlay = false;
                                mImageButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                            }
                        }
                    });
                else
                    mJLBluetoothRcsp.radioPlay(new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int ret, int data) {
                            if (ret == 0) {
                                mRadioStatusIsPlay = true;
                                mImageButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                            }
                        }
                    });
            }
        });

        mBottomFreq = (TextView)mFragmentView.findViewById(R.id.current_radio);

        mImageButtonMore = (ImageView)mFragmentView.findViewById(R.id.more_icon);
        // The pop window is built on first tap and reused until onDestroy clears it.
        mImageButtonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(radioPopWindow == null)
                {
                    radioPopWindow = new JL_RadioPopWindow(getActivity());
                }
                showPopFromBottom(v,radioPopWindow);
            }
        });
        return mFragmentView;
    }

    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onMaxVolumeCallback(int iMax) {
            mMaxVolume = iMax;
        }

        @Override
        public void onCurrentVolumeCallback(int iCurrent) {
            mCurrentVolume = iCurrent;
        }

        // The device reports a one-based channel, which setSelect turns into a row position.
        @Override
        public void onCurrentChannelCallback(int iChannel) {
            mChannelListAdapter.setSelect(iChannel);
        }

        @Override
        public void onCurrentFreqCallback(int iCurrentFreq) {
            // One device report updates the stored value, the label, the tuner and the bottom bar
            // together; the views only once they are built.
            mCurrentFreqPoint = iCurrentFreq;
            if (null == mFragmentView) {
                return;
            }
            mTextViewCurrentFreq.setText(String.valueOf(iCurrentFreq / 10.0f));
            mJLScrollRadioViewCurrentFreq.setSelectedValue(iCurrentFreq / 10.0f);
            mBottomFreq.setText(iCurrentFreq / 10.0f + " MHz");
        }

        // Rebuilds the list and reads the incoming array by channel number 1 to size: for three
        // entries, keys 1, 2 and 3 are looked up and stored at positions 0, 1 and 2. A key that is
        // absent reads as 0 and shows as "0.0".
        @Override
        public void onChannelListCallback(SparseIntArray channelList) {
            mChannelListAdapter.clear();
            for (int i = 0; i < channelList.size(); i++)
                mChannelListAdapter.add(i + 1, channelList.get(i+1));
        }

        @Override
        public boolean onDeviceCommand(byte[] command, byte[] data) {
            if (1 == command[0]) {
                if (mJLBluetoothRcsp.getRadioModeIndex() == command[1]) {
                    // Channel control holds play state, playing or paused; other values, or a
                    // report before the view is built, leave the button unchanged.
                    if (JL_BluetoothRcsp.JL_RADIO_COMMAND_CHANNEL_CONTROL == command[2] && null != mFragmentView) {
                        switch (command[3]) {
                            case JL_BluetoothRcsp.JL_RADIO_PLAY:
                                mRadioStatusIsPlay = true;
                                mImageButtonStartStop.setBackgroundResource(R.drawable.pause_drawable);
                                break;
                            case JL_BluetoothRcsp.JL_RADIO_PAUSE:
                                mRadioStatusIsPlay = false;
                                mImageButtonStartStop.setBackgroundResource(R.drawable.play_drawable);
                                break;
                        }
                    } else if (command[2] == JL_BluetoothRcsp.JL_RADIO_COMMAND_DATA_PUSH) {
                        JL_MessageBox.dismiss();
                    }
                    return super.onDeviceCommand(command, data);
                } else {
                    return super.onDeviceCommand(command, data);
                }
            } else {
                return super.onDeviceCommand(command, data);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so device updates also arrive while the
        // view is not created; the view fields are null then, and the callbacks skip them.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Clears the pop window so a later tap builds a new one, and stops device reports to this
     * fragment.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        radioPopWindow = null;
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public String getInternalName() {
        return "radio.app";
    }

    @Override
    public int getModeNameId() {
        return R.string.radio;
    }

    @Override
    public int getModeImageId() {
        return R.drawable.btn_mode_radio;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_radio_selected;
    }

    /**
     * Narrows the index to a byte, so 200 is stored as -56, which is what command[1] must then
     * equal in onDeviceCommand. Always returns 0.
     */
    @Override
    public int setModeIndex(int modeIndex) {

        mJLBluetoothRcsp.setRadioModeIndex((byte) modeIndex);
        return 0;
    }
}
