/*
 * Walks the train-search flow through real activities under Robolectric: the search form, the
 * calendar and station picker, the train list, seat detail, 12306 sign-in, passenger choice and
 * the order form. Screens are opened in the order the app would start them. Each next screen is
 * built from the intent the previous one recorded, and results are fed back with receiveResult.
 * The web pages are driven from the test side: send asks a page command for an answer, tell fires
 * one without waiting, and OGWebViewClientTest.lastCall reads what the screen last handed a page.
 * searchInfo and dataDate in APP_DATA are the shared state that every date move is checked
 * against.
 */
package com.bellalio.dahuoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.localserver.RailData;
import com.bellalio.localserver.Rail12306;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.HuoCheApplication.URL;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.TimeFormat;
import com.bellalio.view.ActionSheet;
import com.brivadex.web.test.OGWebViewClientTest;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Train search: the search form, the train list, the seat detail, 12306 sign-in on the way to booking and the order form. */
public class SearchJobsTest extends JobTest {
    /**
     * Every activity built through open, in the order it was opened; closeScreens closes them all
     * after each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        // Screens close newest first, so a screen closes before the one that started it.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).close();
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // The intent must already name this class, so an intent pointing at a different screen
        // fails here instead of being rebuilt quietly.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume before the test uses it.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }


    /**
     * TrainDate in searchInfo is kept in this format, so dates are compared as ymd strings.
     */
    static String ymd(Date d) {
        return TimeFormat.yearMonthDay.format(d);
    }


    static SharedPreferencesUtils prefs() {
        return new SharedPreferencesUtils(app(), "APP_DATA");
    }

    /**
     * searchInfo is read back as a HashMap; TrainDate is the date the search screens are currently
     * on.
     */
    static String searchDate() {
        return (String) prefs().getObject("searchInfo", HashMap.class).get("TrainDate");
    }

    /** From the search form (北京 to 上海 as it starts), the date picked in the calendar, then 搜索: the train list. */
    TrainListActivity trainList(Date date) {
        // Follows the user's path: open the form, tap the calendar, return the date as
        // CalendarActivity's result, press search, and open the screen that the search started.
        MainActivity main = open(MainActivity.class, new Intent(app(), MainActivity.class));
        main.findViewById(R.id.ll_calendar).performClick();
        Intent calendar = shadowOf(main).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
        shadowOf(main).receiveResult(calendar, Activity.RESULT_OK, new Intent().putExtra("date", date));
        main.findViewById(R.id.iv_sousuoquan_main).performClick();
        return open(TrainListActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The page's query: searchInfo read through getSharePrefence, sent to 12306 by the screen's httpGet. */
    static JSONArray trains(WebView page) throws Exception {
        JSONObject s = new JSONObject(send(page, "getSharePrefence", "searchInfo"));
        // The same leftTicket query the page would build, using searchInfo's date and station
        // codes, so the test sees the rows the page sees.
        String url = "https://kyfw.12306.cn/otn/leftTicket/query?leftTicketDTO.train_date=" + s.getString("TrainDate")
                + "&leftTicketDTO.from_station=" + s.getString("DepartureCity") + "&leftTicketDTO.to_station="
                + s.getString("DestinationCity") + "&purpose_codes=ADULT";
        // httpGet answers with an HTTP code and the response body as a string, which holds its own
        // JSON with status and data.
        JSONObject answer = new JSONObject(send(page, "httpGet", url));
        assertEquals(200, answer.getInt("code"));
        JSONObject body = new JSONObject(answer.getString("result"));
        assertTrue(body.toString(), body.getBoolean("status"));
        return body.getJSONObject("data").getJSONArray("datas");
    }

    /**
     * Linear search by train code; a missing train fails the test with the whole row array in the
     * message.
     */
    static JSONObject train(JSONArray rows, String code) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("station_train_code").equals(code)) return rows.getJSONObject(i);
        }
        throw new AssertionError(code + " not in " + rows);
    }

    /**
     * Takes and removes the next activity started for a result. This queue is shared with
     * getNextStartedActivity, so each started intent is read only once.
     */
    static IntentForResult started(Activity from) {
        IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started", r);
        return r;
    }

    /** A command whose answer the page does not wait for. */
    static void tell(WebView page, String command, Object params) {
        // The params object goes over as its string form, and the null callback means no answer is
        // collected; the always-true wait has no state to reach.
        page(page).invoke(command, params == null ? null : params.toString(), null);
        waitFor(command, () -> true);
    }

    /** The seat detail of G1 on that date, as its row in the train list opens it. */
    SeatDetailActivity seatDetail(Date date) throws Exception {
        TrainListActivity list = trainList(date);
        WebView page = list.findViewById(R.id.webview_trainlist);
        tell(page, "intentToSeatDetail", train(trains(page), "G1"));
        IntentForResult started = started(list);
        // Request code 201 is the train list's code for seat detail; the passenger picker later
        // uses 202.
        assertEquals(201, started.requestCode);
        return open(SeatDetailActivity.class, started.intent);
    }

    /** The 二等座 of G1 as the seat list page offers it to intentToTicketDetail. */
    static JSONObject booking(SeatDetailActivity seats, boolean signedIn) throws Exception {
        JSONObject t = new JSONObject(send(seats.findViewById(R.id.webview_seat), "getSeatDetailData", null));
        String yp = t.getString("yp_info");
        // The price is taken as the five characters after the first 'O' in yp_info, divided by
        // ten. For example, "O05530" gives 5530 / 10.0 = 553.0.
        int at = yp.indexOf('O');
        JSONObject seat = new JSONObject().put("code", "ZE").put("letter", "O").put("name", "二等座")
                .put("num", t.getString("ze_num")).put("price", Integer.parseInt(yp.substring(at + 1, at + 6)) / 10.0);
        // flag decides where booking goes. When it is false, the seat screen sends the user to
        // Login12306Activity first; when it is true, the order form opens directly. date is the
        // current searchInfo date.
        return new JSONObject().put("flag", signedIn).put("date", searchDate()).put("train", t).put("seat", seat);
    }

    @Test
    public void searchFormOpensTrainListWhoseHttpGetAnswersTheTrainsOfThatDay() throws Exception {
        Date tomorrow = day(1);
        TrainListActivity list = trainList(tomorrow);
        assertEquals("北京", text(list, R.id.tv_chufadi));
        assertEquals("上海", text(list, R.id.tv_mudidi));
        WebView page = list.findViewById(R.id.webview_trainlist);
        // The train list loads the h5 app's trainList route.
        assertEquals(HuoCheApplication.h5Url + "/index.html#/trainList", shadowOf(page).getLastLoadedUrl());
        // 改签 stays hidden in a normal search; it shows only when the list is opened with isGc (see
        // the next test).
        assertEquals(View.GONE, list.findViewById(R.id.change_ticket).getVisibility());

        JSONArray rows = trains(page);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) codes.add(rows.getJSONObject(i).getString("station_train_code"));
        assertTrue(codes.contains("G1"));
        // The query returns exactly the trains RailData has for that date between BJP and SHH, in
        // the same order.
        assertEquals(RailData.trainCodes(ymd(tomorrow), "BJP", "SHH"), codes);
        // the form's 北京 and 上海 are the cities' groups: the page lists every train between them
        assertEquals(codes, listed(page, rows));

        // a single station picked (北京南) lists only its own trains
        MainActivity main = (MainActivity) screens.get(0).get();
        main.findViewById(R.id.bt_departure_main).performClick();
        Intent toPicker = shadowOf(main).getNextStartedActivity();
        SelectCityActivity picker = open(SelectCityActivity.class, toPicker);
        ((EditText) picker.findViewById(R.id.searchStationEditText)).setText("bjn");
        ListView stations = picker.findViewById(R.id.country_lvcountry);
        // Typing starts an asynchronous filter, so the test waits until the filtered list's first
        // row has code VNP; it then clicks the last row.
        waitFor("stations", () -> ((SortModel) stations.getAdapter().getItem(0)).getCode().equals("VNP"));
        int last = stations.getAdapter().getCount() - 1;
        stations.performItemClick(null, last, last);
        // The picker's result intent is passed to MainActivity as if the picker had returned
        // normally.
        shadowOf(main).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        main.findViewById(R.id.iv_sousuoquan_main).performClick();
        TrainListActivity own = open(TrainListActivity.class, shadowOf(main).getNextStartedActivity());
        WebView ownPage = own.findViewById(R.id.webview_trainlist);
        List<String> fromVnp = listed(ownPage, trains(ownPage));
        assertTrue(fromVnp.contains("G1"));
        // With an exact station, trains that leave from another Beijing station such as T109 drop
        // out.
        assertFalse(fromVnp.contains("T109"));
    }

    /** The trains that the train list page shows: those of searchInfo's stations where it asks an exact match. */
    static List<String> listed(WebView page, JSONArray rows) throws Exception {
        JSONObject s = new JSONObject(send(page, "getSharePrefence", "searchInfo"));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject t = rows.getJSONObject(i);
            // A side is filtered only when its Match flag is the string "true". If DepartureMatch
            // is "true" and DepartureCity is VNP, a row from BJP is skipped. getString throws if a
            // flag key is missing.
            if ((!s.getString("DepartureMatch").equals("true") || t.getString("from_station_telecode").equals(s.getString("DepartureCity")))
                    && (!s.getString("DestinationMatch").equals("true") || t.getString("to_station_telecode").equals(s.getString("DestinationCity")))) {
                out.add(t.getString("station_train_code"));
            }
        }
        return out;
    }

    @Test
    public void trainListMovesItsDayWithinTheBookableDaysAndOpensSeatDetail() throws Exception {
        TrainListActivity list = trainList(day(0));
        ShadowWebView page = shadowOf((WebView) list.findViewById(R.id.webview_trainlist));
        list.findViewById(R.id.action_preview).performClick();
        // Moving back from today is refused with a toast; the date stays, and the page is not
        // reloaded.
        assertEquals("不能选择今天之前的日期哦！", ShadowToast.getTextOfLatestToast());
        assertEquals(ymd(day(0)), searchDate());
        assertEquals(0, page.getReloadInvocations());

        list.findViewById(R.id.action_next).performClick();
        assertEquals(ymd(day(1)), searchDate());
        // A day move updates both the TrainDate string and the dataDate Date, and reloads the page
        // once.
        assertEquals(day(1), prefs().getObject("dataDate", Date.class));
        assertEquals(1, page.getReloadInvocations());

        list.findViewById(R.id.layout_date).performClick();
        IntentForResult calendar = started(list);
        // The calendar opens on the day the list is showing.
        assertEquals(day(1), calendar.intent.getSerializableExtra("date"));
        // Day 59 is the last bookable day: the next step after it is refused, so the valid range
        // is day(0) to day(59).
        shadowOf(list).receiveResult(calendar.intent, Activity.RESULT_OK, new Intent().putExtra("date", day(59)));
        assertEquals(ymd(day(59)), searchDate());
        assertEquals(2, page.getReloadInvocations());
        list.findViewById(R.id.action_next).performClick();
        assertEquals("只能预订60天内的车次哦！", ShadowToast.getTextOfLatestToast());
        assertEquals(ymd(day(59)), searchDate());

        WebView web = list.findViewById(R.id.webview_trainlist);
        // intentToTicketList with isGc true starts another TrainListActivity, this time showing
        // 改签.
        tell(web, "intentToTicketList", new JSONObject().put("isGc", true));
        TrainListActivity rebook = open(TrainListActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals(View.VISIBLE, rebook.findViewById(R.id.change_ticket).getVisibility());

        JSONObject g1 = train(trains(web), "G1");
        tell(web, "intentToSeatDetail", g1);
        IntentForResult seats = started(list);
        assertEquals(SeatDetailActivity.class.getName(), seats.intent.getComponent().getClassName());
        // The seat detail intent carries the row as a Serializable map, so its secretStr must
        // match the row's.
        assertEquals(g1.getString("secretStr"), ((Map<?, ?>) seats.intent.getSerializableExtra("seatDetailJson")).get("secretStr"));
    }

    @Test
    public void seatDetailShowsTrainStopsAndSeatsMovesDayForTheOrderPageSharesAndGrabs() throws Exception {
        SeatDetailActivity seats = seatDetail(day(1));
        assertEquals("北京", text(seats, R.id.tv_chufadi));
        WebView times = seats.findViewById(R.id.webview_ticket), list = seats.findViewById(R.id.webview_seat);
        assertEquals(HuoCheApplication.h5Url + "/index.html#/trainTime", shadowOf(times).getLastLoadedUrl());
        assertEquals(HuoCheApplication.h5Url + "/index.html#/seatList", shadowOf(list).getLastLoadedUrl());
        JSONObject t = new JSONObject(send(times, "getSeatDetailData", null));
        assertEquals("G1", t.getString("station_train_code"));
        // Both pages on the seat screen are given the same train data.
        assertEquals(t.toString(), new JSONObject(send(list, "getSeatDetailData", null)).toString());

        // the stops sheet: the page asks 12306 for the stops and hands them to showTrainTime
        RequestParams q = params("train_no", t.getString("train_no"), "from_station_telecode", t.getString("from_station_telecode"),
                "to_station_telecode", t.getString("to_station_telecode"), "depart_date", ymd(day(1)));
        // The same stops query the page would make; its data.data array is handed to
        // showTrainTime.
        JSONArray stops = new JSONObject(call12306("https://kyfw.12306.cn/otn/czxx/queryByTrainNo?" + q, null))
                .getJSONObject("data").getJSONArray("data");
        tell(times, "showTrainTime", new JSONObject().put("code", "G1").put("stops", stops));
        ActionSheet sheet = (ActionSheet) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        WebView timeLine = sheet.findViewById(R.id.webView);
        assertEquals(HuoCheApplication.h5Url + "/index.html#/timeLine", shadowOf(timeLine).getLastLoadedUrl());
        // The page-finished callback is fired by hand, because that is when the sheet's page
        // receives the stops through _handle.
        shadowOf(timeLine).getWebViewClient().onPageFinished(timeLine, shadowOf(timeLine).getLastLoadedUrl());
        JSONArray handed = OGWebViewClientTest.lastCall(timeLine, "_handle");
        assertEquals("setTrainTime", handed.getString(0));
        assertEquals("上海虹桥", new JSONObject(handed.getString(1)).getJSONArray("stops").getJSONObject(stops.length() - 1).getString("station_name"));

        // pull to refresh reloads the seat list until the page says finishRefresh
        View pull = seats.findViewById(R.id.refresh_layout);
        // A downward drag of 300 dp converted to pixels, with three events at 10 ms intervals,
        // makes a long pull.
        float y = 10, far = 300 * seats.getResources().getDisplayMetrics().density;
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y + far, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, y + far, 0));
        assertTrue(texts(pull).contains("正在刷新..."));
        tell(list, "finishRefresh", null);
        assertFalse(texts(pull).contains("刷新成功")); // shown for a second at least
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(pull).contains("刷新成功"));

        // the next day: the seat list reloads, the ticket page is told, and the order page gets that day
        seats.findViewById(R.id.action_next).performClick();
        assertEquals(ymd(day(2)), searchDate());
        assertEquals(day(2), prefs().getObject("dataDate", Date.class));
        assertEquals("dateChanged", OGWebViewClientTest.lastCall(times, "_handle").getString(0));
        // The day move reloads the seat list once and tells the ticket page through _handle
        // instead of reloading it.
        assertEquals(1, shadowOf(list).getReloadInvocations());
        tell(list, "intentToTicketDetail", booking(seats, true));
        TrainDetailActivity order = open(TrainDetailActivity.class, shadowOf(seats).getNextStartedActivity());
        // The order form reads its date from searchInfo at booking time, so it shows day 2 after
        // the move.
        assertEquals(ymd(day(2)), new JSONObject(send(order.findViewById(R.id.webview_detail), "getTrainData", null)).getString("Date"));

        seats.findViewById(R.id.iv_ticket_share_icon).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("分享到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // 抢票: signed out, RegisterActivity first; signed in on return, the grab form
        tell(list, "intentToQiangpiao", null);
        IntentForResult register = started(seats);
        assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        signInApp("13700000013");
        // The return is RESULT_CANCELED, yet the grab form still opens, because the app is signed
        // in by then.
        shadowOf(seats).receiveResult(register.intent, Activity.RESULT_CANCELED, null);
        Intent grab = shadowOf(seats).getNextStartedActivity();
        assertEquals(TicketMonitorActivity.class.getName(), grab.getComponent().getClassName());
        assertTrue(grab.getBooleanExtra("KEY_FROM_SEARDETAIL", false));
        // Once signed in, 抢票 goes straight to TicketMonitorActivity with no RegisterActivity step.
        tell(list, "intentToQiangpiao", null);
        assertEquals(TicketMonitorActivity.class.getName(), started(seats).intent.getComponent().getClassName());
    }

    @Test
    public void grabOrderSeatDetailMovesDayAndTellsTheTrainListOnBack() throws Exception {
        TrainListActivity list = trainList(day(3));
        // isPage2Main false makes back simply finish and hand control to the train list, instead
        // of starting another screen.
        Intent intent = new Intent(list, TicketSeatDetailActivity.class).putExtra("isPage2Main", false);
        TicketSeatDetailActivity seats = open(TicketSeatDetailActivity.class, intent);
        assertEquals("上海", text(seats, R.id.tv_mudidi));
        seats.findViewById(R.id.action_preview).performClick();
        assertEquals(ymd(day(2)), searchDate());
        assertEquals(day(2), prefs().getObject("dataDate", Date.class));
        // The second _handle argument, "-1", is the step the day moved by, so the page moves back
        // one day.
        assertEquals("-1", OGWebViewClientTest.lastCall(seats.findViewById(R.id.webview_ticket), "_handle").getString(1));

        seats.findViewById(R.id.iv_seatdetail_back).performClick();
        assertTrue(seats.isFinishing());
        assertEquals(null, shadowOf(seats).getNextStartedActivity());
        // Back makes the train list reload once and keeps the date from the grab screen, day 2.
        assertEquals(1, shadowOf((WebView) list.findViewById(R.id.webview_trainlist)).getReloadInvocations());
        assertEquals(ymd(day(2)), searchDate());
    }

    /**
     * Collects the text of every TextView in depth-first order, the view itself first, so a label
     * anywhere inside the pull layout can be found.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void seatBookingSignsIn12306FirstThenOpensTheOrderForm() throws Exception {
        // nanoTime gives every run a new account name, so addAccount never meets one left by an
        // earlier test.
        String user = "s" + System.nanoTime();
        Rail12306.addAccount(user, "pw123456");
        SeatDetailActivity seats = seatDetail(day(1));
        tell(seats.findViewById(R.id.webview_seat), "intentToTicketDetail", booking(seats, false));
        Intent next = shadowOf(seats).getNextStartedActivity();
        // The extra is read with a default of true, so the check fails if the extra is missing or
        // true; booking must send false.
        assertFalse(next.getBooleanExtra("isUserCenter", true));
        Login12306Activity login = open(Login12306Activity.class, next);
        waitFor("captcha", () -> ((ImageView) login.findViewById(R.id.login12306_passcode_image)).getDrawable() != null);
        ((TextView) login.findViewById(R.id.login12306_account)).setText(user);
        // The wrong password comes first: its toast must appear and the screen must stay open;
        // then the right one finishes the screen.
        for (String password : new String[] {"wrong", "pw123456"}) {
            ((TextView) login.findViewById(R.id.login12306_password)).setText(password);
            login.findViewById(R.id.login12306_passcode_layout)
                    .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 30, 0));
            // Clearing the toasts first means the wait below reacts only to this attempt's toast.
            ShadowToast.reset();
            login.findViewById(R.id.login12306_action_login).performClick();
            waitFor("sign-in answer", () -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
            if (password.equals("wrong")) {
                assertEquals("密码输入错误。如果输错次数超过4次，用户将被锁定。", ShadowToast.getTextOfLatestToast());
                assertFalse(login.isFinishing());
            }
        }
        assertTrue(login.isFinishing());
        // On success, the login screen itself starts the order form with the booking it was given.
        TrainDetailActivity order = open(TrainDetailActivity.class, shadowOf(login).getNextStartedActivity());
        JSONObject data = new JSONObject(send(order.findViewById(R.id.webview_detail), "getTrainData", null));
        assertEquals("G1", data.getJSONObject("train").getString("station_train_code"));
        assertEquals("二等座", data.getJSONObject("seat").getString("name"));
        assertEquals(ymd(day(1)), data.getString("Date"));
    }

    @Test
    public void orderFormSubmitLeavesAnUnpaidOrderThatLockOrderShows() throws Exception {
        String user = "o" + System.nanoTime();
        Rail12306.addAccount(user, "pw123456");
        call12306(URL.loginInit, null);
        // Signs in to 12306 directly, with randCode "1,1", so the app's session is already signed
        // in and booking skips Login12306Activity.
        call12306(URL.login, params("loginUserDTO.user_name", user, "userDTO.password", "pw123456", "randCode", "1,1"));
        signInApp("13700000031");
        SeatDetailActivity seats = seatDetail(day(1));
        tell(seats.findViewById(R.id.webview_seat), "intentToTicketDetail", booking(seats, true));
        TrainDetailActivity order = open(TrainDetailActivity.class, shadowOf(seats).getNextStartedActivity());
        WebView form = order.findViewById(R.id.webview_detail);
        JSONObject o = new JSONObject(send(form, "getTrainData", null)), t = o.getJSONObject("train"), c = o.getJSONObject("seat");

        // passengers: chosen on PassengerActivity's page, handed back to the form through changePassengerData
        tell(form, "intentToPassenger", null);
        IntentForResult pick = started(order);
        assertEquals(202, pick.requestCode);
        PassengerActivity passengers = open(PassengerActivity.class, pick.intent);
        JSONObject p = rail("passengers/query", "pageIndex", 1, "pageSize", 100).getJSONArray("datas").getJSONObject(0);
        passengers.findViewById(R.id.action_right).performClick();
        WebView pickPage = passengers.findViewById(R.id.webview_passenger);
        // Pressing confirm makes the screen ask its page for getPassengerData; index 2 of that
        // call is the callback id to answer.
        JSONArray ask = OGWebViewClientTest.lastCall(pickPage, "_handle");
        assertEquals("getPassengerData", ask.getString(0));
        // The answer maps the passenger's ID number to the passenger, as the page would return it.
        page(pickPage).respond(ask.getString(2), new JSONObject().put(p.getString("passenger_id_no"), p).toString());
        waitFor("passengers chosen", passengers::isFinishing);
        // PassengerActivity's result code and intent go back to the order form under request code
        // 202.
        shadowOf(order).receiveResult(pick.intent, shadowOf(passengers).getResultCode(), shadowOf(passengers).getResultIntent());
        JSONArray handed = OGWebViewClientTest.lastCall(form, "_handle");
        assertEquals("changePassengerData", handed.getString(0));
        assertEquals(p.getString("passenger_name"), new JSONObject(handed.getString(1)).getJSONObject(p.getString("passenger_id_no"))
                .getString("passenger_name"));

        // submit: the page's XHRs go to 12306 with the session's cookie, which the screen synced into the WebView
        assertTrue(CookieManager.getInstance().getCookie("https://kyfw.12306.cn/otn/").contains("JSESSIONID="));
        // Fields are joined by commas: seat letter, 0, passenger type, name, ID type, ID number,
        // mobile and N; oldPassengerStr ends with "_".
        String pts = String.join(",", c.getString("letter"), "0", p.getString("passenger_type"), p.getString("passenger_name"),
                p.getString("passenger_id_type_code"), p.getString("passenger_id_no"), p.getString("mobile_no"), "N");
        String olds = String.join(",", p.getString("passenger_name"), p.getString("passenger_id_type_code"), p.getString("passenger_id_no"),
                p.getString("passenger_type")) + "_";
        String date = o.getString("date");
        // The calls run in the page's order: submit, queue count, confirm, wait time, result. Each
        // one fails the test unless status is true and submitStatus is not false.
        rail("confirmPassenger/autoSubmitOrderRequest", "secretStr", t.getString("secretStr"), "train_date", date, "tour_flag", "dc",
                "purpose_codes", "ADULT", "query_from_station_name", t.getString("from_station_name"), "query_to_station_name",
                t.getString("to_station_name"), "cancel_flag", 2, "bed_level_order_num", "000000000000000000000000000000",
                "passengerTicketStr", pts, "oldPassengerStr", olds);
        rail("confirmPassenger/getQueueCountAsync", "train_date", date, "train_no", t.getString("train_no"), "stationTrainCode", "G1",
                "seatType", "O", "fromStationTelecode", t.getString("from_station_telecode"), "toStationTelecode",
                t.getString("to_station_telecode"), "leftTicket", t.getString("yp_info"), "purpose_codes", "ADULT");
        rail("confirmPassenger/confirmSingleForQueueAsys", "passengerTicketStr", pts, "oldPassengerStr", olds, "randCode", "",
                "purpose_codes", "ADULT", "key_check_isChange", "", "leftTicketStr", t.getString("yp_info"), "train_location", "", "choose_seats", "");
        // The orderId from the wait-time call is the sequence number passed to
        // resultOrderForDcQueue, postOrders and the final check.
        String seq = rail("confirmPassenger/queryOrderWaitTime", "random", 1, "tourFlag", "dc").getString("orderId");
        rail("confirmPassenger/resultOrderForDcQueue", "orderSequence_no", seq);
        tell(form, "postOrders", new JSONObject().put("sequence_no", seq).put("train_code", "G1").put("train_date", date));
        tell(form, "intentToLockOrder", null);

        WebActivity lock = open(WebActivity.class, shadowOf(order).getNextStartedActivity());
        assertEquals(HuoCheApplication.h5Url + "/index.html#/lockOrder", shadowOf((WebView) lock.findViewById(R.id.webview_help)).getLastLoadedUrl());
        assertEquals("订单锁定", text(lock, R.id.title_text_view));
        // The first unfinished order must be this sequence, still 待支付, for the chosen passenger.
        JSONObject unpaid = rail("queryOrder/queryMyOrderNoComplete").getJSONArray("orderDBList").getJSONObject(0);
        assertEquals(seq, unpaid.getString("sequence_no"));
        assertEquals("待支付", unpaid.getString("order_status"));
        assertEquals(p.getString("passenger_name"), unpaid.getJSONArray("array_passser_name_page").getString(0));
    }

    static RequestParams params(Object... kv) {
        RequestParams p = new RequestParams();
        // Arguments are taken as key-value pairs; each value becomes its String.valueOf text, so
        // null becomes "null". An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) p.put((String) kv[i], String.valueOf(kv[i + 1]));
        return p;
    }

    /** A call the page makes (POST, with _json_att) in the app's 12306 session; its data. */
    static JSONObject rail(String path, Object... kv) throws Exception {
        RequestParams p = params(kv);
        // Every call carries an empty _json_att.
        p.put("_json_att", "");
        JSONObject j = new JSONObject(call12306("https://kyfw.12306.cn/otn/" + path, p));
        // optBoolean defaults submitStatus to true, so answers without that field pass when status
        // is true.
        assertTrue(j.toString(), j.getBoolean("status") && j.getJSONObject("data").optBoolean("submitStatus", true));
        return j.getJSONObject("data");
    }
}
