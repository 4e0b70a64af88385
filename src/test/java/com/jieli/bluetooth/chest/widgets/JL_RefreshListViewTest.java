/*
 * Checks the list's load-more path with 40 plain rows, pull-to-refresh off and load-more on,
 * counting each onLoadMore call. An idle scroll short of the end asks for nothing. Reaching the
 * last row asks once. While that load runs, a footer click or another idle scroll at the end asks
 * nothing more. Only after stopLoadMore does a footer click ask again.
 */
package com.jieli.bluetooth.chest.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JL_RefreshListViewTest {

    @Test
    public void theEndOfTheListOrItsFooterLoadsMoreOnceUntilStopLoadMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JL_RefreshListView list = new JL_RefreshListView(activity);
        String[] rows = new String[40];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = "file " + i;
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        list.setPullRefreshEnable(false);
        list.setPullLoadEnable(true);
        // A one-element array lets the anonymous listener raise the count that the asserts read.
        final int[] loads = {0};
        list.setXListViewListener(new JL_RefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                loads[0]++;
            }
        });
        activity.setContentView(list);
        // Running the main looper first lays out the rows, so the scroll-state checks see the list
        // as it is on screen.
        shadowOf(Looper.getMainLooper()).idle();

        // A scroll that stops short of the end asks for nothing.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, loads[0]);

        // Selecting the last position and running the looper puts the end of the list in view
        // before the idle scroll state is fed in.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, loads[0]);

        ListAdapter adapter = list.getAdapter();
        // The test takes the first child of the adapter's last item as the footer, the view whose
        // click asks for more.
        View footer = ((android.view.ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
        footer.performClick();
        // The footer click and a second idle scroll at the end both leave the count at 1, since a
        // load is already under way.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, loads[0]);

        // stopLoadMore ends the running load, which lets the next footer click count again.
        list.stopLoadMore();
        footer.performClick();
        assertEquals(2, loads[0]);
    }
}
