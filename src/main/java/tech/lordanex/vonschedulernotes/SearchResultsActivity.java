package tech.lordanex.vonschedulernotes;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("CanBeFinal")
public class SearchResultsActivity extends AppCompatActivity
        implements ViewReminderFragment.OnFragmentInteractionListener,
        ViewEventFragment.OnFragmentInteractionListener,
        ViewQuickNoteFragment.OnFragmentInteractionListener,
        AddReminderFragment.OnFragmentInteractionListener {

    // The listview which displays search results.
    ListView listView;
    // The adapter which adopts the list of search results.
    SearchResultAdapter resultAdapter;
    // The list which holds search results.
    List<SearchListAdapterData> resultList = new ArrayList<>();

    /**
     * The adapter is bound to resultList itself, so list changes show once notifyDataSetChanged is
     * called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        // Setting views.
        listView = findViewById(R.id.search_results_list);

        // Hiding the appbar.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Making the adapter.
        resultAdapter = new SearchResultAdapter(SearchResultsActivity.this,
                R.layout.search_results_list_adapter, resultList); // Making the adapter.

        listView.setAdapter(resultAdapter); // Providing the adapter to search result list.

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reminder is checked before event. Every other type, including the "Note" type
                // set in handleIntent, opens the quick-note view.
                if (resultList.get(position).getType().toLowerCase().contains("reminder")) {
                    // If selected, view the item, so the user can edit.
                    findViewById(R.id.search_content).setVisibility(View.GONE);
                    // The opened fragment covers search_content, which is hidden first; the same
                    // id is passed to setData.
                    ViewReminderFragment newFragment = new ViewReminderFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // Setting the animations.
                    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.search_fragment, newFragment);

                    // Giving data to the fragment.
                    newFragment.setData(resultList.get(position).getId(), R.id.search_content);
                    newFragment.setParent(MainActivity.calendarfragment);

                    fragmentTransaction.show(newFragment);
                    fragmentTransaction.commit();
                } else if (resultList.get(position).getType().toLowerCase().contains("event")) {
                    // If selected, view the item, so the user can edit.
                    findViewById(R.id.search_content).setVisibility(View.GONE);
                    // Only events also receive their storage value.
                    ViewEventFragment newFragment = new ViewEventFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // Setting the animations.
                    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.search_fragment, newFragment);

                    // Giving data to the fragment.
                    newFragment.setData(resultList.get(position).getId(), resultList.get(position).getStorage(),
                            R.id.search_content);
                    newFragment.setParent(MainActivity.calendarfragment);

                    fragmentTransaction.show(newFragment);
                    fragmentTransaction.commit();
                } else {
                    // If selected, view the item, so the user can edit.
                    findViewById(R.id.search_content).setVisibility(View.GONE);
                    ViewQuickNoteFragment newFragment = new ViewQuickNoteFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // Setting the animations.
                    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.search_fragment, newFragment);

                    // Providing the fragment with data.
                    newFragment.setData(resultList.get(position).getId(), R.id.search_content);
                    newFragment.setParent(MainActivity.calendarfragment, MainActivity.notefragment);

                    fragmentTransaction.show(newFragment);
                    fragmentTransaction.commit();
                }
            }
        });

        // Initializing search data.
        handleIntent(getIntent());
    }

    /**
     * Handles the intent from user.
     * @param intent The intent sent to activity, from search suggestion.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Kept as getIntent, so that the results can be made again for the last search.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * resultList is cleared on each search, so it lists only that search's rows.
     */
    private void handleIntent(Intent intent) {
        // Getting the calendar data.
        ArrayList<CalendarListItemClass> calendarList = CalendarFragment.getItemList();

        // Getting the note data.
        ArrayList<NoteListItemClass> noteList = QuickNote.getItemList();

        // If the intent was from search button.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            resultList.clear();

            // Setting the found to false.
            boolean found = false;
            // Matching is a case-insensitive substring test: calendar items by title, notes by
            // their text.
            String query = intent.getStringExtra(SearchManager.QUERY); // Getting the search term.

            // Searching calendar data.
            for (CalendarListItemClass cli : calendarList) {
                for (CalendarListDateItemClass cl : cli.data) {
                    if (cl.getTitle().toLowerCase().contains(query.toLowerCase())) {
                        // Calendar rows keep their own date, time, type and storage. Their dates
                        // go through the adapter's day/month/year format unless the type contains
                        // "note".
                        resultList.add(new SearchListAdapterData(cl.get_id(), cl.getTitle(), cl.getSdate(), cl.getStime(), cl.getType(), cl.getStorage(), query));
                        found = true;
                    }
                }
            }

            // Searching note data.
            for (NoteListItemClass cli : noteList) {
                for (NoteListDateItemClass cl : cli.data) {
                    // Notes are stored as HTML: the text the user typed is matched and shown.
                    String text = Html.fromHtml(cl.getNote()).toString().trim();
                    if (text.toLowerCase().contains(query.toLowerCase())) {
                        // The note date is split on commas: "X,Y" gives date X and time Y, and any
                        // further parts are dropped. A value without a comma throws
                        // ArrayIndexOutOfBoundsException.
                        resultList.add(new SearchListAdapterData(cl.get_id(), text, cl.getDate().split(",")[0], cl.getDate().split(",")[1], "Note", "Local", query));
                        found = true;
                    }
                }
            }

            // Showing the list, or the no results view if nothing was found.
            listView.setVisibility(found ? View.VISIBLE : View.GONE);
            findViewById(R.id.no_search_results).setVisibility(found ? View.GONE : View.VISIBLE);

            // Updating changes in the view.
            resultAdapter.notifyDataSetChanged();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Displaying Toast.
            Toast.makeText(this, "selected search suggestion " + intent.getDataString(), Toast.LENGTH_SHORT).show();
            // A picked suggestion carries its title as the query.
            if (intent.hasExtra(SearchManager.QUERY)) {
                resultList.clear();

                // Setting the found to false.
                boolean found = false;
                String query = intent.getStringExtra(SearchManager.QUERY); // Getting the search term.

                // Searching calendar data.
                for (CalendarListItemClass cli : calendarList) {
                    for (CalendarListDateItemClass cl : cli.data) {
                        if (cl.getTitle().toLowerCase().contains(query.toLowerCase())) {
                            resultList.add(new SearchListAdapterData(cl.get_id(), cl.getTitle(), cl.getSdate(), cl.getStime(), cl.getType(), cl.getStorage(), query));
                            found = true;
                        }
                    }
                }

                // Searching note data.
                for (NoteListItemClass cli : noteList) {
                    for (NoteListDateItemClass cl : cli.data) {
                        String text = Html.fromHtml(cl.getNote()).toString().trim();
                        if (text.toLowerCase().contains(query.toLowerCase())) {
                            resultList.add(new SearchListAdapterData(cl.get_id(), text, cl.getDate().split(",")[0], cl.getDate().split(",")[1], "Note", "Local", query));
                            found = true;
                        }
                    }
                }

                // Showing the list, or the no results view if nothing was found.
                listView.setVisibility(found ? View.VISIBLE : View.GONE);
                findViewById(R.id.no_search_results).setVisibility(found ? View.GONE : View.VISIBLE);

                // Updating changes in the view.
                resultAdapter.notifyDataSetChanged();
            }
        }
        sortList();
    }

    /**
     * Sorting compares lower-cased titles, so "apple" comes before "Banana", where a plain
     * compareTo puts "Banana" first. Collections.sort is stable, so equal titles keep the order
     * they were added in.
     */
    private void sortList() {
        // Sorting the list.
        Collections.sort(resultList, new Comparator<SearchListAdapterData>() {
            @Override
            public int compare(SearchListAdapterData o1, SearchListAdapterData o2) {
                return o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase());
            }
        });
    }

    /**
     * A form opened from the results has saved or deleted its item in the tabs' shared lists:
     * the last search is made again from them.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
        handleIntent(getIntent());
    }

    /**
     * Closes search result window.
     */
    @Override
    public void onBackPressed() {
        // finish() runs after the default back handling, so back closes this screen.
        super.onBackPressed();
        finish();
    }
}
