// Stands in for the CollapsibleCalendar view of the Collapsible Calendar View library
// (com.shrikanthravi.collapsiblecalendarview), which no registry here serves: a month of day cells with previous and
// next month, today selected at the start; a tap on a day selects it and tells the listener; collapse shows only the
// week of the selected day, until a tap on the month name.
package com.shrikanthravi.collapsiblecalendarview.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shrikanthravi.collapsiblecalendarview.data.Day;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CollapsibleCalendar extends LinearLayout {

    public interface CalendarListener {
        void onDaySelect();

        void onItemClick(View v);

        void onDataUpdate();

        void onMonthChange();

        void onWeekChange(int position);
    }

    private final Calendar mMonth = Calendar.getInstance();
    private Day mSelected;
    private CalendarListener mListener;
    private final TextView mTitle;
    private final LinearLayout mWeeks;

    public CollapsibleCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        Calendar today = Calendar.getInstance();
        mSelected = new Day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout header = new LinearLayout(context);
        header.addView(cell("<"), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mTitle = cell("");
        header.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        header.addView(cell(">"), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        header.getChildAt(2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });
        // A tap on the month name shows the whole month again after a collapse.
        mTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                draw();
            }
        });
        addView(header);
        mWeeks = new LinearLayout(context);
        mWeeks.setOrientation(VERTICAL);
        addView(mWeeks);
        draw();
    }

    private TextView cell(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 6, 0, 6);
        view.setTextColor(Color.BLACK);
        return view;
    }

    private void changeMonth(int by) {
        mMonth.add(Calendar.MONTH, by);
        draw();
        if (mListener != null) {
            mListener.onMonthChange();
        }
    }

    /** Lays out the shown month in weeks from Sunday, the selected day marked. */
    private void draw() {
        mTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(mMonth.getTime()));
        mWeeks.removeAllViews();
        final int year = mMonth.get(Calendar.YEAR);
        final int month = mMonth.get(Calendar.MONTH);
        int offset = mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int i = 0; i < offset + days; i++) {
            if (i % 7 == 0) {
                week = new LinearLayout(getContext());
                week.setWeightSum(7);
                mWeeks.addView(week);
            }
            if (i < offset) {
                week.addView(cell(""), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                continue;
            }
            final int day = i - offset + 1;
            TextView view = cell(String.valueOf(day));
            if (year == mSelected.getYear() && month == mSelected.getMonth() && day == mSelected.getDay()) {
                view.setBackgroundColor(Color.parseColor("#3F51B5"));
                view.setTextColor(Color.WHITE);
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isEnabled()) {
                        return;
                    }
                    mSelected = new Day(year, month, day);
                    draw();
                    if (mListener != null) {
                        mListener.onDaySelect();
                    }
                }
            });
            week.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setCalendarListener(CalendarListener listener) {
        mListener = listener;
    }

    public Day getSelectedDay() {
        return mSelected;
    }

    /** Shows only the week that holds the selected day (the first week when it is in another month). */
    public void collapse(int duration) {
        int shown = 0;
        if (mMonth.get(Calendar.YEAR) == mSelected.getYear() && mMonth.get(Calendar.MONTH) == mSelected.getMonth()) {
            shown = (mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + mSelected.getDay() - 1) / 7;
        }
        for (int i = 0; i < mWeeks.getChildCount(); i++) {
            mWeeks.getChildAt(i).setVisibility(i == shown ? VISIBLE : GONE);
        }
    }
}
