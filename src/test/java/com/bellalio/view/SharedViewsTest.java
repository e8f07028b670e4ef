/*
 * Checks the app's shared views inside the screens that use them: NavigationBar,
 * DateSwitcherHeader, ActionSheet, StationView, SwipeLayout, PassengerView and MyRelativeLayout.
 * open builds a screen and idles the main looper so work posted during start-up has run, and next
 * builds the screen the previous click started, consuming that intent. trainList stores a search
 * under the keys the train list and grab form read, then opens the train list on it. Every
 * controller goes into opened so close destroys it after the test.
 */
package com.bellalio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.bellalio.dahuoji.CalendarActivity;
import com.bellalio.dahuoji.JobTest;
import com.bellalio.dahuoji.Login12306Activity;
import com.bellalio.dahuoji.MainActivity;
import com.bellalio.dahuoji.PassengerActivity;
import com.bellalio.dahuoji.PayCompleteActivity;
import com.bellalio.dahuoji.R;
import com.bellalio.dahuoji.SeatDetailActivity;
import com.bellalio.dahuoji.SelectActivity;
import com.bellalio.dahuoji.SelectCityActivity;
import com.bellalio.dahuoji.TicketMonitorActivity;
import com.bellalio.dahuoji.TrainListActivity;
import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.travel.activity.TravelSettingActivity;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.TimeFormat;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/** The shared views, each through a screen that uses it. */
public class SharedViewsTest extends JobTest {
    private final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> c : opened) c.destroy();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        // Idling runs what the screen posted during setup before the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Builds the screen that `from` just started, with that intent; it must be `screen`. */
    private <T extends Activity> T next(Activity from, Class<T> screen) {
        // Consumes the queued intent, so each click must be matched by exactly one call.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }



    /** Saves a search 北京 → 上海 on the date as MainActivity's search does, and opens its train list. */
    private TrainListActivity trainList(Date date) {
        // Both SortModels carry their station lists; searchInfo repeats the codes and names, the
        // date as text and the same date in milliseconds.
        SharedPreferencesUtils sp = new SharedPreferencesUtils(app(), "APP_DATA");
        sp.setObject("dataDeparture", new SortModel("北京", "beijing", "bj", "BJP", "北京", new ArrayList<>(Arrays.asList("北京", "北京南")), ""));
        sp.setObject("dataDestination", new SortModel("上海", "shanghai", "sh", "SHH", "上海", new ArrayList<>(Arrays.asList("上海", "上海虹桥")), ""));
        sp.setObject("dataDate", date);
        HashMap<String, String> map = new HashMap<>();
        map.put("DepartureCity", "BJP");
        map.put("DestinationCity", "SHH");
        map.put("DepartureCityName", "北京");
        map.put("DestinationCityName", "上海");
        map.put("TrainDate", TimeFormat.yearMonthDay.format(date));
        map.put("dataDateTime", date.getTime() + "");
        sp.setObject("searchInfo", map);
        // The same map is also passed as the searchCondition extra, so the screen gets the search
        // both from its intent and from storage.
        return open(TrainListActivity.class, new Intent(app(), TrainListActivity.class).putExtra("searchCondition", map));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void navigationBarShowsWhatEachLayoutSets() {
        // a travel screen: the layout's title, no right action, back finishes
        Activity setting = open(TravelSettingActivity.class, new Intent(app(), TravelSettingActivity.class));
        assertEquals("行程设置", text(setting.getWindow().getDecorView(), R.id.title_text_view));
        assertFalse(setting.findViewById(R.id.action_right_button).isShown());
        // With no back listener set by the screen, action_back finishes it.
        setting.findViewById(R.id.action_back).performClick();
        assertTrue(setting.isFinishing());

        // the seat classes of a grab order: the code's title and the layout's text action, which confirms
        TicketMonitorActivity grab = open(TicketMonitorActivity.class, new Intent(app(), TicketMonitorActivity.class));
        grab.findViewById(R.id.ticket_seat_type_layout).performClick();
        SelectActivity seats = next(grab, SelectActivity.class);
        assertEquals("座席选择", text(seats.getWindow().getDecorView(), R.id.title_text_view));
        // The right button shows the layout's text, while the click goes to action_right, which
        // confirms by finishing with RESULT_OK.
        assertEquals("确定", text(seats.getWindow().getDecorView(), R.id.action_right_button));
        assertTrue(seats.findViewById(R.id.action_right_button).isShown());
        seats.findViewById(R.id.action_right).performClick();
        assertTrue(seats.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(seats).getResultCode());

        // a back listener set by the screen replaces finishing
        Activity paid = open(PayCompleteActivity.class, new Intent(app(), PayCompleteActivity.class));
        // PayCompleteActivity's own back listener starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP
        // and leaves itself running.
        paid.findViewById(R.id.action_back).performClick();
        assertFalse(paid.isFinishing());
        Intent home = shadowOf(paid).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Masking checks only that flag, so any other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // barTitleSize is a dimension in pixels: 20dp is 40px at xhdpi, not 40sp
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.barTitle, "标题")
                .addAttribute(R.attr.barTitleSize, "20dp").build();
        // Built from an attribute set rather than inflated; the activity only supplies the
        // context.
        NavigationBar bar = new NavigationBar(setting, attrs);
        // At xhdpi the density is 2, so 20dp gives 40 pixels; the tolerance only absorbs float
        // rounding.
        assertEquals(40f, ((TextView) bar.findViewById(R.id.title_text_view)).getTextSize(), 0.01f);
    }

    @Test
    public void dateSwitcherHeaderMovesWithinTheBookableDays() {
        // day(1) is one step after day(0), the earliest date the header accepts.
        TrainListActivity list = trainList(day(1));
        DateSwitcherHeader header = list.findViewById(R.id.switcher_header);
        TextSwitcher shown = header.findViewById(R.id.date_switcher);
        // action_preview moves one day back, updates the switcher text and saves the new date
        // under dataDate.
        header.findViewById(R.id.action_preview).performClick();
        assertEquals(DateSwitcherHeader.dateFormat.format(day(0)), ((TextView) shown.getCurrentView()).getText());
        assertEquals(day(0), new SharedPreferencesUtils(app(), "APP_DATA").getObject("dataDate", Date.class));
        // Stepping back again would pass day(0), so the header shows a toast and keeps the date.
        header.findViewById(R.id.action_preview).performClick();
        assertEquals("不能选择今天之前的日期哦！", ShadowToast.getTextOfLatestToast());
        assertEquals(DateSwitcherHeader.dateFormat.format(day(0)), ((TextView) shown.getCurrentView()).getText());
        // Tapping the date itself opens CalendarActivity.
        header.findViewById(R.id.layout_date).performClick();
        next(list, CalendarActivity.class);

        // day(58) is one step before the last bookable day.
        TrainListActivity last = trainList(day(58));
        DateSwitcherHeader lastHeader = last.findViewById(R.id.switcher_header);
        TextSwitcher lastShown = lastHeader.findViewById(R.id.date_switcher);
        lastHeader.findViewById(R.id.action_next).performClick();
        assertEquals(DateSwitcherHeader.dateFormat.format(day(59)), ((TextView) lastShown.getCurrentView()).getText());
        // Stepping past day(59) is refused with a toast, so the window holds sixty days counted
        // from day(0).
        lastHeader.findViewById(R.id.action_next).performClick();
        assertEquals("只能预订60天内的车次哦！", ShadowToast.getTextOfLatestToast());
        assertEquals(DateSwitcherHeader.dateFormat.format(day(59)), ((TextView) lastShown.getCurrentView()).getText());
    }

    @Test
    public void actionSheetShowsTheStopsOfATrain() {
        TrainListActivity list = trainList(day(1));
        // page and invoke call the web page's bridge handler as the page would, with a JSON
        // argument and a callback id; the idle lets the handler's startActivity run.
        page(list.findViewById(R.id.webview_trainlist)).invoke("intentToSeatDetail",
                "{\"station_train_code\":\"G101\",\"train_no\":\"240000G1010C\"}", "cb-seat");
        shadowOf(Looper.getMainLooper()).idle();
        SeatDetailActivity seat = next(list, SeatDetailActivity.class);
        String stops = "[{\"station_name\":\"北京南\",\"start_time\":\"07:00\"},{\"station_name\":\"上海虹桥\",\"arrive_time\":\"12:40\"}]";
        // The seat page's showTrainTime handler opens an ActionSheet holding a WebView on the
        // timeline route of h5Url.
        page(seat.findViewById(R.id.webview_ticket)).invoke("showTrainTime", stops, "cb-stops");
        shadowOf(Looper.getMainLooper()).idle();
        ActionSheet sheet = (ActionSheet) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        WebView timeLine = sheet.findViewById(R.id.webView);
        String url = HuoCheApplication.h5Url + "/index.html#/timeLine";
        assertEquals(url, shadowOf(timeLine).getLastLoadedUrl());
        // when the page has loaded, it gets the stops through its setTrainTime handler
        shadowOf(timeLine).getWebViewClient().onPageFinished(timeLine, url);
        // Finishing the load triggers a script call to OGBridge._handle for setTrainTime that
        // carries the stops JSON.
        String js = shadowOf(timeLine).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("OGBridge._handle(\"setTrainTime\"") && js.contains("上海虹桥"));
        // back slides it out, then it closes
        sheet.onBackPressed();
        // Back only starts the slide-out; the dialog keeps showing until 500 ms of looper time
        // have passed.
        assertTrue(sheet.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void stationViewShowsAndSwapsTheTwoStations() {
        // Saves the search the grab form takes its two stations from.
        trainList(day(1)); // the search that the grab form starts from
        TicketMonitorActivity grab = open(TicketMonitorActivity.class, new Intent(app(), TicketMonitorActivity.class));
        StationView stations = grab.findViewById(R.id.station_view);
        assertEquals("北京", text(stations, R.id.button_departure));
        assertEquals("上海", text(stations, R.id.button_destination));
        stations.findViewById(R.id.button_destination).performClick();
        // Tapping the destination starts SelectCityActivity for result with request code 201 and
        // the current destination in the "station" extra.
        ShadowActivity.IntentForResult pick = shadowOf(grab).getNextStartedActivityForResult();
        assertEquals(SelectCityActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(201, pick.requestCode);
        assertEquals("上海", ((SortModel) pick.intent.getSerializableExtra("station")).getName());

        ((ViewGroup) stations.getChildAt(0)).setPadding(40, 0, 40, 0); // the departure block starts at x = 40
        // Idling runs the layout pass for the new padding before any positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        View departure = stations.findViewById(R.id.layout_departure), switcher = stations.findViewById(R.id.switcher);
        switcher.performClick();
        // mToXValue is the translation's target: the destination block's x minus the departure
        // block's x of 40, so the departure block slides exactly onto the destination's place.
        float moved = ReflectionHelpers.getField(departure.getAnimation(), "mToXValue");
        assertEquals(stations.findViewById(R.id.layout_destination).getX() - 40, moved, 0.01f);
        // The switcher stays disabled until its animation ends, within 600 ms of looper time here.
        assertFalse(switcher.isEnabled()); // no second switch while this one runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(switcher.isEnabled());
        assertEquals("上海", stations.getDepartureStation().getName());
        assertEquals("北京", stations.getDestinationStation().getName());
        // The swap also resets the train-number choice to its all-trains text.
        assertEquals("全部车次", text(grab.getWindow().getDecorView(), R.id.ticket_train_number));
        long now = SystemClock.uptimeMillis(); // the next touch shows the swapped names
        stations.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("上海", text(stations, R.id.button_departure));
        assertEquals("北京", text(stations, R.id.button_destination));
        stations.findViewById(R.id.button_departure).performClick();
        pick = shadowOf(grab).getNextStartedActivityForResult();
        // After the swap the departure button asks with code 200 and carries the new departure
        // station.
        assertEquals(200, pick.requestCode);
        assertEquals("上海", ((SortModel) pick.intent.getSerializableExtra("station")).getName());
    }

    @Test
    public void swipeLayoutOpensByTheWidthOfItsHiddenMenu() {
        SwipeLayout swipe = new SwipeLayout(app());
        View content = new View(app()), menu = new View(app());
        // The first child is the content and the second the 80-pixel menu; onFinishInflate is then
        // called by hand, as inflation would.
        swipe.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
        swipe.addView(menu, new LinearLayout.LayoutParams(80, 50));
        swipe.onFinishInflate();
        swipe.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        swipe.layout(0, 0, 300, 50);
        // toggle opens by scrolling; idling a second lets the scroller finish, and computeScroll
        // applies its final position.
        swipe.toggle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        swipe.computeScroll(); // as the next frame draws
        // The content moves left by the menu's width of 80, and the menu becomes visible.
        assertEquals(-80, content.getLeft());
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void passengerViewShowsAChosenPassenger() throws Exception {
        signIn12306();
        TicketMonitorActivity grab = open(TicketMonitorActivity.class, new Intent(app(), TicketMonitorActivity.class));
        grab.findViewById(R.id.add_passenger_layout).performClick();
        // The passengers screen is started only after asynchronous work, so the test waits for the
        // queued intent.
        waitFor("the passengers screen", () -> shadowOf(grab).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(grab).getNextStartedActivityForResult();
        assertEquals(PassengerActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // the passengers page keeps the account holder's entry, whose phone the grab form takes
        send(open(PassengerActivity.class, chooser.intent).findViewById(R.id.webview_passenger), "setSharePrefence",
                "{\"passengerSelf\":{\"passenger_name\":\"测试\",\"mobile_no\":\"13800138000\"}}");
        // The result maps each passenger's id number to that passenger's fields; passenger_type
        // "1" produces the type text asserted below.
        String chosen = "{\"110101199003074477\":{\"passenger_name\":\"张三\",\"passenger_type\":\"1\","
                + "\"passenger_id_no\":\"110101199003074477\"}}";
        // receiveResult delivers the choice as the passengers screen would when finishing with
        // RESULT_OK.
        shadowOf(grab).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", chosen));
        ListView list = grab.findViewById(R.id.slide_listview);
        View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
        PassengerView passenger = row.findViewById(R.id.passenger_item);
        assertEquals("张三", text(passenger, R.id.tv_passenger_name));
        assertEquals("成人票", text(passenger, R.id.tv_passenger_type));
        assertEquals("110101199003074477", text(passenger, R.id.tv_passenger_id));
        // On the grab form the passenger row hides seat type and price.
        assertEquals(View.GONE, passenger.findViewById(R.id.tv_ticket_seat_type).getVisibility());
        assertEquals(View.GONE, passenger.findViewById(R.id.tv_ticket_price).getVisibility());
        // The phone comes from the account holder's entry stored by the passengers page, not from
        // the chosen passenger.
        assertEquals("13800138000", text(grab.getWindow().getDecorView(), R.id.phone_number_text));
    }

    @Test
    public void myRelativeLayoutMarksThePassCode() {
        Login12306Activity login = open(Login12306Activity.class,
                new Intent(app(), Login12306Activity.class).putExtra(Login12306Activity.KEY_BIND_ACCOUNT, true));
        ImageView image = login.findViewById(R.id.login12306_passcode_image);
        // The test waits until the pass code image has a drawable before marking it.
        waitFor("the pass code", () -> image.getDrawable() != null);
        ((EditText) login.findViewById(R.id.login12306_account)).setText("test12306");
        ((EditText) login.findViewById(R.id.login12306_password)).setText("test1234");
        MyRelativeLayout code = login.findViewById(R.id.login12306_passcode_layout);
        long now = SystemClock.uptimeMillis();
        // A down event at (40, 30) adds a mark as a second child whose left and top margins equal
        // the touch point.
        code.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 30, 0));
        assertEquals(2, code.getChildCount()); // a mark where it was touched
        View mark = code.getChildAt(1);
        assertEquals(40, ((android.view.ViewGroup.MarginLayoutParams) mark.getLayoutParams()).leftMargin);
        assertEquals(30, ((android.view.ViewGroup.MarginLayoutParams) mark.getLayoutParams()).topMargin);
        mark.performClick(); // a tap on the mark takes it back
        assertEquals(View.GONE, mark.getVisibility());
        login.findViewById(R.id.login12306_action_login).performClick();
        // The hidden mark does not count, so signing in is refused with a toast asking for a tap
        // on the image.
        assertEquals("请点击验证码图片", ShadowToast.getTextOfLatestToast());

        // A new mark at (60, 20) lets the sign-in proceed, and the screen finishes with RESULT_OK
        // once the answer arrives.
        code.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 20, 0));
        login.findViewById(R.id.login12306_action_login).performClick();
        waitFor("the sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }
}
