/*
 * Runs a page's shared-data calls through the real bridge. A CommonPlugin is registered on an
 * OGWebViewClient, and the object the page would see is fetched from Robolectric's WebView shadow.
 * Its invoke calls then store into and read back from the APP_DATA preferences, and each answer is
 * read from the last _callback script.
 */
package com.brivadex.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.bellalio.utils.CommonPlugin;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.view.MyActivity;
import com.brivadex.web.test.OGWebViewClientTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonPluginBridgeTest {

    @Test
    public void pageStoresAndReadsSharedDataThroughCommonPlugin() throws Exception {
        // setup() takes the activity through create, start and resume before the plugin uses it.
        MyActivity act = Robolectric.buildActivity(MyActivity.class).setup().get();
        WebView webView = new WebView(act);
        OGWebViewClient client = new OGWebViewClient(webView);
        client.addPlugin(webView, new CommonPlugin(act, webView));
        OGWebViewClient page = (OGWebViewClient) shadowOf(webView).getJavascriptInterface(OGWebViewClient.NATIVE_NAME);

        page.invoke("setSharePrefence", "{\"searchInfo\":{\"DepartureCityName\":\"北京\",\"seats\":[\"YZ\"]},\"id\":\"42\"}", "cb1");
        assertEquals("true", OGWebViewClientTest.lastCall(webView, "_callback").getString(1));
        // The stored object keeps its nesting: seats comes back from the preferences as an
        // ArrayList.
        HashMap<?, ?> stored = new SharedPreferencesUtils(act, "APP_DATA").getObject("searchInfo");
        assertEquals("YZ", ((ArrayList<?>) stored.get("seats")).get(0));

        page.invoke("getSharePrefence", "searchInfo", "cb2");
        HashMap<String, Object> back = JSONUtility.jsonString2Map(OGWebViewClientTest.lastCall(webView, "_callback").getString(1));
        assertEquals("北京", back.get("DepartureCityName"));
        // A plain string value comes back as it is, "42", not as quoted JSON.
        page.invoke("getSharePrefence", "id", "cb3");
        assertEquals("42", OGWebViewClientTest.lastCall(webView, "_callback").getString(1));
    }
}
