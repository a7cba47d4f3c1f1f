/*
 * Robolectric tests that drive the app's feedback, about and rating flows through clicks on real
 * views and check the intents, fragments and view states that result. The field main holds the
 * activity returned by the latest AppStart.launch() and is what drawer() clicks on. Each helper
 * that clicks ends by idling the main looper, so posted work and fragment transactions finish
 * before any assertion. attachScreenshot stubs the gallery provider and the picture's byte stream,
 * then feeds a pick result back to the activity. The rate-dialog test seeds the "apprater"
 * preferences and relaunches, reading the dialog each launch leaves.
 */
package tech.lordanex.vonschedulernotes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on the JVM against Robolectric's shadowed Android framework, so started
 * activities and dialogs are recorded rather than actually shown.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /** The device's gallery: it tells where a picked picture is stored. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with one row whose single value is a path built from the URI's last
         * segment, so ".../media/shot" gives "/storage/emulated/0/Pictures/shot.png"; the
         * projection must name exactly one column, because MatrixCursor rejects a row whose length
         * differs from its column count.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"/storage/emulated/0/Pictures/" + uri.getLastPathSegment() + ".png"});
            return c;
        }
        /**
         * Reports every URI as a PNG whatever it points to.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are never expected here, so they change nothing and report no rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Shared by the helpers for granting permissions, registering streams, faking resolvable apps
     * and reading preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /**
     * Runs the tasks queued on the main looper, so work posted by a click or a transaction has
     * finished before the caller asserts on it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user picks an item of the drawer. */
    private void drawer(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private FeedBackActivity feedback() {
        // Opening the drawer item only records the intent, so the next lines check it names
        // FeedBackActivity and then build that activity from the same intent.
        main = AppStart.launch().get();
        drawer(R.id.nav_feedback);
        // Reading the next started activity consumes it, so a later read sees only intents started
        // after this one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked at once.
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns whatever fragment sits in the feedback container, or null when none has been added.
     */
    private static Fragment shown(FeedBackActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragments_feed_report);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The e-mail inside the chooser the app started last. */
    private static Intent sentEmail(Activity activity) {
        // Consumes the recorded intent, so calling this once per send checks each e-mail
        // separately.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The recipient must be exactly this one address, with no others.
        assertArrayEquals(new String[]{"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return email;
    }

    /**
     * Gives the drawable resource a view's image was loaded from, which lets a test tell the
     * attach and detach icons apart.
     */
    private static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void suggestionIsSentByEmail() {
        FeedBackActivity activity = feedback();
        ((RadioGroup) activity.findViewById(R.id.feedback_choice)).getChildAt(0).performClick();
        idle();
        assertTrue(shown(activity) instanceof FeedBackFragment);
        ((EditText) activity.findViewById(R.id.suggestion_input)).setText("A weekly view");
        click(activity, R.id.suggestion_send);
        assertEquals("A weekly view", sentEmail(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The user taps attach; the gallery answers with a picture. */
    private void attachScreenshot(FeedBackActivity activity) {
        // Granted before the click, since the next step expects a pick request to have already
        // been started.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(activity, R.id.screen_shot_attach);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // Registers Gallery under "media", the MediaStore authority, so the app's query for the
        // picked URI reaches it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The last segment "shot" becomes "shot.png" in the path Gallery returns, which the report
        // test later expects as the attachment.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "shot");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 20 by 10 PNG, so the app can decode the stream into a bitmap preview.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The app reads the picture's bytes from this stream, not from the path on disk.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the result as the gallery would: RESULT_OK with the picked URI as data, matched
        // to the pick request by its intent.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    @Test
    public void problemIsReportedWithAScreenshotThatCanBeOpenedAndDetached() throws Exception {
        FeedBackActivity activity = feedback();
        click(activity, R.id.choice_report_problem);
        assertTrue(shown(activity) instanceof ReportProblemFragment);
        ((EditText) activity.findViewById(R.id.page_input)).setText("adding an event");
        ((EditText) activity.findViewById(R.id.devic_input)).setText("Pixel");
        ((EditText) activity.findViewById(R.id.android_version_input)).setText("9");
        ((EditText) activity.findViewById(R.id.problem_input)).setText("it closes");

        attachScreenshot(activity);
        ImageView preview = activity.findViewById(R.id.screen_shot);
        assertTrue(preview.getDrawable() instanceof BitmapDrawable);
        // Once a picture is attached, the attach button shows the remove icon, and its next click
        // detaches.
        assertEquals(R.drawable.ic_remove_audio, resId((ImageView) activity.findViewById(R.id.screen_shot_attach)));

        click(activity, R.id.report_send);
        Intent email = sentEmail(activity);
        // The body lists device, then version, then a sentence naming the page, then the problem
        // text, each on its own line.
        assertEquals("Device: Pixel\nVersion: 9\nA problem occurred while adding an event. \nit closes", email.getStringExtra(Intent.EXTRA_TEXT));
        // The attachment is a file URI built from the path Gallery reported, not the content URI
        // that was picked.
        assertEquals(Uri.parse("file:///storage/emulated/0/Pictures/shot.png"), email.getParcelableExtra(Intent.EXTRA_STREAM));

        // The preview opens full size; closing it shows the form and the choice again.
        click(activity, R.id.screen_shot);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.errorScreenShot) instanceof ShowImageFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.report_content).getVisibility());
        click(activity, R.id.show_image_close);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.report_content).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback_choice).getVisibility());

        // Detached, the next report goes without it.
        click(activity, R.id.screen_shot_attach);
        // Detaching puts the placeholder gallery icon back in the preview.
        assertEquals(R.drawable.ic_menu_gallery, resId(preview));
        click(activity, R.id.report_send);
        assertFalse(sentEmail(activity).hasExtra(Intent.EXTRA_STREAM));

        click(activity, R.id.report_cancel);
        // Cancel hides the form's fragment and does not remove it, so it is still found in the
        // container.
        assertTrue(shown(activity).isHidden());
    }

    /** A new report form starts without the screenshot of the last one, and attach attaches. */
    @Test
    public void aNewReportFormHasNoScreenshotOfTheLastOne() {
        FeedBackActivity activity = feedback();
        click(activity, R.id.choice_report_problem);
        attachScreenshot(activity);
        ((RadioGroup) activity.findViewById(R.id.feedback_choice)).getChildAt(0).performClick();
        idle();
        click(activity, R.id.choice_report_problem);
        click(activity, R.id.report_send);
        assertFalse(sentEmail(activity).hasExtra(Intent.EXTRA_STREAM));
        click(activity, R.id.screen_shot_attach);
        // The attach button is back in attach mode, so it asks for a picture again instead of
        // detaching.
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void reportAfterCancelShowsTheFormAgain() {
        FeedBackActivity activity = feedback();
        click(activity, R.id.choice_report_problem);
        click(activity, R.id.report_cancel);
        assertTrue(shown(activity).isHidden());
        click(activity, R.id.choice_report_problem);
        assertTrue(shown(activity) instanceof ReportProblemFragment);
        // The same container shows the report form and makes it visible again after the hide.
        assertTrue(shown(activity).isVisible());
    }

    @Test
    public void aboutOpensLicensesAndBackReturnsToTheTab() {
        main = AppStart.launch().get();
        drawer(R.id.nav_about);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof AboutFragment);
        // About covers the main content while it is open.
        assertEquals(View.GONE, main.findViewById(R.id.main_content).getVisibility());
        click(main, R.id.about_licenses);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof LicensesFragment);
        // The first Back goes from the licenses to About, and only the second closes About.
        main.onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof AboutFragment);
        // About is still over the tab, with the drawer locked.
        assertEquals(View.GONE, main.findViewById(R.id.main_content).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));
        main.onBackPressed();
        idle();
        // With About closed, the container is empty and the drawer unlocks again, while the
        // activity keeps running.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_content).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));
        assertFalse(main.isFinishing());

        // The add-event form closed by its arrow only hides, and its entry stays on the back stack.
        click(main, R.id.calendarFloatingBtn);
        click(main, R.id.addEvent);
        click(main, R.id.add_event_fargment_back);
        drawer(R.id.nav_about);
        // Back must close About here, not the hidden add-event entry, and leave the main content
        // visible with the drawer unlocked.
        main.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_content).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));
    }

    /**
     * A fake app entry that makes the package manager resolve a given intent, named "<name>.Main".
     */
    private static ResolveInfo appFor(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".Main";
        return info;
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() {
        main = AppStart.launch().get();
        // With this on, starting an intent no app resolves fails, so only the browser entry lets
        // the web page open; once the store entry is added, the store link is used instead.
        shadowOf(app).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName());
        Uri store = Uri.parse("market://details?id=" + app.getPackageName());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), appFor("browser"));
        drawer(R.id.nav_rate);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getData());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), appFor("store"));
        drawer(R.id.nav_rate);
        assertEquals(store, shadowOf(main).getNextStartedActivity().getData());
    }

    /** Launches the app and returns the rate dialog if it shows. */
    private AlertDialog launchForRateDialog() {
        // Cleared first so a dialog left by an earlier launch isn't taken for this launch's
        // dialog.
        ShadowAlertDialog.reset();
        main = AppStart.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Counts only a dialog that is showing and carries the rate title; any other result gives
        // null.
        return dialog != null && dialog.isShowing() && "Rate VON Scheduler".equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
    }

    /** Rate also ends the asking, and opens the web page where no store is installed. */
    @Test
    public void rateDialogAsksOnTheTenthLaunchThreeDaysOnUntilRateOrNoThanks() {
        SharedPreferences prefs = app.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // 86,400,000 ms, so 4 * day puts the first launch 345,600,000 ms back.
        long day = 24 * 60 * 60 * 1000L;
        prefs.edit().putLong("launch_count", 8).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * day).commit();
        // With the count seeded at 8 and four days past, this launch shows no dialog.
        assertNull(launchForRateDialog());
        // The tenth launch, but only two days after the first.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * day).commit();
        assertNull(launchForRateDialog());
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * day).commit();

        // Neutral leaves the asking on, since the next launch shows the dialog again.
        launchForRateDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        launchForRateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // After No thanks, no later launch asks.
        assertNull(launchForRateDialog());
        assertNull(launchForRateDialog());

        // Clearing this flag makes the dialog come back, which shows No thanks works through it.
        prefs.edit().putBoolean("dontshowagain", false).commit();
        AlertDialog dialog = launchForRateDialog();
        shadowOf(app).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), appFor("browser"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(web, shadowOf(main).getNextStartedActivity().getData());
        // Turned off again before the last launch, which must not ask once Rate has been pressed.
        shadowOf(app).checkActivities(false);
        assertNull(launchForRateDialog());
    }
}
