/*
 * Robolectric tests that drive the app's start path: the application caching its lists and
 * registering push and crash reporting, the splash screen asking a local HTTP server and retrying,
 * the tab host switching its four tabs, and the train search form with its station picker,
 * calendar, history, sign-in and H5 bundle download. Every screen opened through open is kept in
 * screens so close can tear it down after each test. Tests that repoint the static leftTicketInit
 * URL get it back from the copy taken when the test instance is built. Seeded preferences must be
 * written before the form is built, because it reads them on creation.
 */
package com.bellalio.dahuoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellalio.base.BellalioTravelActivity;
import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.localserver.RailData;
import com.bellalio.travel.activity.TravelHomeActivity;
import com.bellalio.utils.DataSync;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.TimeFormat;
import com.bellalio.utils.Utils;
import com.squareup.timessquare.CalendarCellView;
import com.sun.net.httpserver.HttpServer;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.android.tpush.XGPushConfig;
import com.zzwx.utils.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/** The start's jobs: the application, the splash, the tab host and the train search form. */
@Config(shadows = {AppStart.TabHostAsAndroid.class, AppStart.TabSpecAsAndroid.class,
        AppStart.TabActivityAsAndroid.class, AppStart.NoSdkSandbox.class})
public class StartJobsTest extends JobTest {
    // Holds every controller open creates, so close can wind each activity down; without it,
    // screens from one test would stay alive into the next.
    private final List<ActivityController<?>> screens = new ArrayList<>();
    // Taken when the test instance is created, before any test body runs, so close can put back
    // the static URL the splash tests overwrite.
    private final String leftTicketInit = HuoCheApplication.URL.leftTicketInit;

    @After
    public void close() {
        HuoCheApplication.URL.leftTicketInit = leftTicketInit;
        // Winds each controller back through pause, stop and destroy, the reverse of what setup
        // drove it through.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start, resume and makes it visible, so its
        // views are laid out when the test reads them.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** The class of the screen that the activity started last. */
    private static String started(Activity a) {
        // The shadow hands out each started intent once, so a second call reads the next one
        // started; it throws if nothing was started since the last read.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }


    private static SharedPreferencesUtils sp() {
        // A fresh wrapper over the same APP_DATA store each call, so reads see whatever the
        // activity has written since.
        return new SharedPreferencesUtils(app(), "APP_DATA");
    }

    /** The start as the README runs it (surefire's suite takes only *Test classes). */
    @Test
    public void startReachesTheTabHostWithTheTrainSearch() throws Exception {
        new AppStart().start();
    }

    @Test
    public void applicationStartCachesListsRegistersPushAndCrashReport() throws Exception {
        String stationUrl = "https://api.train.example/source/stationName?v=" + RailData.stationsVersion();
        // Polls until the station URL field points at the current version and all three cached
        // files hold a known entry; the cache is written off the main thread, so a single check
        // could run too early.
        waitFor("the lists cached", () -> stationUrl.equals(HuoCheApplication.getStationUrl)
                && Utils.ReadTxtFile(app(), stationUrl).contains("\"name\":\"北京南\"")
                && Utils.ReadTxtFile(app(), HuoCheApplication.getSchoolUrl).contains("清华大学")
                && Utils.ReadTxtFile(app(), HuoCheApplication.getCity2Url).contains("\"chineseName\":\"上海\""));
        assertEquals(RailData.stationsVersion(), new SharedPreferencesUtils(app(), "APP_STATION_URL").getObject("version"));
        assertEquals("file:///android_asset", HuoCheApplication.h5Url);
        // Stays null if no broadcast carries feedback_type register, and then the token assertion
        // fails with a NullPointerException; the last matching broadcast wins.
        Intent register = null;
        for (Intent i : shadowOf((Application) app()).getBroadcastIntents()) {
            if ("register".equals(i.getStringExtra("feedback_type"))) register = i;
        }
        assertEquals(XGPushConfig.getToken(app()), register.getStringExtra("token"));
        assertEquals(app(), CrashReport.getContext());

        // a station sync that gets no answer is tried again three times, and then no more
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.incrementAndGet();
            // Closing the exchange without sending headers drops the connection, so the sync sees
            // a failure rather than an empty answer.
            ex.close(); // no answer
        });
        server.start();
        // Pointing the static station URL at the local server makes the next DataSync ask it
        // instead of the real service.
        HuoCheApplication.getStationUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/source/stationName?v=";
        new DataSync(app()).start();
        // Four asks are the first try plus three retries.
        waitFor("the retries", () -> asked.get() >= 4);
        // Waits a second longer so any retry past the limit would arrive before the count is
        // checked.
        Thread.sleep(1000);
        server.stop(0);
        // The ceiling of 8 allows each of the four syncs to be sent twice by the HTTP client's own
        // retry on a dropped connection.
        assertTrue(asked + " asks", asked.get() <= 8); // OkHttp may itself try a dropped connection twice
    }

    @Test
    public void splashWithoutAnAnswerToastsAndGoesHome() throws Exception {
        // Port 9 on the loopback address normally has no listener, so the connection is refused at
        // once instead of timing out.
        HuoCheApplication.URL.leftTicketInit = "http://127.0.0.1:9/otn/leftTicket/init"; // nothing listens there
        // Built from the launcher intent, so the splash starts the way a tap on the app icon
        // starts it.
        Activity splash = open(SplashActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        waitFor("the splash to move on", splash::isFinishing);
        assertEquals("您当前没有链接网络！", ShadowToast.getTextOfLatestToast());
        assertEquals(BellalioTravelActivity.class.getName(), started(splash));
    }

    /** An empty answer is asked again, five times at most; then a dialog offers 重试 and 退出. */
    @Test
    public void splashRetriesAnEmptyAnswer() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Answers by count: asks 1 and 2 are empty and ask 3 gets a body, so the first splash
            // stops at 3; asks 4 through 9 are empty, which is the second splash's first ask plus
            // five retries, and that exhausts it.
            int n = asked.incrementAndGet(); // empty for the first splash's two asks, then for all the second one's
            byte[] body = n < 3 || n > 3 && n < 10 ? new byte[0] : "<html/>".getBytes();
            // A length of -1 tells the server there is no body at all, whereas 0 would start a
            // chunked response.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The finally block stops the server even when an assertion fails, so its thread and port
        // never outlive the test.
        try {
            HuoCheApplication.URL.leftTicketInit = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Activity splash = open(SplashActivity.class, new Intent(app(), SplashActivity.class));
            waitFor("the splash to move on", splash::isFinishing);
            assertEquals(3, asked.get());
            assertEquals(BellalioTravelActivity.class.getName(), started(splash));
            Activity again = open(SplashActivity.class, new Intent(app(), SplashActivity.class));
            waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(9, asked.get());
            assertEquals("无法连接到购票服务器！",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // The error dialog holds the splash open instead of moving on to the tab host.
            assertFalse(again.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tabHostShowsEachTabWithItsIconPressed() {
        BellalioTravelActivity home = open(BellalioTravelActivity.class, new Intent(app(), BellalioTravelActivity.class));
        int[] tabs = {R.id.tab1_layout, R.id.tab2_layout, R.id.tab3_layout, R.id.tab4_layout};
        int[] icons = {R.id.tab1_img, R.id.tab2_img, R.id.tab3_img, R.id.tab4_img};
        int[] pressed = {R.drawable.tab_train_pressed, R.drawable.tab_travel_pressed, R.drawable.tab_trip_pressed,
                R.drawable.tab_mine_pressed};
        Class<?>[] shows = {MainActivity.class, TravelHomeActivity.class, TicketMonitorActivity.class,
                PersonalCenter.class};
        // Clicks tabs 1, 2 and 3 before going back to 0, so each check follows a switch from
        // another tab, and returning to the first tab shows the pressed icon moves back.
        for (int t : new int[]{1, 2, 3, 0}) {
            home.findViewById(tabs[t]).performClick();
            Activity shown = home.getLocalActivityManager().getCurrentActivity();
            assertEquals(shows[t], shown.getClass());
            assertTrue(shown.getWindow().getDecorView().isShown());
            for (int i = 0; i < 4; i++) {
                // Reads which drawable resource the icon was inflated from, which tells pressed
                // and normal icons apart.
                int id = shadowOf(((ImageView) home.findViewById(icons[i])).getDrawable()).getCreatedFromResId();
                // Only the clicked tab's icon may use its pressed drawable; every other icon must
                // not.
                assertEquals(i == t, id == pressed[i]);
            }
        }
        // A single back press only toasts a warning and does not close the tab host.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }

    // ---- the train search form (MainActivity, the first tab; built with the intent the tab host sends) ----

    private MainActivity main() {
        return open(MainActivity.class, new Intent(app(), MainActivity.class));
    }

    private static SortModel station(String name, String code) {
        // Puts the name in the first and fifth arguments and the code in the fourth, with empty
        // strings and an empty list for the rest.
        return new SortModel(name, "", "", code, name, new ArrayList<>(), "");
    }

    private static HashMap<String, SortModel> pair(String from, String to) {
        // Uses the two keys the form's history entries are stored under; the codes are left empty
        // because only the names are compared.
        HashMap<String, SortModel> h = new HashMap<>();
        h.put("dataDeparture", station(from, ""));
        h.put("dataDestination", station(to, ""));
        return h;
    }

    /** The screen that the form opened for a result, with its request code checked. */
    private Intent sent(Activity from, int request) {
        // Takes the next started-for-result intent off the shadow's queue and fails at once if its
        // request code is not the expected one.
        ShadowActivity.IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(request, sent.requestCode);
        return sent.intent;
    }

    /** Opens the station picker from the view, types the name there, taps the first row and hands the result back. */
    private void pick(MainActivity main, int view, int request, String name) {
        main.findViewById(view).performClick();
        Intent intent = sent(main, request);
        // Only the destination request may carry isFromDestination set to true; the departure
        // request must lack it or carry false.
        assertEquals(request == MainActivity.REQUEST_CITY_DEST, intent.getBooleanExtra("isFromDestination", false));
        // The picker reads its list from the cached station file, so the test waits until that
        // file ends with a closing brace, which means it has been written out completely.
        waitFor("the station list", () -> Utils.ReadTxtFile(app(), HuoCheApplication.getStationUrl).endsWith("}"));
        // The picker is built from the very intent the form sent, so it sees the same extras.
        SelectCityActivity select = open(SelectCityActivity.class, intent);
        ((TextView) select.findViewById(R.id.searchStationEditText)).setText(name);
        ListView list = select.findViewById(R.id.country_lvcountry);
        // The search filters the list after the text changes, so the test polls until the first
        // row is exactly the typed name.
        waitFor(name + " listed", () -> list.getCount() > 0
                && name.equals(((SortModel) list.getItemAtPosition(0)).getName()));
        list.performItemClick(null, 0, 0);
        assertTrue(select.isFinishing());
        // Feeds the picker's result back to the form as if the picker had returned normally.
        shadowOf(main).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    @Test
    public void stationsComeFromThePickerAndOneStationOnBothEndsIsRefused() {
        MainActivity main = main();
        assertEquals("北京", text(main, R.id.bt_departure_main));
        pick(main, R.id.departure_layout, MainActivity.REQUEST_CITY_DEPT, "天津南");
        assertEquals("天津南", text(main, R.id.bt_departure_main));
        // Picking the departure station again as the destination is refused with a toast, and the
        // destination keeps its default.
        pick(main, R.id.destination_layout, MainActivity.REQUEST_CITY_DEST, "天津南");
        assertEquals("您还是选择走路吧!", ShadowToast.getTextOfLatestToast());
        assertEquals("上海", text(main, R.id.bt_destination_main));
    }

    @Test
    public void swapExchangesTheStations() {
        MainActivity main = main();
        main.findViewById(R.id.ib_jiaohuan_main).performClick();
        // Runs a second of main-looper time so the swap's animation can finish before the labels
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("上海", text(main, R.id.bt_departure_main));
        assertEquals("北京", text(main, R.id.bt_destination_main));
    }

    @Test
    public void dateComesFromTheCalendarAndHolidaysFromTheServer() {
        MainActivity main = main();
        // The holiday line is filled from a server answer, so the test waits until it is no longer
        // empty.
        waitFor("the holidays", () -> text(main, R.id.tv_holidays).length() > 0);
        String holidays = text(main, R.id.tv_holidays);
        // Accepts either the countdown form or the it-is-today form of the holiday line.
        assertTrue(holidays, holidays.matches("距.+还有\\d+天，.+|今天是.+"));
        main.findViewById(R.id.ll_calendar).performClick();
        Intent intent = sent(main, MainActivity.REQUEST_CALENDAR);
        CalendarActivity calendar = open(CalendarActivity.class, intent);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        String want = TimeFormat.yearMonthDay.format(day.getTime());
        // Walks the calendar's views for an enabled cell whose tag's getDate falls on tomorrow;
        // reflection reads the date because the tag's type is not used here.
        View cell = find(calendar.getWindow().getDecorView(), v -> v instanceof CalendarCellView && v.isEnabled()
                && want.equals(TimeFormat.yearMonthDay.format((Date) ReflectionHelpers.callInstanceMethod(v.getTag(), "getDate"))));
        cell.performClick();
        shadowOf(main).receiveResult(intent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
        assertEquals(TimeFormat.monthDayChinese.format(day.getTime()), text(main, R.id.tv_date_main));
        // Picking the day after today labels the weekday slot with the word for tomorrow.
        assertEquals("明天", text(main, R.id.tv_dayofmonth_main));
    }

    // Depth-first search that checks a view before its children and returns the first match; it
    // returns null when nothing matches, so a caller that clicks the result fails at once.
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /** Search keeps the form and the history (newest first, five at most, no pair twice) and opens the train list. */
    @Test
    public void searchSavesFormAndHistoryAndOpensTheTrainList() {
        List<HashMap<String, SortModel>> history = new ArrayList<>();
        // Five pairs from the same departure fill the history to its limit, so the next search
        // must drop one.
        for (String to : new String[]{"上海", "天津", "南京", "杭州", "广州"}) history.add(pair("北京", to));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        sp().setObject("dataDeparture", station("北京南", "VNP"));
        sp().setObject("dataDestination", station("上海虹桥", "AOH"));
        sp().setObject("dataDate", day.getTime());
        // Seeded before main() runs, because the form loads these values when it is created.
        sp().setObject("trainCityHistorys", history);
        MainActivity main = main();
        assertEquals("北京南", text(main, R.id.bt_departure_main));
        assertEquals(5, ((ListView) main.findViewById(R.id.history_listview)).getCount());

        main.findViewById(R.id.iv_sousuoquan_main).performClick();
        Intent list = sent(main, MainActivity.REQUEST_TRAIN_LIST);
        assertEquals(TrainListActivity.class.getName(), list.getComponent().getClassName());
        HashMap<String, String> info = sp().getObject("searchInfo");
        assertEquals(info, list.getSerializableExtra("searchCondition"));
        assertEquals("VNP", info.get("DepartureCity"));
        assertEquals("AOH", info.get("DestinationCity"));
        assertEquals(TimeFormat.yearMonthDay.format(day.getTime()), info.get("TrainDate"));
        assertEquals("北京南", ((SortModel) sp().getObject("dataDeparture")).getName());
        assertEquals("上海虹桥", ((SortModel) sp().getObject("dataDestination")).getName());
        assertEquals(day.getTime(), sp().getObject("dataDate"));
        // The new pair goes first and the oldest, the fifth pair seeded, is dropped, so there are
        // still five entries.
        assertEquals("北京南上海虹桥 北京上海 北京天津 北京南京 北京杭州", saved());

        ((ListView) main.findViewById(R.id.history_listview)).performItemClick(null, 2, 2); // a row fills the form
        assertEquals("北京", text(main, R.id.bt_departure_main));
        assertEquals("天津", text(main, R.id.bt_destination_main));
        main.findViewById(R.id.iv_sousuoquan_main).performClick();
        // Searching a pair already in the history moves it to the front instead of adding it
        // twice, and the other entries keep their order.
        assertEquals("北京天津 北京南上海虹桥 北京上海 北京南京 北京杭州", saved());
    }

    // Joins each saved pair as departure name followed by destination name, separated by single
    // spaces; an empty history gives an empty string.
    private static String saved() {
        List<HashMap<String, SortModel>> saved = sp().getObject("trainCityHistorys");
        StringBuilder b = new StringBuilder();
        for (HashMap<String, SortModel> h : saved) {
            b.append(b.length() > 0 ? " " : "").append(h.get("dataDeparture").getName())
                    .append(h.get("dataDestination").getName());
        }
        return b.toString();
    }

    @Test
    @Config(qualifiers = "h720dp") // both rows on the screen
    public void historyRowsSwipeMenuDeletesIt() {
        List<HashMap<String, SortModel>> history = new ArrayList<>();
        history.add(pair("北京", "上海"));
        history.add(pair("北京", "天津"));
        sp().setObject("dataDeparture", station("北京", "BJP"));
        sp().setObject("dataDestination", station("上海", "SHH"));
        sp().setObject("dataDate", new Date());
        sp().setObject("trainCityHistorys", history);
        MainActivity main = main();
        ListView rows = main.findViewById(R.id.history_listview);
        // Each pass deletes the bottom row: the first pass leaves only the first pair, the second
        // leaves nothing.
        for (String left : new String[]{"北京上海", ""}) {
            // Using the row count as a child index works only because every row is laid out from
            // position 0.
            find(rows.getChildAt(rows.getCount() - 1),
                    v -> v instanceof TextView && "删除".equals(((TextView) v).getText().toString())).performClick();
            // Lets the delete run its 300 ms of main-looper work before the store is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(left, saved());
        }
        // Once the last row is gone, the whole history section is hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rl_searchhitory).getVisibility());
    }

    /** 抢票 asks for the app's sign-in first, then opens the grab orders; 我的 opens PersonalCenter. */
    @Test
    public void ticketMonitorNeedsSignInAndUserCenterOpens() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.ib_ticket_monitor).performClick();
        // Without a signed-in user, the grab-ticket button first opens the app's registration
        // screen for a result.
        Intent register = sent(main, MainActivity.REQUEST_ACCOUNT_LOGIN);
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        signInApp("13800001201");
        // An OK result with no data is enough; the form then goes on to the grab orders.
        shadowOf(main).receiveResult(register, Activity.RESULT_OK, null);
        assertEquals(TicketActivity.class.getName(), started(main));
        main.findViewById(R.id.ib_ticket_monitor).performClick();
        // Once signed in, the same button opens the grab orders directly.
        assertEquals(TicketActivity.class.getName(), started(main));
        main.findViewById(R.id.ib_usercenter_main).performClick();
        assertEquals(PersonalCenter.class.getName(), started(main));
    }

    /** The H5 bundle: source/update names the version; a new one comes from getzip, unzipped into the data folder; one that failed comes at the next start. */
    @Test
    public void newH5BundleIsUnzippedIntoTheDataFolder() throws Exception {
        File index = new File(Utility.getApplicationDataDirectory(app()), "assets/index.html");
        // A directory made at the zip's own path means the downloaded zip cannot be saved there.
        File blocked = new File(Utility.getApplicationDataDirectory(app()), "h5.zip/x"); // the zip cannot be saved
        String bundled = Utility.getFromAssets(app(), "index.html");
        assertTrue(blocked.mkdirs());
        main();
        // Waits until the download's progress dialog has been shown and then closed, which marks
        // the failed attempt.
        waitFor("the download to fail", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        // After a failed download no bundle version is recorded, so the next start tries again.
        assertEquals(null, sp().getObject("main", String.class));
        // Deletes the file and then its parent directory, clearing the way for the zip.
        assertTrue(blocked.delete() && blocked.getParentFile().delete());
        main();
        // The unzipped index page must match the one bundled in the app's assets.
        waitFor("the bundle unzipped", () -> index.exists() && bundled.equals(read(index)));
        // The recorded version must be the main field of the update answer.
        String version = new JSONObject(call12306("https://app.example/source/update", null)).getString("main");
        assertEquals(version, sp().getObject("main"));
    }

    private static String read(File f) {
        try {
            // Returns null on a read error, so the polling comparison stays false and waitFor
            // keeps trying.
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
