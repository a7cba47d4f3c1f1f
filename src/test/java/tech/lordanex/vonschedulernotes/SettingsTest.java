/*
 * Drives the app through Robolectric to check what the Settings screen and the floating button
 * change: the quick-access notification, the overlay button service, voice notes, reminder alarms,
 * notification tones and touch sounds. Each test starts from a launched MainActivity whose
 * calendar permissions are already granted. It then clicks views or sends the PendingIntents and
 * intents that the app hands to the system, as the system would. After every such step the test
 * drains the main looper, so that posted UI work is done before it checks views, notifications,
 * started services or the "settings" preferences.
 */
package tech.lordanex.vonschedulernotes;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void start() throws Exception {
        AppStart.offlinePicasso();
        // Granted before launch, so any permission check during MainActivity's start already sees
        // both calendar permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // A returning user: the first-start tutorial is over.
        app.getSharedPreferences("show_case", Context.MODE_PRIVATE).edit().putBoolean("is_show_case_shown", false).commit();
        // The activity this returns is shared by every helper that clicks or reads views through
        // main.
        main = AppStart.launch().get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so that fragment transactions, posted view
        // changes and broadcasts caused by a click finish before the next assertion reads their
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        // The preference file the assertions read for the floating window flag, "Tone",
        // "ChannelId" and "TouchSound".
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Opens Settings from the menu as the user does. */
    private void openSettings() {
        // A RoboMenuItem that carries only the id is enough, because the activity decides by the
        // item's id.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Starts a screen from the intent the app sent, as the system does. */
    private FloatingFragments open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its fragment is in place
        // by the time the caller looks it up.
        FloatingFragments screen = Robolectric.buildActivity(FloatingFragments.class, intent).setup().get();
        idle();
        return screen;
    }

    private ServiceController<FloatingShortcut> startFloatingButton() {
        // Only create() is called, so the service runs without any start intent or onStartCommand.
        ServiceController<FloatingShortcut> controller = Robolectric.buildService(FloatingShortcut.class).create();
        idle();
        return controller;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0; x and y are relative to the view
        // that receives the event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    @Test
    public void quickAccessPostsTheNotificationWhoseActionsOpenTheirScreens() throws Exception {
        openSettings();
        // With Settings open the main tab content is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.main_content).getVisibility());
        click(main, R.id.quick_access_switch);

        // The quick-access notification is looked up by the id the app posts it with.
        Notification notification = notifications().getNotification(12);
        assertNotNull(notification);
        // FLAG_ONGOING_EVENT marks the notification as ongoing rather than dismissable.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(3, notification.actions.length);
        assertEquals("Add Note", notification.actions[0].title.toString());
        assertEquals("Add Event", notification.actions[1].title.toString());
        assertEquals("Show floating button", notification.actions[2].title.toString());

        // Sending the PendingIntent only records the start in Robolectric, so open() builds the
        // FloatingFragments screen from that recorded intent to see which fragment it shows.
        notification.actions[0].actionIntent.send();
        assertTrue(open(shadowOf(app).getNextStartedActivity()).getSupportFragmentManager()
                .findFragmentById(R.id.floating_fragments) instanceof AddQuickNoteFragment);
        notification.actions[1].actionIntent.send();
        assertTrue(open(shadowOf(app).getNextStartedActivity()).getSupportFragmentManager()
                .findFragmentById(R.id.floating_fragments) instanceof AddEventFragment);
        notification.actions[2].actionIntent.send();
        // The third action starts the FloatingShortcut service instead of an activity.
        assertEquals(FloatingShortcut.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Turning the switch off again cancels the notification with that id.
        click(main, R.id.quick_access_switch);
        assertNull(notifications().getNotification(12));

        // Closing goes back to the tabs with the drawer usable again.
        click(main, R.id.settings_back);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_content).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));
        // Once Settings is closed its views are no longer in the activity's view tree.
        assertNull(main.findViewById(R.id.quick_access_switch));
    }

    @Test
    public void floatingButtonAsksForOverlayPermissionThenShowsAndStops() {
        openSettings();
        click(main, R.id.floating_button_switch);
        // Turning the switch on first sends the user to the system overlay permission page for
        // this package, using startActivityForResult.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());

        // Simulates the user coming back from that page; the app reacts by starting the service.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingShortcut.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent the app sent, but only created, as the system
        // would do.
        ServiceController<FloatingShortcut> controller = Robolectric.buildService(FloatingShortcut.class, started).create();
        idle();
        View shown = controller.get().rootContainer;
        assertTrue(shown.isAttachedToWindow());
        // TYPE_APPLICATION_OVERLAY is the window type for drawing over other apps on API 26 and
        // above.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) shown.getLayoutParams()).type);
        assertTrue(prefs().getBoolean(FloatingShortcut.FLOATINGWINDOW, false));

        // Robolectric only records stopService, so the test destroys the service itself to check
        // that the window is removed and the flag is cleared.
        click(main, R.id.floating_button_switch);
        assertEquals(FloatingShortcut.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        idle();
        assertFalse(shown.isAttachedToWindow());
        assertFalse(prefs().getBoolean(FloatingShortcut.FLOATINGWINDOW, true));
    }

    @Test
    public void floatingButtonOpensItsButtonsMovesAndOpensEachScreen() {
        FloatingShortcut service = startFloatingButton().get();
        View button = service.floatingBtn;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.rootContainer.getLayoutParams();

        // A down and up at the same point is a tap, and it shows the five action buttons.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        for (View v : Arrays.asList(service.reminderBtn, service.eventBtn, service.noteBtn, service.settingsBtn, service.audioNoteBtn)) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        // A second tap hides them again.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.GONE, service.noteBtn.getVisibility());

        // A drag moves the button; on release it snaps to the nearer side.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // The window follows the finger's offset from the down point: 60-10 gives x 50 and 210-10
        // gives y 200, which also shows that the window started at 0,0.
        touch(button, MotionEvent.ACTION_MOVE, 60, 210);
        assertEquals(50, params.x);
        assertEquals(200, params.y);
        touch(button, MotionEvent.ACTION_UP, 60, 210);
        // At x 50 the left side is nearer, so x snaps to 0 while y stays 200; a drag does not open
        // the buttons.
        assertEquals(0, params.x);
        assertEquals(200, params.y);
        assertEquals(View.GONE, service.noteBtn.getVisibility());

        java.util.Calendar c = java.util.Calendar.getInstance();
        // The day and month are not zero padded, and the month is Calendar's zero-based month plus
        // one, as the "Date" extra is expected to be built.
        String today = c.get(java.util.Calendar.DAY_OF_MONTH) + "/" + (c.get(java.util.Calendar.MONTH) + 1) + "/" + c.get(java.util.Calendar.YEAR);
        View[] buttons = {service.reminderBtn, service.eventBtn, service.noteBtn, service.settingsBtn};
        Class<?>[] screens = {AddReminderFragment.class, AddEventFragment.class, AddQuickNoteFragment.class, SettingsFragment.class};
        // buttons[i] must open screens[i]. The menu is opened again before each button is clicked.
        for (int i = 0; i < buttons.length; i++) {
            touch(button, MotionEvent.ACTION_DOWN, 10, 10);
            touch(button, MotionEvent.ACTION_UP, 10, 10);
            // performClick returns true only when the view has a click listener.
            assertTrue(buttons[i].performClick());
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(today, intent.getStringExtra("Date"));
            assertEquals(screens[i], open(intent).getSupportFragmentManager().findFragmentById(R.id.floating_fragments).getClass());
        }

        // Settings opened floating finishes its screen on close.
        Intent intent = new Intent(app, FloatingFragments.class).putExtra("Fragment", "Settings");
        FloatingFragments screen = open(intent);
        click(screen, R.id.settings_back);
        assertTrue(screen.isFinishing());
    }

    private static Bundle heard(String text) {
        // Packs the text the way SpeechRecognizer hands results to onResults, as a one-entry
        // string list under RESULTS_RECOGNITION.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    @Test
    public void voiceNoteSavesWhatWasSaidAndRecoversFromErrors() {
        FloatingShortcut service = startFloatingButton().get();
        touch(service.floatingBtn, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatingBtn, MotionEvent.ACTION_UP, 10, 10);

        // Without the microphone permission nothing listens.
        service.audioNoteBtn.performClick();
        // Without RECORD_AUDIO no recognizer is created at all, and a toast explains why.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission Denied."));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service.audioNoteBtn.performClick();
        // The button stays unclickable while the recognizer listens, so a second tap cannot start
        // a second session.
        assertFalse(service.audioNoteBtn.isClickable());
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("Buy milk. Then eggs"));
        assertTrue(service.audioNoteBtn.isClickable());
        Cursor notes = new DBHandler(app).getAllNotes();
        assertTrue(notes.moveToLast());
        // "Buy milk. Then eggs" gives the title "Buy milk": the saved title stops before the first
        // period, and the note is expected to be the last row that getAllNotes returns.
        assertEquals("Buy milk", notes.getString(notes.getColumnIndex("TITLE")));
        notes.close();

        // After a recognition error the button works again.
        service.audioNoteBtn.performClick();
        assertFalse(service.audioNoteBtn.isClickable());
        // An error, not only a result, must make the button clickable again, or it would stay
        // disabled.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(service.audioNoteBtn.isClickable());
    }

    /** A tap's recognizer goes when the next tap makes another; the last goes with the service. */
    @Test
    public void voiceNoteDestroysEachRecognizer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<FloatingShortcut> controller = startFloatingButton();
        FloatingShortcut service = controller.get();
        touch(service.floatingBtn, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatingBtn, MotionEvent.ACTION_UP, 10, 10);
        service.audioNoteBtn.performClick();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The first session ends in an error; the next tap must destroy that recognizer before it
        // makes a new one.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        service.audioNoteBtn.performClick();
        assertTrue(shadowOf(first).isDestroyed());
        controller.destroy();
        // After the second tap the latest recognizer is the second one, and destroying the service
        // must destroy it too.
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    /** Adds a reminder from the calendar tab for now and lets its alarm fire. */
    private Notification remindAndFire(String title, String note) throws Exception {
        // The calendar tab's floating button opens the add options, and addReminder opens the
        // reminder form.
        click(main, R.id.calendarFloatingBtn);
        click(main, R.id.addReminder);
        ((EditText) main.findViewById(R.id.TitleAddR)).setText(title);
        ((EditText) main.findViewById(R.id.NoteAddR)).setText(note);
        click(main, R.id.add_reminder_fragment_done);
        // The reminder is set for now, so its alarm is the next one scheduled. Sending its
        // PendingIntent delivers the broadcast at once instead of waiting for the alarm time.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        alarm.operation.send();
        idle();
        // Reminder notifications are checked under id 1.
        return notifications().getNotification(1);
    }

    @Test
    public void alarmOfAReminderPostsItsTitleAndNote() throws Exception {
        Notification n = remindAndFire("Dentist", "Bring card");
        assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bring card", n.extras.getString(Notification.EXTRA_TEXT));
        // With no tone chosen, reminders use channel_1 with the default notification sound.
        assertEquals("channel_1", n.getChannelId());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI,
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("channel_1").getSound());
    }

    private void chooseTone(Intent answer) {
        openSettings();
        click(main, R.id.notification_tone);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The picker is asked only for notification sounds.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        idle();
        // Settings is closed so that later clicks reach the calendar tab again.
        click(main, R.id.settings_back);
    }

    @Test
    public void chosenToneSoundsOnANewChannel() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        chooseTone(new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs().getString("Tone", null));
        // A channel's sound cannot change once the channel exists, so each tone choice moves to
        // the next channel number, 1 then 2 then 3, and later reminders post there.
        assertEquals(2, prefs().getInt("ChannelId", 0));
        assertEquals("channel_2", remindAndFire("Call Amy", "").getChannelId());
        assertEquals(tone, manager.getNotificationChannel("channel_2").getSound());

        // "None" gives no Uri: silent, on yet another channel.
        chooseTone(new Intent());
        // A picker answer with no picked Uri is stored as an empty string and gives a channel
        // without sound.
        assertEquals("", prefs().getString("Tone", null));
        assertEquals("channel_3", remindAndFire("Call Bob", "").getChannelId());
        assertNull(manager.getNotificationChannel("channel_3").getSound());
    }

    @Test
    public void touchSoundOffSilencesTheScreens() throws Exception {
        // Every data source reports a duration of 100000 ms and no preparation delay, so players
        // made by the app can prepare and start in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer the app creates, so their states can be counted
        // afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        remindAndFire("With sound", "");
        // With the default setting, exactly one player is started during the reminder flow.
        assertEquals(1, started(players));

        openSettings();
        click(main, R.id.touch_sound_switch);
        assertFalse(prefs().getBoolean("TouchSound", true));
        click(main, R.id.settings_back);
        players.clear();
        remindAndFire("Silent", "");
        // With touch sound off, players are still created but none of them starts.
        assertFalse(players.isEmpty());
        assertEquals(0, started(players));

        // The event screen also when it saves to a device calendar.
        ContentValues calendar = new ContentValues();
        // Inserted through the content resolver into the calendar provider registered for the
        // test, so the event form has a device calendar to offer.
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "amy@example.com");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Amy");
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        click(main, R.id.calendarFloatingBtn);
        click(main, R.id.addEvent);
        ((EditText) main.findViewById(R.id.TitleAddE)).setText("Review");
        click(main, R.id.event_calendar);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choose_calendar_list)).performItemClick(null, 1, 1);
        idle();
        click(main, R.id.add_event_fragment_done);
        // Saving the event returns to the main tabs, and no sound is started on the way.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_content).getVisibility());
        assertEquals(0, started(players));
    }

    private static int started(List<ShadowMediaPlayer> players) {
        int n = 0;
        // Counts only players that are in STARTED at the moment of the call; a player that has
        // stopped or finished is not counted.
        for (ShadowMediaPlayer p : players) if (p.getState() == ShadowMediaPlayer.State.STARTED) n++;
        return n;
    }
}
