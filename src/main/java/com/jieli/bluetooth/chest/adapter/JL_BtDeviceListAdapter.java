/*
 * Keeps the Bluetooth devices shown in a device list, each wrapped in an inner record that carries
 * connected and discovered flags. The add methods skip any device that
 * JL_BluetoothRcsp.deviceEquals says is already listed. setConnectedDevice and addDiscoveredDevice
 * update the flags on a matching entry, and getView builds each row from the record's name,
 * address and connected flag. add, setConnectedDevice and clear call notifyDataSetChanged after
 * changing the list, so the attached view redraws.
 */
package com.jieli.bluetooth.chest.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

import java.util.ArrayList;
import java.util.List;

public class JL_BtDeviceListAdapter extends BaseAdapter {
    /**
     * Entries stay in insertion order, so list position i is always index i here.
     */
    private List<JL_DeviceItem> mDevices = new ArrayList<>();

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public JL_BtDeviceListAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // i must lie in 0..getCount()-1; ArrayList.get throws IndexOutOfBoundsException otherwise.
        JL_DeviceItem item = mDevices.get(i);

        View v = mLayoutInflater.inflate(R.layout.layout_device_item, null);
        JL_DeviceViewItem di = new JL_DeviceViewItem();
        di.mName = (TextView) v.findViewById(R.id.text_view_device_name);
        di.mAddress = (TextView) v.findViewById(R.id.text_view_device_address);
        di.mImageSelected = (ImageView) v.findViewById(R.id.image_view_selected);
        di.mImageConnected = (ImageView) v.findViewById(R.id.image_view_connected);
        di.mTextConnected = (TextView) v.findViewById(R.id.text_view_connected);
        v.setTag(di);

        // BluetoothDevice.getName can return null, for example before the remote name is known, so
        // a fixed label stands in to keep the row from showing empty.
        String name = item.getDevice().getName();
        if (name == null)
            name = "Unknown name";
        di.mName.setText(name);
        di.mAddress.setText(item.getDevice().getAddress());

        // Only connected entries get the Bluetooth icons and the connected text; other rows keep
        // what the freshly inflated layout defines.
        if (item.isConnected()) {
            di.mImageSelected.setImageResource(R.drawable.bluetooth);
            di.mImageConnected.setImageResource(R.drawable.bluetooth_connected);
            di.mTextConnected.setText(R.string.connected);
        }

        return v;
    }

    /**
     * Returns the wrapped device at a list position, with the same range rule as getItem.
     */
    public BluetoothDevice getDevice(int index) {
        JL_DeviceItem item = mDevices.get(index);
        return item.getDevice();
    }

    public void add(BluetoothDevice device) {
        // Check whether the item exists. If exists, do nothing and return.
        JL_DeviceItem item = new JL_DeviceItem(device);
        for (JL_DeviceItem tmp : mDevices) {
            if (JL_BluetoothRcsp.deviceEquals(tmp.getDevice(), device))
                return;
        }
        mDevices.add(item);
        notifyDataSetChanged();
    }

    public void add(BluetoothDevice device, boolean bDiscovered) {
        // Check whether the item exists. If exists, do nothing and return.
        JL_DeviceItem item = new JL_DeviceItem(device);
        // The flag is set before the duplicate check, but only a new entry keeps it; an existing
        // entry keeps its old discovered flag.
        item.setDiscovered(bDiscovered);
        for (JL_DeviceItem tmp : mDevices) {
            if (JL_BluetoothRcsp.deviceEquals(tmp.getDevice(), device))
                return;
        }
        mDevices.add(item);
        notifyDataSetChanged();
    }

    /**
     * Each device goes through the single-device add, so every newly added device causes its own
     * notifyDataSetChanged.
     */
    public void add(List<BluetoothDevice> list) {
        for (BluetoothDevice device : list) {
            add(device);
        }
    }

    public void setConnectedDevice(BluetoothDevice device, boolean bConnected) {
        // A null device returns at once.
        if (null == device)
            return;

        // Matching uses BluetoothDevice.equals rather than deviceEquals. Only the first match is
        // updated and notified, and a device not in the list changes nothing.
        for (JL_DeviceItem item : mDevices) {
            if (item.getDevice().equals(device)) {
                item.setConnected(bConnected);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void setConnectedDevice(List<BluetoothDevice> list, boolean bConnected) {
        for (BluetoothDevice device : list) {
            setConnectedDevice(device, bConnected);
        }
    }

    public void addDiscoveredDevice(BluetoothDevice device) {
        for (JL_DeviceItem item : mDevices) {
            // Matches by address string. An existing entry only gets its discovered flag set,
            // which getView does not draw; an unknown device is added through the flagged add.
            if (item.getDevice().getAddress().equals(device.getAddress())) {
                item.setDiscovered(true);
                return;
            }
        }

        add(device, true);
    }

    public void addDiscoveredDevice(List<BluetoothDevice> list) {
        for (BluetoothDevice device : list) {
            addDiscoveredDevice(device);
        }
    }

    /**
     * Matches the listed devices with JL_BluetoothRcsp.deviceEquals, as add does.
     */
    public boolean contains(BluetoothDevice device) {
        for (JL_DeviceItem item : mDevices) {
            if (JL_BluetoothRcsp.deviceEquals(item.getDevice(), device))
                return true;
        }
        return false;
    }

    public void clear() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    /**
     * Row holder stored as the row's tag, bundling the five child views looked up in getView.
     */
    private final class JL_DeviceViewItem {
        public TextView mName;
        public TextView mAddress;
        public ImageView mImageSelected;
        public ImageView mImageConnected;
        public TextView mTextConnected;
    }

    /**
     * Per-entry record holding the device plus its connected and discovered flags.
     */
    private class JL_DeviceItem {
        private BluetoothDevice mDevice;
        private boolean mConnected;
        private boolean mDiscovered;
        /**
         * True only for entries built from a text string, which act as separators carrying
         * mSplitText instead of a device.
         */
        private boolean mIsSplitItem;
        private String mSplitText;

        /**
         * Separator constructor: the entry carries only text, and its device is null.
         */
        public JL_DeviceItem(String str) {
            mIsSplitItem = true;
            mSplitText = str;
            mDevice = null;
        }

        public JL_DeviceItem(BluetoothDevice device) {
            mIsSplitItem = false;
            mSplitText = null;
            mDevice = device;
        }

        public BluetoothDevice getDevice() {
            return mDevice;
        }

        public void setDiscovered(boolean discovered) {
            mDiscovered = discovered;
        }

        public void setConnected(boolean connected) {
            mConnected = connected;
        }

        public boolean isDiscovered() {
            return mDiscovered;
        }

        public boolean isConnected() {
            return mConnected;
        }
    }
}
