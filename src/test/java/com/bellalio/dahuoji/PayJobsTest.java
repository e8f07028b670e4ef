/*
 * Drives the app's web-backed screens through their JS bridge against the local 12306 and payment
 * replacements. The test plays the page's part: it sends commands, answers handler calls and makes
 * 12306 calls within the app's session as the page's XHR would. Screens are built with Robolectric
 * controllers, and each screen's started intents are read from its shadow to build the next
 * screen, so chains of screens are followed by hand. A test that places an order sets placed, and
 * the after hook then cancels every unpaid order so later tests on the shared account start clean.
 */
package com.bellalio.dahuoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bellalio.localserver.PayStandIn;
import com.bellalio.localserver.RailData;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.SharedPreferencesUtils;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;

/** Passengers, the address, locking and paying 12306 orders, my orders, rebooking and the plane pages. */
public class PayJobsTest extends JobTest {
    /**
     * Base of every 12306 call made here; it is also the address whose cookies the passenger
     * picker is checked against.
     */
    private static final String K = "https://kyfw.12306.cn/otn/";
    /**
     * Prefix for comparing each screen's loaded page; the page name follows the hash.
     */
    private static final String H5 = HuoCheApplication.h5Url + "/index.html#/";

    // ---- the pages' side: 12306 by XHR within the app's session, commands that get no answer, handlers ----

    static JSONObject rail(String path, String... kv) throws Exception {
        RequestParams p = new RequestParams();
        // Pairs are read two at a time, so kv needs an even length; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        JSONObject j = new JSONObject(call12306(K + path, p));
        assertTrue(j.toString(), j.optBoolean("status"));
        return j.getJSONObject("data");
    }

    /** The holder's own entry among the account's passengers (passengers/query, as the passengers page asks). */
    static JSONObject self() throws Exception {
        // Asks for page 1 with up to 100 entries and returns the first one flagged Y. The test
        // fails with the whole list as message when no entry is flagged.
        JSONArray all = rail("passengers/query", "pageIndex", "1", "pageSize", "100").getJSONArray("datas");
        for (int i = 0; i < all.length(); i++) {
            if ("Y".equals(all.getJSONObject(i).optString("isUserSelf"))) return all.getJSONObject(i);
        }
        throw new AssertionError(all);
    }

    /** The session's unpaid orders (what lockOrder and myOrders list). */
    static JSONArray unpaid() throws Exception {
        // Fails if the data object lacks orderDBList.
        return rail("queryOrder/queryMyOrderNoComplete", "_json_att", "").getJSONArray("orderDBList");
    }

    static void cancelUnpaid() throws Exception {
        // Re-queries after each cancel and always cancels the first entry, stopping only when the
        // query returns an empty list.
        for (JSONArray open = unpaid(); open.length() > 0; open = unpaid()) {
            rail("queryOrder/cancelNoCompleteMyOrder", "sequence_no", open.getJSONObject(0).getString("sequence_no"));
        }
    }

    /**
     * Set in unpaidOrder before anything is placed, so a test that fails midway still has its
     * orders cancelled afterwards.
     */
    private boolean placed;

    @After
    public void leaveNoUnpaidOrder() throws Exception { // for the other jobs' tests on the same account
        // Tests that placed nothing skip the cancel, which needs a signed-in 12306 session.
        if (placed) cancelUnpaid();
    }

    /** Signs the app's 12306 session in and places an unpaid 二等座 order for tomorrow 北京 → 上海 as the order form's page does. */
    JSONObject unpaidOrder() throws Exception {
        // Sign-in comes first because every rail call needs the session. The cancel leaves the new
        // order as the only unpaid entry, which the lookup at index 0 below depends on.
        signIn12306();
        cancelUnpaid(); // one unpaid order at a time
        placed = true;
        JSONObject p = self();
        // LocalDate.toString gives the yyyy-MM-dd form used for every train_date below.
        String date = LocalDate.now().plusDays(1).toString();
        JSONArray trains = rail("leftTicket/query", "leftTicketDTO.train_date", date, "leftTicketDTO.from_station", "BJP",
                "leftTicketDTO.to_station", "SHH", "purpose_codes", "ADULT").getJSONArray("datas");
        JSONObject t = trains.getJSONObject(0);
        // Walks from the first train until ze_num is 有 or a count of at least 1; for example,
        // entries 无 and 5 pick the second train. A list with no such train throws JSONException
        // past its end.
        for (int i = 1; !t.getString("ze_num").matches("有|[1-9]\\d*"); i++) t = trains.getJSONObject(i); // one with 二等座 seats
        // The same comma-joined ticket string, built from fixed fields and the holder's name, id
        // number and mobile, goes to both the submit and the confirm step.
        String pts = String.join(",", "O", "0", "1", p.getString("passenger_name"), "1", p.getString("passenger_id_no"),
                p.getString("mobile_no"), "N");
        // Submit, queue count, confirm, wait time and result follow the page's order. Each must
        // report status true, and the wait-time step gives the new order's sequence number.
        rail("confirmPassenger/autoSubmitOrderRequest", "secretStr", t.getString("secretStr"), "train_date", date,
                "passengerTicketStr", pts);
        rail("confirmPassenger/getQueueCountAsync", "train_date", date);
        assertTrue(rail("confirmPassenger/confirmSingleForQueueAsys", "passengerTicketStr", pts).getBoolean("submitStatus"));
        String seq = rail("confirmPassenger/queryOrderWaitTime", "tourFlag", "dc").getString("orderId");
        rail("confirmPassenger/resultOrderForDcQueue", "orderSequence_no", seq);
        // Index 0 is the new order only because earlier unpaid orders were cancelled; the assert
        // checks that.
        JSONObject o = unpaid().getJSONObject(0);
        assertEquals(seq, o.getString("sequence_no"));
        return o;
    }

    /** A command that the page sends without waiting for an answer (what the app started before is dropped first). */
    static void tell(WebView view, String command, Object params) {
        // First empties both queues of started activities (the while loop has an empty body), so
        // started and startedForResult later see only what this command launches.
        Activity a = (Activity) view.getContext();
        while (shadowOf(a).getNextStartedActivity() != null || shadowOf(a).getNextStartedActivityForResult() != null) ;
        // A null callback id marks a command with no answer. Params go as their toString, so a
        // JSONObject is sent as its JSON text.
        page(view).invoke(command, params == null ? null : params.toString(), null);
        // One idle runs the main-thread work the command posted; network answers are not waited
        // for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last handler the screen called in its page: [name, data, id]. */
    static JSONArray handled(WebView view) throws Exception {
        String js = shadowOf(view).getLastEvaluatedJavascript();
        // Handler scripts begin with OGBridge._handle(. Anything else last evaluated, such as a
        // callback, fails with the script as message.
        assertTrue(js, js != null && js.startsWith("OGBridge._handle("));
        // Unwrapped as in send: name at 0, data at 1 and the handler's id at 2.
        return new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
    }

    /** The handler call must be `name`; the page answers it. */
    static String answer(WebView view, String name, Object answer) throws Exception {
        JSONArray h = handled(view);
        assertEquals(name, h.getString(0));
        // Responds to the id the handler call carried, then idles so the native side has acted on
        // the answer before the caller checks it.
        page(view).respond(h.getString(2), answer.toString());
        shadowOf(Looper.getMainLooper()).idle();
        return h.optString(1, null);
    }

    static IntentForResult startedForResult(Activity a) {
        IntentForResult[] next = new IntentForResult[1];
        // The lambda writes through a one-element array because it can't assign a local. It polls
        // until a for-result start shows up and fails after 20 s.
        waitFor("a screen started by " + a.getLocalClassName(), () -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    static Intent started(Activity a, Class<?> screen) {
        // Takes the next plain start without waiting, so the screen must already have started it.
        // It also checks which class the intent targets.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static TextView find(View v, String text) {
        // Depth-first search for a TextView, buttons included, whose text equals the given text
        // exactly. Returns the first match in child order, or null.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** The answer carries the same fields (the bridge keeps maps unordered). */
    static void assertJson(JSONObject expected, String actual) throws Exception {
        // Compares the field count, then each expected value as text. Key order doesn't matter,
        // but nested values must print alike, and a key missing from actual throws JSONException.
        JSONObject a = new JSONObject(actual);
        assertEquals(actual, expected.length(), a.length());
        for (java.util.Iterator<String> k = expected.keys(); k.hasNext(); ) {
            String key = k.next();
            assertEquals(key, expected.get(key).toString(), a.get(key).toString());
        }
    }

    static WebView web(Activity a) {
        // Every screen passed here must have its page in the webview_help view, or the result is
        // null.
        return a.findViewById(R.id.webview_help);
    }

    static String post(String url, String form) throws Exception {
        // The form is sent as given, already URL-encoded, by a fresh client that carries none of
        // the app's cookies.
        return new OkHttpClient().newCall(new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form)).build()).execute().body().string();
    }

    /**
     * payOrders as the page sends it: the sheet of ways, the user taps `way`; the pay screen that the chain opens
     * (null for "way:message", where 12306 refuses and the message is shown).
     * Android tells the top activity of the app's task as its topActivity (origActivity only for an alias).
     */
    static Intent pay(Activity a, String seq, boolean gc, String way) throws Exception {
        // Makes the ActivityManager report one app task whose top activity is a, so the pay flow
        // finds this screen on top.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = a.getComponentName();
        shadowOf(task).setTaskInfo(info);
        shadowOf(a.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
        // isgaiqian carries gc, true when paying a change order.
        tell(web(a), "payOrders", new JSONObject().put("sequence_no", seq).put("isgaiqian", gc));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Taps the sheet entry whose text is way up to the colon. For example, 支付宝:该订单已支付 taps 支付宝
        // and expects 该订单已支付 as the toast. If no entry matches, find returns null and this throws.
        find(sheet.getWindow().getDecorView(), way.split(":")[0]).performClick();
        if (way.equals("取消")) return null;
        if (way.contains(":")) { // its progress dialog closes too
            // Waits up to 20 s for a toast whose text is exactly the part after the colon.
            waitFor(way, () -> way.split(":")[1].equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            return null;
        }
        // Any other way must end in a start for result with request code 300, whose intent is
        // returned.
        IntentForResult next = startedForResult(a);
        assertEquals(300, next.requestCode);
        return next.intent;
    }

    /** The order form (page trainOrder), with the date the search form keeps. */
    static ActivityController<TrainDetailActivity> orderForm() {
        // Written before setup so the value is present when the screen starts.
        new SharedPreferencesUtils(app(), "APP_DATA").setObject("dataDate", new Date());
        return Robolectric.buildActivity(TrainDetailActivity.class, new Intent(app(), TrainDetailActivity.class)).setup();
    }

    // ---- passengers ----

    /** PassengerActivity as a caller starts it: the page lists the passengers and keeps the holder's entry, the holder is picked, the bar's action hands them back. */
    static Intent pickSelf(IntentForResult toPassengers, int requestCode) throws Exception {
        // The caller passes the request code its screen uses: 202 from the order form, 1280 from
        // the grab form.
        assertEquals(requestCode, toPassengers.requestCode);
        ActivityController<PassengerActivity> c = Robolectric.buildActivity(PassengerActivity.class, toPassengers.intent).setup();
        PassengerActivity a = c.get();
        WebView web = a.findViewById(R.id.webview_passenger);
        assertEquals(H5 + "addPassengers", shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(K).contains("JSESSIONID")); // the page's XHR is in the app's session
        JSONObject self = self();
        // Stores the holder under passengerSelf, as the page does once it has listed the
        // passengers; the native side answers true.
        assertEquals("true", send(web, "setSharePrefence", new JSONObject().put("passengerSelf", self).toString()));
        // Tapping the bar's action makes the screen ask its page through getPassengerData. The
        // answer maps the holder's id number to the entry, and the screen then finishes with
        // RESULT_OK.
        a.findViewById(R.id.action_right).performClick();
        answer(web, "getPassengerData", new JSONObject().put(self.getString("passenger_id_no"), self));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // The result intent is read before the controller is destroyed.
        c.destroy();
        return result;
    }

    @Test
    public void passengersChosenGoBackToTheOrderForm() throws Exception {
        // The picker's page runs within the 12306 session, so sign-in comes before the form opens.
        signIn12306();
        ActivityController<TrainDetailActivity> c = orderForm();
        WebView form = c.get().findViewById(R.id.webview_detail);
        tell(form, "intentToPassenger", null);
        IntentForResult toPassengers = startedForResult(c.get());
        Intent result = pickSelf(toPassengers, 202);
        // The picker's result makes the form call changePassengerData on its page with the chosen
        // passengers keyed by id number. Answering true returns that data, which the test checks
        // under the seeded holder's id number.
        shadowOf(c.get()).receiveResult(toPassengers.intent, Activity.RESULT_OK, result);
        JSONObject chosen = new JSONObject(answer(form, "changePassengerData", "true"));
        assertEquals("王小明", chosen.getJSONObject("110101199003070011").getString("passenger_name"));
        c.destroy();
    }

    @Test
    public void grabFormTakesChosenPassengersAndTheHoldersMobile() throws Exception {
        signIn12306();
        ActivityController<TicketMonitorActivity> c = Robolectric.buildActivity(TicketMonitorActivity.class,
                new Intent(app(), TicketMonitorActivity.class)).setup();
        TicketMonitorActivity grab = c.get();
        // Tapping the add-passenger row starts the picker for result with code 1280.
        grab.findViewById(R.id.add_passenger_layout).performClick();
        IntentForResult toPassengers = startedForResult(grab);
        Intent result = pickSelf(toPassengers, 1280);
        shadowOf(grab).receiveResult(toPassengers.intent, Activity.RESULT_OK, result);
        // Idles so the screen has shown the chosen passenger before the view search.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(grab.getWindow().getDecorView(), "王小明"));
        // The phone field must show the seeded holder's mobile once the result arrives.
        assertEquals("13800138000", ((TextView) grab.findViewById(R.id.phone_number_text)).getText().toString());
        c.destroy();
    }

    /** Pull to refresh reloads the page; its stopRefreshAnimation ends the refresh, so the next pull reloads again. */
    @Test
    public void passengersRefreshAndAddedOnesReloadTheList() throws Exception {
        signIn12306();
        ActivityController<PassengerActivity> c = Robolectric.buildActivity(PassengerActivity.class,
                new Intent(app(), PassengerActivity.class)).setup().visible();
        PassengerActivity list = c.get();
        WebView web = list.findViewById(R.id.webview_passenger);
        View pull = list.findViewById(R.id.swipe_container);
        // Each pull is a DOWN, two MOVEs down to y 400, and an UP. The second pull counts as a
        // reload only if stopRefreshAnimation ended the first refresh, and the 1 s idle lets the
        // indicator finish in between.
        for (int pulls = 1; pulls <= 2; pulls++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 400, 0));
            assertEquals(pulls, shadowOf(web).getReloadInvocations());
            assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.token={")); // a fresh token for the page
            tell(web, "stopRefreshAnimation", null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        // 添加乘车人: the edit screen saves at 12306 and answers 777, which reloads the list
        assertEquals("true", send(web, "setSharePrefence", "{\"passengerEditItem\":{}}"));
        tell(web, "intentToPassengerEdit", "{}");
        IntentForResult toEdit = startedForResult(list);
        assertEquals(202, toEdit.requestCode);
        assertEquals("添加乘车人", toEdit.intent.getStringExtra("title"));
        ActivityController<PassengerEditActivity> ec = Robolectric.buildActivity(PassengerEditActivity.class, toEdit.intent).setup();
        PassengerEditActivity edit = ec.get();
        WebView form = edit.findViewById(R.id.webview_passengeredit);
        assertEquals(H5 + "passengerEdit", shadowOf(form).getLastLoadedUrl());
        assertEquals("{}", send(form, "getPassengerData", null));
        // Saving makes the edit screen call savePassenger on its page. The test then does the
        // page's 12306 add itself before answering true.
        edit.findViewById(R.id.action_right).performClick();
        JSONObject saved = rail("passengers/add", "passenger_name", "张三", "passenger_id_type_code", "1",
                "passenger_id_no", "11010519491231002X", "passenger_type", "1", "mobile_no", "13700137000");
        assertTrue(saved.toString(), saved.getBoolean("flag"));
        answer(form, "savePassenger", "true");
        assertTrue(edit.isFinishing());
        assertEquals(777, shadowOf(edit).getResultCode());
        // The list's reload shows as the add-passengers page loaded again, and the 12306 query
        // must now include the added id number.
        shadowOf(list).receiveResult(toEdit.intent, 777, null);
        assertEquals(H5 + "addPassengers", shadowOf(web).getLastLoadedUrl());
        assertTrue(rail("passengers/query").getJSONArray("datas").toString().contains("11010519491231002X"));

        // 修改: the same screen, titled for an edit, with the passenger handed over
        assertEquals("true", send(web, "setSharePrefence", new JSONObject().put("passengerEditItem", self()).toString()));
        tell(web, "intentToPassengerEdit", self());
        assertEquals("修改乘车人", startedForResult(list).intent.getStringExtra("title"));
        ec.destroy();
        c.destroy();
    }

    /** The school and station pickers post PassengerEditActivity.MyEvent; the open edit screen tells its page. */
    @Test
    public void pickersAnswerTheEditPageThroughMyEvent() throws Exception {
        ActivityController<PassengerEditActivity> c = Robolectric.buildActivity(PassengerEditActivity.class,
                new Intent(app(), PassengerEditActivity.class)).setup();
        WebView form = c.get().findViewById(R.id.webview_passengeredit);
        // The school picker is a plain start and the station picker a start for result with 202.
        tell(form, "intentToSchool", null);
        started(c.get(), SchoolSelectActivity.class);
        tell(form, "intentToSelectCity2", null);
        assertEquals(202, startedForResult(c.get()).requestCode);
        // Indexed by event type, so types 1 and 2 map to setSchool and setStation; index 0 is
        // unused.
        String[] handlers = {null, "setSchool", "setStation"};
        for (int type = 1; type <= 2; type++) {
            PassengerEditActivity.MyEvent event = new PassengerEditActivity.MyEvent();
            event.type = type;
            // The edit screen still receives the event because its controller is destroyed only at
            // the end.
            org.simple.eventbus.EventBus.getDefault().post(event);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(handlers[type], handled(form).getString(0));
        }
        c.destroy();
    }

    /** Plane passengers: the picker's add opens the plane form, whose bar action hands the form back to the picker's page. */
    @Test
    public void planePassengerFormGoesBackToThePlanePicker() throws Exception {
        Intent toPicker = new Intent(app(), PassengerActivity.class).putExtra("isPlane", true); // intentToPlaneSelectPassenger
        ActivityController<PassengerActivity> c = Robolectric.buildActivity(PassengerActivity.class, toPicker).setup();
        WebView web = c.get().findViewById(R.id.webview_passenger);
        assertEquals(H5 + "planeSelectPassenger", shadowOf(web).getLastLoadedUrl());
        tell(web, "intentToPlaneAddPassenger", "{}");
        IntentForResult toAdd = startedForResult(c.get());
        ActivityController<PassengerEditActivity> ec = Robolectric.buildActivity(PassengerEditActivity.class, toAdd.intent).setup();
        WebView form = ec.get().findViewById(R.id.webview_passengeredit);
        assertEquals(H5 + "planeAddPassenger", shadowOf(form).getLastLoadedUrl());
        ec.get().findViewById(R.id.action_right).performClick();
        String p = "{\"passenger_name\":\"李四\",\"passenger_id_no\":\"G1234567\"}";
        // The plane form hands this answer back as its result. The picker then calls
        // changeaddPlanePassengerData on its page with the same JSON text.
        answer(form, "getAddPlanePassengerData", p);
        assertEquals(Activity.RESULT_OK, shadowOf(ec.get()).getResultCode());
        shadowOf(c.get()).receiveResult(toAdd.intent, Activity.RESULT_OK, shadowOf(ec.get()).getResultIntent());
        assertEquals(p, handled(web).getString(1));
        assertEquals("changeaddPlanePassengerData", handled(web).getString(0));
        ec.destroy();
        c.destroy();
    }

    // ---- account page: passengers and the address ----

    @Test
    public void accountPageOpensPassengersAndKeepsTheAddress() throws Exception {
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, new Intent(app(), WebActivity.class)
                .putExtra("title", "12306账号详情").putExtra("url", "accountInfo")).setup(); // UserCenterManageActivity's
        WebView account = web(c.get());
        // The passenger list is a plain start, and its controller is built from that intent.
        tell(account, "intentToPassagerList", null);
        ActivityController<PassengerListActivity> lc = Robolectric.buildActivity(PassengerListActivity.class,
                started(c.get(), PassengerListActivity.class)).setup();
        assertEquals(H5 + "passengerList", shadowOf(web(lc.get())).getLastLoadedUrl());
        lc.destroy();

        tell(account, "intentAddAddress", null);
        ActivityController<AddAddressActivity> ac = Robolectric.buildActivity(AddAddressActivity.class,
                started(c.get(), AddAddressActivity.class)).setup();
        WebView form = ac.get().findViewById(R.id.webview_passengeredit);
        assertEquals(H5 + "addAddress", shadowOf(form).getLastLoadedUrl());
        // The bar's save only asks the page through getAddAddress. The page stores the address
        // itself with setSharePrefence and closes the screen with finishActivity.
        ac.get().findViewById(R.id.action_right).performClick();
        assertEquals("getAddAddress", handled(form).getString(0));
        JSONObject address = new JSONObject().put("name", "王小明").put("mobile", "13800138000").put("area", "北京市东城区")
                .put("address", "北京站东街1号");
        assertEquals("true", send(form, "setSharePrefence", new JSONObject().put("addressInfo", address).toString()));
        tell(form, "finishActivity", "{\"isFinished\":true}");
        assertTrue(ac.get().isFinishing());
        // The account screen reads addressInfo from the same preference store the form wrote,
        // compared without regard to key order.
        assertJson(address, send(account, "getSharePrefence", "addressInfo"));
        ac.destroy();
        c.destroy();
    }

    // ---- lock order, pay, my orders, rebooking ----

    /** The order form's page, after placing the order, opens the lock-order page: each way reaches its pay page, which reports the order unpaid. */
    @Test
    public void lockedOrderIsPaidByEachWayUpToItsPayPage() throws Exception {
        // Leaves exactly one unpaid order for the lock page's pay flows.
        String seq = unpaidOrder().getString("sequence_no");
        ActivityController<TrainDetailActivity> fc = orderForm();
        tell(fc.get().findViewById(R.id.webview_detail), "intentToLockOrder", null);
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, started(fc.get(), WebActivity.class)).setup();
        WebActivity lock = c.get();
        assertEquals("订单锁定", ((TextView) lock.findViewById(R.id.title_text_view)).getText().toString());
        assertEquals(H5 + "lockOrder", shadowOf(web(lock)).getLastLoadedUrl());

        // Cancelling the sheet returns null before anything is started.
        assertNull(pay(lock, seq, false, "取消"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no pay started: onPayStart would show its dialog
        assertNull(shadowOf(lock).getNextStartedActivity());

        Intent alipay = pay(lock, seq, false, "支付宝");
        assertEquals(ActivityPay.class.getName(), alipay.getComponent().getClassName());
        String qr = alipay.getStringExtra("url");
        // The QR address is fetched directly and must show this order waiting for payment.
        assertTrue(new OkHttpClient().newCall(new Request.Builder().url(qr).build()).execute().body().string().contains("订单 " + seq + "：等待付款"));
        ActivityController<ActivityPay> pc = Robolectric.buildActivity(ActivityPay.class, alipay).setup();
        WebView qrPage = pc.get().findViewById(R.id.webView1);
        assertEquals(qr, shadowOf(qrPage).getLastLoadedUrl());
        // No page really loads under Robolectric, so the start and finish events are fired by hand
        // before visibility is checked.
        WebViewClient client = shadowOf(qrPage).getWebViewClient();
        client.onPageStarted(qrPage, qr, null);
        client.onPageFinished(qrPage, qr);
        assertEquals(View.VISIBLE, qrPage.getVisibility()); // the QR page is shown once loaded
        assertTrue(client.shouldOverrideUrlLoading(qrPage, "alipays://platformapi/startapp?saId=10000007")); // no Alipay app: stays on it
        assertEquals(View.VISIBLE, qrPage.getVisibility());
        assertFalse(pc.get().isFinishing());
        pc.destroy();

        // Each bank entry must open WebPayActivity by POST to a URL with the bank's prefix.
        // Posting its form to the replacement must show the order unpaid.
        String[][] banks = {{"招商银行", "https://netpay.cmbchina.com/"}, {"建设银行", "https://ibsbjstar.ccb.com.cn/"}};
        for (String[] bank : banks) {
            Intent page = pay(lock, seq, false, bank[0]);
            assertEquals(WebPayActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("url").startsWith(bank[1]));
            assertFalse(page.getBooleanExtra("isGet", true));
            String shown = post(page.getStringExtra("url"), page.getStringExtra("postData"));
            assertTrue(shown, shown.contains("订单号：" + seq) && shown.contains("状态：未支付"));
        }
        // The last way goes to the app's pay gateway, whose page must name the order and list a
        // card option.
        Intent other = pay(lock, seq, false, "其他方式付款");
        assertEquals(HuoCheApplication.URL.payGateway, other.getStringExtra("url"));
        String gateway = post(other.getStringExtra("url"), other.getStringExtra("postData"));
        assertTrue(gateway, gateway.contains("订单号：" + seq) && gateway.contains("title=\"中国银联\""));
        ActivityController<WebPayActivity> wc = Robolectric.buildActivity(WebPayActivity.class, other).setup();
        wc.destroy();

        // None of the ways pays, so the order is still listed as unpaid.
        assertEquals("待支付", unpaid().getJSONObject(0).getString("order_status"));
        c.destroy();
        fc.destroy();
    }

    /** My orders (from the Mine tab): pay the unpaid order, open it, cancel it (its seat goes back). */
    @Test
    public void myOrdersPayOpenAndCancelTheUnpaidOrder() throws Exception {
        JSONObject order = unpaidOrder();
        String seq = order.getString("sequence_no"), date = order.getString("train_date"), train = order.getString("train_code_page");
        ActivityController<MyOrdersActivity> c = Robolectric.buildActivity(MyOrdersActivity.class,
                new Intent(app(), MyOrdersActivity.class).putExtra("norefresh", true)).setup();
        MyOrdersActivity orders = c.get();
        assertEquals(H5 + "myOrders", shadowOf(web(orders)).getLastLoadedUrl());
        assertEquals(ActivityPay.class.getName(), pay(orders, seq, false, "支付宝").getComponent().getClassName());

        tell(web(orders), "intentToOrderDetail", order);
        ActivityController<OrderDetailActivity> dc = Robolectric.buildActivity(OrderDetailActivity.class,
                started(orders, OrderDetailActivity.class)).setup();
        assertEquals(H5 + "orderDetail", shadowOf(web(dc.get())).getLastLoadedUrl());
        assertEquals(seq, new JSONObject(send(web(dc.get()), "getOrderDetailData", null)).getString("sequence_no"));
        dc.destroy();

        // Second-class seats for this date and train are counted in the replacement's data before
        // and after the cancel, which must return exactly one seat.
        int left = RailData.seatsLeft(date, train, "ZE");
        assertEquals("N", rail("queryOrder/cancelNoCompleteMyOrder", "sequence_no", seq, "cancel_flag", "cancel_order").getString("existError"));
        assertEquals(left + 1, RailData.seatsLeft(date, train, "ZE"));
        // With no unpaid order left, the after hook finds nothing to cancel.
        assertEquals(0, unpaid().length());
        c.destroy();
    }

    /** A paid order: 已完成支付 shows it, back goes home; 改签 → the train list marked as a change → gcLockOrder, paid as a change. */
    @Test
    public void paidOrderShowsCompleteAndIsRebooked() throws Exception {
        JSONObject order = unpaidOrder();
        String seq = order.getString("sequence_no");
        assertFalse(order.has("resign_from")); // what the order pages read for isgaiqian
        // Marks the order paid on the replacement without any pay page. It is then re-read through
        // queryOrderDetail for the fields the later pages use.
        assertTrue(PayStandIn.markPaid(seq));
        order = rail("orderdetail/queryOrderDetail", "sequence_no", seq);
        ActivityController<MyOrdersActivity> c = Robolectric.buildActivity(MyOrdersActivity.class,
                new Intent(app(), MyOrdersActivity.class)).setup();
        WebView orders = web(c.get());
        // A paid order makes the chain show its refusal. After logout the same tap shows the
        // not-signed-in message, and sign-in restores the session for the steps after.
        assertNull(pay(c.get(), seq, false, "支付宝:该订单已支付"));
        call12306(K + "login/loginOut", null);
        assertNull(pay(c.get(), seq, false, "支付宝:用户未登录"));
        signIn12306();
        JSONObject summary = new JSONObject().put("sequence_no", seq).put("train_code", order.get("train_code_page"));
        tell(orders, "intentToPayComplete", summary);
        ActivityController<PayCompleteActivity> pc = Robolectric.buildActivity(PayCompleteActivity.class,
                started(c.get(), PayCompleteActivity.class)).setup();
        WebView done = pc.get().findViewById(R.id.webview_paycomplete);
        assertEquals(H5 + "payComplete", shadowOf(done).getLastLoadedUrl());
        assertJson(summary, send(done, "getPayComplete", null));
        pc.get().findViewById(R.id.action_back).performClick();
        Intent home = started(pc.get(), MainActivity.class);
        // Masking checks that FLAG_ACTIVITY_CLEAR_TOP is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pc.destroy();

        // The paid order is stored as gcTicket, which the change page then reads back.
        assertEquals("true", send(orders, "setSharePrefence", new JSONObject().put("gcTicket", order).toString()));
        tell(orders, "intentToTrainGc", null);
        ActivityController<TrainGcActivity> gc = Robolectric.buildActivity(TrainGcActivity.class,
                started(c.get(), TrainGcActivity.class)).setup();
        WebView gcPage = web(gc.get());
        assertEquals(H5 + "trainGc", shadowOf(gcPage).getLastLoadedUrl());
        assertEquals(seq, new JSONObject(send(gcPage, "getSharePrefence", "gcTicket")).getString("sequence_no"));
        // The test makes the page's resginTicket call itself, which must report no error before
        // the train list opens.
        assertEquals("N", rail("queryOrder/resginTicket", "sequence_no", seq).getString("existError"));
        tell(gcPage, "intentToTicketList", "{\"isGc\":true}");
        assertTrue(started(gc.get(), TrainListActivity.class).getBooleanExtra("isGaiQian", false));

        JSONObject change = unpaidOrder(); // the order form, now placing the change
        String newSeq = change.getString("sequence_no");
        // The change order points back to the paid one through resign_from, which the first order
        // lacked.
        assertEquals(seq, change.getString("resign_from"));
        ActivityController<TrainDetailActivity> fc = orderForm();
        tell(fc.get().findViewById(R.id.webview_detail), "intentToGcLockOrder", null);
        ActivityController<WebActivity> lc = Robolectric.buildActivity(WebActivity.class, started(fc.get(), WebActivity.class)).setup();
        assertEquals(H5 + "gcLockOrder", shadowOf(web(lc.get())).getLastLoadedUrl());
        // gc true sends isgaiqian true, as the change's lock page does.
        Intent bank = pay(lc.get(), newSeq, true, "建设银行");
        assertTrue(post(bank.getStringExtra("url"), bank.getStringExtra("postData")).contains("状态：未支付"));
        lc.pause().stop().restart(); // back from the pay page: the change's lock page reloads
        // Exactly one reload is counted after the restart.
        assertEquals(1, shadowOf(web(lc.get())).getReloadInvocations());
        lc.destroy();
        fc.destroy();
        gc.destroy();
        c.destroy();
    }

    // ---- plane pages ----

    /** From the start, the splash downloads the plane cities and airlines, which the plane list's page reads. */
    @Test
    public void planePagesReadTheListsTheSplashDownloads() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<SplashActivity> sc = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Waits up to 20 s for the splash to finish before the plane pages read its lists.
        waitFor("the splash to go home", sc.get()::isFinishing);

        java.util.HashMap<String, Object> search = new java.util.HashMap<>(); // as the search form keeps it
        search.put("DepartureCityName", "北京");
        search.put("DestinationCityName", "上海");
        // Stored as text holding milliseconds one day ahead of now (86400000 ms).
        search.put("dataDateTime", String.valueOf(System.currentTimeMillis() + 86400000L));
        new SharedPreferencesUtils(app(), "APP_DATA").setObject("searchInfo", search);
        ActivityController<TrainListActivity> c = Robolectric.buildActivity(TrainListActivity.class,
                new Intent(app(), TrainListActivity.class)).setup();
        JSONObject q = new JSONObject().put("from", "北京").put("to", "上海").put("date", LocalDate.now().plusDays(1).toString());
        // The train list hands the query to the plane list and finishes itself.
        tell(c.get().findViewById(R.id.webview_trainlist), "intentToPlaneList", q);
        assertTrue(c.get().isFinishing());
        ActivityController<PlaneListActivity> pc = Robolectric.buildActivity(PlaneListActivity.class,
                started(c.get(), PlaneListActivity.class)).setup();
        WebView planes = web(pc.get());
        assertEquals(H5 + "planeList", shadowOf(planes).getLastLoadedUrl());
        // The plane list's page must receive exactly the query fields sent by the train list.
        assertJson(q, send(planes, "getPlaneList", null));
        // The city and airline lists are checked by one city entry and one airline name from the
        // splash's downloads.
        assertTrue(new JSONArray(send(planes, "getPlaneCityList", null)).toString().contains("\"name\":\"北京\",\"pinyin\":\"beijing\""));
        assertTrue(new JSONArray(send(planes, "getAirPortList", null)).toString().contains("中国国际航空"));

        tell(planes, "intentToPlaneOrderDetail", "{\"isRefresh\":true}");
        ActivityController<PlaneOrderDetailActivity> dc = Robolectric.buildActivity(PlaneOrderDetailActivity.class,
                started(pc.get(), PlaneOrderDetailActivity.class)).setup();
        assertEquals(H5 + "planeOrderDetail", shadowOf(web(dc.get())).getLastLoadedUrl());
        // The detail page receives the params of intentToPlaneOrderDetail unchanged.
        assertEquals("{\"isRefresh\":true}", send(web(dc.get()), "getOrderDetailData", null));
        dc.destroy();
        pc.destroy();
        c.destroy();
        sc.destroy();
    }
}
