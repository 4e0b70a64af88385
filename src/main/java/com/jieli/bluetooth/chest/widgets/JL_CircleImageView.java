package com.jieli.bluetooth.chest.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Image clipped to the largest circle that fits the view, turned like a record while music plays.
 */
public class JL_CircleImageView extends AppCompatImageView {
    /**
     * Time of one full turn in milliseconds.
     */
    private static final long TURN_DURATION = 20000;

    private final Path mClipPath = new Path();
    private ObjectAnimator mRotation;

    public JL_CircleImageView(Context context) {
        super(context);
    }

    public JL_CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JL_CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is rebuilt on every draw, so it follows size changes. The radius is half the
        // shorter side: a 200 by 120 view gives 60.
        mClipPath.reset();
        mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Save and restore keep the clip from reaching anything drawn on this canvas after the
        // image.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Starts turning from the present angle; a call while it already turns changes nothing.
     */
    public void startRotation() {
        if (mRotation != null && mRotation.isRunning()) {
            return;
        }
        // Taking the angle modulo 360 keeps it small across restarts. A stop at 450 resumes at 90,
        // which looks the same.
        float angle = getRotation() % 360;
        mRotation = ObjectAnimator.ofFloat(this, View.ROTATION, angle, angle + 360);
        mRotation.setDuration(TURN_DURATION);
        mRotation.setInterpolator(new LinearInterpolator());
        // It turns without end; only stopRotation or leaving the window ends it.
        mRotation.setRepeatCount(ValueAnimator.INFINITE);
        mRotation.start();
    }

    /**
     * Stops turning and keeps the present angle, so the next start goes on from there.
     */
    public void stopRotation() {
        if (mRotation != null) {
            mRotation.cancel();
            mRotation = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this the endless animator keeps running for a view no longer on screen.
        stopRotation();
    }
}
