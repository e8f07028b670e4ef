/*
 * Bank payment for China Merchants Bank using BankPay's web POST flow unchanged; its handlePay
 * override only delegates to the parent.
 */
package com.bellalio.utils.pay;

import android.app.Activity;

import java.util.HashMap;

public class CMBPay extends BankPay {
    public CMBPay(Activity ctx, String sequenceNo, boolean isGaiqian) {
        super(ctx, sequenceNo, isGaiqian, "招商银行");
    }

    @Override
    protected void handlePay(String url, HashMap<String, String> params) {
        super.handlePay(url, params);
    }
}
