/*
 * Bank payment whose display name is the payWay string the caller passes; handlePay just delegates
 * to BankPay's web POST flow.
 */
package com.bellalio.utils.pay;

import android.app.Activity;

import java.util.HashMap;

public class UnionPay extends BankPay {
    public UnionPay(Activity ctx, String sequenceNo, boolean isGaiqian, String payWay) {
        super(ctx, sequenceNo, isGaiqian, payWay);
    }

    @Override
    protected void handlePay(String url, HashMap<String, String> params) {
        super.handlePay(url, params);
    }
}
