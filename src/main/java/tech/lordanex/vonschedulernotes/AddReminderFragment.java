package tech.lordanex.vonschedulernotes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * This form creates a reminder in the local database: one date and time, a title, a note, a place
 * and images, with an alarm at that date and time. It is shown over main_content, over a note form
 * (Add to reminder) or is the whole content of an activity. In the last case (isFloating) every
 * exit finishes the activity. The host must implement OnFragmentInteractionListener.
 */
public class AddReminderFragment extends ReminderFormFragment {
    ArrayList<String> images = new ArrayList<>();

    /**
     * Set through setDateTime and setData before the view is created.
     */
    boolean isFloating = false;
    String date;
    String noteTitle = "", noteText = "";
    ArrayList<String> noteImages = new ArrayList<>();
    Fragment parent;

    private OnFragmentInteractionListener mListener;

    public AddReminderFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_reminder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        db = new DBHandler(getActivity());
        preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("settings", Context.MODE_PRIVATE);
        touchSoundEnabled = preferences.getBoolean("TouchSound", true);
        doneSound = MediaPlayer.create(getActivity(), R.raw.click);

        rDate = view.findViewById(R.id.dateAddR);
        rTime = view.findViewById(R.id.timeAddR);
        layout_Date = view.findViewById(R.id.dateInputAddR);
        layout_Time = view.findViewById(R.id.timeInputAddR);
        title = view.findViewById(R.id.TitleAddR);
        note = view.findViewById(R.id.NoteAddR);
        mapView = view.findViewById(R.id.mapViewAddR);
        mapText = view.findViewById(R.id.mapViewTextAddR);
        clearLocation = view.findViewById(R.id.clear_locationAddR);
        imageView = view.findViewById(R.id.imageViewAddR);
        doneBtn = view.findViewById(R.id.add_reminder_fragment_done);
        backBtn = view.findViewById(R.id.add_reminder_fragment_back);

        // The date comes from setDateTime and the time is now.
        rDate.setText(date);
        rTime.setText(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime()));
        // Filled from a note (setData) before setUpForm adds the edit watcher.
        title.setText(noteTitle);
        note.setText(noteText);
        setUpForm(view);

        imageView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        imageAdapter = new NoteImageAdapter(imageAdapterItemList, getActivity(),
                this, R.id.addReminderContent, R.id.reminderImageContainer);
        imageView.setAdapter(imageAdapter);
        imageAdapterItemList.add(new NoteImageItem(null));
        // The note's images are copied, so removing one here leaves the note's list as it is.
        for (String path : noteImages) {
            images.add(path);
            imageAdapterItemList.add(new NoteImageItem(path));
        }
        imageAdapter.notifyDataSetChanged();

        Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?center=33.566836,73.148979&zoom=15&size=344x100&key=YOUR_API_KEY").
                transform(new CircleTransform(25, 0)).fit().into(mapView);
        clearLocation.setVisibility(View.GONE);

        ft = Objects.requireNonNull(getFragmentManager()).beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                Calendar calendar = Calendar.getInstance();
                String[] time = Objects.requireNonNull(rTime.getText()).toString().split(":");
                String[] date = Objects.requireNonNull(rDate.getText()).toString().split("/", -2);
                calendar.set(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1,
                        Integer.parseInt(date[0]), Integer.parseInt(time[0]), Integer.parseInt(time[1]), 0);

                // The low 32 bits of the current millis: the reminder id and the alarm's request
                // code, so each reminder has its own alarm.
                int ID = (int) System.currentTimeMillis();
                // Stored as "lat,lng:name,address", or empty when no place is set.
                String location = latAndLng.equals("") ? "" : latAndLng + ":" + mapText.getText().toString();

                boolean isDone = db.insertReminder(ID, rDate.getText().toString(), rTime.getText().toString(),
                        Objects.requireNonNull(title.getText()).toString(), Objects.requireNonNull(note.getText()).toString(), location);
                for (int i = 0; i < images.size(); i++) {
                    if (isDone) {
                        isDone = db.insertImage(0, ID, 0, images.get(i));
                    }
                }
                if (isDone) {
                    Intent intent = new Intent(getActivity(), NotificationReceiver.class);
                    intent.putExtra("Note", note.getText().toString());
                    intent.putExtra("Title", title.getText().toString());
                    PendingIntent sender = PendingIntent.getBroadcast(getContext(), ID, intent, 0);
                    AlarmManager manager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    Objects.requireNonNull(manager).set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                    Toast.makeText(getActivity(), "Reminder Added For " + calendar.getTime(), Toast.LENGTH_LONG).show();
                    if (!isFloating) {
                        if (parent != null)
                            ((CalendarFragment) parent).updateList(String.valueOf(ID), rDate.getText().toString(), "",
                                    rTime.getText().toString(), "", title.getText().toString(), note.getText().toString(),
                                    location, "Reminder", "Local");
                        close();
                        if (touchSoundEnabled && doneSound != null) {
                            doneSound.start();
                        }
                    } else {
                        getActivity().finish();
                    }
                } else {
                    Toast.makeText(getActivity(), "Reminder Not Added", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows main_content again, unlocks the drawer and hides this form together with what fills
     * main_fragment (this form, or the note form it was opened from); when floating, finishes the
     * activity instead. Opened from a note of the search results, search_content and
     * search_fragment stand for them, and there is no drawer.
     */
    void close() {
        if (!isFloating) {
            boolean search = getActivity() instanceof SearchResultsActivity;
            Objects.requireNonNull(getActivity()).findViewById(search ? R.id.search_content : R.id.main_content).setVisibility(View.VISIBLE);
            DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
            if (drawer != null) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            ft.hide(Objects.requireNonNull(getFragmentManager().findFragmentById(search ? R.id.search_fragment : R.id.main_fragment)));
            ft.hide(AddReminderFragment.this);
            backBtn.setEnabled(false);
            doneBtn.setEnabled(false);
            ft.commit();
        } else {
            Objects.requireNonNull(getActivity()).finish();
        }
    }

    /**
     * Must be called before the view is created: date ("dd/MM/yyyy") fills the date field and
     * isFloating decides how closing works.
     */
    public void setDateTime(String date, boolean isFloating) {
        this.date = date;
        this.isFloating = isFloating;
    }

    /**
     * The fragment is cast to CalendarFragment on save; null adds nothing to a list.
     */
    public void setParent(Fragment parent) {
        this.parent = parent;
    }

    /**
     * Fills the form from a note. Must be called before the view is created.
     */
    public void setData(String title, String note, ArrayList<String> imagePaths) {
        noteTitle = title;
        noteText = note;
        noteImages = new ArrayList<>(imagePaths);
    }

    @Override
    void addImage(String path) {
        images.add(path);
        super.addImage(path);
    }

    /**
     * position is an adapter position: slot 0 is the add tile, so images index is position - 1.
     */
    public void onClickCalled(int position) {
        images.remove(position - 1);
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
