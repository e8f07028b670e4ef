/*
 * Fills each calendar cell with three lines: holiday name, day of month and lunar date, with the
 * day enlarged and the holiday coloured.
 */
package com.bellalio.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.bellalio.utils.LunarCalendar;
import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarCellView;

import java.util.Date;

/**
 * Shows the holiday, the day of month and the lunar date in each calendar cell.
 */
@SuppressLint("ResourceAsColor")
public class SampleDecorator implements CalendarCellDecorator {
    public void decorate(CalendarCellView cellView, Date date) {
        LunarCalendar cal = new LunarCalendar();
        // Date's legacy getters count years from 1900 and months from 0, so both are shifted
        // before the lunar and holiday lookups.
        String day = cal.getLunarDate(date.getYear() + 1900, date.getMonth() + 1, date.getDate(), false);
        String holiday = cal.getHoliday(date.getMonth() + 1, date.getDate());
        String sDay = Integer.toString(date.getDate());

        SpannableString ss = new SpannableString(holiday + "\n" + sDay + "\n" + day);

        // Span ranges come from string lengths. With an empty holiday and day "7", the enlarged
        // span covers index 1 to 2 and the colour span only the first newline.
        ss.setSpan(new RelativeSizeSpan(2f), (holiday + "\n").length(), (holiday + "\n" + sDay).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.rgb(246, 181, 90)), 0, (holiday + "\n").length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        cellView.setText(ss);
        // Size 8 is in scaled pixels, and the day line draws at twice that.
        cellView.setTextSize(8);
    }
}
