/*
 * Hosts the passenger-selection web page in a pull-to-refresh WebView and hands the passengers the
 * page returns back to the caller. onCreate wires the refresh listener, a MyWebViewClient carrying
 * a CommonPlugin, and the navigation-bar action. It then loads one of two page routes, chosen by
 * the "isPlane" extra. The action button asks the page for its data through the "getPassengerData"
 * handler and sets the result and finishes only when the page answers. onActivityResult reacts to
 * screens started from the page: it either reloads the list after a save or passes returned
 * passenger data into the page.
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
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.CommonPlugin;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.MyWebViewClient;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.CookieManagerUtil;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;
import com.bellalio.view.pullable.PullToRefreshLayout;
import com.bellalio.view.pullable.PullableWebView;
import com.zzwx.utils.HttpRequest;
import com.brivadex.web.JSONUtility;

import java.util.Calendar;
import java.util.HashMap;

public class PassengerActivity extends MyActivity {


    private PullableWebView webView;

    /**
     * Handed to CommonPlugin along with the WebView in onCreate.
     */
    public PullToRefreshLayout swipeLayout;

    public Calendar begin;
    private MyWebViewClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger);
        onCreateDialog(this);
        NavigationBar bar=(NavigationBar)this.findViewById(R.id.navigation_bar);
        bar.setTitle("添加乘车人");
        bar.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //返回
               client.callHandler("getPassengerData", "", new CallBackFunction() {
                   @Override
                   public void onCallBack(String data) {
                       Intent intent=new Intent();
                       intent.putExtra("data",data);
                       setResult(RESULT_OK, intent);
                       finish();
                   }
               });
            }
        });

        swipeLayout = (PullToRefreshLayout)findViewById(R.id.swipe_container);
        webView = (PullableWebView)findViewById(R.id.webview_passenger);
        // Only the pull-down gesture is enabled, which is why onLoadMore below is empty.
        webView.enableRefresh(true);
        webView.enableLoadMore(false);
        swipeLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // A new checksum is made on every refresh. Its token is stored as is and its check
                // value Base64-encoded, serialized by JSONUtility.map2Json and assigned to
                // window.token through a javascript: URL before the page reloads.
                CheckSum checkSum = Utils.generateCheckSum();
                HashMap<String,String> token = new HashMap<>();
                token.put("token", checkSum.getToken());
                token.put("check", HttpRequest.Base64.encode(checkSum.getCheck()));
                webView.loadUrl("javascript:window.token=" + JSONUtility.map2Json(token, true));
                webView.reload();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

            }
        });

        // Runs before any loadUrl in this method, so the cookie sync comes before the first page
        // request.
        CookieManagerUtil.syncCookie(webView);
        client=new MyWebViewClient(webView);
        // The plugin gets an empty parameter map here, while the edit and pay screens pass intent
        // data; it also receives swipeLayout.
        HashMap<String,Object> map=new HashMap<>();
        CommonPlugin plugin=new CommonPlugin(this,map,swipeLayout,webView);
        client.addPlugin(webView,plugin);

        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Called on every progress update of every load, not only when a load starts.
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


        Intent intent=getIntent();
        boolean isPlane=intent.getBooleanExtra("isPlane",false);
        String url=HuoCheApplication.h5Url;
        // isPlane defaults to false when the extra is absent, so callers that omit it get the
        // addPassengers route.
        if(isPlane){
            webView.loadUrl(url + "/index.html#/planeSelectPassenger");
        }else {
            webView.loadUrl(url + "/index.html#/addPassengers");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 777 is the result PassengerEditActivity sets after its savePassenger call returns. It is
        // tested first and regardless of requestCode, and it loads the addPassengers route again.
        if(resultCode==777){
            String url=HuoCheApplication.h5Url;
            webView.loadUrl(url + "/index.html#/addPassengers");
        }else if(requestCode==202&&data!=null){
            client.callHandler("changeaddPlanePassengerData", data.getStringExtra("data"), new CallBackFunction() {
                @Override
                public void onCallBack(String s) {

                }
            });
        }
    }

    private class SampleWebViewClient extends OGWebViewClient {


        public SampleWebViewClient(WebView webview) {
            super(webview);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            handler.cancel();
        }

    }
}
