package com.jieli.bluetooth.chest.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs over a ViewPager, one per page and titled with the adapter's page titles. A tap on
 * a tab shows its page, and a bar under the tabs follows the pager as it slides.
 */
public class JL_SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mPageChangeListener;
    /**
     * Read as tabs are created, so set it before setViewPager.
     */
    private boolean mDistributeEvenly;

    public JL_SlidingTabLayout(Context context) {
        this(context, null);
    }

    public JL_SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JL_SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets evenly spread tabs fill the whole width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Gives every tab the same share of the width instead of the width of its title.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Colours of the bar under the selected tab, used in turn for tab 0, 1, 2...
     */
    public void setSelectedIndicatorColors(int... colors) {
        // Needs at least one colour: onDraw takes the tab index modulo the count.
        mTabStrip.mColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * The pager's page changes are handed on to this listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Rebuilt from the pager's adapter; with null, the old tabs are only cleared.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new InternalPageChangeListener());
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            mTabStrip.addView(createTab(adapter.getPageTitle(i), i));
        }
        // The bar starts under the pager's current page.
        mTabStrip.select(viewPager.getCurrentItem(), 0);
    }

    private TextView createTab(CharSequence title, final int position) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        tab.setPadding(padding, padding, padding, padding);
        if (mDistributeEvenly) {
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is fixed when the tab is made, so the tabs must be rebuilt if the pages
                // change.
                mViewPager.setCurrentItem(position);
            }
        });
        return tab;
    }

    /**
     * Scrolls the row so the tab being moved to stays in view.
     */
    private void scrollToTab(int position, float offset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // Centres the tab, moved by the slide offset: left 300, width 100, offset 0.5 and view
            // 400 give 300 + 50 - 200 + 50 = 200. scrollTo clamps to the scroll range.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - getWidth() / 2 + tab.getWidth() / 2, 0);
        }
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page on the left, and offset the fraction from 0 to 1 slid toward
            // position + 1.
            mTabStrip.select(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Offset goes back to 0, so the bar rests on the selected tab.
            mTabStrip.select(position, 0);
            scrollToTab(position, 0);
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The tabs themselves, drawing the bar under the selected one; while the pager slides the bar
     * moves between the two tabs in view.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mBarHeight;
        private int[] mColors = {Color.BLUE};
        private int mSelected;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            // Without this, LinearLayout skips onDraw and no bar is drawn.
            setWillNotDraw(false);
            mBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        }

        void select(int position, float offset) {
            for (int i = 0; i < getChildCount(); i++) {
                // Only the tab at position is selected; the rest are cleared.
                getChildAt(i).setSelected(i == position);
            }
            mSelected = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(mSelected);
            // A position past the tabs, as with no adapter, draws no bar.
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(mSelected + 1);
            // The bar moves between the two tabs: tab 0 at 0..100, tab 1 at 100..250 and offset
            // 0.5 give 50..175.
            if (mOffset > 0 && next != null) {
                left += (next.getLeft() - left) * mOffset;
                right += (next.getRight() - right) * mOffset;
            }
            // Colours cycle: with two colours, tab 3 uses the second.
            mPaint.setColor(mColors[mSelected % mColors.length]);
            canvas.drawRect(left, getHeight() - mBarHeight, right, getHeight(), mPaint);
        }
    }
}
