/*
 * Shows a date picker from today up to a configurable number of days ahead and preselects a
 * passed-in date if it falls in that range. The picked date goes back to the caller as soon as one
 * is tapped.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.os.Bundle;

import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;
import com.bellalio.view.SampleDecorator;
import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * 简介:选择出发日期。从今天起可预订的天数 (DAY_OF_YEAR, 默认60天) 内选一天,
 * 选中后以 "date" 返回 RESULT_OK;返回键不带数据。
 */
public class CalendarActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_picker);
        ((NavigationBar) findViewById(R.id.calendar_navigation_bar)).setTitle("选择日期");

        // Today is set to midnight, so the range starts at the beginning of the day. A passed date
        // later the same day, such as 10:00 today, is therefore not rejected as before today.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) today.clone();
        // 结束日不可选: 今天起共 days 天
        end.add(Calendar.DATE, getIntent().getIntExtra("DAY_OF_YEAR", 60));

        CalendarPickerView calendarView = (CalendarPickerView) findViewById(R.id.calendar_picker_view);
        calendarView.setDecorators(Collections.<CalendarCellDecorator>singletonList(new SampleDecorator()));
        CalendarPickerView.FluentInitializer initializer = calendarView.init(today.getTime(), end.getTime());
        Date date = (Date) getIntent().getSerializableExtra("date");
        // Only dates in the range from today up to, but not including, end are preselected. For
        // example, with 60 days from the 1st, the 1st qualifies but the day 60 days later does
        // not, so it matches the non-selectable end day.
        if (date != null && !date.before(today.getTime()) && date.before(end.getTime())) {
            initializer.withSelectedDate(date);
        }
        calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // Picking a date ends the screen at once, which is why onDateUnselected has
                // nothing to do.
                Intent data = new Intent();
                data.putExtra("date", date);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onDateUnselected(Date date) {
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after finish, so this exit animation replaces the default one; no enter
        // animation is given.
        overridePendingTransition(0, R.anim.push_buttom_out);
    }
}
