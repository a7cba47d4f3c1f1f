/*
 * Robolectric tests that launch MainActivity through AppStart.launch() and check four things: the
 * two tabs and their floating buttons, the first-run show-case tutorial, the video-ad options
 * item, and how Back unwinds. Every test starts its own activity. Each test except the tutorial
 * test goes through start(), which writes the "is_show_case_shown" flag as false so no tutorial
 * overlay appears. After each user action the tests call idle(a), so looper tasks and draw-pass
 * animations finish before the assertions run.
 */
package tech.lordanex.vonschedulernotes;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.toptas.fancyshowcase.FancyShowCaseView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tabs and buttons, the first-run tutorial, the ad item, Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context whose "show_case" preferences start() writes and the tutorial test
     * reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper for half a second with a frame drawn (the drawer slides in its draw pass). */
    private static void idle(MainActivity a) {
        // Advances the main looper clock by 500 ms, running every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View d = a.getWindow().getDecorView();
        // The bitmap takes the decor's current size, so the window must already be laid out:
        // createBitmap rejects a width or height of zero.
        d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
        // Runs anything that drawing the frame posted back to the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as on any start after the first (the tutorial was seen). */
    private MainActivity start() {
        // commit() writes synchronously, so the flag is already stored when the activity reads it
        // during launch.
        app.getSharedPreferences("show_case", Context.MODE_PRIVATE).edit()
                .putBoolean("is_show_case_shown", false).commit();
        return AppStart.launch().get();
    }

    private static boolean shown(MainActivity a, int id) {
        // isShown() is true only when the view and every ancestor are visible, so a view inside a
        // hidden container counts as not shown.
        return a.findViewById(id).isShown();
    }

    private static FancyShowCaseView showCase(MainActivity a) {
        // Returns the first FancyShowCaseView directly under the decor, or null; the tests treat
        // null as "no tutorial step on screen".
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof FancyShowCaseView) return (FancyShowCaseView) decor.getChildAt(i);
        return null;
    }

    private static void selectTab(MainActivity a, int position) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(position).select();
        idle(a);
    }

    /**
     * At start the pager is on item 0: the calendar list, the calendar button and its two actions
     * are shown, and the note button is hidden. Selecting tab 1 shows the note list and the note
     * button.
     */
    @Test
    public void startsToCalendarAndNoteTabs() {
        MainActivity a = start();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Calendar", tabs.getTabAt(0).getText());
        assertEquals("Note", tabs.getTabAt(1).getText());
        assertEquals(0, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(shown(a, R.id.listView));
        assertTrue(shown(a, R.id.calendarFloatingBtn));
        assertTrue(shown(a, R.id.addEvent));
        assertTrue(shown(a, R.id.addReminder));
        assertFalse(shown(a, R.id.noteFloatingBtn));
        assertNull(showCase(a));
        selectTab(a, 1);
        assertTrue(shown(a, R.id.note_list));
        assertTrue(shown(a, R.id.noteFloatingBtn));
    }

    /**
     * Each main button opens its menu on the first click and closes it on the second, which the
     * isFABOpen and isNoteFABOpen fields record. Switching tabs hides one set of buttons and shows
     * the other.
     */
    @Test
    public void tabsSwapTheButtonsAndMainButtonsToggleTheirMenus() {
        MainActivity a = start();
        FloatingActionButton calendarBtn = a.findViewById(R.id.calendarFloatingBtn);
        FloatingActionButton noteBtn = a.findViewById(R.id.noteFloatingBtn);
        calendarBtn.performClick();
        idle(a);
        assertTrue(a.isFABOpen);
        calendarBtn.performClick();
        idle(a);
        assertFalse(a.isFABOpen);

        selectTab(a, 1);
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        assertFalse(shown(a, R.id.calendarFloatingBtn));
        assertFalse(shown(a, R.id.addEvent));
        assertFalse(shown(a, R.id.addReminder));
        assertTrue(shown(a, R.id.noteFloatingBtn));
        assertTrue(shown(a, R.id.addNote));
        assertTrue(shown(a, R.id.addVoiceNote));
        noteBtn.performClick();
        idle(a);
        assertTrue(a.isNoteFABOpen);
        noteBtn.performClick();
        idle(a);
        assertFalse(a.isNoteFABOpen);

        // Reopens the note menu so that the tab switch below runs with that menu open.
        noteBtn.performClick();
        idle(a);
        selectTab(a, 0); // leaving the tab closes its open menu
        assertFalse(a.isNoteFABOpen);
        assertTrue(shown(a, R.id.calendarFloatingBtn));
        assertTrue(shown(a, R.id.addEvent));
        assertFalse(shown(a, R.id.noteFloatingBtn));
        assertFalse(shown(a, R.id.addNote));
    }

    /**
     * Fourteen tutorial steps are walked through and their title, tab and drawer are checked at
     * each step. The tutorial then sets the flag to false, and a second launch shows no overlay.
     */
    @Test
    @Config(qualifiers = "w411dp-h731dp") // a phone wide enough for the ad and search items in the toolbar
    public void firstStartRunsTheTutorialOnce() {
        // Launched directly rather than through start(), so the stored flag is left as it is and
        // the tutorial runs.
        MainActivity a = AppStart.launch().get();
        String[] titles = new String[14];
        titles[0] = "Start organizing your day with VON Scheduler + Notes.";
        // Step 0 has a fixed welcome title; steps 1 to 13 take their titles from viewtitles[0] to
        // viewtitles[12].
        System.arraycopy(a.viewtitles, 0, titles, 1, 13);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        ViewPager pager = a.findViewById(R.id.viewPager);
        for (int step = 0; step < 14; step++) {
            FancyShowCaseView overlay = showCase(a);
            assertNotNull("step " + step, overlay);
            assertEquals(titles[step], ((TextView) overlay.findViewById(R.id.show_case_title)).getText().toString());
            assertEquals(step == 0, overlay.findViewById(R.id.get_started_btn).isShown());
            // Steps 4 to 7 show the Note tab (pager item 1); every other step shows the Calendar
            // tab.
            assertEquals(step >= 4 && step <= 7 ? 1 : 0, pager.getCurrentItem());
            // The drawer is open only at steps 11 and 12, and the loop's last click must close it
            // again.
            assertEquals("step " + step, step == 11 || step == 12, drawer.isDrawerOpen(GravityCompat.START));
            // Step 0 advances only through its get-started button, which no other step shows;
            // later steps advance when the overlay itself is tapped.
            if (step == 0) overlay.findViewById(R.id.get_started_btn).performClick();
            else overlay.performClick();
            idle(a);
        }
        assertNull(showCase(a));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The default of true makes this check fail if the flag was never written.
        assertFalse(app.getSharedPreferences("show_case", Context.MODE_PRIVATE)
                .getBoolean("is_show_case_shown", true));
        a.findViewById(R.id.addReminder).performClick(); // the tutorial opened the menu before the day was set
        idle(a);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. No part is zero-padded, so the fifth of
        // March reads "5/3/" followed by the year.
        assertEquals(now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR),
                ((TextView) a.findViewById(R.id.dateAddR)).getText().toString());

        // A fresh launch after the tutorial has finished finds the flag false and shows no
        // overlay.
        assertNull(showCase(AppStart.launch().get()));
    }

    /**
     * Choosing the ad item shows a dialog, and tapping its content view closes it. Choosing the
     * item again shows a new dialog instance, not the closed one.
     */
    @Test
    public void adItemShowsTheAdAndClosingItLoadsTheNext() {
        MainActivity a = start();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.video_ads_btn));
        idle(a);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle(a);
        assertFalse(ad.isShowing());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.video_ads_btn));
        idle(a);
        // assertNotSame compares identity, so this check fails if the closed dialog was simply
        // shown again.
        assertNotSame(ad, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Back is pressed at each level in turn. It closes an open drawer, then moves from the Note
     * tab to the Calendar tab, then leaves a full-screen form, and finally finishes the activity.
     */
    @Test
    public void backClosesDrawerLeavesNoteTabAndScreensThenTheApp() throws Exception {
        AppStart.offlinePicasso();
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        ViewPager pager = a.findViewById(R.id.viewPager);
        drawer.openDrawer(GravityCompat.START);
        idle(a);
        // With the drawer open, Back only closes it.
        a.onBackPressed();
        idle(a);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        selectTab(a, 1);
        a.onBackPressed();
        idle(a);
        // Back on the Note tab returns to the Calendar tab rather than leaving the app.
        assertEquals(0, pager.getCurrentItem());

        a.findViewById(R.id.calendarFloatingBtn).performClick();
        idle(a);
        a.findViewById(R.id.addEvent).performClick();
        idle(a);
        // The add-event form fills main_fragment and hides main_content.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof AddEventFragment);
        assertFalse(shown(a, R.id.main_content));
        a.onBackPressed();
        idle(a);
        assertFalse(a.isFinishing());
        // Back removes the form's fragment, brings the list back and leaves the drawer unlocked.
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.main_fragment));
        assertTrue(shown(a, R.id.listView));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        idle(a);
        // Opening About from the navigation menu puts an AboutFragment in main_fragment; Back then
        // returns to the tabs without finishing the activity.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof AboutFragment);
        a.onBackPressed();
        idle(a);
        assertFalse(a.isFinishing());
        assertTrue(shown(a, R.id.viewPager)); // the tab's list may be empty: the drawer's items filter it
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        // With no drawer, form or second tab left open, Back finishes the activity.
        a.onBackPressed();
        idle(a);
        assertTrue(a.isFinishing());
    }
}
