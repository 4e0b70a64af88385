/*
 * Shows a tabbed pager with two child pages, light control at position 0 and light scenes at
 * position 1, and keeps the shown tab in step with the device's light mode. onCreate reads the
 * "fromTop" argument and registers a device callback. onCreateView builds the pager and picks the
 * first tab from the high byte of the current light mode. onResume and onPause refill and empty
 * the adapter unless the fragment was created from top, and they set a small-window flag. The
 * callback closes a message box on a matching data push and follows device-side mode changes.
 */
package com.jieli.bluetooth.chest.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetooth.CHexConver;
import com.jieli.bluetooth.chest.Dbug;
import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.framework.JL_SlidingTabLayout;
import com.jieli.bluetooth.chest.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;

import java.util.ArrayList;
import java.util.List;

public class JL_LightFragment extends JL_BTBoxModeFragment {
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    public String TAG = this.getClass().getSimpleName();


    private View mFragmentView;
    private JL_SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private List<Fragment> mFragments;


    //control
    private JL_LightControlFragment mJL_LightControlFragment;
    //scene
    private JL_LightSceneFragment mJL_LightSceneFragment;
    
    /**
     * When true, onResume and onPause leave the adapter's page list untouched.
     */
    private boolean mFromTop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentView = inflater.inflate(R.layout.fragment_light, container, false);
        mSlidingTabLayout = (JL_SlidingTabLayout) mFragmentView.findViewById(R.id.tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.green));
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //切换到Tab
                mJL_LightControlFragment.updateViews(mJLBluetoothRcsp.getStateInfos().lightMode);
                mJL_LightSceneFragment.updateViews();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mViewPager = (ViewPager) mFragmentView.findViewById(R.id.pager);
        mFragments = new ArrayList<>();
        mJL_LightControlFragment = new JL_LightControlFragment();
        mJL_LightSceneFragment = new JL_LightSceneFragment();
        mFragments.add(mJL_LightControlFragment);
        mFragments.add(mJL_LightSceneFragment);
        // The adapter copies the list, so its clear() in onPause never empties mFragments, which
        // onResume passes back in.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), mFragments);
        mViewPager.setAdapter(mPagerAdapter);
        //switch current viewpager
        if (0xff00 == (mJLBluetoothRcsp.getStateInfos().lightMode & 0xff00)
                ) {
            // Example: lightMode 0xff03 masks to 0xff00 and opens the scene tab; 0x0003 masks to
            // 0x0000 and opens the control tab.
            mViewPager.setCurrentItem(1);
        } else {
            mViewPager.setCurrentItem(0);
        }
        // Attached after the adapter and current item are set, so the tab strip reads titles and
        // the selection from a ready pager.
        mSlidingTabLayout.setViewPager(mViewPager);
        mPagerAdapter.notifyDataSetChanged();
        return mFragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getBoolean yields false when the key is absent.
            mFromTop = bundle.getBoolean("fromTop");// 通过TOP创建  不添加子FRAGMENT
        } else {
            mFromTop = false;
        }
        // Registered in onCreate and removed in onDestroy, so device callbacks can arrive while
        // the view is gone; they skip mViewPager until it is built.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mFromTop) {
            // Puts back the pages that onPause removed, so the pager only holds child fragments
            // while resumed.
            mPagerAdapter.add(mFragments);
            mPagerAdapter.notifyDataSetChanged();
        }
        JL_SmallWindowManager.setInLightFragment(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!mFromTop) {
            mPagerAdapter.clear();
            mPagerAdapter.notifyDataSetChanged();
        }
        JL_SmallWindowManager.setInLightFragment(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
    }

    class PagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> mFragments = null;
        /**
         * Title index i labels page i, so the array needs at least as many entries as there are
         * pages.
         */
        private String[] mTabTitles = getResources().getStringArray(R.array.light_mode_tabs_name);

        public void setSelected(int index) {
           
        }

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            mFragments = new ArrayList<Fragment>(fragments);
        }

        public void clear() {
            mFragments.clear();
            notifyDataSetChanged();
        }

        public void add(List<Fragment> fragmentslist) {
            // Replaces the whole list rather than appending, so repeated resumes do not duplicate
            // pages.
            mFragments = new ArrayList<Fragment>(fragmentslist);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and rebuild the pages, which is
            // what lets clear() and add() take effect.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {

            // After clear() this returns 0 and the pager shows no pages.
            return mFragments == null ? 0 : mFragments.size();
        }
    }

    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public boolean onDeviceCommand(byte[] cmd, byte[] data) {
            // The message box is dismissed only when byte 0 is 0x01, byte 1 equals the current
            // light mode index and byte 2 is a data push. cmd must hold at least three bytes when
            // cmd[0] is 0x01.
            if (0x01 == cmd[0]) {
                if (mJLBluetoothRcsp.getLightModeIndex() == cmd[1]) {
                    if (cmd[2] == JL_BluetoothRcsp.JL_LIGHT_COMMAND_DATA_PUSH) {
                        // Logs the whole command as hex before closing the box.
                        Dbug.e(TAG, "onDeviceCommand-------->+" + CHexConver.byte2HexStr(cmd, cmd.length));
                        JL_MessageBox.dismiss();
                    }
                }
            }
            // Forwards every command to the superclass and returns its result, whether or not the
            // box was closed.
            return super.onDeviceCommand(cmd, data);
        }


        @Override
        public void onDeviceLightModeCallback(int modeIndex) {
            Dbug.e(TAG, "onDeviceLightModeCallback-------->" + modeIndex);
            // Uses the same high-byte rule as onCreateView, so a device-side mode change moves the
            // pager to the matching tab once the view is built.
            if (null != mViewPager) {
                // Example: modeIndex 0x0102 selects the control tab; 0xff01 selects the scene tab.
                if (0xff00 != (modeIndex & 0xff00)) {
                    mViewPager.setCurrentItem(0);
                } else {
                    mViewPager.setCurrentItem(1);
                }
            }
            // Any nonzero mode, scene modes included, marks the light as on; only 0 marks it off.
            if (modeIndex != 0) {
                JL_SmallWindowManager.setLightEnabled(true);
            } else {
                JL_SmallWindowManager.setLightEnabled(false);
            }
        }
    };

    @Override
    public String getInternalName() {
        // Fixed internal name for this mode.
        return "light.app";
    }

    @Override
    public int getModeNameId() {
        return R.string.light;
    }

    @Override
    public int getModeImageId() {
        // The normal drawable for the mode button; getModeImageSelectedId supplies its selected
        // counterpart.
        return R.drawable.btn_mode_light;
    }

    @Override
    public int getModeImageSelectedId() {
        return R.drawable.btn_mode_light_selected;
    }

    @Override
    public int setModeIndex(final int modeIndex) {
        // The cast keeps only the low 8 bits, so 0x1ff is sent as 0xff; the method returns 0 in
        // every case.
        mJLBluetoothRcsp.setLightModeIndex((byte) modeIndex);
        return 0;
    }
}
