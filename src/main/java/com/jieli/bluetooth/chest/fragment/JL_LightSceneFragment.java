/*
 * Shows six lighting scenes in a grid and, when one is tapped, builds that scene's per-channel
 * value lists and sends them to the device through the JL_BluetoothRcsp instance. The tap handler
 * first sets the white light to 255, then dispatches by grid position through setLightSceneMode to
 * one of six builder methods. Each builder packs red, green, blue and blink lists and passes its
 * own scene number, equal to the position, to the device call. A successful reply stores 0xff00 |
 * position into the instance's lightMode state, and onCreateView, the device light-mode callback
 * and updateViews all read that encoding back to choose which cell is highlighted. The device
 * callback is registered when the view is built and removed in onDestroy.
 */
package com.jieli.bluetooth.chest.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jieli.bluetooth.chest.R;
import com.jieli.bluetooth.chest.adapter.JL_LightSceneGridViewAdapter;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.framework.JL_SmallWindowManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspLightSceneData;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspLightSceneValue;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class JL_LightSceneFragment extends Fragment {
    private static final String TAG = JL_LightSceneFragment.class.getSimpleName();
    /**
     * Grid position of the highlighted scene, -1 until one is chosen; it is set on each tap and
     * each time a scene-mode value is decoded from lightMode.
     */
    private int mSelected = -1;
    private View mFragmentView;
    private GridView mGridView;
    /**
     * Holds the six cells and the highlighted index; every highlight change in this class goes
     * through setSelectedIndex, with -1 meaning no cell.
     */
    private JL_LightSceneGridViewAdapter mAdapter;
    private JL_BluetoothRcsp mJLBluetoothRcsp;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fetched once per fragment from the application context; a null result is only logged
        // here.
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getActivity().getApplicationContext());
        if(null == mJLBluetoothRcsp){
            Log.e(TAG, "onCreate: null == mJLBluetoothRcsp");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_light_scene,container,false);
        mGridView = (GridView) mFragmentView.findViewById(R.id.gridView1);
        mAdapter = new JL_LightSceneGridViewAdapter(getActivity());
        mGridView.setAdapter(mAdapter);
        // Cells are added in the order scene 1 to 6, so cell position p (0-based) selects case p
        // in setLightSceneMode and is sent as scene number p; reordering these lines would send a
        // different scene than the one pictured.
        mAdapter.add(getResources().getString(R.string.scene_mode_1), R.drawable.scene_mode_1);
        mAdapter.add(getResources().getString(R.string.scene_mode_2), R.drawable.scene_mode_2);
        mAdapter.add(getResources().getString(R.string.scene_mode_3), R.drawable.scene_mode_3);
        mAdapter.add(getResources().getString(R.string.scene_mode_4), R.drawable.scene_mode_4);
        mAdapter.add(getResources().getString(R.string.scene_mode_5), R.drawable.scene_mode_5);
        mAdapter.add(getResources().getString(R.string.scene_mode_6), R.drawable.scene_mode_6);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Recorded before the command is sent, because the reply handler highlights
                // mSelected rather than its own position.
                mSelected = position;
                JL_MessageBox.showProcess(view, R.string.msg_set_scene_mode);
                // The white channel is set to 255 with no reply handler, so this call is not
                // waited on and its result is not checked before the scene command goes out.
                mJLBluetoothRcsp.setLightWhite(255, null);
                // The reply handler runs only if the position matched a case; its success path
                // updates the highlight, the stored state and the light flag before closing the
                // progress box opened above.
                setLightSceneMode(position, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int ret, int data) {
                        // A failure leaves the highlight and cached mode as they were; only the
                        // wait box closes.
                        if (ret != 0) {
                            JL_MessageBox.dismiss();
                            return;
                        }
                        mAdapter.setSelectedIndex(mSelected);

                        // The high byte 0xff marks the value as a scene mode and the low byte
                        // holds the position; tapping the third cell (position 2) stores 0xff02,
                        // which the checks in this class decode back to 2.
                        mJLBluetoothRcsp.getStateInfos().lightMode = (0xff00 | position);
                        // The stored value is at least 0xff00, so it is never 0 here and this
                        // always enables the light.
                        JL_SmallWindowManager.setLightEnabled(0 != mJLBluetoothRcsp.getStateInfos().lightMode);
                        JL_MessageBox.dismiss();
                    }
                });
            }
        });
        // Restores the highlight from the state kept by mJLBluetoothRcsp when the view is rebuilt;
        // lightMode 0xff05 selects position 5, the sixth cell, while a value such as 0x0003
        // without 0xff in the high byte leaves the highlight untouched here.
        if(0xff00 == (mJLBluetoothRcsp.getStateInfos().lightMode & 0xff00))
        {
            mSelected = mJLBluetoothRcsp.getStateInfos().lightMode & 0x00ff;
            mAdapter.setSelectedIndex(mSelected);
        }

        // Registered only after mAdapter exists, because the callback writes to it.
        mJLBluetoothRcsp.registerBluetoothCallback(jlBluetoothRcspCallback);
        return mFragmentView;
    }

    /**
     * Mirrors light changes reported by the device: a scene value highlights its cell, any other
     * value clears the highlight, and the light counts as enabled for any nonzero value, so 0x0001
     * clears the grid highlight but still enables the light. Unlike the reply handler, it does not
     * write lightMode back.
     */
    JL_BluetoothRcspCallback jlBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onDeviceLightModeCallback(int lightMode) {
            if(0xff00 == (lightMode & 0xff00))
            {
                mSelected = lightMode & 0x00ff;
                mAdapter.setSelectedIndex(mSelected);
            }
            else
            {
                mAdapter.setSelectedIndex(-1);
            }
            JL_SmallWindowManager.setLightEnabled(0 != lightMode);
        }
    };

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
        // Unregistered here so the callback, which holds mAdapter, stops receiving device events
        // after destruction.
        mJLBluetoothRcsp.unregisterBluetoothCallback(jlBluetoothRcspCallback);
        try {
            // Clears the private mChildFragmentManager field inherited from the support Fragment
            // by reflection; if the field is missing or cannot be set, the stack trace is printed
            // and destruction continues.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(JL_LightSceneFragment.this, null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    /**
     * Maps a grid position 0 to 5 onto the matching builder and returns the command serial number
     * that builder gets back from the device call; for any other mode nothing is sent,
     * commandRespond is never handed on, and -1 is returned. The tap handler ignores this return
     * value.
     */
    public int setLightSceneMode(int mode, JL_BluetoothRcspRespond commandRespond){

        int iCommandSN = -1;
        switch (mode){
            case 0:
                iCommandSN = sendDeviceLightSceneModeCommand_1(commandRespond);
                break;
            case 1:
                iCommandSN = sendDeviceLightSceneModeCommand_2(commandRespond);
                break;
            case 2:
                iCommandSN = sendDeviceLightSceneModeCommand_3(commandRespond);
                break;
            case 3:
                iCommandSN = sendDeviceLightSceneModeCommand_4(commandRespond);
                break;
            case 4:
                iCommandSN = sendDeviceLightSceneModeCommand_5(commandRespond);
                break;
            case 5:
                iCommandSN = sendDeviceLightSceneModeCommand_6(commandRespond);
                break;
            default:
                break;
        }
        return iCommandSN;
    }

    /**
     * Builds scene number 0. Each value entry takes three numbers, and the counts in the notes
     * above each list match the third one; here red counts 3+1+1+1+1, green 1+1+2+1+1+1, blue
     * 5+1+1 and blink 7 each add to 7.
     */
    private int sendDeviceLightSceneModeCommand_1(JL_BluetoothRcspRespond commandRespond){


        // 红色 ： 0xff 3次
        //   无 1次
        //   124 1次
        //   无 1次
        //   10 1次
        List<JL_BluetoothRcspLightSceneValue> redValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        redValue.add(new JL_BluetoothRcspLightSceneValue(0xff,0xff,3));
        redValue.add(new JL_BluetoothRcspLightSceneValue(0,0,1));
        redValue.add(new JL_BluetoothRcspLightSceneValue(124,124,1));
        redValue.add(new JL_BluetoothRcspLightSceneValue(0,0,1));
        redValue.add(new JL_BluetoothRcspLightSceneValue(10,10,1));


        // 绿色 ： 无 1次
        //   97 1次
        //   0xff 2次
        //   252 1次
        //   无 1次
        //   32 1次
        List<JL_BluetoothRcspLightSceneValue> greenValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        greenValue.add(new JL_BluetoothRcspLightSceneValue(0,0,1));
        greenValue.add(new JL_BluetoothRcspLightSceneValue(97,97,1));
        greenValue.add(new JL_BluetoothRcspLightSceneValue(0xff,0xff,2));
        greenValue.add(new JL_BluetoothRcspLightSceneValue(252,252,1));
        greenValue.add(new JL_BluetoothRcspLightSceneValue(0,0,1));
        greenValue.add(new JL_BluetoothRcspLightSceneValue(32,32,1));


        // 蓝色 ： 无 5次
        //    0xff 1次
        //    240 1次
        List<JL_BluetoothRcspLightSceneValue> blueValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        blueValue.add(new JL_BluetoothRcspLightSceneValue(0,0,5));
        blueValue.add(new JL_BluetoothRcspLightSceneValue(0xff,0xff,1));
        blueValue.add(new JL_BluetoothRcspLightSceneValue(240,240,1));

        // 白光 ： 14 7次
        List<JL_BluetoothRcspLightSceneValue> lblkValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        // In every scene the blink list is a single entry whose middle number is 0.
        lblkValue.add(new JL_BluetoothRcspLightSceneValue(14,0,7));


        List<JL_BluetoothRcspLightSceneData> sceneData = new ArrayList<JL_BluetoothRcspLightSceneData>();
        // The four channel keys are always red, green, blue and blink, in this order, in every
        // scene method.
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED,redValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN,greenValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE,blueValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK,lblkValue));

        //将配置数据传给JL_BluetoothRcsp
        return mJLBluetoothRcsp.setLightSceneMode(0,sceneData,commandRespond);
    }

    /**
     * Builds scene number 1, sent for grid position 1. Here the first entry of red, green and blue
     * passes different first and middle numbers (240 and 0xff), and every list's counts add to 2.
     */
    private int sendDeviceLightSceneModeCommand_2(JL_BluetoothRcspRespond commandRespond){

        // 红色 ： 240  1次
        //   12 1次
        List<JL_BluetoothRcspLightSceneValue> redValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        redValue.add(new JL_BluetoothRcspLightSceneValue(240,0xff,1));
        redValue.add(new JL_BluetoothRcspLightSceneValue(12,8,1));

        // 绿色 ： 240 1次
        //   无 1次
        List<JL_BluetoothRcspLightSceneValue> greenValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        greenValue.add(new JL_BluetoothRcspLightSceneValue(240,0xff,1));
        greenValue.add(new JL_BluetoothRcspLightSceneValue(0,0,1));

        // 蓝色 ： 240 1次
        //   无 1次
        List<JL_BluetoothRcspLightSceneValue> blueValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        blueValue.add(new JL_BluetoothRcspLightSceneValue(240,0xff,1));
        blueValue.add(new JL_BluetoothRcspLightSceneValue(0,0,1));

        // 白光 ： 4 2次
        List<JL_BluetoothRcspLightSceneValue> lblkValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        lblkValue.add(new JL_BluetoothRcspLightSceneValue(4,0,2));

        List<JL_BluetoothRcspLightSceneData> sceneData = new ArrayList<JL_BluetoothRcspLightSceneData>();
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED,redValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN,greenValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE,blueValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK,lblkValue));

        //将配置数据传给JL_BluetoothRcsp
        return mJLBluetoothRcsp.setLightSceneMode(1,sceneData,commandRespond);
    }

    /**
     * Builds scene number 2 (grid position 2): each list is one entry with count 1, and the three
     * colour entries share the same numbers, 230 and 0xff.
     */
    private int sendDeviceLightSceneModeCommand_3(JL_BluetoothRcspRespond commandRespond){

        // 红色 ： 230 1次
        List<JL_BluetoothRcspLightSceneValue> redValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        redValue.add(new JL_BluetoothRcspLightSceneValue(230,0xff,1));

        // 绿色 ： 230 1次
        List<JL_BluetoothRcspLightSceneValue> greenValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        greenValue.add(new JL_BluetoothRcspLightSceneValue(230,0xff,1));

        // 蓝色 ： 230 1次
        List<JL_BluetoothRcspLightSceneValue> blueValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        blueValue.add(new JL_BluetoothRcspLightSceneValue(230,0xff,1));

        // 白光 ： 3 1次
        List<JL_BluetoothRcspLightSceneValue> lblkValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        lblkValue.add(new JL_BluetoothRcspLightSceneValue(3,0,1));


        List<JL_BluetoothRcspLightSceneData> sceneData = new ArrayList<JL_BluetoothRcspLightSceneData>();
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED,redValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN,greenValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE,blueValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK,lblkValue));


        //将配置数据传给JL_BluetoothRcsp
        return mJLBluetoothRcsp.setLightSceneMode(2,sceneData,commandRespond);
    }

    /**
     * Builds scene number 3 (grid position 3): red counts add as 2+1 and blue as 1+2, and the
     * blink entry repeats 3 times.
     */
    private int sendDeviceLightSceneModeCommand_4(JL_BluetoothRcspRespond commandRespond){

        // 红色 ： 0xff 2次
        //   无 1次
        List<JL_BluetoothRcspLightSceneValue> redValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        redValue.add(new JL_BluetoothRcspLightSceneValue(0xff,0xff,2));
        redValue.add(new JL_BluetoothRcspLightSceneValue(0,0,1));

        // 绿色 ： 0xff 1次
        //   无 1次
        List<JL_BluetoothRcspLightSceneValue> greenValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        greenValue.add(new JL_BluetoothRcspLightSceneValue(0xff,0xff,1));
        greenValue.add(new JL_BluetoothRcspLightSceneValue(0,0,1));

        // 蓝色 ： 0xff 1次
        //   无 2次
        List<JL_BluetoothRcspLightSceneValue> blueValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        blueValue.add(new JL_BluetoothRcspLightSceneValue(0xff,0xff,1));
        blueValue.add(new JL_BluetoothRcspLightSceneValue(0,0,2));

        // 白光 ： 9 3次
        List<JL_BluetoothRcspLightSceneValue> lblkValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        lblkValue.add(new JL_BluetoothRcspLightSceneValue(9,0,3));

        List<JL_BluetoothRcspLightSceneData> sceneData = new ArrayList<JL_BluetoothRcspLightSceneData>();
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED,redValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN,greenValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE,blueValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK,lblkValue));

        //将配置数据传给JL_BluetoothRcsp
        return mJLBluetoothRcsp.setLightSceneMode(3,sceneData,commandRespond);
    }

    /**
     * Builds scene number 4 (grid position 4): only red carries a nonzero entry, passing 0xff and
     * 50 with count 2, while green and blue stay zero for a count of 2 and blink repeats 2 times.
     */
    private int sendDeviceLightSceneModeCommand_5(JL_BluetoothRcspRespond commandRespond){

        // 红色 ： 0xff，50 2次
        List<JL_BluetoothRcspLightSceneValue> redValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        redValue.add(new JL_BluetoothRcspLightSceneValue(0xff,50,2));

        // 绿色 ： 0 2次
        List<JL_BluetoothRcspLightSceneValue> greenValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        greenValue.add(new JL_BluetoothRcspLightSceneValue(0,0,2));

        // 蓝色 ： 0 2次
        List<JL_BluetoothRcspLightSceneValue> blueValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        blueValue.add(new JL_BluetoothRcspLightSceneValue(0,0,2));

        // 白光 ： 4 2次
        List<JL_BluetoothRcspLightSceneValue> lblkValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        lblkValue.add(new JL_BluetoothRcspLightSceneValue(4,0,2));


        List<JL_BluetoothRcspLightSceneData> sceneData = new ArrayList<JL_BluetoothRcspLightSceneData>();
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED,redValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN,greenValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE,blueValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK,lblkValue));


        //将配置数据传给JL_BluetoothRcsp
        return mJLBluetoothRcsp.setLightSceneMode(4,sceneData,commandRespond);
    }

    /**
     * Builds scene number 5 (grid position 5): red, green and blue each add to a count of 3
     * (1+1+1, 1+1+1, 2+1), matching the blink entry's count of 3.
     */
    private int sendDeviceLightSceneModeCommand_6(JL_BluetoothRcspRespond commandRespond){

        // 红色 ： 0 1次
        //   0xff 1次
        //   0 1次
        List<JL_BluetoothRcspLightSceneValue> redValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        redValue.add(new JL_BluetoothRcspLightSceneValue(0,0,1));
        redValue.add(new JL_BluetoothRcspLightSceneValue(0xff,0xff,1));
        redValue.add(new JL_BluetoothRcspLightSceneValue(0,0,1));

        // 绿色 ： 200 1次
        //   0xff 1次
        //   0 1次
        List<JL_BluetoothRcspLightSceneValue> greenValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        greenValue.add(new JL_BluetoothRcspLightSceneValue(200,0xff,1));
        greenValue.add(new JL_BluetoothRcspLightSceneValue(0xff,0xff,1));
        greenValue.add(new JL_BluetoothRcspLightSceneValue(0,0,1));

        // 蓝色 ： 无 2次
        //   200 1次
        List<JL_BluetoothRcspLightSceneValue> blueValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        blueValue.add(new JL_BluetoothRcspLightSceneValue(0,0,2));
        blueValue.add(new JL_BluetoothRcspLightSceneValue(200,0xff,1));

        // 3 3次
        List<JL_BluetoothRcspLightSceneValue> lblkValue = new ArrayList<JL_BluetoothRcspLightSceneValue>();
        lblkValue.add(new JL_BluetoothRcspLightSceneValue(3,0,3));

        List<JL_BluetoothRcspLightSceneData> sceneData = new ArrayList<JL_BluetoothRcspLightSceneData>();
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_RED,redValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_GREEN,greenValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLUE,blueValue));
        sceneData.add(new JL_BluetoothRcspLightSceneData(JL_BluetoothRcsp.ATTR_LIGHT_BLINK,lblkValue));

        //将配置数据传给JL_BluetoothRcsp
        return mJLBluetoothRcsp.setLightSceneMode(5,sceneData,commandRespond);
    }

    /**
     * Re-derives the highlight from lightMode; it does nothing before onCreateView has created
     * mAdapter or when no instance was obtained, and unlike onCreateView it clears the highlight
     * when lightMode is not a scene value.
     */
    void updateViews()
    {
        if(null != mAdapter && null != mJLBluetoothRcsp)
        {
            if(0xff00 == (mJLBluetoothRcsp.getStateInfos().lightMode & 0xff00))
            {
                mSelected = mJLBluetoothRcsp.getStateInfos().lightMode & 0x00ff;
                mAdapter.setSelectedIndex(mSelected);
            }
            else
            {
                mAdapter.setSelectedIndex(-1);
            }
        }
    }


}
