/*
 * Runs Request12306Client and GetResponBody against LocalServers, started once for the class.
 * Every answer arrives through a callback posted to the main looper, so await idles that looper
 * until the callback stores a non-null value, giving up after twenty seconds. send and checkLogin
 * turn the two callback styles into plain return values. The session test depends on request
 * order, since the login reuses the pass code checked just before it and checkLogin reads the
 * resulting session.
 */
package com.bellalio.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.dahuoji.entity.TicketInfo;
import com.bellalio.localserver.LocalServers;
import com.bellalio.localserver.RailData;
import com.bellalio.utils.HuoCheApplication.URL;
import com.loopj.android.http.AsynHttpResponse;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Request12306ClientTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() {
        // @BeforeClass runs once before all tests, so every test shares whatever LocalServers has
        // running.
        LocalServers.ensureStarted();
    }

    /** Runs the main looper until the callback has put a value. */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Sleeping 10 ms between idles lets background request threads post their answer; a
        // callback that stored null would look like no answer and end in the assertion below.
        for (long end = System.currentTimeMillis() + 20000; ref.get() == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer", ref.get());
        return ref.get();
    }

    private static String send(boolean post, String url, RequestParams params) throws InterruptedException {
        final AtomicReference<String> body = new AtomicReference<>();
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse response) {
                body.set(response.getResponseBody());
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // The failure callback also stores a value, so a failed request returns a
                // "failure:" string instead of timing out in await.
                body.set("failure: " + error);
            }
        };
        // post and get take the same params; the tests call get with null params.
        if (post) Request12306Client.post(url, params, handler);
        else Request12306Client.get(url, params, handler);
        return await(body);
    }

    private boolean checkLogin() throws InterruptedException {
        final AtomicReference<Boolean> login = new AtomicReference<>();
        Request12306Client.checkLogin(ctx, new Request12306Client.OnCheckListener() {
            @Override
            public void onFinish(boolean isLogin) {
                // Boolean.FALSE is non-null, so a signed-out answer also ends the wait.
                login.set(isLogin);
            }
        });
        return await(login);
    }

    @Test
    public void sessionSignsInSharesCookiesAndSignsOut() throws Exception {
        // The four requests follow a sign-in: open the login page, fetch a pass code, check it,
        // then submit account and password with the same code.
        send(false, URL.loginInit, null);
        send(false, URL.getPassCode + "?module=login&rand=sjrand", null);
        RequestParams code = new RequestParams();
        code.put("randCode", "ab12");
        code.put("rand", "sjrand");
        send(true, URL.checkPassCode, code);
        RequestParams login = new RequestParams();
        login.put("loginUserDTO.user_name", "test12306");
        login.put("userDTO.password", "test1234");
        login.put("randCode", "ab12");
        assertTrue(send(true, URL.login, login).contains("\"loginCheck\":\"Y\""));
        assertTrue(checkLogin());
        // syncCookie copies the client's session cookies into the WebView CookieManager, so pages
        // on the site's host carry the same JSESSIONID.
        CookieManagerUtil.syncCookie(new WebView(ctx));
        assertTrue(CookieManager.getInstance().getCookie("https://kyfw.12306.cn/otn/index/init").contains("JSESSIONID="));

        // After logout the next check reports signed out.
        Request12306Client.logout(ctx);
        assertFalse(checkLogin());
    }

    @Test
    public void getResponBodyAnswersOnMainThreadOrReportsNoNetwork() throws Exception {
        final AtomicReference<String> answer = new AtomicReference<>();
        GetResponBody.ResponseListener listener = new GetResponBody.ResponseListener() {
            @Override
            public void onSuccess(String content) {
                // The answer records whether onSuccess ran on the main looper, so "true <" means
                // the main thread and a body opening with a markup tag.
                answer.set((Looper.myLooper() == Looper.getMainLooper()) + " " + content);
            }

            @Override
            public void onNotConnectivity(String message) {
                answer.set("offline");
            }

            @Override
            public void onFailure(Throwable error) {
                answer.set("failure: " + error);
            }
        };
        GetResponBody request = new GetResponBody(null, ctx, URL.leftTicketInit, "GET", null);
        request.setResponseListener(listener);
        // The three false flags and the message are passed through; only the listener's result is
        // checked.
        request.HttpPostDate(false, false, false, "正在初始化", 0);
        assertTrue(await(answer).startsWith("true <"));

        // Clearing the reference makes await wait for the second request's own answer.
        answer.set(null);
        // With no active network the request answers through onNotConnectivity.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        request.HttpPostDate(false, false, false, "正在初始化", 0);
        assertEquals("offline", await(answer));
    }

    @Test
    public void queryTrainListsTheDaysTrainsOrFails() throws Exception {
        SortModel from = new SortModel("北京", "beijing", "bj", "BJP", "北京", new ArrayList<String>(), "B");
        SortModel to = new SortModel("上海", "shanghai", "sh", "SHH", "上海", new ArrayList<String>(), "S");
        String date = LocalDate.now().plusDays(1).toString();
        // Holds either the ticket list or the failure message, depending on which callback ran.
        final AtomicReference<Object> result = new AtomicReference<>();
        Request12306Client.OnTrainQueryListener listener = new Request12306Client.OnTrainQueryListener() {
            @Override
            public void onResult(ArrayList<TicketInfo> ticketInfos) {
                result.set(ticketInfos);
            }

            @Override
            public void onFailure(String msg) {
                result.set(msg);
            }
        };
        Request12306Client.queryTrain(from, to, date, listener);
        List<String> codes = new ArrayList<>();
        for (TicketInfo info : (ArrayList<TicketInfo>) await(result)) codes.add(info.getStationTrainCode());
        assertFalse(codes.isEmpty());
        // The codes must equal RailData's list for tomorrow's date between the two station codes,
        // in the same order.
        assertEquals(RailData.trainCodes(date, "BJP", "SHH"), codes);

        result.set(null);
        // Ninety days ahead lies outside the bookable period, so the failure callback gets this
        // fixed message.
        Request12306Client.queryTrain(from, to, LocalDate.now().plusDays(90).toString(), listener);
        assertEquals("您选择的日期不在预售期范围内！", await(result));
    }
}
