/*
 * Tests the drawer header's sign-in and sign-out and the options menu's backup and restore,
 * driving MainActivity launched through AppStart.launch. Each sign-in, backup and restore makes
 * the app start an activity for result. answerSignIn builds the SignInHubActivity from that
 * intent, picks or cancels the account in its dialog, and hands the chooser's result back to
 * MainActivity. The controller field holds the activity in use; header and listed read it, and the
 * restart test replaces it. Work the app passes to AsyncTask is awaited by finishBackgroundWork
 * before the main looper is idled, so that its results reach the screen.
 */
package tech.lordanex.vonschedulernotes;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.firebase.auth.FirebaseAuth;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in and out from the drawer header, create a backup, restore it. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The one account's name, added by addAccount and expected back in the header's email field.
     */
    private static final String EMAIL = "ann.lee@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start() and replaced by the restore test once the app restarts itself.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Resets the show_case flag before each test, so every launch begins from the same stored
        // state.
        app.getSharedPreferences("show_case", Context.MODE_PRIVATE).edit()
                .putBoolean("is_show_case_shown", false).commit();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut(); // its user lives as long as the process, as with Firebase
    }

    @Test
    public void signInShowsTheAccountAndSignOutGoesBack() throws Exception {
        // Copies the launcher icon into the files directory, so the account's picture URI points
        // at a real image for Picasso to load.
        File photo = new File(app.getFilesDir(), "ann.png");
        FileUtils.copyFile(new File("src/main/res/mipmap-mdpi/ic_launcher.png"), photo);
        addAccount("Ann Lee", Uri.fromFile(photo).toString());
        MainActivity main = start();
        header(R.id.sign_in_button).performClick();
        answerSignIn(main, true);
        ImageView image = (ImageView) header(R.id.email_imageView);
        // Each round sleeps 30 ms and then runs 100 ms of the main looper. The loop leaves as soon
        // as the image has a drawable, and after at most 600 rounds, which is about 18 s of sleep.
        for (int i = 0; i < 600 && image.getDrawable() == null; i++) { // Picasso loads in the background
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("Ann Lee", ((TextView) header(R.id.email_name)).getText().toString());
        assertEquals(EMAIL, ((TextView) header(R.id.email_textView)).getText().toString());
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, header(R.id.sign_in_button).getVisibility());

        // Signing out must bring back the sign-in button and hide the sign-out button and the
        // name.
        header(R.id.sign_out_button).performClick();
        idle();
        assertEquals(View.VISIBLE, header(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, header(R.id.sign_out_button).getVisibility());
        assertEquals(View.GONE, header(R.id.email_name).getVisibility());

        header(R.id.sign_in_button).performClick();
        // Cancelling the chooser leads the app to a "Connection Failed" dialog, and the sign-in
        // button stays visible.
        answerSignIn(main, false);
        assertEquals("Connection Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.VISIBLE, header(R.id.sign_in_button).getVisibility());
    }

    /** updateUI slip: an account without a photo killed the app on sign-in and at every start after it. */
    @Test
    public void accountWithoutPhotoKeepsTheAppAlive() throws Exception {
        // Swaps in a default handler that records uncaught exceptions from any thread, so a crash
        // becomes a list entry that the assertion below can check.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            signedIn();
            // Cycles the activity as a return to the app would, so the start path runs again with
            // the account that has no picture.
            controller.pause().stop().start().resume();
            finishBackgroundWork();
            assertEquals("Ann Lee", ((TextView) header(R.id.email_name)).getText().toString());
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // Puts the original handler back even when an assertion fails, so later tests are not
            // affected.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void createBackupZipsDatabaseAndFolderIntoAppFolder() throws Exception {
        // A file in the VonScheduler images folder, expected as the zip's second entry next to the
        // database.
        File image = new File(Environment.getExternalStorageDirectory(), "VonScheduler/images/photo.jpg");
        FileUtils.writeStringToFile(image, "image bytes", "UTF-8");
        MainActivity main = signedIn();
        main.db.insertNote(1, "Shopping", "milk", 0, "High", "17 Dec 2026,10:00", 0);
        backup(main);
        assertEquals("Backup created", ShadowToast.getTextOfLatestToast());

        MetadataBuffer backups = backups();
        assertEquals(1, backups.getCount());
        List<String> entries = new ArrayList<>();
        // Opens the one backup's contents read-only and collects its entry names. They are sorted
        // next, so the assertion does not depend on the order in which they were zipped.
        try (ZipInputStream zip = new ZipInputStream(drive().openFile(backups.get(0).getDriveId().asDriveFile(),
                DriveFile.MODE_READ_ONLY).getResult().getInputStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        Collections.sort(entries);
        // Entry names keep their leading slash: both the database and the image sit under
        // /VonScheduler.
        assertEquals("[/VonScheduler/SchedulerDb, /VonScheduler/images/photo.jpg]", entries.toString());
    }

    @Test
    public void restoreBringsBackTheNewestBackupAfterARestart() throws Exception {
        MainActivity main = signedIn();
        // With no backup in the app folder yet, the restore reports that nothing was found.
        restore(main);
        assertEquals("File Backup not found \n Try again", ShadowToast.getTextOfLatestToast());

        main.db.insertNote(1, "Shopping", "milk", 0, "High", "17 Dec 2026,10:00", 0);
        backup(main);
        Thread.sleep(20); // the Drive replacement dates files by the clock
        main.db.insertEvent(2, "17/12/2026", "17/12/2026", "10:00", "11:00", "Meeting", "", "", 0, "None", "None");
        main.db.insertReminder(3, "17/12/2026", "09:00", "Call Bob", "", "");
        backup(main);
        // This note comes after the last backup, so the restore must drop it.
        main.db.insertNote(4, "Later note", "added after the backup", 0, "Low", "17 Dec 2026,12:00", 0);

        restore(main);
        // The restore finishes MainActivity and starts it again. The test rebuilds the activity
        // from that intent, so the lists are read anew from the restored database.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        idle();
        // Joins the texts of the calendar list and the note list, so a single check covers notes,
        // events and reminders.
        String listed = listed(R.id.listView) + listed(R.id.note_list);
        assertTrue(listed, listed.contains("Shopping") && listed.contains("Meeting") && listed.contains("Call Bob"));
        assertFalse(listed, listed.contains("Later note"));
        assertEquals(1, backups().getCount()); // the older backup is dropped
    }

    /** A backup that holds no database leaves the one in use, and the restore says it failed. */
    @Test
    public void restoreOfABackupWithoutTheDatabaseKeepsTheData() throws Exception {
        MainActivity main = signedIn();
        main.db.insertNote(1, "Shopping", "milk", 0, "High", "17 Dec 2026,10:00", 0);
        // Builds a backup by hand with only an image entry and no database, titled "Backup" so
        // that the restore finds it.
        DriveContents contents = drive().createContents().getResult();
        try (ZipOutputStream zip = new ZipOutputStream(contents.getOutputStream())) {
            zip.putNextEntry(new ZipEntry("/VonScheduler/images/photo.jpg"));
            zip.write("image bytes".getBytes("UTF-8"));
        }
        drive().createFile(drive().getAppFolder().getResult(), new MetadataChangeSet.Builder().setTitle("Backup").build(), contents);

        restore(main);
        assertEquals("Could not read file contents", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A new DBHandler reads the database file itself, showing the note survived the failed
        // restore.
        assertEquals(1, new DBHandler(app).getNoteById("1").getCount());
    }

    private void addAccount(String name, String picture) {
        AccountManager accounts = AccountManager.get(app);
        // The account type the Google sign-in chooser lists.
        Account account = new Account(EMAIL, "com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setUserData(account, "name", name);
        accounts.setUserData(account, "picture", picture);
    }

    private MainActivity start() {
        controller = AppStart.launch();
        return controller.get();
    }

    private MainActivity signedIn() throws InterruptedException {
        // No picture: this is the case the photo-less test guards.
        addAccount("Ann Lee", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start();
        header(R.id.sign_in_button).performClick();
        answerSignIn(main, true);
        // Lets the sign-in's background work finish and post its results to the header before the
        // test goes on.
        finishBackgroundWork();
        return main;
    }

    private void backup(MainActivity main) {
        // Calls the menu handler directly. Backup and restore each ask for sign-in again, so the
        // chooser is answered each time.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_backup));
        answerSignIn(main, true);
    }

    private void restore(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore_backup));
        answerSignIn(main, true);
    }

    /** Answers the sign-in the app asked for in the account chooser: picks the account, or cancels. */
    private void answerSignIn(MainActivity main, boolean pick) {
        // Takes the app's latest request for a result, so each call answers one request.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(SignInHubActivity.class, asked.intent).setup().get();
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        if (pick) {
            // Item 0 is the only account the tests add.
            shadowOf(accounts).clickOnItem(0);
        } else {
            accounts.cancel();
        }
        idle();
        // Feeds the chooser's result code and intent back to MainActivity, as the system would
        // when the chooser finishes.
        shadowOf(main).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    private View header(int id) {
        NavigationView navigation = controller.get().findViewById(R.id.nav_view);
        return navigation.getHeaderView(0).findViewById(id);
    }

    private DriveResourceClient drive() {
        // Uses the last signed-in account, so this is only meaningful after a sign-in.
        return Drive.getDriveResourceClient(app, GoogleSignIn.getLastSignedInAccount(app));
    }

    private MetadataBuffer backups() {
        // Lists the children of the app folder titled "Backup"; the restore tests expect exactly
        // one to remain.
        return drive().queryChildren(drive().getAppFolder().getResult(),
                new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "Backup")).build()).getResult();
    }

    /** The texts of every row of an expandable list of the screen. */
    private String listed(int listId) {
        ExpandableListView list = controller.get().findViewById(listId);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder texts = new StringBuilder();
        // Walks the child rows only; group headers are skipped. The last child of each group is
        // passed as such to getChildView.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                texts(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list), texts);
            }
        }
        return texts.toString();
    }

    /**
     * Gathers the text of every TextView under the row depth-first, each followed by '|'.
     */
    private static void texts(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Waits for the work the app handed to AsyncTask (it runs in turn), then runs what it posted back. */
    private static void finishBackgroundWork() throws InterruptedException {
        // The latch task is queued behind the app's tasks and runs only after they end. The
        // assertion fails if that takes more than 10 s, and idle then runs what they posted.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle();
    }

    private static void idle() {
        // Runs every task already due on the main looper, without moving its clock ahead.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
