/*
 * Collects a new event's dates, times, title, note, alarm offset, repeat interval, place, photos,
 * invitees and target calendar. It saves the event either to the app's own database, with an
 * AlarmManager broadcast, or to a system calendar through CalendarContract. onViewCreated wires
 * every control, and the Done handler reads the text fields back and branches on the chosen
 * calendar. Permission grants and picker, gallery and camera results return through
 * onRequestPermissionsResult and onActivityResult, which resume the step that asked. setDateTime
 * must run before the view exists, and closing either hides this fragment through one stored
 * transaction or finishes the host activity.
 */
package tech.lordanex.vonschedulernotes;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.format.DateUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the add-event form. The host context must implement OnFragmentInteractionListener, or
 * onAttach throws. parent, when set, must be a CalendarFragment, because both save paths cast it
 * to report the new event.
 */
public class AddEventFragment extends Fragment {
    /**
     * Activity request code for the place picker. It differs from GALLERY and CAMERA, which serve
     * as both permission and activity request codes, so onActivityResult can tell the three
     * results apart.
     */
    private int PLACE_PICKER_REQUEST=4;

    /**
     * Picked place as "latitude,longitude", or empty for no location. The clear button, the map
     * preview and both save paths compare it against the empty string.
     */
    String latAndLng="";
    /**
     * Name of the selected calendar. "Local" sends Done to the app database; any other value sends
     * it to the system calendar identified by calendarId.
     */
    String calendar="Local";
    /**
     * System calendar _id chosen in showCalendars. It is only read when calendar is not "Local".
     */
    long calendarId;
    /**
     * Alarm offset before the event start, in milliseconds; 0 means no alarm. For example, "2
     * Hours Before" gives 2*60*60*1000 = 7200000.
     */
    long alarmTime=0;

    /**
     * Appended to the external storage root to form the folder that camera photos are written to.
     */
    private static final String ImageDirectory = "/VonScheduler/Images";
    /**
     * Each value is used twice: as the permission request code and as the startActivityForResult
     * code for the same image source.
     */
    private static final int GALLERY = 1, CAMERA = 2;
    private static final int LOCATION_PERMISSION_CODE = 3;
    private static final int WRITE_STORAGE_PERMISSION = 44;
    private static final int READ_CALENDAR_PERMISSION_CODE = 52;
    private static final int CALENDAR_WRITE_PERMISSION_CODE = 5;

    /**
     * Rows shown in the horizontal image strip. Index 0 is a NoteImageItem with a null path added
     * in onViewCreated, so row p holds the photo at images index p-1.
     */
    ArrayList<NoteImageItem> imageAdapterItemList = new ArrayList<>();
    NoteImageAdapter imageAdapter;

    private PlacePicker.IntentBuilder builder;
    /**
     * File paths of the attached photos, in the order added. Only the local save path stores them,
     * as one insertImage row each.
     */
    ArrayList<String> images=new ArrayList<>();
    /**
     * Invitees chosen in AddInvitesFragment. The list is replaced through setInvites and written
     * as attendee rows only for system calendar events.
     */
    ArrayList<SelectedInvitesData> invites=new ArrayList<>();

    /**
     * True when the form runs on its own in an activity. Closing then finishes that activity
     * instead of hiding this fragment and showing main_content.
     */
    boolean isFloating=false;
    /**
     * Expected as dd/MM/yyyy, and set through setDateTime before the view is created. The pickers
     * and Done both parse it by splitting on '/'. Null (the quick-access notification sends no
     * date) means today.
     */
    String date;
    /**
     * Fragment told about a saved event through updateList. It is cast to CalendarFragment
     * whenever it is non-null.
     */
    Fragment parent;

    /**
     * The date and time fields hold "dd/MM/yyyy" and "HH:mm" strings. Done and the calendar
     * permission result parse them back with split and Integer.parseInt, so any other text format
     * throws there.
     */
    TextInputEditText rSDate,rSTime,rEDate,rETime,title,note;
    ImageView mapView;
    ImageButton doneBtn,cancelAlarm;
    ImageButton backBtn;
    RecyclerView imageView;
    TextInputLayout layout_Stime, layout_SDate, layout_Etime, layout_EDate;
    TextView imageViewHeader,mapText,invitesBtn,eventCalendar,alarmBtn;
    Button clearLocation;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    boolean touchSoundEnabled;
    SharedPreferences preferences;
    MediaPlayer doneSound;

    private OnFragmentInteractionListener mListener;

    /**
     * Set by any edit. When it is true, leaving through the back button or the back key asks for
     * confirmation first.
     */
    boolean isDataEntered=false;
    //Database handler used to save the event
    DBHandler db;
    /**
     * One transaction, begun in onViewCreated and shared by every close path. A
     * FragmentTransaction may be committed only once, so only the first hide-and-commit on it can
     * succeed.
     */
    FragmentTransaction ft;
    Switch allDaySwitch;
    /**
     * Repeat interval in milliseconds, passed to setInexactRepeating; 0 when the event does not
     * repeat.
     */
    long RepeatTime;
    /**
     * Repeat label stored with a local event. It stays null until the spinner reports a selection.
     */
    String Repeat;


    public AddEventFragment() {
        // Required empty public constructor
    }
    /**
     * Puts the two strings into the argument bundle under ARG_PARAM1 and ARG_PARAM2.
     */
    public static AddEventFragment newInstance(String param1, String param2) {
        AddEventFragment fragment = new AddEventFragment();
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

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_add_event, container, false);
    }


    /**
     * Runs each time the view is created. It opens the database handle, loads the click sound,
     * fills in default dates and times, and attaches every listener. Controls are found through
     * the activity rather than this view, so their ids must be unique across the activity's whole
     * view hierarchy.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Closed again in onDestroyView, so a recreated view gets a fresh handle.
        db=new DBHandler(getActivity());
        //Getting Shared Preferences and getting value of TouchSound
        preferences=Objects.requireNonNull(getActivity()).getSharedPreferences("settings",Context.MODE_PRIVATE);
        // A missing key counts as sound enabled.
        touchSoundEnabled=preferences.getBoolean("TouchSound",true);

        // This can be null if the sound cannot be loaded, which is why the save paths check it
        // before calling start().
        doneSound=MediaPlayer.create(getActivity(), R.raw.click);

        rSDate=getActivity().findViewById(R.id.startDateAddE);
        rSTime=getActivity().findViewById(R.id.startTimeAddE);
        rEDate=getActivity().findViewById(R.id.endDateAddE);
        rETime=getActivity().findViewById(R.id.endTimeAddE);
        title = getActivity().findViewById(R.id.TitleAddE);
        note = getActivity().findViewById(R.id.NoteAddE);
        doneBtn = getActivity().findViewById(R.id.add_event_fragment_done);
        imageView=getActivity().findViewById(R.id.imageViewAddE);
        imageViewHeader = getActivity().findViewById(R.id.imageView_header);
        mapView = getActivity().findViewById(R.id.mapViewAddE);
        mapText=getActivity().findViewById(R.id.mapViewTextAddE);
        layout_Stime=getActivity().findViewById(R.id.startTimeInputAddE);
        layout_SDate=getActivity().findViewById(R.id.startDateInputAddE);
        layout_Etime=getActivity().findViewById(R.id.endTimeInputAddE);
        layout_EDate=getActivity().findViewById(R.id.endDateInputAddE);

        allDaySwitch = getActivity().findViewById(R.id.all_day_event);
        alarmBtn=getActivity().findViewById(R.id.event_alarm);
        eventCalendar=getActivity().findViewById(R.id.event_calendar);
        cancelAlarm=getActivity().findViewById(R.id.cancel_alarm);
        invitesBtn=getActivity().findViewById(R.id.add_invites_AddE);
        clearLocation=getActivity().findViewById(R.id.clear_location);
        doneBtn=getActivity().findViewById(R.id.add_event_fragment_done);
        backBtn=getActivity().findViewById(R.id.add_event_fargment_back);

        // Reset so a reused fragment starts clean. The default texts below are set before any text
        // watcher is attached, so they do not count as edits.
        isDataEntered=false;

        // A null date falls back to today, in the same dd/MM/yyyy form that the parsers expect.
        if (date == null)
            date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        rSDate.setText(date);
        rEDate.setText(date);
        //Getting Current Time and setting it to the Text View
        Date now= Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        String s=format.format(now);
        rSTime.setText(s);

        // Only the HH:mm part is shown.
        now.setTime(now.getTime()+DateUtils.HOUR_IN_MILLIS);//adding One hour in time
        String e=format.format(now);
        rETime.setText(e);
        eventCalendar.setText(calendar);

        // Null key listeners stop typing into the date and time fields. Their text then comes only
        // from the defaults and the pickers, so it keeps the format that the parsers need.
        rSDate.setKeyListener(null);
        rSTime.setKeyListener(null);
        rEDate.setKeyListener(null);
        rETime.setKeyListener(null);
        // The form content may have been hidden by the invites screen, so it is made visible
        // again.
        getActivity().findViewById(R.id.addEventContent).setVisibility(View.VISIBLE);

        // Loads a static map preview for a fixed default center until a place is picked.
        // clearLocation restores this same image.
        Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=33.566836,73.148979&zoom=15&size=344x100&key=YOUR_API_KEY").
                transform(new CircleTransform(25,0)).fit().into(mapView);

        // Both the input layout and the field itself open the picker, seeded with the field's
        // current dd/MM/yyyy text. split with a negative limit keeps any trailing empty parts.
        layout_SDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] date1 = Objects.requireNonNull(rSDate.getText()).toString().split("/", -2);
                datePicker(date1,rSDate);
            }
        });
        layout_EDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] date1 = Objects.requireNonNull(rEDate.getText()).toString().split("/", -2);
                datePicker(date1,rEDate);

            }
        });
        rSDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] date1 = Objects.requireNonNull(rSDate.getText()).toString().split("/", -2);
                datePicker(date1,rSDate);
            }
        });
        rEDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] date1 = Objects.requireNonNull(rEDate.getText()).toString().split("/", -2);
                datePicker(date1,rEDate);
            }
        });
        // Time fields open a 24-hour picker that starts at the current clock time, not at the
        // field's current value.
        layout_Stime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker(rSTime);
            }
        });
        layout_Etime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker(rETime);
            }
        });
        rSTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker(rSTime);
            }
        });
        rETime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker(rETime);
            }
        });
        // Both states reset start to now and end to now plus one hour; checking only hides the
        // time fields. Done still parses that hidden text, so a local row keeps these times
        // alongside the all-day flag 1.
        allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    Date now= Calendar.getInstance().getTime();
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                    String s=format.format(now);
                    rSTime.setText(s);

                    now.setTime(now.getTime()+DateUtils.HOUR_IN_MILLIS);//adding One hour in time
                    String e=format.format(now);
                    rETime.setText(e);

                    rSTime.setVisibility(View.GONE);
                    rETime.setVisibility(View.GONE);

                    isDataEntered=true;
                }else{
                    Date now= Calendar.getInstance().getTime();
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                    String s=format.format(now);
                    rSTime.setText(s);

                    now.setTime(now.getTime()+DateUtils.HOUR_IN_MILLIS);//adding One hour in time
                    String e=format.format(now);
                    rETime.setText(e);

                    rSTime.setVisibility(View.VISIBLE);
                    rETime.setVisibility(View.VISIBLE);

                    isDataEntered=true;

                }
            }
        });

        // One-element arrays let the anonymous listeners below update values, since captured
        // locals must be effectively final.
        final int[] selectedId = new int[1];
        final String[] radioBtn = new String[1];

        alarmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog=new Dialog(getActivity());
                dialog.setContentView(R.layout.alarm_dialogue);
                final RadioGroup group=dialog.findViewById(R.id.alarm_selection);
                final EditText alarmValue=dialog.findViewById(R.id.alarm_value);
                // Each time the dialog opens, the unit falls back to minutes until a radio button
                // is checked.
                radioBtn[0] ="Minutes Before";

                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        selectedId[0] =group.getCheckedRadioButtonId();
                        RadioButton radioButton=dialog.findViewById(selectedId[0]);
                        radioBtn[0] =radioButton.getText().toString();
                        int value=0;
                        // An empty field has no value to cap.
                        if(alarmValue.length()>0)
                            value=Integer.parseInt(String.valueOf(alarmValue.getText()));
                        // Capping at 4 weeks limits the offset to 4*7*24*60*60*1000 = 2419200000
                        // ms. That exceeds the int range, which is why alarmTime is a long and the
                        // week product uses 1000L.
                        if(radioBtn[0].contains("Week") && value>4){
                            alarmValue.setText("4");
                        }
                    }
                });
                Button alarmDone=dialog.findViewById(R.id.alarm_done);
                alarmDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int timeBefore=0;
                        // Done waits until a number is typed.
                        if(alarmValue.length()==0)
                            return;
                        timeBefore=Integer.parseInt(String.valueOf(alarmValue.getText()));
                        alarmBtn.setText(String.format("%s %s", timeBefore, radioBtn[0]));
                        // Matches by substring of the radio label, so labels must contain Minute,
                        // Hour, Day or Week; if none matches, alarmTime keeps its earlier value.
                        // Example: 15 with "Minutes Before" shows "15 Minutes Before" and sets
                        // 15*60*1000 = 900000 ms.
                        if(radioBtn[0].contains("Minute")){
                            alarmTime=timeBefore*60*1000;
                        }else if(radioBtn[0].contains("Hour")){
                            alarmTime=timeBefore*60*60*1000L;
                        }else if(radioBtn[0].contains("Day")){
                            alarmTime=timeBefore*60*60*24*1000L;
                        }else if(radioBtn[0].contains("Week")){
                            alarmTime=timeBefore*60*60*24*7*1000L;
                        }
                        cancelAlarm.setVisibility(View.VISIBLE);
                        isDataEntered=true;
                        dialog.dismiss();
                    }
                });
                dialog.setCancelable(true);
                dialog.create();
                dialog.show();
            }
        });
        cancelAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done schedules an alarm only while alarmBtn has text. Clearing both the text and
                // alarmTime removes the alarm from the local save and the reminder from a system
                // calendar save.
                alarmTime=0;
                alarmBtn.setText("");
                v.setVisibility(View.GONE);
            }
        });
        invitesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the form while AddInvitesFragment fills invitesContainer. The new fragment
                // receives the current invite list and this fragment as its parent.
                getActivity().findViewById(R.id.addEventContent).setVisibility(View.GONE);
                AddInvitesFragment fragment = new AddInvitesFragment();
                FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.invitesContainer,fragment);
                ft.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
                fragment.setInvites(invites);
                fragment.setParent(AddEventFragment.this);
                ft.show(fragment);
                ft.commit();
            }
        });
        eventCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listing calendars needs READ_CALENDAR. If it is missing, the permission result
                // opens showCalendars once it is granted.
                if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)==PackageManager.PERMISSION_GRANTED){
                    showCalendars();
                }else{
                    requestPermissions(READ_CALENDAR_PERMISSION_CODE);
                }
            }
        });
        final Spinner spinner=getActivity().findViewById(R.id.repeat_event);
        final ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(getActivity(), R.array.Repeat_Event, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Labels must match the Repeat_Event array strings exactly. A label that matches no case
        // leaves Repeat and RepeatTime unchanged.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String s=spinner.getItemAtPosition(position).toString();
                switch (s){
                    case "Never":
                        Repeat="Never";
                        RepeatTime=0;
                        break;
                    case "Every Day":
                        Repeat="Every Day";
                        RepeatTime=DateUtils.DAY_IN_MILLIS;
                        break;
                    case "Every Week":
                        Repeat="Every Week";
                        RepeatTime=DateUtils.WEEK_IN_MILLIS;
                        break;
                    case "Every Month":
                        // Thirty days.
                        RepeatTime=DateUtils.DAY_IN_MILLIS*30;
                        Repeat="Every Month";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The null placeholder item is added before any photo, so adapter positions run one ahead
        // of indexes in images. onClickCalled expects positions counted this way.
        imageView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        imageAdapter = new NoteImageAdapter(imageAdapterItemList, getActivity(),
                this,R.id.addEventContent,R.id.invitesContainer);
        imageView.setAdapter(imageAdapter);
        imageAdapterItemList.add(new NoteImageItem(null));
        imageAdapter.notifyDataSetChanged();
        imageView.setVisibility(View.VISIBLE);

        // Kept in a field so the location permission result can start the picker again.
        builder = new PlacePicker.IntentBuilder();

        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without fine location the picker is not started. The permission result starts it
                // once access is granted, and any Play services failure is only logged.
                if(ActivityCompat.checkSelfPermission(getActivity(),ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                    try {
                        startActivityForResult(builder.build(getActivity()), PLACE_PICKER_REQUEST);
                    } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }
                }else{
                    requestPermissions(LOCATION_PERMISSION_CODE);
                }
            }
        });

        // Hidden until a place is picked in onActivityResult.
        clearLocation.setVisibility(View.GONE);
        clearLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying latAndLng is what makes both save paths store no location.
                latAndLng="";
                mapText.setText(R.string.tap_to_add_location);
                clearLocation.setVisibility(View.GONE);
                Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=33.566836,73.148979&zoom=15&size=344x100&key=YOUR_API_KEY").
                        transform(new CircleTransform(25,0)).fit().into(mapView);
            }
        });
        // Begun once here with fade animations. Every close path below hides this fragment on this
        // same transaction.
        ft = Objects.requireNonNull(getFragmentManager()).beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);

        // Looked up once. The drawer is unlocked again whenever the non-floating form closes or
        // saves.
        final DrawerLayout drawer=getActivity().findViewById(R.id.drawer_layout);

        // Changes to the title, note and invites text each mark the form as edited.
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isDataEntered=true;
            }
        });
        note.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isDataEntered=true;
            }
        });
        invitesBtn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isDataEntered=true;

            }
        });

        // Asks for confirmation only when isDataEntered is set; otherwise the form closes at once.
        // The keyboard is hidden in both cases, even while the dialog is still showing.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDataEntered) {
                    AlertDialog.Builder builderNW = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                    builderNW.setTitle("Discard Event?");
                    builderNW.setMessage("Are you sure you want to discard this event?");
                    builderNW.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // A floating form has nothing behind it to show, so finishing the host
                            // activity is its way out.
                            if (!isFloating) {
                                getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                ft.hide(AddEventFragment.this);
                                ft.commit();
                            } else {
                                getActivity().finish();
                            }
                        }
                    });
                    builderNW.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builderNW.create().show();
                } else {
                    if (!isFloating) {
                        getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        ft.hide(AddEventFragment.this);
                        // Disabling back and Done here stops a second tap from calling ft.commit()
                        // again on the transaction that is about to be committed.
                        backBtn.setEnabled(false);
                        doneBtn.setEnabled(false);
                        v.setEnabled(false);
                        ft.commit();
                    } else {
                        getActivity().finish();
                    }
                }
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });

        // The root view must be focusable and focused to receive the back key through its
        // OnKeyListener.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        // Follows the same flow as backBtn but does not hide the keyboard. It acts only on
        // ACTION_UP and returns true there, so the release is consumed; the key press and every
        // other key return false and pass on.
        View.OnKeyListener backKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (isDataEntered) {
                            AlertDialog.Builder builderNW = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                            builderNW.setTitle("Discard Event?");
                            builderNW.setMessage("Are you sure you want to discard this event?");
                            builderNW.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (!isFloating) {
                                        getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                                        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                        ft.hide(AddEventFragment.this);
                                        ft.commit();
                                    } else {
                                        getActivity().finish();
                                    }
                                }
                            });
                            builderNW.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builderNW.create().show();
                        } else {
                            if (!isFloating) {
                                getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                ft.hide(AddEventFragment.this);
                                backBtn.setEnabled(false);
                                doneBtn.setEnabled(false);
                                v.setEnabled(false);
                                ft.commit();
                            } else {
                                getActivity().finish();
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        };
        // Attached to the root view and both text fields, because key events go to whichever view
        // has focus.
        view.setOnKeyListener(backKey);
        title.setOnKeyListener(backKey);
        note.setOnKeyListener(backKey);
        // Reads the four fields back into start and end Calendars, then saves according to
        // calendar. The "Local" branch writes the database, the image rows and the alarm; any
        // other value goes to insertGoogleCalendarEvent.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Obtained up front, but used only when the local save succeeds and an alarm is
                // set.
                AlarmManager manager=(AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
                Calendar startCalendar = Calendar.getInstance();

                String[] Stime = Objects.requireNonNull(rSTime.getText()).toString().split(":");
                String[] date = Objects.requireNonNull(rSDate.getText()).toString().split("/", -2);
                // The date parts are day, month and year, and Calendar months start at 0, hence
                // the minus one. Time "09:45" sets hour 9, minute 45 and second 0. Milliseconds
                // keep whatever value getInstance read.
                startCalendar.set(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1,
                        Integer.parseInt(date[0]), Integer.parseInt(Stime[0])
                        , Integer.parseInt(Stime[1]), 0);

                // The end Calendar is built the same way but is only used on the system calendar
                // path.
                Calendar endCalendar=Calendar.getInstance();
                String[] Etime = Objects.requireNonNull(rETime.getText()).toString().split(":");
                String[] date1 = Objects.requireNonNull(rEDate.getText()).toString().split("/", -2);
                endCalendar.set(Integer.parseInt(date1[2]), Integer.parseInt(date1[1]) - 1,
                        Integer.parseInt(date1[0]), Integer.parseInt(Etime[0])
                        , Integer.parseInt(Etime[1]), 0);

                // The low 32 bits of the current time serve as the local event id, the event id of
                // the image rows, the PendingIntent request code and the id reported to parent.
                int ID = (int) System.currentTimeMillis();
                String latAndLng1="";
                // Local rows store location as "latitude,longitude:name,address", or an empty
                // string when no place was picked.
                if(latAndLng.equals("")){
                    latAndLng1="";
                }else {
                    latAndLng1=latAndLng+":"+mapText.getText().toString();
                }

                if (calendar.equals("Local")) {
                    boolean isDone = false;
                    // The two calls differ only in the all-day flag: 1 when the switch is on and 0
                    // otherwise.
                    if (allDaySwitch.isChecked()) {

                        isDone = db.insertEvent(ID, rSDate.getText().toString(),
                                rEDate.getText().toString(), rSTime.getText().toString(),
                                rETime.getText().toString(), Objects.requireNonNull(title.getText()).toString(),
                                Objects.requireNonNull(note.getText()).toString(), latAndLng1,
                                1, Repeat, String.valueOf(alarmTime));
                    } else {
                        isDone = db.insertEvent(ID, rSDate.getText().toString(),
                                rEDate.getText().toString(), rSTime.getText().toString(),
                                rETime.getText().toString(), Objects.requireNonNull(title.getText()).toString(),
                                Objects.requireNonNull(note.getText()).toString(), latAndLng1,
                                0, Repeat, String.valueOf(alarmTime));
                    }

                    // If insertEvent fails, nothing else runs and the form stays open without a
                    // message.
                    if (isDone) {
                        // After the first failed image insert, the remaining images are skipped
                        // and isDone stays false.
                        for (int i = 0; i < images.size(); i++) {
                            if (isDone) {
                                isDone = db.insertImage(0, 0, ID, images.get(i));
                            }
                        }

                        if(isDone){
                            // NotificationReceiver gets the note and title as extras when the
                            // alarm fires.
                            Intent intent=new Intent(getActivity(), NotificationReceiver.class);
                            intent.putExtra("Note",note.getText().toString());
                            intent.putExtra("Title",title.getText().toString());

                            // Using ID as the request code keeps each event's PendingIntent
                            // separate. FLAG_UPDATE_CURRENT replaces the extras if one with the
                            // same code already exists.
                            PendingIntent sender=PendingIntent.getBroadcast(getContext(),ID,intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // The alarm fires alarmTime before the start. Example: a start at
                            // 10:30 with "15 Minutes Before" triggers at 10:15; with a repeat set,
                            // it recurs inexactly every RepeatTime from then.
                            if(!alarmBtn.getText().equals("")){
                                if(RepeatTime!=0)
                                    manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startCalendar.getTimeInMillis()-alarmTime,RepeatTime,sender);
                                else
                                    manager.set(AlarmManager.RTC_WAKEUP, startCalendar.getTimeInMillis()-alarmTime,sender);
                            }
                            Toast.makeText(getActivity(),"Reminder Added For "+startCalendar.getTime(),Toast.LENGTH_LONG).show();
                            // A non-floating form shows the main content, reports the row to
                            // parent as "Local", unlocks the drawer, hides and commits, then plays
                            // the click sound if enabled.
                            if (!isFloating) {
                                getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                                if (parent != null)
                                    ((CalendarFragment) parent).updateList(String.valueOf(ID), rSDate.getText().toString()
                                            , rEDate.getText().toString(), rSTime.getText().toString(), rETime.getText().toString(), title.getText().toString()
                                            , note.getText().toString(),latAndLng1,"Event","Local");
                                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                ft.hide(AddEventFragment.this);
                                backBtn.setEnabled(false);
                                v.setEnabled(false);
                                doneBtn.setEnabled(false);
                                ft.commit();
                                if (touchSoundEnabled) {
                                    if (doneSound != null) {
                                        doneSound.start();
                                    }
                                }
                            }else
                                getActivity().finish();

                        }else{
                            Toast.makeText(getActivity(),"Reminder Not Added",Toast.LENGTH_LONG).show();
                        }
                    }
                }else {
                    // Checking the calendar permission and closing the form both happen inside
                    // insertGoogleCalendarEvent. Only the drawer is unlocked here, even when the
                    // write permission still has to be requested.
                    insertGoogleCalendarEvent(startCalendar,endCalendar);
                    if (drawer != null)
                        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        });
    }
    /**
     * Lists "Local" first, then one entry per account name from the system calendars provider.
     * calendarsId lines up with calendars without the leading "Local", so list item p maps to id
     * p-1.
     */
    private void showCalendars(){
        final Dialog dialog=new Dialog(Objects.requireNonNull(getActivity()));
        dialog.setContentView(R.layout.choose_calendar_list);
        final ListView calendarList=dialog.findViewById(R.id.choose_calendar_list);
        final List<String> calendars=new ArrayList<>();
        final List<Long> calendarsId=new ArrayList<>();
        final ArrayAdapter<String> adapter=new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1,calendars);
        calendarList.setAdapter(adapter);
        calendars.add("Local");

        String projection[]={"_id","account_name","calendar_displayName"};
        Uri calendarUri=Uri.parse("content://com.android.calendar/calendars");

        ContentResolver cr= Objects.requireNonNull(getActivity()).getContentResolver();
        // Queries the calendar provider's calendars URI directly. requireNonNull throws if the
        // provider returns no cursor.
        Cursor cursor= cr.query(calendarUri,projection,null,null,null);

        if(Objects.requireNonNull(cursor).moveToFirst()){
            long calendarID=0;
            String calendarName;
            String calType;

            int idCursor=cursor.getColumnIndex(projection[0]);
            int nameCursor=cursor.getColumnIndex(projection[1]);
            int calDisplayName=cursor.getColumnIndex(projection[2]);

            do {
                calendarID=cursor.getLong(idCursor);
                calendarName=cursor.getString(nameCursor);
                calType=cursor.getString(calDisplayName);
                // Only the first calendar of each account name is listed. Later calendars with the
                // same name, and their ids, are skipped, which keeps both lists aligned.
                if(!calendars.contains(calendarName)){
                    calendars.add(calendarName);
                    calendarsId.add(calendarID);
                    adapter.notifyDataSetChanged();
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        calendarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                eventCalendar.setText(calendars.get(position));
                calendar = calendars.get(position);
                // System calendar events get no photos, so the image section is hidden. Choosing
                // Local again shows it.
                if(!calendar.equals("Local")){
                    calendarId=calendarsId.get(position-1);
                    imageViewHeader.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                }else{
                    imageViewHeader.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                }
                isDataEntered=true;
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.create();
        dialog.show();
    }
    /**
     * Replaces the invite list and shows each email followed by a comma. The resulting text
     * change marks the form as edited.
     */
    public void setInvites(ArrayList<SelectedInvitesData> data) {
        invites=data;
        invitesBtn.setText("");
        for(SelectedInvitesData invites:invites){
            invitesBtn.append(String.format("%s,", invites.email));
        }
    }
    /**
     * Must be called before the view is created: date fills both date fields and isFloating
     * decides how closing works.
     */
    public void setDateTime(String date, boolean isFloating) {
        this.date = date;
        this.isFloating = isFloating;
    }
    /**
     * Sets the fragment that receives updateList after a save; it must be a CalendarFragment.
     */
    public void setParent(Fragment fragment) {
        parent=fragment;
    }

    //Getting Date from Date picker and saving to the text-views and variables
    private void datePicker (String[] date, final TextInputEditText textInputEditText)
    {
        //Get Date
        Calendar calendar = Calendar.getInstance();
        // These values only seed the constructor. updateDate below then moves the picker to the
        // date taken from the field, so the dialog opens on the field's date.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                Objects.requireNonNull(getActivity()),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year,
                                          int month, int date) {
                        // The picker's month is 0-based, so one is added. Zero padding keeps the
                        // dd/MM/yyyy width; for example, day 5 with month index 2 becomes "05/03".
                        textInputEditText.setText(String.format(Locale.ENGLISH,"%02d/%02d/%04d", date, month + 1, year));
                        isDataEntered=true;
                    }
                }, day, month, year);

        // 100000 ms is 100 seconds before now, so today stays selectable while earlier days are
        // blocked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 100000);

        // Expects date as [day, month, year]. Field text that does not split into three numeric
        // parts throws here.
        datePickerDialog.updateDate(Integer.parseInt(date[2]),Integer.parseInt(date[1])-1,Integer.parseInt(date[0]));
        datePickerDialog.setTitle("Select Date");
        datePickerDialog.show();
    }
    //Getting  Time from Time picker and setting it to the text view
    private void timePicker (final TextInputEditText view)
    {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // true selects 24-hour mode, which matches the HH:mm format written back into the field.
        final TimePickerDialog timePickerDialog = new TimePickerDialog(
                getActivity(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int hour,
                                  int minute) {
                view.setText(String.format(Locale.ENGLISH,"%02d:%02d", hour, minute));
                isDataEntered=true;
            }
        }, hour, minute, true);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    /**
     * Maps a request code to its permission and asks through the fragment's permission API. Only
     * location and write storage show a rationale dialog first, and only when the system reports
     * that one is due. Results return to onRequestPermissionsResult under the same code.
     */
    private void requestPermissions(int permCode){

        if(permCode==LOCATION_PERMISSION_CODE){
            if(ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()),ACCESS_FINE_LOCATION)){

                new AlertDialog.Builder(getContext())
                        .setTitle("Location Permission Needed")
                        .setMessage("Location Permission is required to access your current location and location based tasks")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This resolves to Fragment.requestPermissions(String[], int), not
                                // to the int overload it sits in, so the result returns to this
                                // fragment.
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},LOCATION_PERMISSION_CODE);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }else{
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},LOCATION_PERMISSION_CODE);
            }
        }
        if(permCode==GALLERY){
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},GALLERY);
        }
        if(permCode==CAMERA){
            requestPermissions(new String[]{Manifest.permission.CAMERA},CAMERA);
        }
        if(permCode==CALENDAR_WRITE_PERMISSION_CODE){
            requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},CALENDAR_WRITE_PERMISSION_CODE);
        }
        if(permCode==READ_CALENDAR_PERMISSION_CODE){
            requestPermissions(new String[]{Manifest.permission.READ_CALENDAR},READ_CALENDAR_PERMISSION_CODE);
        }
        if(permCode==WRITE_STORAGE_PERMISSION){
            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()),WRITE_EXTERNAL_STORAGE)) {

                new AlertDialog.Builder(getActivity())
                        .setTitle("Write Storage Permission")
                        .setMessage("Permission is required to save pictures in your storage.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION);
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
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION);
            }
        }

    }

    /**
     * Each granted code resumes the action that asked for it, and a denial only shows a toast.
     * Only the first entry of grantResults is checked, since every request here names one
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==LOCATION_PERMISSION_CODE){
            if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getContext(),"Permission Granted",Toast.LENGTH_SHORT).show();
                try {
                    startActivityForResult(builder.build(Objects.requireNonNull(getActivity())), PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(getContext(),"Permission Denied",Toast.LENGTH_SHORT).show();
            }
        }
        if(requestCode==WRITE_STORAGE_PERMISSION){
            if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getContext(),"Permission Granted",Toast.LENGTH_SHORT).show();
                takePhotoFromCamera();
            }else{
                Toast.makeText(getContext(),"Permission Denied",Toast.LENGTH_SHORT).show();
            }
        }
        if(requestCode==READ_CALENDAR_PERMISSION_CODE){
            if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getContext(),"Permission Granted",Toast.LENGTH_SHORT).show();
                showCalendars();
            }else{
                Toast.makeText(getContext(),"Permission Denied",Toast.LENGTH_SHORT).show();
            }
        }
        if(requestCode==GALLERY){
            if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getContext(),"Permission Granted",Toast.LENGTH_SHORT).show();
                choosePhotoFromGallery();
            }else{
                Toast.makeText(getContext(),"Permission Denied",Toast.LENGTH_SHORT).show();
            }
        }
        // Camera capture also needs write storage, so a granted camera request chains to that
        // request when it is still missing.
        if(requestCode==CAMERA){
            if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getContext(),"Permission Granted",Toast.LENGTH_SHORT).show();
                if(ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                    takePhotoFromCamera();
                }else{
                    requestPermissions(WRITE_STORAGE_PERMISSION);
                }
            }else{
                Toast.makeText(getContext(),"Permission Denied",Toast.LENGTH_SHORT).show();
            }
        }
        // Rebuilds the start and end Calendars from the fields as Done does, and retries the
        // system calendar insert that stopped to wait for this permission.
        if(requestCode==CALENDAR_WRITE_PERMISSION_CODE){
            if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getContext(),"Permission Granted",Toast.LENGTH_SHORT).show();
                //Getting Selected Start date And Time From Edit Text
                final Calendar startCalendar = Calendar.getInstance();
                final String[] Stime = Objects.requireNonNull(rSTime.getText()).toString().split(":");
                final String[] date = Objects.requireNonNull(rSDate.getText()).toString().split("/", -2);
                startCalendar.set(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1,
                        Integer.parseInt(date[0]), Integer.parseInt(Stime[0])
                        , Integer.parseInt(Stime[1]), 0);
                //Getting Selected End date And Time From Edit Text
                final Calendar endCalendar=Calendar.getInstance();
                final String[] Etime = Objects.requireNonNull(rETime.getText()).toString().split(":");
                final String[] date1 = Objects.requireNonNull(rEDate.getText()).toString().split("/", -2);
                endCalendar.set(Integer.parseInt(date1[2]), Integer.parseInt(date1[1]) - 1,
                        Integer.parseInt(date1[0]), Integer.parseInt(Etime[0])
                        , Integer.parseInt(Etime[1]), 0);
                insertGoogleCalendarEvent(startCalendar, endCalendar);
            }else{
                Toast.makeText(getContext(),"Permission Denied",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Gallery needs read storage. Camera needs the camera permission and then write storage, and
     * each is requested when missing. The matching permission result resumes the chosen action.
     */
    public void showPictureDialog(){
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getActivity());
        pictureDialog.setTitle("Select Action");
        String[] pictureDialogItems = {
                "Choose from Gallery",
                "Take a Picture" };
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                if(ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
                                    choosePhotoFromGallery();
                                }else{
                                    requestPermissions(GALLERY);
                                }
                                break;
                            case 1:
                                if(ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED){
                                    if(ActivityCompat.checkSelfPermission(getActivity(),WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
                                        takePhotoFromCamera();
                                    }else{
                                        requestPermissions(WRITE_STORAGE_PERMISSION);
                                    }
                                }else{
                                    requestPermissions(CAMERA);
                                }
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    /**
     * Picks from the external media store. The result arrives in onActivityResult under GALLERY.
     */
    public void choosePhotoFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY);
    }

    /**
     * Set by takePhotoFromCamera before the capture starts and read back when the CAMERA result
     * arrives; the camera writes the full image to it.
     */
    Uri imageUri;

    private void takePhotoFromCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");
        // Inserts an empty media store row first, so the camera has an output URI to write the
        // full-size photo to.
        imageUri = Objects.requireNonNull(getActivity()).getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result ends here; any other result code reaches the branches below.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // Stores "latitude,longitude", shows "name,address" under the map, and reloads the preview
        // centred on the place with a red marker labelled S. %7C is the URL-encoded '|' that
        // separates the marker options.
        if(requestCode==PLACE_PICKER_REQUEST && resultCode==Activity.RESULT_OK){
            final Place place=PlacePicker.getPlace(Objects.requireNonNull(getContext()),data);

            LatLng latLng=place.getLatLng();
            latAndLng=latLng.latitude+","+latLng.longitude;
            mapText.setText(String.format("%s,%s", place.getName(), place.getAddress()));
            clearLocation.setVisibility(View.VISIBLE);
            isDataEntered=true;

            String newMap="https://maps.googleapis.com/maps/api/staticmap?center="+latAndLng+"&zoom=15&size=344x100&scale=2&markers=color:red%7Clabel:S%7C"+
                    latAndLng+"&key=YOUR_API_KEY";
            Picasso.get().load(newMap).
                    transform(new CircleTransform(25,0)).fit().into(mapView);

            String toastMsg = String.format("Place: %s", place.getName());
            Toast.makeText(getContext(), toastMsg, Toast.LENGTH_LONG).show();
        }

        if (requestCode == GALLERY) {
            if (data != null) {
                Uri contentURI = data.getData();
                Toast.makeText(getActivity(),"Image Selected",Toast.LENGTH_SHORT).show();

                // Resolves the picked content URI to a file path through the DATA column. The
                // path, not the URI, is what gets stored.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                if (contentURI != null) {
                    Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(contentURI,filePathColumn, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        // Only the first row is read. images and the adapter list grow together,
                        // so the one-step offset between them holds.
                        cursor.moveToFirst();
                        images.add(cursor.getString(columnIndex));
                        imageAdapterItemList.add(new NoteImageItem(cursor.getString(columnIndex)));
                        imageAdapter.notifyDataSetChanged();
                        isDataEntered=true;
                        cursor.close();
                    }
                }
            }
        } else if (requestCode == CAMERA) {
            try {
                // Loads the photo from imageUri, scales it to the screen's pixel size, then
                // re-encodes and saves it. Any failure along the way is only logged.
                Bitmap thumbnail = MediaStore.Images.Media.getBitmap(Objects.requireNonNull(getActivity()).getContentResolver(), imageUri);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                int width = displayMetrics.widthPixels;
                // Scaling ignores the photo's aspect ratio: its width and height are both forced
                // to the display's.
                thumbnail = Bitmap.createScaledBitmap(thumbnail, width, height, true);
                createDirectory(thumbnail);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes the bitmap to JPEG at quality 90 in memory, then writes it into the app folder under
     * external storage. If the folder is missing and mkdirs fails, nothing is saved and no message
     * appears.
     */
    public void createDirectory(Bitmap thumbnail){

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File directory = new File(Environment.getExternalStorageDirectory()+ ImageDirectory);

        if (!directory.exists()) {
            if (directory.mkdirs()) {
                saveImage(directory,bytes);
            }

        } else {
            saveImage(directory,bytes);
        }
    }
    //Saving Images to the Storage
    public void saveImage(File directory,ByteArrayOutputStream bytes){
        FileOutputStream outputStream;
        try {
            // The file name is the current time in milliseconds plus .jpg. If that file already
            // exists, createNewFile returns false and the photo is dropped.
            File f = new File(directory, Calendar.getInstance()
                    .getTimeInMillis() + ".jpg");
            if (f.createNewFile()){
                outputStream = new FileOutputStream(f);
                outputStream.write(bytes.toByteArray());
                // Adds the new file to the media store so that media queries can find it.
                MediaScannerConnection.scanFile(getContext(),new String[]{f.getPath()},new String[]{"image/jpeg"},null);
                outputStream.close();
                Log.d("TAG", "File Saved::--->" + f.getAbsolutePath());
                // The saved path is appended to both lists together, which keeps the placeholder
                // offset.
                imageAdapterItemList.add(new NoteImageItem(f.getAbsolutePath()));
                imageAdapter.notifyDataSetChanged();
                images.add(f.getAbsolutePath());
                isDataEntered=true;
                Toast.makeText(getActivity(), "Image Saved!", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds the event row from the given times and the form fields, then inserts it into
     * calendarId if WRITE_CALENDAR is granted. Otherwise it only requests the permission, and the
     * grant calls this method again. After a successful insert it adds attendee and reminder rows
     * and closes the form.
     */
    void insertGoogleCalendarEvent(Calendar startTime,Calendar endTime){
        //Converting Calendar to MilliSeconds
        long timeStart=startTime.getTimeInMillis();
        long timeEnd=endTime.getTimeInMillis();

        String mapTextString;
        if(latAndLng.equals("")){
            mapTextString="";
        }else {
            mapTextString=latAndLng+":"+mapText.getText().toString();
        }
        // The device's default zone is stored with the event, since the millisecond times were
        // built in that same zone.
        TimeZone timeZone=Calendar.getInstance().getTimeZone();

        //Content Resolver
        ContentResolver contentResolver= Objects.requireNonNull(getActivity()).getContentResolver();
        ContentValues contentValues=new ContentValues();

        contentValues.put(CalendarContract.Events.DTSTART,timeStart);
        contentValues.put(CalendarContract.Events.DTEND, timeEnd);
        contentValues.put(CalendarContract.Events.TITLE, Objects.requireNonNull(title.getText()).toString());
        contentValues.put(CalendarContract.Events.DESCRIPTION, Objects.requireNonNull(note.getText()).toString());
        contentValues.put(CalendarContract.Events.CALENDAR_ID,calendarId);
        // These flags tell the provider that reminder and attendee rows belong to the event.
        if(alarmTime!=0)
            contentValues.put(CalendarContract.Events.HAS_ALARM,true);
        if(invites.size()>0)
            contentValues.put(CalendarContract.Events.HAS_ATTENDEE_DATA,true);
        if(mapTextString.equals("")){
            contentValues.put(CalendarContract.Events.EVENT_LOCATION, "" );
        }else{
            // Index 1 is all the text after the first ':', which is the "name,address" part.
            contentValues.put(CalendarContract.Events.EVENT_LOCATION, mapTextString.split(":", 2)[1] );
        }
        contentValues.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());

        if(ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_CALENDAR)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(CALENDAR_WRITE_PERMISSION_CODE);

        }else{

            //Inserting into the Content Resolver
            Uri eventUri= contentResolver.insert(CalendarContract.Events.CONTENT_URI,contentValues);
            //Getting Event ID
            if(!Objects.requireNonNull(eventUri).getLastPathSegment().isEmpty()) {
                    // The new row's id is the last path segment of the returned URI, and it links
                    // the attendee and reminder rows to the event.
                    String myLastEventID = eventUri.getLastPathSegment();

                if(invites.size()>0){
                    Toast.makeText(getActivity(),"Event Inserted",Toast.LENGTH_LONG).show();
                    long eventID = Long.parseLong(myLastEventID);
                    ContentValues attendeesCV=new ContentValues();
                    // One ContentValues is refilled for each invitee. Each put overwrites the
                    // previous invitee's values before the insert.
                    for(SelectedInvitesData invites:invites){
                        attendeesCV.put(CalendarContract.Attendees.EVENT_ID, eventID);
                        attendeesCV.put(CalendarContract.Attendees.ATTENDEE_NAME, invites.getName());
                        attendeesCV.put(CalendarContract.Attendees.ATTENDEE_EMAIL, invites.getEmail());
                        contentResolver.insert(CalendarContract.Attendees.CONTENT_URI,attendeesCV);
                    }
                }

                if(alarmTime!=0){

                    Toast.makeText(getActivity(),"Event Inserted",Toast.LENGTH_LONG).show();
                    long eventID = Long.parseLong(Objects.requireNonNull(eventUri).getLastPathSegment());
                    //===============Reminder Insertion================================
                    ContentValues reminderCV = new ContentValues();
                    // Reminder minutes come from alarmTime; for example, 7200000 ms gives 120.
                    reminderCV.put(CalendarContract.Reminders.MINUTES, TimeUnit.MILLISECONDS.toMinutes(alarmTime));
                    reminderCV.put(CalendarContract.Reminders.EVENT_ID, eventID);
                    reminderCV.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderCV);

                    // Both branches close the form and report the new id as "Not Local". They
                    // differ in whether a reminder is inserted and in the order of the commit and
                    // the sound.
                    if (!isFloating) {
                        getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                        if (this.parent != null)
                            ((CalendarFragment) this.parent).updateList(String.valueOf(eventID), Objects.requireNonNull(rSDate.getText()).toString()
                                    , Objects.requireNonNull(rEDate.getText()).toString(), Objects.requireNonNull(rSTime.getText()).toString(), Objects.requireNonNull(rETime.getText()).toString()
                                    , title.getText().toString(), note.getText().toString(), mapTextString, "Event"
                                    , "Not Local");
                        if(touchSoundEnabled && doneSound!=null)
                            doneSound.start();
                        ft.hide(AddEventFragment.this);
                        backBtn.setEnabled(false);
                        doneBtn.setEnabled(false);
                        ft.commit();
                    } else {
                        getActivity().finish();
                    }
                }else{
                    if (!isFloating) {
                        getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                        if (parent != null)
                            ((CalendarFragment) parent).updateList(Objects.requireNonNull(eventUri).getLastPathSegment(), Objects.requireNonNull(rSDate.getText()).toString()
                                    , Objects.requireNonNull(rEDate.getText()).toString(), Objects.requireNonNull(rSTime.getText()).toString(), Objects.requireNonNull(rETime.getText()).toString()
                                    , title.getText().toString(), note.getText().toString(), mapTextString, "Event"
                                    , "Not Local");
                        ft.hide(AddEventFragment.this);
                        doneBtn.setEnabled(false);
                        backBtn.setEnabled(false);
                        ft.commit();
                        if(touchSoundEnabled && doneSound!=null)
                            doneSound.start();
                    }else{
                        getActivity().finish();
                    }

                }
            }

        }

    }

    /**
     * Drops the photo for a position in the image strip. Position 0 is the null placeholder row,
     * so position p is images entry p-1. Only images changes here, not the adapter list.
     */
    public void onClickCalled(int position){

        images.remove(position - 1);
    }

    /**
     * Forwards the URI to the host's listener while one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the host context implements OnFragmentInteractionListener.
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
        // Cleared so that no reference to the host is kept after detach.
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the handle opened in onViewCreated.
        db.close();
    }



    /**
     * Callback the host must implement, as enforced in onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }



}
