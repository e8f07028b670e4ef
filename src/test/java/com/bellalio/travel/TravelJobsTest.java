/*
 * Drives the travel tab under Robolectric. travelTab builds the home host and taps its second tab.
 * Each test then clicks views inside adapter-built rows and uses next to build whichever screen
 * the click started, checking titles, row counts, visibility and slide animations. next must be
 * called once per click, in click order, because each call consumes one started intent. Every
 * controller built goes into opened so close can destroy it after the test, and the tab-host
 * shadows in the class's Config are what let the tab's embedded activity be reached.
 */
package com.bellalio.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bellalio.base.BellalioTravelActivity;
import com.bellalio.dahuoji.AppStart;
import com.bellalio.dahuoji.JobTest;
import com.bellalio.dahuoji.R;
import com.bellalio.travel.activity.DestinationMapActivity;
import com.bellalio.travel.activity.TravelAddActivity;
import com.bellalio.travel.activity.TravelAddTrainActivity;
import com.bellalio.travel.activity.TravelDetailActivity;
import com.bellalio.travel.activity.TravelHomeActivity;
import com.bellalio.travel.activity.TravelMessageActivity;
import com.bellalio.travel.activity.TravelSettingActivity;
import com.bellalio.travel.activity.TravelTrainDetailActivity;
import com.bellalio.travel.activity.TravelTrainScheduleActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The travel tab (second tab of the home) and the screens it opens. */
@Config(shadows = {AppStart.TabHostAsAndroid.class, AppStart.TabSpecAsAndroid.class,
        AppStart.TabActivityAsAndroid.class, AppStart.NoSdkSandbox.class})
public class TravelJobsTest extends JobTest {
    // Every controller built in a test, in build order; close destroys them all so no screen
    // outlives its test.
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> c : opened) c.destroy();
    }

    /** The home as the splash opens it, with its second tab tapped: the travel screen in that tab. */
    private TravelHomeActivity travelTab() {
        // setup runs create, start and resume, so the tab views exist before the click below.
        ActivityController<BellalioTravelActivity> host = Robolectric.buildActivity(BellalioTravelActivity.class,
                new Intent(app(), BellalioTravelActivity.class)).setup();
        opened.add(host);
        // Tapping the second tab makes the host's LocalActivityManager start the travel screen
        // inside the tab.
        host.get().findViewById(R.id.tab2_layout).performClick();
        // The cast holds only while the tab's current activity is a TravelHomeActivity; any other
        // screen there fails with ClassCastException.
        return (TravelHomeActivity) host.get().getLocalActivityManager().getCurrentActivity();
    }

    /** Builds, as Android would, the screen that `from` just started; it must be `screen`. */
    private <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // after one click sees null and fails on getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the started intent keeps its extras, so the new screen sees what the
        // caller passed.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static ListAdapter rows(Activity screen, int listId) {
        // The lists carry header or footer views, so their adapter is a HeaderViewListAdapter;
        // unwrapping it means position 0 is the first data row and getCount excludes headers.
        return ((HeaderViewListAdapter) ((ListView) screen.findViewById(listId)).getAdapter()).getWrappedAdapter();
    }

    private static View row(Activity screen, int listId, int position) {
        // A null convertView makes the adapter inflate a fresh row, and passing the list as parent
        // gives it matching layout params; the row stays detached, so only its own view tree can
        // be checked.
        return rows(screen, listId).getView(position, null, (ViewGroup) screen.findViewById(listId));
    }

    private static boolean shown(View row, int id) {
        // Checks only the view's own visibility, not its parents', which suits rows that are not
        // attached to any window.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }


    @Test
    public void travelTabShowsItsTimeline() {
        TravelHomeActivity home = travelTab();
        assertEquals("我的行程", text(home.getWindow().getDecorView(), R.id.title_text_view));
        // The list is laid out after the tab opens; waiting for more than one child keeps isShown
        // below from seeing an empty list.
        waitFor("the list laid out", () -> ((ListView) home.findViewById(R.id.travel_listview)).getChildCount() > 1);
        assertTrue(home.findViewById(R.id.travel_listview).isShown());
        assertEquals(20, rows(home, R.id.travel_listview).getCount());
        // the plus on the first row only; a three-row cycle of train and trip blocks
        for (int p = 0; p < 4; p++) {
            View row = row(home, R.id.travel_listview, p);
            assertEquals("row " + p, p == 0, shown(row, R.id.add_travel));
            // Worked through for the three-row cycle: p = 0 and p = 3 show both blocks, p = 1 only
            // the train block, p = 2 only the trip block.
            assertEquals("row " + p, p % 3 != 2, shown(row, R.id.train_content_layout));
            assertEquals("row " + p, p % 3 != 1, shown(row, R.id.travel_content_layout));
        }
    }

    @Test
    public void homeRowOpensItsScreens() {
        TravelHomeActivity home = travelTab();
        View row = row(home, R.id.travel_listview, 0);
        // Each entry is the view to click in the first row, the screen it must start and that
        // screen's title; TravelSettingActivity appears twice because both setting views open it.
        Object[][] taps = {{R.id.train_message_layout, TravelMessageActivity.class, "行程消息"},
                {R.id.travel_layout, TravelDetailActivity.class, "行程详情"},
                {R.id.travel_setting, TravelSettingActivity.class, "行程设置"},
                {R.id.train_setting_layout, TravelSettingActivity.class, "行程设置"},
                {R.id.train_schedule_layout, TravelTrainScheduleActivity.class, "列车车次"}};
        for (Object[] tap : taps) {
            row.findViewById((Integer) tap[0]).performClick();
            // next checks the class before building, so a wrong target fails here rather than at
            // the title check.
            Activity screen = next(home, (Class<? extends Activity>) tap[1]);
            assertEquals(tap[2], text(screen.getWindow().getDecorView(), R.id.title_text_view));
        }
        // None of the five taps above asked the home screen for an enter animation.
        assertTrue(shadowOf(home).getPendingTransitionEnterAnimationResourceId() <= 0); // none asked
        // these two slide in from the bottom
        row.findViewById(R.id.train_layout).performClick();
        assertEquals("车次详情", text(next(home, TravelTrainDetailActivity.class).getWindow().getDecorView(), R.id.title_text_view));
        assertEquals(R.anim.push_bottom_in, shadowOf(home).getPendingTransitionEnterAnimationResourceId());
        // Clearing the recorded transition means the assertion after the next click can pass only
        // if add_travel requests the slide itself, not through train_layout's leftover value.
        home.overridePendingTransition(0, 0);
        row.findViewById(R.id.add_travel).performClick();
        // The add screen's train entry is visible without any further input.
        assertTrue(next(home, TravelAddActivity.class).findViewById(R.id.travel_train_layout).isShown());
        assertEquals(R.anim.push_bottom_in, shadowOf(home).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void travelDetailShowsItsDaysAndOpensTheirScreens() {
        TravelHomeActivity home = travelTab();
        row(home, R.id.travel_listview, 0).findViewById(R.id.travel_layout).performClick();
        TravelDetailActivity detail = next(home, TravelDetailActivity.class);
        ListView list = detail.findViewById(R.id.travel_detail_listview);
        // text searches the whole list view, which finds the header's travel_name because the
        // header is an attached child, not a data row.
        assertEquals("上海三日游", text(list, R.id.travel_name)); // the header
        assertEquals(3, rows(detail, R.id.travel_detail_listview).getCount());
        // the train block on the first and last day; day n lists n+1 destinations, the last day in its own block
        int[] trains = {View.VISIBLE, View.GONE, View.VISIBLE};
        // Rows 0 and 2 show the train block and row 1 hides it with GONE rather than INVISIBLE, as
        // the trains array spells out.
        for (int p = 0; p < 3; p++) {
            View row = row(detail, R.id.travel_detail_listview, p);
            assertEquals("row " + p, trains[p], row.findViewById(R.id.train_content_layout).getVisibility());
            assertEquals("row " + p, p == 2, shown(row, R.id.element_lastday));
            assertEquals("row " + p, p != 2, shown(row, R.id.element_normalday));
            // Day p holds p + 1 destination views, so at p = 2 element_lastday holds three while
            // at p = 0 element_normalday holds one.
            ViewGroup days = row.findViewById(p == 2 ? R.id.element_lastday : R.id.element_normalday);
            assertEquals("row " + p, p + 1, days.getChildCount());
        }
        View first = row(detail, R.id.travel_detail_listview, 0);
        first.findViewById(R.id.train_layout).performClick();
        next(detail, TravelTrainDetailActivity.class);
        first.findViewById(R.id.train_message_layout).performClick();
        next(detail, TravelMessageActivity.class);
        // The single destination view of the first day, whose map and message views are clicked
        // below.
        View destination = ((ViewGroup) first.findViewById(R.id.element_normalday)).getChildAt(0);
        destination.findViewById(R.id.destination_map).performClick();
        next(detail, DestinationMapActivity.class);
        destination.findViewById(R.id.travel_message_layout).performClick();
        next(detail, TravelMessageActivity.class);
    }

    @Test
    public void addTravelOpensTheTrainFormOrCloses() {
        TravelHomeActivity home = travelTab();
        row(home, R.id.travel_listview, 0).findViewById(R.id.add_travel).performClick();
        TravelAddActivity add = next(home, TravelAddActivity.class);
        add.findViewById(R.id.travel_scan_layout).performClick(); // no case for the scan: nothing happens
        // A null next intent proves the scan entry started nothing, and the add screen keeps
        // running.
        assertNull(shadowOf(add).getNextStartedActivity());
        assertTrue(!add.isFinishing());
        add.findViewById(R.id.travel_train_layout).performClick();
        TravelAddTrainActivity form = next(add, TravelAddTrainActivity.class);
        assertTrue(add.isFinishing());
        // Going on to the train form, the add screen records no enter animation and
        // push_buttom_out as its exit as it finishes.
        assertEquals(0, shadowOf(add).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.push_buttom_out, shadowOf(add).getPendingTransitionExitAnimationResourceId());
        assertEquals("添加车次", text(form.getWindow().getDecorView(), R.id.title_text_view));
        assertTrue(form.findViewById(R.id.train_no_edt).isShown() && form.findViewById(R.id.confirm_btn).isShown());

        // The home screen is still alive, so the same row opens a second, independent add screen.
        row(home, R.id.travel_listview, 0).findViewById(R.id.add_travel).performClick();
        TravelAddActivity again = next(home, TravelAddActivity.class);
        again.findViewById(R.id.close_layout).performClick();
        assertTrue(again.isFinishing());
        // close finishes with the same exit slide but starts nothing.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(R.anim.push_buttom_out, shadowOf(again).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void trainScheduleAndMessagesShowTheirRows() {
        TravelHomeActivity home = travelTab();
        row(home, R.id.travel_listview, 0).findViewById(R.id.train_schedule_layout).performClick();
        TravelTrainScheduleActivity schedule = next(home, TravelTrainScheduleActivity.class);
        // The schedule lists twenty stops, of which only three positions are sampled.
        assertEquals(20, rows(schedule, R.id.schedule_listview).getCount());
        String[] times = {"出发", "3'", "到达"};
        // Position 0 is the first stop, 3 a middle one and 19 the last; the names are built from
        // the position, and the times array holds each row's expected time text.
        int[] positions = {0, 3, 19};
        int[] icons = {R.drawable.train_moment_arrived, R.drawable.train_moment_unarrive, R.drawable.train_moment_unarrive};
        for (int i = 0; i < 3; i++) {
            View row = row(schedule, R.id.schedule_listview, positions[i]);
            assertEquals("站点" + positions[i], text(row, R.id.station_name));
            assertEquals(times[i], text(row, R.id.station_time));
            assertEquals(i < 2, shown(row, R.id.down_line)); // no line below the last stop
            // getCreatedFromResId tells which drawable resource the icon came from: of the sampled
            // rows only the first uses train_moment_arrived.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
        }

        row(home, R.id.travel_listview, 0).findViewById(R.id.train_message_layout).performClick();
        TravelMessageActivity messages = next(home, TravelMessageActivity.class);
        assertEquals(20, rows(messages, R.id.message_listview).getCount());
        // Only the first message row's layout is checked, for a message_content view.
        assertTrue(row(messages, R.id.message_listview, 0).findViewById(R.id.message_content) != null);
    }
}
