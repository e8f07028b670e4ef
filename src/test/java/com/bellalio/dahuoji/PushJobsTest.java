/*
 * Checks that a grab-order push reaches the open screens. Each test signs in and creates orders
 * through GrabJobsTest's helpers, opens the ticket list or detail, changes the order on the grab
 * server, broadcasts the intent built by push, and then waits until the screens show the change.
 * The server change always comes after the screens have loaded, so only a reload started by the
 * push can show the new status. After every test, reconnect calls GrabJobsTest.answer(null, null),
 * so answers set by a lost-connection test do not reach the next test.
 */
package com.bellalio.dahuoji;

import static com.bellalio.dahuoji.GrabJobsTest.detail;
import static com.bellalio.dahuoji.GrabJobsTest.detailPart;
import static com.bellalio.dahuoji.GrabJobsTest.grabServer;
import static com.bellalio.dahuoji.GrabJobsTest.open;
import static com.bellalio.dahuoji.GrabJobsTest.order;
import static com.bellalio.dahuoji.GrabJobsTest.shows;
import static com.bellalio.dahuoji.GrabJobsTest.toastAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.bellalio.dahuoji.SelectActivity.SeatType;
import com.bellalio.dahuoji.sms.DateUtil;
import com.bellalio.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Push messages about grab orders (MessageReceiver, MessageRouter, TicketPush) and TicketsDetail4PushActivity. */
public class PushJobsTest extends JobTest {

    /** The push stand-in's delivery of a grab order's news (type 1, the order as data) for today's G101 北京 → 上海. */
    static Intent push(String id) throws Exception {
        // The date is today's, so the first test can compare searchInfo's TrainDate and dataDate
        // with LocalDate.now(). startCode and endCode are what end up as DepartureCity and
        // DestinationCity.
        JSONObject order = new JSONObject().put("id", id).put("startCode", "BJP").put("endCode", "SHH").put("start", "北京")
                .put("end", "上海").put("date", LocalDate.now().toString()).put("trainNo", "G101");
        // setPackage limits the broadcast to this app's receivers. custom_content is the JSON
        // object as a string, with the order nested under data.
        return new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(app().getPackageName())
                .putExtra("title", "抢票").putExtra("content", "您的抢票订单有新进展")
                .putExtra("custom_content", new JSONObject().put("type", 1).put("data", order).toString());
    }

    /** A text message: searchInfo and dataDate take the order; the open list and detail reload. */
    @Test
    public void messageRefreshesTheListAndTheDetail() throws Exception {
        GrabJobsTest.user();
        // The last argument is a day offset: the second test's order with offset 1 shows
        // tomorrow's date.
        String id = order("G101", SeatType.SWZ, 0);
        ActivityController<TicketActivity> lc = open(TicketActivity.class, new Intent(app(), TicketActivity.class));
        ListView list = lc.get().findViewById(R.id.listView);
        // The list must have finished loading, with its three rows, before the server is changed;
        // otherwise its first load could already see the removed order.
        waitFor("the list", () -> list.getAdapter().getCount() == 3);
        ActivityController<TicketsDetailActivity> dc = detail(id);
        // Removing the order only after both screens have loaded means only a push-triggered
        // reload can show the cancelled status.
        grabServer("removeOrder", id);

        app().sendBroadcast(push(id));
        // getView(1, null, list) builds a new row from the adapter's current data, so it shows a
        // reload even without a layout pass.
        waitFor("list and detail reloaded", () -> shows(dc.get(), R.id.operate_layout)
                && text(list.getAdapter().getView(1, null, list), R.id.ticket_status).equals("已取消，重新抢票"));
        SharedPreferencesUtils sp = new SharedPreferencesUtils(app(), "APP_DATA");
        HashMap<String, String> info = sp.getObject("searchInfo");
        // The four fields are joined into one string, so a mismatch prints all of them at once.
        assertEquals("G101 BJP SHH " + LocalDate.now(), info.get("train_no") + " " + info.get("DepartureCity") + " "
                + info.get("DestinationCity") + " " + info.get("TrainDate"));
        assertEquals(DateUtil.getDateFromChar(LocalDate.now().toString()), sp.getObject("dataDate", Date.class));
        dc.destroy();
        lc.destroy();
    }

    /** Mend: when a push loads another order into the open detail, 取消抢票 cancels the order shown. */
    @Test
    public void detailActsOnTheOrderAPushShows() throws Exception {
        GrabJobsTest.user();
        // The two orders differ only in their day (today and tomorrow), so the train date on the
        // detail tells which order it holds.
        String first = order("G101", SeatType.SWZ, 0), pushed = order("G101", SeatType.SWZ, 1);
        ActivityController<TicketsDetailActivity> c = detail(first);
        app().sendBroadcast(push(pushed));
        String tomorrow = LocalDate.now().plusDays(1).toString();
        waitFor("the pushed order", () -> text(detailPart(c.get(), 0), R.id.ticket_train_date).startsWith(tomorrow));
        assertEquals("已取消抢票", toastAfter(c.get().findViewById(R.id.cancel_ticket)));
        // Status 4 on the pushed order and 1 on the first one show that cancelling acted on the
        // order now on screen, not on the one the detail was opened with.
        assertEquals(4, grabServer("getOrderDetail", pushed).getJSONObject("data").getInt("status"));
        assertEquals(1, grabServer("getOrderDetail", first).getJSONObject("data").getInt("status"));
        c.destroy();
    }

    /**
     * A notification's click opens TicketsDetail4PushActivity on its order (and MessageRouter reloads the list); that
     * screen acts on that order; its back goes home.
     */
    @Test
    public void notificationClickOpensTheOrder() throws Exception {
        GrabJobsTest.user();
        String id = order("G101", SeatType.SWZ, 0);
        ActivityController<TicketActivity> lc = open(TicketActivity.class, new Intent(app(), TicketActivity.class));
        ListView orders = lc.get().findViewById(R.id.listView);
        // msg_type notification makes the receiver post a notification instead of handling the
        // push silently; the activity extra names the screen its click should open.
        app().sendBroadcast(push(id).putExtra("msg_type", "notification").putExtra("activity", TicketsDetail4PushActivity.class.getName()));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waiting until no requests are running lets the list's own reload finish before
        // removeOrder; otherwise that reload could already show the cancellation.
        waitFor("the notification, and the list's reload", () -> !shadowOf(nm).getAllNotifications().isEmpty()
                && orders.getAdapter().getCount() == 3 && !requestsRunning());
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // The newest notification's content intent is the one the push produced; its saved intent
        // is what a tap would start.
        Intent click = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
        grabServer("removeOrder", id);

        ActivityController<TicketsDetail4PushActivity> c = open(TicketsDetail4PushActivity.class, click);
        TicketsDetail4PushActivity d = c.get();
        waitFor("the order, and the list", () -> shows(d, R.id.operate_layout)
                && text(orders.getAdapter().getView(1, null, orders), R.id.ticket_status).equals("已取消，重新抢票"));
        assertEquals("G101(共1趟车次)", text(detailPart(d, 0), R.id.ticket_train_number));
        d.findViewById(R.id.resumit_ticket).performClick();
        // Pressing 重新抢票 on the cancelled order starts a new grab, and the detail switches to its
        // cancel layout.
        waitFor("a new grab of it", () -> shows(d, R.id.canel_buy_layout));

        d.findViewById(R.id.action_back).performClick();
        Intent home = shadowOf(d).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP together with finishing means back returns to an existing MainActivity instead
        // of stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && d.isFinishing());
        c.destroy();
        lc.destroy();
    }

    /** Mend: TicketsDetail4PushActivity on a lost connection closes its dialogs (GrabJobsTest.lostConnection). */
    @Test
    public void detailOnALostConnection() throws Exception {
        GrabJobsTest.user();
        GrabJobsTest.lostConnection(TicketsDetail4PushActivity.class, order("G101", SeatType.SWZ, 1));
    }

    @After
    public void reconnect() throws Exception {
        GrabJobsTest.answer(null, null);
    }
}
