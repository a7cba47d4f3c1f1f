/*
 * Drives the reminder add, view, edit and delete screens through Robolectric as a user would, then
 * checks each outcome in three places: the rows DBHandler stores, the alarm left in AlarmManager,
 * and the day groups CalendarFragment lists. Small helpers click views and drain the main looper,
 * answer the date, time, place-picker and gallery dialogs, and read cursors back into strings.
 * setUp registers the Gallery provider before every test, so the path in a gallery answer's Uri is
 * the image path that gets saved. The view and edit tests share one stored reminder with id 42,
 * written by storeDentist before the app is launched.
 */
package tech.lordanex.vonschedulernotes;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * The reminder forms, each used from the app as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /** The gallery app as the test answers it: a picked image's DATA column is the Uri's path. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{uri.getPath()});
            return c;
        }
        /**
         * Only query carries data; type lookups and writes answer null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The handler is built on the application context the screens run in, so rows they write can
     * be read back here.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final DBHandler db = new DBHandler(app);

    @Before
    public void setUp() throws Exception {
        AppStart.offlinePicasso();
        Robolectric.setupContentProvider(Gallery.class, "reminder.gallery");
        // The tutorial has been seen.
        app.getSharedPreferences("show_case", Context.MODE_PRIVATE).edit().putBoolean("is_show_case_shown", false).commit();
    }

    /**
     * Runs the work the clicks posted to the main looper, so dialogs, fragment changes and list
     * updates are in place before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Months are zero-based as in Calendar: (2030, 0, 15) shows as "15/01/2030". The positive
     * button is pressed on the latest dialog, which the click has just opened.
     */
    private static void pickDate(Activity a, int id, int year, int month, int day) {
        click(a, id);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Unlike pickDate this does not drain the looper; every caller clicks or idles next, which
     * runs the posted work.
     */
    private static void pickTime(Activity a, int id, int hour, int minute) {
        click(a, id);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the map and answers the place picker. */
    private static void pickPlace(Activity a, int mapId) {
        // The map tap starts the place picker for a result; the answer's name, address, latitude
        // and longitude come back in the saved location as "1.5,2.5:Clinic,Main St".
        click(a, mapId);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("name", "Clinic")
                .putExtra("address", "Main St").putExtra("latitude", 1.5).putExtra("longitude", 2.5));
        idle();
    }

    /**
     * A RecyclerView has no view holders until it is measured and laid out, so the strip is given
     * an exact 1000 by 200 size first; without it the lookup returns null.
     */
    private static RecyclerView.ViewHolder tile(Activity a, int stripId, int position) {
        RecyclerView strip = a.findViewById(stripId);
        strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1000, 200);
        return strip.findViewHolderForAdapterPosition(position);
    }

    /** Taps the add tile of the image strip, chooses the gallery and answers it with path. */
    private static void addImage(Activity a, int stripId, String path) {
        // Tile 0 of the strip is the add tile; item 0 of the chooser it opens is the gallery.
        tile(a, stripId, 0).itemView.findViewById(R.id.note_adapter_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The path starts with a slash, so appending it to the authority gives a Uri whose path is
        // the path itself.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://reminder.gallery" + path)));
        idle();
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Calendar.set leaves the milliseconds of the current time in place; dividing by 1000 drops
     * them, so the result is whole seconds and compares with the alarm's trigger time in seconds.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /** The one alarm: its time (s), its request code and the notification's title and note. */
    private static void assertAlarm(long seconds, String id, String title, String note) {
        // Exactly one alarm must exist; a save that added a second alarm instead of replacing the
        // first fails here.
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(seconds, alarm.triggerAtTime / 1000);
        // The pending intent's request code is the reminder id as a number: "42" gives 42.
        assertEquals(Integer.parseInt(id), shadowOf(alarm.operation).getRequestCode());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(title, fired.getStringExtra("Title"));
        assertEquals(note, fired.getStringExtra("Note"));
    }

    /** The day group holding the calendar list entry with this id, or null. */
    private static CalendarListItemClass dayOf(String id) {
        // Scans the static list CalendarFragment shows and returns the first day group that holds
        // the id.
        for (CalendarListItemClass day : CalendarFragment.getItemList())
            for (CalendarListDateItemClass item : day.data)
                if (item.get_id().equals(id)) return day;
        return null;
    }

    private static CalendarListDateItemClass listed(String id) {
        // Throws a NullPointerException rather than returning null when no day holds the id,
        // because dayOf's result is used unchecked.
        for (CalendarListDateItemClass item : dayOf(id).data)
            if (item.get_id().equals(id)) return item;
        return null;
    }

    /** Row i of the reminders table as [id, date, time, title, note, location]. */
    private String[] reminder(int i) {
        // Fails the test when row i does not exist; the cursor is closed before the values are
        // returned.
        Cursor c = db.getAllReminders();
        assertTrue(c.moveToPosition(i));
        String[] row = {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)};
        c.close();
        return row;
    }

    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    private String imagesOf(String id) {
        StringBuilder paths = new StringBuilder();
        Cursor c = db.getReminderImages(id);
        // Every image row of the reminder must hold 0 in columns 1 and 3; the paths in column 4
        // are joined each with a trailing ';', as in "/sdcard/old.jpg;/sdcard/new.jpg;".
        while (c.moveToNext()) {
            assertEquals(0, c.getInt(1));
            assertEquals(0, c.getInt(3));
            paths.append(c.getString(4)).append(';');
        }
        c.close();
        return paths.toString();
    }

    private static MainActivity launch() {
        // The permissions are granted before launch, so the gallery and place picker find them
        // already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        return AppStart.launch().get();
    }

    private static void openAddReminder(MainActivity a) {
        // The floating button opens its menu first; only then can the add reminder entry be
        // clicked.
        click(a, R.id.calendarFloatingBtn);
        click(a, R.id.addReminder);
    }

    @Test
    public void addReminderFromCalendarTab() {
        MainActivity a = launch();
        View tab = a.findViewById(R.id.main_content);
        openAddReminder(a);
        // main_content is hidden while the add form is shown and visible again once it closes.
        assertEquals(View.GONE, tab.getVisibility());
        type(a, R.id.TitleAddR, "Dentist");
        // The device's Back key, pressed while the title has the focus, asks as the arrow does.
        a.findViewById(R.id.TitleAddR).requestFocus();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // The Back key must not finish the activity; it only opens the discard question.
        assertFalse(a.isFinishing());
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard Reminder?", shadowOf(discard).getTitle());
        // The negative answer keeps the form open with its contents.
        discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.GONE, tab.getVisibility());
        click(a, R.id.add_reminder_fragment_back);
        // The positive answer discards: the tab returns and no reminder row is written.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, tab.getVisibility());
        assertEquals(0, count(db.getAllReminders()));

        openAddReminder(a);
        type(a, R.id.TitleAddR, "Dentist");
        type(a, R.id.NoteAddR, "Bring card");
        pickDate(a, R.id.dateAddR, 2030, 0, 15);
        pickTime(a, R.id.timeAddR, 9, 30);
        assertEquals("15/01/2030", text(a, R.id.dateAddR));
        pickPlace(a, R.id.mapViewAddR);
        addImage(a, R.id.imageViewAddR, "/sdcard/a.jpg");
        // Done saves from the complete form: title, note, date, time, place and one image.
        click(a, R.id.add_reminder_fragment_done);

        String[] row = reminder(0);
        assertEquals("15/01/2030|09:30|Dentist|Bring card|1.5,2.5:Clinic,Main St",
                String.join("|", row[1], row[2], row[3], row[4], row[5]));
        assertEquals("/sdcard/a.jpg;", imagesOf(row[0]));
        assertAlarm(at(2030, 0, 15, 9, 30), row[0], "Dentist", "Bring card");
        // The reminder is listed under its own day, typed as a reminder and stored locally.
        assertEquals("15/01/2030", dayOf(row[0]).date);
        assertEquals("Reminder", listed(row[0]).getType());
        assertEquals("Local", listed(row[0]).getStorage());
        assertEquals(View.VISIBLE, tab.getVisibility());
    }

    @Test
    public void addReminderFromNote() throws Exception {
        // A real temporary file is used for the note's image, whose path must reach the reminder's
        // images unchanged.
        String image = File.createTempFile("note", ".jpg").getAbsolutePath();
        // Note 5 with one image is stored before launch, so the notes tab lists it.
        db.insertNote(5, "Groceries", "Milk", 1, "To Do", "17 Dec 2026,10:00", 0);
        db.insertImage(5, 0, 0, image);
        MainActivity a = launch();
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        ExpandableListView notes = a.findViewById(R.id.note_list);
        notes.expandGroup(0);
        // The child has to be clicked by its flat position, which exists only after its group is
        // expanded.
        notes.performItemClick(null, notes.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        idle();
        click(a, R.id.view_note_fragment_options);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup menu's listener is called directly with the "add to reminder" item, as a tap
        // on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_add_to_reminder));
        idle();

        assertEquals("Groceries", text(a, R.id.TitleAddR));
        // The form takes the note's title and text; the text is trimmed because the field may
        // carry surrounding whitespace.
        assertEquals("Milk", text(a, R.id.NoteAddR).trim());
        // Two tiles: the add tile and the note's image.
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.imageViewAddR)).getAdapter().getItemCount());
        pickDate(a, R.id.dateAddR, 2030, 1, 2);
        pickTime(a, R.id.timeAddR, 8, 0);
        click(a, R.id.add_reminder_fragment_done);

        String[] row = reminder(0);
        assertEquals("02/02/2030|08:00|Groceries", String.join("|", row[1], row[2], row[3]));
        assertEquals(image + ";", imagesOf(row[0]));
        // The notification's note is compared with the stored note column, whatever form the
        // copied note text has.
        assertAlarm(at(2030, 1, 2, 8, 0), row[0], "Groceries", row[4]);
        assertEquals("02/02/2030", dayOf(row[0]).date);
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_content).getVisibility());
        // After the save the main fragment stays hidden while the tab content shows.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_fragment).isHidden());
    }

    private static void openListed(MainActivity a, String id) {
        ExpandableListView list = a.findViewById(R.id.listView);
        // Maps the reminder's day group and its place in that group to the expandable list's
        // positions; expanding the group first gives the child a flat position.
        int group = CalendarFragment.getItemList().indexOf(dayOf(id));
        int child = dayOf(id).data.indexOf(listed(id));
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        idle();
    }

    private void storeDentist() {
        // Reminder 42 with one image, stored directly; editAndSave expects exactly this row with
        // only the title and time changed.
        db.insertReminder(42, "15/01/2030", "09:30", "Dentist", "Bring card", "1.5,2.5:Clinic,Main St");
        db.insertImage(0, 42, 0, "/sdcard/old.jpg");
    }

    /** Edit, new title and time, one more image, Done: the row, the images and the alarm. */
    private void editAndSave(Activity a) {
        // The view form is read-only until Edit is pressed.
        assertFalse(a.findViewById(R.id.TitleViewR).isEnabled());
        click(a, R.id.view_reminder_fragment_edit);
        assertTrue(a.findViewById(R.id.TitleViewR).isEnabled());
        type(a, R.id.TitleViewR, "Dentist moved");
        pickTime(a, R.id.timeViewR, 11, 15);
        addImage(a, R.id.imageViewViewR, "/sdcard/new.jpg");
        click(a, R.id.view_reminder_fragment_done);
        // The date, note and place stay as stored; only the title and time change.
        assertEquals("42|15/01/2030|11:15|Dentist moved|Bring card|1.5,2.5:Clinic,Main St", String.join("|", reminder(0)));
        // The stored image is kept and the new one is appended after it.
        assertEquals("/sdcard/old.jpg;/sdcard/new.jpg;", imagesOf("42"));
        // The alarm moves to 11:15 with the new title, still the only alarm.
        assertAlarm(at(2030, 0, 15, 11, 15), "42", "Dentist moved", "Bring card");
    }

    private void delete(Activity a) {
        click(a, R.id.view_reminder_fragment_delete);
        // The positive answer confirms the delete; the row and its alarm must both be gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count(db.getReminderById("42")));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void viewEditAndDeleteFromCalendarList() {
        storeDentist();
        MainActivity a = launch();
        openListed(a, "42");
        assertEquals("Dentist", text(a, R.id.TitleViewR));
        assertEquals("09:30", text(a, R.id.timeViewR));
        assertEquals("Clinic,Main St", text(a, R.id.mapViewTextViewR));
        // Two tiles: the add tile and the stored /sdcard/old.jpg.
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.imageViewViewR)).getAdapter().getItemCount());

        editAndSave(a);
        // The calendar list entry shows the edited title and time without a reload.
        assertEquals("Dentist moved", listed("42").getTitle());
        assertEquals("11:15", listed("42").getStime());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_content).getVisibility());
        // Moved to another day, it is listed on that day only.
        openListed(a, "42");
        click(a, R.id.view_reminder_fragment_edit);
        pickDate(a, R.id.dateViewR, 2030, 0, 16);
        click(a, R.id.view_reminder_fragment_done);
        // dayOf returns the first group holding the id, so this also shows it is no longer under
        // the 15th.
        assertEquals("16/01/2030", dayOf("42").date);

        openListed(a, "42");
        delete(a);
        assertNull(dayOf("42"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_content).getVisibility());
    }

    @Test
    public void viewEditAndDeleteFromSearch() {
        storeDentist();
        // The main activity is launched first; the search results activity is then built on its
        // own with a search intent.
        launch();
        // The lower-case query "dentist" must still find "Dentist".
        Intent search = new Intent(app, SearchResultsActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "dentist");
        SearchResultsActivity s = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        idle();
        ListView results = s.findViewById(R.id.search_results_list);
        View content = s.findViewById(R.id.search_content);
        results.performItemClick(null, 0, 0);
        idle();
        // The search list is hidden while the reminder is open, and shown again after save and
        // after delete.
        assertEquals(View.GONE, content.getVisibility());
        assertEquals("Dentist", text(s, R.id.TitleViewR));

        editAndSave(s);
        assertEquals(View.VISIBLE, content.getVisibility());
        results.performItemClick(null, 0, 0);
        idle();
        delete(s);
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    @Test
    public void floatingShortcutSavesAndFinishes() {
        // The shortcut service is created directly; its root container is tapped first to open its
        // buttons.
        FloatingShortcut shortcut = Robolectric.buildService(FloatingShortcut.class).create().get();
        shortcut.rootContainer.performClick();
        shortcut.reminderBtn.performClick();
        Intent floating = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The reminder button starts FloatingFragments with the fragment named in the "Fragment"
        // extra and a date in "Date".
        assertEquals("Reminder", floating.getStringExtra("Fragment"));
        FloatingFragments f = Robolectric.buildActivity(FloatingFragments.class, floating).setup().get();
        idle();
        // The form's date is the one the shortcut passed, shown unchanged.
        assertEquals(floating.getStringExtra("Date"), text(f, R.id.dateAddR));
        type(f, R.id.TitleAddR, "Call back");
        pickTime(f, R.id.timeAddR, 23, 59);
        click(f, R.id.add_reminder_fragment_done);

        String[] row = reminder(0);
        assertEquals(floating.getStringExtra("Date") + "|23:59|Call back", String.join("|", row[1], row[2], row[3]));
        // The stored dd/MM/yyyy date is split back to numbers for the alarm time: "15/01/2030"
        // gives at(2030, 0, 15, 23, 59), the month lowered by one for Calendar.
        String[] day = row[1].split("/");
        assertAlarm(at(Integer.parseInt(day[2]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[0]), 23, 59), row[0], "Call back", "");
        // No note was typed, so the alarm's note is empty, and saving finishes the floating
        // activity.
        assertTrue(f.isFinishing());
    }

    /** The strip's tile 0 adds; removing tile 1 of two images must drop the first path, not the second. */
    @Test
    public void removedImageIsNotSaved() {
        MainActivity a = launch();
        openAddReminder(a);
        // Each image is added through tile 0, so the strip reads add tile, first, second.
        addImage(a, R.id.imageViewAddR, "/sdcard/first.jpg");
        addImage(a, R.id.imageViewAddR, "/sdcard/second.jpg");
        RecyclerView.ViewHolder first = tile(a, R.id.imageViewAddR, 1);
        assertNotNull(first);
        // Removing tile 1 must remove the first path from the images to be saved, not the one
        // after it.
        first.itemView.findViewById(R.id.removeBtn).performClick();
        idle();
        pickDate(a, R.id.dateAddR, 2030, 0, 15);
        click(a, R.id.add_reminder_fragment_done);
        // A date is picked before Done; only the second image may be stored.
        assertEquals("/sdcard/second.jpg;", imagesOf(reminder(0)[0]));
    }
}
