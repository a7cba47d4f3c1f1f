/*
 * Drives the app's event screens under Robolectric: adding local and device-calendar events, the
 * discard prompt, the quick-access notification, the search screen, and viewing, editing and
 * deleting events. Each test grants permissions, launches the activity into the shared activity
 * field, and works the UI through the helpers below. Intents started for a result are answered
 * with canned results. Results are checked in two stores: the local DBHandler tables and the
 * CalendarContract provider, which is read through the content resolver. The view helpers need
 * launch or an explicit activity build first, because they all look up views in the current
 * activity.
 */
package tech.lordanex.vonschedulernotes;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_CALENDAR;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.SearchManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarStoreProvider;
import com.google.android.gms.location.places.ui.PlacePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Add an event, view/edit/delete it, invitees. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class EventTest {
    private Application app;
    private Activity activity;

    /** The gallery app as the test answers it: a picked image's DATA column is the file of that name. */
    public static class Gallery extends ContentProvider {
        /**
         * Returning true lets Robolectric finish creating the provider so that query can be
         * reached.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{getContext().getFilesDir() + "/" + uri.getLastPathSegment()});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The flag is written as false before every test, so each launch starts from the same
        // stored preference state.
        app.getSharedPreferences("show_case", 0).edit().putBoolean("is_show_case_shown", false).apply();
        AppStart.offlinePicasso();
    }

    // ---- helpers -------------------------------------------------------------------------------

    private void launch(String... grants) {
        shadowOf(app).grantPermissions(grants);
        // Permissions are granted before the activity is built, so the app sees them from its
        // first check.
        activity = AppStart.launch().get();
    }

    /** Runs a bounded number of tasks: under Robolectric the list's smooth scroller keeps asking for frames. */
    private void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stops after 200 tasks or when the looper reports no scheduled time, so a task that keeps
        // rescheduling itself cannot hang the test.
        for (int i = 0; i < 200 && looper.getNextScheduledTaskTime().toMillis() > 0; i++) looper.runOneTask();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        // Each click also drains the main looper, so dialogs, fragment changes and database writes
        // are visible to the next assertion.
        view(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The device's Back key, pressed while this field has the focus. */
    private void backKeyIn(int field) {
        view(field).requestFocus();
        // A down and an up event are both sent, because a press is completed by the key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void openAddEvent() {
        // The floating button has to be clicked first; the add-event entry is then clicked to open
        // the form.
        click(R.id.calendarFloatingBtn);
        click(R.id.addEvent);
    }

    /** Pops the activities started for a result until the one with this action, as its app would get it. */
    private Intent started(String action) {
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // Intents ahead of the match are consumed and dropped, so each request can be found
            // only once and must be answered in the order the test triggers it.
            if (action.equals(r.intent.getAction())) return r.intent;
        }
        // Fails the test when the queue runs out without a start carrying this action.
        throw new AssertionError("not started: " + action);
    }

    private void answer(Intent request, Intent result) {
        // The result is always RESULT_OK and is delivered against the same request intent that
        // started() returned.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    private void pickPlace(int mapView, String name, String address, double lat, double lng) {
        click(mapView);
        // The place comes back only as these four extras; the form then shows it as
        // "name,address".
        answer(started(PlacePicker.ACTION_PICK_PLACE), new Intent().putExtra("name", name)
                .putExtra("address", address).putExtra("latitude", lat).putExtra("longitude", lng));
    }

    /**
     * An 8×8 blue PNG held in memory is the image content for both the gallery and the camera
     * paths.
     */
    private static byte[] png() {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void tapAddImage(int strip, int choice) {
        RecyclerView rv = view(strip);
        // The strip's adapter position 0 holds the add tile; tapping its image opens a chooser
        // whose item 0 is the gallery and item 1 is the camera, as the two callers use them.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.note_adapter_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        idle();
    }

    private void addGalleryImage(int strip) throws IOException {
        try (FileOutputStream out = new FileOutputStream(app.getFilesDir() + "/beach.png")) {
            out.write(png());
        }
        // The provider is registered under the test.gallery authority, so the pick result's URI
        // resolves through Gallery.query to the file written just above.
        Robolectric.buildContentProvider(Gallery.class).create("test.gallery");
        tapAddImage(strip, 0);
        answer(started(Intent.ACTION_PICK), new Intent().setData(Uri.parse("content://test.gallery/beach.png")));
    }

    private void addCameraImage(int strip) {
        tapAddImage(strip, 1);
        Intent request = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera request names where the photo goes; the PNG is registered as that URI's
        // stream, and the result carries no data because the image is read from the output URI.
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(png()));
        answer(request, new Intent());
    }

    private void setAlarm(int button, String value, int unit) {
        click(button);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.alarm_value)).setText(value);
        // The unit control is clicked before Done; with an empty value the dialog stays open, as
        // the add and edit tests check.
        d.findViewById(unit).performClick();
        d.findViewById(R.id.alarm_done).performClick();
        idle();
    }

    private void chooseCalendar(int position) {
        click(R.id.event_calendar);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.choose_calendar_list);
        // Positions count from the top of the calendar list; the tests pick position 1 to reach
        // the calendar they inserted.
        list.performItemClick(null, position, position);
        idle();
    }

    private void invite(String name, String email) {
        type(R.id.invite_name, name);
        type(R.id.invite_email, email);
        // Each add appends one invitee to the invites_list shown as "Name <email>".
        click(R.id.invite_add);
    }

    private void dialogButton(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // which is one of AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE on the most recently
        // shown alert.
        d.getButton(which).performClick();
        idle();
    }

    /** The calendar list's entry with this title, as group and child position, or null. */
    private int[] find(String title) {
        // Searches every group and child of the calendar list and returns the first child whose
        // title matches; tests use a null result to show an entry has gone.
        ExpandableListAdapter a = ((ExpandableListView) view(R.id.listView)).getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (title.equals(((CalendarListDateItemClass) a.getChild(g, c)).getTitle())) return new int[]{g, c};
        return null;
    }

    private void tap(String title) {
        ExpandableListView list = view(R.id.listView);
        int[] p = find(title);
        // The group is expanded first, because a collapsed group's child has no flat list position
        // to click. The title must exist, or p is null here.
        list.expandGroup(p[0]);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(p[0], p[1])), p[1]);
        idle();
    }

    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        // Arguments come in key and value pairs. A Long value is stored as a number and any other
        // value is cast to String, which is why the callers pass 1L and 30L, and why millis
        // results arrive boxed as Long.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Long) v.put((String) kv[i], (Long) kv[i + 1]);
            else v.put((String) kv[i], (String) kv[i + 1]);
        }
        return v;
    }

    private long insert(Uri uri, Object... kv) {
        // The provider's insert returns a URI ending in the new row id, for example .../events/7
        // gives 7.
        return ContentUris.parseId(app.getContentResolver().insert(uri, values(kv)));
    }

    private List<String> column(Uri uri, String col, String selection, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[]{col}, selection, args, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    private static long millis(String dateTime) throws Exception {
        // Parses in the default time zone at minute precision and accepts unpadded fields. For
        // example, "17/12/2026 09:30" and "5/1/2027 07:00" both parse.
        return new SimpleDateFormat("d/M/yyyy HH:mm", Locale.ENGLISH).parse(dateTime).getTime();
    }

    private Notification fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires whichever alarm is due first and runs its follow-up work, then returns the most
        // recently posted notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.get(all.size() - 1);
    }

    // ---- Add an event ---------------------------------------------------------------------

    @Test
    public void addsLocalEventWithPlaceImagesAndAlarm() throws Exception {
        launch(ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE, CAMERA, WRITE_EXTERNAL_STORAGE);
        openAddEvent();
        // The calendar list's main content is hidden for as long as the add form is open.
        assertEquals(View.GONE, view(R.id.main_content).getVisibility());
        type(R.id.TitleAddE, "Launch party");
        type(R.id.NoteAddE, "Bring cake");
        pickPlace(R.id.mapViewAddE, "Harbour Cafe", "1 Quay St", 51.5, -0.125);
        assertEquals("Harbour Cafe,1 Quay St", text(R.id.mapViewTextAddE));
        addGalleryImage(R.id.imageViewAddE);
        addCameraImage(R.id.imageViewAddE);
        // A count of 3 is the add tile plus the gallery and camera images; only those two images
        // reach the database.
        assertEquals(3, ((RecyclerView) view(R.id.imageViewAddE)).getAdapter().getItemCount());
        // A unit or Done before a number is typed waits for the number.
        setAlarm(R.id.event_alarm, "", R.id.alarm_weeks);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        setAlarm(R.id.event_alarm, "15", R.id.alarm_minutes);
        assertEquals("15 Minutes Before", text(R.id.event_alarm));
        // Computed before Done from the form's default start, in the same minute precision as the
        // fields.
        long start = millis(text(R.id.startDateAddE) + " " + text(R.id.startTimeAddE));
        click(R.id.add_event_fragment_done);

        assertEquals(View.VISIBLE, view(R.id.main_content).getVisibility());
        DBHandler db = new DBHandler(app);
        Cursor row = db.getAllEvents();
        assertTrue(row.moveToFirst());
        String id = row.getString(0);
        assertEquals("Launch party", row.getString(5));
        // The stored location is "lat,lng:name,address", so 51.5 and -0.125 come before the place
        // text.
        assertEquals("51.5,-0.125:Harbour Cafe,1 Quay St", row.getString(7));
        // Column 10 holds the alarm offset in milliseconds: 15 minutes × 60,000 = 900000.
        assertEquals("900000", row.getString(10));
        assertEquals(2, db.getEventImages(id).getCount());
        assertNotNull(find("Launch party"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A one-minute margin is allowed because start was read back from minute-precision text.
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm().triggerAtTime - (start - 900000)) < 60000);
        Notification n = fireAlarm();
        assertEquals("Launch party", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bring cake", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void addsDeviceEventWithInviteesAndReminder() throws Exception {
        launch(READ_CALENDAR, WRITE_CALENDAR);
        long cal = insert(CalendarContract.Calendars.CONTENT_URI, "account_name", "amy@example.com", "calendar_displayName", "Amy");
        openAddEvent();
        type(R.id.TitleAddE, "Design review");
        chooseCalendar(1);
        // The field shows the account name, not the calendar's display name.
        assertEquals("amy@example.com", text(R.id.event_calendar));
        // The image strip is hidden once a device calendar is chosen.
        assertEquals(View.GONE, view(R.id.imageViewAddE).getVisibility());

        click(R.id.add_invites_AddE);
        assertEquals(View.GONE, view(R.id.addEventContent).getVisibility());
        invite("Bob", "bob@example.com");
        invite("Cy", "cy@example.com");
        invite("Dee", "dee@example.com");
        ((ListView) view(R.id.invites_list)).performItemClick(null, 0, 0);
        click(R.id.invites_done);
        assertEquals(View.VISIBLE, view(R.id.addEventContent).getVisibility());
        // Every email in the field is followed by a comma, including the last one.
        assertEquals("cy@example.com,dee@example.com,", text(R.id.add_invites_AddE));
        // A second visit starts from the invitees so far, and the field shows what is saved.
        click(R.id.add_invites_AddE);
        assertEquals("Cy <cy@example.com>", ((ListView) view(R.id.invites_list)).getAdapter().getItem(0));
        invite("Eve", "eve@example.com");
        click(R.id.invites_done);
        assertEquals("cy@example.com,dee@example.com,eve@example.com,", text(R.id.add_invites_AddE));

        setAlarm(R.id.event_alarm, "2", R.id.alarm_hours);
        long start = millis(text(R.id.startDateAddE) + " " + text(R.id.startTimeAddE));
        click(R.id.add_event_fragment_done);

        Uri events = CalendarContract.Events.CONTENT_URI;
        String id = column(events, "_id", "title=?", "Design review").get(0);
        assertEquals(String.valueOf(cal), column(events, "calendar_id", "_id=?", id).get(0));
        // Compared in whole minutes, because the form fields carry no seconds.
        assertEquals(start / 60000, Long.parseLong(column(events, "dtstart", "_id=?", id).get(0)) / 60000);
        // With no place picked, the provider's location is an empty string rather than null.
        assertEquals("", column(events, "eventLocation", "_id=?", id).get(0));
        assertEquals(TimeZone.getDefault().getID(), column(events, "eventTimezone", "_id=?", id).get(0));
        assertEquals("[cy@example.com, dee@example.com, eve@example.com]",
                column(CalendarContract.Attendees.CONTENT_URI, "attendeeEmail", "event_id=?", id).toString());
        // 2 hours from setAlarm gives a single reminder of 2 × 60 = 120 minutes.
        assertEquals("[120]", column(CalendarContract.Reminders.CONTENT_URI, "minutes", "event_id=?", id).toString());
        assertEquals(View.VISIBLE, view(R.id.main_content).getVisibility());
        assertNotNull(find("Design review"));
    }

    @Test
    public void addFormAsksBeforeDiscardAndStartPickerOpensOnStartDate() {
        launch();
        openAddEvent();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        click(R.id.endDateAddE);
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The end date is set two days ahead so the test can check that the start picker still
        // opens on today.
        end.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        end.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Dates are shown zero-padded as dd/MM/yyyy, for example 05/01/2027.
        assertEquals(String.format(Locale.ENGLISH, "%02d/%02d/%04d", later.get(Calendar.DAY_OF_MONTH),
                later.get(Calendar.MONTH) + 1, later.get(Calendar.YEAR)), text(R.id.endDateAddE));

        click(R.id.startDateAddE);
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), start.getDatePicker().getDayOfMonth());
        start.dismiss();

        // The device's Back key, pressed while the title has the focus, asks as the arrow does.
        type(R.id.TitleAddE, "Dentist");
        backKeyIn(R.id.TitleAddE);
        assertEquals("Discard Event?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The negative button keeps the form open with its typed title.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, view(R.id.addEventContent).getVisibility());
        click(R.id.add_event_fargment_back);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        // After another negative answer, the main content stays hidden and the form stays up.
        assertEquals(View.GONE, view(R.id.main_content).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.addEventContent).getVisibility());
        click(R.id.add_event_fargment_back);
        // The positive answer discards the form and brings the calendar list back.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, view(R.id.main_content).getVisibility());
        assertFalse(view(R.id.addEventContent).isShown());
    }

    @Test
    public void quickAccessNotificationOpensEventFormThatSavesForToday() throws Exception {
        launch(READ_CALENDAR, WRITE_CALENDAR);
        insert(CalendarContract.Calendars.CONTENT_URI, "account_name", "amy@example.com", "calendar_displayName", "Amy");
        // The broadcast posts the quick-access notification under id 12; its second action is the
        // add-event one.
        app.sendBroadcast(new Intent(app, FloatingNotificationReceiver.class));
        idle();
        Notification quick = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12);
        assertEquals("Add Event", quick.actions[1].title.toString());
        // The activity is built from the action's saved intent, as tapping the action would start
        // it.
        activity = Robolectric.buildActivity(FloatingFragments.class, shadowOf(quick.actions[1].actionIntent).getSavedIntent()).setup().get();
        idle();

        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        // A form opened this way starts on today's date.
        assertEquals(today, text(R.id.startDateAddE));
        type(R.id.TitleAddE, "Dentist");
        chooseCalendar(1);
        click(R.id.add_event_fragment_done);
        assertEquals(1, column(CalendarContract.Events.CONTENT_URI, "_id", "title=?", "Dentist").size());
        // Saving from this entry point also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    // ---- View, edit and delete an event ------------------------------------------------

    @Test
    public void viewsEditsAndDeletesLocalEvent() throws Exception {
        launch(ACCESS_FINE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE);
        openAddEvent();
        type(R.id.TitleAddE, "Team lunch");
        type(R.id.NoteAddE, "Pizza");
        pickPlace(R.id.mapViewAddE, "Harbour Cafe", "1 Quay St", 51.5, -0.125);
        setAlarm(R.id.event_alarm, "15", R.id.alarm_minutes);
        click(R.id.add_event_fragment_done);
        DBHandler db = new DBHandler(app);
        Cursor row = db.getAllEvents();
        row.moveToFirst();
        String id = row.getString(0);

        tap("Team lunch");
        assertEquals(View.GONE, view(R.id.main_content).getVisibility());
        assertEquals("Team lunch", text(R.id.TitleViewE));
        assertEquals("Harbour Cafe,1 Quay St", text(R.id.mapViewTextViewE));
        // The viewed event's fields stay disabled until Edit is pressed.
        assertFalse(view(R.id.TitleViewE).isEnabled());
        click(R.id.view_event_fargment_edit);
        assertTrue(view(R.id.TitleViewE).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.view_event_fragment_done).getVisibility());
        type(R.id.TitleViewE, "Team dinner");
        backKeyIn(R.id.TitleViewE);
        assertEquals("Discard Event?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The negative answer keeps the edits, so the later save stores "Team dinner".
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        addCameraImage(R.id.imageViewViewE);
        click(R.id.view_event_fragment_done);

        row = db.getEventById(id);
        assertTrue(row.moveToFirst());
        assertEquals("Team dinner", row.getString(5));
        assertEquals("51.5,-0.125:Harbour Cafe,1 Quay St", row.getString(7));
        // Only the camera image added during the edit was stored, so the count is 1.
        assertEquals(1, db.getEventImages(id).getCount());
        assertEquals(View.VISIBLE, view(R.id.main_content).getVisibility());
        assertNotNull(find("Team dinner"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Saving an edited event leaves exactly one alarm, and its intent carries the new title
        // under the "Title" extra.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("Team dinner", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("Title"));

        tap("Team dinner");
        click(R.id.view_event_fargment_edit);
        setAlarm(R.id.event_alarm_ViewE, "", R.id.alarm_weeks);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Cancelling the alarm from the edit form removes the scheduled alarm before anything is
        // saved.
        click(R.id.cancel_alarmViewE);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Leaves the view screen so the next tap reopens the event from the list.
        click(R.id.view_event_fargment_back);

        tap("Team dinner");
        click(R.id.view_event_fargment_delete);
        // The event row is removed only after the delete confirmation's positive button.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(db.getEventById(id).moveToFirst());
        assertNull(find("Team dinner"));
        assertEquals(View.VISIBLE, view(R.id.main_content).getVisibility());
    }

    @Test
    public void editsAndDeletesEventOpenedFromSearch() {
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
        // The row is written straight to the database with id 4242 and today's dates, so the
        // search can find it without going through the add form.
        db.insertEvent(4242, today, today, "10:00", "11:00", "Picnic", "Park", "", 0, "Never", "0");
        launch();
        // the search widget starts the results screen; an event opened there has no calendar list as parent
        activity = Robolectric.buildActivity(SearchResultsActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "picnic")).setup().get();
        ((ListView) view(R.id.search_results_list)).performItemClick(null, 0, 0);
        idle();
        // The results list is hidden while the event is open and shown again after save or delete.
        assertEquals(View.GONE, view(R.id.search_content).getVisibility());
        click(R.id.view_event_fargment_edit);
        type(R.id.TitleViewE, "Picnic lunch");
        click(R.id.view_event_fragment_done);
        Cursor row = db.getEventById("4242");
        assertTrue(row.moveToFirst());
        // Column 5 of the event row holds the title, here the edited one.
        assertEquals("Picnic lunch", row.getString(5));
        assertEquals(View.VISIBLE, view(R.id.search_content).getVisibility());

        ((ListView) view(R.id.search_results_list)).performItemClick(null, 0, 0);
        idle();
        click(R.id.view_event_fargment_delete);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(db.getEventById("4242").moveToFirst());
        assertEquals(View.VISIBLE, view(R.id.search_content).getVisibility());
    }

    // ---- A device event, its invitees and reminder ------------------------------

    @Test
    public void editsDeviceEventInviteesKeepingTimeAndReminder() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // The date is written unpadded in day/month/year order, to match millis' pattern; for
        // example, 5/1/2027.
        String date = day.get(Calendar.DAY_OF_MONTH) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.YEAR);
        // the device already holds these when the app starts
        Robolectric.setupContentProvider(CalendarStoreProvider.class, CalendarContract.AUTHORITY);
        long cal = insert(CalendarContract.Calendars.CONTENT_URI, "account_name", "amy@example.com", "calendar_displayName", "Amy");
        // a recurring event has no DTEND
        insert(CalendarContract.Events.CONTENT_URI, "calendar_id", cal, "title", "Gym", "dtstart", millis(date + " 07:00"), "eventLocation", "Hall");
        long board = insert(CalendarContract.Events.CONTENT_URI, "calendar_id", cal, "title", "Board meeting", "description", "Q3",
                "eventLocation", "https://meet.example.com/q3",
                "dtstart", millis(date + " 15:30"), "dtend", millis(date + " 16:30"), "hasAlarm", 1L, "hasAttendeeData", 1L);
        // A 30-minute reminder and one attendee are attached to the board meeting; method 1 is
        // passed through to the provider as given.
        insert(CalendarContract.Reminders.CONTENT_URI, "event_id", board, "minutes", 30L, "method", 1L);
        insert(CalendarContract.Attendees.CONTENT_URI, "event_id", board, "attendeeName", "Bob", "attendeeEmail", "bob@example.com");
        long lunch = insert(CalendarContract.Events.CONTENT_URI, "calendar_id", cal, "title", "Lunch",
                "dtstart", millis(date + " 12:00"), "dtend", millis(date + " 13:00"), "hasAlarm", 1L);
        // Lunch gets its own 10-minute reminder, so the test can later show that editing another
        // event leaves it alone.
        insert(CalendarContract.Reminders.CONTENT_URI, "event_id", lunch, "minutes", 10L, "method", 1L);
        launch(READ_CALENDAR, WRITE_CALENDAR);

        // The event opens while calendar reading is off; the form fills once it is allowed.
        shadowOf(app).denyPermissions(READ_CALENDAR);
        tap("Gym");
        // Opening the event while reading is denied must raise a request whose first permission is
        // READ_CALENDAR.
        PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(READ_CALENDAR, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(READ_CALENDAR);
        // Clears the pending-request flag that the framework Activity keeps, since no real
        // permission dialog completes the request under the test.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so the form fills in as if the user
        // allowed access.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0});
        idle();
        // An event with no end shows an end date equal to its start date.
        assertEquals(text(R.id.startDateViewE), text(R.id.endDateViewE));
        assertEquals("07:00", text(R.id.startTimeViewE).trim());
        click(R.id.view_event_fargment_edit);
        click(R.id.startDateViewE);
        // While editing, the start picker opens on the event's own day, tomorrow, rather than on
        // today.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
        ShadowDialog.getLatestDialog().dismiss();
        type(R.id.TitleViewE, "Gym class");
        // Clearing the place makes the saved event's location an empty string.
        click(R.id.clear_locationViewE);
        click(R.id.view_event_fragment_done);
        // Exactly one event has the new title, so the save updated the row instead of adding a new
        // one.
        assertEquals(1, column(CalendarContract.Events.CONTENT_URI, "_id", "title=?", "Gym class").size());
        assertEquals("", column(CalendarContract.Events.CONTENT_URI, "eventLocation", "title=?", "Gym class").get(0));
        assertEquals(View.VISIBLE, view(R.id.main_content).getVisibility());

        tap("Board meeting");
        assertEquals("15:30", text(R.id.startTimeViewE).trim());
        // The existing 30-minute reminder is shown as "30 Minutes Before".
        assertEquals("30 Minutes Before", text(R.id.event_alarm_ViewE));
        assertEquals("bob@example.com,", text(R.id.add_invites_ViewE));
        click(R.id.view_event_fargment_edit);
        click(R.id.add_invites_ViewE);
        assertEquals(View.GONE, view(R.id.view_event_content).getVisibility());
        // The invite list opens with the event's current attendees, so Bob is at position 0 and is
        // the one removed below.
        assertEquals("Bob <bob@example.com>", ((ListView) view(R.id.invites_list)).getAdapter().getItem(0));
        invite("Cy", "cy@example.com");
        ((ListView) view(R.id.invites_list)).performItemClick(null, 0, 0);
        click(R.id.invites_done);
        assertEquals(View.VISIBLE, view(R.id.view_event_content).getVisibility());
        assertEquals("cy@example.com,", text(R.id.add_invites_ViewE));
        type(R.id.TitleViewE, "Board meeting moved");
        click(R.id.view_event_fragment_done);

        String id = String.valueOf(board);
        Uri events = CalendarContract.Events.CONTENT_URI;
        assertEquals("Board meeting moved", column(events, "title", "_id=?", id).get(0));
        // The start time must survive the edit exactly, to the millisecond.
        assertEquals(String.valueOf(millis(date + " 15:30")), column(events, "dtstart", "_id=?", id).get(0));
        assertEquals("https://meet.example.com/q3", column(events, "eventLocation", "_id=?", id).get(0));
        // Attendees are replaced by the edited list, so only Cy remains.
        assertEquals("[cy@example.com]", column(CalendarContract.Attendees.CONTENT_URI, "attendeeEmail", "event_id=?", id).toString());
        assertEquals("[30]", column(CalendarContract.Reminders.CONTENT_URI, "minutes", "event_id=?", id).toString());
        // The lunch event's reminder is untouched by the board meeting's save.
        assertEquals("[10]", column(CalendarContract.Reminders.CONTENT_URI, "minutes", "event_id=?", String.valueOf(lunch)).toString());
        assertEquals(View.VISIBLE, view(R.id.main_content).getVisibility());
        assertNotNull(find("Board meeting moved"));
    }
}
