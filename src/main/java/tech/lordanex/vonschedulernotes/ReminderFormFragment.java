/*
 * Runs the form steps that the reminder screens share: pickers that write the date and time as
 * fixed-format text, a place picker whose result becomes latAndLng plus a map image, and image
 * picking from the gallery or the camera that ends in addImage. Permission requests and started
 * activities both report back to this fragment, and the result callbacks use the request code to
 * resume the step that was waiting. Every change made through a picker, the text watcher, the
 * clear button or addImage sets isDataEntered, and back() reads that flag. Before setUpForm or
 * addImage runs, a subclass must assign db, every view and imageAdapter, and rDate and rTime must
 * already hold text the pickers can parse.
 */
package tech.lordanex.vonschedulernotes;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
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
 * What the two reminder forms share: AddReminderFragment creates a reminder and
 * ViewReminderFragment shows, edits and deletes one. Both have a date and a time, a title, a note,
 * a place and images. A subclass finds its views, then calls setUpForm; it keeps its own images
 * list and says how the form closes.
 */
public abstract class ReminderFormFragment extends Fragment {
    /**
     * All request codes share onActivityResult and onRequestPermissionsResult, so they must be
     * distinct.
     */
    static final int GALLERY = 11, CAMERA = 12;
    /**
     * Used only as a permission request code; a grant opens the place picker.
     */
    static final int LOCATION_PERMISSION_CODE = 13;
    /**
     * Used only as an activity request code; onActivityResult reads the chosen Place under it.
     */
    static final int PLACE_PICKER_REQUEST = 14;
    /**
     * Requested only after CAMERA is held; its grant starts the photo capture.
     */
    static final int WRITE_STORAGE_PERMISSION = 15;
    /**
     * Joined as a string to the external storage root in saveImage, so the leading slash is
     * needed.
     */
    static final String ImageDirectory = "/VonScheduler/Images";

    /**
     * Holds "lat,lng" from the place picker or the stored place and is empty when no place is set.
     */
    String latAndLng = "";
    /**
     * Index 0 of imageAdapterItemList is the null-path add tile, so the adapter list is always one
     * longer than the subclass's images.
     */
    ArrayList<NoteImageItem> imageAdapterItemList = new ArrayList<>();
    /**
     * Set by the subclass before the first addImage, which notifies it after every append.
     */
    NoteImageAdapter imageAdapter;
    /**
     * Built in setUpForm, so openPlacePicker can only run after setUpForm.
     */
    private PlacePicker.IntentBuilder builder;

    /**
     * rDate must hold "dd/MM/yyyy" and rTime "HH:mm" before the first picker click, because the
     * click handlers parse them with Integer.parseInt to seed the dialogs.
     */
    TextInputEditText rDate, rTime, title, note;
    TextInputLayout layout_Date, layout_Time;
    ImageView mapView;
    TextView mapText;
    Button clearLocation;
    ImageButton doneBtn, backBtn;
    RecyclerView imageView;

    /**
     * Read by the subclass from the "TouchSound" setting; it decides whether doneSound plays.
     */
    boolean touchSoundEnabled;
    SharedPreferences preferences;
    /**
     * MediaPlayer.create returns null when it cannot create the player, so every start is guarded
     * by a null check.
     */
    MediaPlayer doneSound;
    /**
     * Any edit sets this flag. When it is set, back asks before discarding.
     */
    boolean isDataEntered = false;
    /**
     * Opened by the subclass and closed in onDestroyView.
     */
    DBHandler db;
    /**
     * One transaction per view, committed once: every path that commits disables the buttons.
     */
    FragmentTransaction ft;
    /**
     * Must survive from takePhotoFromCamera until the CAMERA result, which reads the photo from
     * it.
     */
    Uri imageUri;

    /**
     * Shows the form's parent content again, or finishes a floating form.
     */
    abstract void close();

    /**
     * Wires the pickers, the place, the edit watcher and back, once the subclass has found its views.
     * The date and time change only through the pickers, which keeps them in the "dd/MM/yyyy" and
     * "HH:mm" forms that Done parses.
     */
    void setUpForm(View view) {
        // Removing the key listener stops typing while the fields still take taps.
        rDate.setKeyListener(null);
        rTime.setKeyListener(null);
        // One handler serves both the layout and the field, so a tap on either opens the picker.
        View.OnClickListener dateClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "dd/MM/yyyy" splits into [day, month, year]; the negative limit keeps trailing
                // empty parts instead of dropping them.
                datePicker(Objects.requireNonNull(rDate.getText()).toString().split("/", -2));
            }
        };
        layout_Date.setOnClickListener(dateClick);
        rDate.setOnClickListener(dateClick);
        View.OnClickListener timeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "09:30" splits into ["09", "30"], which timePicker turns into hour 9 and minute
                // 30.
                timePicker(Objects.requireNonNull(rTime.getText()).toString().split(":"));
            }
        };
        layout_Time.setOnClickListener(timeClick);
        rTime.setOnClickListener(timeClick);

        // Created before any click can reach openPlacePicker.
        builder = new PlacePicker.IntentBuilder();
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With location permission the picker opens at once; otherwise the grant in
                // onRequestPermissionsResult opens it.
                if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    openPlacePicker();
                } else {
                    // The fragment's own requestPermissions sends the answer to this fragment's
                    // onRequestPermissionsResult.
                    requestPermissions(new String[]{ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_CODE);
                }
            }
        });
        clearLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty latAndLng is how the rest of the form marks "no place".
                latAndLng = "";
                mapText.setText(R.string.tap_to_add_location);
                clearLocation.setVisibility(View.GONE);
                isDataEntered = true;
                // The map goes back to the same fixed view with no marker that a reminder without
                // a place shows.
                Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=33.566836,73.148979&zoom=15&size=344x100&key=YOUR_API_KEY").
                        transform(new CircleTransform(25, 0)).fit().into(mapView);
            }
        });

        // Only afterTextChanged does anything: any change to the title or the note marks the form
        // as edited.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isDataEntered = true;
            }
        };
        // Watchers added here do not see text set earlier, so a subclass that fills the fields
        // before setUpForm does not set isDataEntered by loading.
        title.addTextChangedListener(watcher);
        note.addTextChangedListener(watcher);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden after back(), whether the form closes or the dialog stays
                // open.
                back();
                // getSystemService can return null, hence the check below.
                InputMethodManager inputManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // The back key goes to the view that holds focus: the root view, or the title or the note
        // while the user types.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        View.OnKeyListener backKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one press calls back() once; other keys return
                // false and reach the title and note as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    back();
                    return true;
                }
                return false;
            }
        };
        view.setOnKeyListener(backKey);
        title.setOnKeyListener(backKey);
        note.setOnKeyListener(backKey);
    }

    /**
     * With unsaved input, leaving asks for confirmation; otherwise the form closes directly.
     */
    private void back() {
        if (isDataEntered) {
            // The dialog uses the app's own AlertDialogTheme.
            AlertDialog.Builder builderNW = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            builderNW.setTitle("Discard Reminder?");
            builderNW.setMessage("Are you sure you want to discard this reminder?");
            // "Yes" closes without saving anything; "No" only dismisses, leaving the form and its
            // flag as they were.
            builderNW.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    close();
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
            close();
        }
    }

    /**
     * date holds [day, month, year] as text; DatePickerDialog takes a zero-based month, so the
     * month goes in minus one and comes back plus one, e.g. month text "03" opens the dialog on
     * month 2 and picking it writes "03" again.
     */
    private void datePicker(String[] date) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(Objects.requireNonNull(getActivity()),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The zero-padded pattern keeps the "dd/MM/yyyy" form that the click
                        // handler and Done both parse.
                        rDate.setText(String.format(Locale.ENGLISH, "%02d/%02d/%04d", day, month + 1, year));
                        isDataEntered = true;
                    }
                }, Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]));
        // Earlier days cannot be picked; today stays selectable.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 100000);
        // The title is set before show so it appears on the dialog.
        datePickerDialog.setTitle("Select Date");
        datePickerDialog.show();
    }

    /**
     * time holds [hour, minute]; the last argument true gives a 24-hour dialog, matching the
     * "HH:mm" text.
     */
    private void timePicker(String[] time) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Zero padding writes hour 14 and minute 5 as "14:05".
                rTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", hour, minute));
                isDataEntered = true;
            }
        }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), true);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    /**
     * builder.build throws when Play services is missing or needs repair; then only the stack
     * trace is printed and no picker opens.
     */
    private void openPlacePicker() {
        try {
            // The result comes back to onActivityResult under PLACE_PICKER_REQUEST.
            startActivityForResult(builder.build(Objects.requireNonNull(getActivity())), PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Choice 0 picks from the gallery and needs READ_EXTERNAL_STORAGE. Choice 1 takes a photo and
     * needs CAMERA and WRITE_EXTERNAL_STORAGE.
     */
    public void showPictureDialog() {
        // The dialog uses the activity's default theme, unlike the discard dialog.
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getActivity());
        pictureDialog.setTitle("Select Action");
        String[] pictureDialogItems = {"Choose from Gallery", "Take a Picture"};
        pictureDialog.setItems(pictureDialogItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the gallery, any other index the camera.
                if (which == 0) {
                    if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        choosePhotoFromGallery();
                    } else {
                        requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, GALLERY);
                    }
                } else {
                    // The camera path asks for one permission at a time: CAMERA first, then
                    // WRITE_EXTERNAL_STORAGE, and the photo starts only when both are held.
                    if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
                    } else if (ActivityCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION);
                    } else {
                        takePhotoFromCamera();
                    }
                }
            }
        });
        pictureDialog.show();
    }

    /**
     * Each grant resumes the action that asked for it. A denial only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request here asks for one permission, so only the first result is read; an empty
        // array, as from an interrupted request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
            if (requestCode == LOCATION_PERMISSION_CODE) {
                openPlacePicker();
            } else if (requestCode == GALLERY) {
                choosePhotoFromGallery();
            } else if (requestCode == CAMERA && ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION);
            } else if (requestCode == CAMERA || requestCode == WRITE_STORAGE_PERMISSION) {
                takePhotoFromCamera();
            }
        } else {
            Toast.makeText(getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
        }
    }

    public void choosePhotoFromGallery() {
        // ACTION_PICK on the external images collection returns the chosen image's content Uri.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // GALLERY serves both as this activity request code and as the permission request code.
        startActivityForResult(galleryIntent, GALLERY);
    }

    private void takePhotoFromCamera() {
        // The title and description are stored on the new MediaStore row that the camera fills.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");
        // The camera writes into this new MediaStore row; onActivityResult(CAMERA) reads it back.
        imageUri = Objects.requireNonNull(getActivity()).getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // With EXTRA_OUTPUT the camera writes the full image to imageUri, so the CAMERA result
        // never reads the returned Intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled request, of whatever code, adds nothing and leaves the form unchanged.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
            Place place = PlacePicker.getPlace(Objects.requireNonNull(getContext()), data);
            LatLng latLng = place.getLatLng();
            // Doubles are joined with a comma, e.g. 1.5 and 2.25 give "1.5,2.25"; the result holds
            // no colon, so a later split on the first colon separates it from the label.
            latAndLng = latLng.latitude + "," + latLng.longitude;
            // This "name,address" text is what the subclass saves after the colon as the place
            // label.
            mapText.setText(String.format("%s,%s", place.getName(), place.getAddress()));
            clearLocation.setVisibility(View.VISIBLE);
            isDataEntered = true;
            // The same latAndLng serves as both the map centre and the marker position.
            Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=" + latAndLng + "&zoom=15&size=344x100&scale=2&markers=color:red%7Clabel:S%7C" +
                    latAndLng + "&key=YOUR_API_KEY").transform(new CircleTransform(25, 0)).fit().into(mapView);
        } else if (requestCode == GALLERY && data != null && data.getData() != null) {
            // The content Uri is resolved to a file path through the DATA column.
            Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(data.getData(),
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // A null cursor or an empty one adds no image and shows no toast.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws if the provider has no DATA column.
                    addImage(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                    Toast.makeText(getActivity(), "Image Selected", Toast.LENGTH_SHORT).show();
                }
                cursor.close();
            }
        } else if (requestCode == CAMERA) {
            try {
                // The photo is read back from imageUri, scaled to the screen and saved as a file.
                Bitmap thumbnail = MediaStore.Images.Media.getBitmap(Objects.requireNonNull(getActivity()).getContentResolver(), imageUri);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The bitmap is scaled to the display's exact width and height in pixels, so the
                // saved file is screen-sized.
                thumbnail = Bitmap.createScaledBitmap(thumbnail, displayMetrics.widthPixels, displayMetrics.heightPixels, true);
                saveImage(thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the photo to ImageDirectory under the current millis and adds its path.
     */
    private void saveImage(Bitmap thumbnail) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The JPEG at quality 90 is built in memory first, so a failing compress writes no file.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File directory = new File(Environment.getExternalStorageDirectory() + ImageDirectory);
        // The file name is the current time in milliseconds plus ".jpg".
        File f = new File(directory, Calendar.getInstance().getTimeInMillis() + ".jpg");
        // The directory is created only if missing; if the file already exists, createNewFile
        // returns false and nothing is written or added.
        if ((directory.exists() || directory.mkdirs()) && f.createNewFile()) {
            FileOutputStream outputStream = new FileOutputStream(f);
            outputStream.write(bytes.toByteArray());
            outputStream.close();
            // The scan makes the new file appear in the media store and the gallery.
            MediaScannerConnection.scanFile(getContext(), new String[]{f.getPath()}, new String[]{"image/jpeg"}, null);
            // The absolute path is the value the strip and the subclass keep.
            addImage(f.getAbsolutePath());
            Toast.makeText(getActivity(), "Image Saved!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a picked or saved image in the strip; the subclass adds it to its images first.
     */
    void addImage(String path) {
        // The new item is appended after the add tile and earlier images, so adapter position n
        // shows image n - 1.
        imageAdapterItemList.add(new NoteImageItem(path));
        imageAdapter.notifyDataSetChanged();
        // Adding an image counts as an edit for back().
        isDataEntered = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The database closes with the view; the subclass opens a new DBHandler each time its view
        // is created.
        db.close();
    }
}
