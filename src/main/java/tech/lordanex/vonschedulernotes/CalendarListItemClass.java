package tech.lordanex.vonschedulernotes;

import java.util.ArrayList;

/**
 * One day group of the calendar list: the day's date and its entries.
 */
public class CalendarListItemClass {
    String date;
    ArrayList<CalendarListDateItemClass> data = new ArrayList<>();

    CalendarListItemClass(String date) {
        this.date = date;
    }
}
