package com.jieli.bluetooth.chest.framework;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jieli.bluetooth.chest.R;

/**
 * The floating light button that JL_SmallWindowManager adds to the window manager: an image the
 * user can drag around the screen; a tap without dragging goes to the view's click listener.
 */
public class JL_FloatWindowSmallView extends FrameLayout {
    /**
     * Size of the window in pixels, set by the constructor for the window's layout params.
     */
    public static int viewWidth;
    /**
     * Static, so the view built last sets them for all.
     */
    public static int viewHeight;

    public ImageView mImageView;

    private final WindowManager mWindowManager;
    private final int mTouchSlop;
    private WindowManager.LayoutParams mParams;
    private float mDownRawX;
    private float mDownRawY;
    private int mDownParamX;
    private int mDownParamY;
    private boolean mDragging;

    public JL_FloatWindowSmallView(Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 48 dp, e.g. 144 px at density 3.
        viewWidth = viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        mImageView = new ImageView(context);
        mImageView.setImageResource(R.drawable.light_off);
        addView(mImageView, new LayoutParams(viewWidth, viewHeight));
    }

    /**
     * The layout params the view was added with; dragging moves the window through them.
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                // Without params, a drag does not move the window.
                mDownParamX = mParams == null ? 0 : mParams.x;
                mDownParamY = mParams == null ? 0 : mParams.y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                // Moves within the touch slop still count as a tap.
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging && mParams != null) {
                    // Offset from the down point, not from the last move, so truncation does not
                    // add up over many moves.
                    mParams.x = mDownParamX + (int) dx;
                    mParams.y = mDownParamY + (int) dy;
                    mWindowManager.updateViewLayout(this, mParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    // performClick reaches the click listener and accessibility.
                    performClick();
                }
                break;
            default:
                break;
        }
        // Consuming ACTION_DOWN is what makes MOVE and UP arrive.
        return true;
    }
}
