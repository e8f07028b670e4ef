/*
 * Drives the JavaScript bridge both ways without a browser. Robolectric's WebView shadow hands
 * back the object registered under OGWebViewClient.NATIVE_NAME, so the tests call invoke and
 * respond as a page would. The bridge's answers are read from the last script or URL the WebView
 * ran. Plugins record the command they get, and the thread they ran on, in shared fields.
 */
package com.brivadex.web.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.brivadex.web.CallBackFunction;
import com.brivadex.web.OGInvokeCommand;
import com.brivadex.web.OGJsCaller;
import com.brivadex.web.OGPlugin;
import com.brivadex.web.OGWebViewClient;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
// in another package than the bridge, as the screens' plugins are
public class OGWebViewClientTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own WebView, client and
     * recorded fields.
     */
    private final WebView webView = new WebView(RuntimeEnvironment.getApplication());
    private final OGWebViewClient client = new OGWebViewClient(webView);
    private OGInvokeCommand got;
    private Thread ranOn;

    /** like TrainListActivity.HttpRequestInterface */
    private class HttpRequestInterface extends OGPlugin {
        /**
         * The page invokes this method by its name, "httpGet", and it answers at once through the
         * callback.
         */
        public void httpGet(OGInvokeCommand command, CallBackFunction callback) {
            got = command;
            ranOn = Thread.currentThread();
            callback.onCallBack("{\"code\":200}");
        }
    }

    /** what the page does: window.OGNative.invoke(...) */
    private OGWebViewClient page() {
        return (OGWebViewClient) shadowOf(webView).getJavascriptInterface(OGWebViewClient.NATIVE_NAME);
    }

    /** arguments of the last script the bridge ran in the page, e.g. OGBridge._callback("cb1","data") */
    public static JSONArray lastCall(WebView view, String function) throws Exception {
        // The script's arguments become a JSON array by cutting between the first '(' and the last
        // ')': OGBridge._callback("cb1","x") gives ["cb1","x"]. This works only while every
        // argument is a JSON literal.
        String js = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("OGBridge." + function + "("));
        return new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
    }

    @Test
    public void commandFindsPrivateAndAnonymousPluginsAndAnswersThePage() throws Exception {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        client.addPlugin(webView, new OGPlugin() {
            public void openIntegralMall(OGInvokeCommand command, CallBackFunction callback) {
                got = command;
            }
        });
        client.addPlugin(webView, new HttpRequestInterface());

        // Text that is not JSON stays whole in paramsString, percent escapes included, and leaves
        // paramsInfo empty.
        page().invoke("httpGet", "http://trainapp.example/a?b=%20", "cb1");
        assertEquals("http://trainapp.example/a?b=%20", got.paramsString);
        assertTrue(got.paramsInfo.isEmpty());
        JSONArray answer = lastCall(webView, "_callback");
        assertEquals("cb1", answer.getString(0));
        assertEquals("{\"code\":200}", answer.getString(1));

        // A JSON parameter is parsed into HashMap and ArrayList, keeping the key of a JSON null; a
        // null callback id is accepted.
        page().invoke("openIntegralMall", "{\"a\":{\"b\":[1,true]},\"c\":null}", null);
        HashMap<?, ?> a = (HashMap<?, ?>) got.paramsInfo.get("a");
        assertEquals(Boolean.TRUE, ((ArrayList<?>) a.get("b")).get(1));
        assertTrue(got.paramsInfo.containsKey("c"));
    }

    @Test
    public void commandFromBridgeThreadRunsOnMainThread() throws Exception {
        client.addPlugin(webView, new HttpRequestInterface());
        Thread t = new Thread(new Runnable() {
            public void run() {
                page().invoke("httpGet", null, "cb7");
            }
        });
        t.start();
        t.join();
        // got is still null after join, so a command from another thread is posted to the main
        // looper rather than run at once; idle() then runs it there.
        assertNull(got);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn);
        assertNull(got.paramsString);
        assertEquals("cb7", lastCall(webView, "_callback").getString(0));
    }

    @Test
    public void callHandlerReachesPageAndItsAnswerComesBack() throws Exception {
        final String[] back = new String[1];
        client.callHandler("changePassengerData", "{\"x\":\"引号\\\"\"}", new CallBackFunction() {
            public void onCallBack(String data) {
                back[0] = data;
            }
        });
        // _handle gets the name, the data and a callback id; passing that id to respond delivers
        // the page's answer to the CallBackFunction.
        JSONArray call = lastCall(webView, "_handle");
        assertEquals("changePassengerData", call.getString(0));
        assertEquals("{\"x\":\"引号\\\"\"}", call.getString(1));
        page().respond(call.getString(2), "saved");
        assertEquals("saved", back[0]);

        new OGJsCaller(client).callJs("dateChanged", "1", null);
        call = lastCall(webView, "_handle");
        assertEquals("dateChanged", call.getString(0));
        assertTrue(call.isNull(2));

        new OGJsCaller(webView).callJs("setStation", "西'安", "a\\b\nc"); // each parameter stays one string
        // Built on a WebView, the caller loads a javascript: URL; each parameter is JSON-quoted,
        // so the backslash doubles and the newline becomes \n, while the single quote stays as it
        // is.
        assertEquals("javascript:setStation(\"西'安\",\"a\\\\b\\nc\")", shadowOf(webView).getLastLoadedUrl());
    }
}
