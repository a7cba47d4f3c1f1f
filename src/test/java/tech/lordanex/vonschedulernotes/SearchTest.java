/*
 * Exercises search through the toolbar SearchView and SearchResultsActivity against rows stored
 * before launch: reminder 1 "Team meeting", events 2 "Meeting room move" and 4 "Lunch", and note 3
 * whose HTML reads "Minutes of the meeting". HostSearchManager replaces Robolectric's
 * SearchManager so the SearchView gets real SearchableInfo and can start a search; search() then
 * submits a query, takes the intent the main activity started and builds the results activity from
 * it. Tests read rows from the results list's adapter, open them as fragments and check that edits
 * and deletes made there reach later searches and both MainActivity lists.
 */
package tech.lordanex.vonschedulernotes;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.HostSearchManager.class)
public class SearchTest {

    /**
     * The device's search service: it reads the manifest as a device does (the asking activity's
     * default_searchable, then that activity's searchable xml). Robolectric's own answers null.
     */
    @Implements(SearchManager.class)
    public static class HostSearchManager {
        /**
         * Follows two meta-data links as a device does: the asking activity's default_searchable
         * names the searchable activity, whose searchable entry names the xml resource.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName asked) throws Exception {
            Context c = RuntimeEnvironment.getApplication();
            PackageManager pm = c.getPackageManager();
            String target = pm.getActivityInfo(asked, PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
            // The meta-data value is appended to the package name, so it is taken as a class name
            // relative to the package and must start with a dot.
            ComponentName searchable = new ComponentName(c.getPackageName(), c.getPackageName() + target);
            XmlResourceParser xml = c.getResources().getXml(pm.getActivityInfo(searchable, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));
            while (xml.next() != XmlPullParser.START_TAG) ;
            // SearchableInfo has no public constructor taking these arguments, so it is built
            // through ReflectionHelpers.
            return ReflectionHelpers.callConstructor(SearchableInfo.class, ClassParameter.from(Context.class, c),
                    ClassParameter.from(AttributeSet.class, Xml.asAttributeSet(xml)), ClassParameter.from(ComponentName.class, searchable));
        }
    }

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppStart.offlinePicasso();
        DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
        // Three of the four stored items contain "meet" in some case; "Lunch" matches only its own
        // query.
        db.insertReminder(1, "17/12/2026", "09:30", "Team meeting", "agenda", "");
        db.insertEvent(2, "18/12/2026", "18/12/2026", "10:00", "11:00", "Meeting room move", "", "", 0, "Never", "10");
        db.insertEvent(4, "19/12/2026", "19/12/2026", "12:00", "13:00", "Lunch", "", "", 0, "Never", "10");
        // The note is stored as HTML; its text is "Minutes of the meeting", while "dir" and "p"
        // appear only in the markup.
        db.insertNote(3, "Minutes", "<p dir=\"ltr\">Minutes of the meeting</p>\n", 0, "Low", "17 Dec 2026,10:00", 0);
        // Launched after the inserts, so the app starts with all four items.
        main = AppStart.launch().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user opens the toolbar search. */
    private SearchView searchView() {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_bar);
        // Expanding the action view creates and attaches the SearchView that getActionView
        // returns.
        item.expandActionView();
        idle();
        return (SearchView) item.getActionView();
    }

    /** The user submits a search; the device starts the searchable activity with the intent. */
    private ActivityController<SearchResultsActivity> search(String query) {
        // Passing true submits the query, as the keyboard's search key would.
        searchView().setQuery(query, true);
        idle();
        // The shadow only records started activities, so the intent is checked and the activity
        // built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals(SearchResultsActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is returned rather than the activity, so tests can send it further search
        // intents with newIntent.
        ActivityController<SearchResultsActivity> controller = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static List<View> rows(Activity results) {
        ListView list = results.findViewById(R.id.search_results_list);
        List<View> rows = new ArrayList<>();
        // Each row is built fresh from the adapter with no recycled view, so all rows are read
        // whether or not they fit on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void typingSuggestsCalendarTitlesAndTappingOneListsIt() throws Exception {
        // The window manager tells the app its window is visible (suggestions are asked for only then).
        main.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle();
        SearchView searchView = searchView();
        // Passing false only types the query, which asks for suggestions without submitting.
        searchView.setQuery("MEET", false);
        Cursor cursor = null;
        // Suggestions are filtered off the main thread, so the test polls up to 100 times at 20
        // ms, draining the looper each time, until the adapter holds a cursor.
        for (int i = 0; i < 100 && cursor == null; i++) {
            Thread.sleep(20);
            idle();
            cursor = searchView.getSuggestionsAdapter().getCursor();
        }
        assertNotNull(cursor);
        HashSet<String> titles = new HashSet<>();
        while (cursor.moveToNext()) titles.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // Only the reminder and the event titles are suggested, matched without regard to case;
        // the note and "Lunch" are not.
        assertEquals(new HashSet<>(Arrays.asList("Team meeting", "Meeting room move")), titles);

        // Tapping a suggestion lists what it names.
        cursor.moveToFirst();
        String first = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        AdapterView.OnItemClickListener tap = ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text)).getOnItemClickListener();
        // Calls the text field's item listener for position 0, as a tap on the first suggestion
        // would.
        tap.onItemClick(null, null, 0, 0);
        idle();
        List<View> rows = rows(Robolectric.buildActivity(SearchResultsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
        // The search a suggestion starts lists only the item it names.
        assertEquals(1, rows.size());
        assertEquals(first, text(rows.get(0), R.id.search_result_title));
    }

    @Test
    public void submittingListsMatchesSortedWithIconBoldQueryAndDate() {
        List<View> rows = rows(search("meet").get());
        // Results are sorted latest first: the event on 18 Dec at 10:00, then the note on 17 Dec
        // at 10:00, then the reminder on 17 Dec at 09:30.
        assertEquals(3, rows.size());
        assertEquals("Meeting room move", text(rows.get(0), R.id.search_result_title));
        assertEquals("Minutes of the meeting", text(rows.get(1), R.id.search_result_title));
        assertEquals("Team meeting", text(rows.get(2), R.id.search_result_title));
        int[] icons = {R.drawable.ic_event_filter, R.drawable.ic_note_filter, R.drawable.ic_reminder_filter};
        String[] times = {"18 Dec 2026\n10:00", "17 Dec 2026\n10:00", "17 Dec 2026\n09:30"};
        for (int i = 0; i < 3; i++) {
            assertEquals(icons[i], shadowOf(((ImageView) rows.get(i).findViewById(R.id.search_result_type)).getDrawable()).getCreatedFromResId());
            assertEquals(times[i], text(rows.get(i), R.id.search_result_time));
            Spanned title = (Spanned) ((TextView) rows.get(i).findViewById(R.id.search_result_title)).getText();
            StyleSpan[] bold = title.getSpans(0, title.length(), StyleSpan.class);
            // Each title holds one bold span covering the match; it is lowered before comparing
            // because "Meeting" and "meeting" differ in case.
            assertEquals(1, bold.length);
            assertEquals("meet", title.subSequence(title.getSpanStart(bold[0]), title.getSpanEnd(bold[0])).toString().toLowerCase());
        }
    }

    @Test
    public void tappingAResultOpensItAndBackReturnsToTheResults() {
        SearchResultsActivity results = search("meet").get();
        ListView list = results.findViewById(R.id.search_results_list);
        Class<?>[] views = {ViewEventFragment.class, ViewQuickNoteFragment.class, ViewReminderFragment.class};
        for (int i = 0; i < 3; i++) {
            // Rows 0, 1 and 2 hold the event, the note and the reminder, so each opens its own
            // view fragment.
            list.performItemClick(null, i, i);
            idle();
            Fragment shown = results.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
            assertEquals(views[i], shown.getClass());
            assertEquals(View.GONE, results.findViewById(R.id.search_content).getVisibility());
            results.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            results.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle();
            assertEquals(View.VISIBLE, results.findViewById(R.id.search_content).getVisibility());
            // Back closes the opened item and shows the list again without finishing the activity.
            assertFalse(results.isFinishing());
        }
    }

    /** Each search from the results screen lists its own results only; a search that finds nothing shows the no-results view. */
    @Test
    public void eachNewSearchListsOnlyItsOwnResults() {
        ActivityController<SearchResultsActivity> controller = search("meet");
        SearchResultsActivity results = controller.get();
        // "dir" and "p" are in the stored form of the note, not in its text.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dir"));
        idle();
        assertTrue(rows(results).isEmpty());
        assertEquals(View.GONE, results.findViewById(R.id.search_results_list).getVisibility());
        // With no match the empty list is hidden and the no-results view is shown.
        assertEquals(View.VISIBLE, results.findViewById(R.id.no_search_results).getVisibility());

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lunch"));
        idle();
        List<View> rows = rows(results);
        assertEquals(1, rows.size());
        assertEquals("Lunch", text(rows.get(0), R.id.search_result_title));
        assertEquals(View.VISIBLE, results.findViewById(R.id.search_results_list).getVisibility());
        // A later search with matches swaps the two views back.
        assertEquals(View.GONE, results.findViewById(R.id.no_search_results).getVisibility());
    }

    private static void open(SearchResultsActivity results, int row) {
        ((ListView) results.findViewById(R.id.search_results_list)).performItemClick(null, row, row);
        idle();
    }

    private static void click(SearchResultsActivity results, int id) {
        results.findViewById(id).performClick();
        idle();
    }

    private static String titles(SearchResultsActivity results) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(results)) titles.add(text(row, R.id.search_result_title));
        // Returns the titles as List.toString gives them, such as "[Team meetup]".
        return titles.toString();
    }

    /** The titles the list of one of MainActivity's tabs shows. */
    private String shown(int listId) {
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(listId)).getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // The notes list holds NoteListDateItemClass children and the calendar list
                // CalendarListDateItemClass; any other child type fails the cast.
                Object child = adapter.getChild(g, c);
                titles.add(child instanceof NoteListDateItemClass ? ((NoteListDateItemClass) child).getTitle() : ((CalendarListDateItemClass) child).getTitle());
            }
        }
        return titles.toString();
    }

    /** What is saved or deleted from the results shows as it now is there, in the next search and in both tabs. */
    @Test
    public void savesAndDeletesFromTheResultsShowEverywhere() {
        SearchResultsActivity results = search("meet").get();
        // Row 2 is the reminder; its new title "Team meetup" still matches "meet".
        open(results, 2);
        click(results, R.id.view_reminder_fragment_edit);
        ((TextView) results.findViewById(R.id.TitleViewR)).setText("Team meetup");
        click(results, R.id.view_reminder_fragment_done);
        // Row 0 is the event; once it is deleted, row 0 is the note, which is deleted next.
        open(results, 0);
        click(results, R.id.view_event_fargment_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        open(results, 0);
        click(results, R.id.view_note_fargment_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[Team meetup]", titles(results));
        open(results, 0);
        assertEquals("Team meetup", ((TextView) results.findViewById(R.id.TitleViewR)).getText().toString());
        // A fresh search finds the renamed reminder only.
        assertEquals("[Team meetup]", titles(search("meet").get()));
        // The calendar list shows the renamed reminder and the untouched "Lunch"; the notes list
        // is empty.
        assertEquals("[Team meetup, Lunch]", shown(R.id.listView));
        assertEquals("[]", shown(R.id.note_list));
    }

    /** "Add to reminder" in a note opened from the results saves the reminder from there. */
    @Test
    public void addsAReminderFromANoteInTheResults() {
        // Note 5 is inserted after setUp, so the main activity is launched again to load it.
        new DBHandler(main).insertNote(5, "Groceries", "Milk", 0, "To Do", "17 Dec 2026,11:00", 0);
        main = AppStart.launch().get();
        SearchResultsActivity results = search("milk").get();
        open(results, 0);
        click(results, R.id.view_note_fragment_options);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_add_to_reminder));
        idle();
        click(results, R.id.add_reminder_fragment_done);
        // The reminder saved from the note's prefilled form joins reminder 1, making two.
        assertEquals(2, new DBHandler(results).getAllReminders().getCount());
        assertEquals(View.VISIBLE, results.findViewById(R.id.search_content).getVisibility());
        // MainActivity's calendar list shows the new reminder too.
        assertTrue(shown(R.id.listView).contains("Groceries"));
    }
}
