/*
 * Runs the app's main screen: a two-page pager with a calendar tab at position 0 and a notes tab
 * at position 1, each with its own floating button that fans out two buttons opening add forms in
 * the main_fragment container while main_content is hidden. A first-run tour steps through
 * parallel arrays of view ids, titles, texts and radius factors, and stores a preference flag when
 * it ends. Google sign-in from the drawer header is exchanged for a Firebase login, and the
 * resulting user fills the header. Backup and restore start from menu items that set clickcount,
 * then pass through a Drive-scoped sign-in, the storage permission and the Drive app folder
 * lookup. From there the code either zips a copy of the database file and uploads it as a file
 * titled "Backup", or downloads the newest such file, unzips it and moves the database back into
 * place before the activity restarts. Spoken notes come back from the recognizer activity and are
 * inserted into the database and the notes tab's list.
 */
package tech.lordanex.vonschedulernotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.listener.DismissListener;
import me.toptas.fancyshowcase.listener.OnViewInflateListener;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The only fragment callback written here, onFragmentInteraction, has an empty body; the tab
 * fragments reach this activity's state through setDateTime instead, which fills the static
 * notefragment and calendarfragment fields.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        GoogleApiClient.OnConnectionFailedListener,
        QuickNote.OnFragmentInteractionListener,
        AddEventFragment.OnFragmentInteractionListener,
        AddInvitesFragment.OnFragmentInteractionListener,
        AddReminderFragment.OnFragmentInteractionListener,
        AddQuickNoteFragment.OnFragmentInteractionListener,
        ViewEventFragment.OnFragmentInteractionListener,
        ViewReminderFragment.OnFragmentInteractionListener,
        ViewQuickNoteFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        ShowImageFragment.OnFragmentInteractionListener,
        AboutFragment.OnFragmentInteractionListener,
        LicensesFragment.OnFragmentInteractionListener {

    /**
     * Log tag for the sign-in and unzip messages.
     */
    private static final String TAG = "MainActivity";
    /**
     * Name of the zip written at the root of external storage, both for the upload in
     * saveFileToDrive and for the download in restoreBackUp; the Drive file itself gets the
     * separate title "Backup", which is what checkForBackUp queries for.
     */
    private static final String BACKUP_NAME = "Von Scheduler Notes Backup";
    private static final List<String> SCOPES =
            Collections.singletonList("https://www.googleapis.com/auth/calendar.readonly");
    /**
     * Request code shared by the overlay branch of requestPermissions and the onActivityResult
     * case that starts the FloatingShortcut service; like every request code here it must stay
     * distinct, because onActivityResult and onRequestPermissionsResult tell the flows apart only
     * by this number.
     */
    private static final int OVERLAY_PERMISSION_CODE = 21;
    /**
     * Copy buffer size, 8 * 1024 = 8192 bytes, used by the zip, unzip and upload loops;
     * restoreBackUp reads with half of it, 4096 bytes.
     */
    private static final int BUFFER = 8*1024;
    /**
     * Null until a sign-in result arrives, through REQUEST_CODE_SIGN_IN in onActivityResult or
     * through setupAccountDetails; the Drive calls in getRootFolder, checkForBackUp,
     * saveFileToDrive and restoreBackUp assume both clients are set.
     */
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;
    /**
     * Drive app folder found by getRootFolder; saveFileToDrive creates the backup in it and
     * checkForBackUp searches it, and both run only from getRootFolder's success callback, after
     * this is assigned.
     */
    private DriveFolder baseFolder;
    /**
     * Auto-managed client used by the drawer's sign-in and sign-out buttons.
     */
    GoogleApiClient googleApiClient;
    private FirebaseAuth firebaseAuth;
    /**
     * Drawer sign-in flow, whose options ask for an ID token so Firebase can log in;
     * REQUEST_CODE_SIGN_IN is the separate flow from the backup menu items, whose client asks only
     * for the Drive app folder scope.
     */
    private static final int RC_SIGN_IN = 9001;
    SignInButton signInButton;
    Button signOutButton;
    TextView email_textView, email_name;
    ImageView imageView_login;
    private static final int REQUEST_CODE_SIGN_IN = 18;
    private static final int REQUEST_CODE_CREATOR = 19;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 20;
    private static final int RECORD_AUDIO_CODE = 22;
    private static final int SPEECH_TO_TEXT_CODE = 23;

    /**
     * Calendar tab buttons: mainBtn opens or closes fab1 (new event) and fab2 (new reminder). The
     * note tab follows the same pattern with noteMainBtn, noteFab1 (typed note) and noteFab2
     * (spoken note).
     */
    public FloatingActionButton mainBtn,fab1, fab2,noteMainBtn,noteFab1,noteFab2;
    /**
     * Whether each fan-out menu is open; the main buttons' click handlers toggle on these.
     */
    boolean isFABOpen = false, isNoteFABOpen = false;
    DBHandler db;
    ListView listView;
    ArrayList<ArrayList<String>> data = new ArrayList<>();
    /**
     * Chooses what getRootFolder does once the app folder is found: 10, set by Create backup,
     * means upload, and any other value means restore. Restore adds 1 per press, so with no backup
     * on Drive the first and second presses (1, 2) say to try again and the third (3) says no
     * backup exists. It is reset to 0 when an upload starts or a backup is found.
     */
    int clickcount = 0;
    // Static, so that the search results screen can update the tabs through them.
    static Fragment notefragment, calendarfragment;
    /**
     * Date handed in through setDateTime and passed to the event and reminder forms when they
     * open; it stays null until setDateTime is called.
     */
    String newDate;
    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;

    /**
     * Current tour overlay, kept so the Get Started button of the first overlay can remove it.
     */
    FancyShowCaseView fancyShowCaseView;
    /**
     * Tour steps as four parallel arrays of 13 entries each, indexed by showCaseIter: the view to
     * focus, its title, its text and its focus radius factor. Adding a step means adding to all
     * four and raising the 13 used as the limit in ShowIntro; the side-effect indices there (4, 8,
     * 11, 13) shift with it.
     */
    int[] viewIds = {R.id.calendarFloatingBtn, R.id.addEvent, R.id.addReminder,R.id.sign_in_button,
            R.id.noteFloatingBtn,R.id.addNote,R.id.addVoiceNote,R.id.sign_in_button,R.id.video_ads_btn,
            R.id.search_bar,R.id.sign_in_button,R.id.sign_in_button,R.id.calendarFloatingBtn};
    String[] viewtitles = {"Tap this button to select between events and reminders",
            "Tap to create Event",
            "Tap to create Reminder","Now we move on to Note tab",
            "Tap this button to select between regular Note and Speech to Text Note",
            "Tap to create regular Note","Tap to create Note from Speech to text",
            "Lets go back to Calendar tab","Ads","Search Content","This is the Side Drawer","Sign in to Create or Restore Backups",
            "You are good to go."};
    String[] viewtexts = {"","","","","","You can add images and voice clips here." +
            "\n In addition to that you can also set the priority of a note.",
            "You can quickly add a note by simply speaking."+"\n It will convert your speech input to text.","",
            "We made sure that your experience is not hindered by ads popping randomly on your screen. You can watch ads at your own discretion.",
            "","","",
            "You can access settings by pressing the button on the top right corner. " +
                    "\nIn settings you can enable:"+"\n 1. Quick Access "+"\n 2. Floating action button"};
    int[] radiuses = {1, 1, 1,0,1,1,1,0,1,1,0,1,0};
    /**
     * Reloaded in onAdClosed, so each ad shown from the menu is followed by a fresh request for
     * the next one.
     */
    private InterstitialAd interstitialAd;
    SpeechRecognizer mSpeechRecognizer;
    Intent mSpeechRecognizerIntent;
    /**
     * Index of the next tour step in the parallel arrays; it starts at 0, and 0 is also the only
     * value that reveals the Get Started button.
     */
    int showCaseIter=0;

    /**
     * Order matters here: views must be looked up before the listeners that use them are set, the
     * adapter must hold both fragments before setupWithViewPager builds the tabs, and the tour
     * starts last, after every button it focuses on exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Loads the next ad as soon as one closes, since an interstitial can be shown only
                // once.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        // The database helper lives as long as the activity and is closed in onDestroy; the backup
        // and restore code asks it for the database file name.
        db = new DBHandler(this);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);
        mainBtn = findViewById(R.id.calendarFloatingBtn);
        fab1 = findViewById(R.id.addEvent);
        fab2 = findViewById(R.id.addReminder);
        noteMainBtn = findViewById(R.id.noteFloatingBtn);
        noteFab1 = findViewById(R.id.addNote);
        noteFab2 = findViewById(R.id.addVoiceNote);
        RateApp.app_launched(this);

        // Position 0 is Calendar and position 1 is Note; the tab listener, the tour and
        // onBackPressed all rely on this order.
        if (viewPager != null) {
            viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
            viewPagerAdapter.addFragment(new CalendarFragment(), "Calendar");
            viewPagerAdapter.addFragment(new QuickNote(), "Note");
            viewPager.setAdapter(viewPagerAdapter);
        }
        // Builds one tab per adapter page, titled from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // Swaps the floating button sets between tabs: the note tab shows only the note buttons
        // and the calendar tab only the calendar buttons, each side closing the other's fan-out
        // first. Moving to the note tab also hands the notes fragment the calendar page from the
        // adapter through a cast of the static notefragment, so setDateTime must have supplied
        // that fragment before the first switch.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.getPosition()==1){
                    ((QuickNote)notefragment).setCalendarFragment(viewPagerAdapter.fragmentList.get(0));
                    closeFABMenu();
                    mainBtn.hide();
                    fab1.hide();
                    fab2.hide();
                    noteMainBtn.show();
                    noteFab1.show();
                    noteFab2.show();
                }
                else{
                    mainBtn.show();
                    fab1.show();
                    fab2.show();
                    closeNoteFABMenu();
                    noteMainBtn.hide();
                    noteFab1.hide();
                    noteFab2.hide();
                }
                // Keeps the pager on the tapped tab.
                viewPager.setCurrentItem(tab.getPosition());
            }

            // Mirrors onTabSelected from the side of the tab being left: leaving the note tab
            // restores the calendar buttons, and leaving the calendar tab brings up the note
            // buttons and again links the calendar page into the notes fragment.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if(tab.getPosition()==1){
                    mainBtn.show();
                    fab1.show();
                    fab2.show();
                    closeNoteFABMenu();
                    noteMainBtn.hide();
                    noteFab1.hide();
                    noteFab2.hide();
                }else{
                    ((QuickNote)notefragment).setCalendarFragment(viewPagerAdapter.fragmentList.get(0));
                    noteMainBtn.show();
                    noteFab1.show();
                    noteFab2.show();
                    closeFABMenu();
                    mainBtn.hide();
                    fab1.hide();
                    fab2.hide();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        NavigationView navigationView = findViewById(R.id.nav_view);
        // The sign-in controls and account fields live in the navigation drawer's first header
        // view.
        View view = navigationView.getHeaderView(0);
        signInButton = view.findViewById(R.id.sign_in_button);
        signOutButton = view.findViewById(R.id.sign_out_button);
        imageView_login = view.findViewById(R.id.email_imageView);
        email_name = view.findViewById(R.id.email_name);
        email_textView = view.findViewById(R.id.email_textView);
        // Must be set here, because onStart reads it right after onCreate returns.
        firebaseAuth = FirebaseAuth.getInstance();

        // On the note tab this button opens the note fan-out and hides itself; on the calendar tab
        // it toggles the calendar fan-out.
        mainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabLayout.getSelectedTabPosition() == 1) {
                    noteMainBtn.bringToFront();
                    showNoteFABMenu();
                    mainBtn.hide();
                } else {
                    if (!isFABOpen) {
                        showFABMenu(newDate);
                    } else {
                        closeFABMenu();
                    }
                }
            }
        });

        noteMainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNoteFABOpen) {
                    showNoteFABMenu();
                } else {
                    closeNoteFABMenu();
                }
            }
        });

            // Setting only DISPLAY_SHOW_CUSTOM clears the other display flags, so the action bar
            // shows its custom view in place of the default title.
            Objects.requireNonNull(getSupportActionBar()).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // requestIdToken is what lets firebaseAuthWithGoogle build a Firebase credential from
            // the returned account; the Drive app folder scope lets setupAccountDetails create
            // Drive clients from the same sign-in.
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.console_web_client_id))
                    .requestEmail()
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build();

            // enableAutoManage ties the client's connect and disconnect to this activity's
            // lifecycle and sends connection failures to onConnectionFailed.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signIn();
                }
            });

            signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signOut();
                }
            });
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            navigationView.setNavigationItemSelectedListener(this);
        // The flag defaults to true, so the tour runs on a fresh install and on every later launch
        // until ShowIntro finishes its last step and stores false.
        SharedPreferences sharedPreferences=getSharedPreferences("show_case",MODE_PRIVATE);
        boolean isShown=sharedPreferences.getBoolean("is_show_case_shown",true);
        if (isShown) {
            // Opens the calendar fan-out first, so the tour's steps on the event and reminder
            // buttons focus on them in their spread-out positions.
            mainBtn.performClick();
            // This intro is shown while showCaseIter is still 0, so it carries the Get Started
            // button; the array steps start from index 0 once it is dismissed.
            ShowIntro("Start organizing your day with VON Scheduler + Notes.","Tap anywhere to proceed throughout the tutorial.",
                    R.id.calendarFloatingBtn, 0);
        }
    }

    /**
     * The click handlers set here read the newDate field at click time, and they are set again
     * each time the menu opens.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showFABMenu(final String date) {
        isFABOpen = true;
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Hiding, changing the icon and showing again swaps the icon to the cancel sign with the
        // button's hide and show animation.
        mainBtn.hide();
        mainBtn.setImageResource(R.drawable.ic_cancel_floating_expandable);
        mainBtn.show();
        // fab1 slides up and to the right and fab2 up and to the left; closeFABMenu animates both
        // back to zero offset.
        fab1.animate().translationX(getResources().getDimension(R.dimen.standard_45_Y));
        fab1.animate().translationY(-getResources().getDimension(R.dimen.standard_45_Y));
        fab2.animate().translationX(-getResources().getDimension(R.dimen.standard_45_X));
        fab2.animate().translationY(-getResources().getDimension(R.dimen.standard_45_Y));

        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // main_content holds the tabs; it is hidden so only the form in main_fragment
                // shows, and onBackPressed shows it again once the form is gone or hidden.
                findViewById(R.id.main_content).setVisibility(View.GONE);
                AddEventFragment addEventFragment = new AddEventFragment();
                FragmentTransaction transaction =
                        getSupportFragmentManager().beginTransaction().addToBackStack(null);
                transaction.replace(R.id.main_fragment, addEventFragment);
                // Date and parent are set on the new fragment before the transaction is committed.
                addEventFragment.setDateTime(newDate, false);
                addEventFragment.setParent(calendarfragment);
                transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                closeFABMenu();
                // Locks the drawer shut while a form covers the tabs; onBackPressed unlocks it at
                // the same time as it shows main_content.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                transaction.show(addEventFragment);
                transaction.commit();
            }
        });

        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.main_content).setVisibility(View.GONE);
                AddReminderFragment addReminderFragment = new AddReminderFragment();
                // Unlike the event form, this transaction is not added to the back stack.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment, addReminderFragment);
                addReminderFragment.setDateTime(newDate, false);
                addReminderFragment.setParent(calendarfragment);
                transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                closeFABMenu();
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                transaction.show(addReminderFragment);
                transaction.commit();
            }
        });
    }


    /**
     * Shows one tour step and chains the next from its dismiss listener. On dismiss, the step at
     * showCaseIter is shown and then the index advances, so after the intro from onCreate the
     * steps run 0 to 12; once the index reaches 13, the next dismiss stores is_show_case_shown as
     * false. Side effects key on the advanced index: 4 switches to the note tab and opens its
     * fan-out, 8 returns to the calendar tab, 11 opens the drawer and 13 closes it.
     */
    @SuppressLint("ApplySharedPref")
    private void ShowIntro(final String title, final String text, int viewId, int raduis) {
        // When the step's view is not in the layout, no overlay is built and the else branch moves
        // on.
        if (findViewById(viewIds[showCaseIter])!= null) {
            fancyShowCaseView = new FancyShowCaseView.Builder(this)
                    .focusOn(findViewById(viewId))
                    .backgroundColor(Color.parseColor("#DD4CAFFF"))
                    .fitSystemWindows(true)
                    .focusCircleRadiusFactor(raduis)
                    .customView(R.layout.show_case_layout, new OnViewInflateListener() {
                        @Override
                        public void onViewInflated(@NotNull View view) {
                            TextView titleTextView = findViewById(R.id.show_case_title);
                            titleTextView.setText(title);
                            TextView messageTextView = findViewById(R.id.show_case_text);
                            messageTextView.setText(text);
                            // Only the first overlay, shown before any step has advanced the
                            // index, gets the Get Started button, which closes it.
                            if (showCaseIter == 0) {
                                final Button mGetStartedBtn = findViewById(R.id.get_started_btn);
                                mGetStartedBtn.setVisibility(View.VISIBLE);
                                mGetStartedBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        fancyShowCaseView.removeView();
                                    }
                                });
                            }
                        }
                    })
                    .dismissListener(new DismissListener() {
                        @Override
                        public void onDismiss(@Nullable String id) {
                            // 13 is the length of the step arrays, so indices 0 to 12 are the
                            // valid ones.
                            if (showCaseIter < 13) {
                                ShowIntro(viewtitles[showCaseIter], viewtexts[showCaseIter],
                                        viewIds[showCaseIter], radiuses[showCaseIter]);
                                showCaseIter += 1;
                            }else{
                                // Written only when the last step is dismissed, so leaving the app
                                // mid-tour starts it again on the next launch.
                                SharedPreferences sharedPreferences=getSharedPreferences("show_case",MODE_PRIVATE);
                                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                                prefsEditor.putBoolean("is_show_case_shown",false);
                                prefsEditor.apply();
                            }
                            if(showCaseIter==11)
                                ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
                            if(showCaseIter==4){
                                viewPager.setCurrentItem(1);
                                findViewById(R.id.noteFloatingBtn).performClick();
                            }
                            if(showCaseIter==8)
                                viewPager.setCurrentItem(0);
                            if(showCaseIter==13)((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                        }

                        @Override
                        public void onSkipped(@Nullable String id) {
                        }
                    })
                    .build();
            fancyShowCaseView.show();
        } else {
            // Here the index advances before the call, so the missing step is passed over: with
            // showCaseIter at 5 and that view absent, the index becomes 6 and step 6 is shown.
            if (showCaseIter < 13) {
                showCaseIter += 1;
                ShowIntro(viewtitles[showCaseIter], viewtexts[showCaseIter], viewIds[showCaseIter],
                        radiuses[showCaseIter]);
            }else{
                SharedPreferences sharedPreferences=getSharedPreferences("show_case",MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                prefsEditor.putBoolean("is_show_case_shown",false);
                prefsEditor.apply();
            }
            if(showCaseIter==11)
                ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
            if(showCaseIter==4){
                viewPager.setCurrentItem(1);
                findViewById(R.id.noteFloatingBtn).performClick();
            }
            if(showCaseIter==8)
                viewPager.setCurrentItem(0);
            if(showCaseIter==13)((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Puts the create icon back and animates fab1 and fab2 to zero offset, under the main button;
     * the tab listener calls it when the note tab comes up.
     */
    public void closeFABMenu() {
        isFABOpen = false;
        mainBtn.hide();
        mainBtn.setImageResource(R.drawable.ic_action_create);
        mainBtn.show();
        fab1.animate().translationY(0);
        fab1.animate().translationX(0);
        fab2.animate().translationY(0);
        fab2.animate().translationX(0);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showNoteFABMenu() {
        isNoteFABOpen = true;
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        noteMainBtn.hide();
        noteMainBtn.setImageResource(R.drawable.ic_cancel_floating_expandable);
        noteMainBtn.show();
        noteFab1.show();
        noteFab2.show();
        noteFab1.animate().translationX(getResources().getDimension(R.dimen.standard_45_Y));
        noteFab1.animate().translationY(-getResources().getDimension(R.dimen.standard_45_Y));
        noteFab2.animate().translationX(-getResources().getDimension(R.dimen.standard_45_X));
        noteFab2.animate().translationY(-getResources().getDimension(R.dimen.standard_45_Y));

        noteFab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.main_content).setVisibility(View.GONE);
                AddQuickNoteFragment addQuickNoteFragment = new AddQuickNoteFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment, addQuickNoteFragment);
                addQuickNoteFragment.setDateTime(false);
                // The note form takes both the calendar and the notes fragment here, where the
                // event and reminder forms take only the calendar one.
                addQuickNoteFragment.setParent(calendarfragment, notefragment);
                transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                closeNoteFABMenu();
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                transaction.show(addQuickNoteFragment);
                transaction.commit();
            }
        });

        // Spoken notes need RECORD_AUDIO; without it the permission is requested, and
        // onRequestPermissionsResult starts speechToText once it is granted.
        noteFab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    speechToText();
                else
                    requestPermissions(RECORD_AUDIO_CODE);
            }
        });
    }

    private void closeNoteFABMenu() {
        isNoteFABOpen = false;
        noteMainBtn.hide();
        noteMainBtn.setImageResource(R.drawable.ic_action_create);
        noteMainBtn.show();
        noteFab1.animate().translationY(0);
        noteFab1.animate().translationX(0);
        noteFab2.animate().translationY(0);
        noteFab2.animate().translationX(0);
    }

    /**
     * Starts the system speech recognizer activity in free-form mode with the device locale and a
     * prompt; the text comes back in onActivityResult under SPEECH_TO_TEXT_CODE. resolveActivity
     * returns null when no app can handle the intent, and then only a message is shown instead of
     * starting an activity that would fail.
     */
    private void speechToText(){
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak Now.");
            if (mSpeechRecognizerIntent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(mSpeechRecognizerIntent, SPEECH_TO_TEXT_CODE);
            else
                Toast.makeText(this, "Your device doesn't support Speech Input", Toast.LENGTH_LONG).show();
    }

    /**
     * Entry point for other screens to pass in the selected date and the tab fragments. Null
     * fragments leave the stored ones in place, so a caller can update only the date; the fragment
     * fields are static, so the values are shared by every instance of this activity.
     */
    public void setDateTime(String newDate, Fragment calendarfragment, Fragment notefragment) {
        this.newDate = newDate;
        if (calendarfragment != null) {
            this.calendarfragment = calendarfragment;
        }
        if (notefragment != null) {
            this.notefragment = notefragment;
        }
    }

    /**
     * Refreshes the drawer header from Firebase's current user each time the activity becomes
     * visible, so a login kept from an earlier session shows without signing in again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        updateUI(currentUser);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Firebase is signed out only after the Google sign-out reports success, and then the header
     * goes back to the sign-in button; if the Google sign-out fails, nothing changes.
     */
    private void signOut() {
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            FirebaseAuth.getInstance().signOut();
                            updateUI(null);
                        }
                    }
                });
    }

    /**
     * The result arrives in onActivityResult under RC_SIGN_IN and continues in
     * setupAccountDetails.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Uploads a zipped copy of the database to the Drive app folder. The database file is copied
     * into a VonScheduler folder on external storage, that folder is zipped to BACKUP_NAME at the
     * storage root, and the zip bytes are streamed into new Drive contents saved as a file titled
     * "Backup" with a zip MIME type. It needs mDriveResourceClient and baseFolder, which are set
     * before getRootFolder calls this.
     */
    private void saveFileToDrive() {
        // The parent of getFilesDir is the app's data directory, and the database file is looked
        // for in its databases subfolder.
        String path = getFilesDir().getParent() + "/databases/";
        File file = new File(path + db.getDatabaseName());
        if (file.exists()) {
            // FileUtils.copyFile creates the VonScheduler folder when it is missing and overwrites
            // an earlier copy.
            File sourceFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VonScheduler/" + file.getName());
            try {
                FileUtils.copyFile(file, sourceFile);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Could Not create backup", Toast.LENGTH_SHORT).show();
                return;
            }
            // The source is a directory, so entry names keep the folder: with the storage root at
            // /sd, zipSubFolder cuts that parent's length and the database becomes an entry named
            // /VonScheduler/<database name>, which unzip later restores to the same place.
            zipFileAtPath(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + "VonScheduler", Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + BACKUP_NAME);
            // The stream is read inside the continuation and closed either there or in the failure
            // listener.
            FileInputStream fis;
            try {
                fis = new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/" + BACKUP_NAME);
            } catch (FileNotFoundException e) {
                Toast.makeText(this, "Could not get input stream from local file", Toast.LENGTH_SHORT).show();
                return;
            }
            // Once the empty Drive contents exist, the continuation copies the zip into them and
            // creates the file; Drive tasks run their continuations and listeners on the main
            // thread, so the toasts inside can be shown directly.
            final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();
            Toast.makeText(this, "Creating a back-up of the Database File", Toast.LENGTH_SHORT).show();
            Tasks.whenAll(createContentsTask)
                    .continueWithTask(new Continuation<Void, Task<DriveFile>>() {
                        @Override
                        public Task<DriveFile> then(@NonNull Task<Void> task) throws Exception {
                            DriveContents contents = createContentsTask.getResult();
                            OutputStream outputStream = Objects.requireNonNull(contents).getOutputStream();
                                Toast.makeText(MainActivity.this, "Attempting to write", Toast.LENGTH_SHORT).show();
                                byte[] buffer = new byte[BUFFER];
                                int count;
                                // read returns -1 at end of stream, which ends the loop.
                                while ((count = fis.read(buffer, 0, buffer.length)) > 0){
                                    outputStream.write(buffer,0,count);
                                }
                                outputStream.flush();
                                outputStream.close();
                                fis.close();
                            Toast.makeText(MainActivity.this, "Database written", Toast.LENGTH_SHORT).show();
                            // The title must stay "Backup", since checkForBackUp finds backups by
                            // this exact title.
                            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                                    .setTitle("Backup")
                                    .setMimeType("application/zip")
                                    .setStarred(false).build();
                            return mDriveResourceClient.createFile(baseFolder, metadataChangeSet, contents);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<DriveFile>() {
                        @Override
                        public void onSuccess(DriveFile driveFile) {
                            Toast.makeText(MainActivity.this, "Backup created", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            try {
                                fis.close();
                            } catch (IOException ignored) {
                            }
                            Toast.makeText(MainActivity.this, "Could Not create backup", Toast.LENGTH_SHORT).show();
                        }
                    });
            final File zipFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + BACKUP_NAME);
            zipFile.delete();
        } else {
            Toast.makeText(this, "Local database not found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the Drive app folder, stores it in baseFolder and then either uploads (clickcount
     * 10) or looks for a backup to restore. When the drawer still shows the sign-in button,
     * meaning no Firebase user, it also starts the drawer sign-in right away, without waiting for
     * the folder lookup.
     */
    private void getRootFolder() {
        Task<DriveFolder> appFolderTask = mDriveResourceClient.getAppFolder();
        appFolderTask.addOnSuccessListener(this, new OnSuccessListener<DriveFolder>() {
            @Override
            public void onSuccess(DriveFolder driveFolder) {
                Toast.makeText(MainActivity.this, "App folder found", Toast.LENGTH_SHORT).show();
                baseFolder = driveFolder;
                // Create backup sets 10; resetting here means a later Restore starts counting from
                // 1 again.
                if (clickcount == 10) {
                    clickcount = 0;
                    saveFileToDrive();
                } else {
                    checkForBackUp();
                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(MainActivity.this, "App folder not found", Toast.LENGTH_SHORT).show();
            }
        });
        if (signInButton.getVisibility() == View.VISIBLE) {
            signIn();
        }
    }

    private void checkForBackUp() {
        // Asks Drive to sync before querying, so a backup made on another device can be listed; a
        // query that runs before the sync completes can come back empty, which is why the first
        // two empty results only say to try again.
        mDriveClient.requestSync();
        // Newest first by creation date, so index 0 of the result is the most recent backup.
        SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.CREATED_DATE).build();
        Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "Backup"))
                .setSortOrder(sortOrder).build();
        Task<MetadataBuffer> queryTask = mDriveResourceClient.queryChildren(baseFolder, query);
        queryTask.addOnSuccessListener(this, new OnSuccessListener<MetadataBuffer>() {
            @Override
            public void onSuccess(MetadataBuffer metadataBuffer) {
                if (metadataBuffer.getCount() == 0) {
                    // clickcount counts restore presses here: 1 and 2 ask for another try, 3 and
                    // above say no backup exists.
                    if (clickcount <= 2){
                        Toast.makeText(MainActivity.this, "File Backup not found \n Try again",
                                Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(MainActivity.this,
                                "You have not backup on this account \n Please create a backup first",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, metadataBuffer.getCount()
                            + " Instances of file Backup found", Toast.LENGTH_SHORT).show();
                    clickcount = 0;
                    // Restores the newest match and deletes the second newest if there is one; any
                    // older matches are left in place.
                    Metadata file = metadataBuffer.get(0);
                    restoreBackUp(file.getDriveId().asDriveFile());
                    if (metadataBuffer.getCount() > 1) {
                        mDriveResourceClient.delete(metadataBuffer.get(1).getDriveId().asDriveResource());
                    }
                }
                // The buffer holds Drive resources and is released once it has been read.
                metadataBuffer.release();
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(MainActivity.this, "Could not search for file ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Downloads a Drive backup into the BACKUP_NAME zip at the external storage root and unzips it
     * there, where unzip also moves the database into the app's databases folder; the activity
     * then restarts so it runs on the restored file.
     */
    private void restoreBackUp(DriveFile file) {
        Toast.makeText(MainActivity.this, "Restoring from backup", Toast.LENGTH_SHORT).show();
        final File zipFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + BACKUP_NAME);
        if (zipFile.exists()) {
            zipFile.delete();
        }
        final FileOutputStream fos;
        try {
            // Opened before the download so a storage error stops here; the continuation closes it
            // on success and the failure listener on error.
            fos = new FileOutputStream(zipFile);
        } catch (FileNotFoundException e) {
            Toast.makeText(MainActivity.this, "Could not get input stream from local file", Toast.LENGTH_SHORT).show();
            return;
        }
        Task<DriveContents> openFileTask = mDriveResourceClient.openFile(file, DriveFile.MODE_READ_ONLY);
        openFileTask.continueWithTask(new Continuation<DriveContents, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                DriveContents contents = task.getResult();
                InputStream inputStream = null;
                if(contents != null) {
                    inputStream = contents.getInputStream();
                }
                Toast.makeText(MainActivity.this, "Attempting to restore from database", Toast.LENGTH_SHORT).show();
                // Reads in 4096-byte chunks, half of BUFFER.
                byte[] buffer = new byte[BUFFER/2];
                int count;
                if (inputStream != null) {
                    while ((count = inputStream.read(buffer, 0, buffer.length)) > 0){
                        fos.write(buffer,0,count);
                    }
                }
                fos.flush();
                fos.close();
                Toast.makeText(MainActivity.this, "Database restored", Toast.LENGTH_SHORT).show();
                // discardContents closes the opened contents without saving changes; its task, or
                // null when there were no contents, becomes the result of the chain.
                Task<Void> deleteFileTask = null;
                if(contents != null) {
                    deleteFileTask = mDriveResourceClient.discardContents(contents);
                }
                // A false result, for example from an entry outside the target folder or a failed
                // move, is turned into an exception so the failure listener reports it.
                if (!unzip(zipFile.getAbsolutePath(), Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    throw new IOException("The backup could not be restored");
                }
                // Finishing and starting the same intent rebuilds the activity, and with it the
                // DBHandler, on the restored file.
                finish();
                startActivity(getIntent());
                return deleteFileTask;
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
                Toast.makeText(MainActivity.this, "Could not read file contents", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Dispatches results of the activities this screen starts, told apart only by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_SIGN_IN:
                // Any result other than OK, a cancelled sign-in included, shows the connection
                // dialog.
                if (resultCode == RESULT_OK) {
                    setupAccountDetails(data);
                } else {
                    new AlertDialog.Builder(this).setTitle("Connection Failed")
                            .setCancelable(true)
                            .setMessage("You are not connected to internet. "+
                                    "\nPlease connect and try again.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
                break;
            // Result of the Drive-only sign-in started by the backup menu items. The Drive clients
            // come from the last signed-in account, which this sign-in has just set; getRootFolder
            // runs at once if external storage may be written, or later from
            // onRequestPermissionsResult once the permission is granted.
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, "Signed in successfully.", Toast.LENGTH_SHORT).show();
                    mDriveClient = Drive.getDriveClient(this, Objects.requireNonNull(GoogleSignIn
                            .getLastSignedInAccount(this)));
                    mDriveResourceClient = Drive.getDriveResourceClient(this, Objects.requireNonNull(
                            GoogleSignIn.getLastSignedInAccount(this)));
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        getRootFolder();
                    } else {
                        requestPermissions(REQUEST_WRITE_STORAGE_PERMISSION);
                    }
                }
                break;
            case REQUEST_CODE_CREATOR:

                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, "Image successfully saved.", Toast.LENGTH_SHORT).show();
                }
                break;

            // When the overlay flow returns OK, the FloatingShortcut service is started.
            case OVERLAY_PERMISSION_CODE:
                if(resultCode== Activity.RESULT_OK){
                    startService( new Intent(this, FloatingShortcut.class));

                }
                break;
            // The recognizer returns candidate transcripts; the first is saved as a new note and,
            // only if the insert succeeds, added to the notes tab's list with the same values, so
            // list and database match.
            case SPEECH_TO_TEXT_CODE:
                if(resultCode== Activity.RESULT_OK && data!=null){
                    ArrayList<String> resultSet = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (resultSet != null) {
                        String processedText = resultSet.get(0);
                        // Casting the millisecond clock to int keeps its low 32 bits, so the id
                        // can be negative: 1700000000000 ms becomes -807049216.
                        int id = (int) System.currentTimeMillis();
                        Date currentDate = Calendar.getInstance().getTime();
                        // hh is a 12-hour clock and the pattern has no AM/PM marker;
                        // Locale.ENGLISH keeps the month abbreviation in English whatever the
                        // device language.
                        DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy,hh:mm",
                                Locale.ENGLISH);
                        String dateTime1 = dateFormat.format(currentDate);
                        // The title is the text up to the first period: "Buy milk. Call home"
                        // gives "Buy milk", and text without a period is used whole.
                        if (db.insertNote(id, processedText.split("\\.")[0],
                                processedText, 0, "High", dateTime1,3)) {
                            ((QuickNote) notefragment)
                                    .updateList(String.valueOf(id),
                                            processedText.split("\\.")[0],
                                            processedText,
                                            "High", dateTime1,
                                            3,0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Private overload taking one of this class's request codes, separate from the platform's
     * requestPermissions(String[], int). Write storage and overlay first show an explanation
     * dialog when the platform says a rationale is due, which is after an earlier denial, and then
     * ask again only from its Ok button; record audio is requested directly.
     */
    private void requestPermissions(int permissionCode) {
        if(permissionCode == REQUEST_WRITE_STORAGE_PERMISSION) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(this),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this).setTitle("Write Storage Permission")
                        .setMessage("Permission is required to save audio notes in your memory.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_WRITE_STORAGE_PERMISSION);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_STORAGE_PERMISSION);
            }
        }
        if(permissionCode == OVERLAY_PERMISSION_CODE){
            if (ActivityCompat.shouldShowRequestPermissionRationale(Objects.requireNonNull(this),
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                new AlertDialog.Builder(this).setTitle("Write Storage Permission")
                        .setMessage("Permission is required to save audio notes in your memory.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},
                                        OVERLAY_PERMISSION_CODE);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},
                        OVERLAY_PERMISSION_CODE);
            }
        }
        if(permissionCode == RECORD_AUDIO_CODE){
                ActivityCompat.requestPermissions(Objects.requireNonNull(this),
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        RECORD_AUDIO_CODE);
            }
        }

    /**
     * Resumes the step that needed the permission: storage continues the backup flow at
     * getRootFolder, and audio starts speechToText. An empty grantResults, as when the request is
     * interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
                getRootFolder();
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == RECORD_AUDIO_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
                speechToText();
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Creates the Drive clients from the account just signed in, then takes the account from the
     * result intent and logs in to Firebase with it. getResult throws ApiException when the
     * sign-in failed; that is only logged, and the header is left as it was.
     */
    private void setupAccountDetails(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            mDriveClient = Drive.getDriveClient(this, Objects
                    .requireNonNull(GoogleSignIn.getLastSignedInAccount(this)));
            mDriveResourceClient = Drive.getDriveResourceClient(this, Objects
                    .requireNonNull(GoogleSignIn.getLastSignedInAccount(this)));
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null)
                firebaseAuthWithGoogle(account);

        } catch (ApiException e) {
            Log.w(TAG, "Google sign in failed", e);
        }
    }

    /**
     * Turns the Google ID token into a Firebase credential. The listener is registered with this
     * activity, so it is dropped if the activity stops before the login finishes; on failure a
     * dialog is shown and the header is reset to signed out.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            updateUI(user);
                        } else {
                            new AlertDialog.Builder(MainActivity.this).setTitle("Authentication Failed")
                                    .setCancelable(true)
                                    .setMessage("Make sure you are connected to a valid internet connection.")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                            updateUI(null);
                        }
                    }
                });
    }

    /**
     * With a user, the header shows name, email and photo and swaps the sign-in button for
     * sign-out; with null it shows only the sign-in button.
     */
    void updateUI(final FirebaseUser user) {
        if (user != null) {
            imageView_login.setVisibility(View.VISIBLE);
            email_textView.setVisibility(View.VISIBLE);
            email_name.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
            email_name.setText(user.getDisplayName());
            email_textView.setText(user.getEmail());
            // The photo is fetched on a background thread because network access is not allowed on
            // the main thread, and the image view is filled through runOnUiThread because views
            // may only be touched there. A failed fetch is only printed, and the header keeps its
            // text.
            if (user.getPhotoUrl() != null)
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bmp = BitmapFactory.decodeStream(new URL(Objects.requireNonNull(user
                                .getPhotoUrl()).toString()).openConnection().getInputStream());
                        Bitmap scaled = Bitmap.createScaledBitmap(bmp, 100, 100, true);
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.get().load(user.getPhotoUrl()).transform(new CircleTransform(20, 0))
                                        .fit().into(imageView_login);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            imageView_login.setVisibility(View.GONE);
            email_textView.setVisibility(View.GONE);
            email_name.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
            signOutButton.setVisibility(View.GONE);
        }
    }

    /**
     * Back first closes an open drawer, then returns from the note tab to the calendar tab, and
     * only after that does the default Back, which pops the fragment back stack or, when that is
     * empty, finishes the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if(viewPager.getCurrentItem()==1){
            viewPager.setCurrentItem(0);
        }
        else {
            super.onBackPressed();
            // Only once Back has come back to the tab: About stays over it after Licenses, and a
            // closed form is only hidden.
            Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
            if (top == null || top.isHidden()) {
                findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Restore and Create start the same Drive sign-in and differ only in how they set
        // clickcount, which getRootFolder reads after the sign-in, permission and folder lookup
        // have finished.
        switch (item.getItemId()){
            case R.id.video_ads_btn:{
                // Shows the interstitial loaded in onCreate or the one reloaded after the last
                // close.
                interstitialAd.show();
                break;
            }
            case R.id.action_settings: {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                findViewById(R.id.main_content).setVisibility(View.GONE);
                SettingsFragment settingsFragment = new SettingsFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment, settingsFragment);
                settingsFragment.setFloating(false);
                transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                closeNoteFABMenu();
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                transaction.show(settingsFragment);
                transaction.commit();
                return true;
            }
            case R.id.action_restore_backup: {
                // clickcount is changed after the sign-in activity is started; that is enough
                // because the result is delivered later on the main thread.
                startActivityForResult(buildGoogleSignInClient().getSignInIntent(), REQUEST_CODE_SIGN_IN);
                clickcount += 1;
                return true;
            }
            case R.id.action_create_backup: {
                startActivityForResult(buildGoogleSignInClient().getSignInIntent(), REQUEST_CODE_SIGN_IN);
                clickcount = 10;
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks only for the Drive app folder scope, with no ID token, so this sign-in feeds the Drive
     * clients and not Firebase.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        GoogleSignInOptions signInOptions =new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();
        return GoogleSignIn.getClient(this, signInOptions);
    }

    /**
     * Writes a zip of a file or directory to toLocation and returns false on any exception. A
     * directory is walked by zipSubFolder with the parent path's length as the cut, so entry names
     * start with the directory's own name; a single file becomes one entry named after its last
     * path component.
     */
    public boolean zipFileAtPath(String sourcePath, String toLocation) {
        File sourceFile = new File(sourcePath);
        try {
            FileOutputStream fos = new FileOutputStream(toLocation);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            if (sourceFile.isDirectory()) {
                zipSubFolder(zos, sourceFile, sourceFile.getParent().length());
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                // For a single file, a path like /x/y/app.db gives the entry name app.db.
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                entry.setTime(sourceFile.lastModified()); // to keep modification time after unzipping
                zos.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    zos.write(data, 0, count);
                }
            }
            zos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Recurses depth-first into subdirectories, adding each file as an entry whose name is its
     * path with the first basePathLength characters removed. The cut leaves a leading slash
     * because the parent path has no trailing separator: for parent /sd, length 3, the file
     * /sd/VonScheduler/app.db becomes the entry /VonScheduler/app.db.
     */
    private void zipSubFolder(ZipOutputStream out, File folder,
                              int basePathLength) throws IOException {

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                byte[] data = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(relativePath);
                entry.setTime(file.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                // Each input is closed once copied; zipFileAtPath closes the zip stream itself.
                origin.close();
            }
        }
    }

    /* A utility method to get last path component */
    public String getLastPathComponent(String filePath) {
        // Splits on "/" only. "a/b/c.db" gives "c.db"; "a/b/" gives "b", since split drops
        // trailing empty strings; "/" splits to an empty array, which the length check turns into
        // "".
        String[] segments = filePath.split("/");
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }

    /**
     * Extracts every entry under _targetLocation after dropping the first path segment of each
     * name, then moves the extracted database into the app's databases folder. Any IOException
     * while extracting, including one for an entry that would land outside the target, makes it
     * return false before anything is moved.
     */
    public Boolean unzip(String _zipFile, String _targetLocation)
    {
        ZipInputStream zin = null;
        try
        {
            FileInputStream fin = new FileInputStream(_zipFile);
            zin = new ZipInputStream(new BufferedInputStream(fin));
            byte[] buffer = new byte[BUFFER];
            // Canonical paths resolve ".." and links, so the containment test below compares real
            // locations.
            String targetCanonical = new File(_targetLocation).getCanonicalPath();
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null)
            {

                //create dir if required while unzipping
                String fileName = ze.getName();
                // Removes everything up to and including the first slash: "/VonScheduler/app.db"
                // from zipSubFolder becomes "VonScheduler/app.db", and "dir/a.txt" becomes
                // "a.txt"; a name with no slash is kept whole, since indexOf gives -1 and the cut
                // starts at 0.
                fileName = fileName.substring(fileName.indexOf("/") + 1);
                File f = new File(_targetLocation, fileName);
                String entryCanonical = f.getCanonicalPath();
                // An entry must resolve to the target itself or to a path under it. The separator
                // is appended to the prefix so that, with target /sd, a path /sdx/file fails the
                // startsWith test while /sd/file passes.
                if (!entryCanonical.equals(targetCanonical)
                        && !entryCanonical.startsWith(targetCanonical.endsWith(File.separator)
                        ? targetCanonical : targetCanonical + File.separator))
                {
                    throw new IOException("Entry is outside of the target folder: " + ze.getName());
                }
                // A directory entry needs itself created and a file entry its parent folder; when
                // that folder is missing and mkdirs fails, extraction stops.
                File dir = ze.isDirectory() ? f : f.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                {
                    throw new FileNotFoundException("Invalid path: " + dir.getAbsolutePath());
                }
                if (ze.isDirectory())
                {
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(f);
                try
                {
                    int len1;
                    // The zip stream reads only the current entry's bytes and returns -1 at its
                    // end.
                    while ((len1 = zin.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, len1);
                    }
                }
                finally
                {
                    fout.close();
                }
            }
        }
        catch (IOException e)
        {
            Log.d(TAG, e.getMessage());
            return false;
        }
        finally
        {
            if (zin != null)
            {
                try
                {
                    zin.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        // move the restored database from external storage into the app's database folder
        String path1 = getFilesDir().getParent() + "/databases/";
        String name = db.getDatabaseName();
        File file1 = new File(path1 + name);
        // The extracted copy sits where the backup's /VonScheduler/ entry unpacks when the target
        // is the external storage root.
        File file2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VonScheduler/" + db.getDatabaseName());
        File zipfileDelete = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + BACKUP_NAME);
        // The downloaded zip is no longer needed once extracted; deleteQuietly does not throw if
        // it is already gone.
        FileUtils.deleteQuietly(zipfileDelete);
        // The database in use is set aside, and put back if the backup's cannot take its place.
        File kept = new File(path1 + name + ".old");
        if (file1.exists()) {
            // FileUtils.moveFile refuses an existing destination, so the live file must be out of
            // the way first: with database name app.db, app.db becomes app.db.old before
            // VonScheduler/app.db is moved in.
            file1.renameTo(kept);
        }
        try {
            FileUtils.moveFile(file2, file1);
        } catch (IOException e) {
            e.printStackTrace();
            kept.renameTo(file1);
            return false;
        }
        // Reached only after a successful move, so the set-aside copy is no longer needed.
        kept.delete();

        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Closes the helper opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    /**
     * Pager adapter over two parallel lists that addFragment keeps index-aligned and of equal
     * length. getItem returns the instances that were added, and FragmentPagerAdapter asks for one
     * only when the fragment manager does not already hold that page's fragment. The activity's
     * tab listener reads fragmentList directly to reach the calendar page at index 0.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @android.support.annotation.Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }

        /**
         * Pages must be added before setAdapter, as onCreate does; a later addition would need
         * notifyDataSetChanged for the pager to see it.
         */
        void addFragment(Fragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }
    }
}
