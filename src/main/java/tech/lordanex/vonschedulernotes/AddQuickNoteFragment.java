/*
 * Builds a note-editing screen that collects a title, styled body text, a priority or to-do state,
 * photos and recorded audio clips, and writes them all to the database when done is pressed.
 * onViewCreated looks up the views, wires every listener and begins the one fragment transaction
 * that the exit paths share. Attachments pass through a chain of permission checks, from the
 * requestPermissions helper to onRequestPermissionsResult, into a camera or gallery intent whose
 * result arrives in onActivityResult, or into startRecording for audio. File paths collect in the
 * static lists mFileName and images, which are cleared for each new view, trimmed by onClickCalled
 * and read when saving. Leaving either hides this fragment and shows the main content, or finishes
 * the activity when isFloating is set.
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
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
* A simple {@link Fragment} subclass.
* Activities that contain this fragment must implement the
* {@link OnFragmentInteractionListener} interface.
*/
public class AddQuickNoteFragment extends Fragment{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Raised by the audio menu choice and again by stopRecording.
     */
    int totalAudios = 0;
    int audioId = 0;
    /**
     * Loop index for the image inserts in the done handler, kept as a field.
     */
    int imageIndex = 0;
    /**
     * To-do completion saved with the note: the to-do button toggles it between 0 and 1, and the
     * High, Medium and Low priorities set it to 3.
     */
    int state = 0;
    /**
     * Set through setDateTime. When true, every exit finishes the host activity instead of hiding
     * this fragment.
     */
    boolean isFloating = false;
    private static final String LOG_TAG = "AudioRecordTest";
    /**
     * Replaced by each startRecording. It is null after a failed start, after stopRecording, and
     * after onStop.
     */
    private MediaRecorder mRecorder = new MediaRecorder();
    /**
     * Released and nulled in onStop.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Request code for the microphone permission. Like the other codes here, it must differ from
     * all the others because the result handler tells the requests apart only by this number.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 7;
    /**
     * Bold and italic flags are recomputed from the selected spans on every tap, so they only
     * carry state within one click handler.
     */
    boolean boldBtnOn = false;
    boolean italicBtnOn =false;
    boolean isReminderPressed = false;
    /**
     * Tracks whether the body is centred, so the align button can toggle between the two
     * gravities.
     */
    boolean alignTxtBtnOn = false;
    boolean todo = false;
    /**
     * Marks the note as changed. Body edits, to-do toggles, recordings and added images set it,
     * and title edits do not. When it is true, back asks for confirmation before discarding.
     */
    boolean isDataEntered = false;
    /**
     * Click sound created for each view and released in onDestroyView.
     */
    MediaPlayer doneSound;
    /**
     * Appended to the external storage root to get the folder for camera photos.
     */
    private static final String ImageDirectory = "/VonScheduler/Images";
    SharedPreferences preferences;
    /**
     * Read from the "settings" preferences with a default of true. It gates the click sound after
     * a save.
     */
    boolean touchSoundEnabled;
    /**
     * Set by setParent. On a non-floating save it is cast to QuickNote so the new note can be
     * added to its list.
     */
    Fragment noteFragment;


    /**
     * Static paths of audio files for the note being edited. The last entry is always the file
     * being recorded now. Being static, the list is shared by every instance, and each
     * onViewCreated clears it.
     */
    protected static ArrayList<String> mFileName = new ArrayList<>();
    /**
     * Static paths of attached image files, from the gallery or from photos saved by saveImage.
     * They are written to the database on save.
     */
    protected static ArrayList<String> images = new ArrayList<>();

    /**
     * Timer tick for the record clock. stopRecording cancels it.
     */
    TimerTask mTimerTask;
    AudioNoteAdapter audioNoteAdapter;
    NoteImageAdapter noteImageAdapter;
    Fragment calendarFragment;

    /**
     * Items shown by the audio list. stopRecording's button adds the newest path here.
     */
    ArrayList<AudioItemClass> audioAdapterItemList = new ArrayList<>();
    /**
     * Items shown by the image strip. Every image adapter is built over this same list, so images
     * added earlier stay visible when a new adapter is made.
     */
    ArrayList<NoteImageItem> imageAdapterItemList = new ArrayList<>();

    CardView actionBar,bottomSheet;
    EditText titleInput,noteInput;
    RecyclerView imagesView;
    TextView date,recordTime;
    ImageButton stopRecordBtn,doneBtn,backBtn, todoBtn;
    ImageButton attachmentBtn,optionsBtn,boldBtn,italicBtn,alignTxtBtn;
    LinearLayout linearLayout;
    ListView listView;
    /**
     * Priority text saved with the note, taken from the spinner's selected item.
     */
    String Priority;
    /**
     * MediaStore entry created in takePhotoFromCamera. The camera writes the photo there and
     * onActivityResult reads it back.
     */
    Uri imageUri;
    String dateTime;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 10;


    /**
     * Created on the thread that builds the fragment. Timer ticks post to it so recordTime is
     * changed on the UI thread, not on the Timer's own thread.
     */
    final Handler handler = new Handler();
    /**
     * One Timer serves the whole life of the fragment, and onDestroy cancels it.
     */
    Timer timer = new Timer();
    /**
     * Seconds and minutes of the current recording, shown as mm:ss.
     */
    int sCounter = 0;
    int mCounter = 0;

    /**
     * Database helper made in onViewCreated and closed in onDestroyView.
     */
    DBHandler db;

    /**
     * Transaction begun once per view and committed by whichever exit runs first. A
     * FragmentTransaction can be committed only once, so the direct exits also disable their
     * buttons.
     */
    FragmentTransaction ft;
    /**
     * GALLERY and CAMERA serve both as permission request codes and as activity result codes,
     * because onRequestPermissionsResult and onActivityResult are separate callbacks.
     */
    private static final int GALLERY = 6;
    private static final int CAMERA = 8;

    private static final String CLOUD_API_KEY = "YOUR_CLOUD_API_KEY";


    private static final int REQUEST_WRITE_STORAGE_PERMISSION_CAMERA = 46;
    /**
     * Result code under which onActivityResult takes speech recognizer text into the body.
     */
    private static final int SPEECH_RECOGNITION_CODE = 11;

    /**
     * Host activity callback, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public AddQuickNoteFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AddQuickNoteFragment.
     */
    public static AddQuickNoteFragment newInstance(String param1, String param2) {
        // The two strings go into the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        AddQuickNoteFragment fragment = new AddQuickNoteFragment();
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
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * The layout is inflated without attaching it. onViewCreated then finds the views through the
     * activity.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_quick_note, container, false);
    }


    /**
     * Sets up the whole editing screen: it resets the to-do state, looks up views, wires the
     * spinner, formatting, attachment, record, options, back and done handlers, and creates the
     * database helper and the shared exit transaction.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        todo = false;
        state = 0;

        preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.touchSoundEnabled = preferences.getBoolean("TouchSound", true);
        doneSound = MediaPlayer.create(getActivity(), R.raw.click);

        // These lookups search the activity's whole view tree, so each id must resolve there to
        // the intended view of this screen.
        this.actionBar = getActivity().findViewById(R.id.add_note_bar);
        this.bottomSheet = getActivity().findViewById(R.id.bottomSheetAddN);
        this.doneBtn = getActivity().findViewById(R.id.add_note_fragment_done);
        this.backBtn = getActivity().findViewById(R.id.add_note_fargment_back);
        this.todoBtn = getActivity().findViewById(R.id.add_note_fargment_todo);
        this.optionsBtn = getActivity().findViewById(R.id.add_note_fragment_options);
        this.linearLayout = getActivity().findViewById(R.id.recordView);
        this.imagesView = getActivity().findViewById(R.id.Images);
        this.recordTime = getActivity().findViewById(R.id.recordTime);
        this.stopRecordBtn = getActivity().findViewById(R.id.stopRecord);
        this.attachmentBtn = getActivity().findViewById(R.id.attachmentButton);
        this.boldBtn = getActivity().findViewById(R.id.boldButton);
        this.italicBtn = getActivity().findViewById(R.id.italicButton);
        this.alignTxtBtn = getActivity().findViewById(R.id.alignTextButton);
        this.titleInput = getActivity().findViewById(R.id.TitleInputAddN);
        this.noteInput = getActivity().findViewById(R.id.NoteInputAddN);
        this.listView = getActivity().findViewById(R.id.audioNotes);
        this.date= getActivity().findViewById(R.id.dateAddN);
        final Spinner spinner = getActivity().findViewById(R.id.prioritySpinnerAddN);

        // The spinner's entries come from R.array.Priorities. The switch below matches their exact
        // text.
        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(Objects.requireNonNull(getContext()), R.array.Priorities, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        //on item select in spinner priority
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected text picks the colours, which buttons show, and the state. For
                // example, "High" gives a red status bar, the priority_high tint, hidden to-do and
                // options buttons, Priority "High" and state 3. Text matching no case leaves every
                // value unchanged.
                switch (spinner.getItemAtPosition(position).toString()) {
                    case "High":
                        getActivity().getWindow().setStatusBarColor(ActivityCompat.getColor(getActivity(), R.color.red));
                        // getColorStateList with a Theme argument exists only from API 23, so
                        // older devices use the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_high, getContext().getTheme()));
                        else
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_high));
                        todoBtn.setVisibility(View.GONE);
                        optionsBtn.setVisibility(View.GONE);
                        Priority = "High";
                        todo = false; state = 3;
                        break;
                    case "Medium":
                        getActivity().getWindow().setStatusBarColor(ActivityCompat.getColor(getActivity(), R.color.yellow));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_medium, getContext().getTheme()));
                        else
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_medium));
                        todoBtn.setVisibility(View.GONE);
                        optionsBtn.setVisibility(View.GONE);
                        Priority = "Medium";
                        todo = false;  state = 3;
                        break;
                    case "Low":
                        getActivity().getWindow().setStatusBarColor(ActivityCompat.getColor(getActivity(), R.color.green));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_low, getContext().getTheme()));
                        else
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.priority_low));
                        todoBtn.setVisibility(View.GONE);
                        optionsBtn.setVisibility(View.GONE);
                        Priority = "Low";
                        todo = false;  state = 3;
                        break;
                    // Only "To Do" shows the to-do and options buttons, and it resets state to 0
                    // so completion starts cleared.
                    case "To Do":
                        getActivity().getWindow().setStatusBarColor(ActivityCompat.getColor(getActivity(), R.color.black));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.todo, getContext().getTheme()));
                        else
                            actionBar.setBackgroundTintList(getResources().getColorStateList(R.color.todo));
                        todoBtn.setVisibility(View.VISIBLE);
                        optionsBtn.setVisibility(View.VISIBLE);
                        todo = true; state = 0;
                        Priority ="To Do";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The pattern uses hh, a 12-hour clock with no AM/PM marker, so 15:07 shows as 03:07. This
        // text is later saved as the note's date.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy,hh:mm", Locale.ENGLISH);
        String strDate = formatter.format(date);
        this.date.setText(strDate);


        listView.setAdapter(audioNoteAdapter);
        audioNoteAdapter = new AudioNoteAdapter(getActivity(),audioAdapterItemList,AddQuickNoteFragment.this);
        // The record panel stays hidden until a recording really starts.
        linearLayout.setVisibility(View.INVISIBLE);
        // Clears the static lists so paths left from an earlier note are not saved with this one.
        mFileName.clear(); images.clear();

        // Opens a bottom sheet with gallery, camera and audio choices. Each choice dismisses the
        // sheet before it acts.
        attachmentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final View view1 = getLayoutInflater().inflate(R.layout.attachment_dialogue, null);
                final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
                dialog.setContentView(view1);

                dialog.show();

                LinearLayout galleryBtn = view1.findViewById(R.id.galleryAttachment);
                LinearLayout cameraBtn = view1.findViewById(R.id.cameraAttachment);
                LinearLayout audioBtn = view1.findViewById(R.id.audio);


                galleryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hide(); dialog.dismiss();

                        // The image strip and its adapter are set up before the permission check,
                        // so the image added later in onActivityResult has an adapter to notify.
                        imagesView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                        noteImageAdapter = new NoteImageAdapter(imageAdapterItemList, getContext(), AddQuickNoteFragment.this,
                                                                R.id.add_note_content,
                                                                R.id.add_note_reminder);
                        imagesView.setAdapter(noteImageAdapter);
                        imagesView.setVisibility(View.VISIBLE);


                        // Gallery needs only read access. Without it, the request uses the GALLERY
                        // code, and a grant there opens the picker from
                        // onRequestPermissionsResult.
                        if(ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            choosePhotoFromGallery();
                        else requestPermissions(GALLERY);
                    }
                });

                cameraBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hide(); dialog.dismiss();

                        imagesView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                        noteImageAdapter = new NoteImageAdapter(imageAdapterItemList, getContext(), AddQuickNoteFragment.this,
                                                                R.id.add_note_content,
                                                                R.id.add_note_reminder);
                        imagesView.setAdapter(noteImageAdapter);
                        imagesView.setVisibility(View.VISIBLE);

                        // Camera needs both the camera and write permissions. A missing camera
                        // grant is asked first, and its result handler then checks write access
                        // before taking the photo.
                        if(ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                            if(ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                                takePhotoFromCamera();
                            else  requestPermissions(REQUEST_WRITE_STORAGE_PERMISSION_CAMERA);
                        }
                        else  requestPermissions(CAMERA);
                    }
                });

                audioBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hide(); dialog.dismiss();


                        // Audio needs the microphone and then write access, with the same two-step
                        // chain through onRequestPermissionsResult.
                        if(ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                            if(ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                onRecord(true);
                                // mRecorder is null after a failed start, so the record panel
                                // appears only while a recording is running.
                                if (mRecorder != null) linearLayout.setVisibility(View.VISIBLE);
                            }
                            else requestPermissions(REQUEST_WRITE_STORAGE_PERMISSION);
                        }
                        else requestPermissions(REQUEST_RECORD_AUDIO_PERMISSION);

                        totalAudios++;
                    }
                });
                
            }
        });

        //stop record button
        stopRecordBtn.setOnClickListener(new View.OnClickListener() {
            // Stops the current recording and lists its file. mFileName must be non-empty here.
            // The panel holding this button is shown only after a successful start, which appended
            // the path now at the end of the list.
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onClick(View v) {
                onRecord(false);
                linearLayout.setVisibility(View.GONE);

                audioAdapterItemList.add(new AudioItemClass(mFileName.get(mFileName.size() - 1)));
                audioNoteAdapter.notifyDataSetChanged();
                listView.setAdapter(audioNoteAdapter);
                isDataEntered = true;
            }
        });
        //bottom sheet formatting controls
        noteInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    boldBtn.setEnabled(true); boldBtn.setImageResource(R.drawable.ic_format_bold);
                    italicBtn.setEnabled(true); italicBtn.setImageResource(R.drawable.ic_format_italic);
                    alignTxtBtn.setEnabled(true); alignTxtBtn.setImageResource(R.drawable.ic_format_align_center);
                }else{
                    boldBtn.setEnabled(false);  boldBtn.setImageResource(R.drawable.ic_format_bold_disabled);
                    italicBtn.setEnabled(false); italicBtn.setImageResource(R.drawable.ic_format_italic_disabled);
                    alignTxtBtn.setEnabled(false); alignTxtBtn.setImageResource(R.drawable.ic_format_align_center_disabled);

                }
            }
        });
        //note text styling controls
        final Vibrator myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);


        boldBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A selection dragged backwards has start after end, so the two are swapped to
                // give an ordered range.
                int startSelection=noteInput.getSelectionStart();
                int endSelection=noteInput.getSelectionEnd();

                if (startSelection > endSelection) {
                    startSelection=noteInput.getSelectionEnd();
                    endSelection=noteInput.getSelectionStart();
                }
                // The flag takes its value from the last style span found in the range. With no
                // spans it is off.
                StyleSpan[] styleSpans = noteInput.getText().getSpans(startSelection,endSelection, StyleSpan.class);
                boldBtnOn = false;
                for (StyleSpan styleSpan : styleSpans) {
                    boldBtnOn = styleSpan.getStyle() == Typeface.BOLD;
                }

                // With no selection nothing is styled and there is no vibration.
                if (endSelection == startSelection) {
                    return;
                }else {
                    // VibrationEffect needs API 26. Here it is a 50 ms pulse at amplitude 10 on
                    // the 1 to 255 scale. Older devices take the plain 50 ms vibrate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        Objects.requireNonNull(myVib).vibrate(VibrationEffect.createOneShot(50, 10));
                    else Objects.requireNonNull(myVib).vibrate(50);

                    Spannable str = noteInput.getText();
                    // Removal drops whole spans, not just the selected part. For example, with
                    // bold over 0 to 10 and a selection of 3 to 5, getSpans returns that span, the
                    // flag becomes true, and all of 0 to 10 loses bold.
                    if (!boldBtnOn){
                        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the range from
                        // taking the style.
                        str.setSpan(new StyleSpan(Typeface.BOLD), startSelection, endSelection, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        boldBtnOn = true;
                    }else{
                        StyleSpan[] ss1 = str.getSpans(startSelection, endSelection, StyleSpan.class);
                        for (StyleSpan s1 : ss1) {
                            if (s1.getStyle() == Typeface.BOLD) {
                                str.removeSpan(s1);
                                boldBtnOn = false;
                            }
                        }
                    }
                }

            }
        });

        // Mirrors the bold handler with ITALIC. The flag follows the last overlapping span, so if
        // a bold span comes after an italic one, the tap adds italic instead of removing it.
        italicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int startingSelection=noteInput.getSelectionStart();
                int endingSelection=noteInput.getSelectionEnd();

                if (startingSelection > endingSelection) {
                    startingSelection=noteInput.getSelectionEnd();
                    endingSelection=noteInput.getSelectionStart();
                }
                StyleSpan[] styleSpans = noteInput.getText().getSpans(startingSelection,endingSelection, StyleSpan.class);
                italicBtnOn = false;
                for (StyleSpan styleSpan : styleSpans) {
                    italicBtnOn = styleSpan.getStyle() == Typeface.ITALIC;
                }

                if(endingSelection == startingSelection) return;
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        Objects.requireNonNull(myVib).vibrate(VibrationEffect.createOneShot(50, 10));
                    else Objects.requireNonNull(myVib).vibrate(50);

                    Spannable sb1= noteInput.getText();
                    if (!italicBtnOn){
                        sb1.setSpan(new StyleSpan(Typeface.ITALIC),startingSelection,endingSelection,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        italicBtnOn = true;
                    }else{
                        StyleSpan[] ss1 = sb1.getSpans(startingSelection, endingSelection, StyleSpan.class);
                        for (StyleSpan s1 : ss1) {
                            if (s1.getStyle() == Typeface.ITALIC) {
                                sb1.removeSpan(s1);
                                italicBtnOn = false;
                            }
                        }
                    }
                }

            }
        });

        // Gravity applies to the whole field, not the selection. The button's background shows
        // whether centring is on.
        alignTxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alignTxtBtnOn) {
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

        // A new helper is made for each view because onDestroyView closes the previous one.
        db = new DBHandler(getContext());

        // Begun once here with fade animations. Every exit path hides this fragment through it.
        ft = Objects.requireNonNull(getFragmentManager()).beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

        // Every exit path that hides this fragment unlocks the drawer again.
        final DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);


        // The menu is inflated only for to-do notes, so for other priorities the popup has no
        // items.
        optionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), v);

                if(todo)
                    popup.getMenuInflater().inflate(R.menu.note_menu_options, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Add to reminder hides the note content, puts an AddReminderFragment into
                        // add_note_reminder, passes it today's date, the calendar fragment, the
                        // title, the plain body text and the image paths, then saves the note.
                        if(item.getItemId() == R.id.action_add_to_reminder)
                        {
                            getActivity().findViewById(R.id.add_note_content).setVisibility(View.GONE);

                            AddReminderFragment addReminderFragment = new AddReminderFragment();

                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.add_note_reminder, addReminderFragment);
                            Date time = Calendar.getInstance().getTime();
                            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy,hh:mm", Locale.ENGLISH);
                            String strDate = formatter.format(time);

                            // Splitting on the comma keeps only the dd/MM/yyyy part and drops the
                            // time.
                            addReminderFragment.setDateTime(strDate.split(",")[0], false);
                            addReminderFragment.setParent(calendarFragment);

                            addReminderFragment.setData(titleInput.getText().toString(), noteInput.getText().toString(), images);

                            transaction.setCustomAnimations(android.R.anim.slide_out_right, android.R.anim.slide_in_left);
                            transaction.show(addReminderFragment);

                            transaction.commit();

                            // Must be set before performClick so the done handler saves the note
                            // but leaves the reminder form on screen.
                            isReminderPressed = true;

                            // performClick runs the done handler right away, inside this menu
                            // callback.
                            doneBtn.performClick();
                        }
                        return true;

                    }
                });
                popup.show();
            }
        });

        // The root view must be focusable and focused to get key events. The same listener also
        // goes on both inputs, since focus is usually in one of them.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        View.OnKeyListener backKey = new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Acting only on ACTION_UP makes one press trigger once. Returning true consumes
                // back, and other keys return false so typing still works.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {

                    // Unsaved changes ask for confirmation first. Yes takes the same exit as the
                    // no-changes branch.
                    if(isDataEntered) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                        builder.setTitle("Discard Note?");
                        builder.setMessage("Are you sure you want to discard this note?");

                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Non-floating exit: show main_content, restore the primary dark
                                // status bar, hide this fragment, unlock the drawer and commit. A
                                // floating screen finishes its activity instead.
                                if(!isFloating) {
                                    getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                                    getActivity().getWindow().setStatusBarColor(ActivityCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                                    ft.hide(AddQuickNoteFragment.this);
                                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    ft.commit();
                                }else{
                                    getActivity().finish();
                                }
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }else {
                        if(!isFloating) {
                            getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                            getActivity().getWindow().setStatusBarColor(ActivityCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                            ft.hide(AddQuickNoteFragment.this);
                            // The buttons are disabled after this exit so a second tap cannot
                            // reach the already committed transaction.
                            backBtn.setEnabled(false);
                            doneBtn.setEnabled(false);
                            v.setEnabled(false);
                            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            ft.commit();
                        }else{
                            getActivity().finish();
                        }
                    }
                    return true;
                }
                return false;
            }
        };
        view.setOnKeyListener(backKey);
        titleInput.setOnKeyListener(backKey);
        noteInput.setOnKeyListener(backKey);

        // Same exit logic as the back key. It also hides the soft keyboard, whether or not the
        // discard dialog is shown.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isDataEntered){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                    builder.setTitle("Discard Note?");
                    builder.setMessage("Are you sure you want to discard this note?");

                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if(!isFloating) {
                                getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                                getActivity().getWindow().setStatusBarColor(ActivityCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                                ft.hide(AddQuickNoteFragment.this);
                                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                ft.commit();
                            }else{
                                getActivity().finish();
                            }
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }else{

                    if(!isFloating) {
                        getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                        getActivity().getWindow().setStatusBarColor(ActivityCompat.getColor(getActivity(), R.color.colorPrimaryDark));

                        ft.hide(AddQuickNoteFragment.this);
                        doneBtn.setEnabled(false);
                        v.setEnabled(false);
                        backBtn.setEnabled(false);
                        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        ft.commit();
                    }else{
                        getActivity().finish();
                    }
                }

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm!=null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        // Saves the note, then its audio and image paths, then leaves the screen or stays on it
        // for the reminder form.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm!=null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The int cast keeps the low 32 bits of the millisecond clock, so the id can be
                // negative and the same value recurs every 2^32 ms, about 49.7 days. The same id
                // links the note to its audio and image rows.
                int id = (int) System.currentTimeMillis();
                // Type 0 means text only and 1 means there are attachments. For example, one photo
                // and no audio gives 1.
                int type = images.isEmpty() && mFileName.isEmpty()? 0:1;

                // The body is stored as HTML from Html.toHtml so the bold and italic StyleSpans
                // survive saving.
                boolean success = db.insertNote(id,
                        titleInput.getText().toString(),
                        Html.toHtml(noteInput.getText()),
                        type,
                        Priority,
                        AddQuickNoteFragment.this.date.getText().toString(), state);

                // Each insert runs only while every earlier one succeeded. After the first failure
                // the loops keep counting but skip all inserts.
                if(success){
                    for(int i=0; i<mFileName.size(); i++) {
                        if(success) success = db.insertAudioNote(id, mFileName.get(i));
                    }
                    if(success){
                        for(imageIndex = 0; imageIndex < images.size(); imageIndex++) {
                            if(success) success = db.insertImage(id, 0,0,images.get(imageIndex));
                        }
                        // The failure toast is reached only when an image insert fails. If the
                        // note or an audio insert fails, the handler ends with no message.
                        if(success){
                            Toast.makeText(getContext(), "Note Added", Toast.LENGTH_LONG).show();

                            // When not floating, noteFragment must have been set through setParent
                            // with a QuickNote. A null or other fragment fails on this cast or
                            // call. When floating, the hosting activity is finished instead, unless the
                            // reminder form is shown.
                            if(!isFloating) {
                                ((QuickNote)noteFragment).updateList(String.valueOf(id), titleInput.getText().toString(),
                                        noteInput.getText().toString(),
                                        Priority, AddQuickNoteFragment.this.date.getText().toString(), state, type);

                                // When the reminder form was opened, the screen stays as it is so
                                // that form remains visible.
                                if(!isReminderPressed) {
                                    getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                                    getActivity().getWindow().setStatusBarColor(ActivityCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    ft.hide(AddQuickNoteFragment.this);
                                    doneBtn.setEnabled(false);
                                    backBtn.setEnabled(false);
                                    v.setEnabled(false);
                                    ft.commit();
                                    if(touchSoundEnabled)
                                        if(doneSound != null) doneSound.start();
                                }
                            }else if(!isReminderPressed) {
                                getActivity().finish();
                            }
                        }else{
                            Toast.makeText(getContext(), "Note Not Added", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        // Any change to the body marks the note as changed, including text set by speech
        // recognition.
        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                isDataEntered = true;
            }
        });

        // Toggles completion between 0 and 1 and strikes through the whole body with a paint flag.
        // The strike is not a span, so it is not part of the saved HTML; only state is saved.
        todoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (state == 0) {
                    state = 1;
                    //done
                    todoBtn.setImageResource(R.drawable.ic_todo_button_checked);
                    noteInput.setPaintFlags(noteInput.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    state = 0;
                    //undone
                    todoBtn.setImageResource(R.drawable.ic_todo_button_unchecked);
                    noteInput.setPaintFlags(noteInput.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                }
                isDataEntered = true;
            }
        });

    }

    /**
     * Turns a request code into a permission request. For the microphone and both write codes it
     * first shows an explanation dialog when the platform says the user was asked before. Gallery
     * and camera ask directly. Calling the Fragment overload sends the result to this fragment's
     * onRequestPermissionsResult.
     */
    private void requestPermissions(int requestCode){

        if(requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()), Manifest.permission.RECORD_AUDIO)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Microphone Permission Needed")
                        .setMessage("Permission is Required to Record Audio Notes")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
            }
        }

        if(requestCode == REQUEST_WRITE_STORAGE_PERMISSION) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Write Storage Permission")
                        .setMessage("Permission is required to save audio notes in your storage.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_PERMISSION);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_PERMISSION);
        }

        if(requestCode == REQUEST_WRITE_STORAGE_PERMISSION_CAMERA) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Write Storage Permission")
                        .setMessage("Permission is required to save pictures in your storage.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_PERMISSION_CAMERA);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_PERMISSION_CAMERA);
        }

        if(requestCode == GALLERY) {

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY);
        }
        if(requestCode == CAMERA) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
        }
    }

    /**
     * Continues each chain once a grant arrives: microphone then write check then record, write
     * then record, camera-write then photo, gallery then picker, camera then write check then
     * photo. An empty grantResults, as from an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();


                if(ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    onRecord(true);

                    if (mRecorder != null) linearLayout.setVisibility(View.VISIBLE);
                }else{
                    requestPermissions(REQUEST_WRITE_STORAGE_PERMISSION);
                }
            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }

        }

        if (requestCode == REQUEST_WRITE_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                // Recording starts right after the write grant. It assumes the microphone was
                // granted earlier, since this code is requested only after that check.
                onRecord(true); if (mRecorder != null) linearLayout.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == REQUEST_WRITE_STORAGE_PERMISSION_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhotoFromCamera();
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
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


                if(ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    takePhotoFromCamera();
                }else
                    requestPermissions(REQUEST_WRITE_STORAGE_PERMISSION_CAMERA);
            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }

    }


    //choose photo from gallery
    public void choosePhotoFromGallery(){
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, GALLERY);
    }

    /**
     * Creates an empty MediaStore entry first and passes its uri as EXTRA_OUTPUT, so the camera
     * writes the full-size photo there. The returned intent then carries no image, and
     * onActivityResult reads the photo from imageUri.
     */
    private void takePhotoFromCamera() {

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");
        imageUri = Objects.requireNonNull(getActivity()).getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, CAMERA);
    }


    /**
     * Handles results from speech recognition, the gallery picker and the camera. Any cancelled
     * result returns before any branch runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        if(requestCode == SPEECH_RECOGNITION_CODE){

            if(resultCode == Activity.RESULT_OK && data!=null){
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                // The first recognizer result replaces the whole body, not just the selection.
                noteInput.setText(result.get(0)); isDataEntered = true;
            }
        }



        if (requestCode == GALLERY) {
            if (data != null) {
                Uri contentURI = data.getData();
                Toast.makeText(getContext(), "Image Selected", Toast.LENGTH_SHORT).show();

                // The DATA column gives the picked image's file path, which is what the images
                // list and database keep.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                if (contentURI != null) {
                    Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(contentURI, filePathColumn, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        // Only the first row is read, since a picked uri names one image.
                        cursor.moveToFirst();
                        images.add(cursor.getString(columnIndex));//Adding to list to write it into db

                        imageAdapterItemList.add(new NoteImageItem(cursor.getString(columnIndex)));
                        noteImageAdapter.notifyDataSetChanged();

                        isDataEntered = true;

                        cursor.close();
                    }
                }
                // Puts the cursor at the end of the body after an image is added.
                noteInput.setSelection(noteInput.getText().length());

            }

        }else if (requestCode == CAMERA) {

            Bitmap thumbnail;

            try {
                // Reads the full photo the camera wrote to imageUri. Any failure here or in saving
                // is printed and nothing is added.
                thumbnail = MediaStore.Images.Media.getBitmap(Objects.requireNonNull(getActivity()).getContentResolver(), imageUri);

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // Scales to the display's exact width and height without keeping the aspect ratio.
                // For example, a 4000×3000 photo on a 1080×2340 display becomes 1080×2340.
                thumbnail = Bitmap.createScaledBitmap(thumbnail, displayMetrics.widthPixels , displayMetrics.heightPixels, true);

                createDirectory(thumbnail);
            } catch (Exception e) {
                e.printStackTrace(); }

        }
    }

    /**
     * Only stores the floating flag. It must be called before any exit or save runs, since they
     * branch on it.
     */
    public void setDateTime(boolean isFloating){

        this.isFloating = isFloating;
    }

    /**
     * The calendar fragment is passed on to the reminder form. The note fragment must be a
     * QuickNote when the screen is not floating.
     */
    public void setParent(Fragment calendarFragment, Fragment note){
        this.calendarFragment = calendarFragment;
        this.noteFragment = note;
    }

    /**
     * Compresses to JPEG at quality 100 in memory, then makes sure the images folder exists. If
     * mkdirs fails, nothing is saved and no message appears.
     */
    public void createDirectory(Bitmap imageToSave){

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        imageToSave.compress(Bitmap.CompressFormat.JPEG, 100 , bytes);

        File directory = new File(Environment.getExternalStorageDirectory() + ImageDirectory);

        if(!directory.exists()) {
            if(directory.mkdirs()) saveImage(directory, bytes);
        }else{
            saveImage(directory, bytes);
        }
    }

    /**
     * Names the file by the current millisecond. If that name already exists, createNewFile
     * returns false and the image is skipped. On success the file is written, a media scan is
     * requested, and the path goes to the strip and to images.
     */
    public void saveImage(File directory, ByteArrayOutputStream bytes){

        try{
            File f = new File(directory, Calendar.getInstance().getTimeInMillis() + ".jpg");
            if(f.createNewFile()) {
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());
                MediaScannerConnection.scanFile(getContext(), new String[]{f.getPath()}, new String[]{"image/jpeg"}, null);
                fo.close();
                Log.d("TAG", "File Saved::--->" + f.getAbsolutePath());

                imageAdapterItemList.add(new NoteImageItem(f.getAbsolutePath()));
                noteImageAdapter.notifyDataSetChanged();

                images.add(f.getAbsolutePath());//adds the location of pics to list to insert them into db

                isDataEntered = true;
                Toast.makeText(getContext(), "Image Saved!", Toast.LENGTH_SHORT).show();
            }
        }catch (IOException e1){
            e1.printStackTrace();
        }
    }

    /**
     * Dispatches to start or stop so the button handlers and permission callbacks share one entry
     * point.
     */
    public void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * MediaRecorder must be configured in this order: source, format, output file, encoder, then
     * prepare and start. The encoder must follow the output format. The new path is appended
     * before setOutputFile so the last list entry is always the active file.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.reset();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mFileName.add(getFilename());
        mRecorder.setOutputFile(mFileName.get(mFileName.size() - 1));
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Nothing is recorded: the recorder and its path are dropped and no timer starts, so
            // the callers leave the record panel hidden.
            Log.e(LOG_TAG, e.toString());
            mRecorder.release();
            mRecorder = null;
            mFileName.remove(mFileName.size() - 1);
            Toast.makeText(getContext(), "Recording failed", Toast.LENGTH_SHORT).show();
            return;
        }

        // Ticks every second after a 250 ms delay. For example, at 00:59 the next tick sets the
        // minutes to 1 and the seconds to 0, showing "01:00".
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (sCounter < 59) {
                           ++sCounter;
                        } else {
                            ++mCounter;
                            sCounter = 0;
                        }
                        recordTime.setText(String.format(Locale.ENGLISH,"%02d:%02d", mCounter, sCounter));
                    }
                });
            }
        };
        // The single shared timer runs each new task until stopRecording cancels it.
        timer.schedule(mTimerTask, 250, 1000);
    }

    /**
     * Cancels the clock and resets both counters, then stops and frees the recorder.
     * MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for example
     * when it is stopped right after starting.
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
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        totalAudios++;
        audioId++;
    }

    /**
     * Releasing here ends any running recording when the screen leaves view. A later stopRecording
     * then finds mRecorder null and only resets the clock.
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
    @Override
    public void onDestroy() {
        // Cancelling the Timer drops any pending tick and ends its background thread.
        super.onDestroy();
        timer.cancel();
    }

    /**
     * Builds a unique audio path under external storage in VonScheduler/Audios, named by the
     * current millisecond with an .m4a extension to match the MPEG_4 and AAC settings. The folder
     * is created on first use.
     */
    private String getFilename(){
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath,"/VonScheduler/Audios");

        if(!file.exists())
            if(file.mkdirs()) Log.e(LOG_TAG, "Done");

        return (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".m4a");
    }

    /**
     * Called with a list position when an attachment is removed. "AudioAdapter" removes from
     * mFileName and any other type from images, so the path is not saved. The position must index
     * the matching static list; for example, 1 removes the second recorded file.
     */
    public void onClickCalled(int position, String type) {

        if (type.equals("AudioAdapter")) mFileName.remove(position);
        else images.remove(position);
    }

    /**
     * Forwards the uri to the host only while it is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host must implement the listener. Otherwise attaching fails at once with a
     * RuntimeException naming the context.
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
        // Dropping the host reference on detach keeps the callback from reaching a departed
        // activity.
        mListener = null;
    }

    /**
     * A new DBHandler and done sound are made in each onViewCreated, so they go with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        this.db.close();
        if (doneSound != null) doneSound.release();
    }

    /**
     * Callback the host activity implements to receive uris from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
