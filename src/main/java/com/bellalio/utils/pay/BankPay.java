/*
 * Pays through a bank's web page: handlePay turns the parameters into a form body and starts
 * WebPayActivity with the target url, the body and isGet false. The bank name given to the
 * constructor doubles as the pay way name.
 */
package com.bellalio.utils.pay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.bellalio.dahuoji.WebPayActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BankPay extends AbsPay {
    private String payWay;

    public BankPay(Activity ctx, String sequenceNo, boolean isGaiqian, String payWay) {
        super(ctx, sequenceNo, isGaiqian);

        this.payWay = payWay;
    }

    @Override
    protected String getPayWayName() {
        return payWay;
    }

    @Override
    protected void handlePay(String url, HashMap<String, String> params) {
        // An empty or null url does nothing at all: no activity is started and no error is shown.
        if (!TextUtils.isEmpty(url)) {
            String postData = getPostData(params);
            Intent intent = new Intent(context, WebPayActivity.class);
            intent.putExtra("isGet", false);
            intent.putExtra("url", url);
            intent.putExtra("postData", postData);
            context.startActivityForResult(intent, 300);
        }
    }

    /**
     * Unlike Alipay's version, values are appended raw without URL-encoding, so {a:"x y"} gives
     * "a=x y".
     */
    protected String getPostData(HashMap<String, String> nameValue) {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, String>> es = nameValue.entrySet();
        int i = 0;
        for (Map.Entry<String, String> entry : es) {
            if (i++ != 0) {
                sb.append("&");
            }
            String val = entry.getValue();
            sb.append(entry.getKey()).append("=").append(val);
        }
        return sb.toString();
    }
}
