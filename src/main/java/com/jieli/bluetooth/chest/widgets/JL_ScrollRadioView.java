package com.jieli.bluetooth.chest.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * FM tuner scale from 87.5 to 108.0 MHz in steps of 0.1 MHz. The value under the centre line is
 * the selected one; dragging the scale moves it a step per tick, a fling lets it run on.
 * Positions count the steps from 87.5 MHz, so position 0 is 87.5 and position 205 is 108.0.
 */
public class JL_ScrollRadioView extends View {
    /**
     * Lowest and highest frequency in tenths of a MHz.
     */
    private static final int MIN_FREQ = 875;
    /**
     * MAX_FREQ - MIN_FREQ, 205, is the last position.
     */
    private static final int MAX_FREQ = 1080;

    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mTickSpacing;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final Scroller mScroller;

    private OnValueChangeListener mListener;
    private VelocityTracker mVelocityTracker;
    /**
     * Distance in pixels the scale has moved from 87.5 MHz; the position is this over the tick
     * spacing, rounded.
     */
    private float mOffset;
    /**
     * Last position reported. moveTo compares against it so each step is reported once.
     */
    private int mPosition;
    private float mLastX;

    public JL_ScrollRadioView(Context context) {
        this(context, null);
    }

    public JL_ScrollRadioView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JL_ScrollRadioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The whole band is 205 spacings, 1640 dp wide.
        mTickSpacing = dp(8);
        mTickPaint.setColor(Color.GRAY);
        mTickPaint.setStrokeWidth(dp(1));
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mCursorPaint.setColor(Color.RED);
        mCursorPaint.setStrokeWidth(dp(2));
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new Scroller(context);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    /**
     * Moves the scale to value in MHz, rounded to the nearest step and kept inside the band,
     * without telling the listener.
     */
    public void setSelectedValue(float value) {
        // A running fling is stopped first, or computeScroll would carry the scale away from the
        // new value.
        mScroller.forceFinished(true);
        // 98.7 gives 987 - 875 = 112. 120.0 is held at 205 and 80.0 at 0.
        mPosition = Math.max(0, Math.min(MAX_FREQ - MIN_FREQ, Math.round(value * 10) - MIN_FREQ));
        mOffset = mPosition * mTickSpacing;
        invalidate();
    }

    private float valueOf(int position) {
        // Dividing the tenths gives the float nearest the frequency, so (int) (value * 10) in the
        // radio screen gets the tenths back.
        return (MIN_FREQ + position) / 10f;
    }

    private int positionOf(float offset) {
        // Half a spacing or more past a tick reaches the next one.
        return Math.round(offset / mTickSpacing);
    }

    /**
     * Moves the scale to offset, kept inside the band, and reports a change of position.
     */
    private void moveTo(float offset) {
        // Held between position 0 and position 205.
        mOffset = Math.max(0, Math.min((MAX_FREQ - MIN_FREQ) * mTickSpacing, offset));
        int position = positionOf(mOffset);
        if (position != mPosition) {
            mPosition = position;
            if (mListener != null) {
                mListener.onChange(this, mPosition, valueOf(mPosition));
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is 56 dp unless the parent fixes or limits it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) dp(56), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float bottom = getHeight();
        // Only the ticks that fall inside the view are drawn.
        int first = Math.max(0, (int) ((mOffset - centerX) / mTickSpacing));
        int last = Math.min(MAX_FREQ - MIN_FREQ, (int) ((mOffset + centerX) / mTickSpacing) + 1);
        for (int i = first; i <= last; i++) {
            float x = centerX + i * mTickSpacing - mOffset;
            int freq = MIN_FREQ + i;
            // Whole MHz get a long tick and a label, and half MHz a middle one. 900 is labelled
            // 90, and 905 gets the middle tick.
            if (freq % 10 == 0) {
                canvas.drawLine(x, bottom, x, bottom * 0.45f, mTickPaint);
                canvas.drawText(String.valueOf(freq / 10), x, bottom * 0.35f, mTextPaint);
            } else {
                canvas.drawLine(x, bottom, x, bottom * (freq % 5 == 0 ? 0.6f : 0.75f), mTickPaint);
            }
        }
        canvas.drawLine(centerX, 0, centerX, bottom, mCursorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch ends a fling at once on the value it was going to, the one already
                // reported.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    moveTo(mScroller.getCurrX());
                }
                mLastX = event.getX();
                // Keeps a scrolling parent from taking the drag away.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The scale follows the finger: moving left brings higher frequencies in.
                moveTo(mOffset - (event.getX() - mLastX));
                mLastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Pixels per second, capped at the system maximum.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                int velocity = (int) mVelocityTracker.getXVelocity();
                // The tracker lives for one gesture; the next press obtains a new one.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                int target = mPosition;
                // A cancel never flings; it settles like a slow release.
                boolean fling = event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > mMinFlingVelocity;
                if (fling) {
                    // The velocity is negated because a finger moving left raises the offset. The
                    // fling stays inside the band.
                    mScroller.fling((int) mOffset, 0, -velocity, 0, 0, (int) ((MAX_FREQ - MIN_FREQ) * mTickSpacing), 0, 0);
                    target = positionOf(mScroller.getFinalX());
                    // The end is snapped to a tick, so the fling stops on a step and target is
                    // already where it will rest.
                    mScroller.setFinalX((int) (target * mTickSpacing));
                    invalidate();
                } else {
                    // Comes to rest on the nearest tick.
                    mOffset = mPosition * mTickSpacing;
                    invalidate();
                }
                // Both reports carry the value the scale comes to rest on, so what is tuned is
                // what the scale shows.
                if (mListener != null) {
                    if (fling) {
                        mListener.onFling(valueOf(target));
                    }
                    mListener.onActionUp(valueOf(target));
                }
                break;
            default:
                break;
        }
        // Always true, so this view gets the whole gesture.
        return true;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Every frame of a fling goes through moveTo, so the listener hears each position
            // passed.
            moveTo(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    public interface OnValueChangeListener {
        /**
         * onChange comes for each position passed. onActionUp comes on every release or cancel.
         * onFling comes only on a fling, just before onActionUp.
         */
        void onChange(JL_ScrollRadioView view, int position, float value);

        void onActionUp(float value);

        void onFling(float value);
    }
}
