/*
 * Bank payment for China Construction Bank; the name goes to BankPay and is also returned by its
 * own override.
 */
package com.bellalio.utils.pay;

import android.app.Activity;

public class CCBPay extends BankPay {
    public CCBPay(Activity ctx, String sequenceNo, boolean isGaiqian) {
        super(ctx, sequenceNo, isGaiqian, "建设银行");
    }

    @Override
    protected String getPayWayName() {
        return "建设银行";
    }
}
