/*
 * Header view that shows one selected date in a TextSwitcher and lets the user step it back or
 * forward by a day. A click on a step button first sets the slide direction. It then checks the
 * step against a window from today's midnight to 59 days after it. Only an allowed step moves the
 * date and tells the listener the new value. setDate must run before any step or isSameDate call,
 * since both read the stored date.
 */
package com.bellalio.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bellalio.dahuoji.R;
import com.squareup.timessquare.ToastView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Header with a switcher showing the selected date and buttons to move it by one day
 *
 */
public class DateSwitcherHeader extends RelativeLayout implements View.OnClickListener {

    /**
     * Shared static formatter used by setDate and by every step: month, day, then the weekday name
     * in the default locale.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 EEE");

    private TextSwitcher dateSwitcher;
    private OnDateChangedListener listener;

    private Date date;

    public DateSwitcherHeader(Context context) {
        super(context);
        init(context);
    }

    public DateSwitcherHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DateSwitcherHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DateSwitcherHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        View headView = inflate(context, R.layout.navigation_date_switcher, this);
        dateSwitcher = (TextSwitcher) headView.findViewById(R.id.date_switcher);

        // The factory builds the two TextViews the switcher alternates between, so it is set
        // before any text.
        dateSwitcher.setFactory(new BaseTextSwitcherFactory(getContext()));
        headView.findViewById(R.id.action_preview).setOnClickListener(this);
        headView.findViewById(R.id.action_next).setOnClickListener(this);
        headView.findViewById(R.id.layout_date).setOnClickListener(this);
    }

    /**
     * Both animations are forced to 500 ms whatever the resources specify, and they replace those
     * set by the previous click.
     */
    private void initAnimation(int inId, int outId) {
        Animation animationIn = AnimationUtils.loadAnimation(getContext(), inId);
        animationIn.setDuration(500);
        Animation animationOut = AnimationUtils.loadAnimation(getContext(), outId);
        animationOut.setDuration(500);
        dateSwitcher.setInAnimation(animationIn);
        dateSwitcher.setOutAnimation(animationOut);
    }

    private void setupPrevAnim() {
        initAnimation(R.anim.slide_top_in, R.anim.slide_bottom_out);
    }

    private void setupNextAnim() {
        initAnimation(R.anim.slide_bottom_in, R.anim.slide_top_out);
    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        this.listener = onDateChangedListener;
    }

    /**
     * setCurrentText swaps the text without animation; the steps use setText and animate.
     */
    public void setDate(Date date) {
        this.date = date;
        dateSwitcher.setCurrentText(dateFormat.format(date));
    }

    /**
     * Compares year and day of year only, ignoring time of day, so 23:59 and 00:01 of the same day
     * match.
     */
    public boolean isSameDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Calendar c1 = Calendar.getInstance();
        c1.setTime(this.date);
        return calendar.get(Calendar.YEAR) == c1.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == c1.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Calendar is lenient by default, so the day may overshoot the month. Stepping +1 from 31
     * January sets day 32, which rolls over to 1 February.
     */
    private void setDateValue(int value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int tempValue = calendar.get(Calendar.DATE);
        calendar.set(Calendar.DATE, tempValue + value);  //按天数移动日期,正数往后推,负数往前移动
        date = calendar.getTime();

        dateSwitcher.setText(dateFormat.format(date));
    }

    /**
     * Refuses the step when the selection minus 24 hours falls before today's midnight, compared
     * in whole seconds. From tomorrow 00:00, minus 24 h gives today 00:00, which is not earlier,
     * so the step is allowed. From any time today the step is refused.
     */
    private boolean setPreviewDate() {
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
        tempCalendar.set(Calendar.SECOND, 0);
        tempCalendar.set(Calendar.MINUTE, 0);
        long tempTime = tempCalendar.getTimeInMillis();

        long nowSelectedDateTime = date.getTime() - (24 * 60 * 60 * 1000);

        if (tempTime / 1000 > nowSelectedDateTime / 1000) {
            ToastView.toast(getContext(), "不能选择今天之前的日期哦！", "");
            return false;
        }

        setDateValue(-1);
        return true;
    }

    /**
     * The bound is today's midnight plus 59 days, and the step is refused if the selection plus 24
     * hours passes it. Today+58 at 00:00 steps to today+59 00:00, the last allowed value. At 10:00
     * on today+58 the step is refused.
     */
    private boolean setNextDate() {
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
        tempCalendar.set(Calendar.SECOND, 0);
        tempCalendar.set(Calendar.MINUTE, 0);
        int tempValue = tempCalendar.get(Calendar.DATE);
        tempCalendar.set(Calendar.DATE, tempValue + 59);
        long nextTempTime = tempCalendar.getTimeInMillis();

        long nextSelectedDateTime = date.getTime() + (24 * 60 * 60 * 1000);
        if (nextTempTime / 1000 < nextSelectedDateTime / 1000) {
            ToastView.toast(getContext(), "只能预订60天内的车次哦！", "");
            return false;
        }

        setDateValue(1);
        return true;
    }

    /**
     * Without a listener every click is ignored, including the date steps.
     */
    @Override
    public void onClick(View v) {
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.action_preview:
                // The direction is set before stepping because setText plays the animations
                // currently set. The listener hears only about a successful step and receives the
                // already moved date.
                setupPrevAnim();
                if (setPreviewDate())
                    listener.onPreviousClick(v, date);
                break;

            case R.id.action_next:
                setupNextAnim();
                if (setNextDate())
                    listener.onNextClick(v, date);
                break;
            case R.id.layout_date:
                listener.onDateClick(v);
                break;
        }
    }

    /**
     * Makes the switcher's TextViews, top-centred with one fixed text colour.
     */
    private class BaseTextSwitcherFactory implements ViewSwitcher.ViewFactory {

        private Context context;

        public BaseTextSwitcherFactory(Context ctx) {
            context = ctx;
        }

        @Override
        public View makeView() {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tv.setTextColor(Color.parseColor("#45c1f0"));
            return tv;
        }
    }

    /**
     * The previous and next callbacks receive the date after the step; onDateClick gets only the
     * clicked view.
     */
    public interface OnDateChangedListener {
        void onPreviousClick(View v, Date date);

        void onNextClick(View v, Date date);

        void onDateClick(View v);
    }
}
