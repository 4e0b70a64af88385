/*
 * Keeps one floating overlay view and decides whether it is visible and which light image it
 * shows. createSmallWindow builds the view and its layout parameters once and adds it to the
 * window manager; removeSmallWindow takes it out and clears the reference. Four static flags, each
 * changed through its own setter, feed updateSmallWindowState. That update runs after every setter
 * and does nothing while no window exists. The flags outlive the window, so a recreated window
 * picks them up at the next update.
 */
package com.jieli.bluetooth.chest.framework;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.jieli.bluetooth.chest.R;

public class JL_SmallWindowManager {
    private static WindowManager mWindowManager;
    private static JL_FloatWindowSmallView mSmallWindow;
    private static WindowManager.LayoutParams smallWindowParams;

    private static boolean mInLightFragment;
    /**
     * Starts on while the other flags start false, so the window shows only after
     * setDeviceConnected(true).
     */
    private static boolean mLightSwitch=true;
    private static boolean mLightEnabled;
    private static boolean mDeviceConnected;

    private static WindowManager getWindowManager(Context context) {
        // Cached from the first context passed in and reused afterwards.
        if(mWindowManager==null){
            mWindowManager= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    public static View createSmallWindow(Context context){
        WindowManager windowManager=getWindowManager(context);
        int screenWidth=windowManager.getDefaultDisplay().getWidth();
        int screenHeight=windowManager.getDefaultDisplay().getHeight();
        // While a window exists, further calls just return it.
        if(mSmallWindow==null){
            mSmallWindow=new JL_FloatWindowSmallView(context);
            // The params object survives removeSmallWindow and is reused when the window is
            // recreated.
            if(smallWindowParams==null){
                smallWindowParams = new WindowManager.LayoutParams();
                String model = Build.MODEL;
                // Certain models, matched by substring on Build.MODEL or Build.DEVICE, get a
                // toast-type window; all others get a phone-type window.
                if (model.contains("MI NOTE LTE") || model.contains("Redmi Note 3") || model.contains("MX") || model
                        .contains("MI") || model.contains("m1") || Build.DEVICE.contains("HM") || model
                        .contains("m2")) {
                    smallWindowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    smallWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                smallWindowParams.format = PixelFormat.RGBA_8888;
                // Not focusable and not touch-modal, so key input and touches outside the view go
                // to the windows beneath.
                smallWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                smallWindowParams.width = JL_FloatWindowSmallView.viewWidth;
                smallWindowParams.height = JL_FloatWindowSmallView.viewHeight;
                // Starts at the right screen edge and halfway down, measured from the top-left
                // corner because of the gravity.
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = screenHeight/2;
            }

            mSmallWindow.setParams(smallWindowParams);
            windowManager.addView(mSmallWindow,smallWindowParams);
        }
        return mSmallWindow;
    }

    public static void removeSmallWindow(Context context) {
        if(mSmallWindow!=null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mSmallWindow);
            mSmallWindow=null;
        }
    }

    public static void setOnClickListener(View.OnClickListener listener){
        // Call only after createSmallWindow, since mSmallWindow is used without a check.
        mSmallWindow.setOnClickListener(listener);
    }

    public static void updateSmallWindowState(){
        if(mSmallWindow!=null){
            // Shown only when not in the light fragment, connected and switched on; INVISIBLE
            // keeps the window in place while hiding it.
            if(!mInLightFragment&&mDeviceConnected&&mLightSwitch){
                mSmallWindow.setVisibility(View.VISIBLE);
            }else{
                mSmallWindow.setVisibility(View.INVISIBLE);
            }
            if(mLightEnabled){
                mSmallWindow.mImageView.setImageResource(R.drawable.light_on);
            }else{
                mSmallWindow.mImageView.setImageResource(R.drawable.light_off);
            }
        }
    }

    public static void setInLightFragment(boolean inLightFragment){
        mInLightFragment=inLightFragment;
        updateSmallWindowState();
    }

    public static void setLightSwitch(boolean enabled){
        mLightSwitch=enabled;
        updateSmallWindowState();
    }

    public static void setLightEnabled(boolean enabled){
        mLightEnabled=enabled;
        updateSmallWindowState();
    }

    public static void setDeviceConnected(boolean connected){
        mDeviceConnected=connected;
        updateSmallWindowState();
    }
}
