/*
 * Shows the passenger edit web page. On the navigation-bar action it either saves the passenger
 * through the page or returns the page's plane-passenger data to the caller. The "isPlaneAdd"
 * extra picks both the page route loaded at the end of onCreate and which bridge handler the
 * action button calls. The "passengerData" extra is handed to CommonPlugin for the page. While
 * alive the activity is registered on the default EventBus, and MyEvent posts make it call the
 * page's setSchool or setStation handlers.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivadex.web.CallBackFunction;
import com.brivadex.web.OGWebViewClient;
import com.bellalio.utils.CommonPlugin;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.MyWebViewClient;
import com.bellalio.utils.http.CookieManagerUtil;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;

import java.util.HashMap;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class PassengerEditActivity extends MyActivity {


    private WebView webView;

    private MyWebViewClient client;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_edit);
        onCreateDialog(this);
        NavigationBar bar=(NavigationBar)this.findViewById(R.id.navigation_bar);
        bar.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //保存常用乘车人
                if(getIntent().getBooleanExtra("isPlaneAdd",false)){
                    // Plane branch: the result is set only once the page replies. It returns the
                    // reply string as the "data" extra with RESULT_OK, which PassengerActivity
                    // forwards for request 202.
                    client.callHandler("getAddPlanePassengerData", "", new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                            Intent intent = new Intent();
                            intent.putExtra("data", data);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }else{
                    // Saving branch: the dialog is shown first. After the page's savePassenger
                    // reply, the custom result 777 is set, which PassengerActivity treats as a
                    // signal to load its list again.
                    showDialog("请稍候……");
                    client.callHandler("savePassenger", "", new CallBackFunction() {
                        @Override
                        public void onCallBack(String s) {
                            setResult(777);
                            finish();
                        }
                    });
                }

            }
        });

        // The title keeps the layout default when the extra is missing.
        if(getIntent().getStringExtra("title")!=null)
            bar.setTitle(getIntent().getStringExtra("title"));

        webView=(WebView)this.findViewById(R.id.webview_passengeredit);
        // Unchecked cast. getSerializableExtra returns null when the caller sent no
        // "passengerData", so the plugin may receive a null map.
        HashMap<String,Object> map=(HashMap<String,Object>)getIntent().getSerializableExtra("passengerData");
        CookieManagerUtil.syncCookie(webView);
        client=new MyWebViewClient(webView);
        CommonPlugin plugin=new CommonPlugin(this,map,webView);
        client.addPlugin(webView,plugin);

        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                showDialog("请稍候……");
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        // Registered after client is assigned, so any event delivered from here on can already
        // reach the bridge.
        EventBus.getDefault().register(this);

        boolean isPlaneAdd=getIntent().getBooleanExtra("isPlaneAdd",false);
        String url=HuoCheApplication.h5Url;
        if(isPlaneAdd){
            webView.loadUrl(url + "/index.html#/planeAddPassenger");
        }else{
            webView.loadUrl(url+"/index.html#/passengerEdit");
        }
    }

    @Subscriber
    public void onEvent(MyEvent event){
        // Types 1 and 2 each trigger a page handler with an empty payload and no callback. Any
        // other type is ignored, and msg is not read.
        if(event.type==1){
            client.callHandler("setSchool","",null);
        }else if(event.type==2){
            client.callHandler("setStation","",null);
        }
    }

    public static class MyEvent{
        public String msg;
        public int type;
    }

    private static class SampleWebViewClient extends OGWebViewClient {


        public SampleWebViewClient(WebView webview) {
            super(webview);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            handler.cancel();
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreate so the bus stops delivering to this activity
        // once it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
