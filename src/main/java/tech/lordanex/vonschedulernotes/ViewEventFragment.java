/*
 * Shows one calendar event, either a row of the app's own database or an event of the device
 * calendar provider, in read-only fields, and lets the user edit, save or delete it. The host
 * calls setData, and may call setParent, before the view exists; onViewCreated then loads the
 * event into the shared data list and the views, wires every control, and leaves all inputs
 * disabled until Edit is tapped. Saving goes through DBHandler and AlarmManager for a local event,
 * or through insertInGCalendar for a device event. Deleting goes through DBHandler or the calendar
 * content provider. Permission prompts, the place picker, the gallery and the camera report back
 * through onRequestPermissionsResult and onActivityResult, which resume the step that asked. Each
 * exit shows the parent's content view again, unlocks the drawer and hides this fragment with the
 * shared transaction ft; successful saves and deletes also update the parent CalendarFragment and
 * notify the host listener.
 */
package tech.lordanex.vonschedulernotes;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.view.Gravity;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Each instance shows one event, chosen through setData before its view is created. It keeps the
 * loaded values, the edited state and the image and attendee lists in fields that the listeners
 * set up in onViewCreated read and change.
 */
public class ViewEventFragment extends Fragment {
    /**
     * Keys under which newInstance stores its two strings; onCreate reads them back into mParam1
     * and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Reminder lead time in milliseconds before the event start, and 0 means no reminder. It comes
     * from the stored row, the provider's reminder table or the alarm dialog; for example, 15
     * Minutes Before gives 15 × 60000 = 900000.
     */
    long alarmTime;
    /**
     * Coordinates of the chosen place as "lat,lng", or empty when the event has no location. The
     * Done handler and insertInGCalendar join it with the map label to form the stored
     * "lat,lng:label" text.
     */
    String latAndLng;
    /**
     * Rows of the image strip. Index 0 always holds the NoteImageItem(null) added in
     * onViewCreated, so the picture at adapter position p is entry p - 1 of images, as
     * onClickCalled relies on.
     */
    ArrayList<NoteImageItem> imageAdapterItemList;
    /**
     * One entry per picture, holding [database image id, file path]. The id is null for pictures
     * added in this session, and only those entries are inserted with db.insertImage when a local
     * event is saved.
     */
    ArrayList<ArrayList<String>> images;
    /**
     * Attendees currently shown in invitesBtn and written by insertInGCalendar.
     */
    ArrayList<SelectedInvitesData> invites;
    DBHandler db;
    boolean editMode;
    /**
     * Set through setParent and cast to CalendarFragment wherever it is used, so it must be one
     * when it is not null.
     */
    Fragment parent;
    /**
     * Set by any change to title, note, pickers, all-day switch, alarm, location, images or
     * invites. When it is true, leaving through the back button or the back key asks for
     * confirmation first.
     */
    boolean isDataUpdated;

    /**
     * The lists are created here, so setInvites and onViewCreated find them ready. The view fields
     * stay null until onViewCreated looks them up.
     */
    public ViewEventFragment() {
        alarmTime = 0;
        imageAdapterItemList = new ArrayList<>();
        images = new ArrayList<>();
        latAndLng = "";
        invites = new ArrayList<>();
        data = new ArrayList<>();
        editMode = false;
        isDataUpdated = false;
        allInvites = new ArrayList<>();
    }

    private PlacePicker.IntentBuilder builder;
    /**
     * The request codes are distinct, so the result callbacks can tell which flow to resume.
     * PLACE_PICKER_REQUEST is used only as an activity request code.
     */
    private int PLACE_PICKER_REQUEST = 35;
    private int WRITE_STORAGE_PERMISSION = 45;
    /**
     * Kept apart from WRITE_CALENDAR_PERMISSION_CODE so that granting write access after a delete
     * resumes the delete and not the update.
     */
    private int WRITE_CALENDAR_PERMISSION_DELETE = 51;
    /**
     * The attendee list as it was before setInvites replaced it. populateWithGCalendarEvent points
     * it at the loaded list.
     */
    ArrayList<SelectedInvitesData> allInvites;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ViewEventFragment.
     */
    public static ViewEventFragment newInstance(String param1, String param2) {
        // The arguments carry no event, so setData must still be called on the result before its
        // view is created.
        ViewEventFragment fragment = new ViewEventFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives the edited attendee list. The previous list moves to allInvites, and the button
     * text is rebuilt with each address followed by a comma, so two entries give two comma-ended
     * addresses. isDataUpdated changes only inside the loop, so an empty list leaves it as it was.
     * invitesBtn must already be looked up, so this needs the view to exist.
     */
    public void setInvites(ArrayList<SelectedInvitesData> invites) {
        allInvites = this.invites;
        this.invites = invites;
        invitesBtn.setText("");
        for (SelectedInvitesData data :
                this.invites) {
            invitesBtn.append(String.format("%s,", data.email));
            isDataUpdated = true;
        }
    }

    /**
     * Opened on the "settings" file in onViewCreated. Only the TouchSound flag is read from it.
     */
    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_view_event, container, false);
    }


    /**
     * A single transaction with slide animations, built in onViewCreated and shared by every exit
     * path. A FragmentTransaction can be committed only once, so the exit handlers disable their
     * buttons right after committing.
     */
    FragmentTransaction ft;
    TextInputEditText title, note;
    TextInputEditText rSDate, rEDate;
    TextInputEditText rSTime, rETime;
    ImageButton backBtn, deleteBtn, editBtn, doneBtn;
    /**
     * Repeat holds the chosen label that the local save stores. RepeatTime holds the matching
     * interval in milliseconds, 0 for Never, which the save uses as the repeat interval for the
     * alarm.
     */
    String Repeat;
    long RepeatTime;
    RecyclerView imageView;
    TextView imageViewHeader;
    ImageView mapView;
    Spinner repeatSpinner;
    TextInputLayout layout_Stime, layout_SDate, layout_Etime, layout_EDate;
    Switch allDaySwitch;
    TextView alarmBtn, invitesBtn, mapText;
    ImageButton cancelAlarm;
    /**
     * Both are set by setData. _id is the event's row id in the chosen store. A storage value of
     * "Local" selects the app database, and any other value selects the device calendar provider.
     */
    String _id, storage;
    /**
     * Id of the parent's content view, which each exit makes visible again.
     */
    int parentContentViewId;
    Button clearLocation;
    TextView calendarName;
    NoteImageAdapter imageAdapter;
    /**
     * Values of the loaded event as strings, in the same index order for both sources: 0 id, 1
     * start date, 2 end date, 3 start time, 4 end time, 5 title, 6 note, 7 location, 8 all-day
     * flag. Local rows add 9 repeat label and 10 alarm milliseconds. Device events add 9 calendar
     * display name and 10 account name.
     */
    ArrayList<String> data;
    /**
     * Each code serves both as a permission request code and as an activity request code, so both
     * result callbacks test for it.
     */
    private static final int GALLERY = 30, CAMERA = 31;
    Uri imageUri;
    /**
     * Folder under the external storage root where createDirectory writes camera pictures.
     */
    private static final String ImageDirectory = "/VonScheduler/Images";
    private static final int LOCATION_PERMISSION_CODE = 32;
    private static final int READ_CALENDAR_PERMISSION_CODE = 33;
    private static final int WRITE_CALENDAR_PERMISSION_CODE = 34;

    /**
     * Requires setData to have run first: storage is compared below, and a null storage would
     * throw before any listener is set.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opened for the life of the view; onDestroyView closes it.
        db = new DBHandler(getActivity());
        preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Sounds play unless TouchSound has been stored as false.
        touchSoundEnabled = preferences.getBoolean("TouchSound", true);

        // Both players are created once per view. deleteSound and doneSound either start one or
        // release it.
        doneSound = MediaPlayer.create(getActivity(), R.raw.click);
        deletSound = MediaPlayer.create(getActivity(), R.raw.deletesound);
        rSDate = Objects.requireNonNull(getActivity()).findViewById(R.id.startDateViewE);
        rSTime = getActivity().findViewById(R.id.startTimeViewE);
        rEDate = getActivity().findViewById(R.id.endDateViewE);
        rETime = getActivity().findViewById(R.id.endTimeViewE);
        title = getActivity().findViewById(R.id.TitleViewE);
        note = getActivity().findViewById(R.id.NoteViewE);
        doneBtn = getActivity().findViewById(R.id.view_event_fragment_done);
        backBtn = getActivity().findViewById(R.id.view_event_fargment_back);
        editBtn = getActivity().findViewById(R.id.view_event_fargment_edit);
        deleteBtn = getActivity().findViewById(R.id.view_event_fargment_delete);
        imageView = getActivity().findViewById(R.id.imageViewViewE);
        imageViewHeader = getActivity().findViewById(R.id.imageView_header_ViewE);
        mapView = getActivity().findViewById(R.id.mapViewViewE);
        mapText = getActivity().findViewById(R.id.mapViewTextViewE);

        layout_Stime = getActivity().findViewById(R.id.startTimeInputViewE);
        layout_SDate = getActivity().findViewById(R.id.startDateInputViewE);
        layout_Etime = getActivity().findViewById(R.id.endTimeInputViewE);
        layout_EDate = getActivity().findViewById(R.id.endDateInputViewE);

        allDaySwitch = getActivity().findViewById(R.id.all_day_event_ViewE);
        alarmBtn = getActivity().findViewById(R.id.event_alarm_ViewE);
        cancelAlarm = getActivity().findViewById(R.id.cancel_alarmViewE);
        repeatSpinner = getActivity().findViewById(R.id.repeat_event_ViewE);
        clearLocation = getActivity().findViewById(R.id.clear_locationViewE);
        calendarName = getActivity().findViewById(R.id.event_calendar_ViewE);
        invitesBtn = getActivity().findViewById(R.id.add_invites_ViewE);

        // Pictures scroll sideways in one row.
        imageView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        imageAdapter = new NoteImageAdapter(imageAdapterItemList, getActivity(), this, R.id.view_event_content, R.id.invitesContainerViewE);
        imageView.setAdapter(imageAdapter);
        // Clearing both lists before adding the placeholder keeps it at index 0 even when the view
        // is created again on the same instance.
        images.clear();
        imageAdapterItemList.clear();
        imageAdapterItemList.add(new NoteImageItem(null));
        imageAdapter.notifyDataSetChanged();
        imageView.setVisibility(View.VISIBLE);

        mapText.setGravity(Gravity.BOTTOM);

        // Every input starts read-only and Edit enables it. Removing the key listeners from the
        // four date and time fields means they change only through the pickers, never by typing.
        layout_SDate.setEnabled(false);
        layout_EDate.setEnabled(false);
        layout_Stime.setEnabled(false);
        layout_Etime.setEnabled(false);
        rSDate.setKeyListener(null);
        rEDate.setKeyListener(null);
        rETime.setKeyListener(null);
        rSTime.setKeyListener(null);

        title.setEnabled(false);
        note.setEnabled(false);
        imageView.setEnabled(false);
        mapView.setEnabled(false);
        allDaySwitch.setEnabled(false);
        alarmBtn.setEnabled(false);
        cancelAlarm.setEnabled(false);
        repeatSpinner.setEnabled(false);
        clearLocation.setEnabled(false);
        calendarName.setEnabled(false);
        invitesBtn.setEnabled(false);

        // The adapter is attached before the event loads, because populateWithLocalEvent looks up
        // the stored repeat label's position in it.
        repeatAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.Repeat_Event,
                android.R.layout.simple_spinner_item);

        repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatSpinner.setAdapter(repeatAdapter);

        // The event loads before the text watchers and the all-day listener below are attached, so
        // filling the fields does not mark the event as changed. Device events hide the image
        // strip because images are stored only for local events. Without READ_CALENDAR the fields
        // stay empty until the grant handler calls populateWithGCalendarEvent.
        if (storage.equals("Local")) {
            imageViewHeader.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            populateWithLocalEvent(_id);
        } else {
            imageViewHeader.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                populateWithGCalendarEvent(_id);
            } else {
                requestPermissions(READ_CALENDAR_PERMISSION_CODE);
            }
        }

        // Every date picker opens on the start date, read at each tap: a device event's fields are
        // only filled once READ_CALENDAR is granted.
        layout_SDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker(rSDate);
            }
        });

        rSDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker(rSDate);
            }
        });

        layout_EDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker(rEDate);
            }
        });

        rEDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker(rEDate);
            }
        });

        layout_Stime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePicker(rSTime);
            }
        });

        rSTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePicker(rSTime);
            }
        });

        layout_Etime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePicker(rETime);
            }
        });

        rETime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePicker(rETime);
            }
        });

        // The switch state decides the all-day flag, 1 or 0, that the local save writes.
        allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The start time becomes now and the end time now plus one hour, whichever way the
                // switch is turned.
                Date cDate = Calendar.getInstance().getTime();
                // Same 24-hour form the time picker writes. At 23:30 the start becomes 23:30 and
                // the end 00:30, because only the time part of the shifted date is shown.
                SimpleDateFormat dt = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                String sDate = dt.format(cDate);
                long time = cDate.getTime() + DateUtils.HOUR_IN_MILLIS;
                cDate.setTime(time);
                if (b) {
                    rSTime.setText(sDate);
                    sDate = dt.format(cDate);
                    rETime.setText(sDate);
                    rSTime.setVisibility(View.GONE);
                    rETime.setVisibility(View.GONE);
                } else {
                    rSTime.setText(sDate);
                    sDate = dt.format(cDate);
                    rETime.setText(sDate);
                    rSTime.setVisibility(View.VISIBLE);
                    rETime.setVisibility(View.VISIBLE);
                }
                isDataUpdated = true;
            }
        });

        // One-element arrays let the anonymous listeners change values while the captured
        // variables stay final. radioBtn holds the label of the chosen unit.
        final int[] selectedId = new int[1];
        final String[] radioBtn = new String[1];
        alarmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.alarm_dialogue);
                final RadioGroup group = dialog.findViewById(R.id.alarm_selection);
                final EditText alarmValue = dialog.findViewById(R.id.alarm_value);
                // Minutes is the default unit when the user never touches the radio group.
                radioBtn[0] = "Minutes Before";
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // The unit is later found by substring in this label, so the buttons' text
                        // must contain Minute, Hour, Day or Week.
                        selectedId[0] = group.getCheckedRadioButtonId();
                        final RadioButton selectedButton = dialog.findViewById(selectedId[0]);
                        radioBtn[0] = selectedButton.getText().toString();
                        int value = alarmValue.length() > 0 ? Integer.parseInt(String.valueOf(alarmValue.getText())) : 0;
                        // Weeks are limited to 4 when switching to the week unit. An empty field
                        // has no value to limit.
                        if (radioBtn[0].contains("Week") && value > 4) {
                            alarmValue.setText("4");
                        }
                    }
                });

                Button done = dialog.findViewById(R.id.alarm_done);
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Done waits until a number is typed.
                        if (alarmValue.length() == 0)
                            return;
                        int value = Integer.parseInt(String.valueOf(alarmValue.getText()));
                        // The button shows, for example, "2 Hours Before", the same wording
                        // populateWithLocalEvent builds from a stored value.
                        alarmBtn.setText(String.format("%s %s", value, radioBtn[0]));
                        if (radioBtn[0].contains("Minute")) {
                            // Converts to milliseconds. 15 minutes gives 900000, and 2 hours gives
                            // 2 × 3600000 = 7200000.
                            alarmTime = value * 60000;
                        } else if (radioBtn[0].contains("Hour")) {
                            alarmTime = value * DateUtils.HOUR_IN_MILLIS;
                        } else if (radioBtn[0].contains("Day")) {
                            alarmTime = value * DateUtils.DAY_IN_MILLIS;
                        } else if (radioBtn[0].contains("Week")) {
                            alarmTime = value * DateUtils.WEEK_IN_MILLIS;
                        }
                        cancelAlarm.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                        isDataUpdated = true;
                    }
                });
                dialog.setCancelable(true);
                dialog.create();
                dialog.show();
            }
        });


        // Clears the reminder and cancels any scheduled alarm. The PendingIntent is rebuilt with
        // the same receiver class and request code, the event id in data.get(0), that the save
        // used. Extras take no part in PendingIntent matching, so the scheduled one is found. With
        // alarmTime 0 and empty text, the next local save stores "0" and schedules nothing.
        cancelAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alarmBtn.setText("");
                alarmTime = 0;
                view.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), NotificationReceiver.class);
                intent.putExtra("Note", Objects.requireNonNull(note.getText()).toString());
                intent.putExtra("Title", Objects.requireNonNull(title.getText()).toString());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), Integer.parseInt(data.get(0)), intent, 0);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            }
        });


        // Hides the event content and puts AddInvitesFragment into the invites container. The
        // fragment receives the current attendee list and this fragment as its parent.
        invitesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().findViewById(R.id.view_event_content).setVisibility(View.GONE);
                AddInvitesFragment fragment = new AddInvitesFragment();
                final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.invitesContainerViewE, fragment);
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                fragment.setInvites(invites);
                fragment.setParent(ViewEventFragment.this);
                ft.show(fragment);
                ft.commit();
            }
        });

        // With latAndLng emptied, the next save stores an empty location. The map returns to the
        // fixed default picture used for events without a place.
        clearLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                latAndLng = "";
                mapText.setText(R.string.tap_to_add_location);
                mapText.setGravity(Gravity.CENTER);
                clearLocation.setVisibility(View.GONE);
                Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=33.566836,73.148979&zoom=15&size=344x100&key=YOUR_API_KEY")
                        .transform(new CircleTransform(25, 0))
                        .fit()
                        .into(mapView);
            }
        });

        // repeat spinner listener
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The labels must match the R.array.Repeat_Event entries exactly. Any other label
                // leaves Repeat and RepeatTime as they were.
                String value = repeatSpinner.getItemAtPosition(i).toString();
                switch (value) {
                    case "Never":
                        Repeat = "Never";
                        RepeatTime = 0;
                        break;
                    case "Every Day":
                        Repeat = "Every Day";
                        RepeatTime = DateUtils.DAY_IN_MILLIS;
                        break;
                    case "Every Week":
                        Repeat = "Every Week";
                        RepeatTime = DateUtils.WEEK_IN_MILLIS;
                        break;
                    case "Every Month":
                        // Thirty days.
                        RepeatTime = DateUtils.DAY_IN_MILLIS * 30;
                        Repeat = "Every Month";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // location function begin----------------------------------------------------------
        builder = new PlacePicker.IntentBuilder();
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With ACCESS_FINE_LOCATION granted, the picker opens now. Otherwise it opens from
                // onRequestPermissionsResult once the permission is granted.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        startActivityForResult(builder.build(getActivity()), PLACE_PICKER_REQUEST);
                    } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }
                } else {
                    requestPermissions(LOCATION_PERMISSION_CODE);
                }

            }
        });
        // location function end----------------------------------------------------------

        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Any edit marks the event changed, even one that restores the earlier text.
                isDataUpdated = true;
            }
        });

        note.addTextChangedListener(new TextWatcher() {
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



        // Built here once; the exit handlers later only add the hide and commit it.
        ft = Objects.requireNonNull(getFragmentManager()).beginTransaction();
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // With unsaved changes, Yes leaves without saving and No stays. Without changes it leaves
        // at once and disables the buttons, so a second tap cannot reach the already committed
        // transaction.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDataUpdated) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
                    alertDialog.setTitle("Discard Event?");
                    alertDialog.setMessage("Are you sure you want to discard this event?");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                            unlockDrawer();
                            ft.hide(ViewEventFragment.this);
                            ft.commit();
                        }
                    });

                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.create().show();
                }
                else {
                    getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                    unlockDrawer();
                    ft.hide(ViewEventFragment.this);
                    deleteBtn.setEnabled(false);
                    backBtn.setEnabled(false);
                    doneBtn.setEnabled(false);
                    v.setEnabled(false);
                    ft.commit();
                }

                // The keyboard is hidden in both branches, before any answer to the dialog.
                InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // The root view takes focus so it receives key events. Title and note get the same
        // listener because they hold focus while typing.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        View.OnKeyListener backKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only the key release is handled, so one press acts once. Returning true consumes
                // the back key, so the activity does not also handle it.
                if (i == KeyEvent.KEYCODE_BACK&&keyEvent.getAction()==KeyEvent.ACTION_UP) {
                    if (isDataUpdated) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
                        alertDialog.setTitle("Discard Event?");
                        alertDialog.setMessage("Are you sure you want to discard this event?");
                        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                                unlockDrawer();
                                ft.hide(ViewEventFragment.this);
                                ft.commit();
                            }
                        });

                        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alertDialog.create().show();
                    }
                    else {
                        getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                        unlockDrawer();
                        ft.hide(ViewEventFragment.this);
                        deleteBtn.setEnabled(false);
                        backBtn.setEnabled(false);
                        doneBtn.setEnabled(false);
                        view.setEnabled(false);
                        ft.commit();
                    }

                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        };
        view.setOnKeyListener(backKey);
        title.setOnKeyListener(backKey);
        note.setOnKeyListener(backKey);

        // Enabling the inputs makes their click listeners, and through them the pickers,
        // reachable. Done replaces Edit and Delete, so an edited event can be saved but not
        // deleted from this screen.
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_SDate.setEnabled(true);
                layout_EDate.setEnabled(true);
                layout_Stime.setEnabled(true);
                layout_Etime.setEnabled(true);

                title.setEnabled(true);
                note.setEnabled(true);
                imageView.setEnabled(true);
                mapView.setEnabled(true);
                allDaySwitch.setEnabled(true);
                alarmBtn.setEnabled(true);
                cancelAlarm.setEnabled(true);
                repeatSpinner.setEnabled(true);
                clearLocation.setEnabled(true);
                calendarName.setEnabled(true);
                invitesBtn.setEnabled(true);
                editBtn.setVisibility(View.GONE);
                deleteBtn.setVisibility(View.GONE);
                doneBtn.setVisibility(View.VISIBLE);
                editMode = true;
            }
        });

        // Asks before deleting. Only Yes reaches the store-specific delete.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
                alertDialog.setIcon(R.drawable.ic_warning);
                alertDialog.setTitle("Delete Confirmation");
                alertDialog.setMessage("Are you sure you want to delete this event?");
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the database row by data.get(0), which is the same id as _id,
                        // and on success removes the list item in the parent by _id.
                        if (storage.equals("Local")) {
                            if (db.deleteEventById(data.get(0))) {
                                getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                                if (parent != null)
                                    ((CalendarFragment) parent).deleteItem(_id);
                                onButtonPressed(null);

                                unlockDrawer();
                                ft.hide(ViewEventFragment.this);
                                backBtn.setEnabled(false);
                                deleteBtn.setEnabled(false);
                                view.setEnabled(false);
                                ft.commit();
                                deleteSound();
                            } else {
                                Toast.makeText(getContext(), "Event Not Deleted", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Device events need WRITE_CALENDAR. When it is missing, the request
                            // uses the delete code, and a grant repeats this delete in
                            // onRequestPermissionsResult without asking for confirmation again.
                            if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                                ContentResolver cr = Objects.requireNonNull(getActivity()).getContentResolver();
                                Uri deleteUri;
                                // The events content URI with the numeric id appended addresses
                                // exactly this event's row.
                                deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(_id));
                                // delCount is the number of rows removed. Zero means nothing was
                                // deleted, and the fragment stays open with a toast.
                                int delCount = cr.delete(deleteUri, null, null);
                                if (delCount > 0) {
                                    getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                                    if (parent != null)
                                        ((CalendarFragment) parent).deleteItem(_id);
                                    onButtonPressed(null);

                                    unlockDrawer();
                                    ft.hide(ViewEventFragment.this);
                                    deleteBtn.setEnabled(false);
                                    backBtn.setEnabled(false);
                                    view.setEnabled(false);
                                    ft.commit();
                                    deleteSound();

                                } else {
                                    Toast.makeText(getContext(), "Event Not Deleted", Toast.LENGTH_SHORT).show();

                                }

                            } else {
                                requestPermissions(WRITE_CALENDAR_PERMISSION_DELETE);
                            }
                        }
                    }
                });

                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.create().show();
                // The keyboard is hidden as soon as the dialog appears.
                InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                String location;
                // No place (none stored and none picked, or cleared) saves an empty location.
                // Otherwise the current coordinates and label are joined as "lat,lng:label".
                if (latAndLng.equals(""))
                    location = "";
                else
                    location = latAndLng + ":" + mapText.getText().toString();
                if (storage.equals("Local")) {
                    if (layout_SDate.isEnabled()) {

                        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                        Calendar calendar = Calendar.getInstance();
                        // The start date splits into [dd, MM, yyyy] and the time into [HH, mm],
                        // which are set on the calendar used for the alarm. MONTH is zero-based,
                        // so 1 is subtracted. Seconds are zeroed, while milliseconds stay as
                        // Calendar.getInstance() set them.
                        String[] intTime = Objects.requireNonNull(rSTime.getText()).toString().split(":");
                        String[] intDate = Objects.requireNonNull(rSDate.getText()).toString().split("/", -2);
                        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(intDate[0]));
                        calendar.set(Calendar.MONTH, Integer.parseInt(intDate[1]) - 1);
                        calendar.set(Calendar.YEAR, Integer.parseInt(intDate[2]));
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(intTime[0]));
                        calendar.set(Calendar.MINUTE, Integer.parseInt(intTime[1]));
                        calendar.set(Calendar.SECOND, 0);
                        boolean result = false;
                        String tempId = data.get(0);
                        // Both calls are identical apart from the all-day flag, which is 1 when
                        // the switch is on and 0 when it is off.
                        if (allDaySwitch.isChecked()) {
                            result = db.updateEvent(tempId,
                                    rSDate.getText().toString(),
                                    Objects.requireNonNull(rEDate.getText()).toString(),
                                    rSTime.getText().toString(),
                                    Objects.requireNonNull(rETime.getText()).toString(),
                                    Objects.requireNonNull(title.getText()).toString(),
                                    Objects.requireNonNull(note.getText()).toString(),
                                    location, 1, Repeat, String.valueOf(alarmTime));
                        } else {
                            result = db.updateEvent(tempId,
                                    rSDate.getText().toString(),
                                    Objects.requireNonNull(rEDate.getText()).toString(),
                                    rSTime.getText().toString(),
                                    Objects.requireNonNull(rETime.getText()).toString(),
                                    Objects.requireNonNull(title.getText()).toString(),
                                    Objects.requireNonNull(note.getText()).toString(),
                                    location, 0, Repeat, String.valueOf(alarmTime));
                        }

                        // Only entries with a null id are new and get inserted. After the first
                        // failed insert, result stays false, so the remaining new images are
                        // skipped and the failure toast shows, although the event row was already
                        // updated.
                        if (result) {
                            for (int i = 0; i < images.size(); i++) {
                                if (result && images.get(i).get(0) == null) {
                                    result = db.insertImage(0, 0, Integer.parseInt(tempId), images.get(i).get(1));
                                }
                            }

                            if (result) {
                                Intent intent = new Intent(getActivity(), NotificationReceiver.class);
                                intent.putExtra("Note", note.getText().toString());
                                intent.putExtra("Title", title.getText().toString());
                                // The request code is the event id, matching cancelAlarm.
                                // FLAG_UPDATE_CURRENT replaces the extras of a matching intent
                                // that is already pending with the current title and note.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), Integer.parseInt(tempId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                // The alarm fires alarmTime before the start. A 10:00 start with
                                // 900000 fires at 09:45. With a repeat interval it fires first at
                                // that time and then about every RepeatTime, as
                                // setInexactRepeating allows drift.
                                if (!(alarmTime == 0) && !alarmBtn.getText().equals("")) {
                                    if (!(RepeatTime == 0)) {
                                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() - alarmTime, RepeatTime, pendingIntent);
                                    } else {
                                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() - alarmTime, pendingIntent);
                                    }
                                }

                                Toast.makeText(getContext(), "Event Updated For " + calendar.getTime(), Toast.LENGTH_LONG).show();

                                // The parent's list entry is refreshed with the saved values, with
                                // type "Event" and storage "Local".
                                if (parent != null)
                                    ((CalendarFragment) parent).updateList(tempId, rSDate.getText().toString(), rEDate.getText().toString(), rSTime.getText().toString(), rETime.getText().toString(), title.getText().toString(), note.getText().toString(), location, "Event", "Local");
                                onButtonPressed(null);

                                getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                                unlockDrawer();
                                ft.hide(ViewEventFragment.this);
                                doneBtn.setEnabled(false);
                                backBtn.setEnabled(false);
                                view.setEnabled(false);
                                ft.commit();
                                doneSound();
                            } else {
                                Toast.makeText(getContext(), "Event Update Failed", Toast.LENGTH_LONG).show();

                            }
                        }

                    }
                } else {
                    // Device events are written through the calendar provider, which needs
                    // WRITE_CALENDAR. When it is missing, the grant handler calls
                    // insertInGCalendar.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        insertInGCalendar();
                    } else {
                        requestPermissions(WRITE_CALENDAR_PERMISSION_CODE);
                    }

                }
            }
        });
    }

    /**
     * Lets the navigation drawer open again after this fragment closes. Layouts without a drawer
     * are left as they are.
     */
    private void unlockDrawer() {
        DrawerLayout layout = getActivity().findViewById(R.id.drawer_layout);
        if (layout != null) {
            layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Must be called before the view is created, because onViewCreated reads storage and _id at
     * once.
     */
    public void setData(String id, String which, int parentContentViewId) {
        _id = id;
        storage = which;
        this.parentContentViewId = parentContentViewId;
    }

    public void setParent(Fragment fragment) {
        parent = fragment;
    }

    /**
     * Expects one row for the id. Columns 1 to 10 are read by position and appended to data after
     * the id. If several rows came back, each row's values would be appended, and the views show
     * the first row, since they read indexes 1 to 10.
     */
    public void populateWithLocalEvent(String id) {

        Cursor row = db.getEventById(id);
        if (row != null) {
            if (row.moveToFirst()) {
                do {
                    String _starting_date = row.getString(1);
                    String _end_date = row.getString(2);
                    String _starting_time = row.getString(3);
                    String _end_time = row.getString(4);
                    String title = row.getString(5);
                    String note = row.getString(6);
                    String location = row.getString(7);
                    int allDay = row.getInt(8);
                    String repeat = row.getString(9);
                    String alarm = row.getString(10);

                    data.add(id);
                    data.add(_starting_date);
                    data.add(_end_date);
                    data.add(_starting_time);
                    data.add(_end_time);
                    data.add(title);
                    data.add(note);
                    data.add(location);
                    data.add(String.valueOf(allDay));
                    data.add(repeat);
                    data.add(alarm);

                } while (row.moveToNext());
            }

            row.close();
        }

        rSDate.setText(data.get(1));
        rEDate.setText(data.get(2));
        rSTime.setText(data.get(3));
        rETime.setText(data.get(4));
        title.setText(data.get(5));
        note.setText(data.get(6));


        // The stored flag is "0" for a timed event and any other number for an all-day one.
        if (Integer.parseInt(data.get(8)) == 0) {
            allDaySwitch.setChecked(false);
        } else {
            allDaySwitch.setChecked(true);
        }

        // Selecting the stored label fires the repeat listener, which restores Repeat and
        // RepeatTime.
        repeatSpinner.setSelection(repeatAdapter.getPosition(data.get(9)));
        alarmTime = Long.parseLong(data.get(10));

        // alarm long to text
        long diffDays = TimeUnit.MILLISECONDS.toDays(alarmTime);
        if (alarmTime == 0) {
            alarmBtn.setText(getString(R.string.add_reminder));
        } else if (diffDays < 1) {
            long diffHrs = TimeUnit.MILLISECONDS.toHours(alarmTime);
            if (diffHrs < 1) {
                long diffminutes = TimeUnit.MILLISECONDS.toMinutes(alarmTime);
                alarmBtn.setText(String.format(Locale.ENGLISH,
                        "%d Minutes Before", diffminutes));
            } else {
                alarmBtn.setText(String.format(Locale.ENGLISH,
                        "%d Hours Before", diffHrs));
            }
        } else {
            if (diffDays > 6) {

                long diffw = diffDays / 7L;
                alarmBtn.setText(String.format(Locale.ENGLISH, "%d Weeks Before", diffw));
            } else {
                alarmBtn.setText(String.format(Locale.ENGLISH, "%d Days Before", diffDays));
            }
        }
        // alarm end

        // set image
        Cursor images_row = db.getEventImages(_id);
        if (images_row != null) {
            if (images_row.moveToFirst()) {
                do {
                    String _id = images_row.getString(0);
                    String path = images_row.getString(4);
                    if (new File(path).exists()) {
                        ArrayList<String> item = new ArrayList<>();
                        item.add(_id);
                        item.add(path);
                        images.add(item);
                        Toast.makeText(getContext(), "Image Added", Toast.LENGTH_LONG).show();
                        // Appended after the placeholder, so the adapter position is always the
                        // images index plus 1.
                        imageAdapterItemList.add(new NoteImageItem(item.get(1)));
                        imageAdapter.notifyDataSetChanged();
                    }
                } while (images_row.moveToNext());
            }
        }

        // An empty location shows the default map and hides the clear button, and latAndLng stays
        // empty.
        if (data.get(7).equals("")) {
            Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=33.566836,73.148979&zoom=15&size=344x100&key=YOUR_API_KEY")
                    .transform(new CircleTransform(25, 0))
                    .fit()
                    .into(mapView);
            clearLocation.setVisibility(View.GONE);
        } else {
            // A local location is stored as "lat,lng:label". loc[0] is used as both map center and
            // marker, and loc[1], the rest after the first ':', is the label shown.
            String[] loc = data.get(7).split(":", 2);
            latAndLng = loc[0];
            String url = "https://maps.googleapis.com/maps/api/staticmap?center=" + loc[0] + "&zoom=15&size=344x100&scale=2&markers=color:red%7Clabel:S%7C" + loc[0] + "&key=YOUR_API_KEY";
            Picasso.get().load(url)
                    .transform(new CircleTransform(25, 0))
                    .fit()
                    .into(mapView);
            mapText.setText(loc[1]);
            clearLocation.setVisibility(View.VISIBLE);
        }
        calendarName.setText("Local");
    }

    /**
     * Reads one device event by id, and its reminders and attendees when the event has them, into
     * data, alarmTime, invites and the views. The selection is built as "_id=" followed by the id,
     * so it expects a numeric id.
     */
    public void populateWithGCalendarEvent(final String id) {

        Uri thisUri = Uri.parse("content://com.android.calendar/events");
        String[] EVENT_PROJECTION = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.CALENDAR_DISPLAY_NAME,
                CalendarContract.Events.ACCOUNT_NAME,
                CalendarContract.Events.HAS_ALARM,
                CalendarContract.Events.HAS_ATTENDEE_DATA
        };
        Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().
                query(thisUri, EVENT_PROJECTION, "_id=" + id, null, null);
        if (Objects.requireNonNull(cursor).moveToFirst()) {
            int EVENT_ID_INDEX = cursor.getColumnIndex(EVENT_PROJECTION[0]);
            int EVENT_TITLE_INDEX = cursor.getColumnIndex(EVENT_PROJECTION[1]);
            int EVENT_STARTING_DATE_INDEX = cursor.getColumnIndex(EVENT_PROJECTION[2]);
            int EVENT_ENDING_DATE_INDEX = cursor.getColumnIndex(EVENT_PROJECTION[3]);
            int EVENT_DESC_INDEX = cursor.getColumnIndex(EVENT_PROJECTION[4]);
            int EVENT_LOCATION_INDEX = cursor.getColumnIndex(EVENT_PROJECTION[5]);
            int EVENT_ALL_DAY_INDEX = cursor.getColumnIndex(EVENT_PROJECTION[6]);
            int CALENDAR_DISPLAY_NAME_INDEX = cursor.getColumnIndex(EVENT_PROJECTION[7]);
            int ACCOUNT_NAME_INDEX = cursor.getColumnIndex(EVENT_PROJECTION[8]);
            int HAS_ALARM_INDEX = cursor.getColumnIndex(EVENT_PROJECTION[9]);
            int HAS_INVITES_INDEX = cursor.getColumnIndex(EVENT_PROJECTION[10]);

            do {
                String _id = cursor.getString(EVENT_ID_INDEX);
                String _title = cursor.getString(EVENT_TITLE_INDEX);
                // DTSTART and DTEND are epoch-ms strings. A recurring event has no DTEND, and then
                // it ends as it starts.
                String start_date_time = getDateTimeStr(cursor.getString(EVENT_STARTING_DATE_INDEX));
                String end_date_time = getDateTimeStr(cursor.getString(cursor.isNull(EVENT_ENDING_DATE_INDEX) ? EVENT_STARTING_DATE_INDEX : EVENT_ENDING_DATE_INDEX));
                String _desc = cursor.getString(EVENT_DESC_INDEX);
                String _location = cursor.getString(EVENT_LOCATION_INDEX);
                String _allDay = cursor.getString(EVENT_ALL_DAY_INDEX);
                String _display_name = cursor.getString(CALENDAR_DISPLAY_NAME_INDEX);
                String _account_name = cursor.getString(ACCOUNT_NAME_INDEX);
                // Each flag is 1 when the event has matching rows in the reminders or attendees
                // table. Any other value skips that lookup.
                int _hasAlarm = cursor.getInt(HAS_ALARM_INDEX);
                int _hasInvites = cursor.getInt(HAS_INVITES_INDEX);

                // The text has the form "dd/MM/yyyy, HH:mm". Splitting on ',' leaves the time part
                // with a leading space.
                String[] start_date_time_split = start_date_time.split(",");
                String[] end_date_time_split = end_date_time.split(",");
                data.add(_id);
                data.add(start_date_time_split[0]);
                data.add(end_date_time_split[0]);

                data.add(start_date_time_split[1]);
                data.add(end_date_time_split[1]);

                data.add(_title);
                data.add(_desc);
                // A null location is stored as empty text, so the later comparison with "" treats
                // it as no location.
                if (_location == null)
                    data.add("");
                else
                    data.add(_location);
                // Stored as text, "0" or "1", and parsed again when the switch is set below.
                data.add(_allDay);
                data.add(_display_name);
                data.add(_account_name);
                // _______________________ getting Alarms Begin
                if (_hasAlarm == 1) {
                    Cursor cursor2 = null;
                    long col;
                    String[] REMINDER_PROJECTION = new String[]{
                            CalendarContract.Reminders._ID,
                            CalendarContract.Reminders.MINUTES,
                    };
                    String ContentProviderURL = "content://com.android.calendar/reminders";
                    Uri REMINDER_URI = Uri.parse(ContentProviderURL);
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

                        cursor2 = getActivity().getContentResolver().
                                query(REMINDER_URI, REMINDER_PROJECTION, "event_id=" + _id, null, null);
                    } else {
                        requestPermissions(READ_CALENDAR_PERMISSION_CODE);
                        // Returns before any view is filled. The grant handler calls this method
                        // again once READ_CALENDAR is granted.
                        return;
                    }
                    if (Objects.requireNonNull(cursor2).moveToFirst()) {
                        int REMINDER_COL = cursor2.getColumnIndex(REMINDER_PROJECTION[1]);
                        do {
                            col = cursor2.getLong(REMINDER_COL);
                            long diffDays = TimeUnit.MINUTES.toDays(col);
                            if (diffDays < 1) {
                                long diffHrs = TimeUnit.MINUTES.toHours(col);
                                if (diffHrs < 1) {
                                    long diffminutes = TimeUnit.MINUTES.toMinutes(col);
                                    alarmBtn.setText(String.format(Locale.ENGLISH,
                                            "%d Minutes Before", diffminutes));
                                } else {
                                    alarmBtn.setText(String.format(Locale.ENGLISH,
                                            "%d Hours Before", diffHrs));
                                }
                            } else {
                                if (diffDays > 6) {

                                    long diffw = diffDays / 7L;
                                    alarmBtn.setText(String.format(Locale.ENGLISH, "%d Weeks Before", diffw));
                                } else {
                                    alarmBtn.setText(String.format(Locale.ENGLISH, "%d Days Before", diffDays));
                                }
                            }
                            alarmTime = TimeUnit.MINUTES.toMillis(col);
                        } while (cursor2.moveToNext());
                    }
                }
                // _______________________ getting Alarms end
                if (_hasInvites == 1) {
                    String name = null, email = null;
                    String[] MAINATTENDEES_PROJECTION = new String[]{
                            CalendarContract.Attendees._ID,
                            CalendarContract.Attendees.ATTENDEE_NAME,
                            CalendarContract.Attendees.ATTENDEE_EMAIL,
                    };
                    String ContentProviderURL = "content://com.android.calendar/attendees";
                    Uri ATTENDEES_URI = Uri.parse(ContentProviderURL);
                    String mycalender = "event_id=" + _id;
                    Cursor cursor3 = getActivity().getContentResolver().
                            query(ATTENDEES_URI, MAINATTENDEES_PROJECTION, mycalender, null, null);
                    if (Objects.requireNonNull(cursor3).moveToFirst()) {
                        int name_index = cursor3.getColumnIndex(MAINATTENDEES_PROJECTION[1]);
                        int email_index = cursor3.getColumnIndex(MAINATTENDEES_PROJECTION[2]);


                        do {
                            name = cursor3.getString(name_index);
                            email = cursor3.getString(email_index);
                            invitesBtn.append(String.format("%s,", email));
                            invites.add(new SelectedInvitesData(name, email));
                        } while (cursor3.moveToNext());
                    }
                }
            } while (cursor.moveToNext());
            // From here allInvites and invites refer to the same list, until setInvites moves it
            // to allInvites and installs a new one.
            allInvites = invites;
            rSDate.setText(data.get(1));
            rEDate.setText(data.get(2));
            rSTime.setText(data.get(3));
            rETime.setText(data.get(4));
            title.setText(data.get(5));

            note.setText(data.get(6));
            if (Integer.parseInt(data.get(8)) == 0) {
                allDaySwitch.setChecked(false);
            } else {
                allDaySwitch.setChecked(true);
            }

            // Shows the calendar's display name above the account name.
            calendarName.setText(String.format("%s\n%s", data.get(9), data.get(10)));
            if (data.get(7).equals("")) {
                Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=33.566836,73.148979&zoom=15&size=344x100&key=YOUR_API_KEY")
                        .transform(new CircleTransform(25, 0))
                        .fit()
                        .into(mapView);
                clearLocation.setVisibility(View.GONE);
            } else {
                // Provider locations are plain text. Without a ':' the whole text is loc[0] and
                // becomes both map center and latAndLng. The full text is always shown. When it
                // contains a ':', the label is larger, may wrap and is centered; otherwise it is
                // smaller and on one line.
                String[] loc = data.get(7).split(":");
                latAndLng = loc[0];
                String url = "https://maps.googleapis.com/maps/api/staticmap?center=" + loc[0] + "&zoom=15&size=344x100&scale=2&markers=color:red%7Clabel:S%7C" + loc[0] + "&key=YOUR_API_KEY";
                Picasso.get().load(url)
                        .transform(new CircleTransform(25, 0))
                        .fit()
                        .into(mapView);
                mapText.setText(data.get(7));
                clearLocation.setVisibility(View.VISIBLE);
                if (loc.length > 1) {
                    mapText.setTextSize(20);
                    mapText.setSingleLine(false);
                    mapText.setGravity(Gravity.CENTER);
                } else {
                    mapText.setTextSize(14);
                    mapText.setSingleLine(true);

                }
            }
        }
        cursor.close();
    }

    /**
     * This converts an epoch-ms string to "dd/MM/yyyy, HH:mm" in the default time zone. The comma
     * lets callers split the date from the time.
     */
    public static String getDateTimeStr(String dateTimeStr) {
        // Long.parseLong throws NumberFormatException on null or non-numeric text, so callers must
        // pass a DTSTART or DTEND value that is present.
        long dateTimeLong = Long.parseLong(dateTimeStr);
        Date date = new Date(dateTimeLong);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.ENGLISH);
        return format.format(date);
    }

    ArrayAdapter<CharSequence> repeatAdapter;
    private static final String DATE_TIME_FORMAT = "dd/MM/yyyy, hh:mm";

    /**
     * Opens a date picker for editText and writes the picked date back as dd/MM/yyyy.
     */
    private void datePicker(final TextInputEditText editText) {
        // A negative limit keeps trailing empty strings, giving [dd, MM, yyyy].
        String[] intDate = Objects.requireNonNull(rSDate.getText()).toString().split("/", -2);
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        DatePickerDialog dpd = new DatePickerDialog(Objects.requireNonNull(getActivity()), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The picker's month is zero-based, so 1 is added. Day 5 of month index 2 is
                // written as 05/03/ followed by the four-digit year.
                editText.setText(String.format(Locale.ENGLISH, "%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year));
                isDataUpdated = true;
            }
        }, day, month, year);

        // 100000 ms is 100 seconds, so days before today cannot be picked while today stays
        // pickable.
        dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 100000);
        // The dialog moves to the start field's date, replacing the date handed to the
        // constructor. Index 2 is the year, index 1 the one-based month, converted back to
        // zero-based, and index 0 the day.
        dpd.updateDate(Integer.parseInt(intDate[2]), Integer.parseInt(intDate[1]) - 1,
                Integer.parseInt(intDate[0]));
        dpd.setTitle("Select Date");
        dpd.show();
    }

    /**
     * Opens at the current time, not the field's value, in 24-hour mode. It writes zero-padded
     * HH:mm, so 9 and 5 give "09:05", the form the local save splits on ':'.
     */
    private void timePicker(final TextInputEditText editText) {
        Calendar currentTime = Calendar.getInstance();
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);

        TimePickerDialog tpd = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minuteOfHour) {
                        editText.setText(String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minuteOfHour));
                        isDataUpdated = true;
                    }
                }, hour, minute, true);
        tpd.setTitle("Select Time");
        tpd.show();
    }

    /**
     * Maps one of this class's request codes to the permission it needs and asks for it through
     * the Fragment's own requestPermissions, so the answer comes back to this fragment's
     * onRequestPermissionsResult with the same code. Only the location and storage requests first
     * show an explanation when the system says one is due, and there the Ok button makes the
     * request.
     */
    private void requestPermissions(int PERMISSION_CODE) {
        if (PERMISSION_CODE == LOCATION_PERMISSION_CODE) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()), Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Location Permission Needed")
                        .setMessage("Location Permission is required to access your current location and location based tasks")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_CODE);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create().show();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_CODE);
            }
        }

        if (PERMISSION_CODE == WRITE_STORAGE_PERMISSION) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Write Storage Permission")
                        .setMessage("Permission is required to save pictures in your storage.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create().show();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION);
            }
        }

        if (PERMISSION_CODE == GALLERY) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY);
        }

        if (PERMISSION_CODE == CAMERA) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
        }

        if (PERMISSION_CODE == READ_CALENDAR_PERMISSION_CODE) {
            requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, READ_CALENDAR_PERMISSION_CODE);
        }
        if (PERMISSION_CODE == WRITE_CALENDAR_PERMISSION_CODE) {
            requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, WRITE_CALENDAR_PERMISSION_CODE);
        }

        if (PERMISSION_CODE == WRITE_CALENDAR_PERMISSION_DELETE) {
            requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, WRITE_CALENDAR_PERMISSION_DELETE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request asks for a single permission, so only grantResults[0] is checked. An empty
        // array, as when the request is interrupted, counts as denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                try {
                    // A location grant goes straight on to the place picker that the map tap
                    // wanted.
                    startActivityForResult(builder.build(Objects.requireNonNull(getActivity())), PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == WRITE_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                takePhotoFromCamera();
            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }

        // Repeats the delete-button work after write access is granted, without asking for
        // confirmation again.
        if (requestCode == WRITE_CALENDAR_PERMISSION_DELETE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                ContentResolver cr = Objects.requireNonNull(getActivity()).getContentResolver();
                Uri deleteUri;
                deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(_id));
                int delCount = cr.delete(deleteUri, null, null);
                if (delCount > 0) {
                    getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                    if (parent != null)
                        ((CalendarFragment) parent).deleteItem(_id);
                    onButtonPressed(null);

                    unlockDrawer();
                    ft.hide(this);
                    ft.commit();
                    deleteSound();
                } else {
                    Toast.makeText(getContext(), "Event Not Deleted", Toast.LENGTH_SHORT).show();
                }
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

        // A camera grant is not enough on its own: storage write is still needed. When it is
        // missing, storage is requested, and that grant calls takePhotoFromCamera.
        if (requestCode == CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    takePhotoFromCamera();
                } else {
                    requestPermissions(WRITE_STORAGE_PERMISSION);
                }
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == READ_CALENDAR_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                // Loads the device event that onViewCreated could not read.
                populateWithGCalendarEvent(_id);
            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == WRITE_CALENDAR_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                // Runs the device-event update that Done could not run.
                insertInGCalendar();
            } else {
                Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * The two click players and the TouchSound flag, all set in onViewCreated.
     */
    MediaPlayer doneSound,deletSound;
    boolean touchSoundEnabled;
    /**
     * When sounds are off, the player is released rather than started.
     */
    private void deleteSound(){
        if (touchSoundEnabled){
            if (deletSound != null){
                deletSound.start();
            }
        }else {
            if (deletSound != null){
                deletSound.release();
            }
        }
    }

    /**
     * Same rule as deleteSound, applied to the click played after a successful save.
     */
    private void doneSound(){
        if (touchSoundEnabled){
            if (doneSound != null){
                doneSound.start();
            }
        }else {
            if (doneSound != null){
                doneSound.release();
            }
        }
    }

    /**
     * Offers gallery or camera. Item 0 needs READ_EXTERNAL_STORAGE, and item 1 needs both CAMERA
     * and WRITE_EXTERNAL_STORAGE, each requested in turn when missing.
     */
    public void showPictureDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getContext());
        pictureDialog.setTitle("Select Action");
        String[] pictureDialogItems = {
                "Choose from Gallery",
                "Take a Picture"};
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    choosePhotoFromGallery();
                                } else {
                                    requestPermissions(GALLERY);
                                }
                                break;
                            case 1:
                                if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        takePhotoFromCamera();
                                    } else {
                                        requestPermissions(WRITE_STORAGE_PERMISSION);
                                    }
                                } else {
                                    requestPermissions(CAMERA);
                                }


                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    /**
     * The chosen picture comes back in onActivityResult under GALLERY.
     */
    public void choosePhotoFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY);
    }

    /**
     * A new media-store entry is created first, and its URI is kept in imageUri. The camera writes
     * the picture there, and onActivityResult reads it back from the same field.
     */
    private void takePhotoFromCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");
        imageUri = Objects.requireNonNull(getActivity()).getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled place pick, gallery pick or capture returns here, so no flow below sees it.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                Place place = PlacePicker.getPlace(Objects.requireNonNull(getActivity()), data);
                LatLng latLng = place.getLatLng();
                // The label is "name,address". The save joins it after the coordinates, for
                // example "lat,lng:name,address".
                mapText.setText(String.format("%s,%s", place.getName(), place.getAddress()));
                clearLocation.setVisibility(View.VISIBLE);
                // Built from the two doubles' string forms. It is used both for saving and as
                // center and marker of the map picture.
                latAndLng = latLng.latitude + "," + latLng.longitude;
                isDataUpdated = true;
                String url = "https://maps.googleapis.com/maps/api/staticmap?center=" + latAndLng + "&zoom=15&size=344x100&scale=2&markers=color:red%7Clabel:S%7C" + latAndLng + "&key=YOUR_API_KEY";
                Picasso.get().load(url)
                        .transform(new CircleTransform(25, 0))
                        .fit()
                        .into(mapView);
                String attribution = String.format("Place: %s", place.getName());
                Toast.makeText(getContext(), attribution, Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == GALLERY) {
            if (data != null) {
                Uri contentUri = data.getData();
                Toast.makeText(getContext(), "Image Selected", Toast.LENGTH_SHORT).show();
                // The DATA column holds the picture's file path, which is what images and the
                // adapter store.
                String[] projection = {MediaStore.Images.Media.DATA};
                if (contentUri != null) {
                    Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(contentUri, projection, null, null, null);
                    if (cursor != null) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        ArrayList<String> paths = new ArrayList<>();
                        // A null id marks the picture as new, so the next local save inserts it.
                        paths.add(null);
                        paths.add(cursor.getString(column_index));
                        images.add(paths);
                        imageAdapterItemList.add(new NoteImageItem(paths.get(1)));
                        imageAdapter.notifyDataSetChanged();
                        isDataUpdated = true;
                        cursor.close();
                    }
                }
            }
        } else if (requestCode == CAMERA) {
            Bitmap thumbnail = null;
            try {
                thumbnail = MediaStore.Images.Media.getBitmap(
                        getActivity().getContentResolver(), imageUri);
                DisplayMetrics mDisplayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
                int mDisplayWidth = mDisplayMetrics.widthPixels;
                int mDisplayHeight = mDisplayMetrics.heightPixels;
                // The photo is stretched to exactly the screen's width and height, whatever its
                // own proportions.
                Bitmap bitmap = Bitmap.createScaledBitmap(thumbnail, mDisplayWidth, mDisplayHeight, true);
                createDirectory(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Compresses the bitmap as JPEG at quality 90 into memory, then saves it into the image
     * folder, creating the folder first if needed. When mkdirs fails, nothing is saved.
     */
    public void createDirectory(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File directory = new File(
                Environment.getExternalStorageDirectory() + ImageDirectory);
        if (!directory.exists()) {
            if (directory.mkdirs()) {
                saveImage(directory, bytes);
            }
        } else {
            saveImage(directory, bytes);
        }
    }

    public void saveImage(File directory, ByteArrayOutputStream bytes) {
        try {
            // Named by the current time in milliseconds. If a file with that name already exists,
            // createNewFile returns false and nothing is written or added.
            File f = new File(directory, Calendar.getInstance()
                    .getTimeInMillis() + ".jpg");
            if (f.createNewFile()) {
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());
                // The media scanner is told about the new JPEG so gallery apps list it.
                MediaScannerConnection.scanFile(getContext(),
                        new String[]{f.getPath()},
                        new String[]{"image/jpeg"}, null);
                fo.close();
                Log.d("TAG", "File Saved::--->" + f.getAbsolutePath());
                // Added with a null id like a gallery pick, so the next local save inserts it into
                // the database.
                images.add(new ArrayList<>(Arrays.asList(null, f.getAbsolutePath())));
                imageAdapterItemList.add(new NoteImageItem(f.getAbsolutePath()));
                imageAdapter.notifyDataSetChanged();
                isDataUpdated = true;
                Toast.makeText(getContext(), "Image Saved!", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Updates the existing device event with the fields' values, then its attendees and reminder,
     * and closes the fragment on success. A date or time that does not parse only logs the
     * ParseException, and nothing is written.
     */
    private void insertInGCalendar() {
        String location;
        if (latAndLng.equals(""))
            location = "";
        else
            location = latAndLng + ":" + mapText.getText().toString();
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
        try {
            // Joins each date and time with a space to match "dd/MM/yyyy HH:mm".
            Date endDate = formatter.parse(rEDate.getText() + " " + rETime.getText());
            Date startDate = formatter.parse(rSDate.getText() + " " + rSTime.getText());
            values.put(CalendarContract.Events.TITLE, Objects.requireNonNull(title.getText()).toString());
            values.put(CalendarContract.Events.DTSTART, startDate.getTime());
            values.put(CalendarContract.Events.DTEND, endDate.getTime());
            values.put(CalendarContract.Events.DESCRIPTION, (Objects.requireNonNull(note.getText()).toString()));
            if (!location.equals("")) {
                String[] post_loc = location.split(":", 2);
                // Only the label part goes into EVENT_LOCATION, with any ':' of its own. The
                // coordinates before the first ':' are not written to the calendar.
                values.put(CalendarContract.Events.EVENT_LOCATION, post_loc[1]);
            } else {
                values.put(CalendarContract.Events.EVENT_LOCATION, "");
            }
            // HAS_ALARM and HAS_ATTENDEE_DATA are only set here, never cleared, when there is no
            // alarm or no attendee.
            if (alarmTime != 0)
                values.put(CalendarContract.Events.HAS_ALARM, true);
            if (invites.size() > 0)
                values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, true);
            Uri uri;
            // The event's row is addressed by the id from setData.
            uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(_id));
            int result = cr.update(uri, values, null, null);
            if (result > 0) {
                if (invites.size() > 0) {
                    // The id parsed back from the URI's last segment is the same event id, used
                    // for the attendee and reminder rows.
                    long calID = Long.parseLong(uri.getLastPathSegment());
                    ContentValues valuesInvite = new ContentValues();
                    // When setInvites has run, allInvites holds the earlier list. This leaves only
                    // the earlier entries that are absent from the new one, whose rows are deleted.
                    allInvites.removeAll(invites);
                    for (SelectedInvitesData invite : allInvites)
                        cr.delete(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.EVENT_ID + "=? AND " + CalendarContract.Attendees.ATTENDEE_EMAIL + "=?", new String[]{_id, invite.getEmail()});
                    for (SelectedInvitesData invite : invites) {

                        valuesInvite.put(CalendarContract.Attendees.EVENT_ID, calID);
                        valuesInvite.put(CalendarContract.Attendees.ATTENDEE_NAME, invite.getName());
                        valuesInvite.put(CalendarContract.Attendees.ATTENDEE_EMAIL, invite.getEmail());
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(WRITE_CALENDAR_PERMISSION_CODE);
                        }
                        // The event's row for this e-mail is updated, or added when it has none.
                        if (cr.update(CalendarContract.Attendees.CONTENT_URI, valuesInvite, CalendarContract.Attendees.EVENT_ID + "=? AND " + CalendarContract.Attendees.ATTENDEE_EMAIL + "=?", new String[]{_id, invite.getEmail()}) == 0)
                            cr.insert(CalendarContract.Attendees.CONTENT_URI, valuesInvite);
                    }
                }

                if (!(alarmTime == 0)) {
                    long calID = Long.parseLong(uri.getLastPathSegment());
                    ContentValues valuesAlarm = new ContentValues();
                    // The reminder is stored in minutes, so 900000 ms gives 15.
                    valuesAlarm.put(CalendarContract.Reminders.MINUTES, TimeUnit.MILLISECONDS.toMinutes(alarmTime));
                    valuesAlarm.put(CalendarContract.Reminders.EVENT_ID, calID);
                    valuesAlarm.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    // The event's reminder rows are updated, or one is added when it has none.
                    if (cr.update(CalendarContract.Reminders.CONTENT_URI, valuesAlarm, CalendarContract.Reminders.EVENT_ID + "=?", new String[]{_id}) == 0)
                        cr.insert(CalendarContract.Reminders.CONTENT_URI, valuesAlarm);
                    // The parent's content is shown again before the drawer is unlocked and this
                    // fragment is hidden.
                    getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                    if (parent != null) {
                        ((CalendarFragment) parent).updateList(String.valueOf(calID), Objects.requireNonNull(rSDate.getText()).toString(), Objects.requireNonNull(rEDate.getText()).toString(), Objects.requireNonNull(rSTime.getText()).toString(), Objects.requireNonNull(rETime.getText()).toString(), title.getText().toString(), note.getText().toString(), location, "Event", "Not Local");
                    }
                    unlockDrawer();
                    ft.hide(this);
                    ft.commit();
                    doneSound();
                } else {
                    getActivity().findViewById(parentContentViewId).setVisibility(View.VISIBLE);
                    unlockDrawer();
                    ft.hide(this);
                    ft.commit();
                    doneSound();
                }
                // The number of updated rows is put in front of the message text.
                Toast.makeText(getContext(), result + "Event Updated", Toast.LENGTH_LONG).show();
                if (parent != null)
                    ((CalendarFragment) parent).updateList(uri.getLastPathSegment(), String.valueOf(rSDate.getText()), String.valueOf(rEDate.getText()), String.valueOf(rSTime.getText()), String.valueOf(rETime.getText()), title.getText().toString(), note.getText().toString(), location, "Event", "Not Local");
                // Lets the host know the event changed. The host receives null, as in every call
                // here.
                onButtonPressed(null);
            } else {
                Toast.makeText(getContext(), "Event did not update", Toast.LENGTH_SHORT).show();
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the adapter position of a removed picture. Position p maps to images entry p -
     * 1, because index 0 of the adapter is the placeholder; position 1, for example, is images[0].
     * The image row is deleted by its stored id before the entry is dropped.
     */
    public void onClickCalled(int pos) {
        db.deleteImageById(images.get(pos - 1).get(0));
        images.remove(pos - 1);
    }
    private OnFragmentInteractionListener mListener;

    /**
     * Forwards to the host activity when one is attached; otherwise does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
        // fails with a RuntimeException naming the context.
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
        // Cleared so that onButtonPressed does nothing once the fragment is detached.
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the DBHandler opened in onViewCreated, so database work has to finish before the
        // view is destroyed.
        db.close();
    }

    /**
     * Callback the host activity implements to hear about saves and deletes. This fragment always
     * passes null.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
