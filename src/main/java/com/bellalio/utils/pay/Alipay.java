/*
 * Runs an Alipay payment for an order as a chain of asynchronous HTTP calls. handlePay sends the
 * order parameters as a GET query. If the reply carries a Location header, fetchURL follows it;
 * otherwise the body goes straight to processPay. processPay pulls the hidden qrContextId from the
 * returned page, and qrPayLoopCheck posts it to the QR status endpoint, whose qrCode is handed to
 * ActivityPay when payFinished() allows. processWebBusiness builds a gateway URL from hidden form
 * inputs of a page and joins the same chain at fetchURL; every network or parse failure ends in
 * showError.
 */
package com.bellalio.utils.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bellalio.dahuoji.ActivityPay;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.http.Request12306Client;
import com.loopj.android.http.AsynHttpResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zzwx.utils.log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Alipay extends AbsPay {
    private WebView webView;
    /**
     * Bound to the main looper so the WebView below is built on the UI thread even when the
     * constructor runs elsewhere, since Android requires WebView to be created there.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public Alipay(final Activity ctx, String sequenceNo, boolean isGaiqian) {
        super(ctx, sequenceNo, isGaiqian);

        // Posted rather than run inline, so webView stays null until the main thread gets to this
        // runnable; code reading it must run after that.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView = new WebView(ctx);
                webView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            }
        });
    }

    @Override
    protected String getPayWayName() {
        return "支付宝";
    }

    /**
     * Copies each field from the page's hidden inputs into the gateway query, with _input_charset
     * and sign_type fixed to UTF-8 and RSA. Each value is appended exactly as hiddenInputValue
     * returns it (last argument false); no further encoding happens here.
     */
    protected void processWebBusiness(String content) {
        log.e("alipay content: " + content);

        String url = HuoCheApplication.URL.gateway +
                "?ord_time_ext=" + hiddenInputValue(content, "ord_time_ext", false) +
                "&ord_name=" + hiddenInputValue(content, "ord_name", false) +
                "&ord_desc=" + hiddenInputValue(content, "ord_desc", false) +
                "&notify_url=" + hiddenInputValue(content, "notify_url", false) +
                "&sign=" + hiddenInputValue(content, "sign", false) +
                "&ord_amt=" + hiddenInputValue(content, "ord_amt", false) +
                "&service=" + hiddenInputValue(content, "service", false) +
                "&partner=" + hiddenInputValue(content, "partner", false) +
                "&dispatch_cluster_target=" + hiddenInputValue(content, "dispatch_cluster_target", false) +
                "&ord_cur=" + hiddenInputValue(content, "ord_cur", false) +
                "&ord_pmt_timeout=" + hiddenInputValue(content, "ord_pmt_timeout", false) +
                "&req_access_type=" + hiddenInputValue(content, "req_access_type", false) +
                "&_input_charset=UTF-8" +
                "&ord_id_ext=" + hiddenInputValue(content, "ord_id_ext", false) +
                "&sign_type=RSA" +
                "&return_url=" + hiddenInputValue(content, "return_url", false) +
                "&req_client_ip_ext=" + hiddenInputValue(content, "req_client_ip_ext", false);
        log.i("payurl: " + url);
        fetchURL(url);
    }

    /**
     * Joins the map into key=value pairs separated by &, with values URL-encoded as UTF-8 and keys
     * left as they are. The order follows HashMap iteration, so it is not fixed. For example,
     * {a:"x y"} gives "a=x+y", and an empty map gives "". Values must not be null, because
     * URLEncoder.encode throws on null.
     */
    protected String getPostData(HashMap<String, String> nameValue) {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, String>> es = nameValue.entrySet();
        int i = 0;
        for (Map.Entry<String, String> entry : es) {
            // The first entry gets no separator; each later one is prefixed with &.
            if (i++ != 0) {
                sb.append("&");
            }
            String val = null;
            try {
                val = URLEncoder.encode(entry.getValue(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sb.append(entry.getKey()).append("=").append(val);
        }
        return sb.toString();
    }

    @Override
    protected void handlePay(String url, HashMap<String, String> params) {
        // The parameters travel in the query string, so url U with {a:"1"} becomes "U?a=1".
        String mUrl = url + '?' + getPostData(params);
        Request12306Client.get(mUrl, null, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(AsynHttpResponse asynHttpResponse){
                // Records whether a redirect was followed, so the body is parsed only when there
                // was none and processPay does not run twice.
                boolean findLocation = false;
                Header[] header = asynHttpResponse.getHeaders();
                for(Header h : header){
                    log.e("name: " + h.getName() + ", value: " + h.getValue());
                    // Header names are compared case-insensitively, and only the first Location
                    // header is followed; fetchURL then passes its target's body to processPay.
                    if (h.getName().toLowerCase().equals("location")) {
                        findLocation = true;
                        fetchURL(h.getValue());
                        break;
                    }
                }

                if (!findLocation) {
                    processPay(asynHttpResponse.getResponseBody());
                }
            }
            @Override
            public void onFailure(Throwable throwable, String s) {
                showError("网络请求失败，原因:" + s);
            }
        });
    }

    /**
     * Fetches url with a fresh client that sends a mobile browser user agent and uses the SSL
     * socket factory from Request12306Client, then hands the body to processPay.
     */
    private void fetchURL(final String url) {
                AsyncHttpClient client = new AsyncHttpClient();
                client.setUserAgent("Mozilla/5.0 (Linux; Android 4.1.1; Nexus 7 Build/JRO03S) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19");
                client.setSSLSocketFactory(Request12306Client.createSSLSocketFactory());
                client.get(url, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(AsynHttpResponse asynHttpResponse){
                        processPay(asynHttpResponse.getResponseBody());
                    }
                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        showError("网络请求失败，原因:" + s);
                    }
                });
    }

    private void processPay(String content) {
        // true selects the qrContextId pattern; the value comes back unencoded.
        String qrContextId = payPageValue(content, true);
        // An empty result means no qrContextId was found (an error page), and the flow ends here.
        if (!qrContextId.equals("")) {
            qrPayLoopCheck(qrContextId);
        } else {
            showError("请尝试刷新列表，重新支付！");
        }
    }

    // Extracts the hidden qrContextId value as it is (RequestParams encodes it), or else the
    // touch-version link, URL-encoded
    private String payPageValue(String content, boolean isShowSource) {
        String pat;
        if (isShowSource) {
            // The non-greedy group stops at the first closing quote. The tag must list name, type
            // and value in exactly this order and spacing to match.
            pat = "<input name=\"qrContextId\" type=\"hidden\" value=\"(.*?)\"";
        } else {
            pat = "<a href=\"(.*?)\" class=\"ap-p\">触屏版</a>";
        }
        Pattern pattern = Pattern.compile(pat);
        Matcher mat = pattern.matcher(content);
        String result = "";
        // Only the first match is used; with no match the result stays "".
        if (mat.find()) {
            String group = mat.group(1);
            try {
                result = isShowSource ? group : URLEncoder.encode(group, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    private void loadQR(String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(Request12306Client.createSSLSocketFactory());
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse asynHttpResponse) {

            }

            @Override
            public void onFailure(Throwable throwable, String s) {
            }
        });
    }

    /**
     * Posts the context id with an empty qrTokenId. The "_" field is the current time in
     * milliseconds, so repeated posts carry distinct values.
     */
    private void qrPayLoopCheck(String qrContextId) {
        RequestParams params = new RequestParams();
        params.put("qrTokenId", "");
        params.put("qrContextId", qrContextId);
        params.put("_input_charset", "utf-8");
        params.put("_", "" + Calendar.getInstance().getTimeInMillis());
        Request12306Client.post(HuoCheApplication.URL.qrPayLoopCheck,
                params, new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(AsynHttpResponse asynHttpResponse){
                        log.e("qrPay: " + asynHttpResponse.getResponseBody());
                        // The reply is a script assignment, window.qrPayStatus={...}, and removing
                        // the prefix leaves JSON. Anything else ends in a JSONException, which ends
                        // the flow.
                        String json = asynHttpResponse.getResponseBody().replace("window.qrPayStatus=", "");
                        try {
                            JSONObject jsonObj = new JSONObject(json);
                            // optString yields "" when the reply has no qrCode, and that empty
                            // string is what ActivityPay would then receive.
                            String qrCode = jsonObj.optString("qrCode");
                            log.e("qrcode: " + qrCode);
                            // ActivityPay is launched only when payFinished() returns true;
                            // otherwise the reply is only logged and the flow stops quietly.
                            if (payFinished()) {
                                Intent intent = new Intent(context, ActivityPay.class);
                                intent.putExtra(ActivityPay.PAY_URL, qrCode);
                                // Request code 300 is the same one the bank and other pay ways
                                // use, so the activity's result handler cannot tell them apart by
                                // code.
                                context.startActivityForResult(intent, 300);
                            }
                        } catch (JSONException jsone) {
                            jsone.printStackTrace();
                            showError("请尝试刷新列表，重新支付！");
                        }
                    }
                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        showError("网络请求失败，原因:" + s);
                    }
                });
    }
}
