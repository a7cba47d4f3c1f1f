// Stands in for the Day of the Collapsible Calendar View library (com.shrikanthravi.collapsiblecalendarview), which
// no registry here serves: a day of the calendar, month 0-based.
package com.shrikanthravi.collapsiblecalendarview.data;

public class Day {
    private final int mYear;
    private final int mMonth;
    private final int mDay;

    public Day(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }
}
