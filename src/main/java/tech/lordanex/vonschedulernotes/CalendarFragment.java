/*
 * Shows the local reminders and events and the device calendar's events as one list grouped by day
 * under a collapsible calendar, and lets the user open, select and delete entries. On view
 * creation the static itemList is cleared and refilled by listReminders, listEvents and, when
 * READ_CALENDAR is held, getCalendars and readEvents; sortList then puts the day groups in date
 * order, which the date walks in onDaySelect, scrollToPosition and updateList depend on. Taps and
 * long presses keep selection state in isLongPressed, selectedPosition and each item's selected
 * flag, and invalidateOptionsMenu switches the toolbar between the normal menu and the delete and
 * select-all actions. Deletes go to the local database or to the calendar provider, with device
 * ids queued in pendingDeletes until WRITE_CALENDAR is granted. Drawer items reload the list
 * filtered by a keyword, while updateList and deleteItem edit it in place without a reload.
 */
package tech.lordanex.vonschedulernotes;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shrikanthravi.collapsiblecalendarview.data.Day;
import com.shrikanthravi.collapsiblecalendarview.widget.CollapsibleCalendar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The fragment registers itself as the drawer's item listener in onViewCreated, so drawer clicks
 * land in onNavigationItemSelected while this fragment is shown.
 */
public class CalendarFragment extends Fragment
        implements NavigationView.OnNavigationItemSelectedListener {

    CollapsibleCalendar collapsibleCalendar;
    ExpandableListView listView;
    /**
     * These buttons belong to the activity layout, not to this fragment's view, so they are looked
     * up through getActivity and outlive the fragment's view.
     */
    public FloatingActionButton mainBtn, fab1, fab2, noteMainBtn, noteFab1, noteFab2;
    /**
     * Shared by every instance and exposed through getItemList. Group keys do not all share one
     * format: event keys pad the day, while keys built from spans and from the calendar are
     * unpadded. Comparisons parse them with "dd/MM/yyyy", the loaders through sameDay.
     */
    static ArrayList<CalendarListItemClass> itemList = new ArrayList<>();
    /**
     * Each row holds an item's fields as text in load order: id, dates, times, title, note,
     * location, then storage and type. Reminder rows have one date and one time, so they are two
     * entries shorter than event rows.
     */
    ArrayList<ArrayList<String>> data = new ArrayList<>();
    CalendarListAdapter calendarListAdapter;
    DBHandler db;
    /**
     * Counts the selected children. Any value above zero puts the list in selection mode: a tap
     * toggles selection instead of opening the item, and onCreateOptionsMenu shows delete and
     * select all.
     */
    int isLongPressed = 0;
    /**
     * Set only by select all and cleared by any single deselect or once everything is deleted.
     */
    boolean isAllSelected = false;
    /**
     * True from view creation until scrollToPosition finds today's group on screen; while it is
     * set, idle scroll states keep steering the list toward today and taps re-trigger a scroll.
     */
    boolean dateSelected = false;
    /**
     * Set to true whenever a selected item's storage text lacks "local", that is, when the
     * selection includes a device calendar event.
     */
    boolean isNotLocal = false;
    RelativeLayout listContainer;
    private static final String DATE_TIME_FORMAT = "dd/MM/yyyy, HH:mm";
    /**
     * Each entry is a two-element list [group, child] giving an index into itemList as it stood
     * when the item was selected; deleteButtonClicked reads the items through these indexes.
     */
    ArrayList<ArrayList<Integer>> selectedPosition = new ArrayList<>();
    /**
     * The two request codes let onRequestPermissionsResult tell a read grant, which loads device
     * events, from a write grant, which runs the queued deletes.
     */
    private static final int CALENDAR_READ_PERMISSION_CODE = 16;
    /**
     * Captured in onViewCreated before the list is filled and reapplied by every sortList call
     * through onRestoreInstanceState.
     */
    Parcelable state;
    private static final int CALENDAR_WRITE_PERMISSION_CODE = 17;
    /**
     * Ids of the device events to delete once WRITE_CALENDAR is granted; the result handler
     * deletes them from the device calendar and from the list.
     */
    ArrayList<String> pendingDeletes = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the host never calls onCreateOptionsMenu or onOptionsItemSelected for this
        // fragment, so search, select all and delete would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the local store that holds reminders and events; every load and local delete in
        // this fragment goes through this handler.
        db = new DBHandler(getActivity());
        //calendar
        collapsibleCalendar = view.findViewById(R.id.calendarView);
        listView = view.findViewById(R.id.listView);
        //fab
        mainBtn = Objects.requireNonNull(getActivity()).findViewById(R.id.calendarFloatingBtn);
        fab1 = getActivity().findViewById(R.id.addEvent);
        fab2 = getActivity().findViewById(R.id.addReminder);
        noteMainBtn = getActivity().findViewById(R.id.noteFloatingBtn);
        noteFab1 = getActivity().findViewById(R.id.addNote);
        noteFab2 = getActivity().findViewById(R.id.addVoiceNote);
        //lists
        Calendar previousYear = Calendar.getInstance();
        previousYear.add(Calendar.MONTH, -12);
        Calendar NextYear = Calendar.getInstance();
        NextYear.add(Calendar.YEAR, +12);
        listView.setItemsCanFocus(true);
        // itemList is static, so entries from an earlier instance of the fragment would otherwise
        // stay and be listed twice.
        itemList.clear();
        // Saved before any data is loaded, so sortList restores the list to this empty-list scroll
        // state after sorting.
        state = listView.onSaveInstanceState();
        // Reminders load first because listReminders only builds the adapter; listEvents builds it
        // again and is the call that attaches it to the list view.
        listReminders(null);
        listEvents(null);
        // With READ_CALENDAR already held, device events load now; otherwise the request is sent
        // and onRequestPermissionsResult loads them and re-sorts once granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            getCalendars(null);
        } else {
            requestPermissions(CALENDAR_READ_PERMISSION_CODE);
        }
        // Runs after loading so the drawer filters are enabled only when at least one day group
        // exists.
        updateNavigationView();
        Calendar rightNow = Calendar.getInstance();
        int currentDay = rightNow.get(Calendar.DAY_OF_MONTH);
        int currentMonth = rightNow.get(Calendar.MONTH) + 1;
        int currentYear = rightNow.get(Calendar.YEAR);
        // The day and month are not padded, so for day 5 of month 3 the text is "5/3/" followed by
        // the year; the lenient "dd/MM/yyyy" parsing used elsewhere still reads it.
        String date = currentDay + "/" + currentMonth + "/" + currentYear;

        ((MainActivity) getActivity()).setDateTime(date, CalendarFragment.this, null);
        // The loaders append groups in the order rows arrive, so this sort must run before any
        // date walk; every walk assumes ascending groups and stops at the first later one.
        sortList(); //Important
        // Starts the auto-scroll toward today: the first idle scroll state calls scrollToPosition
        // with today's date until that group is visible.
        dateSelected = true;
        listView.smoothScrollToPosition(10);
        listContainer = getActivity().findViewById(R.id.listContainer);

        // Stays unclickable until scrollToPosition finds today's group on screen and re-enables
        // clicks.
        listView.setClickable(false);
        showsplash();

        // Only day selection does work here; the other callbacks of the calendar widget are left
        // empty.
        collapsibleCalendar.setCalendarListener(new CollapsibleCalendar.CalendarListener() {
            @Override
            public void onDaySelect() {
                //close main fab menu if it is open
                ((MainActivity) getActivity()).closeFABMenu();

                //get the selected day and print the date in the datetimetextview
                Day day = collapsibleCalendar.getSelectedDay();
                // The widget's month is zero-based, so one is added to match the one-based months
                // in the group keys.
                int iMonth = day.getMonth() + 1;
                String date = day.getDay() + "/" + iMonth + "/" + day.getYear();

                //for fab
                ((MainActivity) getActivity()).setDateTime(date, CalendarFragment.this, null);
                boolean dateExists = false;
                // The pattern reads padded and unpadded keys alike, so event keys such as
                // "05/3/..." and calendar keys such as "5/3/..." compare as the same day.
                DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

                Date d1 = null;
                Date d2 = null;
                int i = 0;
                try {
                    // Walks the sorted groups to the first one on or after the chosen day. On an
                    // exact match it scrolls to that group. When the first group found is later, i
                    // steps back to the group just before it. Example: with groups 1/3, 5/3 and
                    // 9/3 and 7/3 chosen, the loop stops at 9/3 (i = 2) and scrolls to 5/3 (i =
                    // 1); a day before the first group scrolls to the first. With no group on or
                    // after the day, nothing scrolls.
                    for (i = 0; i < calendarListAdapter.getGroupCount(); i++) {
                        d1 = sdf.parse(date);
                        d2 = sdf.parse(itemList.get(i).date);
                        if (d2.equals(d1)) {
                            dateExists = true;
                            break;
                        } else if (d2.after(d1)) {
                            dateExists = true;
                            i = Math.max(i - 1, 0);
                            break;
                        }
                    }
                    if (dateExists) {
                        // Group indexes are turned into flat positions because the list view
                        // scrolls by flat row, counting the children of expanded groups above it.
                        int pos = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
                        listView.smoothScrollToPositionFromTop(pos, 0);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemClick(View v) {
            }

            @Override
            public void onDataUpdate() {
            }

            @Override
            public void onMonthChange() {
            }

            @Override
            public void onWeekChange(int position) {
            }
        });

        // A tap either toggles selection or opens the entry, depending on whether it is already
        // selected and on whether selection mode is active.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView elv, View v, int groupPosition, int childPosition, long l) {
                // The pair is built up front but only stored when the tap selects the item.
                ArrayList<Integer> selectedItem = new ArrayList<>();
                selectedItem.add(groupPosition);
                selectedItem.add(childPosition);
                // While the startup scroll is still running, each tap scrolls again rather than
                // leaving the list where it is.
                if (dateSelected) {
                    listView.smoothScrollToPosition(10);
                }
                // Deselecting works even outside selection mode, and it also cancels a select all
                // so deleteButtonClicked deletes row by row.
                if (itemList.get(groupPosition).data.get(childPosition).isSelected()) {
                    isLongPressed--;
                    isAllSelected = false;
                    itemList.get(groupPosition).data.get(childPosition).setSelected(false);
                    // Removes the matching [group, child] pair so selectedPosition keeps only the
                    // items still selected.
                    for (int i = 0; i < selectedPosition.size(); i++) {
                        if (selectedPosition.get(i).get(0).intValue() == groupPosition && selectedPosition.get(i).get(1).intValue() == childPosition) {
                            selectedPosition.remove(i);
                        }
                    }
                    calendarListAdapter.notifyDataSetChanged();
                    // Rebuilds the toolbar; when the count reaches zero, onCreateOptionsMenu swaps
                    // delete and select all back for the normal menu.
                    getActivity().invalidateOptionsMenu();
                } else {
                    // In selection mode a plain tap adds to the selection; the first selection can
                    // only come from a long press.
                    if (isLongPressed > 0) {
                        isLongPressed++;
                        itemList.get(groupPosition).data.get(childPosition).setSelected(true);
                        selectedPosition.add(selectedItem);
                        // Storage holds "Local" for database items and the calendar display name
                        // for device events, so the lowercase check flags device events.
                        if (!itemList.get(groupPosition).data.get(childPosition).getStorage().toLowerCase().contains("local")) {
                            isNotLocal = true;
                        }
                        calendarListAdapter.notifyDataSetChanged();
                        getActivity().invalidateOptionsMenu();
                    } else {
                        // Reminders open in the reminder viewer; every other type opens in the
                        // event viewer.
                        if (itemList.get(groupPosition).data.get(childPosition).getType().equals("Reminder")) {
                            //hide the main view
                            getActivity().findViewById(R.id.main_content).setVisibility(View.GONE);
                            //open viewreminderfragment
                            ViewReminderFragment fragment = new ViewReminderFragment();
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.main_fragment, fragment);
                            // Passes the id and main_content's id; setParent hands the viewer this
                            // fragment so it can act on the list.
                            fragment.setData(itemList.get(groupPosition).data.get(childPosition).get_id(), R.id.main_content);
                            fragment.setParent(CalendarFragment.this);
                            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            //hide fab
                            ((MainActivity) getActivity()).closeFABMenu();
                            //locking navigation drawer
                            DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                            // The drawer is locked closed while the viewer is open, so the drawer
                            // filters cannot reload the list underneath it.
                            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            fragmentTransaction.show(fragment);
                            fragmentTransaction.commit();
                        } else {
                            //hide the main view
                            getActivity().findViewById(R.id.main_content).setVisibility(View.GONE);
                            //open viewevent
                            ViewEventFragment fragment = new ViewEventFragment();
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.main_fragment, fragment);
                            // The exact text "Local" marks a database event; any other storage
                            // value is passed to the viewer as "Not Local".
                            if (itemList.get(groupPosition).data.get(childPosition).getStorage().equals("Local")) {
                                fragment.setData(itemList.get(groupPosition).data.get(childPosition).get_id(), "Local", R.id.main_content);
                            } else {
                                fragment.setData(itemList.get(groupPosition).data.get(childPosition).get_id(), "Not Local", R.id.main_content);
                            }
                            fragment.setParent(CalendarFragment.this);
                            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            //hide fab
                            ((MainActivity) getActivity()).closeFABMenu();
                            //locking navigation drawer
                            DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            fragmentTransaction.show(fragment);
                            fragmentTransaction.commit();
                        }
                        calendarListAdapter.notifyDataSetChanged();
                    }
                }
                // Returning false leaves the click unconsumed, so the list view still handles its
                // default child click.
                return false;
            }
        });

        // A long press on a child toggles its selection; the first one switches the list into
        // selection mode.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The id argument is decoded as a packed position; only child rows are handled,
                // and group rows return false so the default long-press handling still runs.
                int itemType = ExpandableListView.getPackedPositionType(l);
                int group, child;
                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    group = ExpandableListView.getPackedPositionGroup(l);
                    child = ExpandableListView.getPackedPositionChild(l);
                    ArrayList<Integer> selectedItem = new ArrayList<>();
                    selectedItem.add(group);
                    selectedItem.add(child);
                    if (itemList.get(group).data.get(child).isSelected()) {
                        isLongPressed--;
                        isAllSelected = false;
                        itemList.get(group).data.get(child).setSelected(false);
                        for (int i = 0; i < selectedPosition.size(); i++) {
                            if (selectedPosition.get(i).get(0).intValue() == group && selectedPosition.get(i).get(1).intValue() == child) {
                                selectedPosition.remove(i);
                            }
                        }
                        calendarListAdapter.notifyDataSetChanged();
                        getActivity().invalidateOptionsMenu();
                    } else {
                        // The counter only grows on a select, which is how the first long press
                        // raises it above zero and turns on selection mode.
                        isLongPressed++;
                        selectedPosition.add(selectedItem);
                        itemList.get(group).data.get(child).setSelected(true);
                        if (!itemList.get(group).data.get(child).getStorage().toLowerCase().contains("local")) {
                            isNotLocal = true;
                        }
                        calendarListAdapter.notifyDataSetChanged();
                        getActivity().invalidateOptionsMenu();
                    }
                    // Consuming the long press keeps a child click from also running for the same
                    // gesture.
                    return true;
                }
                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // The first visible position at the previous scroll callback, compared with the
            // current one to detect movement.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, the main button and its two actions come back and the
                // calendar is re-enabled. The note buttons stay hidden.
                if (scrollState == SCROLL_STATE_IDLE) {

                    mainBtn.show();
                    fab1.show();
                    fab2.show();
                    collapsibleCalendar.setEnabled(true);

                    // While the startup scroll is unfinished, each idle state scrolls toward the
                    // end and then back to today's group, repeating until scrollToPosition clears
                    // the flag.
                    if (dateSelected) {
                        listView.smoothScrollToPosition(calendarListAdapter.getGroupCount(), 1);
                        Calendar rightNow = Calendar.getInstance();
                        int currentDay = rightNow.get(Calendar.DAY_OF_MONTH);
                        int currentMonth = rightNow.get(Calendar.MONTH) + 1;
                        int currentYear = rightNow.get(Calendar.YEAR);
                        String date = currentDay + "/" + currentMonth + "/" + currentYear;
                        scrollToPosition(date);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Any change of the first visible row, up or down, collapses the calendar and
                // hides all six buttons; both branches do the same.
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    collapsibleCalendar.setEnabled(false);
                    collapsibleCalendar.collapse(1000);
                    mainBtn.hide();
                    fab1.hide();
                    fab2.hide();
                    noteMainBtn.hide();
                    noteFab1.hide();
                    noteFab2.hide();
                }
                if (mLastFirstVisibleItem > firstVisibleItem) {
                    collapsibleCalendar.setEnabled(false);
                    collapsibleCalendar.collapse(1000);
                    mainBtn.hide();
                    fab1.hide();
                    fab2.hide();
                    noteMainBtn.hide();
                    noteFab1.hide();
                    noteFab2.hide();
                }
                // Updated after the comparison so the next callback compares against this
                // position.
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        // Writes 0 under "Tag" in the activity's private preferences each time the view is
        // created.
        SharedPreferences preferences = Objects.requireNonNull(getActivity()).getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Tag", 0);
        editor.apply();

        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        // Replaces whatever listener the drawer had before, so this fragment handles drawer
        // selections from now on.
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Enables the drawer filters only while itemList has a group; on an empty list they are
     * disabled and made non-checkable, including holidays, which the enabled branch does not set
     * checkable.
     */
    public void updateNavigationView() {
        NavigationView navigationView = Objects.requireNonNull(getActivity()).findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem birthday = menu.findItem(R.id.nav_birthdays);
        MenuItem events = menu.findItem(R.id.nav_events);
        MenuItem local_events = menu.findItem(R.id.nav_local_events);
        MenuItem reminders = menu.findItem(R.id.nav_reminders);
        MenuItem holidays = menu.findItem(R.id.nav_holidays);
        if (itemList.size() > 0) {
            birthday.setEnabled(true);
            events.setEnabled(true);
            local_events.setEnabled(true);
            reminders.setEnabled(true);
            holidays.setEnabled(true);
            birthday.setCheckable(true);
            events.setCheckable(true);
            reminders.setCheckable(true);
        } else {
            birthday.setEnabled(false);
            events.setEnabled(false);
            local_events.setEnabled(false);
            reminders.setEnabled(false);
            holidays.setEnabled(false);
            birthday.setCheckable(false);
            events.setCheckable(false);
            reminders.setCheckable(false);
            holidays.setCheckable(false);
        }
    }

    /**
     * Scrolls to the group for date, or to the group before the first later one (the first group
     * when none is earlier, the last when none is later), using the same walk as onDaySelect.
     * When that group already lies in the visible range (first <= pos < last), the startup
     * auto-scroll is over: dateSelected is cleared and the list becomes clickable. The group's
     * header goes to the top; one below the screen is first scrolled into view, since a scroll
     * aimed at the top from there never ends when the header, near the list's end, cannot get there.
     */
    public void scrollToPosition(String date) {
        // A count of zero skips the walk, leaves positionExists false and so scrolls nowhere.
        int count = calendarListAdapter.getGroupCount();
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date d1 = null;
        Date d2 = null;
        boolean positionExists = false;
        int i = 0;
        try {
            for (i = 0; i < calendarListAdapter.getGroupCount(); i++) {
                d1 = sdf.parse(date);
                d2 = sdf.parse(itemList.get(i).date);
                if (d2.equals(d1)) {
                    positionExists = true;
                    break;
                } else if (d2.after(d1)) {
                    positionExists = true;
                    i = Math.max(i - 1, 0);
                    break;
                }
            }
            // When every group is earlier than the date, the last group is used. Example: with
            // groups 1/3 and 5/3 and the date 9/3, i becomes 1.
            if (!positionExists && count > 0) {
                positionExists = true;
                i = count - 1;
            }
            if (positionExists) {
                int pos = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
                int firstPosition = listView.getFirstVisiblePosition();
                int lastPosition = listView.getLastVisiblePosition();
                // Uses a strict upper bound, so a header on the last visible row does not yet
                // count as reached.
                if (firstPosition <= pos && lastPosition > pos) {
                    dateSelected = false;
                    listView.setClickable(true);
                }
                // A header below the screen is only scrolled into view here; a later idle state
                // calls this again and then moves it to the top.
                if (pos > lastPosition) {
                    listView.smoothScrollToPosition(pos);
                } else {
                    listView.smoothScrollToPositionFromTop(pos, 0);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a full-screen dialog over the list while the startup scroll runs and dismisses it
     * after 6000 ms.
     */
    public void showsplash() {
        //initialize dialog
        final Dialog dialog = new Dialog(Objects.requireNonNull(getActivity()), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //set content view
        dialog.setContentView(R.layout.listscroll_wait_layout);
        //set cancelable
        dialog.setCancelable(false);
        //initialize and assign variable
        TextView textView = dialog.findViewById(R.id.splash_text);
        //set text
        textView.setText("Developed By Sample Labs");
        //show dialog
        dialog.show();
        //animation
        Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_out_animation);
        // setAnimation starts the fade when the text view is next drawn, after dialog.show.
        textView.setAnimation(anim);
        //iniializing handler
        final Handler handler = new Handler();
        //dely handler to dismiss dialog
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //check for dialog is showing or not
                if (dialog.isShowing()) {
                    //when dialog is showing dismiss dialog
                    dialog.dismiss();
                }
            }
        }, 6000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        // The main button belongs to the activity, so it is hidden here to keep it from showing
        // once this fragment is gone.
        super.onDetach();
        mainBtn.hide();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isLongPressed > 0) {
            inflater.inflate(R.menu.delete_button, menu);
            inflater.inflate(R.menu.select_all_button, menu);
        } else {
            inflater.inflate(R.menu.ads_button, menu);
            inflater.inflate(R.menu.menu_main_settings, menu);
            inflater.inflate(R.menu.search_button, menu);
            // Ties the search view to the activity's searchable configuration, so submitted
            // queries go to the activity as search intents.
            SearchManager manager = (SearchManager) Objects.requireNonNull(getActivity()).getSystemService(Context.SEARCH_SERVICE);
            SearchView search = (SearchView) menu.findItem(R.id.search_bar).getActionView();
            search.setSearchableInfo(Objects.requireNonNull(manager).getSearchableInfo(getActivity().getComponentName()));
        }
    }

    /**
     * Returns the live static list; callers see and change the same groups this fragment displays.
     */
    public static ArrayList<CalendarListItemClass> getItemList() {
        return itemList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Selects every child of every group, rebuilding selectedPosition and the counter from
            // scratch so items already selected are not counted twice.
            case R.id.select_all:
                selectedPosition.clear();
                isLongPressed = 0;
                ArrayList<Integer> selectedItem = new ArrayList<>();
                for (int i = 0; i < itemList.size(); i++) {
                    for (int x = 0; x < itemList.get(i).data.size(); x++) {
                        // The same list is reused for each child, so a copy is stored below;
                        // storing it directly would leave every entry pointing at the last pair.
                        selectedItem.clear();
                        itemList.get(i).data.get(x).setSelected(true);
                        selectedItem.add(i);
                        selectedItem.add(x);
                        selectedPosition.add(new ArrayList<>(selectedItem));
                        if (!itemList.get(i).data.get(x).getStorage().toLowerCase().contains("local")) {
                            isNotLocal = true;
                        }
                        isLongPressed++;
                        // Runs once per child; the adapter refresh is repeated for every item
                        // selected.
                        calendarListAdapter.notifyDataSetChanged();
                    }
                }
                // Tells deleteButtonClicked to empty the local tables in one go instead of
                // deleting row by row; not while a drawer filter is checked and hides entries.
                Menu filters = ((NavigationView) getActivity().findViewById(R.id.nav_view)).getMenu();
                isAllSelected = true;
                for (int f = 0; f < filters.size(); f++) {
                    isAllSelected &= !filters.getItem(f).isChecked();
                }
                return true;

            // Returning true marks the item handled; the search view attached in
            // onCreateOptionsMenu does the searching.
            case R.id.search_bar:
                return true;

            // Nothing is deleted until the user confirms; No only closes the dialog and keeps the
            // selection.
            case R.id.delete:
                //start delete dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                builder.setIcon(R.drawable.ic_warning);
                builder.setTitle("Delete Confirmation");
                builder.setMessage("Are you sure you want to delete selected items?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        deleteButtonClicked();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Deletes the selected items. After select all with no drawer filter checked, the local event
     * and reminder tables are emptied. Otherwise each selected child is deleted from its own store
     * (reminder table, event table or device calendar), and on success its rows leave every day.
     */
    private void deleteButtonClicked() {
        // The bulk path runs only when select all was used with no drawer filter checked;
        // isAllSelected is cleared by any single deselect.
        if (isAllSelected) {
            boolean eventsDeleted = db.deleteAllEvents();
            // Reminders are only cleared after the events were; if either call returns false the
            // list and the selection stay as they were.
            boolean remindersDeleted = eventsDeleted && db.deleteAllReminders();
            if (eventsDeleted && remindersDeleted) {
                // Device events are deleted from their calendar, as a single delete does.
                for (CalendarListItemClass day : itemList) {
                    for (CalendarListDateItemClass item : day.data) {
                        if (!item.getStorage().equals("Local")) {
                            deleteDeviceEvent(item.get_id());
                        }
                    }
                }
                // The whole list is emptied, including the device rows whose deletes may still be
                // waiting for WRITE_CALENDAR in pendingDeletes.
                itemList.clear();
                calendarListAdapter.notifyDataSetChanged();
                isLongPressed = 0;
                isAllSelected = false;
                selectedPosition.clear();
                Objects.requireNonNull(getActivity()).invalidateOptionsMenu();
            }
        } else {
            // Each selected item once, read before any row is removed: a multi-day item has a row
            // on each of its days, and a successful delete removes all of them with deleteItem.
            // A failed delete keeps its rows and shows a toast, and the selection is still cleared
            // below.
            ArrayList<CalendarListDateItemClass> selected = new ArrayList<>();
            ArrayList<String> selectedIds = new ArrayList<>();
            // Example: a local event from 05/3 to 07/3 selected on two of its days gives two pairs
            // but one id, so it is deleted once.
            for (ArrayList<Integer> position : selectedPosition) {
                CalendarListDateItemClass item = itemList.get(position.get(0)).data.get(position.get(1));
                if (!selectedIds.contains(item.get_id())) {
                    selectedIds.add(item.get_id());
                    selected.add(item);
                }
            }
            for (CalendarListDateItemClass item : selected) {
                String id = item.get_id();
                if (item.getType().equals("Reminder")) {
                    // Only a successful database delete removes the reminder's rows and plays the
                    // sound.
                    if (db.deleteReminderById(id)) {
                        deleteItem(id);
                        //play the sound if it is enabled.
                        SharedPreferences sp = Objects.requireNonNull(getActivity()).getSharedPreferences("settings", Context.MODE_PRIVATE);
                        boolean isSoundOn = sp.getBoolean("TouchSound", true);
                        // MediaPlayer.create returns null when the player cannot be set up, hence
                        // the check before starting.
                        MediaPlayer mp = isSoundOn ? MediaPlayer.create(getActivity(), R.raw.deletesound) : null;
                        if (mp != null) {
                            // Released once the sound has played.
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer player) {
                                    player.release();
                                }
                            });
                            mp.start();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Reminder Not Deleted", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (item.getStorage().equals("Local")) {
                        if (db.deleteEventById(id)) {
                            deleteItem(id);
                        } else {
                            Toast.makeText(getActivity(), "Event Not Deleted", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Only a positive count of deleted rows removes the item from the list.
                        if (deleteDeviceEvent(id) > 0) {
                            deleteItem(id);
                        }
                    }
                }
            }
            // Selection mode ends here whether or not every delete succeeded.
            isLongPressed = 0;
            selectedPosition.clear();
            Objects.requireNonNull(getActivity()).invalidateOptionsMenu();
        }
    }

    /**
     * Deletes a device calendar event and returns the number of rows deleted. Without
     * WRITE_CALENDAR the id waits in pendingDeletes for the permission, asked for once.
     */
    private int deleteDeviceEvent(String id) {
        if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // The id is read as a number for the event URI; an id that is not numeric throws
            // NumberFormatException.
            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(id));
            return getActivity().getContentResolver().delete(deleteUri, null, null);
        }
        // The permission is requested only for the first queued id; later ids join the queue and
        // are handled by the same result.
        if (pendingDeletes.isEmpty()) {
            requestPermissions(CALENDAR_WRITE_PERMISSION_CODE);
        }
        pendingDeletes.add(id);
        return 0;
    }

    /**
     * Adds database reminders to itemList, all of them when whichReminder is null, otherwise those
     * whose lowercase title contains it, each under its own date only.
     */
    public void listReminders(String whichReminder) {
        // Columns are read by position: id, date, time, title, note and location.
        Cursor cursor = db.getAllReminders();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String _id = cursor.getString(0);
                String date = cursor.getString(1);
                String time = cursor.getString(2);
                String title = cursor.getString(3);
                String note = cursor.getString(4);
                String location = cursor.getString(5);

                if (whichReminder == null) {
                    //all reminders
                    ArrayList<String> d = new ArrayList<>();
                    d.add(_id);
                    d.add(date);
                    d.add(time);
                    d.add(title);
                    d.add(note);
                    d.add(location);
                    d.add("Local");
                    d.add("Reminder");
                    data.add(d);
                    boolean dateExists = false;
                    int i = 0;
                    // sameDay matches the date to an existing group even when one of them is
                    // padded and the other is not.
                    for (i = 0; i < itemList.size(); i++) {
                        if (sameDay(itemList.get(i).date, date)) {
                            dateExists = true;
                            break;
                        }
                    }
                    if (dateExists) {
                        // Reminders have no end date or end time, so those are passed as empty
                        // strings and a reminder never spreads to other days.
                        itemList.get(i).data.add(new CalendarListDateItemClass(_id, date, "", time, "", title, note, location, R.drawable.ic_cloud_black_24dp , "Reminder","Local", false));
                    } else {
                        // New groups go to the end; their date order is restored later by
                        // sortList.
                        itemList.add(new CalendarListItemClass(date));
                        itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(_id, date, "", time, "", title, note, location, R.drawable.ic_cloud_black_24dp ,"Reminder", "Local", false));
                    }
                } else if (title.toLowerCase().contains(whichReminder)) {
                    ArrayList<String> d = new ArrayList<>();
                    d.add(_id);
                    d.add(date);
                    d.add(time);
                    d.add(title);
                    d.add(note);
                    d.add(location);
                    d.add("Local");
                    d.add("Reminder");
                    data.add(d);
                    boolean dateExists = false;
                    int i = 0;
                    for (i = 0; i < itemList.size(); i++) {
                        if (sameDay(itemList.get(i).date, date)) {
                            dateExists = true;
                            break;
                        }
                    }
                    if (dateExists) {
                        itemList.get(i).data.add(new CalendarListDateItemClass(_id, date, "", time, "", title, note, location, R.drawable.ic_cloud_black_24dp , "Reminder","Local", false));
                    } else {
                        itemList.add(new CalendarListItemClass(date));
                        itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(_id, date, "", time, "", title, note, location, R.drawable.ic_cloud_black_24dp ,"Reminder", "Local", false));
                    }
                }
            }
            while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // The adapter is rebuilt over the same itemList but not attached; a caller must attach it,
        // as listEvents does.
        calendarListAdapter = new CalendarListAdapter(Objects.requireNonNull(getActivity()), itemList);
    }

    /**
     * Adds database events to itemList, all of them when whichEvent is null, otherwise those
     * matching the keyword, placing one copy on each day from the start date to the end date.
     */
    public void listEvents(String whichEvent) {
        Cursor cursor = db.getAllEvents();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String _id,fromDate,toDate, fromTime, toTime, title, note, location;
                _id = cursor.getString(0);
                // Dates are read as stored; parsing the day part as an integer below throws
                // NumberFormatException if a date does not start with a number.
                fromDate = cursor.getString(1);
                toDate = cursor.getString(2);
                // Pads the day to two digits, so "5/3/..." becomes "05/3/...". The month is left
                // as stored.
                if(Integer.parseInt(fromDate.split("/")[0]) < 10){
                    fromDate = "0" + fromDate;
                }
                if(Integer.parseInt(toDate.split("/")[0]) < 10){
                    toDate = "0" + toDate;
                }
                // Time, text and location columns follow the two dates: from time, to time, title,
                // note, location.
                fromTime = cursor.getString(3);
                toTime = cursor.getString(4);
                title = cursor.getString(5);
                note = cursor.getString(6);
                location = cursor.getString(7);
                if (whichEvent == null) {
                    //all events
                    ArrayList<String> d = new ArrayList<>();
                    d.add(_id);
                    d.add(fromDate);
                    d.add(toDate);
                    d.add(fromTime);
                    d.add(toTime);
                    d.add(title);
                    d.add(note);
                    d.add(location);
                    d.add("Local");
                    d.add("Event");
                    data.add(d);
                    boolean dateExists = false;
                    int i = 0;
                    // The start-day group is matched by date rather than by key text, so an
                    // unpadded key made by a spread still receives the padded fromDate.
                    for (i = 0; i < itemList.size(); i++) {
                        if (sameDay(itemList.get(i).date, fromDate)) {
                            dateExists = true;
                            break;
                        }
                    }
                    if (dateExists) {
                        itemList.get(i).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location, R.drawable.ic_cloud_black_24dp , "Event","Local", false));
                        // A start or end date that does not parse stops only the spread; the
                        // start-day row added above stays.
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
                            Date d1 = sdf.parse(fromDate);
                            Date d2 = sdf.parse(toDate);

                            long diff = d2.getTime() - d1.getTime();

                            // Whole days from the start date to the end date, rounded, so an hour
                            // gained or lost to daylight saving counts for nothing. Example:
                            // from 05/3 to 08/3 gives 3, so the loop also files the event under
                            // 6/3, 7/3 and 8/3. A one-day event gives 0 and adds nothing. An end
                            // before the start gives a negative count, and the loop does not run.
                            int days = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
                            Calendar calendar = Calendar.getInstance();
                            for(int day =0; day < days;day++) {
                                calendar.setTime(d1);
                                calendar.add(Calendar.DAY_OF_YEAR, day + 1);
                                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                                int currentMonth = calendar.get(Calendar.MONTH) + 1;
                                int currentYear = calendar.get(Calendar.YEAR);
                                String date = currentDay + "/" + currentMonth + "/" + currentYear;
                                boolean dateAvailable = false;
                                // If no group matches, x ends equal to the list size and the
                                // branch below appends a new group instead of using x.
                                int x;
                                for (x = 0; x < itemList.size(); x++) {
                                    if (sameDay(itemList.get(x).date, date)) {
                                        dateAvailable = true;
                                        break;
                                    }
                                    else {
                                        dateAvailable = false;

                                    }
                                }
                                if(dateAvailable) {
                                    itemList.get(x).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , "Event", "Local", false));
                                }
                                else {
                                    itemList.add(new CalendarListItemClass(date));
                                    itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , "Event", "Local", false));
                                }
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The start date is padded, so the group key has a two-digit day while
                        // spread groups use unpadded keys.
                        itemList.add(new CalendarListItemClass(fromDate));
                        itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , "Event", "Local", false));
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
                            Date d1 = sdf.parse(fromDate);
                            Date d2 = sdf.parse(toDate);

                            long diff = d2.getTime() - d1.getTime();

                            int days = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
                            Calendar calendar = Calendar.getInstance();
                            for(int day =0; day < days;day++) {
                                calendar.setTime(d1);
                                calendar.add(Calendar.DAY_OF_YEAR, day + 1);
                                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                                int currentMonth = calendar.get(Calendar.MONTH) + 1;
                                int currentYear = calendar.get(Calendar.YEAR);
                                String date = currentDay + "/" + currentMonth + "/" + currentYear;
                                boolean dateAvailable = false;
                                int x;
                                for (x = 0; x < itemList.size(); x++) {
                                    if (sameDay(itemList.get(x).date, date)) {
                                        dateAvailable = true;
                                        break;
                                    }
                                    else {
                                        dateAvailable = false;

                                    }
                                }
                                if(dateAvailable) {
                                    itemList.get(x).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , "Event", "Local", false));
                                }
                                else {
                                    itemList.add(new CalendarListItemClass(date));
                                    itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , "Event", "Local", false));
                                }
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (title.toLowerCase().contains(whichEvent) || (whichEvent.toLowerCase().contains("event"))) {

                    ArrayList<String> d = new ArrayList<>();
                    d.add(_id);
                    d.add(fromDate);
                    d.add(toDate);
                    d.add(fromTime);
                    d.add(toTime);
                    d.add(title);
                    d.add(note);
                    d.add(location);
                    d.add("Local");
                    d.add("Event");
                    data.add(d);

                    boolean dateExists = false;
                    int i = 0;
                    for (i = 0; i < itemList.size(); i++) {
                        if (sameDay(itemList.get(i).date, fromDate)) {
                            dateExists = true;
                            break;
                        }
                    }
                    if (dateExists) {
                        itemList.get(i).data.add(new CalendarListDateItemClass(_id,  fromDate, toDate, fromTime, toTime, title, note, location, R.drawable.ic_cloud_black_24dp , "Event","Local", false));

                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
                            Date d1 = sdf.parse(fromDate);
                            Date d2 = sdf.parse(toDate);

                            long diff = d2.getTime() - d1.getTime();

                            int days = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
                            Calendar calendar = Calendar.getInstance();
                            for(int day =0; day < days;day++) {
                                calendar.setTime(d1);
                                calendar.add(Calendar.DAY_OF_YEAR, day + 1);
                                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                                int currentMonth = calendar.get(Calendar.MONTH) + 1;
                                int currentYear = calendar.get(Calendar.YEAR);
                                String date = currentDay + "/" + currentMonth + "/" + currentYear;
                                boolean dateAvailable = false;
                                int x;
                                for (x = 0; x < itemList.size(); x++) {
                                    if (sameDay(itemList.get(x).date, date)) {
                                        dateAvailable = true;
                                        break;
                                    }
                                    else {
                                        dateAvailable = false;

                                    }
                                }
                                if(dateAvailable) {
                                    itemList.get(x).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , "Event", "Local", false));
                                }
                                else {
                                    itemList.add(new CalendarListItemClass(date));
                                    itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , "Event", "Local", false));
                                }
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        itemList.add(new CalendarListItemClass(fromDate));
                        itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , "Event", "Local", false));
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
                            Date d1 = sdf.parse(fromDate);
                            Date d2 = sdf.parse(toDate);

                            long diff = d2.getTime() - d1.getTime();

                            int days = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
                            Calendar calendar = Calendar.getInstance();
                            for(int day =0; day < days;day++) {
                                calendar.setTime(d1);
                                calendar.add(Calendar.DAY_OF_YEAR, day + 1);
                                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                                int currentMonth = calendar.get(Calendar.MONTH) + 1;
                                int currentYear = calendar.get(Calendar.YEAR);
                                String date = currentDay + "/" + currentMonth + "/" + currentYear;
                                boolean dateAvailable = false;
                                int x;
                                for (x = 0; x < itemList.size(); x++) {
                                    if (sameDay(itemList.get(x).date, date)) {
                                        dateAvailable = true;
                                        break;
                                    }
                                    else {
                                        dateAvailable = false;

                                    }
                                }
                                if(dateAvailable) {
                                    itemList.get(x).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , "Event", "Local", false));
                                }
                                else {
                                    itemList.add(new CalendarListItemClass(date));
                                    itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , "Event", "Local", false));
                                }
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Attaching the adapter here makes the list show all groups loaded so far, reminders
        // included.
        calendarListAdapter = new CalendarListAdapter(Objects.requireNonNull(getActivity()), itemList);
        listView.setAdapter(calendarListAdapter);

    }


    /**
     * Reads the device's calendars (id and display name) and then loads their events through
     * readEvents with the same filter.
     */
    private void getCalendars(String whichCalendar) {
        String[] projection_new = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};

        // The calendars table of the platform calendar provider, the same data as
        // CalendarContract.Calendars.CONTENT_URI.
        Uri calendarURI = Uri.parse("content://com.android.calendar/calendars");

        Cursor calendarCursor = Objects.requireNonNull(getActivity()).getContentResolver().query(calendarURI, projection_new, null, null, null);

        // A null cursor from the provider fails here with NullPointerException; an empty cursor
        // skips the loop and still loads events.
        if (Objects.requireNonNull(calendarCursor).moveToFirst()) {
            String calName;
            String calID;
            // One slot per calendar row; i counts the rows filled.
            GoogleCalendar[] calendars = new GoogleCalendar[calendarCursor.getCount()];
            int i = 0;
            int nameCol = calendarCursor.getColumnIndex(projection_new[1]);
            int idCol = calendarCursor.getColumnIndex(projection_new[0]);
            do {
                calName = calendarCursor.getString(nameCol);
                calID = calendarCursor.getString(idCol);
                calendars[i] = new GoogleCalendar(calName, calID);
                i++;
            } while (calendarCursor.moveToNext());
        }

        calendarCursor.close();
        // Events are read even when there are no calendars, so readEvents always runs once the
        // calendar cursor is closed.
        readEvents(whichCalendar);
    }

    /**
     * Adds device calendar events that start in a window around the current date, applying the
     * same keyword filter style as the local loaders.
     */
    private void readEvents(String whichCalendar) {

        Uri eventUri = CalendarContract.Events.CONTENT_URI;
        String[] projection = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.CALENDAR_DISPLAY_NAME
        };
        Calendar startTime = Calendar.getInstance();
        // From the current date this gives day 1 of the same month a year earlier at 00:00,
        // keeping the current seconds and milliseconds.
        startTime.set(startTime.get(Calendar.YEAR) - 1, startTime.get(Calendar.MONTH), 1, 0, 0);

        Calendar endTime = Calendar.getInstance();
        // Month index 12 lies past the last month, so the lenient Calendar rolls it over: from
        // start year Y the bound becomes day 30 of the first month of year Y + 3.
        endTime.set(startTime.get(Calendar.YEAR) + 2, 12, 30, 0, 0);
        // Selects events whose DTSTART lies between the two bounds inclusive, both given as epoch
        // milliseconds.
        String selection = "(( " + CalendarContract.Events.DTSTART + " >= " + startTime.getTimeInMillis() +
                " ) AND ( " + CalendarContract.Events.DTSTART + " <= " + endTime.getTimeInMillis() + " ))";
        // Rows arrive in start order, which is the order new groups are appended in before
        // sortList.
        String sortOrder = CalendarContract.Events.DTSTART;

        Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(eventUri, projection, selection, null, sortOrder);

        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once by name, so the reads below do not depend on the
            // projection order.
            int calID = cursor.getColumnIndex(projection[0]);
            int calTitle = cursor.getColumnIndex(projection[1]);
            int calDesc = cursor.getColumnIndex(projection[4]);
            int calDtStart = cursor.getColumnIndex(projection[2]);
            int calDtEnd = cursor.getColumnIndex(projection[3]);
            int calLoc = cursor.getColumnIndex(projection[5]);
            int calCalName = cursor.getColumnIndex(projection[6]);

            do {
                String CalID = cursor.getString(calID);
                String CalTitle = cursor.getString(calTitle);
                String CalDesc = cursor.getString(calDesc);
                // DTSTART and DTEND arrive as epoch milliseconds in text form. getDateTimeStr
                // turns them into "dd/MM/yyyy, HH:mm" in the device time zone, so the split on ","
                // below yields the date and a time with a leading space. A recurring event has no
                // DTEND, and then it ends as it starts.
                String CalDtStart = getDateTimeStr(cursor.getString(calDtStart));
                String CalDtEnd = getDateTimeStr(cursor.getString(cursor.isNull(calDtEnd) ? calDtStart : calDtEnd));
                String CalLoc = cursor.getString(calLoc);
                String CalCalName = cursor.getString(calCalName);

                // A formatted value has one comma, so index 0 is the padded date and index 1 the
                // time with a leading space.
                String[] fromDateTime = CalDtStart.split(",");
                String[] toDateTime = CalDtEnd.split(",");
                // No filter adds every event; storage is set to the calendar display name, which
                // keeps device events apart from "Local" ones.
                if (whichCalendar == null) {
                    ArrayList<String> d = new ArrayList<>();
                    d.add(CalID);
                    d.add(fromDateTime[0]);
                    d.add(toDateTime[0]);
                    d.add(fromDateTime[1]);
                    d.add(toDateTime[1]);
                    d.add(CalTitle);
                    d.add(CalDesc);
                    d.add(CalLoc);
                    d.add(CalCalName);
                    d.add("Event");
                    data.add(d);
                    boolean dateExists = false;
                    int i = 0;
                    for (i = 0; i < itemList.size(); i++) {
                        if (sameDay(itemList.get(i).date, fromDateTime[0])) {
                            dateExists = true;
                            break;
                        }
                    }
                    if (dateExists) {
                        itemList.get(i).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));

                        //Add the event to multiple local dates
                        if(CalCalName.contains("@")) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
                                Date d1 = sdf.parse(fromDateTime[0]);
                                Date d2 = sdf.parse(toDateTime[0]);

                                long diff = d2.getTime() - d1.getTime();

                                int days = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
                                Calendar calendar = Calendar.getInstance();
                                for (int day = 0; day < days; day++) {
                                    calendar.setTime(d1);
                                    calendar.add(Calendar.DAY_OF_YEAR, day + 1);
                                    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                                    int currentMonth = calendar.get(Calendar.MONTH) + 1;
                                    int currentYear = calendar.get(Calendar.YEAR);
                                    String date = currentDay + "/" + currentMonth + "/" + currentYear;
                                    boolean dateAvailable = false;
                                    int x;
                                    for (x = 0; x < itemList.size(); x++) {
                                        if (sameDay(itemList.get(x).date, date)) {
                                            dateAvailable = true;
                                            break;
                                        } else {
                                            dateAvailable = false;

                                        }
                                    }
                                    if (dateAvailable) {
                                        itemList.get(x).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));
                                    } else {
                                        itemList.add(new CalendarListItemClass(date));
                                        itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));
                                    }
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        itemList.add(new CalendarListItemClass(fromDateTime[0]));
                        itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));
                        //Add the event to multiple local dates
                        if(CalCalName.contains("@")) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
                                Date d1 = sdf.parse(fromDateTime[0]);
                                Date d2 = sdf.parse(toDateTime[0]);

                                long diff = d2.getTime() - d1.getTime();

                                int days = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
                                Calendar calendar = Calendar.getInstance();
                                for (int day = 0; day < days; day++) {
                                    calendar.setTime(d1);
                                    calendar.add(Calendar.DAY_OF_YEAR, day + 1);
                                    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                                    int currentMonth = calendar.get(Calendar.MONTH) + 1;
                                    int currentYear = calendar.get(Calendar.YEAR);
                                    String date = currentDay + "/" + currentMonth + "/" + currentYear;
                                    boolean dateAvailable = false;
                                    int x;
                                    for (x = 0; x < itemList.size(); x++) {
                                        if (sameDay(itemList.get(x).date, date)) {
                                            dateAvailable = true;
                                            break;
                                        } else {
                                            dateAvailable = false;

                                        }
                                    }
                                    if (dateAvailable) {
                                        itemList.get(x).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));
                                    } else {
                                        itemList.add(new CalendarListItemClass(date));
                                        itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));
                                    }
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                } else if (CalCalName.toLowerCase().contains(whichCalendar) || CalTitle.toLowerCase().contains(whichCalendar) || whichCalendar.contains("event")) {
                    ArrayList<String> d = new ArrayList<>();
                    d.add(CalID);
                    d.add(fromDateTime[0]);
                    d.add(toDateTime[0]);
                    d.add(fromDateTime[1]);
                    d.add(toDateTime[1]);
                    d.add(CalTitle);
                    d.add(CalDesc);
                    d.add(CalLoc);
                    d.add(CalCalName);
                    d.add("Event");
                    data.add(d);
                    boolean dateExists = false;
                    int i = 0;
                    for (i = 0; i < itemList.size(); i++) {
                        if (sameDay(itemList.get(i).date, fromDateTime[0])) {
                            dateExists = true;
                            break;
                        }
                    }
                    if (dateExists) {
                        itemList.get(i).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));

                        //Add the event to multiple local dates
                        if(CalCalName.contains("@")) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
                                Date d1 = sdf.parse(fromDateTime[0]);
                                Date d2 = sdf.parse(toDateTime[0]);

                                long diff = d2.getTime() - d1.getTime();

                                int days = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
                                Calendar calendar = Calendar.getInstance();
                                for (int day = 0; day < days; day++) {
                                    calendar.setTime(d1);
                                    calendar.add(Calendar.DAY_OF_YEAR, day + 1);
                                    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                                    int currentMonth = calendar.get(Calendar.MONTH) + 1;
                                    int currentYear = calendar.get(Calendar.YEAR);
                                    String date = currentDay + "/" + currentMonth + "/" + currentYear;
                                    boolean dateAvailable = false;
                                    int x;
                                    for (x = 0; x < itemList.size(); x++) {
                                        if (sameDay(itemList.get(x).date, date)) {
                                            dateAvailable = true;
                                            break;
                                        } else {
                                            dateAvailable = false;

                                        }
                                    }
                                    if (dateAvailable) {
                                        itemList.get(x).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));
                                    } else {
                                        itemList.add(new CalendarListItemClass(date));
                                        itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));
                                    }
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        itemList.add(new CalendarListItemClass(fromDateTime[0]));
                        itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));
                        //Add the event to multiple local dates
                        if(CalCalName.contains("@")) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
                                Date d1 = sdf.parse(fromDateTime[0]);
                                Date d2 = sdf.parse(toDateTime[0]);

                                long diff = d2.getTime() - d1.getTime();

                                int days = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
                                Calendar calendar = Calendar.getInstance();
                                for (int day = 0; day < days; day++) {
                                    calendar.setTime(d1);
                                    calendar.add(Calendar.DAY_OF_YEAR, day + 1);
                                    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                                    int currentMonth = calendar.get(Calendar.MONTH) + 1;
                                    int currentYear = calendar.get(Calendar.YEAR);
                                    String date = currentDay + "/" + currentMonth + "/" + currentYear;
                                    boolean dateAvailable = false;
                                    int x;
                                    for (x = 0; x < itemList.size(); x++) {
                                        if (sameDay(itemList.get(x).date, date)) {
                                            dateAvailable = true;
                                            break;
                                        } else {
                                            dateAvailable = false;

                                        }
                                    }
                                    if (dateAvailable) {
                                        itemList.get(x).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));
                                    } else {
                                        itemList.add(new CalendarListItemClass(date));
                                        itemList.get(itemList.size() - 1).data.add(new CalendarListDateItemClass(CalID, fromDateTime[0], toDateTime[0], fromDateTime[1], toDateTime[1], CalTitle, CalDesc, CalLoc, R.drawable.ic_cloud_black_24dp, "Event", CalCalName, false));
                                    }
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The adapter is told about each row as it is added.
                calendarListAdapter.notifyDataSetChanged();
            }
            while (cursor.moveToNext());

        }

        if (cursor != null) {
            cursor.close();
        }
        // Scrolls toward row 10 after loading, as onViewCreated and the child click do.
        listView.smoothScrollToPosition(10);
    }

    /**
     * Puts a changed or new item into itemList without a reload, relying on itemList being sorted.
     * The walk stops at the exact group for fromDate or at the first later group, so a new group
     * is inserted just before that later one. Example: with groups 1/3, 5/3 and 9/3, fromDate 7/3
     * inserts a 7/3 group at index 2. If no group is later, i equals the group count and the group
     * goes at the end. The item's earlier rows are removed first, so an edit shows only on its
     * new days.
     */
    public void updateList(String _id, String fromDate, String toDate, String fromTime, String toTime, String title, String note, String location, String type, String storage) {
        // Removing the old rows first means an item moved to another day does not stay on its
        // former days.
        deleteItem(_id);
        boolean dateExists = false;
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date d1 = null;
        Date d2 = null;
        int i = 0;
        try {
            // The same walk as scrollToPosition, without stepping back, so i ends on the matching
            // group, on the first later one, or on the group count.
            for (i = 0; i < calendarListAdapter.getGroupCount(); i++) {
                d1 = sdf.parse(fromDate);
                d2 = sdf.parse(itemList.get(i).date);
                if (d2.equals(d1)) {
                    dateExists = true;
                    break;
                } else if (d2.after(d1)) {
                    break;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (dateExists) {
            // deleteItem has removed the item's earlier rows, so it goes in as a new child.
            itemList.get(i).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location, R.drawable.ic_cloud_black_24dp, type, storage, false));
            // Only events spread over the following days here.
            if (type.toLowerCase().contains("event")) {
                try {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
                    Date datefrom = sdf1.parse(fromDate);
                    Date dateto = sdf1.parse(toDate);

                    long diff = dateto.getTime() - datefrom.getTime();

                    int days = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
                    Calendar calendar = Calendar.getInstance();
                    Date d3 = null;
                    int i1 = 0;
                    for(int day =0; day < days;day++) {
                        String result;
                        calendar.setTime(datefrom);
                        calendar.add(Calendar.DAY_OF_YEAR, day + 1);
                        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                        int currentMonth = calendar.get(Calendar.MONTH) + 1;
                        int currentYear = calendar.get(Calendar.YEAR);
                        result = currentDay + "/" + currentMonth + "/" + currentYear;
                        boolean dateExists1 = false;
                        try {
                            // The walk restarts for each spread day because the previous day's
                            // insert has shifted the indexes.
                            for (i1 = 0; i1 < calendarListAdapter.getGroupCount(); i1++) {
                                d1 = sdf.parse(result);
                                d3 = sdf.parse(itemList.get(i1).date);
                                if (d3.equals(d1)) {
                                    dateExists1 = true;
                                    break;
                                } else if (d3.after(d1)) {
                                    //the new day's group goes before the first later one
                                    break;
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            dateExists1 = false;
                        }

                        if (dateExists1) {
                            itemList.get(i1).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , type, storage, false));
                        }else {
                            // Inserting at i1 keeps the groups sorted without calling sortList;
                            // when no group is later, i1 equals the count and the group goes last.
                            itemList.add(i1, new CalendarListItemClass(result));
                            itemList.get(i1).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , type, storage, false));
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Here the start group is new and inserted at the position the walk found.
            if (!dateExists) {
                itemList.add(i, new CalendarListItemClass(fromDate));
                itemList.get(i).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location, R.drawable.ic_cloud_black_24dp, type, storage, false));
            }
            // In this branch every type is spread over the days up to toDate; a toDate that does
            // not parse, such as an empty one, ends the spread in the catch below.
            try {

                SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
                Date datefrom = sdf1.parse(fromDate);
                Date dateto = sdf1.parse(toDate);

                long diff = dateto.getTime() - datefrom.getTime();

                int days = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
                Calendar calendar = Calendar.getInstance();
                for(int day =0; day < days;day++) {
                    calendar.setTime(datefrom);
                    calendar.add(Calendar.DAY_OF_YEAR, day + 1);
                    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int currentMonth = calendar.get(Calendar.MONTH) + 1;
                    int currentYear = calendar.get(Calendar.YEAR);
                    String result = currentDay + "/" + currentMonth + "/" + currentYear;
                    boolean dateExists1 = false;
                    try {
                        // i is reused for each day's walk; the start group's index is no longer
                        // needed once it has been inserted.
                        for (i = 0; i < calendarListAdapter.getGroupCount(); i++) {
                            d1 = sdf.parse(result);
                            d2 = sdf.parse(itemList.get(i).date);
                            if (d2.equals(d1)) {
                                dateExists1 = true;
                                break;
                            } else if (d2.after(d1)) {
                                //the new day's group goes before the first later one
                                break;
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        dateExists1 = false;
                    }

                    if (dateExists1) {
                        itemList.get(i).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , type, storage, false));
                    }
                    else {
                        itemList.add(i, new CalendarListItemClass(result));
                        itemList.get(i).data.add(new CalendarListDateItemClass(_id, fromDate, toDate, fromTime, toTime, title, note, location,R.drawable.ic_cloud_black_24dp , type, storage, false));
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        // One refresh after all inserts, then the drawer filters are re-enabled or disabled for
        // the new group count.
        calendarListAdapter.notifyDataSetChanged();

        updateNavigationView();
    }

    /**
     * Removes every child with this id: a multi-day event has one on each of its days.
     */
    public void deleteItem(String _id) {
        // Groups left without children stay in itemList and still show as empty day headers.
        for (int i = 0; i < itemList.size(); i++) {
            for (int j = 0; j < itemList.get(i).data.size(); j++) {
                if (itemList.get(i).data.get(j).get_id().equals(_id)) {
                    // j-- moves back after a removal so the next child, now at the same index, is
                    // still checked.
                    itemList.get(i).data.remove(j--);
                }
            }
        }
        calendarListAdapter.notifyDataSetChanged();
    }

    /**
     * True when both "d/M/yyyy" keys name the same day, whether or not they are padded.
     */
    private static boolean sameDay(String key, String date) {
        // The lenient pattern reads "5/3/..." and "05/3/..." as the same date, which is what lets
        // padded and unpadded keys match.
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        try {
            return sdf.parse(key).equals(sdf.parse(date));
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Puts the day groups in ascending order and restores the saved list state; the date walks in
     * this fragment require this order.
     */
    private void sortList() {
        final DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        Collections.sort(itemList, new Comparator<CalendarListItemClass>() {

            @Override
            public int compare(CalendarListItemClass calendarListItemClass, CalendarListItemClass t1) {
                //positive if s1 is >s2
                int result = 0;

                try {
                    Date date = df.parse(calendarListItemClass.date);
                    Date date1 = df.parse(t1.date);
                    // Compares the decimal text of the two epoch millisecond values; a key that
                    // fails to parse compares as equal, and Collections.sort keeps equal groups in
                    // their current order.
                    result = String.valueOf(date.getTime()).compareTo(String.valueOf(date1.getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return result;
            }
        });
        // Reapplies the state saved in onViewCreated, resetting the list's scroll position after
        // each sort.
        listView.onRestoreInstanceState(state);
    }

    /**
     * Formats epoch milliseconds given as text into "dd/MM/yyyy, HH:mm" in the device's default
     * time zone.
     */
    public static String getDateTimeStr(String dateTimeVal) {

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
        // A null value formats the current time instead; a non-numeric value throws
        // NumberFormatException.
        Date date = Calendar.getInstance().getTime();
        if (null != dateTimeVal) {
            date = new Date(Long.parseLong(dateTimeVal));
        }
        return sdf.format(date);
    }

    /**
     * Takes one of the two request codes and sends the matching permission request; it overloads
     * the fragment's own requestPermissions, which it calls to do the asking.
     */
    private void requestPermissions(int CODE){
        if(CODE == CALENDAR_READ_PERMISSION_CODE) {
            // When the user has denied before, an explanation dialog comes first and the request
            // is sent only from its Ok button; Cancel asks nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()), Manifest.permission.READ_CALENDAR)) {
                new AlertDialog.Builder(getActivity()).setTitle("Calendar Permission Needed")
                        .setMessage("Calendar Permission is Required to access your Google Calendar Data")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                CalendarFragment.this.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, CALENDAR_READ_PERMISSION_CODE);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create().show();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, CALENDAR_READ_PERMISSION_CODE);
            }
        }
        // Write access is requested directly, with no explanation dialog.
        if(CODE == CALENDAR_WRITE_PERMISSION_CODE){
            requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, CALENDAR_WRITE_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A granted READ_CALENDAR adds the device events to the list already built from local
        // data, then puts the days in order again.
        if (requestCode == CALENDAR_READ_PERMISSION_CODE) {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "Permission Granted", Toast.LENGTH_SHORT).show();
                // Device events are added to the groups already built from local data; the sort
                // then restores date order.
                getCalendars(null);
                sortList();
            } else {
                Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == CALENDAR_WRITE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "Permission Granted", Toast.LENGTH_SHORT).show();
                // Deletes the waiting events from the device calendar and from the list. rows is
                // the provider's delete count, shown in the toast.
                int rows = 0;
                // With the permission now granted, each call deletes instead of queueing, so
                // pendingDeletes does not grow while it is being walked.
                for (String ei : pendingDeletes) {
                    rows += deleteDeviceEvent(ei);
                    deleteItem(ei);
                }
                Toast.makeText(getContext(), rows + " Deleted", Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
            // Cleared on grant and on denial, so a later delete asks for the permission again.
            pendingDeletes.clear();
        }

    }

    /**
     * Most drawer items toggle a filter: checking one reloads the list for its keyword, and
     * unchecking it reloads everything; the rest open other screens.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();
        //show the list and hide the empty text
        listContainer.setVisibility(View.VISIBLE);
        TextView noEventText = Objects.requireNonNull(getActivity()).findViewById(R.id.emptyListText);
        noEventText.setVisibility(View.GONE);

        // A checked item means its filter is active, so a second tap clears it and restores the
        // full list.
        if (id == R.id.nav_birthdays) {
            // Handle forBirthdays action
            if (menuItem.isChecked()) {
                menuItem.setChecked(false);
                //if unchecked load back all the events
                itemList.clear();
                calendarListAdapter.notifyDataSetChanged();
                listReminders(null);
                listEvents(null);
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) {
                    getCalendars(null);
                }
            } else {
                itemList.clear();
                calendarListAdapter.notifyDataSetChanged();

                // Reminders and events are matched on their lowercase titles; device events also
                // on their calendar names.
                listReminders("birthday");
                listEvents("birthday");
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) {
                    getCalendars("birthday");
                }

                menuItem.setChecked(true);
            }
        } else if (id == R.id.nav_events) {
            if (menuItem.isChecked()) {
                menuItem.setChecked(false);
                itemList.clear();
                calendarListAdapter.notifyDataSetChanged();
                //if unchecked load back all the events
                listReminders(null);
                listEvents(null);
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) {
                    getCalendars(null);
                }
            } else {
                menuItem.setChecked(true);

                itemList.clear();
                calendarListAdapter.notifyDataSetChanged();

                // The "event" keyword matches every event, and reminders only when their titles
                // contain it.
                listReminders("event");
                listEvents("event");
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) {
                    getCalendars("event");
                }
            }
        }
        else if (id == R.id.nav_local_events) {
            // Handle for LocalEvent action
            if (menuItem.isChecked()) {
                menuItem.setChecked(false);
                itemList.clear();
                calendarListAdapter.notifyDataSetChanged();
                //if unchecked load back all the events
                listReminders(null);
                listEvents(null);
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) {
                    getCalendars(null);
                }
            } else {
                // This filter reloads the database entries and skips the device calendar, leaving
                // only local reminders and events.
                menuItem.setChecked(true);
                itemList.clear();
                calendarListAdapter.notifyDataSetChanged();
                listReminders(null);
                listEvents(null);
            }
        } else if (id == R.id.nav_reminders) {
            // Handle forReminders action
            if (menuItem.isChecked()) {
                menuItem.setChecked(false);
                itemList.clear();
                calendarListAdapter.notifyDataSetChanged();
                //if unchecked load back all the reminders and events
                listReminders(null);
                listEvents(null);
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) {
                    getCalendars(null);
                }
            } else {
                // Only reminders are loaded; since listEvents is not called, the rebuilt adapter
                // is attached here.
                menuItem.setChecked(true);
                itemList.clear();
                calendarListAdapter.notifyDataSetChanged();
                listReminders(null);
                listView.setAdapter(calendarListAdapter);
            }
        } else if (id == R.id.nav_holidays) {
            // Handle for Holidays action
            if (menuItem.isChecked()) {
                menuItem.setChecked(false);
                itemList.clear();
                calendarListAdapter.notifyDataSetChanged();
                //if unchecked load back all the events
                listReminders(null);
                listEvents(null);
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) {
                    getCalendars(null);
                }
            } else {
                menuItem.setChecked(true);
                itemList.clear();
                calendarListAdapter.notifyDataSetChanged();
                // Holiday entries are found by the "holiday" keyword in titles and calendar names.
                listReminders("holiday");
                listEvents("holiday");
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) {
                    getCalendars("holiday");
                }
            }
        } else if (id == R.id.nav_rate) {
            // Opens the app's store page through the market scheme.
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
            playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(playStoreIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            }
        } else if (id == R.id.nav_feedback) {
            startActivity(new Intent(getActivity(), FeedBackActivity.class));

        } else if (id == R.id.nav_about) {
            //hide the main view
            getActivity().findViewById(R.id.main_content).setVisibility(View.GONE);
            //open about
            AboutFragment fragment = new AboutFragment();
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Added to the back stack so Back returns from the about screen.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(R.id.main_fragment, fragment);
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            //locking navigation drawer
            DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            fragmentTransaction.show(fragment);
            fragmentTransaction.commit();
        }

        // An empty result shows the no-entries text in place of the list; a non-empty one is put
        // back in date order.
        if (itemList.isEmpty()) {
            listContainer.setVisibility(View.GONE);
            noEventText.setVisibility(View.VISIBLE);
            noEventText.setText(getString(R.string.no_entries));
        } else {
            sortList();
        }

        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        // The drawer closes after every selection, including the ones that leave this screen.
        drawer.closeDrawer(GravityCompat.START);

        return true;

    }
}
