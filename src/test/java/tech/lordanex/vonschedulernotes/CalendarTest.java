package tech.lordanex.vonschedulernotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/**
 * The Calendar tab's list, day picking, drawer filters, selection and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DBHandler db = new DBHandler(app);
    /** Next year: every entry but the past reminder lies in October of it. */
    private final int y = Calendar.getInstance().get(Calendar.YEAR) + 1;
    private final String all = "25/11/" + (y - 2) + ": Dentist | 12/10/" + y + ": Birthday of Ann | 15/10/" + y
            + ": Conference | 17/10/" + y + ": Workshop | 18/10/" + y + ": Workshop | 20/10/" + y + ": Trip | 21/10/" + y
            + ": Trip | 22/10/" + y + ": Trip";
    private MainActivity activity;
    private String calendarId;
    /** Device ids that meet none of the local ones: the list tells entries apart by id, and the app's ids come from the clock. */
    private int deviceId = 100;

    @Before
    public void data() {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        app.getSharedPreferences("show_case", Context.MODE_PRIVATE).edit().putBoolean("is_show_case_shown", false).commit();
        db.insertReminder(1, "25/11/" + (y - 2), "10:30", "Dentist", "", "");
        db.insertReminder(2, "12/10/" + y, "09:00", "Birthday of Ann", "cake", "");
        db.insertEvent(3, "20/10/" + y, "22/10/" + y, "08:00", "18:00", "Trip", "", "1.5,2.5:Rome,Italy", 0, "Never", "0");
    }

    /** The device's calendar holds a Google account's calendar with two events, one over two days. */
    private void deviceEvents() {
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "ann@example.com");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "ann@example.com");
        calendarId = app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar).getLastPathSegment();
        event(calendarId, "Conference", 15, 10, 15, 12);
        event(calendarId, "Workshop", 17, 14, 18, 16);
    }

    private void event(String calendarId, String title, int day, int hour, int endDay, int endHour) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events._ID, ++deviceId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, millis(day, hour));
        event.put(CalendarContract.Events.DTEND, millis(endDay, endHour));
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }

    private long millis(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, Calendar.OCTOBER, day, hour, 0);
        return c.getTimeInMillis();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs a bounded number of frames: under Robolectric the list's smooth scroller keeps asking for frames. */
    private static void frames() {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private void launch(String... granted) {
        shadowOf(app).grantPermissions(granted);
        Robolectric.setupContentProvider(CalendarStoreProvider.class, CalendarContract.AUTHORITY);
        deviceEvents();
        activity = AppStart.launch().get();
        idle();
    }

    /** Answers the app's last permission request as the system's dialog does when the user allows it. */
    private void allow(String permission) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(permission);
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        idle();
    }

    private ExpandableListView list() {
        return activity.findViewById(R.id.listView);
    }

    /** The days and entries the list shows, in order; also checks that the list knows of every row. */
    private String listed() {
        idle();
        ExpandableListAdapter adapter = list().getExpandableListAdapter();
        StringBuilder s = new StringBuilder();
        int rows = adapter.getGroupCount();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            s.append(g == 0 ? "" : " | ").append(((CalendarListItemClass) adapter.getGroup(g)).date).append(":");
            for (int c = 0; c < adapter.getChildrenCount(g); c++, rows++) {
                s.append(c == 0 ? " " : ", ").append(((CalendarListDateItemClass) adapter.getChild(g, c)).getTitle());
            }
        }
        assertEquals(rows, list().getCount());
        return s.toString();
    }

    /** The row of a child, scrolled onto the screen. */
    private View row(int group, int child) {
        int flat = list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list().setSelection(flat);
        idle();
        return list().getChildAt(flat - list().getFirstVisiblePosition());
    }

    private void tap(int group, int child) {
        View row = row(group, child);
        list().performItemClick(row, list().getPositionForView(row), list().getItemIdAtPosition(list().getPositionForView(row)));
        idle();
    }

    private void longPress(int group, int child) {
        row(group, child).performLongClick();
        idle();
    }

    private void menu(int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        idle();
    }

    private void deleteConfirmed() {
        menu(R.id.delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete selected items?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void filter(int id) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    private int deviceEventCount() {
        return count(app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null));
    }

    private static TextView textView(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsRemindersEventsAndDeviceEventsByDay() {
        launch();
        assertEquals("25/11/" + (y - 2) + ": Dentist | 12/10/" + y + ": Birthday of Ann | 20/10/" + y + ": Trip | 21/10/"
                + y + ": Trip | 22/10/" + y + ": Trip", listed());
        allow(Manifest.permission.READ_CALENDAR);
        assertEquals(all, listed());
        View trip = row(5, 0);
        assertEquals("Trip", ((TextView) trip.findViewById(R.id.calendar_item_title)).getText().toString());
        assertEquals("08:00 - 18:00", ((TextView) trip.findViewById(R.id.calendar_item_time)).getText().toString());
        assertEquals("Until 22/10/" + y, ((TextView) trip.findViewById(R.id.calendar_item_end_date)).getText().toString());
        assertEquals("Rome,Italy", ((TextView) trip.findViewById(R.id.calendar_item_location)).getText().toString());
    }

    @Test
    public void tappingADaySetsTheDateNewItemsStartOn() {
        launch(Manifest.permission.READ_CALENDAR);
        View calendar = activity.findViewById(R.id.calendarView);
        View next = textView(calendar, ">");
        for (int m = Calendar.getInstance().get(Calendar.MONTH); m < 12 + Calendar.OCTOBER; m++) {
            next.performClick();
        }
        assertNotNull(textView(calendar, "October " + y));
        textView(calendar, "13").performClick();
        frames();
        assertEquals("13/10/" + y, activity.newDate);
        activity.findViewById(R.id.calendarFloatingBtn).performClick();
        activity.findViewById(R.id.addEvent).performClick();
        frames();
        assertEquals("13/10/" + y, ((TextView) activity.findViewById(R.id.startDateAddE)).getText().toString());
    }

    @Test
    public void drawerFiltersAndUncheckingShowsAllAgain() {
        launch(Manifest.permission.READ_CALENDAR);
        filter(R.id.nav_birthdays);
        assertEquals("12/10/" + y + ": Birthday of Ann", listed());
        filter(R.id.nav_birthdays);
        assertEquals(all, listed());
        filter(R.id.nav_events);
        assertEquals("15/10/" + y + ": Conference | 17/10/" + y + ": Workshop | 18/10/" + y + ": Workshop | 20/10/" + y
                + ": Trip | 21/10/" + y + ": Trip | 22/10/" + y + ": Trip", listed());
        filter(R.id.nav_events);
        filter(R.id.nav_local_events);
        assertEquals("25/11/" + (y - 2) + ": Dentist | 12/10/" + y + ": Birthday of Ann | 20/10/" + y + ": Trip | 21/10/"
                + y + ": Trip | 22/10/" + y + ": Trip", listed());
        filter(R.id.nav_local_events);
        filter(R.id.nav_reminders);
        assertEquals("25/11/" + (y - 2) + ": Dentist | 12/10/" + y + ": Birthday of Ann", listed());
        // The list attached is the one that redraws a selection.
        longPress(1, 0);
        assertEquals(Color.LTGRAY, ((CardView) row(1, 0).findViewById(R.id.calendar_list_item)).getCardBackgroundColor().getDefaultColor());
        longPress(1, 0);
        filter(R.id.nav_reminders);
        assertEquals(all, listed());
        filter(R.id.nav_holidays);
        TextView empty = activity.findViewById(R.id.emptyListText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No entries", empty.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.listContainer).getVisibility());
        filter(R.id.nav_holidays);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(all, listed());
    }

    @Test
    public void selectsByLongPressAndTapsThenDeletesFromEachStore() {
        launch(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        longPress(1, 0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.delete));
        assertEquals(Color.LTGRAY, ((CardView) row(1, 0).findViewById(R.id.calendar_list_item)).getCardBackgroundColor().getDefaultColor());
        tap(2, 0);
        tap(1, 0);
        assertEquals(Color.WHITE, ((CardView) row(1, 0).findViewById(R.id.calendar_list_item)).getCardBackgroundColor().getDefaultColor());
        tap(0, 0);
        deleteConfirmed();
        assertEquals(0, count(db.getReminderById("1")));
        assertEquals(1, count(db.getReminderById("2")));
        assertEquals(1, deviceEventCount());
        assertEquals("25/11/" + (y - 2) + ": | 12/10/" + y + ": Birthday of Ann | 15/10/" + y + ": | 17/10/" + y
                + ": Workshop | 18/10/" + y + ": Workshop | 20/10/" + y + ": Trip | 21/10/" + y + ": Trip | 22/10/" + y + ": Trip", listed());
        assertNotNull(toolbar.getMenu().findItem(R.id.search_bar));

        longPress(1, 0);
        menu(R.id.select_all);
        deleteConfirmed();
        assertEquals(0, count(db.getAllReminders()));
        assertEquals(0, count(db.getAllEvents()));
        assertEquals(0, deviceEventCount());
        assertEquals("", listed());
    }

    /** A selection delete takes every day's row of an entry, with one or all of its rows selected. */
    @Test
    public void aSelectionDeleteLeavesNoDayOfTheEntry() {
        db.insertReminder(4, "21/10/" + y, "07:00", "Bins", "", "");
        launch(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        longPress(6, 0); // Bins and Trip on one day, Workshop on both of its days
        tap(6, 1);
        tap(3, 0);
        tap(4, 0);
        deleteConfirmed();
        assertEquals(0, count(db.getAllEvents()));
        assertEquals(0, count(db.getReminderById("4")));
        assertEquals(1, deviceEventCount());
        assertEquals("25/11/" + (y - 2) + ": Dentist | 12/10/" + y + ": Birthday of Ann | 15/10/" + y + ": Conference | 17/10/" + y
                + ": | 18/10/" + y + ": | 20/10/" + y + ": | 21/10/" + y + ": | 22/10/" + y + ":", listed());
    }

    @Test
    public void deleteAfterDeleteAllAndAfterTheWritePermissionTakesOnlyTheSelectedEntry() {
        launch();
        longPress(0, 0);
        menu(R.id.select_all);
        deleteConfirmed();
        assertEquals("", listed());
        // The device events come in once the user allows reading the calendar.
        allow(Manifest.permission.READ_CALENDAR);
        assertEquals("15/10/" + y + ": Conference | 17/10/" + y + ": Workshop | 18/10/" + y + ": Workshop", listed());
        longPress(1, 0);
        deleteConfirmed();
        allow(Manifest.permission.WRITE_CALENDAR);
        assertEquals(1, deviceEventCount());
        assertEquals("15/10/" + y + ": Conference | 17/10/" + y + ": | 18/10/" + y + ":", listed());
    }

    /** A reminder and a device event after it deleted together, before writing to the calendar is allowed. */
    @Test
    public void aDeviceEventDeletedWithAReminderGoesOnceWritingIsAllowed() {
        db.deleteEventById("3");
        launch();
        event(calendarId, "Party", 12, 18, 12, 20);
        allow(Manifest.permission.READ_CALENDAR);
        longPress(1, 1);
        tap(1, 0);
        deleteConfirmed();
        allow(Manifest.permission.WRITE_CALENDAR);
        assertEquals(0, count(db.getReminderById("2")));
        assertEquals(2, deviceEventCount());
        assertEquals("25/11/" + (y - 2) + ": Dentist | 12/10/" + y + ": | 15/10/" + y + ": Conference | 17/10/" + y + ": Workshop | 18/10/" + y
                + ": Workshop", listed());
    }

    @Test
    public void aSavedEventIsListedOnEachDayItSpans() {
        launch(Manifest.permission.READ_CALENDAR);
        CalendarFragment fragment = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CalendarFragment) {
                fragment = (CalendarFragment) f;
            }
        }
        // What the event forms hand over after saving: a new day, and a day that has entries.
        fragment.updateList("7", "13/10/" + y, "16/10/" + y, "10:00", "11:00", "Fair", "", "", "Event", "Local");
        fragment.updateList("8", "20/10/" + y, "21/10/" + y, "10:00", "11:00", "Expo", "", "", "Event", "Not Local");
        assertEquals("25/11/" + (y - 2) + ": Dentist | 12/10/" + y + ": Birthday of Ann | 13/10/" + y + ": Fair | 14/10/" + y
                + ": Fair | 15/10/" + y + ": Conference, Fair | 16/10/" + y + ": Fair | 17/10/" + y + ": Workshop | 18/10/" + y
                + ": Workshop | 20/10/" + y + ": Trip, Expo | 21/10/" + y + ": Trip, Expo | 22/10/" + y + ": Trip", listed());
        // An edit moves and renames Trip, a delete takes Fair: neither is left on its old days.
        fragment.updateList("3", "21/10/" + y, "23/10/" + y, "08:00", "18:00", "Tour", "", "", "Event", "Local");
        fragment.deleteItem("7");
        assertEquals("25/11/" + (y - 2) + ": Dentist | 12/10/" + y + ": Birthday of Ann | 13/10/" + y + ": | 14/10/" + y
                + ": | 15/10/" + y + ": Conference | 16/10/" + y + ": | 17/10/" + y + ": Workshop | 18/10/" + y
                + ": Workshop | 20/10/" + y + ": Expo | 21/10/" + y + ": Expo, Tour | 22/10/" + y + ": Tour | 23/10/" + y + ": Tour", listed());
    }

    /** A day's reminder, local event and device event share its one header, however each store pads it. */
    @Test
    public void everyEntryOfADayIsUnderItsOneHeader() {
        // Keys as the stores write them: a day picked on the calendar, an event's padded day, a device event.
        db.insertReminder(4, "15/10/" + y, "09:00", "Vote", "", "");
        db.insertReminder(5, "5/10/" + y, "09:00", "Call", "", "");
        db.insertEvent(6, "5/10/" + y, "5/10/" + y, "10:00", "11:00", "Fair", "", "", 0, "Never", "0");
        launch();
        event(calendarId, "Expo", 5, 12, 5, 13);
        allow(Manifest.permission.READ_CALENDAR);
        assertEquals("25/11/" + (y - 2) + ": Dentist | 5/10/" + y + ": Call, Fair, Expo | 12/10/" + y + ": Birthday of Ann | 15/10/" + y
                + ": Vote, Conference | 17/10/" + y + ": Workshop | 18/10/" + y + ": Workshop | 20/10/" + y + ": Trip | 21/10/" + y
                + ": Trip | 22/10/" + y + ": Trip", listed());
    }

    /** With only later entries, allowing the calendar lists them and ends the start's scroll at the first day. */
    @Test
    public void onlyLaterEntriesComeUpReady() {
        db.deleteAllReminders();
        db.deleteAllEvents();
        launch();
        app.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, "title = 'Workshop'", null);
        event(calendarId, "Fair", 1, 10, 1, 11);
        event(calendarId, "Expo", 2, 10, 2, 11);
        allow(Manifest.permission.READ_CALENDAR);
        assertEquals("01/10/" + y + ": Fair | 02/10/" + y + ": Expo | 15/10/" + y + ": Conference", listed());
        assertTrue(list().isClickable());
    }

    /** A recurring device event, stored with no end, is listed on its first day only. */
    @Test
    public void aDeviceEventWithNoEndIsListedOnItsFirstDay() {
        launch();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -3);
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Standup");
        event.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        allow(Manifest.permission.READ_CALENDAR);
        assertEquals(1, listed().split("Standup", -1).length - 1);
    }

    /** Reminders at 09:00 on every second day from 24 days ago to 2 days ago, the only entries: more than the screen holds. */
    private String everySecondDayBeforeToday() {
        db.deleteAllReminders();
        db.deleteAllEvents();
        StringBuilder days = new StringBuilder();
        for (int d = -24; d <= -2; d += 2) {
            String date = day(d);
            db.insertReminder(30 + d, date, "09:00", "Walk", "", "");
            days.append(days.length() == 0 ? "" : " | ").append(date).append(": Walk");
        }
        return days.toString();
    }

    private static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return String.format(Locale.ENGLISH, "%02d/%02d/%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /**
     * Starts the app and checks that the start ended with the list's last row in view and the list clickable, and that
     * a swipe afterwards is not pulled back. A start whose scroll never ends keeps the main looper busy for good: a
     * minute on, the display's frames pause, so that the start returns and the test fails instead.
     */
    private void comesUpReadyAtTheEnd(String days) throws InterruptedException {
        Thread pause = new Thread(() -> {
            try {
                Thread.sleep(60000);
                ShadowChoreographer.setPaused(true);
            } catch (InterruptedException ended) {
                // The start ended in time.
            }
        });
        pause.start();
        launch();
        pause.interrupt();
        pause.join();
        frames();
        assertEquals(days, listed());
        assertTrue(list().getCount() > list().getChildCount());
        assertEquals(list().getCount() - 1, list().getLastVisiblePosition());
        assertTrue(list().isClickable());
        list().smoothScrollToPosition(0);
        frames();
        assertEquals(0, list().getFirstVisiblePosition());
    }

    /** With only earlier entries, more than the screen holds, the start's scroll ends at the last day. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn as the start draws: with these row heights the fault shows
    public void onlyEarlierEntriesComeUpReady() throws InterruptedException {
        comesUpReadyAtTheEnd(everySecondDayBeforeToday());
    }

    /** With today the last of more days than the screen holds, the start's scroll ends at today. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void todayAsTheLastDayComesUpReady() throws InterruptedException {
        String days = everySecondDayBeforeToday();
        db.insertReminder(40, day(0), "23:00", "Read", "", "");
        comesUpReadyAtTheEnd(days + " | " + day(0) + ": Read");
    }

    /** Select all under a drawer filter deletes only the entries it shows. */
    @Test
    public void selectAllUnderAFilterDeletesOnlyWhatItShows() {
        launch(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        filter(R.id.nav_birthdays);
        longPress(0, 0);
        menu(R.id.select_all);
        deleteConfirmed();
        assertEquals(0, count(db.getReminderById("2")));
        assertEquals(1, count(db.getReminderById("1")));
        assertEquals(1, count(db.getAllEvents()));
        assertEquals(2, deviceEventCount());
    }
}
