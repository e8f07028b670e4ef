/*
 * Shows a bottom sheet of payment choices and runs the one tapped. Each choice builds the matching
 * AbsPay with the order's sequence number and isGaiqian flag, registers this object as its
 * listener and starts it. As listener it shows a progress dialog when payment starts. When payment
 * finishes it hides the dialog and reports whether the host activity is still the top activity of
 * its task.
 */
package com.bellalio.utils.pay;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;

import com.cocosw.bottomsheet.BottomSheet;
import com.bellalio.dahuoji.R;
import com.bellalio.view.MyActivity;

public class Pay implements AbsPay.OnPayListener {
    private MyActivity context;

    private BottomSheet mSheet;

    private String bankNames[] = {
            "支付宝", "招商银行", "建设银行", "工商银行", "农业银行", "中国银行", "中铁银通卡", "中国银联"
    };
    private int bankIcon[] = {
            R.drawable.alipay, R.drawable.zs, R.drawable.jh, R.drawable.other
    };

    public Pay(final MyActivity ctx, final String sequenceNo, final boolean isGaiqian) {
        this.context = ctx;
        BottomSheet.Builder builder = new BottomSheet.Builder(ctx)
                .title("请选择一种支付方式").setTitleSize(13);
        // Sheet ids 0 to 3 must stay in step with the switch cases below, which map each id to its
        // pay class.
        builder.sheet(0, R.drawable.alipay, "支付宝")
                .sheet(1, R.drawable.zs, "招商银行")
                .sheet(2, R.drawable.jh, "建设银行")
                .sheet(3, R.drawable.other, "其他方式付款");
        mSheet = builder
                .divider()
                .sheet(4, Html.fromHtml("<font color='#808080'>取消</font>"), 17)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AbsPay payWay = null;
                        switch (which) {
                            case 0:
                                payWay = new Alipay(ctx, sequenceNo, isGaiqian);
                                break;
                            case 1:
                                payWay = new CMBPay(ctx, sequenceNo, isGaiqian);
                                break;
                            case 2:
                                payWay = new CCBPay(ctx, sequenceNo, isGaiqian);
                                break;
                            case 3:
                                payWay = new OtherPay(ctx, sequenceNo, isGaiqian);
                                break;
                            case 4:

                                break;
                        }
                        doPay(payWay);
                    }
                })
                .build();
    }

    /**
     * Only shows the sheet; payment begins when the user taps a choice.
     */
    public void pay() {
        mSheet.show();
    }

    /**
     * Registers the listener before pay() so the start and finish callbacks reach this object.
     */
    private void doPay(AbsPay pay) {
        if (pay != null) {
            pay.setOnPayListener(this);
            pay.pay();
        }
    }

    @Override
    public void onPayStart() {
        context.showDialog("正在准备支付,请稍候...");
    }

    @Override
    public boolean onPayFinish() {
        context.dimissDialog();
        String className = "";
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName topActivity = null;
        // getRunningTasks is deprecated from API 21, so the app's own task list is read where its
        // task info has topActivity (API 23).
        if (Build.VERSION.SDK_INT < 23) {
            // Reads the first entry of the task list, which must be non-empty; topActivity is then
            // required to be non-null for the class-name lookup below.
            topActivity = activityManager.getRunningTasks(1).get(0).topActivity;
        } else {
            topActivity = activityManager.getAppTasks().get(0).getTaskInfo().topActivity;
        }
        className = topActivity.getClassName();

        String name = context.getComponentName().getClassName();
        // Compares full class names, so if another activity such as WebPayActivity is on top the
        // result is false.
        return name.equals(className);
    }

    private enum PayWay {
        PayWayAlipay("支付宝", R.drawable.alipay),
        PayWayCMB("招商银行", R.drawable.zs),
        PayWayCCB("建设银行", R.drawable.jh),
        PayWayICBC("工商银行", 0),
        PayWayABC("农业银行", 0),
        PayWayBOC("中国银行", 0),
        PayWayChinaUnionPay("中国银联", 0),
        PayWayCRBE("中铁银通卡", 0);

        final String name;
        final int id;

        PayWay(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

}
