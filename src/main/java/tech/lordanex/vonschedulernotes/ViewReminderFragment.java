/*
 * Loads one reminder by _id into the shared form, keeps it read-only until Edit, then on Done
 * writes the row, inserts only the images added since loading and sets its alarm again; Delete
 * removes the row and cancels the alarm. The order in onViewCreated matters: the database, the
 * views and the adapter exist before populate fills them, and populate runs before setUpForm so
 * that loaded text does not count as an edit. After a save or a delete the parent
 * CalendarFragment, if one is set, gets the change, and close hides this fragment and tells the
 * host through OnFragmentInteractionListener.
 */
package tech.lordanex.vonschedulernotes;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

/**
 * Shows one reminder of the app database. It is read-only until Edit is pressed; Done writes it
 * back and moves its alarm, Delete removes it and cancels its alarm. The parent (a
 * CalendarFragment) is the Calendar tab's, also when opened from search, where the host has no
 * drawer.
 */
public class ViewReminderFragment extends ReminderFormFragment {
    /**
     * Kept as text for the database calls and parsed as an int for the alarm request code and the
     * image rows, so it must be numeric.
     */
    String _id;
    /**
     * Set through setData; close makes this view visible again.
     */
    int parentContentViewId;
    /**
     * May be null, and then no list is updated; when set it must be a CalendarFragment, because it
     * is cast to one.
     */
    Fragment parent;
    /**
     * The stored row: 0 id, 1 date, 2 time, 3 title, 4 note, 5 location.
     */
    ArrayList<String> data = new ArrayList<>();
    /**
     * Each entry is [database id or null, file path]; null marks an image added since loading.
     */
    ArrayList<ArrayList<String>> images = new ArrayList<>();

    ImageButton deleteBtn, editBtn;
    /**
     * May be null when MediaPlayer.create fails, which is why its start is guarded.
     */
    MediaPlayer deleteSound;
    /**
     * Set in onAttach and used by close.
     */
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
        // Opened here and closed by the base class in onDestroyView.
        db = new DBHandler(getActivity());
        preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("settings", Context.MODE_PRIVATE);
        // With no stored value, touch sounds count as on.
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

        // The images form a horizontal strip.
        imageView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        imageAdapter = new NoteImageAdapter(imageAdapterItemList, getActivity(), this,
                R.id.view_reminder_content, R.id.reminderImageContainerViewR);
        imageView.setAdapter(imageAdapter);
        // populate needs the views and imageAdapter assigned above.
        populate();
        setEditable(false);
        // Watchers added here come after populate, so the loaded text leaves isDataEntered false.
        setUpForm(view);

        // Begun once here and committed only in close.
        ft = Objects.requireNonNull(getFragmentManager()).beginTransaction();
        // These animations apply to the hide that close commits.
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After Edit only Done and Back remain; the form does not return to read-only.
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
                        // The alarm is cancelled only after the row was deleted; a failed delete
                        // leaves both as they are.
                        if (db.deleteReminderById(_id)) {
                            // PendingIntent matching ignores extras: the same request code
                            // finds the alarm set on save.
                            AlarmManager alarmManager = (AlarmManager) Objects.requireNonNull(getActivity()).getSystemService(Context.ALARM_SERVICE);
                            // The request code is the reminder id and the flags are 0, the same
                            // key the save used, so this cancels that alarm.
                            Objects.requireNonNull(alarmManager).cancel(PendingIntent.getBroadcast(getActivity(), Integer.parseInt(_id),
                                    new Intent(getActivity(), NotificationReceiver.class), 0));
                            if (parent != null)
                                ((CalendarFragment) parent).deleteItem(_id);
                            // close runs before the sound, and the sound plays only when enabled
                            // and created.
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
                // Stored as "lat,lng:label", e.g. "1.5,2.25:Name,Address", or empty when no place
                // is set; populate splits it at the first colon.
                String location = latAndLng.equals("") ? "" : latAndLng + ":" + mapText.getText().toString();
                Calendar calendar = Calendar.getInstance();
                String[] intTime = Objects.requireNonNull(rTime.getText()).toString().split(":");
                // [day, month, year]; the month is lowered by one because Calendar months start at
                // 0, so "03" becomes 2.
                String[] intDate = Objects.requireNonNull(rDate.getText()).toString().split("/", -2);
                calendar.set(Integer.parseInt(intDate[2]), Integer.parseInt(intDate[1]) - 1,
                        Integer.parseInt(intDate[0]), Integer.parseInt(intTime[0]), Integer.parseInt(intTime[1]), 0);

                // The row update comes first; its result gates the image inserts and the alarm.
                boolean result = db.updateReminder(_id, rDate.getText().toString(), rTime.getText().toString(),
                        Objects.requireNonNull(title.getText()).toString(), Objects.requireNonNull(note.getText()).toString(), location);
                // Only images added since loading (null id) are inserted.
                for (int i = 0; i < images.size(); i++) {
                    // After the first failure the remaining inserts are skipped, and the update is
                    // reported as failed.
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
                    // RTC_WAKEUP counts wall-clock time and wakes the device; a time already past
                    // fires at once.
                    Objects.requireNonNull(alarmManager).set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    // calendar.getTime() shows the full time the alarm was set for.
                    Toast.makeText(getContext(), "Reminder Updated For " + calendar.getTime(), Toast.LENGTH_LONG).show();
                    // The list gets the date, time, title, note and location just saved.
                    if (parent != null)
                        ((CalendarFragment) parent).updateList(_id, rDate.getText().toString(), "", rTime.getText().toString(), "",
                                title.getText().toString(), note.getText().toString(), location, "Reminder", "Local");
                    // close runs before the click sound, as on delete.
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
        // Columns 0 to 5 of the row are copied into data in the order noted on that field.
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

        // The add tile goes first, so stored images start at adapter position 1.
        imageAdapterItemList.add(new NoteImageItem(null));
        Cursor imagesRow = db.getReminderImages(_id);
        if (imagesRow.moveToFirst()) {
            do {
                ArrayList<String> image = new ArrayList<>();
                // Column 0 is the image's row id and column 4 its file path.
                image.add(imagesRow.getString(0));
                image.add(imagesRow.getString(4));
                images.add(image);
                imageAdapterItemList.add(new NoteImageItem(image.get(1)));
            } while (imagesRow.moveToNext());
        }
        imagesRow.close();
        // One notify after the loop redraws the whole strip.
        imageAdapter.notifyDataSetChanged();

        // With no stored place the default map shows, the clear button is hidden and mapText keeps
        // the text the layout gives it.
        if (data.get(5).equals("")) {
            Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=33.566836,73.148979&zoom=15&size=344x100&key=YOUR_API_KEY")
                    .transform(new CircleTransform(25, 0)).fit().into(mapView);
            clearLocation.setVisibility(View.GONE);
        } else {
            // Stored as "lat,lng:label".
            String[] loc = data.get(5).split(":", 2);
            // Restoring latAndLng lets Done save the place back unless it is cleared.
            latAndLng = loc[0];
            Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=" + loc[0] + "&zoom=15&size=344x100&scale=2&markers=color:red%7Clabel:S%7C" + loc[0] + "&key=YOUR_API_KEY")
                    .transform(new CircleTransform(25, 0)).fit().into(mapView);
            // The limit of 2 keeps any later colons inside the label.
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
        // The place and the strip are switched along with the text fields.
        mapView.setEnabled(editable);
        clearLocation.setEnabled(editable);
        imageView.setEnabled(editable);
    }

    /**
     * Shows the parent content again, unlocks the drawer if the host has one, hides this view and
     * tells the host, which may show the item.
     */
    void close() {
        // The id comes from setData and is looked up in the activity, not in this fragment.
        Objects.requireNonNull(getActivity()).findViewById(parentContentViewId).setVisibility(View.VISIBLE);
        // The lookup returns null when the host has no drawer, as when opened from search.
        DrawerLayout layout = getActivity().findViewById(R.id.drawer_layout);
        if (layout != null) {
            layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // hide keeps the fragment in the manager; the buttons are disabled before the commit.
        ft.hide(ViewReminderFragment.this);
        backBtn.setEnabled(false);
        deleteBtn.setEnabled(false);
        doneBtn.setEnabled(false);
        ft.commit();
        // The host is told with a null Uri once the hide is committed.
        mListener.onFragmentInteraction(null);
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

    @Override
    void addImage(String path) {
        // The [null, path] entry keeps images aligned with strip slots 1 and up, and is stored
        // before super updates the strip.
        ArrayList<String> image = new ArrayList<>();
        image.add(null);
        image.add(path);
        images.add(image);
        super.addImage(path);
    }

    /**
     * pos is an adapter position: slot 0 is the add tile, so images index is pos - 1. A stored
     * image is deleted from the database at once; a new one's null id matches no row.
     */
    public void onClickCalled(int pos) {
        // The row id is read before the entry is removed, so the delete and the removal hit the
        // same image.
        db.deleteImageById(images.get(pos - 1).get(0));
        images.remove(pos - 1);
        isDataEntered = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching throws.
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
        // The listener is cleared on detach, so close needs an attached fragment.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
