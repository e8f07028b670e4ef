/*
 * Base class for the Robolectric job tests. It starts the local replacement servers once per class
 * and waits for network calls by driving the main looper. It also provides helpers that play the
 * page's part on the JS bridge, sign sessions in and read views. Every wait is a polling loop:
 * idle the main looper, check the condition, then sleep, so answers delivered through main-thread
 * work are seen. Threads named with the OkHttp prefix are the only sign of requests in flight,
 * both before a class's first test and after each test. The callback counter is shared by all
 * tests, so each send gets an id that was never used before.
 */
package com.bellalio.dahuoji;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bellalio.dahuoji.entity.User;
import com.bellalio.localserver.AppServers;
import com.bellalio.localserver.LocalServers;
import com.bellalio.utils.HuoCheApplication.URL;
import com.bellalio.utils.http.Request12306Client;
import com.brivadex.web.OGWebViewClient;
import com.loopj.android.http.AsynHttpResponse;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Base of the jobs' tests: the replacement servers on this machine, the app as Robolectric starts it from the
 * manifest, and the page's side of the JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * Source of the callback ids used by send. It is static, so ids never repeat within the JVM,
     * and an answer left over from an earlier command can't match the current one.
     */
    private static final AtomicInteger CALLBACKS = new AtomicInteger();

    /** Also lets the requests of an earlier class's apps (their lists' sync) end before this class's first app starts. */
    @BeforeClass
    public static void servers() throws InterruptedException {
        // The servers must be running before any helper below reaches them. The loop then polls up
        // to 500 times at 20 ms, about 10 s, and returns without failing if requests are still
        // running.
        LocalServers.ensureStarted();
        for (int i = 0; i < 500 && requestsRunning(); i++) Thread.sleep(20);
    }

    static boolean requestsRunning() {
        // A request counts as running while any live thread's name starts with the OkHttp prefix.
        // Only threads of this JVM are seen.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"));
    }

    /** Lets the requests that the test's screens started finish and deliver, so that none lands in the next test. */
    @After
    public void settle() throws InterruptedException {
        // Stops only after three rounds in a row with no OkHttp thread, so a request started by a
        // delivery in one round is still waited for. One busy round resets quiet to 0. It gives up
        // silently after 500 rounds of 20 ms, about 10 s.
        for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
            // Idling first runs callbacks already posted to the main thread, which may start
            // further requests that the check just after sees.
            shadowOf(Looper.getMainLooper()).idle();
            quiet = requestsRunning() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        // The deadline is taken once. The condition is checked before the time on each pass, so a
        // result that arrives just before the deadline still passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Fails through the assertion instead of returning, so callers never check a result.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption is rethrown as an AssertionError because this method declares no
                // checked exception.
                throw new AssertionError(e);
            }
        }
    }

    /** The bridge object that the screen's page talks to (window.OGNative). */
    public static OGWebViewClient page(WebView view) {
        return (OGWebViewClient) shadowOf(view).getJavascriptInterface(OGWebViewClient.NATIVE_NAME);
    }

    /** Sends a command as the page sends it and returns what the native side hands to the page's callback. */
    public static String send(WebView view, String command, String params) {
        // Each call gets a fresh id such as cb7. The wait matches the exact callback prefix for
        // that id, so a script for another callback or a handler call does not end it.
        String id = "cb" + CALLBACKS.incrementAndGet();
        String prefix = "OGBridge._callback(\"" + id + "\",";
        page(view).invoke(command, params, id);
        waitFor("answer to " + command, () -> {
            String js = shadowOf(view).getLastEvaluatedJavascript();
            return js != null && js.startsWith(prefix);
        });
        String js = shadowOf(view).getLastEvaluatedJavascript();
        try {
            // Takes the text between the first '(' and the last ')', wraps it in brackets and
            // parses it as a JSON array whose element 1 is the answer. For example,
            // OGBridge._callback("cb7","ok") yields ok, and a missing second argument yields null.
            return new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]").optString(1, null);
        } catch (Exception e) {
            // The whole script is the message, so an unparseable answer shows exactly what the
            // page would have received.
            throw new AssertionError(js, e);
        }
    }

    /** Signs the mobile in on the app's server with its SMS code and keeps the user as RegisterActivity does. */
    public static User signInApp(String mobile) throws Exception {
        // A separate OkHttp client, outside the app's HTTP stack, so these calls share no cookies
        // with the app. The app learns of the user only through the preference written below.
        OkHttpClient http = new OkHttpClient();
        String base = "https://admin.app.example/api/";
        // The body of the code request is read and dropped. What matters is that a code exists
        // before the login asks the replacement server for it.
        http.newCall(new Request.Builder().url(base + "sendRandCode")
                .post(new FormEncodingBuilder().add("mobile", mobile).build()).build()).execute().body().string();
        String body = http.newCall(new Request.Builder().url(base + "loginOrRegister")
                .post(new FormEncodingBuilder().add("username", mobile).add("password", AppServers.randCodeFor(mobile))
                        .add("type", "1").build()).build()).execute().body().string();
        // Throws if the reply has no data object, so a failed sign-in stops the test here.
        User user = User.parse(app(), new JSONObject(body).getJSONObject("data"));
        // Only the user's id is stored, under key id in the APP_DATA preferences.
        new com.bellalio.utils.SharedPreferencesUtils(app(), "APP_DATA").setObject("id", user.getId());
        return user;
    }

    /** Signs the app's 12306 session in with the seeded account of the 12306 replacement. */
    public static void signIn12306() {
        // Order matters: the login page opens the session, the captcha check passes with the
        // replacement's fixed code, and the login sends that same code with the seeded
        // credentials. Each call blocks until it is answered, but failure replies are not checked
        // here.
        call12306(URL.loginInit, null);
        RequestParams code = new RequestParams();
        code.put("randCode", "abcd");
        code.put("rand", "sjrand");
        call12306(URL.checkPassCode, code);
        RequestParams login = new RequestParams();
        login.put("loginUserDTO.user_name", "test12306");
        login.put("userDTO.password", "test1234");
        login.put("randCode", "abcd");
        call12306(URL.login, login);
    }

    /** A call within the app's 12306 session (GET when params are null); returns the body. */
    public static String call12306(String url, RequestParams params) {
        // Holds the body from whichever callback fires. Null means no answer yet, which is what
        // the wait polls for.
        AtomicReference<String> body = new AtomicReference<>();
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse response) {
                body.set(response.getResponseBody());
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A failure becomes non-null text, so the wait ends and the caller sees the error
                // instead of a timeout.
                body.set("failure: " + error);
            }
        };
        if (params == null) Request12306Client.get(url, null, handler);
        else Request12306Client.post(url, params, handler);
        // Idling the main looper while waiting lets the handler's callbacks posted there run.
        // Fails after 20 s if neither callback fires.
        waitFor(url, () -> body.get() != null);
        return body.get();
    }

    /** The text of the TextView with that id in the screen. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of the TextView with that id under the view. */
    public static String text(View root, int id) {
        // Throws ClassCastException when the view is not a TextView and NullPointerException when
        // no view has the id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Today at 00:00 plus the days. */
    public static Date day(int days) {
        // Uses the default time zone. The days are added after the time is zeroed, so day(1) is
        // tomorrow 00:00 and day(-1) is yesterday 00:00.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }
}
