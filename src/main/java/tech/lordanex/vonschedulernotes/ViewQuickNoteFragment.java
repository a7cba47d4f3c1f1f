/*
 * Displays one stored note read-only, then lets the user edit its text and priority, attach
 * gallery pictures, camera photos and audio recordings, toggle its done state, delete it, or hand
 * it to a new reminder. The caller must call setData (and optionally setParent) before the view is
 * created, because onViewCreated loads the note row, its images and its audios through DBHandler
 * using _id. The static lists images and mFileNameViewN hold [row id, file path] pairs, where a
 * null id marks an attachment added here and not yet stored. The done button writes the note
 * first, then those pairs. Every way out reveals parentContentViewId, restores the status bar
 * colour, unlocks the drawer and commits the single transaction ft to hide this fragment.
 */
package tech.lordanex.vonschedulernotes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one stored quick note read-only, with its images and audio recordings, and lets the user
 * edit it, toggle its to-do state, delete it, or turn it into a reminder. Closing hides this
 * fragment and re-shows parentContentViewId.
 */
public class ViewQuickNoteFragment extends Fragment {

    /**
     * Tag used only by the error log in startRecording.
     */
    private static final String LOG_TAG = "AudioRecordTest";
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Audio attachments as [audio row id, file path] pairs, static and so shared by every instance
     * of this class. onViewCreated clears and refills it. startRecording appends [null, path]. The
     * done button updates pairs that have an id and inserts those without one. onClickCalled
     * removes entries by adapter position.
     */
    protected static ArrayList<ArrayList<String>> mFileNameViewN = new ArrayList<>();
    /**
     * Image attachments as [image row id, file path] pairs, also static. Rows loaded from the
     * database carry their id. Gallery and camera additions carry null, and done inserts only
     * those null-id entries. Existing images are left untouched on save.
     */
    protected static ArrayList<ArrayList<String>> images = new ArrayList<>();
    /**
     * The request codes below must differ from one another, because onRequestPermissionsResult and
     * onActivityResult branch on them. GALLERY and CAMERA serve as both permission request codes
     * and activity request codes.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 36;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 39;
    /**
     * A separate code for the storage request made on the camera path, so that a grant continues
     * with takePhotoFromCamera and not with recording.
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_CAMERA = 49;
    private static final int GALLERY = 37;
    private static final int CAMERA = 38;
    /**
     * Appended to the external storage root by createDirectory to get the folder for camera
     * copies.
     */
    private static final String ImageDirectory = "/VonScheduler/Images";

    TextView recordTime, date;
    EditText titleInput, noteInput;
    LinearLayout recordLayout;
    CardView cardView, actionBar;
    ListView listView;
    ImageButton stopRecordBtn, attachmentBtn, boldBtn, italicBtn, alignTxtBtn, doneBtn, backBtn, deleteBtn, editBtn, optionsBtn, todoBtn;
    RecyclerView imagesView;
    /**
     * Id of the activity view hidden while this fragment is shown. Each close, delete and done
     * path makes it visible again.
     */
    int parentContentViewId;
    /**
     * calendarFragment becomes the AddReminderFragment's parent. noteFragment is cast to QuickNote
     * by delete and done so that its list reflects the change.
     */
    Fragment calendarFragment, noteFragment;
    /**
     * A single transaction begun in onViewCreated and shared by all close paths. A
     * FragmentTransaction can be committed only once, so the paths that disable the buttons after
     * committing keep a second tap from reaching it.
     */
    FragmentTransaction ft;
    Spinner spinner;
    DBHandler db;
    /**
     * Priority holds the label last reported by the spinner listener and is what updateNote
     * stores. _id is the note id given to setData.
     */
    String Priority, _id;
    /**
     * totalAudios starts at the last index of the loaded audio list and is incremented by each
     * audio menu tap and each stopped recording. audioId is incremented per stopped recording.
     */
    int totalAudios = 0, audioId = 0;
    /**
     * To-do state saved as the last updateNote argument: 1 means done (struck through), 0 means
     * open, and the spinner listener sets 3 whenever a non-"To Do" priority is chosen.
     */
    int state = 0;
    /**
     * startRecording replaces this recorder with a fresh one. onStop releases both the recorder
     * and the player and sets them to null, which stopRecording checks.
     */
    private MediaRecorder mRecorder = new MediaRecorder();
    private MediaPlayer mPlayer = new MediaPlayer();
    AudioNoteAdapter audioNoteAdapter;
    NoteImageAdapter noteImageAdapter;
    /**
     * The bold and italic flags are recomputed from the selection's spans on each tap. The align
     * flag only flips between centred and start gravity.
     */
    boolean boldBtnOn = false, italicBtnOn = false, alignTxtBtnOn = false;
    /**
     * True only while "To Do" is selected. The options menu inflates its items only in that case.
     */
    boolean todo = false;

    /**
     * Adapter backing lists that get one item per entry appended alongside mFileNameViewN and
     * images, so that adapter positions line up with those lists.
     */
    ArrayList<AudioItemClass> audioAdapterItemList = new ArrayList<>();
    ArrayList<NoteImageItem> imageAdapterItemList = new ArrayList<>();

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * editMode is set by the edit button and changes whether the delete actions are offered.
     * isReminderPressed makes done save without closing. isDataUpdated makes back ask before
     * discarding.
     */
    boolean editMode = false;
    boolean isReminderPressed = false;
    boolean isDataUpdated = false;
    /**
     * Filled from the note row as [id, title, note, priority, time]. The note must exist:
     * data.get(3) and data.get(0) are read without a size check.
     */
    ArrayList<String> data=new ArrayList<>();


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ViewQuickNoteFragment() {

    }

    /**
     * Only stores the two strings in the arguments. The note to show still has to be given through
     * setData.
     */
    public static ViewQuickNoteFragment newInstance(String param1, String param2) {
        ViewQuickNoteFragment fragment = new ViewQuickNoteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Only inflates the layout. The widgets are looked up later through the activity, not through
     * this view.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_view_quick_note, container, false);
    }
    /**
     * Read from the "settings" preferences file. TouchSound defaults to true when the key is
     * absent.
     */
    SharedPreferences preferences;

    /**
     * Created in onViewCreated and released in onDestroyView. MediaPlayer.create returns null on
     * failure, which is why each use checks for null.
     */
    MediaPlayer deleteSound,doneSound;
    boolean touchSoundEnabled;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset because fields outlive a destroyed view, so values from an earlier view must not
        // carry into this one.
        this.todo = false;
        state = 0;
        // requireNonNull throws if the fragment is no longer attached to an activity.
        preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("settings", Context.MODE_PRIVATE);
        touchSoundEnabled = preferences.getBoolean("TouchSound", true);
        doneSound=MediaPlayer.create(getActivity(),R.raw.click);
        deleteSound=MediaPlayer.create(getActivity(),R.raw.deletesound);
        // Every widget is found through the activity's whole hierarchy, so these ids must be
        // unique within the activity layout.
        actionBar = getActivity().findViewById(R.id.view_note_bar);
        recordLayout = getActivity().findViewById(R.id.recordViewViewN);
        imagesView = getActivity().findViewById(R.id.ImagesViewN);
        cardView = getActivity().findViewById(R.id.bottomSheet);
        recordTime = getActivity().findViewById(R.id.recordTimeViewN);
        stopRecordBtn = getActivity().findViewById(R.id.stopRecordViewN);
        attachmentBtn = getActivity().findViewById(R.id.attachmentButtonViewN);
        boldBtn = getActivity().findViewById(R.id.boldButtonViewN);
        italicBtn = getActivity().findViewById(R.id.italicButtonViewN);
        alignTxtBtn = getActivity().findViewById(R.id.alignTextButtonViewN);
        titleInput = getActivity().findViewById(R.id.TitleInputViewN);
        noteInput = getActivity().findViewById(R.id.NoteInputViewN);
        listView = getActivity().findViewById(R.id.audioNotesViewN);
        date = getActivity().findViewById(R.id.dateViewN);
        doneBtn = getActivity().findViewById(R.id.view_note_fragment_done);
        backBtn = getActivity().findViewById(R.id.view_note_fargment_back);
        deleteBtn = getActivity().findViewById(R.id.view_note_fargment_delete);
        editBtn = getActivity().findViewById(R.id.view_note_fargment_edit);
        todoBtn = getActivity().findViewById(R.id.view_note_fargment_todo);
        optionsBtn = getActivity().findViewById(R.id.view_note_fragment_options);
        spinner = getActivity().findViewById(R.id.prioritySpinnerViewN);
        // The spinner's labels come from R.array.Priorities and must match the literal strings
        // "High", "Medium", "Low" and "To Do" that the selection listener switches on.
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.Priorities, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        // The date label shows the current time, not the stored one, and done saves this label as
        // the note's time. The pattern uses hh, a 12-hour clock with no AM/PM, so 15:07 shows as
        // 03:07.
        Date d = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy,hh:mm", Locale.ENGLISH);
        String date1 = df.format(d);
        date.setText(date1);//sets date and time
        db = new DBHandler(getContext());
        // Column layout assumed for the note row: 0 id, 1 title, 2 note HTML, 4 priority, 5 time,
        // 6 state. Column 3 is not read here.
        Cursor cursor=db.getNoteById(_id);
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                // Each row appends five values, but later code reads only indexes 0 to 3, so only
                // the first row counts.
                do {
                    String id = cursor.getString(0);
                    String title = cursor.getString(1);
                    String note = cursor.getString(2);
                    String priority = cursor.getString(4);
                    String time = cursor.getString(5);
                    state = cursor.getInt(6);
                    data.add(id);
                    data.add(title);
                    data.add(note);
                    data.add(priority);
                    data.add(time);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Priority is assigned only in the selection listener attached below, not here.
        spinner.setSelection(arrayAdapter.getPosition(data.get(3)));//sets priority
        // The two-argument fromHtml needs API 24. The older one-argument form is used below that.
        // The note text comes back with the spans that Html.toHtml wrote on save.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            titleInput.setText(Html.fromHtml(data.get(1),Html.FROM_HTML_MODE_LEGACY));//set title
            noteInput.setText(Html.fromHtml(data.get(2),Html.FROM_HTML_MODE_LEGACY));//sets note
        }else {
            titleInput.setText(Html.fromHtml(data.get(1)));//set title
            noteInput.setText(Html.fromHtml(data.get(2)));//sets note
        }
        // A state of 1 loads as done: the note is struck through and the checked icon is shown. A
        // state of 0 or 3 loads as open.
        if(state==1)
        {
            noteInput.setPaintFlags(noteInput.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            todoBtn.setImageResource(R.drawable.ic_todo_button_checked);
        }else {
            noteInput.setPaintFlags(noteInput.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            todoBtn.setImageResource(R.drawable.ic_todo_button_unchecked);
        }
        // View mode: both inputs and the spinner stay disabled and the formatting and attachment
        // sheet stays hidden until the edit button is tapped.
        titleInput.setEnabled(false);
        noteInput.setEnabled(false);
        spinner.setEnabled(false);
        recordLayout.setVisibility(View.INVISIBLE);
        cardView.setVisibility(View.INVISIBLE);  //Bottom sheet is hidden while viewing

        /*set up image recycler*/
        images.clear();
        // The list scrolls horizontally. The adapter wraps imageAdapterItemList, so
        // notifyDataSetChanged after an append shows the new picture.
        imagesView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        imagesView.setVisibility(View.VISIBLE);
        noteImageAdapter = new NoteImageAdapter(imageAdapterItemList, getActivity(), this, R.id.view_note_content, R.id.view_note_reminder);
        imagesView.setAdapter(noteImageAdapter);

        // Image rows give their id in column 0 and their file path in column 4. Rows whose file no
        // longer exists are skipped entirely, so they are neither shown nor kept in images.
        Cursor img_cursor = db.getNoteImages(_id);
        if (img_cursor != null) {
            if (img_cursor.moveToFirst()) {
                do {
                    String image_id = img_cursor.getString(0);
                    String filename = img_cursor.getString(4);
                    File file = new File(filename);
                    if (file.exists()) {
                        ArrayList<String> item = new ArrayList<>();
                        item.add(image_id);
                        item.add(filename);
                        images.add(item);
                        imageAdapterItemList.add(new NoteImageItem(item.get(1)));
                        noteImageAdapter.notifyDataSetChanged();
                    }

                } while (img_cursor.moveToNext());
            }
            img_cursor.close();
        }
         // Audio rows give their id in column 0 and their path in column 2. Unlike images, they
         // are listed without checking that the file exists.
         Cursor audio_cursor = db.getNoteAudios(data.get(0));
        mFileNameViewN.clear();
        audioAdapterItemList.clear();
        if (audio_cursor != null) {
            if (audio_cursor.moveToFirst()) {
                do {
                    String audio_id = audio_cursor.getString(0);
                    String filename = audio_cursor.getString(2);
                    ArrayList<String> item = new ArrayList<>();
                    item.add(audio_id);
                    item.add(filename);
                    mFileNameViewN.add(item);
                    audioAdapterItemList.add(new AudioItemClass(filename));
                } while (audio_cursor.moveToNext());
            }
            audio_cursor.close();
            // The audio adapter is created only when the cursor is non-null, so without a cursor
            // the list gets a null adapter.
            audioNoteAdapter = new AudioNoteAdapter(getActivity(),audioAdapterItemList, this);
        }
        listView.setAdapter(audioNoteAdapter);
        // One less than the number of loaded recordings: three recordings give 2, none gives -1.
        totalAudios = audioAdapterItemList.size() - 1;//audio files are added to the listview.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (spinner.getItemAtPosition(i).toString()) {
                    case "High":
                        getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.red));

                        // The Theme-taking overload of getColorStateList exists from API 23. Older
                        // versions fall back to the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_high, getContext().getTheme()));
                        else
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_high));

                        // State 3 marks a note that is not a to-do. Switching back to "To Do"
                        // turns 3 into 0 but leaves 1 alone. So done, then High, then To Do gives
                        // 1, then 3, then 0, and the done mark is lost.
                        todoBtn.setVisibility(View.GONE);
                        optionsBtn.setVisibility(View.GONE);
                        Priority = "High";
                        todo = false;
                        state = 3;
                        break;
                    case "Medium":
                        getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.yellow));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_medium, getContext().getTheme()));
                        else
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_medium));

                        todoBtn.setVisibility(View.GONE);
                        optionsBtn.setVisibility(View.GONE);
                        Priority = "Medium";
                        todo = false;
                        state = 3;
                        break;

                    case "Low":
                        getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.green));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_low, getContext().getTheme()));
                        else
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_low));

                        todoBtn.setVisibility(View.GONE);
                        optionsBtn.setVisibility(View.GONE);
                        Priority = "Low";
                        todo = false;
                        state = 3;
                        break;

                    case "To Do":
                        getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.black));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.todo, getContext().getTheme()));
                        else
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.todo));

                        todoBtn.setVisibility(View.VISIBLE);
                        optionsBtn.setVisibility(View.VISIBLE);

                        // In view mode the plain delete button is hidden for to-dos. Deletion is
                        // offered instead through the options menu, which adds the delete item
                        // when not editing.
                        if (!editMode)
                            deleteBtn.setVisibility(View.GONE);

                        Priority = "To Do";
                        todo = true;
                        if (state == 3) state = 0;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Relies on startRecording having appended the new path as the last entry of
        // mFileNameViewN. This adds the matching adapter item and marks the note as changed.
        stopRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecord(false);
                recordLayout.setVisibility(View.GONE);
                audioAdapterItemList.add(new AudioItemClass(mFileNameViewN.get(mFileNameViewN.size() - 1).get(1)));
                audioNoteAdapter.notifyDataSetChanged();
                listView.setAdapter(audioNoteAdapter);
                isDataUpdated = true;
            }
        });
        // Opens a bottom sheet offering three attachment sources, each gated by the permissions it
        // needs.
        attachmentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                View bottomSheetDialog = getLayoutInflater().inflate(R.layout.attachment_dialogue, null);
                BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
                dialog.setContentView(bottomSheetDialog);
                dialog.show();

                LinearLayout gallery = bottomSheetDialog.findViewById(R.id.galleryAttachment);
                LinearLayout camera = bottomSheetDialog.findViewById(R.id.cameraAttachment);
                LinearLayout audio = bottomSheetDialog.findViewById(R.id.audio);

                gallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The sheet is closed before any permission dialog or picker opens over
                        // it.
                        dialog.hide();
                        dialog.dismiss();
                        // The adapter is rebuilt over the same imageAdapterItemList before
                        // picking, so the result handlers' notifyDataSetChanged refreshes the list
                        // now attached.
                        imagesView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                        noteImageAdapter = new NoteImageAdapter(imageAdapterItemList, getContext(), ViewQuickNoteFragment.this, R.id.view_note_content, R.id.view_note_reminder);
                        imagesView.setAdapter(noteImageAdapter);
                        imagesView.setVisibility(View.VISIBLE);
                        // Without read permission the pick is deferred: onRequestPermissionsResult
                        // calls choosePhotoFromGallery once GALLERY is granted.
                        if (ContextCompat.checkSelfPermission(getActivity(),

                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        {  //checks for permission
                            choosePhotoFromGallery();
                       } else {
                            requestPermissions(GALLERY); //requests permission from user
                        }

                    }
                });
                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.hide();
                        dialog.dismiss();

                        imagesView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                        noteImageAdapter = new NoteImageAdapter(imageAdapterItemList, getContext(), ViewQuickNoteFragment.this, R.id.view_note_content, R.id.view_note_reminder);
                        imagesView.setAdapter(noteImageAdapter);
                        imagesView.setVisibility(View.VISIBLE);
                        // The camera needs both camera and storage permission. Each missing one is
                        // requested in turn, and the result handler continues the chain up to
                        // takePhotoFromCamera.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                takePhotoFromCamera();
                            } else {
                                requestPermissions(REQUEST_WRITE_STORAGE_PERMISSION_CAMERA);
                            }
                        } else {
                            requestPermissions(CAMERA);
                        }
                    }
                });
                audio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.hide();
                        dialog.dismiss();
                        // Recording needs microphone and storage permission, checked in that
                        // order. The result handler resumes with the next check or starts
                        // recording.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                onRecord(true);
                                // startRecording sets mRecorder to null when prepare or start
                                // fails, so the record panel appears only for a running recording.
                                if (mRecorder != null) recordLayout.setVisibility(View.VISIBLE);
                            } else {
                                requestPermissions(REQUEST_WRITE_STORAGE_PERMISSION);
                            }
                        } else {
                            requestPermissions(REQUEST_RECORD_AUDIO_PERMISSION);
                        }
                        // Incremented on every tap, including taps that only lead to a permission
                        // request.
                        totalAudios++;
                    }
                });
            }
        });
        // start and end are one-element arrays so the anonymous listener can write to them, since
        // captured locals must be effectively final.
        final Vibrator myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        final int[] start = new int[1];
        final int[] end = new int[1];
        boldBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                start[0] = noteInput.getSelectionStart();
                end[0] = noteInput.getSelectionEnd();

                // A selection dragged backwards has its start after its end. Swapping gives
                // getSpans and setSpan an ordered range.
                if (start[0] > end[0]) {
                    start[0] = noteInput.getSelectionEnd();
                    end[0] = noteInput.getSelectionStart();
                }

                // getSpans returns every StyleSpan overlapping the range, italic ones included, so
                // a last span that is italic also leaves bold treated as off.
                StyleSpan[] span = noteInput.getText().getSpans(start[0], end[0], StyleSpan.class);
                // Only the last span returned decides whether bold is treated as on, so a mixed
                // selection follows that span; with no span it is off.
                boldBtnOn = false;
                for (StyleSpan styles : span) {
                    boldBtnOn = styles.getStyle() == Typeface.BOLD;
                }
                // A collapsed selection, which is just the cursor, changes nothing and does not
                // vibrate.
                if (end[0] != start[0]) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A 50 ms one-shot at amplitude 10 on the 1 to 255 scale. Before API 26
                        // only the duration can be given.
                        Objects.requireNonNull(myVib).vibrate(VibrationEffect.createOneShot(50, 10));
                    } else {
                        Objects.requireNonNull(myVib).vibrate(50);
                    }
                    Spannable s = noteInput.getText();

                    if (!boldBtnOn) {
                        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the selection
                        // from becoming bold as well.
                        s.setSpan(new StyleSpan(Typeface.BOLD), start[0], end[0], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        boldBtnOn = true;
                    } else {
                        // Removes each whole bold span that overlaps the selection, including any
                        // parts of it that lie outside the selection.
                        StyleSpan[] removeStyle = s.getSpans(start[0], end[0], StyleSpan.class);
                        for (StyleSpan styleSpans : removeStyle) {
                            if (styleSpans.getStyle() == Typeface.BOLD) {
                                s.removeSpan(styleSpans);
                                boldBtnOn = false;
                            }
                        }
                    }
                }
            }
        });
        italicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as bold, with plain locals and italic spans. The last overlapping
                // StyleSpan decides whether italic is treated as on.
                int start = noteInput.getSelectionStart();
                int end = noteInput.getSelectionEnd();

                if (start > end) {
                    start = noteInput.getSelectionEnd();
                    end = noteInput.getSelectionStart();
                }

                StyleSpan[] span = noteInput.getText().getSpans(start, end, StyleSpan.class);
                italicBtnOn = false;
                for (StyleSpan styles : span) {
                    italicBtnOn = styles.getStyle() == Typeface.ITALIC;
                }

                if (end != start) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Do something for oreo and above versions
                        Objects.requireNonNull(myVib).vibrate(VibrationEffect.createOneShot(50, 10));
                    } else {
                        // do something for phones running an SDK before oreo
                        Objects.requireNonNull(myVib).vibrate(50);
                    }
                    Spannable s = noteInput.getText();

                    if (!italicBtnOn) {
                        s.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        italicBtnOn = true;
                    } else {
                        StyleSpan[] removeStyle = s.getSpans(start, end, StyleSpan.class);
                        for (StyleSpan styleSpans : removeStyle) {
                            if (styleSpans.getStyle() == Typeface.ITALIC) {
                                s.removeSpan(styleSpans);
                                italicBtnOn = false;
                            }
                        }
                    }
                }
            }
        });
        // Gravity belongs to the EditText, not to its text, so alignment is not part of what
        // Html.toHtml saves.
        alignTxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alignTxtBtnOn) {
                    // The highlighted background marks centring as on. White marks it as off.
                    alignTxtBtn.setBackgroundColor(Color.parseColor("#00bfff"));
                    noteInput.setGravity(Gravity.CENTER_HORIZONTAL);
                    alignTxtBtnOn = true;
                } else {
                    alignTxtBtn.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                    noteInput.setGravity(Gravity.START);
                    alignTxtBtnOn = false;
                }
            }
        });

        // The formatting buttons are enabled, and show their active icons, only while the note
        // field has focus.
        noteInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    boldBtn.setEnabled(true);
                    boldBtn.setImageResource(R.drawable.ic_format_bold);
                    italicBtn.setEnabled(true);
                    italicBtn.setImageResource(R.drawable.ic_format_italic);
                    alignTxtBtn.setEnabled(true);
                    alignTxtBtn.setImageResource(R.drawable.ic_format_align_center);
                } else {
                    boldBtn.setEnabled(false);
                    boldBtn.setImageResource(R.drawable.ic_format_bold_disabled);
                    italicBtn.setEnabled(false);
                    italicBtn.setImageResource(R.drawable.ic_format_italic_disabled);
                    alignTxtBtn.setEnabled(false);
                    alignTxtBtn.setImageResource(R.drawable.ic_format_align_center_disabled);
                }
            }
        });

        // Attached after the note text was loaded, so loading does not count as a change. Any
        // later edit sets the flag that back checks.
        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                isDataUpdated = true;
            }
        });

        // Begun once per view. The slide animations apply to the hide that a close path adds
        // before committing.
        ft = Objects.requireNonNull(getFragmentManager()).beginTransaction();
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // With unsaved changes, back asks before discarding. Yes closes without saving and No
        // keeps the screen. Without changes it closes at once and disables the buttons.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDataUpdated) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                    builder.setTitle("Discard Event?");
                    builder.setMessage("Are you sure you want to discard this event?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                            unlockDrawer();
                            ft.hide(ViewQuickNoteFragment.this);
                            ft.commit();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();

                } else {
                    getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                    getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    unlockDrawer();
                    ft.hide(ViewQuickNoteFragment.this);
                    deleteBtn.setEnabled(false);
                    backBtn.setEnabled(false);
                    doneBtn.setEnabled(false);
                    // Inside this listener, view is the tapped back button, because the parameter
                    // shadows the fragment's root view.
                    view.setEnabled(false);
                    ft.commit();
                }

                // The keyboard is hidden in both branches, including while the discard dialog is
                // showing.
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        // The root view must be focusable and focused to receive key events. The same listener is
        // also put on both inputs, because a focused input receives the back key first.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        View.OnKeyListener backKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key release acts and is consumed, so one back press closes or asks only
                // once.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (isDataUpdated) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                        builder.setTitle("Discard Event?");
                        builder.setMessage("Are you sure you want to discard this event?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                                unlockDrawer();
                                ft.hide(ViewQuickNoteFragment.this);
                                ft.commit();
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.create().show();

                    } else {
                        getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                        getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                        unlockDrawer();
                        ft.hide(ViewQuickNoteFragment.this);
                        deleteBtn.setEnabled(false);
                        backBtn.setEnabled(false);
                        doneBtn.setEnabled(false);
                        view.setEnabled(false);
                        ft.commit();
                    }
                    return true;
                }
                return false;
            }
        };
        view.setOnKeyListener(backKey);
        titleInput.setOnKeyListener(backKey);
        noteInput.setOnKeyListener(backKey);
        // Toggles between 0 and 1 and saves at once with the current title, note HTML and
        // priority, including any unsaved edits. Any state other than 0, such as 3, goes to 0. The
        // icon and strike-through change only if updateNote succeeds, but state changes either
        // way.
        todoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(state==0)
                {
                    state=1;
                        // The fourth updateNote argument is 1 when any image or audio is attached
                        // and 0 otherwise, as done computes it.
                        if (images.isEmpty() && mFileNameViewN.isEmpty()) {
                            if (db.updateNote(_id, titleInput.getText().toString(), Html.toHtml(noteInput.getText()), 0, Priority, date.getText().toString(),state)) {
                                todoBtn.setImageResource(R.drawable.ic_todo_button_checked);
                                noteInput.setPaintFlags(noteInput.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            }
                        } else {
                            if (db.updateNote(_id, titleInput.getText().toString(), Html.toHtml(noteInput.getText()), 1, Priority, date.getText().toString(),state)) {
                                todoBtn.setImageResource(R.drawable.ic_todo_button_checked);
                                noteInput.setPaintFlags(noteInput.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            }
                        }

                }
                else
                {
                    state=0;
                    if (images.isEmpty() && mFileNameViewN.isEmpty()) {
                        if (db.updateNote(_id, titleInput.getText().toString(), Html.toHtml(noteInput.getText()), 0, Priority, date.getText().toString(),state)) {
                            todoBtn.setImageResource(R.drawable.ic_todo_button_unchecked);
                            noteInput.setPaintFlags(noteInput.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    } else {
                        if (db.updateNote(_id, titleInput.getText().toString(), Html.toHtml(noteInput.getText()), 1, Priority, date.getText().toString(),state)) {
                            todoBtn.setImageResource(R.drawable.ic_todo_button_unchecked);
                            noteInput.setPaintFlags(noteInput.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        }

                    }

                }
                // Even though the toggle is already stored, this marks the screen as changed, so
                // back afterwards asks before discarding.
                isDataUpdated=true;

            }
        });
        // Switches to edit mode: inputs, spinner and the formatting sheet become usable, edit and
        // delete buttons disappear, and done appears.
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleInput.setEnabled(true);
                noteInput.setEnabled(true);
                cardView.setVisibility(View.VISIBLE);
                spinner.setEnabled(true);
                editMode = true;
                editBtn.setVisibility(View.GONE);
                deleteBtn.setVisibility(View.GONE);
                if (Priority.toLowerCase().contains("todo"))
                    todoBtn.setVisibility(View.VISIBLE);
                doneBtn.setVisibility(View.VISIBLE);
            }
        });

        // Builds the popup only for to-dos. For other priorities the menu has no items. The delete
        // item is added only outside edit mode.
        optionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                final PopupMenu menu = new PopupMenu(getActivity(), view1);
                if (todo) {
                    menu.getMenuInflater().inflate(R.menu.note_menu_options, menu.getMenu());
                    if (!editMode)
                        menu.getMenuInflater().inflate(R.menu.delete_button, menu.getMenu());
                }

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {


                        int id = item.getItemId();
                        if (id == R.id.action_add_to_reminder) {
                            // Add to reminder hides the note content, shows an AddReminderFragment
                            // in the reminder container, and fills it from this note.
                            getActivity().findViewById(R.id.view_note_content).setVisibility(View.GONE);
                            AddReminderFragment addReminderFragment = new AddReminderFragment();
                            // A local transaction that shadows the field ft, so the close
                            // transaction stays uncommitted for later use.
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction(); //shows the add reminder fragment in the reminder container
                            ft.replace(R.id.view_note_reminder, addReminderFragment);
                            Date d = Calendar.getInstance().getTime();
                            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy,hh:mm", Locale.ENGLISH);  //changes the date format
                            String date1 = df.format(d);
                            // The pattern puts a comma between date and time, so taking the part
                            // before the first comma yields the day/month/year text alone.
                            String date2 = date1.split(",")[0]; //gets current date

                            addReminderFragment.setDateTime(date2, false); //sets date
                            addReminderFragment.setParent(calendarFragment); //sets calendar fragment as parent fragment
                            ArrayList<String> imagesPath = new ArrayList<>();
                            for (int i = 0; i < images.size(); i++)
                                imagesPath.add(images.get(i).get(1));

                            // The note goes over as plain text, so its bold and italic spans are
                            // not passed on. Images go over as file paths taken from index 1 of
                            // each images pair.
                            addReminderFragment.setData(titleInput.getText().toString(), noteInput.getText().toString(), imagesPath); //data of that note is send to new add reminder fragment
                            ft.setCustomAnimations(android.R.anim.slide_out_right, android.R.anim.slide_in_left);
                            ft.show(addReminderFragment);
                            ft.commit();
                            isReminderPressed = true;
                            // With isReminderPressed set, done saves the note if it is in edit
                            // mode but skips every close step, leaving the reminder fragment in
                            // view.
                            doneBtn.performClick();
                        }
                        if (id == R.id.delete) {
                            // Deleting uses the id read from the row. On success the shared
                            // transaction hides this fragment and the parent QuickNote drops the
                            // item.
                            if (db.deleteNoteById(data.get(0))) {
                                getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                                ft.hide(ViewQuickNoteFragment.this);
                                if (noteFragment != null) ((QuickNote) noteFragment).deleteItem(data.get(0));
                                onButtonPressed(null);
                                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                                unlockDrawer();
                                deleteBtn.setEnabled(false);
                                backBtn.setEnabled(false);
                                doneBtn.setEnabled(false);
                                view.setEnabled(false);
                                ft.commit();
                                Toast.makeText(getContext(), "Event Deleted", Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(getContext(), "Event Not Deleted", Toast.LENGTH_SHORT).show();


                        }
                        return true;
                    }
                });
                menu.show();
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
            }
        });
        // Asks for confirmation first. The keyboard is hidden right after the dialog is shown.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                builder.setIcon(R.drawable.ic_warning);
                builder.setTitle("Delete Confirmation");
                builder.setMessage("Are you sure you want to delete this note?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // noteFragment is the QuickNote from setParent, the Note tab's also from a search result.
                        if (db.deleteNoteById(data.get(0))) {
                            // Here view is the fragment's root view, because this listener's
                            // parameter is named view1. Disabling the buttons blocks a second
                            // commit of ft.
                            getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                            if (noteFragment != null) ((QuickNote) noteFragment).deleteItem(data.get(0));
                            onButtonPressed(null);
                            deleteBtn.setEnabled(false);
                            backBtn.setEnabled(false);
                            doneBtn.setEnabled(false);
                            view.setEnabled(false);
                            ft.hide(ViewQuickNoteFragment.this);
                            unlockDrawer();
                            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                            ft.commit();
                            // The delete sound plays only when the TouchSound preference allows it
                            // and the player was created.
                            if(touchSoundEnabled)
                                if(deleteSound!=null)
                                    deleteSound.start();


                        } else
                            Toast.makeText(getContext(), "Note Not Deleted", Toast.LENGTH_SHORT).show();

                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
            }
        });
        // In edit mode done saves and then closes. In view mode it only closes. In both cases the
        // close is skipped while a reminder is being added.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
                if (noteInput.isEnabled()) {
                    int ifData;
                    // The attachment flag stored with the note: 0 when both lists are empty, 1
                    // otherwise.
                    if (images.isEmpty() && mFileNameViewN.isEmpty()) {
                        ifData = 0;
                    } else
                        ifData = 1;
                    // The note row is written first. The audio and image steps run only while each
                    // previous write succeeded, so the first failure skips the rest and shows the
                    // failure toast.
                    boolean isUpdated = db.updateNote(_id, titleInput.getText().toString(), Html.toHtml(noteInput.getText()), ifData, Priority, date.getText().toString(),state);
                    if (isUpdated) {
                        for (int i = 0; i < mFileNameViewN.size(); i++) {
                            if (isUpdated) {
                                // Audios with an id are rewritten and new ones are inserted under
                                // the numeric note id. _id must therefore parse as an int.
                                if (mFileNameViewN.get(i).get(0) != null)
                                    isUpdated = db.updateAudioNote(mFileNameViewN.get(i).get(0), mFileNameViewN.get(i).get(1));
                                else
                                    isUpdated = db.insertAudioNote(Integer.parseInt(_id), mFileNameViewN.get(i).get(1));
                            }
                        }

                        // Only images with a null id are inserted. For example, [["7", a], [null,
                        // b]] inserts just b. Removed images were already deleted by
                        // onClickCalled.
                        for (int i = 0; i < images.size(); i++) {
                            if (isUpdated) {
                                if (images.get(i).get(0) == null) {
                                    isUpdated = db.insertImage(Integer.parseInt(_id), 0, 0, images.get(i).get(1));
                                }
                            }
                        }

                        if (isUpdated) {

                            Toast.makeText(getContext(), "Note Updated", Toast.LENGTH_LONG).show();
                            // The list gets the plain note text, while the database gets the HTML
                            // version.
                            if (noteFragment != null) ((QuickNote) noteFragment).updateList(_id, titleInput.getText().toString(), noteInput.getText().toString(), Priority, date.getText().toString(),state, ifData);
                            onButtonPressed(null);

                            // When reached through add to reminder, this fragment is left as it is
                            // and the reminder fragment stays visible.
                            if (!isReminderPressed) {
                                getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                                unlockDrawer();
                                deleteBtn.setEnabled(false);
                                backBtn.setEnabled(false);
                                doneBtn.setEnabled(false);
                                view.setEnabled(false);
                                ft.hide(ViewQuickNoteFragment.this);
                                if(touchSoundEnabled)
                                if(doneSound!=null)
                                    doneSound.start();
                                ft.commit();
                            }
                        } else {
                            Toast.makeText(getContext(), "Note Update Failed", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // View mode: nothing is saved. The note is closed the same way as after a
                    // save.
                    if (!isReminderPressed) {
                        getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                        getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                        unlockDrawer();
                        ft.hide(ViewQuickNoteFragment.this);
                        deleteBtn.setEnabled(false);
                        backBtn.setEnabled(false);
                        doneBtn.setEnabled(false);
                        view.setEnabled(false);
                        if(touchSoundEnabled)
                        if(doneSound!=null)
                            doneSound.start();
                        ft.commit();
                    }
                }
            }
        });
    }

    /**
     * The activity may have no drawer layout, so the lookup is null-checked.
     */
    private void unlockDrawer() {
        DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Must be called before the view is created: onViewCreated loads the note by _id, and every
     * close path reveals parentContentViewId.
     */
    public void setData(String _id, int parentContentViewId) {
        this._id = _id;
        this.parentContentViewId = parentContentViewId;

    }
    /**
     * noteFragment must be a QuickNote, because delete and done cast it to that type. Without a
     * call no list is updated.
     */
    public void setParent(Fragment calendarFragment, Fragment noteFragment)
    {
        this.calendarFragment = calendarFragment;
        this.noteFragment = noteFragment;
    }
    /**
     * Maps a request code to the permission it needs. Microphone and storage first show an
     * explanation when the system says one is due. Gallery and camera request directly. Results
     * arrive in this fragment's onRequestPermissionsResult.
     */
    private void requestPermissions(int code) {

        if (code == REQUEST_RECORD_AUDIO_PERMISSION) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()), Manifest.permission.RECORD_AUDIO)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Microphone Permission Needed")
                        .setMessage("Permission is Required to Record Audio Notes")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Inside the dialog listener, this call resolves to the fragment's
                                // own requestPermissions(String[], int), not to this int overload.
                                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create()
                        .show();

            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
            }
        }
        if (code == REQUEST_WRITE_STORAGE_PERMISSION) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Write Storage Permission")
                        .setMessage("Permission is required to save audio notes in your memory.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_PERMISSION);

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_PERMISSION);
            }
        }

        if (code == REQUEST_WRITE_STORAGE_PERMISSION_CAMERA) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Write Storage Permission")
                        .setMessage("Permission is required to save pictures in your storage.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPermissions(new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, REQUEST_WRITE_STORAGE_PERMISSION_CAMERA);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQUEST_WRITE_STORAGE_PERMISSION_CAMERA);
            }


        }
        // No explanation dialog is shown for gallery or camera, only the system prompt.
        if (code == GALLERY) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY);
        }
        if (code == CAMERA) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
        }

    }

    /**
     * Each request asks for one permission, so only grantResults[0] is checked. A grant resumes
     * the interrupted action, or asks for the next permission in its chain, and a denial only
     * shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    onRecord(true);
                    if (mRecorder != null) recordLayout.setVisibility(View.VISIBLE);
                } else {
                    requestPermissions(REQUEST_WRITE_STORAGE_PERMISSION);
                }
            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }

        }
        // This code comes only from the audio path, so a grant starts recording directly.
        if (requestCode == REQUEST_WRITE_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                onRecord(true);
                if (mRecorder != null) recordLayout.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }

        // The storage grant that completes the camera chain, after camera permission was granted.
        if (requestCode == REQUEST_WRITE_STORAGE_PERMISSION_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                takePhotoFromCamera();
            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                choosePhotoFromGallery();

            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }

        }
        if (requestCode == CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    takePhotoFromCamera();
                } else {
                    requestPermissions(REQUEST_WRITE_STORAGE_PERMISSION_CAMERA);
                }

            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Set by takePhotoFromCamera before the camera starts and read back in onActivityResult for
     * the CAMERA result.
     */
    Uri imageUri;

    /**
     * Picks from the shared image collection. The chosen Uri returns through onActivityResult with
     * the GALLERY code.
     */
    public void choosePhotoFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY);
    }

    /**
     * Inserts an empty MediaStore entry and asks the camera to write into it through EXTRA_OUTPUT.
     * The picture is therefore read back from imageUri rather than from the result intent.
     */
    private void takePhotoFromCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");
        imageUri = Objects.requireNonNull(getActivity()).getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture adds nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == GALLERY) {
            if (data != null) {
                Uri contentURI = data.getData();

                Toast.makeText(getContext(), "Image Selected", Toast.LENGTH_SHORT).show();
                // The DATA column gives a file system path, the same kind of path that
                // onViewCreated checks with File.exists when reloading.
                String[] filePath = {MediaStore.Images.Media.DATA};
                if (contentURI != null) {
                    Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(contentURI, filePath, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndexOrThrow(filePath[0]);
                        // Reads the first row of the query for the picked image.
                        cursor.moveToFirst();
                        String picturePath = cursor.getString(columnIndex);
                        ArrayList<String> item = new ArrayList<>();
                        // A null id marks the picture as new, so done inserts it.
                        item.add(null);
                        item.add(picturePath);
                        images.add(item);
                        imageAdapterItemList.add(new NoteImageItem(item.get(1)));
                        noteImageAdapter.notifyDataSetChanged();
                        isDataUpdated = true;
                        cursor.close();
                    }

                }
            }
        } else if (requestCode == CAMERA) {
            try {
                // The captured picture is scaled to exactly the screen's pixel size, for example
                // 1080 by 1920, whatever its own aspect ratio. A copy is then saved. Any exception
                // is printed and nothing is added.
                Bitmap thumbnail = MediaStore.Images.Media.getBitmap(Objects.requireNonNull(getActivity()).getContentResolver(), imageUri);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                createDirectory(Bitmap.createScaledBitmap(thumbnail, displayMetrics.widthPixels, displayMetrics.heightPixels, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compresses to JPEG at quality 100 before touching the folder. If the folder is missing and
     * mkdirs fails, nothing is saved.
     */
    public void createDirectory(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File directory = new File(Environment.getExternalStorageDirectory() + ImageDirectory);

        if (!directory.exists()) {
            if (directory.mkdirs())
                saveImage(directory, bytes);
        } else {
            saveImage(directory, bytes);
        }

    }

    /**
     * The copy is named after the current time in milliseconds. If createNewFile returns false,
     * for example when a file with that name exists, the picture is silently not added.
     */
    public void saveImage(File directory, ByteArrayOutputStream bytes) {
        try {
            File file = new File(directory, Calendar.getInstance().getTimeInMillis() + ".jpg");
            if (file.createNewFile()) {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(bytes.toByteArray());
                // Registering the file with the media scanner lets gallery apps find it.
                MediaScannerConnection.scanFile(getContext(), new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
                fileOutputStream.close();
                Log.d("TAG", "File Saved::--->" + file.getAbsolutePath());
                // The absolute path of the copy is stored with a null id, so done inserts it as a
                // new image.
                ArrayList<String> item = new ArrayList<>();
                item.add(null);
                item.add(file.getAbsolutePath());
                images.add(item);
                imageAdapterItemList.add(new NoteImageItem(item.get(1)));
                noteImageAdapter.notifyDataSetChanged();
                isDataUpdated = true;
                Toast.makeText(getContext(), "Image Saved!", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes true to startRecording and false to stopRecording.
     */
    public void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * A new recorder for each recording. MediaRecorder requires the source before the output
     * format, the encoder after the format, and prepare before start.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // The file holds AMR-NB audio; the ".amr" suffix comes from getFilename.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        // The path is appended as [null, path] before recording begins, so the stop button can
        // find it as the last entry.
        ArrayList<String> item = new ArrayList<>();
        item.add(null);
        item.add(getFilename());
        mFileNameViewN.add(item);
        mRecorder.setOutputFile(mFileNameViewN.get(mFileNameViewN.size() - 1).get(1));
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Nothing is recorded: the recorder and its path are dropped and no timer starts, so
            // the callers leave the record panel hidden.
            Log.e(LOG_TAG, "prepare() or start() failed");
            mRecorder.release();
            mRecorder = null;
            mFileNameViewN.remove(mFileNameViewN.size() - 1);
            Toast.makeText(getContext(), "Recording failed", Toast.LENGTH_SHORT).show();
            return;
        }
        //starting the record timer
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the label update is posted through
                // handler, which was created on the thread that built this fragment.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Seconds count 0 to 59, then roll into minutes: after "00:59" the next
                        // tick gives minutes 1, seconds 0, shown as "01:00".
                        if (sCounter < 59) {
                            sCounter++;
                        } else {
                            mCounter++;
                            sCounter = 0;
                        }
                        recordTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", mCounter, sCounter));
                    }
                });
            }
        };
        // The first tick comes after 250 ms, then one tick every 1000 ms. The shared timer runs
        // until the fragment is destroyed; stop cancels only each task.
        timer.schedule(mTimerTask, 250, 1000);

    }

    /**
     * mTimerTask is the task of the current recording. handler and timer live as long as the
     * fragment, and the counters hold the elapsed minutes and seconds shown in recordTime.
     */
    TimerTask mTimerTask;
    final Handler handler = new Handler();
    Timer timer = new Timer();
    int sCounter = 0;
    int mCounter = 0;

    /**
     * Cancels the timer task and zeroes the counters so the next recording starts at "00:00".
     */
    private void stopRecording() {
        if (mTimerTask != null) {
            sCounter = 0;
            mCounter = 0;
            mTimerTask.cancel();
        }
        // onStop has already released the recorder when the screen was left mid-recording.
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
        // Both counters grow once per stop, whether or not a recorder was still active.
        totalAudios++;
        audioId++;
    }

    /**
     * Leaving the screen releases the recorder and the player, so a recording in progress ends
     * here without stop being called.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Builds a path under the VonScheduler/Audios folder of external storage, named after the
     * current time in milliseconds with an ".amr" suffix. If mkdirs fails, the path is still
     * returned.
     */
    private String getFilename() {
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File directory = new File(filepath, "/VonScheduler/Audios");
        if (!directory.exists()) {
            if (directory.mkdirs())
                Log.d("ViewQuickNoteFragment", "getFilename: " + directory.getName());
        }
        return (directory.getAbsolutePath() + "/" + System.currentTimeMillis() + ".amr");
    }

    /**
     * Called with an adapter position. The row is deleted from the database at once, not on done,
     * and the pair at the same index is removed. The position must index the same entry in
     * mFileNameViewN or images.
     */
    public void onClickCalled(int position, String type) {
        if (type.equals("AudioAdapter")) {
            db.deleteAudioNoteById(mFileNameViewN.get(position).get(0));
            mFileNameViewN.remove(position);
        } else {
            db.deleteImageById(images.get(position).get(0));
            images.remove(position);
        }
    }


    /**
     * Forwards to the host activity when it is attached. Delete and done call this with null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener. Otherwise attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    /**
     * db and the sounds are made in onViewCreated, so they go when the view goes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        db.close();
        if (doneSound != null) doneSound.release();
        if (deleteSound != null) deleteSound.release();
    }

    /**
     * Cancelling ends the timer thread. The timer belongs to this instance, so no recording tick
     * runs after it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    /**
     * Implemented by the host activity, which is notified after a delete or a save.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
