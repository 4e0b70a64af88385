/*
 * Builds a two-page ViewPager in a real activity, hooks JL_SlidingTabLayout to it and checks the
 * tab strip both ways. Tabs take their text from the adapter's page titles and share the width
 * when spread evenly. A tap on a tab turns the pager to its page and reaches the listener set on
 * the tab layout. A page change made on the pager moves the tab selection back. The main looper is
 * idled after setup and after each change, so layout and posted callbacks run before the asserts.
 */
package com.jieli.bluetooth.chest.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JL_SlidingTabLayoutTest {

    @Test
    public void tabsCarryThePageTitlesAndATapShowsItsPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] titles = {"Control", "Scene"};
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so the match is plain
                // identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText(titles[position]);
                // The page is added to the container before it is returned, and destroyItem
                // removes that same view.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // These titles are the text the tabs must show.
                return titles[position];
            }
        });
        JL_SlidingTabLayout tabs = new JL_SlidingTabLayout(activity);
        tabs.setDistributeEvenly(true);
        tabs.setSelectedIndicatorColors(0xFF00FF00);
        final List<Integer> selected = new ArrayList<>();
        // The listener is given to the tab layout, not to the pager, yet the test expects it to
        // receive the pager's page selections.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        // The adapter is already set when the pager is attached, and the strip checked below holds
        // one tab per page.
        tabs.setViewPager(pager);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(tabs);
        // A height of 0 with weight 1 lets the pager fill the height the tabs leave.
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        // The tab layout's first child is the strip that holds one view per tab.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Control", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Scene", ((TextView) strip.getChildAt(1)).getText().toString());
        // Spread evenly, the two tabs share the width.
        assertEquals(strip.getChildAt(0).getWidth(), strip.getChildAt(1).getWidth());
        assertTrue(strip.getChildAt(0).isSelected());

        strip.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // Only the last reported position must be 1; earlier entries are not compared.
        assertEquals(Integer.valueOf(1), selected.get(selected.size() - 1));
        assertTrue(strip.getChildAt(1).isSelected());

        // A page change made by the pager itself moves the selection too.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(strip.getChildAt(0).isSelected());
    }
}
