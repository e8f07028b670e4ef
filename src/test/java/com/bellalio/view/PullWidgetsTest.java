/*
 * Feeds synthetic touch sequences to XListView, PullToRefreshLayout and SwipeMenuListView after
 * laying each out at 480 by 800, and counts listener calls in calls. drag sends a down, a midpoint
 * move, a final move and an up, so each widget sees a pull or swipe of the given length. The
 * refresh tests show that a pull made while a refresh runs is ignored until the widget is told the
 * refresh finished.
 */
package com.bellalio.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.robolectric.RuntimeEnvironment;

import com.bellalio.view.listview.XListView;
import com.bellalio.view.pullable.PullToRefreshLayout;
import com.bellalio.view.pullable.PullableWebView;
import com.bellalio.view.swipemenulist.SwipeMenu;
import com.bellalio.view.swipemenulist.SwipeMenuCreator;
import com.bellalio.view.swipemenulist.SwipeMenuItem;
import com.bellalio.view.swipemenulist.SwipeMenuListView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The pull-to-refresh lists and the swipe menu hand the user's gesture to their listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullWidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listener call counters: in the refresh tests index 0 counts refreshes and index 1 loads; in
     * the swipe test the index is the clicked row's position.
     */
    private final int[] calls = new int[3];

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Event times of 0, 10, 20 and 30 ms keep the sequence ordered, and the midpoint move
        // splits the pull into two steps.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void layout(View view) {
        // Exact specs give a fixed 480 by 800 size without attaching the view to a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @Test
    public void xListViewPullDownRefreshesOnlyPastItsHeader() {
        final XListView list = new XListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        list.setXListViewListener(new XListView.IXListViewListener() {
            public void onRefresh() { calls[0]++; }
            public void onLoadMore() { calls[1]++; }
        });
        layout(list);
        // A 50-pixel pull does not pass the header's refresh threshold.
        drag(list, 100, 10, 100, 60);
        assertEquals(0, calls[0]);
        // A 390-pixel pull passes it and calls onRefresh once.
        drag(list, 100, 10, 100, 400);
        assertEquals(1, calls[0]);
        drag(list, 100, 10, 100, 400); // still refreshing: no second call
        assertEquals(1, calls[0]);
        // stopRefresh ends the refreshing state, so the next pull refreshes again.
        list.stopRefresh();
        drag(list, 100, 10, 100, 400);
        assertEquals(2, calls[0]);
    }

    @Test
    public void pullToRefreshLayoutRefreshesWhenItsContentCanPullDown() {
        final PullableWebView web = new PullableWebView(context);
        PullToRefreshLayout layout = new PullToRefreshLayout(context) {
            { addView(web); onFinishInflate(); } // as inflated with the web view as its only child
        };
        layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            public void onRefresh(PullToRefreshLayout l) { calls[0]++; }
            public void onLoadMore(PullToRefreshLayout l) { calls[1]++; }
        });
        // Setting the layout as an activity's content attaches it and the web view to a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(layout);
        layout(layout);
        drag(layout, 100, 10, 100, 400);
        assertEquals(0, calls[0]); // refresh not enabled on the web view
        // With refresh enabled the web view lets the same drag refresh, while onLoadMore stays
        // uncalled.
        web.enableRefresh(true);
        drag(layout, 100, 10, 100, 400);
        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);
        // refreshFinish starts the hide sequence; only after the looper has run a second does the
        // layout accept a new pull.
        layout.refreshFinish(PullToRefreshLayout.SUCCEED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the result shows a second, then the head hides
        drag(layout, 100, 10, 100, 400);
        assertEquals(2, calls[0]);
    }

    @Test
    public void swipedRowShowsMenuWhoseItemReportsItsRow() {
        SwipeMenuListView list = new SwipeMenuListView(context);
        list.setMenuCreator(new SwipeMenuCreator() {
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(context);
                item.setBackground(new ColorDrawable(0xFFFF0000));
                item.setWidth(120);
                item.setTitle("删除");
                menu.addMenuItem(item);
            }
        });
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                calls[position]++;
                return false;
            }
        });
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        layout(list);
        // Child 1 is the second row; once its menu is built, the menu is the row's second child.
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        // A leftward drag of 200 pixels on that row opens its menu, which stops at the item's
        // width of 120.
        drag(list, 400, row.getTop() + 5, 200, row.getTop() + 5);
        assertEquals(120, row.getScrollX());
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        // The menu item's click reported position 1, and returning false let the row close,
        // bringing scrollX back to 0.
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
        assertEquals(0, row.getScrollX());
    }
}
