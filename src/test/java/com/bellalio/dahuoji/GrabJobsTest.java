/*
 * Runs the ticket-grab screens end to end against the app's local servers. Helpers sign up an app
 * user with a 12306 account and fill TicketMonitorActivity's form by clicking its rows. Each
 * sub-screen a click starts is run on its own, and its result is fed back with receiveResult.
 * order chains these steps into one complete grab order and returns its id, which the list and
 * detail tests then read or act on. answer puts an interceptor on OkHttpUtil's shared client to
 * fake lost connections or non-JSON bodies. The @After method clears it and cancels any unpaid
 * booking, since every test uses the same 12306 account.
 */
package com.bellalio.dahuoji;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bellalio.dahuoji.SelectActivity.SeatType;
import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.dahuoji.entity.TicketInfo;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.localserver.RailData;
import com.bellalio.utils.HuoCheApplication.URL;
import com.bellalio.utils.OkHttpUtil;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.TimeFormat;
import com.bellalio.view.listview.XListView;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

/** Ticket grabbing: a new grab order on the third tab, the list of grab orders, an order's detail and the grab itself. */
public class GrabJobsTest extends JobTest {

    /** A new app user holding the seeded 12306 account, as Login12306Activity keeps it after a sign-in. */
    static void user() throws Exception {
        // The number is "139" plus 10000000 + nextInt(89999999), an eight-digit value from
        // 10000000 to 99999998, so each run signs up a new eleven-digit user; a draw of 5 gives
        // 13910000005.
        User u = signInApp("139" + (10000000 + new Random().nextInt(89999999)));
        u.add12306Account(new User.Account12306("test12306", "test1234", true));
        u.update(app());
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() runs the activity through create, start, resume and becoming visible, so callers
        // get a shown screen and must destroy the controller themselves.
        return Robolectric.buildActivity(screen, intent).setup();
    }


    /** A list view of the grab form (0 = its header, -1 = its footer, else passenger row n). */
    static View part(Activity form, int n) {
        ListView list = form.findViewById(R.id.slide_listview);
        // For n = -1 the index is getCount() - 1; with the header, one passenger and the footer
        // the count is 3, so the footer is index 2. A null convertView makes every call build a
        // new view.
        return list.getAdapter().getView(n < 0 ? list.getAdapter().getCount() - 1 : n, null, list);
    }

    /** Clicks the view and returns the screen that this opens, once the screen's servers have answered. */
    static Intent opens(Activity a, View v) {
        v.performClick();
        // peek leaves the intent queued, and the next line takes it off, so a later opens on the
        // same activity waits for a newer start.
        waitFor("a screen from " + a.getLocalClassName(), () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static String toastAfter(View v) {
        // Clearing first keeps a toast from an earlier step from satisfying the wait below.
        ShadowToast.reset();
        v.performClick();
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs SelectActivity with the intent: taps the rows, then its bar's action; returns its result. */
    static Intent select(Intent pick, int... rows) {
        ActivityController<SelectActivity> c = open(SelectActivity.class, pick);
        ListView list = c.get().findViewById(R.id.listView);
        // Position and id are both the row index and the clicked view is null, so only the index
        // reaches the list's item listener.
        for (int row : rows) list.performItemClick(null, row, row);
        c.get().findViewById(R.id.action_right).performClick();
        // The result is read before destroy; it is null when the screen sets none, as when every
        // seat class is left unselected.
        Intent result = shadowOf(c.get()).getResultIntent();
        c.destroy();
        return result;
    }

    static int row(Intent trains, String code) {
        ArrayList<TicketInfo> items = trains.getParcelableArrayListExtra("items");
        // The index in the "items" extra is taken as the list row to tap; a code the screen did
        // not offer throws AssertionError carrying that code.
        for (int i = 0; i < items.size(); i++) if (items.get(i).getStationTrainCode().equals(code)) return i;
        throw new AssertionError(code);
    }

    /** Runs PassengerActivity: its page keeps the account's own passenger (passengerSelf) and hands back that one picked. */
    static Intent pickSelf(Intent pick) throws Exception {
        ActivityController<PassengerActivity> c = open(PassengerActivity.class, pick);
        WebView web = c.get().findViewById(R.id.webview_passenger);
        RequestParams page = new RequestParams();
        page.put("pageIndex", "1");
        // Fetches page 1 of the account's passengers through call12306 and uses its first entry as
        // the self passenger the page would hold.
        JSONObject self = new JSONObject(call12306(URL.getPassenger, page)).getJSONObject("data").getJSONArray("datas").getJSONObject(0);
        send(web, "setSharePrefence", new JSONObject().put("passengerSelf", self).toString());
        c.get().findViewById(R.id.action_right).performClick();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The last evaluated script is a call; the text between its first '(' and last ')' is
        // wrapped in brackets to parse as a JSON array. Index 2 is the handle the page replies to,
        // so f(1,"x","h3") gives handle h3.
        JSONArray handle = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
        // The reply maps the passenger's id number to the passenger object, which the page treats
        // as the picked selection.
        page(web).respond(handle.getString(2), new JSONObject().put(self.getString("passenger_id_no"), self).toString());
        // Idling the main looper lets the activity handle the reply and set its result before it
        // is read below.
        shadowOf(getMainLooper()).idle();
        Intent result = shadowOf(c.get()).getResultIntent();
        c.destroy();
        return result;
    }

    /** Signs in on Login12306Activity as a user does: account, password, a tap on the captcha, 登录. */
    static void signInOn(Intent login) {
        ActivityController<Login12306Activity> c = open(Login12306Activity.class, login);
        Login12306Activity l = c.get();
        // Typing and tapping start only once the captcha image has a drawable, so the tap lands on
        // a loaded picture.
        waitFor("captcha", () -> ((ImageView) l.findViewById(R.id.login12306_passcode_image)).getDrawable() != null);
        ((EditText) l.findViewById(R.id.login12306_account)).setText("test12306");
        ((EditText) l.findViewById(R.id.login12306_password)).setText("test1234");
        // A single ACTION_DOWN at (30, 30) on the captcha layout is the only touch sent; no
        // ACTION_UP follows.
        l.findViewById(R.id.login12306_passcode_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 30, 0));
        l.findViewById(R.id.login12306_action_login).performClick();
        waitFor("12306 sign-in", l::isFinishing);
        // RESULT_OK here is what the callers then pass back to the form or detail screen through
        // receiveResult.
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        c.destroy();
    }

    static SortModel station(String name, String code) {
        // Only the name and the code carry meaning; the name fills the fifth argument too, and the
        // other strings are empty.
        return new SortModel(name, "", "", code, name, new ArrayList<>(), "");
    }

    /** A call to the grab server from elsewhere (another device, the grab server's own work). */
    static JSONObject grabServer(String call, String id) throws Exception {
        // A fresh OkHttpClient has no interceptors, so these calls bypass whatever answer() has
        // put on OkHttpUtil's client and always reach the grab server; the body is parsed as a
        // JSON object.
        return new JSONObject(new OkHttpClient().newCall(new Request.Builder().url("https://piao.example/api/" + call)
                .post(new FormEncodingBuilder().add("id", id).build()).build()).execute().body().string());
    }

    static ActivityController<TicketsDetailActivity> detail(String id) {
        ActivityController<TicketsDetailActivity> c = open(TicketsDetailActivity.class,
                new Intent(app(), TicketsDetailActivity.class).putExtra("id", id));
        ListView list = c.get().findViewById(R.id.passenger_listview);
        // The list always has three fixed rows (index 0, the steps at count-2 and the last), so a
        // count above 3 means at least one passenger row has loaded.
        waitFor("the order", () -> list.getAdapter().getCount() > 3);
        return c;
    }

    /** The detail's passenger row n (0 = the first, with the order's header) or, for -1, its four steps. */
    static View detailPart(Activity d, int n) {
        ListView list = d.findViewById(R.id.passenger_listview);
        // With one passenger the count is 4: passenger 0 sits at index 1 and the steps at index 2.
        return list.getAdapter().getView(n < 0 ? list.getAdapter().getCount() - 2 : n + 1, null, list);
    }

    static boolean shows(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Until the next call, OkHttpUtil's requests to URLs ending in the path get that body (200) or, for a null body, lose their connection. */
    static void answer(String path, String body) throws Exception {
        // Reflection reaches OkHttpUtil's private static CLIENT; its interceptor list is changed
        // in place, so the change holds for every later request through that client until the next
        // call.
        Field f = OkHttpUtil.class.getDeclaredField("CLIENT");
        f.setAccessible(true);
        List<Interceptor> chain = ((OkHttpClient) f.get(null)).interceptors();
        // Clearing first makes each call replace the previous interceptor rather than stack on it;
        // answer(null, null) only clears.
        chain.clear();
        if (path != null) chain.add(c -> {
            // Requests whose URL does not end with the path go to the real server unchanged.
            if (!c.request().urlString().endsWith(path)) return c.proceed(c.request());
            // An IOException thrown inside the interceptor makes the call fail as a dropped
            // connection would.
            if (body == null) throw new IOException();
            // The body has no media type and a 200 code, so it reaches the app's parsing as a
            // normal successful answer.
            return new Response.Builder().request(c.request()).protocol(Protocol.HTTP_1_1).code(200).body(ResponseBody.create(null, body)).build();
        });
    }

    /** Mend: on a lost connection or an answer that is not JSON the order screen's load, 取消抢票, 继续抢票 and delete each close their dialog. */
    static void lostConnection(Class<? extends Activity> screen, String id) throws Exception {
        // getOrderDetail fails while the screen opens, so the first load meets a lost connection.
        answer("getOrderDetail", null);
        ActivityController<? extends Activity> c = open(screen, new Intent(app(), screen).putExtra("id", id));
        Activity d = c.get();
        waitFor("the loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The interceptor is cleared before the refresh so that this reload reaches the server and
        // fills the list.
        answer(null, null);
        ((XListView.IXListViewListener) d).onRefresh();
        waitFor("the order", () -> ((ListView) d.findViewById(R.id.passenger_listview)).getAdapter().getCount() > 3);
        // Pairs: calls[2i] is the path that fails and calls[2i+1] the toast expected from
        // views[i]; for i = 1, getResubmit fails, resumit_ticket is clicked and 继续抢票失败 is
        // expected.
        String[] calls = {"removeOrder", "取消抢票失败", "getResubmit", "继续抢票失败", "delOrder", "删除抢票订单失败"};
        int[] views = {R.id.cancel_ticket, R.id.resumit_ticket, R.id.action_right};
        for (int i = 0; i < views.length; i++) {
            answer(calls[2 * i], null);
            assertEquals(calls[2 * i + 1], toastAfter(d.findViewById(views[i])));
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        }
        // Every call now gets HTML, which JSON parsing rejects; the delete must still report its
        // failure and each later action must close its dialog.
        answer("", "<html>502</html>"); // answers that are not JSON: no crash, and the dialogs close
        assertEquals("删除抢票订单失败", toastAfter(d.findViewById(R.id.action_right)));
        ((XListView.IXListViewListener) d).onRefresh();
        // No toast is checked for this cancel; only its dialog closing is.
        d.findViewById(R.id.cancel_ticket).performClick();
        waitFor("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        c.destroy();
    }

    /**
     * Makes a grab order on the grab form (signed in to 12306) for today (as the servers see it) plus days: that train,
     * that seat class, the account's own passenger; returns the new order's id (the detail screen that the form opens).
     */
    static String order(String train, SeatType seat, int days) throws Exception {
        // A 12306 session comes first, so tapping add-passenger opens PassengerActivity directly
        // rather than the sign-in screen.
        signIn12306();
        ActivityController<TicketMonitorActivity> c = open(TicketMonitorActivity.class, new Intent(app(), TicketMonitorActivity.class));
        TicketMonitorActivity form = c.get();
        View header = part(form, 0);
        Intent cal = opens(form, header.findViewById(R.id.ticket_departure_date_layout));
        // The date extra is the parsed text of today plus the given days, built with
        // LocalDate.toString.
        shadowOf(form).receiveResult(cal, Activity.RESULT_OK,
                new Intent().putExtra("date", TimeFormat.yearMonthDay.parse(LocalDate.now().plusDays(days).toString())));
        Intent trains = opens(form, header.findViewById(R.id.ticket_train_number_layout));
        shadowOf(form).receiveResult(trains, Activity.RESULT_OK, select(trains, row(trains, train)));
        ArrayList<SeatType> seats = new ArrayList<>(Arrays.asList(SeatType.ZY, SeatType.ZE, SeatType.YZ, seat));
        // The seat list starts with ZY, ZE and YZ chosen, and a tap toggles a class. The filter
        // keeps only values that occur once, giving the rows to tap. For SWZ it taps all four,
        // leaving SWZ alone chosen. For ZE it taps ZY and YZ, leaving ZE.
        int[] rows = seats.stream().filter(s -> seats.indexOf(s) == seats.lastIndexOf(s)).mapToInt(Enum::ordinal).toArray();
        Intent seatPick = opens(form, header.findViewById(R.id.ticket_seat_type_layout));
        shadowOf(form).receiveResult(seatPick, Activity.RESULT_OK, select(seatPick, rows));
        // add_passenger_layout lives in the footer row, reached through part(form, -1).
        Intent passengers = opens(form, part(form, -1).findViewById(R.id.add_passenger_layout));
        shadowOf(form).receiveResult(passengers, Activity.RESULT_OK, pickSelf(passengers));
        // submit starts the detail screen, and the new order's id travels in its "id" extra.
        Intent detail = opens(form, form.findViewById(R.id.submit));
        c.destroy();
        return detail.getStringExtra("id");
    }

    /** From the third tab: stations, date, trains, seat classes, passengers (through 12306 sign-in), the checks, submit. */
    @Test
    public void newGrabOrderOnTheThirdTab() throws Exception {
        user();
        // Signing out of 12306 makes the passenger step pass through Login12306Activity below.
        call12306(URL.loginOut, null);
        ActivityController<TicketMonitorActivity> c = open(TicketMonitorActivity.class, new Intent(app(), TicketMonitorActivity.class));
        TicketMonitorActivity form = c.get();
        View header = part(form, 0), footer = part(form, -1);

        Intent cal = opens(form, header.findViewById(R.id.ticket_departure_date_layout));
        assertEquals(CalendarActivity.class.getName(), cal.getComponent().getClassName());
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        shadowOf(form).receiveResult(cal, Activity.RESULT_OK, new Intent().putExtra("date", TimeFormat.yearMonthDay.parse(tomorrow.toString())));
        // A date one day ahead is shown with the (明天) suffix.
        assertEquals(tomorrow + "(明天)", text(header, R.id.ticket_departure_date));

        Intent trains = opens(form, header.findViewById(R.id.ticket_train_number_layout));
        assertEquals(3, trains.getIntExtra("select_type", 0));
        shadowOf(form).receiveResult(trains, Activity.RESULT_OK, select(trains, row(trains, "G1"), row(trains, "G101")));
        // G1 was tapped before G101, but the label reads G101 first, so it does not follow tap
        // order.
        assertEquals("G101, G1", text(header, R.id.ticket_train_number));

        Intent from = opens(form, header.findViewById(R.id.button_departure));
        assertEquals(SelectCityActivity.class.getName(), from.getComponent().getClassName());
        shadowOf(form).receiveResult(from, Activity.RESULT_OK, new Intent().putExtra("station", station("上海", "SHH")));
        assertEquals("您还是选择走路吧!", ShadowToast.getTextOfLatestToast());
        // The refused departure leaves the earlier train choice in place.
        assertEquals("G101, G1", text(header, R.id.ticket_train_number));
        shadowOf(form).receiveResult(from, Activity.RESULT_OK, new Intent().putExtra("station", station("北京南", "VNP")));
        assertEquals("北京南", text(header, R.id.button_departure));
        // An accepted new departure resets the trains to all trains, so they are picked again
        // below.
        assertEquals("全部车次", text(header, R.id.ticket_train_number));
        trains = opens(form, header.findViewById(R.id.ticket_train_number_layout));
        shadowOf(form).receiveResult(trains, Activity.RESULT_OK, select(trains, row(trains, "G101")));

        Intent seats = opens(form, header.findViewById(R.id.ticket_seat_type_layout));
        assertEquals(2, seats.getIntExtra("select_type", 0));
        // Tapping the three preset classes unselects them all; the screen then toasts and returns
        // no result.
        assertEquals(null, select(seats, SeatType.ZY.ordinal(), SeatType.ZE.ordinal(), SeatType.YZ.ordinal()));
        assertEquals("您没有选择座席", ShadowToast.getTextOfLatestToast());
        shadowOf(form).receiveResult(seats, Activity.RESULT_OK, select(seats, SeatType.ZY.ordinal(), SeatType.ZE.ordinal(),
                SeatType.YZ.ordinal(), SeatType.SWZ.ordinal()));
        assertEquals("商务座", text(header, R.id.ticket_seat_type));

        // Submitting with no passenger yet is refused with a toast.
        assertEquals("您还没有选择乘车人", toastAfter(form.findViewById(R.id.submit)));
        Intent login = opens(form, footer.findViewById(R.id.add_passenger_layout));
        assertEquals(Login12306Activity.class.getName(), login.getComponent().getClassName());
        signInOn(login);
        shadowOf(form).receiveResult(login, Activity.RESULT_OK, null);
        // After the sign-in result the form starts PassengerActivity by itself, so no click is
        // needed before taking the intent.
        Intent passengers = shadowOf(form).getNextStartedActivity();
        assertEquals(PassengerActivity.class.getName(), passengers.getComponent().getClassName());
        shadowOf(form).receiveResult(passengers, Activity.RESULT_OK, pickSelf(passengers));
        assertEquals("王小明", text(part(form, 1), R.id.tv_passenger_name));
        part(form, 1).findViewById(R.id.add_child).performClick();
        // The child row is inserted right after its adult, as row 2.
        assertEquals("儿童票", text(part(form, 2), R.id.tv_passenger_type));
        assertEquals(View.GONE, part(form, 2).findViewById(R.id.add_child).getVisibility());
        ListView rows = form.findViewById(R.id.slide_listview);
        part(form, 2).findViewById(R.id.delete).performClick(); // mend: the child alone goes
        // Three rows left (header, adult, footer): deleting the child removed only that row.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("成人票", text(part(form, 1), R.id.tv_passenger_type));
        part(form, 1).findViewById(R.id.add_child).performClick();
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // Measuring and laying out at 480x2000 gives the list real child views, so the swipe below
        // lands on an attached row; child 1 is the adult after the header.
        rows.layout(0, 0, 480, 2000);
        View adult = rows.getChildAt(1);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN at x=400, then MOVE and UP at x=100, is a 300-pixel swipe to the left across
            // the adult row, which reveals its delete button.
            adult.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 400 : 100, 20, 0));
        }
        assertEquals(View.VISIBLE, adult.findViewById(R.id.delete).getVisibility());
        adult.findViewById(R.id.delete).performClick();
        // Two rows (header and footer) remain, so deleting the adult also removed its child.
        assertEquals(2, rows.getAdapter().getCount());
        passengers = opens(form, footer.findViewById(R.id.add_passenger_layout));
        shadowOf(form).receiveResult(passengers, Activity.RESULT_OK, pickSelf(passengers));
        part(form, 1).findViewById(R.id.add_child).performClick();

        EditText phone = footer.findViewById(R.id.phone_number_text);
        // The phone field is already filled in before the user types anything.
        assertEquals("13800138000", phone.getText().toString());
        footer.findViewById(R.id.ticket_sms_notifiy_ring_togglebutton).performClick();
        assertEquals(View.VISIBLE, footer.findViewById(R.id.layout_phone).getVisibility());
        footer.findViewById(R.id.ticket_find_ring_togglebutton).performClick();
        // Turning on the find-ring toggle stores ticket_notice in APP_DATA.
        assertTrue(new SharedPreferencesUtils(app(), "APP_DATA").getBoolean("ticket_notice", false));
        phone.setText("13800");
        // A five-digit number fails the phone check on submit.
        assertEquals("请正确填写您的手机号码", toastAfter(form.findViewById(R.id.submit)));
        phone.setText("13800138000");

        Intent detail = opens(form, form.findViewById(R.id.submit));
        assertEquals(TicketsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The form finishes once the order is submitted and the detail screen is started.
        assertTrue(form.isFinishing());
        c.destroy();
        ActivityController<TicketsDetailActivity> d = open(TicketsDetailActivity.class, detail);
        ListView list = d.get().findViewById(R.id.passenger_listview);
        waitFor("the new order", () -> list.getAdapter().getCount() > 3);
        // getView(2) builds the child's row, which is then reused as the convertView for row 1.
        View first = list.getAdapter().getView(1, list.getAdapter().getView(2, null, list), list); // mend: on the child's recycled row
        // The first row's head must show even on a view that came from the child's row.
        assertEquals(View.VISIBLE, first.findViewById(R.id.ticket_detail_head).getVisibility());
        assertEquals("王小明", text(first, R.id.name));
        assertEquals("G101(共1趟车次)", text(first, R.id.ticket_train_number));
        assertEquals("北京南", text(first, R.id.ticket_station_from));
        assertTrue(text(first, R.id.ticket_train_date).startsWith(tomorrow.toString()));
        d.destroy();
    }

    /** Mend: from a train's seat page (KEY_FROM_SEARDETAIL) the form takes the train (train_no) and date of searchInfo. */
    @Test
    public void formFromTheSeatPageTakesItsTrain() throws Exception {
        HashMap<String, String> info = new HashMap<>();
        info.put("TrainDate", LocalDate.now().plusDays(2).toString());
        info.put("train_no", "G101");
        SharedPreferencesUtils sp = new SharedPreferencesUtils(app(), "APP_DATA");
        sp.setObject("searchInfo", info);
        sp.setObject("dataDeparture", station("北京", "BJP")); // the main search's last route, where G101 does not run
        sp.setObject("dataDestination", station("广州南", "IZQ"));
        ActivityController<TicketMonitorActivity> c = open(TicketMonitorActivity.class,
                new Intent(app(), TicketMonitorActivity.class).putExtra("KEY_FROM_SEARDETAIL", true));
        View header = part(c.get(), 0);
        assertEquals("G101", text(header, R.id.ticket_train_number));
        // A date two days ahead is shown without a suffix.
        assertEquals(LocalDate.now().plusDays(2).toString(), text(header, R.id.ticket_departure_date));
        Intent trains = opens(c.get(), header.findViewById(R.id.ticket_train_number_layout)); // mend: opens
        // The train picked on this form comes back alone in the "data" extra.
        assertEquals("[G79]", select(trains, row(trains, "G79")).getStringArrayListExtra("data").toString());
        c.destroy();
    }

    /** The list: the user's orders with their badges, the bar's action (a new order reloads it), pull to refresh, a row's detail. */
    @Test
    public void grabOrderList() throws Exception {
        user();
        // A same-day SWZ order stays in the grabbing state.
        String grabbing = order("G101", SeatType.SWZ, 0);
        ActivityController<TicketActivity> c = open(TicketActivity.class, new Intent(app(), TicketActivity.class));
        TicketActivity t = c.get();
        XListView list = t.findViewById(R.id.listView);
        // Three rows means one order between the list's fixed header and footer rows; with two
        // orders the count is 4.
        waitFor("the orders", () -> list.getAdapter().getCount() == 3);
        assertEquals("正在抢票...", text(list.getAdapter().getView(1, null, list), R.id.ticket_status));
        assertEquals("王小明", text(list.getAdapter().getView(1, null, list), R.id.ticket_rider));

        // action_right opens the form; the second order is then made through order() rather than
        // through this intent.
        Intent form = opens(t, t.findViewById(R.id.action_right));
        assertEquals(TicketMonitorActivity.class.getName(), form.getComponent().getClassName());
        order("G101", SeatType.ZE, 1);
        waitFor("the list after EventTicketRefresh", () -> list.getAdapter().getCount() == 4);
        // The newest order takes row 1, which pushes the grabbing one down to row 2.
        assertEquals("抢票成功，前往支付", text(list.getAdapter().getView(1, null, list), R.id.ticket_status));

        // The order is cancelled on the grab server directly, so only a reload can show the
        // change.
        grabServer("removeOrder", grabbing);
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            // DOWN at y=0, then MOVE and UP at y=400 at x=10, drags the list down 400 pixels to
            // pull its refresh header.
            list.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        }
        waitFor("the pulled list", () -> text(list.getAdapter().getView(2, null, list), R.id.ticket_status).equals("已取消，重新抢票"));

        list.performItemClick(null, 2, 2);
        // Clicking a row starts the detail screen with that order's id.
        assertEquals(grabbing, shadowOf(t).getNextStartedActivity().getStringExtra("id"));
        c.destroy();
    }

    /** The detail of a grabbing order: passengers, header, the four steps; 购买, 取消抢票, 继续抢票 (date to come), delete. */
    @Test
    public void grabOrderDetail() throws Exception {
        user();
        // A departure one day ahead keeps 继续抢票 allowed, unlike the passed-date case in the last
        // test.
        String id = order("G101", SeatType.SWZ, 1);
        ActivityController<TicketsDetailActivity> c = detail(id);
        TicketsDetailActivity d = c.get();
        View first = detailPart(d, 0), steps = detailPart(d, -1);
        assertEquals("王小明", text(first, R.id.name));
        assertEquals("商务座", text(first, R.id.seat));
        assertEquals("G101(共1趟车次)", text(first, R.id.ticket_train_number));
        assertEquals("北京 上海", text(first, R.id.ticket_station_from) + " " + text(first, R.id.ticket_station_to));
        // The four steps' names and statuses are joined as step plus status, with a space between
        // steps.
        assertEquals("订单提交(已完成) 开始抢票(已完成) 正在监控(已查询1次，暂无余票) 完成抢票(待开始)",
                text(steps, R.id.step1) + text(steps, R.id.status1) + " " + text(steps, R.id.step2) + text(steps, R.id.status2) + " "
                        + text(steps, R.id.step3) + text(steps, R.id.status3) + " " + text(steps, R.id.step4) + text(steps, R.id.status4));
        assertEquals("取消抢票", text(d.getWindow().getDecorView(), R.id.cancel_ticket));
        assertTrue(shows(d, R.id.buy_ticket));

        Intent buy = opens(d, d.findViewById(R.id.buy_ticket));
        assertEquals(TicketSeatDetailActivity.class.getName(), buy.getComponent().getClassName());
        HashMap<String, String> info = new SharedPreferencesUtils(app(), "APP_DATA").getObject("searchInfo");
        // 购买 stores the order's train and date as searchInfo before it opens the seat page.
        assertEquals("G101 " + LocalDate.now().plusDays(1), info.get("train_no") + " " + info.get("TrainDate"));

        assertEquals("已取消抢票", toastAfter(d.findViewById(R.id.cancel_ticket)));
        // After a cancel, operate_layout shows with the resubmit and delete actions.
        waitFor("the cancelled order", () -> shows(d, R.id.operate_layout));
        ShadowToast.reset();
        d.findViewById(R.id.resumit_ticket).performClick();
        waitFor("a new grab of it", () -> shows(d, R.id.canel_buy_layout));
        // A successful resubmit shows no toast; the server's stored status is checked on the next
        // line.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(4, grabServer("getOrderDetail", id).getJSONObject("data").getInt("status"));

        assertEquals("删除成功", toastAfter(d.findViewById(R.id.action_right)));
        // A successful delete finishes the detail screen.
        waitFor("back to the list", d::isFinishing);
        c.destroy();
    }

    /**
     * The grab: with seats left on its train and class the order succeeds on the next read by booking them with the
     * order's 12306 account; 前往支付 signs in to 12306 first and opens my orders, where the booked order is paid.
     */
    @Test
    public void grabSucceedsWhereSeatsAreLeft() throws Exception {
        user();
        String date = LocalDate.now().plusDays(1).toString();
        // The seats left are read before ordering, because a successful grab books one and the
        // count must drop by exactly one.
        int left = RailData.seatsLeft(date, "G101", "ZE");
        String id = order("G101", SeatType.ZE, 1);
        ActivityController<TicketsDetailActivity> c = detail(id);
        TicketsDetailActivity d = c.get();
        // The grab has already succeeded by the time the detail first loads, so both the last step
        // and the bottom button show it.
        assertEquals("抢票成功，前往支付", text(detailPart(d, -1), R.id.step4));
        assertEquals("抢票成功，前往支付", text(d.getWindow().getDecorView(), R.id.cancel_ticket));
        assertEquals(left - 1, RailData.seatsLeft(date, "G101", "ZE"));
        // the account's unpaid order stands in the way of another booking: the next grab keeps grabbing
        ActivityController<TicketsDetailActivity> again = detail(order("G1", SeatType.ZE, 1));
        // The second grab, on G1, is blocked by the first booking and keeps grabbing; its third
        // step's status explains why.
        assertEquals("(您还有未处理的订单，请您到[未完成订单]进行处理!)", text(detailPart(again.get(), -1), R.id.status3));
        again.destroy();
        // Signing out makes 前往支付 go through Login12306Activity.
        call12306(URL.loginOut, null);
        Intent login = opens(d, d.findViewById(R.id.cancel_ticket));
        assertEquals(Login12306Activity.class.getName(), login.getComponent().getClassName());
        signInOn(login);
        shadowOf(d).receiveResult(login, Activity.RESULT_OK, null);
        // After the sign-in result the detail screen starts MyOrdersActivity by itself.
        assertEquals(MyOrdersActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        Intent orders = opens(d, d.findViewById(R.id.cancel_ticket));
        // With the session in place, the same button opens MyOrdersActivity directly.
        assertEquals(MyOrdersActivity.class.getName(), orders.getComponent().getClassName());

        JSONObject booked = PayJobsTest.unpaid().getJSONObject(0);
        String seq = booked.getString("sequence_no");
        // The unpaid 12306 order is the grab's booking: its sequence number is the ticketId the
        // grab server stored.
        assertEquals(seq, grabServer("getOrderDetail", id).getJSONObject("data").getString("ticketId"));
        assertEquals("[\"王小明\"] G101 " + date, booked.getJSONArray("array_passser_name_page") + " " + booked.getString("train_code_page") + " " + booked.getString("train_date"));
        // The detail's price is the booked ticket's price with a ￥ prefix.
        assertEquals("￥" + booked.getJSONArray("tickets").getJSONObject(0).getString("str_ticket_price_page"), text(detailPart(d, 0), R.id.price));
        ActivityController<MyOrdersActivity> mc = open(MyOrdersActivity.class, orders);
        Intent bank = PayJobsTest.pay(mc.get(), seq, false, "招商银行");
        String shown = PayJobsTest.post(bank.getStringExtra("url"), bank.getStringExtra("postData"));
        // The payment page posted to the bank must show this order number and an unpaid state; the
        // page text is the failure message.
        assertTrue(shown, shown.contains("订单号：" + seq) && shown.contains("状态：未支付"));
        mc.destroy();
        c.destroy();

    }

    /** Mend: a list answer that is no JSON closes the list's dialog; the detail on a lost connection (lostConnection). */
    @Test
    public void failedCallsCloseTheDialogs() throws Exception {
        user();
        String id = order("G101", SeatType.SWZ, 1);
        // The order list is answered with an HTML error page instead of JSON.
        answer("getOrderList", "<html><body>502 Bad Gateway</body></html>");
        ActivityController<TicketActivity> c = open(TicketActivity.class, new Intent(app(), TicketActivity.class));
        waitFor("the list's dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        c.destroy();
        // The detail screen then goes through the lost-connection and non-JSON cases in
        // lostConnection.
        lostConnection(TicketsDetailActivity.class, id);
    }

    @After
    public void leaveNoUnpaidOrder() throws Exception { // for the other jobs' tests on the same account
        // Clearing the interceptor first lets the sign-in and the cancel below reach the real
        // servers even after a test that faked failures.
        answer(null, null);
        signIn12306();
        PayJobsTest.cancelUnpaid();
    }

    /** Mend: 继续抢票 refuses an order whose departure date has passed; 新增 opens a new grab form instead. */
    @Test
    public void continueRefusesAPassedDepartureDate() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12")); // the last place where today is still this date
            user();
            // With the clock's zone set that far behind, a same-day order gets the earliest date
            // any zone still calls today.
            String id = order("G101", SeatType.SWZ, 0);
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14")); // 26 hours ahead: that date has passed
            ActivityController<TicketsDetailActivity> c = detail(id);
            TicketsDetailActivity d = c.get();
            // A detail loaded after that date has passed shows the operate layout with resubmit,
            // add and delete.
            assertTrue(shows(d, R.id.operate_layout));
            assertEquals("出发日期已过时", toastAfter(d.findViewById(R.id.resumit_ticket)));
            Intent add = opens(d, d.findViewById(R.id.add_ticket));
            assertEquals(TicketMonitorActivity.class.getName(), add.getComponent().getClassName());
            // 新增 opens a new form and finishes the detail screen.
            assertTrue(d.isFinishing());
            c.destroy();
        } finally {
            // Restoring the default zone in finally keeps later tests on the machine's own zone
            // even if an assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
