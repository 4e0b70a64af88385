/*
 * Base for mode screens: each subclass supplies its internal name, name and image resources and a
 * mode index. Subclasses inherit a JL_BluetoothRcsp handle and a flag telling whether to ask the
 * device for mode data. onCreate reads that flag from the "request" argument and obtains the
 * handle again with the application context. onCreateView then sends the attribute request for the
 * current mode when the flag is set, so subclasses call both through super before their own work.
 */
package com.jieli.bluetooth.chest.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetooth.chest.application.JL_Application;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.popwindow.JL_PopWindow;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

/**
 * 模式子界面的父类
 */


abstract public class JL_BTBoxModeFragment extends Fragment {
    private static final String TAG = JL_BTBoxModeFragment.class.getSimpleName();
    public JL_BluetoothRcsp mJLBluetoothRcsp;
    public boolean mRequestData = false;

    /**
     * Gets an instance before any context is available; onCreate obtains it again with the
     * application context.
     */
    JL_BTBoxModeFragment() {
        if (mJLBluetoothRcsp == null) {
            mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives JL_MessageBox the hosting activity as its context each time a mode screen is
        // created.
        JL_MessageBox.setContext(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            // A missing bundle, or a bundle without "request", leaves the flag false.
            mRequestData = args.getBoolean("request");
        } else {
            mRequestData = false;
        }
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getActivity().getApplicationContext());
        if (mJLBluetoothRcsp == null) {
            Log.e(TAG, "onCreate: null == mJLBluetoothRcsp");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRequestData) {
            // The current mode is zero-based, as in the mode change command; the attribute request
            // numbers modes from 1.
            mJLBluetoothRcsp.getModeAttributeValue(null, (byte) (mJLBluetoothRcsp.getCurrentDeviceMode() + 1), null);
        }
        // The base view is whatever Fragment's default returns; subclasses such as the device list
        // inflate their own layout and ignore it.
        return super.onCreateView(inflater, container, savedInstanceState);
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
    }

    abstract public String getInternalName();
    abstract public int getModeNameId();
    abstract public int getModeImageId();
    abstract public int getModeImageSelectedId();
    abstract public int setModeIndex(int modeIndex);

    /**
     * Shows the pop centred at the bottom of the given view's window and records it in the
     * application so it can be fetched from there; does nothing when the pop is null or already
     * showing.
     */
    public void showPopFromBottom(View view, JL_PopWindow pop) {
        if (pop != null && !pop.isShowing()) {
            pop.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            ((JL_Application) getActivity().getApplication()).setPopWindow(pop);
        }
    }
}
