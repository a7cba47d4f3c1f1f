/*
 * Runs a bubble drawn over other apps. On creation it sets the FLOATINGWINDOW flag to true in the
 * "settings" preferences, adds the inflated floating_widget layout through the WindowManager and
 * wires up its buttons. On destruction it sets that flag to false and removes the view. Tapping
 * the bubble or its container opens or closes a menu of shortcuts, and dragging moves the bubble,
 * which snaps to the nearer side edge on release. Four shortcuts open FloatingFragments with
 * today's date and a fragment name, while the audio shortcut runs speech recognition and saves the
 * first match as a note through DBHandler.
 */
package tech.lordanex.vonschedulernotes;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class FloatingShortcut extends Service {

    private WindowManager mWindowManager;
    private View mFloatingView;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * True while the menu buttons are shown. Only showFABMenu sets it and only closeFABMenu clears
     * it, so both tap paths that toggle the menu agree on the next step.
     */
    private boolean isFABOpen = false;
    Context context;
    ImageView floatingBtn, eventBtn, reminderBtn, noteBtn, settingsBtn, audioNoteBtn;
    /**
     * Largest x offset for the bubble: the display width minus the container's width. With START
     * gravity, setting params.x to this value puts the bubble against the right edge.
     */
    int mWidth;
    View rootContainer;
    /**
     * Shared by the four shortcut listeners; each click builds a new intent here just before
     * starting the activity.
     */
    Intent intent;

    /**
     * Preference key in the "settings" file, true from onCreate until onDestroy writes false.
     */
    public static final String FLOATINGWINDOW = "FloatingWindow";

    private static final int RECORD_AUDIO_CODE = 1;
    private static final int SPEECH_TO_TEXT_CODE = 2;

    /**
     * Kept in a field so the next tap and onDestroy can destroy the previous recognizer.
     */
    SpeechRecognizer mSpeechRecognizer;
    Intent mSpeechRecognizerIntent;

    public FloatingShortcut() {
    }


    /**
     * Returning null means clients cannot bind, so the service runs only when it is started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The flag is written before the overlay is added, so it is already true even if adding
        // the view below fails.
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        editor = preferences.edit();
        editor.putBoolean(FLOATINGWINDOW, true);
        editor.apply();

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the window manager hosts the view; the window's size and
        // place come from params instead.
        mFloatingView = inflater.inflate(R.layout.floating_widget, null);
        context = getApplicationContext();


        WindowManager.LayoutParams params;
        //Build the overlay layout params.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             // Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other
             // apps, and older versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with
             // the app underneath.
             params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        }
         else {
             params = new WindowManager.LayoutParams(
                     WindowManager.LayoutParams.WRAP_CONTENT,
                     WindowManager.LayoutParams.WRAP_CONTENT,
                     WindowManager.LayoutParams.TYPE_PHONE,
                     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                     PixelFormat.TRANSLUCENT
             );
         }
        //Specify the view position
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        //Initially view will be added to the left edge, vertically centered.
        params.x = 0;
        // With CENTER_VERTICAL gravity, y is measured from the screen's vertical middle, so 0
        // centres the bubble and drags move it up or down from there.
        params.y = 0;

        //Add the view to the window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // requireNonNull fails at once with a NullPointerException if no window service is
        // returned, rather than at a later use.
        Objects.requireNonNull(mWindowManager).addView(mFloatingView, params);

        rootContainer = mFloatingView.findViewById(R.id.root_container);
        eventBtn = mFloatingView.findViewById(R.id.event_widget);
        reminderBtn = mFloatingView.findViewById(R.id.reminder_widget);
        noteBtn = mFloatingView.findViewById(R.id.note_widget);
        floatingBtn = mFloatingView.findViewById(R.id.floating_btn);
        settingsBtn = mFloatingView.findViewById(R.id.settings_widget);
        audioNoteBtn = mFloatingView.findViewById(R.id.audio_note_widget);


        // While the menu is open the container fills the display, so a tap anywhere outside the
        // buttons reaches this listener and closes the menu.
        rootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (!isFABOpen) {
                    showFABMenu();
                } else {
                    closeFABMenu();
                }
            }
        });

        Display display = mWindowManager.getDefaultDisplay();
        // The display size is read here and again on each release of the button, so mWidth
        // follows a turn of the device.
        final Point size = new Point();
        display.getSize(size);

        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the container's width in
                // mWidth is taken once, from the first layout, while the menu is closed.
                rootContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = rootContainer.getMeasuredWidth();

                // Example: a 1080-pixel-wide display and a 150-pixel container give mWidth 930.
                mWidth = size.x - width;
            }
        });

        // Returning true for ACTION_DOWN claims the gesture, so MOVE and UP events reach this
        // listener; taps on the bubble are detected here rather than through a click listener.
        mFloatingView.findViewById(R.id.floating_btn).setOnTouchListener(new View.OnTouchListener() {
            // The window position and raw screen touch point at ACTION_DOWN; every later move is
            // measured from these values.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //Remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //Get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Raw coordinates are floats, and the cast truncates toward zero, so a
                        // movement under one pixel gives 0 and still counts as a click.
                        int Xdiff = (int) (event.getRawX() - initialTouchX);
                        int Ydiff = (int) (event.getRawY() - initialTouchY);


                        //A drag moves the view by at least a pixel in some direction; only a touch
                        //that stayed in place counts as a click.
                        if (Math.abs(Xdiff) < 1 && Math.abs(Ydiff) < 1) {
                            if (!isFABOpen) {
                                showFABMenu();
                            } else {
                                closeFABMenu();
                            }
                        }

                        // The display may have turned since the last release, so mWidth follows
                        // its width now.
                        int lastWidth = size.x;
                        display.getSize(size);
                        // Example: if mWidth is 930 on a 1080-wide display that turns to 1920
                        // wide, mWidth grows by 840 to 1770.
                        mWidth += size.x - lastWidth;
                        // Example: with mWidth 930 the middle is 465, so a release at x = 500
                        // snaps to 930 (right edge) and a release at x = 400 snaps to 0 (left
                        // edge). The y offset stays as dragged.
                        int middle = mWidth / 2;
                        float nearestXWall = params.x >= middle ? mWidth : 0;
                        params.x = (int) nearestXWall;

                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //Update the layout with new X & Y coordinate
                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                // Any other action, such as ACTION_CANCEL, is not handled and leaves the bubble
                // where the last move put it.
                return false;
            }
        });


    }

    /**
     * Opens the menu. It stretches the container to the full display, shows the five buttons,
     * slides them out by dimension offsets, and sets their click listeners again on every open,
     * replacing the previous ones.
     */
    private void showFABMenu() {
        isFABOpen = true;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = mWindowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int deviceHeight = displayMetrics.heightPixels;
        int deviceWidth = displayMetrics.widthPixels;

        // A minimum size of the full display makes the container cover the screen while the menu
        // is open; closeFABMenu shrinks it back.
        rootContainer.setMinimumHeight(deviceHeight);
        rootContainer.setMinimumWidth(deviceWidth);

        reminderBtn.setVisibility(View.VISIBLE);
        eventBtn.setVisibility(View.VISIBLE);
        noteBtn.setVisibility(View.VISIBLE);
        settingsBtn.setVisibility(View.VISIBLE);
        audioNoteBtn.setVisibility(View.VISIBLE);

        // Reminder slides up, event right and note down. A view's animate() gives back its one
        // animator, so the paired X and Y calls on settings and audio run together as one diagonal
        // move.
        reminderBtn.animate().translationY(-getResources().getDimension(R.dimen.floating_widget_margin));
        eventBtn.animate().translationX(getResources().getDimension(R.dimen.floating_widget_margin));
        noteBtn.animate().translationY(getResources().getDimension(R.dimen.floating_widget_margin));
        settingsBtn.animate().translationY(-getResources().getDimension(R.dimen.floating_settings_widget_margin));
        settingsBtn.animate().translationX(getResources().getDimension(R.dimen.floating_settings_widget_margin));
        audioNoteBtn.animate().translationY(getResources().getDimension(R.dimen.floating_audio_widget_margin));
        audioNoteBtn.animate().translationX(getResources().getDimension(R.dimen.floating_audio_widget_margin));

        reminderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                intent = new Intent(FloatingShortcut.this, FloatingFragments.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Day/month/year without zero padding; Calendar months count from 0, hence the +1.
                // For example, day 5 with month index 2 gives "5/3/" followed by the year.
                String DateStr = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
                intent.putExtra("Date", DateStr);
                intent.putExtra("Fragment","Reminder");

                // The menu is closed first, so the overlay shrinks back to the bubble before the
                // activity appears.
                closeFABMenu();
                // The FLAG_ACTIVITY_NEW_TASK set above is needed because a service has no task of
                // its own to start an activity into.
                startActivity(intent);

            }
        });

        eventBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                intent = new Intent(FloatingShortcut.this, FloatingFragments.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String DateStr = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
                intent.putExtra("Date", DateStr);
                // Same as the reminder shortcut but selects the "Event" fragment.
                intent.putExtra("Fragment","Event");
                closeFABMenu();
                startActivity(intent);

            }
        });

        noteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                intent = new Intent(FloatingShortcut.this, FloatingFragments.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String DateStr = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
                intent.putExtra("Date", DateStr);
                // Same as the reminder shortcut but selects the "Note" fragment.
                intent.putExtra("Fragment","Note");
                closeFABMenu();
                startActivity(intent);

            }
        });

        // Unlike the other shortcuts, this one leaves the menu open and starts no activity; the
        // recognized text goes straight to the database.
        audioNoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A service cannot show the permission prompt, so the user is sent to settings
                // instead.
                if (ContextCompat.checkSelfPermission(FloatingShortcut.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // Further taps are blocked until the recogniser answers with results or an error.
                    audioNoteBtn.setClickable(false);
                    speechToText();
                } else {
                    Toast.makeText(FloatingShortcut.this, "Permission Denied.\n Please turn on mic permission from settings.", Toast.LENGTH_LONG).show();
                }

            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                intent = new Intent(FloatingShortcut.this, FloatingFragments.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String DateStr = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
                intent.putExtra("Date", DateStr);
                // Same as the reminder shortcut but selects the "Settings" fragment.
                intent.putExtra("Fragment", "Settings");
                closeFABMenu();
                startActivity(intent);

            }
        });
    }




    /**
     * Reverses showFABMenu. The slide back to zero offset is started, but the buttons become GONE
     * at once, so they disappear rather than visibly slide back. The container then loses its
     * background and its full-screen minimum size.
     */
    private void closeFABMenu() {
        isFABOpen = false;
        reminderBtn.animate().translationY(0);
        eventBtn.animate().translationX(0);
        noteBtn.animate().translationY(0);
        settingsBtn.animate().translationY(0);
        settingsBtn.animate().translationX(0);
        audioNoteBtn.animate().translationY(0);
        audioNoteBtn.animate().translationX(0);

        reminderBtn.setVisibility(View.GONE);
        eventBtn.setVisibility(View.GONE);
        noteBtn.setVisibility(View.GONE);
        settingsBtn.setVisibility(View.GONE);
        audioNoteBtn.setVisibility(View.GONE);
        rootContainer.setBackgroundColor(Color.TRANSPARENT);
        rootContainer.setMinimumWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        rootContainer.setMinimumHeight(WindowManager.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Starts one recognition session with a free-form language model. The call returns before any
     * speech is heard; the listener later saves the first match as a note and makes the audio
     * button clickable again after results or an error.
     */
    private void speechToText() {

        // A new recognizer is created on each tap and reports through the listener below; the
        // previous tap's recognizer has answered by now and is destroyed first.
        if (mSpeechRecognizer != null) mSpeechRecognizer.destroy();
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak Now.");
        mSpeechRecognizer.setRecognitionListener(new RecognitionListener() {
            // These callbacks are required by RecognitionListener and do nothing here.
            @Override
            public void onReadyForSpeech(Bundle params) {

            }

            @Override
            public void onBeginningOfSpeech() {

            }

            @Override
            public void onRmsChanged(float rmsdB) {

            }

            @Override
            public void onBufferReceived(byte[] buffer) {

            }

            @Override
            public void onEndOfSpeech() {

            }

            @Override
            public void onError(int error) {
                // Without this the audio button would stay unclickable after a failed or silent
                // attempt.
                audioNoteBtn.setClickable(true);
            }

            @Override
            public void onResults(Bundle results) {
                audioNoteBtn.setClickable(true);
                // The recognizer orders matches from most to least likely, so index 0 is its best
                // guess.
                ArrayList<String> matches = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                DBHandler db = new DBHandler(FloatingShortcut.this);
                String audioNote;
                // If no match list comes back, nothing is saved.
                if (matches != null) {
                    audioNote = matches.get(0);
                    // The millisecond clock is cast to int, which keeps only its low 32 bits, so
                    // the ID can be negative.
                    int ID = (int) System.currentTimeMillis();
                    String title, priority;

                    Calendar c = Calendar.getInstance();
                    Date currentDateTime = c.getTime();

                    // Two-digit day, English month abbreviation and four-digit year, then the time
                    // on a 12-hour hh:mm clock with no AM/PM marker.
                    SimpleDateFormat formatTime = new SimpleDateFormat("dd MMM yyyy,hh:mm", Locale.ENGLISH);
                    String TimeStamp = formatTime.format(currentDateTime);
                    // The title is the text before the first period, and a phrase with no period
                    // becomes its own title. Example: "buy milk. then bread" gives the title "buy
                    // milk".
                    String[] temp = audioNote.split("\\.");
                    title = temp[0];
                    // Voice notes are always stored with priority "High", image 0 and state 3.
                    priority = "High";
                    int image = 0;
                    int state = 3;

                    db.insertNote(ID, title, audioNote, image, priority, TimeStamp, state);

                }
            }

            @Override
            public void onPartialResults(Bundle partialResults) {

            }

            @Override
            public void onEvent(int eventType, Bundle params) {

            }
        });
        mSpeechRecognizer.startListening(mSpeechRecognizerIntent);


    }


    /**
     * Writes false to the FLOATINGWINDOW flag, then releases the recognizer and removes the
     * overlay; without the removal the bubble would stay on screen after the service stops.
     */
    @Override
    public void onDestroy() {

        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        editor = preferences.edit();
        editor.putBoolean(FLOATINGWINDOW, false);
        editor.apply();
        super.onDestroy();
        if (mSpeechRecognizer != null) mSpeechRecognizer.destroy();
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }
}
