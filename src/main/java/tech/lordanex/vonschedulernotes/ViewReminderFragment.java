package tech.lordanex.vonschedulernotes;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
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
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Shows one reminder of the app database. It is read-only until Edit is pressed; Done writes it
 * back and moves its alarm, Delete removes it and cancels its alarm. The parent (a
 * CalendarFragment) is null when opened from search, and the host may have no drawer.
 */
public class ViewReminderFragment extends Fragment {
    private static final int GALLERY = 21, CAMERA = 22;
    private static final int LOCATION_PERMISSION_CODE = 23;
    private static final int PLACE_PICKER_REQUEST = 24;
    private static final int WRITE_STORAGE_PERMISSION = 25;
    private static final String ImageDirectory = "/VonScheduler/Images";

    String _id;
    int parentContentViewId;
    Fragment parent;
    /**
     * The stored row: 0 id, 1 date, 2 time, 3 title, 4 note, 5 location.
     */
    ArrayList<String> data = new ArrayList<>();
    String latAndLng = "";
    ArrayList<NoteImageItem> imageAdapterItemList = new ArrayList<>();
    /**
     * Each entry is [database id or null, file path]; null marks an image added since loading.
     */
    ArrayList<ArrayList<String>> images = new ArrayList<>();
    NoteImageAdapter imageAdapter;
    private PlacePicker.IntentBuilder builder;
    /**
     * Set by any edit. When set, back asks before discarding.
     */
    boolean isDataUpdated = false;

    TextInputEditText rDate, rTime, title, note;
    TextInputLayout layout_Date, layout_Time;
    ImageView mapView;
    TextView mapText;
    Button clearLocation;
    ImageButton backBtn, deleteBtn, editBtn, doneBtn;
    RecyclerView imageView;

    DBHandler db;
    SharedPreferences preferences;
    boolean touchSoundEnabled;
    MediaPlayer doneSound, deleteSound;
    /**
     * Shared by every close path and committed once, so each path disables the buttons.
     */
    FragmentTransaction ft;
    Uri imageUri;
    private OnFragmentInteractionListener mListener;

    public ViewReminderFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_reminder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        db = new DBHandler(getActivity());
        preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("settings", Context.MODE_PRIVATE);
        touchSoundEnabled = preferences.getBoolean("TouchSound", true);
        doneSound = MediaPlayer.create(getActivity(), R.raw.click);
        deleteSound = MediaPlayer.create(getActivity(), R.raw.deletesound);

        rDate = view.findViewById(R.id.dateViewR);
        rTime = view.findViewById(R.id.timeViewR);
        layout_Date = view.findViewById(R.id.dateInputViewR);
        layout_Time = view.findViewById(R.id.timeInputViewR);
        title = view.findViewById(R.id.TitleViewR);
        note = view.findViewById(R.id.NoteViewR);
        mapView = view.findViewById(R.id.mapViewViewR);
        mapText = view.findViewById(R.id.mapViewTextViewR);
        clearLocation = view.findViewById(R.id.clear_locationViewR);
        imageView = view.findViewById(R.id.imageViewViewR);
        backBtn = view.findViewById(R.id.view_reminder_fragment_back);
        editBtn = view.findViewById(R.id.view_reminder_fragment_edit);
        deleteBtn = view.findViewById(R.id.view_reminder_fragment_delete);
        doneBtn = view.findViewById(R.id.view_reminder_fragment_done);

        imageView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        imageAdapter = new NoteImageAdapter(imageAdapterItemList, getActivity(), this,
                R.id.view_reminder_content, R.id.reminderImageContainerViewR);
        imageView.setAdapter(imageAdapter);
        populate();
        rDate.setKeyListener(null);
        rTime.setKeyListener(null);
        setEditable(false);

        View.OnClickListener dateClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker(Objects.requireNonNull(rDate.getText()).toString().split("/", -2));
            }
        };
        layout_Date.setOnClickListener(dateClick);
        rDate.setOnClickListener(dateClick);
        View.OnClickListener timeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker();
            }
        };
        layout_Time.setOnClickListener(timeClick);
        rTime.setOnClickListener(timeClick);

        builder = new PlacePicker.IntentBuilder();
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    openPlacePicker();
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_CODE);
                }
            }
        });
        clearLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                latAndLng = "";
                mapText.setText(R.string.tap_to_add_location);
                clearLocation.setVisibility(View.GONE);
                isDataUpdated = true;
                Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=33.566836,73.148979&zoom=15&size=344x100&key=YOUR_API_KEY")
                        .transform(new CircleTransform(25, 0)).fit().into(mapView);
            }
        });

        TextWatcher watcher = new TextWatcher() {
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
        };
        title.addTextChangedListener(watcher);
        note.addTextChangedListener(watcher);

        ft = Objects.requireNonNull(getFragmentManager()).beginTransaction();
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
                InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    back();
                    return true;
                }
                return false;
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditable(true);
                editBtn.setVisibility(View.GONE);
                deleteBtn.setVisibility(View.GONE);
                doneBtn.setVisibility(View.VISIBLE);
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                alertDialog.setIcon(R.drawable.ic_warning);
                alertDialog.setTitle("Delete Confirmation");
                alertDialog.setMessage("Are you sure you want to delete this reminder?");
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (db.deleteReminderById(_id)) {
                            // PendingIntent matching ignores extras: the same request code
                            // finds the alarm set on save.
                            AlarmManager alarmManager = (AlarmManager) Objects.requireNonNull(getActivity()).getSystemService(Context.ALARM_SERVICE);
                            Objects.requireNonNull(alarmManager).cancel(PendingIntent.getBroadcast(getActivity(), Integer.parseInt(_id),
                                    new Intent(getActivity(), NotificationReceiver.class), 0));
                            if (parent != null)
                                ((CalendarFragment) parent).deleteItem(_id);
                            close();
                            if (touchSoundEnabled && deleteSound != null)
                                deleteSound.start();
                        } else {
                            Toast.makeText(getContext(), "Reminder Not Deleted", Toast.LENGTH_SHORT).show();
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
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                String location = latAndLng.equals("") ? "" : latAndLng + ":" + mapText.getText().toString();
                Calendar calendar = Calendar.getInstance();
                String[] intTime = Objects.requireNonNull(rTime.getText()).toString().split(":");
                String[] intDate = Objects.requireNonNull(rDate.getText()).toString().split("/", -2);
                calendar.set(Integer.parseInt(intDate[2]), Integer.parseInt(intDate[1]) - 1,
                        Integer.parseInt(intDate[0]), Integer.parseInt(intTime[0]), Integer.parseInt(intTime[1]), 0);

                boolean result = db.updateReminder(_id, rDate.getText().toString(), rTime.getText().toString(),
                        Objects.requireNonNull(title.getText()).toString(), Objects.requireNonNull(note.getText()).toString(), location);
                // Only images added since loading (null id) are inserted.
                for (int i = 0; i < images.size(); i++) {
                    if (result && images.get(i).get(0) == null) {
                        result = db.insertImage(0, Integer.parseInt(_id), 0, images.get(i).get(1));
                    }
                }
                if (result) {
                    Intent intent = new Intent(getActivity(), NotificationReceiver.class);
                    intent.putExtra("Note", note.getText().toString());
                    intent.putExtra("Title", title.getText().toString());
                    // The reminder id is the request code, so this replaces the alarm set before,
                    // and FLAG_UPDATE_CURRENT gives it the new title and note.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), Integer.parseInt(_id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    Objects.requireNonNull(alarmManager).set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    Toast.makeText(getContext(), "Reminder Updated For " + calendar.getTime(), Toast.LENGTH_LONG).show();
                    if (parent != null)
                        ((CalendarFragment) parent).updateList(_id, rDate.getText().toString(), "", rTime.getText().toString(), "",
                                title.getText().toString(), note.getText().toString(), location, "Reminder", "Local");
                    close();
                    if (touchSoundEnabled && doneSound != null)
                        doneSound.start();
                } else {
                    Toast.makeText(getContext(), "Reminder Update Failed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reads the reminder (getReminderById) and its images (getReminderImages) into the views.
     */
    private void populate() {
        Cursor row = db.getReminderById(_id);
        if (row.moveToFirst()) {
            for (int i = 0; i < 6; i++)
                data.add(row.getString(i));
        }
        row.close();
        rDate.setText(data.get(1));
        rTime.setText(data.get(2));
        title.setText(data.get(3));
        note.setText(data.get(4));

        imageAdapterItemList.add(new NoteImageItem(null));
        Cursor imagesRow = db.getReminderImages(_id);
        if (imagesRow.moveToFirst()) {
            do {
                ArrayList<String> image = new ArrayList<>();
                image.add(imagesRow.getString(0));
                image.add(imagesRow.getString(4));
                images.add(image);
                imageAdapterItemList.add(new NoteImageItem(image.get(1)));
            } while (imagesRow.moveToNext());
        }
        imagesRow.close();
        imageAdapter.notifyDataSetChanged();

        if (data.get(5).equals("")) {
            Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=33.566836,73.148979&zoom=15&size=344x100&key=YOUR_API_KEY")
                    .transform(new CircleTransform(25, 0)).fit().into(mapView);
            clearLocation.setVisibility(View.GONE);
        } else {
            // Stored as "lat,lng:label".
            String[] loc = data.get(5).split(":", 2);
            latAndLng = loc[0];
            Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=" + loc[0] + "&zoom=15&size=344x100&scale=2&markers=color:red%7Clabel:S%7C" + loc[0] + "&key=YOUR_API_KEY")
                    .transform(new CircleTransform(25, 0)).fit().into(mapView);
            mapText.setText(loc[1]);
            clearLocation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Read-only until Edit: the fields, the place and the image strip are enabled together.
     */
    private void setEditable(boolean editable) {
        layout_Date.setEnabled(editable);
        layout_Time.setEnabled(editable);
        rDate.setEnabled(editable);
        rTime.setEnabled(editable);
        title.setEnabled(editable);
        note.setEnabled(editable);
        mapView.setEnabled(editable);
        clearLocation.setEnabled(editable);
        imageView.setEnabled(editable);
    }

    private void back() {
        if (isDataUpdated) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            alertDialog.setTitle("Discard Reminder?");
            alertDialog.setMessage("Are you sure you want to discard this reminder?");
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    close();
                }
            });
            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.create().show();
        } else {
            close();
        }
    }

    /**
     * Shows the parent content again, unlocks the drawer if the host has one and hides this view.
     */
    private void close() {
        Objects.requireNonNull(getActivity()).findViewById(parentContentViewId).setVisibility(View.VISIBLE);
        DrawerLayout layout = getActivity().findViewById(R.id.drawer_layout);
        if (layout != null) {
            layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        ft.hide(ViewReminderFragment.this);
        backBtn.setEnabled(false);
        deleteBtn.setEnabled(false);
        doneBtn.setEnabled(false);
        ft.commit();
    }

    /**
     * Must be called before the view is created. parentContentViewId names the view made visible
     * again when this fragment closes.
     */
    public void setData(String id, int parentContentViewId) {
        _id = id;
        this.parentContentViewId = parentContentViewId;
    }

    public void setParent(Fragment fragment) {
        parent = fragment;
    }

    private void datePicker(String[] date) {
        DatePickerDialog dpd = new DatePickerDialog(Objects.requireNonNull(getActivity()), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                rDate.setText(String.format(Locale.ENGLISH, "%02d/%02d/%04d", day, month + 1, year));
                isDataUpdated = true;
            }
        }, Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]));
        dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 100000);
        dpd.setTitle("Select Date");
        dpd.show();
    }

    private void timePicker() {
        String[] time = Objects.requireNonNull(rTime.getText()).toString().split(":");
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                rTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute));
                isDataUpdated = true;
            }
        }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), true);
        tpd.setTitle("Select Time");
        tpd.show();
    }

    private void openPlacePicker() {
        try {
            startActivityForResult(builder.build(Objects.requireNonNull(getActivity())), PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Choice 0 picks from the gallery, choice 1 takes a photo, each after its permissions.
     */
    public void showPictureDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getContext());
        pictureDialog.setTitle("Select Action");
        String[] pictureDialogItems = {"Choose from Gallery", "Take a Picture"};
        pictureDialog.setItems(pictureDialogItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        choosePhotoFromGallery();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY);
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
                    } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION);
                    } else {
                        takePhotoFromCamera();
                    }
                }
            }
        });
        pictureDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
            if (requestCode == LOCATION_PERMISSION_CODE) {
                openPlacePicker();
            } else if (requestCode == GALLERY) {
                choosePhotoFromGallery();
            } else if (requestCode == CAMERA && ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION);
            } else if (requestCode == CAMERA || requestCode == WRITE_STORAGE_PERMISSION) {
                takePhotoFromCamera();
            }
        } else {
            Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
        }
    }

    public void choosePhotoFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY);
    }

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
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
            Place place = PlacePicker.getPlace(Objects.requireNonNull(getActivity()), data);
            LatLng latLng = place.getLatLng();
            latAndLng = latLng.latitude + "," + latLng.longitude;
            mapText.setText(String.format("%s,%s", place.getName(), place.getAddress()));
            clearLocation.setVisibility(View.VISIBLE);
            isDataUpdated = true;
            Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=" + latAndLng + "&zoom=15&size=344x100&scale=2&markers=color:red%7Clabel:S%7C" + latAndLng + "&key=YOUR_API_KEY")
                    .transform(new CircleTransform(25, 0)).fit().into(mapView);
        } else if (requestCode == GALLERY && data != null && data.getData() != null) {
            Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(data.getData(),
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    addImage(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                    Toast.makeText(getContext(), "Image Selected", Toast.LENGTH_SHORT).show();
                }
                cursor.close();
            }
        } else if (requestCode == CAMERA) {
            try {
                Bitmap thumbnail = MediaStore.Images.Media.getBitmap(Objects.requireNonNull(getActivity()).getContentResolver(), imageUri);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                thumbnail = Bitmap.createScaledBitmap(thumbnail, displayMetrics.widthPixels, displayMetrics.heightPixels, true);
                saveImage(thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void saveImage(Bitmap thumbnail) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File directory = new File(Environment.getExternalStorageDirectory() + ImageDirectory);
        File f = new File(directory, Calendar.getInstance().getTimeInMillis() + ".jpg");
        if ((directory.exists() || directory.mkdirs()) && f.createNewFile()) {
            FileOutputStream outputStream = new FileOutputStream(f);
            outputStream.write(bytes.toByteArray());
            outputStream.close();
            MediaScannerConnection.scanFile(getContext(), new String[]{f.getPath()}, new String[]{"image/jpeg"}, null);
            addImage(f.getAbsolutePath());
            Toast.makeText(getContext(), "Image Saved!", Toast.LENGTH_SHORT).show();
        }
    }

    private void addImage(String path) {
        ArrayList<String> image = new ArrayList<>();
        image.add(null);
        image.add(path);
        images.add(image);
        imageAdapterItemList.add(new NoteImageItem(path));
        imageAdapter.notifyDataSetChanged();
        isDataUpdated = true;
    }

    /**
     * pos is an adapter position: slot 0 is the add tile, so images index is pos - 1. A stored
     * image is deleted from the database at once; a new one's null id matches no row.
     */
    public void onClickCalled(int pos) {
        db.deleteImageById(images.get(pos - 1).get(0));
        images.remove(pos - 1);
        isDataUpdated = true;
    }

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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        db.close();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
