/*
 * Shows all notes from the database in an expandable list grouped by the date text before the
 * first comma, and lets the user open, select and delete them. listNotes rebuilds the shared
 * static results list from DBHandler and installs a new adapter; updateList and deleteItem patch
 * that same list in place and notify the adapter, so listNotes must have run first. A long press
 * on a note starts selection mode, tracked by the isLongPressed count and by selectedPosition as
 * group/child pairs. The options menu is rebuilt from that count, and its delete action removes
 * the selected notes from the database and the list. A plain tap outside selection mode opens the
 * note in ViewQuickNoteFragment.
 */
package tech.lordanex.vonschedulernotes;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class QuickNote extends Fragment{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Only addNote, noteMainBtn and addVoiceNote are assigned in this class, in onViewCreated; the
     * scroll listener hides and shows those three.
     */
    FloatingActionButton addNote, calMainBtn, noteMainBtn, addVoiceNote, calEBtn, calRBtn;

    DBHandler db;
    ExpandableListView listView;
    /**
     * Static, so every instance shares one grouped list, which getItemList also hands out; each
     * entry is one date header whose data list holds that date's notes in row order.
     */
    static ArrayList<NoteListItemClass> results = new ArrayList<>();
    /**
     * Raw column values for each row read by listNotes; it uses them only to compare each row's
     * date with the date of the row before it.
     */
    ArrayList<ArrayList<String>> data = new ArrayList<>();
    /**
     * Selected notes as [groupIndex, childIndex] pairs in the order they were chosen;
     * deleteButtonClicked reads and then clears them.
     */
    ArrayList<ArrayList<Integer>> selectedPosition = new ArrayList<>();
    /**
     * Number of selected notes; above zero means selection mode, which swaps the options menu to
     * delete and select-all and makes a tap toggle a note instead of opening it.
     */
    int isLongPressed = 0;
    /**
     * Set only by select-all and cleared by any deselect; while true, delete wipes every note with
     * one deleteAllNotes call instead of deleting them one by one.
     */
    boolean isAllselected = false;
    NoteListAdapter noteListAdapter;
    private OnFragmentInteractionListener mListener;
    /**
     * Handed to the note view fragment through setParent when a note is opened; set from outside
     * with setCalendarFragment.
     */
    Fragment calendarFragment;
    public QuickNote() {
    }


    /**
     * Packs the two strings into the fragment's arguments, where onCreate reads them back.
     */
    public static QuickNote newInstance(String param1, String param2) {
        QuickNote fragment = new QuickNote();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Created here, before any view exists, so listNotes and deleteButtonClicked can rely on
        // it.
        db = new DBHandler(getActivity());

    }

    /**
     * Groups only consecutive rows whose date parts match, so getAllNotes must return rows in date
     * order for each date to get a single header. For example, dates "A,1", "A,2", "B,1" give two
     * groups holding two notes and one note. The method ends by building a new adapter, so
     * listView must already be found.
     */
    public void listNotes(){

        data.clear();
        results.clear();
        Cursor cursor = db.getAllNotes();

        //If table not empty GOes Here
        if (cursor != null  && cursor.moveToFirst()) {
            // Loop {cursor}
            int counter = 0, groupCount = 0;
            do {
                // Column order expected from getAllNotes: id, title, note, attached, priority,
                // date, state.
                String _id = cursor.getString(0);
                String title = cursor.getString(1);
                String note = cursor.getString(2);
                int attached = cursor.getInt(3);
                String priority = cursor.getString(4);
                String date = cursor.getString(5);
                int state = cursor.getInt(6);
                // Only search[0], the part before the first comma, names a group.
                String[] search = date.split(",");



                //Add value to data ArrayList
                ArrayList<String> finalList = new ArrayList<>();
                finalList.add(_id);
                finalList.add(title);
                finalList.add(note);
                finalList.add(priority);
                finalList.add(date);
                finalList.add(date);
                data.add(finalList);


                // Group notes that share the same date under one header
                if (counter > 0) {
                    // counter is the index of the row just added to data, so counter - 1 is the
                    // row read before it.
                    if (data.get(counter).get(4).split(",")[0].equals(data.get(counter - 1).get(4).split(",")[0])) {

                        // Any attached value other than 1 is stored as 0.
                        if (attached == 1) {
                            // groupCount counts the groups added so far, so groupCount - 1
                            // is the newest group.
                            results.get(groupCount - 1).data.add(new NoteListDateItemClass(_id,
                                    title, note, priority, 1, date,state, false));
                        } else {
                            results.get(groupCount - 1).data.add(new NoteListDateItemClass(_id,
                                    title, note, priority, 0, date,state, false));
                        }
                    } else {
                        results.add(new NoteListItemClass(search[0]));

                        if (attached == 1) {
                            results.get(groupCount).data.add(new NoteListDateItemClass(_id, title,
                                    note, priority, 1, date, state, false));
                        } else {
                            results.get(groupCount).data.add(new NoteListDateItemClass(_id, title,
                                    note, priority, 0, date, state, false));
                        }

                        // Incremented only after the new group's first child is added, so
                        // results.get(groupCount) above still points at that new group.
                        groupCount = groupCount + 1;
                    }
                } else {
                    // The first row always opens the first group.
                    results.add(new NoteListItemClass(search[0]));

                    if (attached == 1) {
                        results.get(groupCount).data.add(new NoteListDateItemClass(_id, title, note,
                                priority, 1, date,state, false));
                    } else {
                        results.get(groupCount).data.add(new NoteListDateItemClass(_id, title, note,
                                priority, 0, date,state, false));
                    }
                    groupCount = groupCount + 1;
                }
                counter = counter + 1;
            } while ( cursor.moveToNext() );
        }
        // The cursor is closed whether or not it held rows; an empty table leaves results empty,
        // with no groups.
        if (cursor != null) cursor.close();
        // requireNonNull throws if the fragment is no longer attached to an activity.
        noteListAdapter = new NoteListAdapter(Objects.requireNonNull(getActivity()), results );
        listView.setAdapter(noteListAdapter);
    }

    /**
     * Applies an added or edited note to results without reloading the database. A child with the
     * same id is updated in place and keeps its group even if its date changed. Otherwise the note
     * joins the last group when its date part matches that group's header, or else starts a new
     * group at the end.
     */
    public void updateList(String Id, String title, String note, String priority, String date, int state, int attached) {
        String[] search = date.split(",");
        int index = -1, childIndex = -1;
        //Check if item available for Edit
        boolean isAvailble = false;
        //To search for the item to be edited if it exist
        for (int i = 0; i < results.size(); i++) {
            for (int z = 0; z < results.get(i).data.size(); z++) {
                // Takes the child whose id is Id.
                if (results.get(i).data.get(z).get_id().equals(Id)) {
                    isAvailble = true;
                    index = i;
                    childIndex = z;
                    // break leaves only the inner loop; isAvailble then stops the outer one.
                    break;
                }
            }
            if (isAvailble)
                break;
        }

        if (isAvailble) {
            //replace the update data in the given index
            results.get(index).data.get(childIndex).setTitle(title);
            results.get(index).data.get(childIndex).setNote(note);
            results.get(index).data.get(childIndex).setPriority(priority);
            results.get(index).data.get(childIndex).setDate(date);
            results.get(index).data.get(childIndex).setState(state);
            results.get(index).data.get(childIndex).setAttached(attached);

        } else {
            if(results.size() == 0){
                results.add( new NoteListItemClass(search[0]));
                results.get(results.size()-1).data.add(new NoteListDateItemClass(Id, title, note, priority, attached, date, state, false));
            }
            else {
                // The header's date is split again, so a header holding a full date-time still
                // compares by its date part.
                if(results.get(results.size()-1).date.split(",")[0].equals(search[0])) {
                    results.get(results.size() - 1).data.add(new NoteListDateItemClass(Id, title, note, priority, attached, date, state, false));
                }
                else {
                    results.add( new NoteListItemClass(search[0]));
                    results.get(results.size()-1).data.add(new NoteListDateItemClass(Id, title, note, priority, attached, date, state, false));
                }
            }
        }
        // noteListAdapter is created by listNotes, so this call needs listNotes to have run.
        noteListAdapter.notifyDataSetChanged();
    }


    /**
     * Removes the note whose id is Id from the in-memory list only; the database is
     * not touched. The adapter is notified only when a match was removed.
     */
    public void deleteItem(String Id){
        int index,childIndex;
        boolean isAvailable = false;
        for (int i = 0 ; i < results.size(); i++) {

            for (int z = 0; z < results.get(i).data.size(); z++) {
                if (results.get(i).data.get(z).get_id().equals(Id)) {
                    isAvailable = true;
                    index = i;
                    childIndex = z;

                    // The break right after remove keeps the loop from walking the shifted list; a
                    // group left with no notes stays in results as an empty header.
                    results.get(index).data.remove(childIndex);
                    break;
                }
            }
            if(isAvailable) {
                noteListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quick_note, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views are looked up in the activity, not in the inflated view, so these ids must be
        // present in the activity's layout once this view is attached.
        listView = Objects.requireNonNull(getActivity()).findViewById(R.id.note_list);
        noteMainBtn = getActivity().findViewById(R.id.noteFloatingBtn);
        addVoiceNote = getActivity().findViewById(R.id.addVoiceNote);
        addNote = getActivity().findViewById(R.id.addNote);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                // The icon follows the state before the click: a collapsed group is about to
                // expand and gets the drop-down arrow. Returning false lets the list still expand
                // or collapse it.
                if (!parent.isGroupExpanded(groupPosition))
                    v.findViewById(R.id.list_expand_icon).setBackgroundResource(R.drawable.ic_arrow_drop_down);
                else
                    v.findViewById(R.id.list_expand_icon).setBackgroundResource(R.drawable.ic_arrow_drop_up);

                return false;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {


                ArrayList<Integer> currentPostion = new ArrayList<Integer>();
                currentPostion.add(groupPosition);
                currentPostion.add(childPosition);
                // A selected note is deselected in any mode: its pair leaves selectedPosition and
                // isAllselected is cleared, so a later delete goes note by note.
                if(results.get(groupPosition).data.get(childPosition).isSelected()){
                    isLongPressed--;
                    isAllselected = false;
                    int flatPos = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                    results.get(groupPosition).data.get(childPosition).setSelected(false);
                    for(int i = 0 ; i < selectedPosition.size(); i++){
                        if(selectedPosition.get(i).get(0) == groupPosition &&
                                selectedPosition.get(i).get(1) == childPosition) {
                            selectedPosition.remove(i);
                        }
                    }
                    noteListAdapter.notifyDataSetChanged();
                    // Rebuilds the menu; once the count is back to zero the normal menu returns.
                    getActivity().invalidateOptionsMenu();

                }
                else if(isLongPressed > 0){
                    // A tap adds a note to the selection only while selection mode is active.
                    isLongPressed++;
                    results.get(groupPosition).data.get(childPosition).setSelected(true);
                    selectedPosition.add(currentPostion);
                    noteListAdapter.notifyDataSetChanged();
                    getActivity().invalidateOptionsMenu();
                }
                else {


                    // Outside selection mode the note opens: the main content is hidden,
                    // ViewQuickNoteFragment replaces main_fragment and gets the note's id and the
                    // id of the view it should show again, and the drawer is locked closed.
                    getActivity().findViewById(R.id.main_content).setVisibility(View.GONE);
                    final ViewQuickNoteFragment quickNote = new ViewQuickNoteFragment();

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.main_fragment, quickNote);

                    quickNote.setData(results.get(groupPosition).data.get(childPosition).get_id(),
                            R.id.main_content);
                    quickNote.setParent(calendarFragment, QuickNote.this);
                    ft.setCustomAnimations(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                    ((MainActivity) getActivity()).closeFABMenu();
                    ft.show(quickNote);
                    ((DrawerLayout)getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    ft.commit();
                    noteListAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is a packed position. Only child rows toggle selection, so group headers
                // fall through to return false and keep their normal handling.
                if(ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD ) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    int childPosition = ExpandableListView.getPackedPositionChild(id);
                    ArrayList<Integer> currentPostion = new ArrayList<Integer>();
                    currentPostion.add(groupPosition);
                    currentPostion.add(childPosition);
                    int FlatPosition = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                    if(results.get(groupPosition).data.get(childPosition).isSelected()){
                        isLongPressed--;
                        isAllselected = false;
                        results.get(groupPosition).data.get(childPosition).setSelected(false);
                        for(int i = 0 ; i < selectedPosition.size(); i++){
                            if(selectedPosition.get(i).get(0) == groupPosition &&
                                    selectedPosition.get(i).get(1) == childPosition) {
                                selectedPosition.remove(i);
                            }
                        }

                        noteListAdapter.notifyDataSetChanged();
                        getActivity().invalidateOptionsMenu();

                    }
                    else {
                        // Selecting from nothing starts selection mode; the rebuilt menu then
                        // offers delete and select-all.
                        isLongPressed++;
                        selectedPosition.add(currentPostion);
                        results.get(groupPosition).data.get(childPosition).setSelected(true);
                        noteListAdapter.notifyDataSetChanged();
                        getActivity().invalidateOptionsMenu();
                    }
                // Returning true consumes the long press so it does not also count as a click.
                return true;}

                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The floating buttons come back only when scrolling stops.
                if(scrollState == SCROLL_STATE_IDLE) {
                    addNote.show();
                    noteMainBtn.show();
                    addVoiceNote.show();
                }
            }
            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount)
            {
                // Any change of the first visible item, up or down, hides the buttons.
                if(mLastFirstVisibleItem<firstVisibleItem)
                {
                    addNote.hide();
                    noteMainBtn.hide();
                    addVoiceNote.hide();
                }
                if(mLastFirstVisibleItem>firstVisibleItem)
                {
                    addNote.hide();
                    noteMainBtn.hide();
                    addVoiceNote.hide();
                }
                mLastFirstVisibleItem=firstVisibleItem;
            }
        });

        SharedPreferences settings = Objects.requireNonNull(getActivity()).getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Tag", 1);
        editor.apply();

        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar months count from 0, hence the +1; day 5 of month index 2 gives "5/3/" followed
        // by the year, with no zero padding.
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        String date_select =day+"/"+month+"/"+year;
        ((MainActivity)getActivity()).setDateTime(date_select,null,this);
        // Runs after listView is found, since listNotes sets its adapter.
        listNotes();
        super.onViewCreated(view, savedInstanceState);
    }

    public void setCalendarFragment(Fragment calendarFragment){
        this.calendarFragment = calendarFragment;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        super.onCreateOptionsMenu(menu, inflater);
        // The menu is chosen by selection mode, and the click handlers call invalidateOptionsMenu
        // whenever the count changes.
        if(isLongPressed > 0)
        {
            inflater.inflate(R.menu.delete_button, menu);
            inflater.inflate(R.menu.select_all_button, menu);
        }
        else {
            inflater.inflate(R.menu.ads_button, menu);
            inflater.inflate(R.menu.menu_main_settings, menu);
            inflater.inflate(R.menu.search_button, menu);
            MenuItem searchButton = menu.findItem(R.id.search_bar);
            SearchManager searchManager = (SearchManager) Objects.requireNonNull(getActivity()).
                    getSystemService(Context.SEARCH_SERVICE);
            // Links the search view to the activity's searchable setup, so a query is delivered to
            // the activity.
            SearchView searchView = (SearchView) menu.findItem(R.id.search_bar).getActionView();
            searchView.setSearchableInfo(Objects.requireNonNull(searchManager).
                    getSearchableInfo(getActivity().getComponentName()));
        }
    }

    public boolean onOptionsItemSelected(MenuItem item){

        int ID = item.getItemId();
        // Only the dialog's Yes button deletes; No just closes it.
        if (ID == R.id.delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            builder.setIcon(R.drawable.ic_warning);
            builder.setTitle("Delete Confirmation");
            builder.setMessage("Are you sure you want to delete this note?");

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    //calls when deletebutton is clicked
                    deleteButtonClicked();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        if (ID == R.id.select_all) {
            int index ,childIndex;
            // The selection is rebuilt from scratch so notes chosen earlier are not counted twice.
            selectedPosition.clear();
            isLongPressed = 0;
            for (index = 0; index < results.size(); index++) {
                for(childIndex = 0; childIndex < results.get(index).data.size(); childIndex ++){
                    ArrayList<Integer> currentPostion = new ArrayList<>();
                    results.get(index).data.get(childIndex).setSelected(true);
                    currentPostion.add(index);
                    currentPostion.add(childIndex);
                    selectedPosition.add(currentPostion);
                    isLongPressed++;
                noteListAdapter.notifyDataSetChanged();
                }

            }
            // Makes the next delete remove all notes at once through deleteAllNotes.
            isAllselected = true;
        }
        // Every item, including the two handled here, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * When select-all is active, one deleteAllNotes call clears everything, and memory is cleared
     * only if it reports success. Otherwise each selected note is deleted by id and removed from
     * its group. The pairs are first sorted by child index, highest first, so removing a child
     * does not shift the children still to come; for example, children 1 and 3 of one group are
     * removed as 3, then 1.
     */
    private void deleteButtonClicked(){

        if(isAllselected){
            if (db.deleteAllNotes()) {
                results.clear();
                selectedPosition.clear();
                isLongPressed = 0;
                isAllselected = false;
                noteListAdapter.notifyDataSetChanged();
            }
        }
        else{
            Collections.sort(selectedPosition, new Comparator< ArrayList<Integer> > () {
                public int compare(ArrayList<Integer> a, ArrayList<Integer> b) {
                    // descending order of child index
                    return b.get(1).compareTo(a.get(1));
                }
            });
            int groupIndex,childIndex;
            // Runs once for each note counted in isLongPressed.
            for(int i = 0 ; i < isLongPressed; i++){
                groupIndex = selectedPosition.get(i).get(0);
                childIndex = selectedPosition.get(i).get(1);
                String _id = results.get(groupIndex).data.get(childIndex).get_id();
                //Deletes note from db
                if (db.deleteNoteById(_id) == true) {

                    // The note leaves the list only after a successful database delete; on failure
                    // it stays and a toast says so.
                    results.get(groupIndex).data.remove(childIndex);
                    noteListAdapter.notifyDataSetChanged();
                    //Checks if user has enabled or disables the Button Sound and DeleteSound
                    boolean sound = Objects.requireNonNull(getActivity()).getSharedPreferences("settings", Context.MODE_PRIVATE).
                            getBoolean("TouchSound", true);
                    // MediaPlayer.create returns null when the player cannot be built, so the
                    // sound plays only when both the player exists and the TouchSound setting is
                    // on. The player is made only then, and released when its sound ends.
                    MediaPlayer deleteSound = sound ? MediaPlayer.create(getActivity(), R.raw.deletesound) : null;
                    if (deleteSound != null) {
                        deleteSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        deleteSound.start();
                    }
                    Toast.makeText(getActivity(), "Note Deleted", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getActivity(), "Note Not Deleted", Toast.LENGTH_SHORT).show();
                }
            }
            // Selection mode ends even when some deletes failed.
            isLongPressed = 0;
            selectedPosition.clear();
        }
        // Rebuilds the menu so it matches the cleared selection.
        Objects.requireNonNull(getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Returns the static list itself, not a copy, so callers share every change made here.
     */
    public static ArrayList<NoteListItemClass> getItemList(){
        return results;
    }


}
