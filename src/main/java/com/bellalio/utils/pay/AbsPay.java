/*
 * Drives a multi-step payment for one order sequence number against the railway ticketing server.
 * Each step runs on a private HandlerThread as a message. The step sends an HTTP request, and its
 * response callback posts the next message. The steps run in order: continue-pay, pay check,
 * gateway, web business, and finally parsing the returned form, which is handed to the subclass's
 * handlePay. Subclasses supply the gateway button title via getPayWayName. Any error path toasts
 * on the UI thread and ends the flow through payFinished.
 */
package com.bellalio.utils.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.http.Request12306Client;
import com.loopj.android.http.AsynHttpResponse;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zzwx.utils.log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that handleMessage on the pay thread is the single dispatcher for
 * every step.
 */
public abstract class AbsPay implements Handler.Callback {
    protected String sequenceNo;
    private Handler mHandler = null;
    protected Activity context;
    private boolean isGaiqian;
    /**
     * Message codes run consecutively from 16: CONTINUE_PAY=16, PAY_INIT=17, PAY_CHECK=18,
     * PAY_GATEWAY=19, PAY_WEB_BUSINESS=20, PROCESS_WEB_BUSINESS=21.
     */
    private static final int CONTINUE_PAY = 16;
    private static final int PAY_INIT = CONTINUE_PAY + 1;
    private static final int PAY_CHECK = PAY_INIT + 1;
    private static final int PAY_GATEWAY = PAY_CHECK + 1;
    private static final int PAY_WEB_BUSINESS = PAY_GATEWAY + 1;
private static final int PROCESS_WEB_BUSINESS = PAY_WEB_BUSINESS + 1;
    /**
     * payCheck uses index 2 as its count of "system busy" retries.
     */
    private int[] counter = {0, 0, 0, 0, 0, 0};

    /**
     * Every instance starts its own thread. Because that looper is quit when the flow ends,
     * messages posted afterwards are not delivered, so an instance carries out a single payment
     * run.
     */
    public AbsPay(Activity ctx, String sequenceNo, boolean isGaiqian) {
        context = ctx;
        this.sequenceNo = sequenceNo;
        this.isGaiqian = isGaiqian;
        HandlerThread handlerThread = new HandlerThread("Pay thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), this);
    }

    protected OnPayListener listener;

    public AbsPay setOnPayListener(OnPayListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The first step is queued before onPayStart is called, so the first request may already be
     * under way while the listener runs.
     */
    public void pay() {
        gotoNext(CONTINUE_PAY, null);
        if (listener != null) {

            listener.onPayStart();
        }
    }

    /**
     * Quits the pay thread's looper after its pending messages are handled, then lets the listener
     * decide the return value; the result is true when no listener is set.
     */
    protected boolean payFinished() {
        mHandler.getLooper().quitSafely();
        if (listener != null) {
            return listener.onPayFinish();
        }
        return true;
    }

    /**
     * Reuses a pooled Message and posts it to the pay thread; the HTTP callbacks use it to move
     * the flow back onto that thread.
     */
    private void gotoNext(int what, Object object) {
        Message msg = mHandler.obtainMessage(what);
        msg.obj = object;
        msg.sendToTarget();
    }

    public interface OnPayListener {
        public void onPayStart();

        public boolean onPayFinish();
    }

    /**
     * Off the main thread, the method re-posts itself through runOnUiThread, so the toast and
     * payFinished always run on the UI thread; each error therefore also ends the flow.
     */
    protected void showError(final String msg) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(msg);
                }
            });
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            payFinished();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each case starts one step; the response handler of that step posts the next message
        // code, so steps never run in parallel.
        switch (msg.what) {
            case CONTINUE_PAY:
                continuePayNoCompleteMyOrder();
                break;

            case PAY_CHECK:
                payCheck();
                break;

            case PAY_GATEWAY:
                payGateWay((Map<String, String>) msg.obj);
                break;

            case PAY_WEB_BUSINESS:
                webBusiness((Map<String, String>) msg.obj);
                break;
            case PROCESS_WEB_BUSINESS:
                processWebBusiness((String) msg.obj);
                // The last step on this thread: what follows runs in HTTP callbacks.
                mHandler.getLooper().quitSafely();
                break;
        }
        return true;
    }

    protected void payGateWay(Map<String, String> map) {
        doBaseGateWay(map, getPayWayName());
    }

    /**
     * Posts the pay-check form fields to the gateway page and scrapes the chosen payment button
     * and two hidden fields from the HTML. It then merges them into a copy of the input map for
     * the web-business step.
     */
    private void doBaseGateWay(final Map<String, String> map, final String payWay) {
        RequestParams params = new RequestParams(map);
        doRequest12306(HuoCheApplication.URL.payGateway, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(AsynHttpResponse t) {
                String content = t.getResponseBody();
                String pat = "title=\"" + payWay + "\" onclick=\"javascript:formsubmit((.*?));\"";
                Pattern pattern = Pattern.compile(pat);
                Matcher mat = pattern.matcher(content);
                String bankId = "";
                // If several buttons carry the same title, the last match wins; with no match,
                // bankId stays "".
                while (mat.find()) {
                    // The lazy group captures the argument including its quotes and parentheses:
                    // for formsubmit('X'); the group is ('X'), which becomes X once both wrappers
                    // are stripped.
                    bankId = mat.group(1).replace("('", "").replace("')", "");
                }
                log.i("bankId = " + bankId);
                Map<String, String> businessParams = new HashMap<>();
                businessParams.putAll(map);
                businessParams.put("leftmenu", "Y");
                businessParams.put("bankId", bankId);
                // Values are URL-encoded by hiddenInputValue and are "" when the field is missing,
                // so a missing field is sent empty instead of being left out.
                businessParams.put("channelId", hiddenInputValue(content, "channelId", true));
                businessParams.put("orderTimeoutDate", hiddenInputValue(content, "orderTimeoutDate", true));
                gotoNext(PAY_WEB_BUSINESS, businessParams);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showError("网络请求失败，原因：" + content);
            }

        });
    }

    /**
     * The two page layouts differ in attribute order and spacing: the gateway page puts value
     * before name, and the other page puts name first after two spaces. The first match's value is
     * URL-encoded as UTF-8, and "" is returned when nothing matches.
     */
    protected String hiddenInputValue(String content, String key, boolean isPayGateway) {
        String pat;
        if (isPayGateway) {
            pat = "<input type=\"hidden\" value=\"(.*)?\" name=\"" + key + "\" />";
        } else {
            pat = "<input type=\"hidden\"  name=\"" + key + "\" value=\"(.*)?\">";
        }
        Pattern pattern = Pattern.compile(pat);
        Matcher mat = pattern.matcher(content);
        String s;
        if (mat.find()) {
            String temp = mat.group(1);
            s = "";
            try {
                s = URLEncoder.encode(temp, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            s = "";
        }
        return s;
    }

    /**
     * Collects every hidden input in the two-space name/value layout, keeping raw, unencoded
     * values; a repeated name keeps the last value found.
     */
    private HashMap<String, String> getParams(String content) {
        HashMap<String, String> params = new HashMap<>();
        String pat = "<input type=\"hidden\"  name=\"(.*)?\" value=\"(.*)?\">";
        Pattern pattern = Pattern.compile(pat);
        Matcher mat = pattern.matcher(content);
        String name = null;
        String val = null;

        while (mat.find()) {

            int count = mat.groupCount();
            if (count == 2) {
                name = mat.group(1);
                val = mat.group(2);
                params.put(name, val);
            }

        }
        return params;
    }

    /**
     * The response body is passed back to the pay thread unparsed; processWebBusiness extracts the
     * form from it.
     */
    private void webBusiness(final Map<String, String> map) {

        doRequest12306(HuoCheApplication.URL.webBusiness, new RequestParams(map), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse t) {
                gotoNext(PROCESS_WEB_BUSINESS, t.getResponseBody());
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showError("网络请求失败，原因:" + content);
            }
        });
    }

    protected abstract void handlePay(String url, HashMap<String, String> params);

    /**
     * url is null when the page has no form named myform, and params is empty when no hidden
     * inputs match; handlePay receives both as they are.
     */
    private void processWebBusiness(String content) {
        String url = getURL(content);
        HashMap<String, String> params = getParams(content);

        handlePay(url, params);

    }

    private String getURL(String content) {
        String url = null;
        String pat = "<form action=\"(.*?)\" method=\"post\" name=\"myform\">";
        Pattern pattern = Pattern.compile(pat);
        Matcher mat = pattern.matcher(content);
        if (mat.find()) {
            url = mat.group(1);
        }
        return url;
    }

    /**
     * Opens the flow by asking the server to continue payment on an incomplete order identified by
     * sequenceNo.
     */
    private void continuePayNoCompleteMyOrder() {
        RequestParams params = new RequestParams();
        params.put("_json_att", "");
        params.put("sequence_no", sequenceNo);
        // Rebooking orders (isGaiqian) are sent as "resign", and all others as "pay".
        params.put("pay_flag", isGaiqian ? "resign" : "pay");
        doRequest12306(HuoCheApplication.URL.continuePayNoCompleteMyOrder, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse response) {
                log.e("continuePay: " + response.getResponseBody());
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    // The flow moves on only when status is true and existError is "N". Any other
                    // response shows 12306's message and ends the flow.
                    if (jsonObject.optBoolean("status", false)) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data == null) {
                            showError("请尝试刷新列表，重新支付！");
                            return;
                        }
                        if ("N".equals(data.optString("existError"))) {
                            gotoNext(PAY_CHECK, null);
                        } else {
                            showError(data.optString("errorMsg", "请尝试刷新列表，重新支付！"));
                        }
                    } else {
                        JSONArray messages = jsonObject.optJSONArray("messages");
                        showError(messages == null ? "请尝试刷新列表，重新支付！" : messages.optString(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError("请尝试刷新列表，重新支付！");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                log.e("continuePay error: " + content);
                showError("网络请求失败，原因:" + content);
            }

        });
    }

    /**
     * Fetches the payment form for the order and forwards its signed fields to the gateway step.
     */
    protected void payCheck() {
        RequestParams params = new RequestParams();
        params.put("_json_att", "");
        doRequest12306(HuoCheApplication.URL.paycheck, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse t) {
                log.e("pay check response: " + t.getResponseBody());
                try {
                    JSONObject jsonObject = new JSONObject(t.getResponseBody());
                    if (jsonObject.optBoolean("status", false)) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        JSONObject payForm = data == null ? null : data.optJSONObject("payForm");
                        if (payForm == null) {
                            showError("请尝试刷新列表，重新支付！");
                            return;
                        }
                        String payOrderId = payForm.optString("payOrderId");
                        String interfaceName = payForm.optString("interfaceName");
                        String interfaceVersion = payForm.optString("interfaceVersion");
                        String tranData = payForm.optString("tranData");
                        String merSignMsg = payForm.optString("merSignMsg");
                        String appId = payForm.optString("appId");
                        String transType = payForm.optString("transType");
                        String epayurl = payForm.optString("epayurl");
                        // These six fields form the whole gateway request body.
                        ConcurrentHashMap<String, String> gatewayParams = new ConcurrentHashMap<String, String>();
                        gatewayParams.put("appId", appId);
                        gatewayParams.put("interfaceName", interfaceName);
                        gatewayParams.put("interfaceVersion", interfaceVersion);
                        gatewayParams.put("merSignMsg", merSignMsg);

                        gatewayParams.put("tranData", tranData);
                        gatewayParams.put("transType", transType);
                        gotoNext(PAY_GATEWAY, gatewayParams);
                    } else {
                        JSONArray messages = jsonObject.optJSONArray("messages");
                        String msg = messages.optString(0);
                        // 系统忙时最多重试5次
                        if (counter[2]++ < 5 && "系统忙，请稍后重试".equals(msg)) {
                            gotoNext(PAY_CHECK, null);
                        } else {
                            // Resetting lets a later check on this instance start with a full set
                            // of retries.
                            counter[2] = 0;
                            showError(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError("请尝试刷新列表，重新支付！");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showError("网络请求失败，原因:" + content);
            }
        });
    }
    /**
     * Must return the exact title attribute of the payment button on the gateway page; otherwise
     * bankId is sent empty.
     */
    protected abstract String getPayWayName();



    /**
     * All step requests go through this method, so every response callback comes back through
     * Request12306Client.
     */
    private void doRequest12306(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Request12306Client.post(url, params, responseHandler);
    }
}
