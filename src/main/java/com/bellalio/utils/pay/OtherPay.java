/*
 * Sends the payment to the general pay gateway in WebPayActivity through payGateWay instead of
 * handlePay. payGateWay joins the parameters into a form body without encoding them, except that +
 * becomes %2B, and starts the activity with request code 300. It then quits the current thread's
 * looper. Its pay way name is empty.
 */
package com.bellalio.utils.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bellalio.dahuoji.WebPayActivity;
import com.bellalio.utils.HuoCheApplication;
import com.zzwx.utils.log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OtherPay extends AbsPay {

    public OtherPay(Activity ctx, String sequenceNo, boolean isGaiqian) {
        super(ctx, sequenceNo, isGaiqian);
    }

    @Override
    protected String getPayWayName() {
        return "";
    }

    @Override
    protected void payGateWay(Map<String, String> params) {
        // The target is always the payGateway URL, whatever the parameters hold.
        String url = HuoCheApplication.URL.payGateway;
        Set<String> set = params.keySet();
        Iterator<String> mIterator =  set.iterator();
        String postData="";
        while (mIterator.hasNext()){
            String key =  mIterator.next();
            String value = params.get(key);
            // Each pair ends with &, which is trimmed below. An empty params map makes substring(0,
            // -1) throw.
            postData += key +"="+value+"&";
        }
        log.i(postData);
        Intent intent = new Intent(context, WebPayActivity.class);
        intent.putExtra("isGet", false);
        intent.putExtra("url",url);
        // Swapping + for %2B after joining, as in "k=a+b&" becoming "k=a%2Bb", keeps a literal
        // plus from being read as a space when the form data is decoded.
        intent.putExtra("postData",postData.substring(0,postData.length() -1).replace("+","%2B"));
        context.startActivityForResult(intent, 300);
        // The flow's last step, on the pay thread, which ends with it.
        Looper.myLooper().quitSafely();
    }

    @Override
    protected void handlePay(String url, HashMap<String, String> params) {


    }
}
