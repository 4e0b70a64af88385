package com.jieli.bluetooth.chest.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * List whose rows slide left to show their delete area. A row is a horizontal LinearLayout of a
 * full-width item_left and an item_right of getRightViewWidth() pixels that lies beyond the right
 * edge; sliding scrolls the row so item_right comes into view and takes taps. One row is open at
 * a time: a touch on another row only closes it, and a tap on the open row closes it after its
 * click has run.
 */
public class JL_SwipeListView extends ListView {
    /**
     * Width of the delete area in pixels, the same fixed width the phone music rows give it.
     */
    private static final int RIGHT_VIEW_WIDTH = 170;

    /**
     * A finger must move this far before a slide starts, so taps and small jitters stay clicks.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDownScrollX;
    private View mTouchRow;
    private View mOpenRow;
    private boolean mSwiping;
    /**
     * Set when the press only closed another open row; the rest of that gesture is dropped.
     */
    private boolean mIgnoreGesture;

    public JL_SwipeListView(Context context) {
        this(context, null);
    }

    public JL_SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public JL_SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getRightViewWidth() {
        return RIGHT_VIEW_WIDTH;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mTouchRow = rowAt((int) mDownX, (int) mDownY);
                // The slide starts from where the row is now, so an open row can be dragged shut.
                mDownScrollX = mTouchRow == null ? 0 : mTouchRow.getScrollX();
                // While a row is open, a press on another row or on empty space only closes it.
                mIgnoreGesture = mOpenRow != null && mOpenRow != mTouchRow;
                if (mIgnoreGesture) {
                    closeOpenRow();
                    // The down is not passed on, so neither the list nor any row sees this
                    // gesture.
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIgnoreGesture) {
                    return true;
                }
                float dx = ev.getX() - mDownX;
                // A slide needs more sideways than vertical motion beyond the slop; otherwise the
                // list scrolls.
                if (!mSwiping && mTouchRow != null && Math.abs(dx) > mTouchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    // From here the gesture is a slide: the row and the list drop the press they
                    // were tracking, so no click or list scroll follows.
                    mSwiping = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // A closed row dragged 100 px left scrolls to 100, held between 0 and 170.
                    int scrollX = (int) (mDownScrollX - dx);
                    mTouchRow.scrollTo(Math.max(0, Math.min(RIGHT_VIEW_WIDTH, scrollX)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIgnoreGesture) {
                    return true;
                }
                if (mSwiping) {
                    // Let go past half way the row opens, else it slides back.
                    mSwiping = false;
                    // Past 85 px, half of 170.
                    boolean open = mTouchRow.getScrollX() > RIGHT_VIEW_WIDTH / 2;
                    mTouchRow.scrollTo(open ? RIGHT_VIEW_WIDTH : 0, 0);
                    // The slid row is the open one or no row is open, so at most one row is ever
                    // recorded open.
                    mOpenRow = open ? mTouchRow : null;
                    return true;
                }
                if (mOpenRow != null) {
                    // The click is posted by the row, so closing is posted after it.
                    boolean handled = super.dispatchTouchEvent(ev);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            closeOpenRow();
                        }
                    });
                    return handled;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private View rowAt(int x, int y) {
        int position = pointToPosition(x, y);
        // pointToPosition counts from the adapter start and getChildAt from the first visible row.
        // Position 12 with 10 first visible is child 2.
        return position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
    }

    private void closeOpenRow() {
        if (mOpenRow != null) {
            mOpenRow.scrollTo(0, 0);
            mOpenRow = null;
        }
    }
}
