package com.jieli.bluetooth.chest.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * List with a load-more footer: scrolling to the end or tapping the footer asks the listener for
 * more rows once, and the footer shows it is loading until stopLoadMore. With pull refresh
 * enabled, pulling the top of the list down and letting go asks for a refresh.
 */
public class JL_RefreshListView extends ListView implements AbsListView.OnScrollListener {
    private static final String TEXT_LOAD_MORE = "Load more";
    private static final String TEXT_LOADING = "Loading...";

    private IXListViewListener mListener;
    private boolean mPullRefreshEnable = false;
    private boolean mPullLoadEnable = false;
    private boolean mLoading = false;

    private LinearLayout mFooterContent;
    private ProgressBar mFooterProgress;
    private TextView mFooterText;

    /**
     * Y of the press that may start a pull refresh, or -1 when the press was not at the top.
     */
    private float mPullStartY = -1;

    public JL_RefreshListView(Context context) {
        super(context);
        init(context);
    }

    public JL_RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JL_RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        int padding = dp(12);
        mFooterContent = new LinearLayout(context);
        mFooterContent.setGravity(Gravity.CENTER);
        mFooterContent.setPadding(padding, padding, padding, padding);
        mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // Shown only while a load runs.
        mFooterProgress.setVisibility(GONE);
        mFooterContent.addView(mFooterProgress);
        mFooterText = new TextView(context);
        mFooterText.setText(TEXT_LOAD_MORE);
        mFooterText.setPadding(padding, 0, 0, 0);
        mFooterContent.addView(mFooterText);
        mFooterContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Hidden until setPullLoadEnable(true), so with load more off the footer takes no space.
        mFooterContent.setVisibility(GONE);

        // The footer is wrapped so that, hidden, it leaves an empty row of no height; it is not
        // selectable, so a tap on it never reaches the owner's item click listener.
        LinearLayout footer = new LinearLayout(context);
        footer.addView(mFooterContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        // Registered on super because setOnScrollListener is not overridden here. A listener set
        // later by the owner replaces this one, and scrolling to the end then no longer loads.
        super.setOnScrollListener(this);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        mFooterContent.setVisibility(enable ? VISIBLE : GONE);
        if (!enable) {
            // Turning load more off also ends a load in progress, so turning it on again starts
            // idle.
            stopLoadMore();
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    /**
     * Ends the loading state, so the end of the list or the footer can ask for more again.
     */
    public void stopLoadMore() {
        mLoading = false;
        mFooterProgress.setVisibility(GONE);
        mFooterText.setText(TEXT_LOAD_MORE);
    }

    private void startLoadMore() {
        // One load at a time: further scroll stops and footer taps do nothing until stopLoadMore.
        // The loading state is set even with no listener.
        if (!mPullLoadEnable || mLoading) {
            return;
        }
        mLoading = true;
        mFooterProgress.setVisibility(VISIBLE);
        mFooterText.setText(TEXT_LOADING);
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads when a scroll by the user comes to rest with the footer in view.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            // getCount includes the footer, so the last position is the footer row. Twenty rows
            // give a count of 21 and a last position of 20, and an empty list still has the footer
            // at 0. A fling that stops also reports idle.
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPullRefreshEnable) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // At the top means the first row is shown and is not scrolled above the top
                    // padding; an empty list counts as at the top.
                    boolean atTop = getFirstVisiblePosition() == 0
                            && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
                    mPullStartY = atTop ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_UP:
                    // A pull of a sixth of the list's height or more counts as a refresh.
                    if (mPullStartY >= 0 && ev.getY() - mPullStartY > getHeight() / 6f && mListener != null) {
                        // For a list 600 px high, the release must be more than 100 px below the
                        // press.
                        mListener.onRefresh();
                    }
                    // Cleared after each release, so every refresh needs a new press at the top.
                    mPullStartY = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mPullStartY = -1;
                    break;
                default:
                    break;
            }
        }
        // The pull is only watched: every event still reaches the list, so it scrolls as usual.
        return super.onTouchEvent(ev);
    }

    /**
     * onRefresh may come on every qualifying release. onLoadMore comes at most once until
     * stopLoadMore.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
