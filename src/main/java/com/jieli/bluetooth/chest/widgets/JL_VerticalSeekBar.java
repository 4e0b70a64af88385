/*
 * A vertical seek bar made by swapping width and height when sizing and measuring, then rotating
 * the canvas so the horizontal base bar draws upright. Touches set the progress only when the
 * finger lifts, by mapping the y position to a value. Registered listeners are told of that value
 * only when it differs from the last one passed to setProgress.
 */
package com.jieli.bluetooth.chest.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class JL_VerticalSeekBar extends AppCompatSeekBar {

	public interface onProcessChangedListener {
		void onProcessChanged(int process);
	}

	private int mProcess;

	List<onProcessChangedListener> mProcessChangedListeners = new ArrayList<>();

	public JL_VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public JL_VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JL_VerticalSeekBar(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swapping the arguments makes the base class lay out its track along the view's height
		// instead of its width.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base class measured with swapped specs, so its measured width is really the bar's
		// length; swapping back gives the view its vertical size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotating by -90 degrees turns the horizontal drawing upward, and the translate by minus
		// the height shifts it back into the visible area.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);

		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		mProcess = progress;
		// Reruns the swapped size pass with the current size after every progress change, so the
		// base class recomputes its layout for the new value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// Top of the view is max and bottom is 0. With max 100, height 200 and a touch at y =
			// 50, progress is 100 - 25 = 75. A touch above or below the view gives max or 0.
			final int progress = Math.max(0, Math.min(this.getMax(), this.getMax() - (int) (this.getMax() * event.getY() / this.getHeight())));
			if (progress != mProcess) {
				this.setProgress(progress);
				for (onProcessChangedListener listener : mProcessChangedListeners) {
					listener.onProcessChanged(progress);
				}
			}
			break;
		}
		// Returning true for every action claims the whole gesture, so DOWN and MOVE change
		// nothing and only UP sets a value.
		return true;
	}

	/**
	 * 注册进度发生变化回调函数
	 *
	 * @param listener
	 * @return 注册成功返回true，否则返回false
	 */
	public synchronized boolean registerProcessChangedListener(onProcessChangedListener listener) {
		// Duplicates are refused, so each listener is called at most once per change.
		if (mProcessChangedListeners.contains(listener)) {
			return false;
		}
		mProcessChangedListeners.add(listener);
		return true;
	}

	/**
	 * 注销进度发生变化回调函数
	 *
	 * @param listener
	 * @return 注销成功返回true，否则返回false
	 */
	public synchronized boolean unregisterProcessChangedListener(onProcessChangedListener listener) {
		if (!mProcessChangedListeners.contains(listener)) {
			return false;
		}
		mProcessChangedListeners.remove(listener);
		return true;
	}
}
