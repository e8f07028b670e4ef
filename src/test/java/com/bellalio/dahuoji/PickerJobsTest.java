/*
 * Drives the station, school and student-station pickers under Robolectric, opening each activity
 * through a set-up controller that is kept so the after-hook can close them newest first. Each
 * station test starts with no cached station list, then starts DataSync while the picker is open
 * and polls with waitFor until the rows arrive. The helpers read any picker's ListView through its
 * adapter, type into a search field, tap a row by its name and read the SortModel handed back in
 * the result intent. The school and student tests register on the default EventBus and record the
 * type of each PassengerEditActivity.MyEvent posted.
 */
package com.bellalio.dahuoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.dahuoji.entity.SortSchoolModel;
import com.bellalio.utils.DataSync;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.LocationProvider;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.Utils;
import com.bellalio.view.SideBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The station picker, and the school and student-station pickers of the passenger page. */
public class PickerJobsTest extends JobTest {
    /**
     * Every controller opened by open, in the order they were opened; closeScreens walks this list
     * backwards so that later screens close before the screens that started them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Types of the MyEvent instances received by onPassengerEvent, in arrival order; each
     * passenger test expects exactly one entry.
     */
    private final List<Integer> events = new ArrayList<>();
    /**
     * Created on the first stationPicker call and reused after that, so every pick clicks the same
     * destination button and all picks within a test share one recent-station history.
     */
    private MainActivity main;

    /** The city the device's geocoder names for any place. */
    @Implements(Geocoder.class)
    public static class BeijingGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.CHINA);
            a.setLocality("北京市");
            return Collections.singletonList(a);
        }
    }

    @After
    public void closeScreens() {
        // Removes this instance from the process-wide default bus, so no later test's events reach
        // a finished test.
        EventBus.getDefault().unregister(this);
        // Closes in reverse order, so a picker closes before the MainActivity that started it.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).close();
    }

    /**
     * Receives events only while the test is registered, which only the school and student tests
     * do.
     */
    @Subscriber
    void onPassengerEvent(PassengerEditActivity.MyEvent e) {
        events.add(e.type);
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and accept clicks before the test touches them.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** As at a start before DataSync has brought the station list: none cached, none of this version. */
    static void noStationListYet() {
        // Waits until start-up has written the list under getStationUrl; deleting before that
        // write lands would leave a cached list behind.
        waitFor("the list cached at start", () -> !Utils.ReadTxtFile(app(), HuoCheApplication.getStationUrl).isEmpty());
        Utils.deleteFile(app(), HuoCheApplication.getStationUrl);
        // Later lookups that use getStationUrl as the file name now miss the deleted file, so the
        // picker opens with no stations until DataSync brings them.
        HuoCheApplication.getStationUrl = "https://api.train.example/source/stationName?v=";
    }

    /** The picker as the search form opens it for the destination. */
    SelectCityActivity stationPicker() {
        if (main == null) main = open(MainActivity.class, new Intent(app(), MainActivity.class));
        main.findViewById(R.id.bt_destination_main).performClick();
        // getNextStartedActivity pops the intent that the click recorded; the picker is built from
        // that same intent, so its title and other extras come from MainActivity.
        return open(SelectCityActivity.class, shadowOf(main).getNextStartedActivity());
    }

    static ListView list(Activity a) {
        // All three pickers use this list id, so every helper below works on any of them.
        return a.findViewById(R.id.country_lvcountry);
    }

    static List<String> names(Activity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
            Object row = list(a).getAdapter().getItem(i);
            // Station rows are SortModel; any other row is cast to SortSchoolModel, so a third row
            // type would throw ClassCastException here.
            out.add(row instanceof SortModel ? ((SortModel) row).getName() : ((SortSchoolModel) row).getChineseName());
        }
        return out;
    }

    static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
        // The condition holds at once; the call serves only to let the filtering that setText
        // triggers settle before the list is read.
        waitFor("list for " + text, () -> true);
    }

    static void tap(Activity a, String name) {
        ListView l = list(a);
        // indexOf returns the first match, so where names repeat (two 上海 rows) the upper row is
        // tapped.
        int i = names(a).indexOf(name);
        assertTrue(name + " not in " + names(a), i >= 0);
        // The row view is built fresh from the adapter, and the position and id passed are both
        // the row index.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
    }

    static SortModel picked(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Only read once the picker has finished with RESULT_OK; the station travels as a
        // Serializable SortModel under KEY_STATION.
        return (SortModel) shadowOf(a).getResultIntent().getSerializableExtra(SelectCityActivity.KEY_STATION);
    }

    @Test
    public void stationPickerFiltersStationsThatArriveWhileOpenReturnsOneAndKeepsFiveRecent() {
        // a start with no station list yet: the picker is open when DataSync brings it
        noStationListYet();
        SelectCityActivity picker = stationPicker();
        assertEquals("选择目的地", ((TextView) picker.findViewById(R.id.tv_title_city)).getText().toString());
        type(picker, R.id.searchStationEditText, "sh");
        // Before DataSync has run, any query yields only the single placeholder row.
        assertEquals(List.of("没有搜索到相应站点"), names(picker));
        // Started only after the search is typed, so the assertion that follows shows the open
        // list refiltering by itself when the data lands.
        new DataSync(app()).start();
        waitFor("stations to arrive", () -> names(picker).contains("上海虹桥"));

        // by pinyin (grouped under its letter), by name, by initials; none
        assertEquals(List.of("上海", "上海", "上海南", "上海虹桥", "上海西", "石家庄", "深圳", "深圳", "深圳北"), names(picker));
        // Rows matched by pinyin are grouped under their initial, so the first row's sort letter
        // is S.
        assertEquals("S", ((SortModel) list(picker).getAdapter().getItem(0)).getSortLetters());
        type(picker, R.id.searchStationEditText, "济南");
        assertEquals(List.of("济南", "济南", "济南西"), names(picker));
        type(picker, R.id.searchStationEditText, "SHHQ");
        assertEquals(List.of("上海虹桥"), names(picker));
        type(picker, R.id.searchStationEditText, "xyz");
        // Tapping the placeholder must leave the picker open.
        tap(picker, "没有搜索到相应站点");
        assertFalse(picker.isFinishing());

        type(picker, R.id.searchStationEditText, "sh");
        tap(picker, "上海");
        SortModel city = picked(picker);
        // The first 上海 row carries code SHH and relation set.
        assertEquals("SHH", city.getCode());
        assertTrue(city.isRelation());

        // six more picks: the five latest stay, newest first, above 清除历史
        for (String q : new String[] {"bjn", "tj", "jn", "nj", "hz", "gz"}) {
            SelectCityActivity p = stationPicker();
            type(p, R.id.searchStationEditText, q);
            waitFor("stations", () -> !names(p).contains("没有搜索到相应站点"));
            tap(p, names(p).get(names(p).size() - 1));
            picked(p);
        }
        SelectCityActivity recent = stationPicker();
        // Seven picks in all (上海 plus six) leave only the last five: bjn and 上海 have dropped out,
        // and the clear-history row sits below the rest.
        assertEquals(List.of("广州南", "杭州东", "南京南", "济南西", "天津西", "清除历史"), names(recent));
        type(recent, R.id.searchStationEditText, "bj");
        waitFor("stations", () -> !names(recent).contains("没有搜索到相应站点"));
        // A snapshot of the search results taken while history exists, compared after clearing to
        // show that clearing history leaves search untouched.
        List<String> bj = names(recent);
        type(recent, R.id.searchStationEditText, "");
        // With the field empty the list shows history; tapping the clear row empties it without
        // closing the picker.
        tap(recent, "清除历史");
        assertEquals(List.of(), names(recent));
        assertFalse(recent.isFinishing());
        type(recent, R.id.searchStationEditText, "bj");
        assertEquals(bj, names(recent));
    }

    @Test
    @Config(shadows = BeijingGeocoder.class)
    public void locationRowOpensGpsSettingsThenOffersTheStationsOfTheCity() throws Exception {
        // the location singleton outlives the application of an earlier test (one per test here, one per process on a device)
        Field single = LocationProvider.class.getDeclaredField("INSTANCE");
        single.setAccessible(true);
        single.set(null, null);
        // no station list yet when the first fix comes
        noStationListYet();
        LocationManager lm = app().getSystemService(LocationManager.class);
        // With GPS off, the location row offers to open the settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SelectCityActivity picker = stationPicker();
        TextView row = picker.findViewById(R.id.tv_location);
        assertEquals("(GPS未开启，点击我开启)", row.getText().toString());

        picker.findViewById(R.id.ll_location).performClick();
        // The tap starts the location-source settings for a result.
        ShadowActivity.IntentForResult settings = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // GPS is turned on and a fix is posted before the result comes back; the geocoder shadow
        // ignores these coordinates.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // Returning from the settings restarts locating even with RESULT_CANCELED, and the row
        // shows 正在定位 at once.
        shadowOf(picker).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("正在定位", row.getText().toString());
        waitFor("location", () -> row.getText().toString().startsWith("北京"));
        assertEquals("北京市(GPS定位)", row.getText().toString());
        picker.findViewById(R.id.ll_location).performClick(); // no station of that city yet: the tap picks nothing
        assertFalse(picker.isFinishing());

        new DataSync(app()).start();
        type(picker, R.id.searchStationEditText, "bj");
        waitFor("stations", () -> !names(picker).contains("没有搜索到相应站点"));
        // A second return from the settings, now with stations loaded, repeats the lookup so the
        // row can name the city's stations.
        shadowOf(picker).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        waitFor("location", () -> row.getText().toString().startsWith("北京("));
        // The row joins every station under 北京 after 包含:.
        assertEquals("北京(包含:北京、北京北、北京南、北京西)", row.getText().toString());
        picker.findViewById(R.id.ll_location).performClick();
        SortModel city = picked(picker);
        // The city row hands back code BJP with relation set, like the 上海 pick.
        assertEquals("BJP", city.getCode());
        assertTrue(city.isRelation());
    }

    @Test
    public void schoolPickerListsTheCachedSchoolsFiltersAndSavesTheChoice() {
        EventBus.getDefault().register(this);
        // Waits for the school list that start-up caches under getSchoolUrl.
        waitFor("school list", () -> Utils.isFileExist(app(), HuoCheApplication.getSchoolUrl));
        SchoolSelectActivity schools = open(SchoolSelectActivity.class, new Intent(app(), SchoolSelectActivity.class));
        assertTrue(names(schools).size() > 30);
        assertEquals("北京大学", names(schools).get(0));
        SideBar bar = schools.findViewById(R.id.sidrbar);
        // The test splits the bar into 27 equal bands for A–Z and #; Q is index 16, so y is the
        // middle of band 16, e.g. 165 for a bar 270 high.
        float y = bar.getHeight() * ("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf('Q') + 0.5f) / 27;
        // A single ACTION_DOWN at x 5 is enough to make the list jump.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        waitFor("jump", () -> true);
        // The list jumps to the first 清华大学 row.
        assertEquals(names(schools).indexOf("清华大学"), list(schools).getSelectedItemPosition());

        type(schools, R.id.et_school, "qh");
        assertEquals(List.of("清华大学"), names(schools));
        tap(schools, "清华大学");
        assertTrue(schools.isFinishing());
        // The choice is stored in the APP_DATA preferences under schoolInfo and read back here as
        // a HashMap.
        HashMap<?, ?> school = new SharedPreferencesUtils(app(), "APP_DATA").getObject("schoolInfo", HashMap.class);
        assertEquals("清华大学", school.get("chineseName"));
        // The school choice posts exactly one event, of type 1.
        assertEquals(List.of(1), events);
    }

    @Test
    public void studentStationPairFillsDepartureThenArrivalAndSavesBoth() {
        EventBus.getDefault().register(this);
        waitFor("city list", () -> Utils.isFileExist(app(), HuoCheApplication.getCity2Url));
        SelectCity2Activity cities = open(SelectCity2Activity.class, new Intent(app(), SelectCity2Activity.class));
        EditText from = cities.findViewById(R.id.et_chufachengshi), to = cities.findViewById(R.id.et_daodachengshi);
        // Which field has focus decides which field a tapped row fills.
        from.requestFocus();
        type(cities, R.id.et_chufachengshi, "wh");
        assertEquals(List.of("武汉"), names(cities));
        // a departure typed but not picked: the arrival row leaves the page open and the departure asks for its row
        to.requestFocus();
        type(cities, R.id.et_daodachengshi, "上");
        // With the departure typed but not picked, this tap leaves the page open and moves focus
        // back to the departure field.
        tap(cities, "上海");
        assertFalse(cities.isFinishing());
        assertTrue(from.hasFocus());
        // Picking the departure fills it and moves focus on to the arrival.
        tap(cities, "武汉");
        assertEquals("武汉", from.getText().toString());
        assertTrue(to.hasFocus());
        type(cities, R.id.et_daodachengshi, "上");
        tap(cities, "上海");
        // Only when both cities are picked does the page finish.
        assertTrue(cities.isFinishing());
        // Both ends are saved under city2Info, as chufadi and mudidi maps that carry
        // stationTelecode.
        HashMap<?, ?> pair = new SharedPreferencesUtils(app(), "APP_DATA").getObject("city2Info", HashMap.class);
        assertEquals("WHN", ((HashMap<?, ?>) pair.get("chufadi")).get("stationTelecode"));
        assertEquals("SHH", ((HashMap<?, ?>) pair.get("mudidi")).get("stationTelecode"));
        // The pair posts exactly one event, of type 2.
        assertEquals(List.of(2), events);
    }
}
