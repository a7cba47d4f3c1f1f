/*
 * Robolectric tests that use the Notes tab as a user would: listing notes by day, the add, view
 * and floating forms, multi-selection, voice notes, search results, attachments and recording.
 * Most tests first insert rows through DBHandler, then launch(): it grants permissions, registers
 * the Media provider under the "media" authority, starts MainActivity and selects tab 1. The tests
 * then check the database through note(), paths() and firstNoteId(), and the app's in-memory list
 * through listed() and ids(). Gallery, camera and speech results are simulated by finding the
 * intent the app started with started() and returning a result to the activity. Shared state is
 * the application context and the database built on it.
 */
package tech.lordanex.vonschedulernotes;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The Notes tab and its forms, each used from the app as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    /** The media store: a picked image's DATA is the uri's "pick"; a new photo gets a row. */
    public static class Media extends ContentProvider {
        /**
         * Returns true so Robolectric accepts the provider as created.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // A one-row cursor whose DATA column holds the uri's "pick" query parameter, or null
            // when the uri has none. addFromGallery adds that parameter to the picked uri.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{uri.getQueryParameter("pick")});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Insert ignores the values and returns the given uri with "/1" appended. That becomes the
         * camera's output uri, which the add-note test then loads with photo bytes.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return Uri.withAppendedPath(uri, "1"); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Formatted the same way as the date part of the stored "date,time" strings, so notes inserted
     * with TODAY land in today's group.
     */
    private static final String TODAY = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date());
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Rows inserted before launch() are in place when the activity loads its list, and the
     * assertions read the same database afterwards.
     */
    private final DBHandler db = new DBHandler(app);

    private static void idle() {
        // Moves the main looper clock forward by only 5 ms, running the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void yes() {
        // Throws if no alert dialog has been shown yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static MainActivity launch(String... granted) {
        // READ_CALENDAR is granted in every test. Each test's own list adds to it, so a permission
        // not listed stays denied and the app has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CALENDAR); // the Calendar tab's
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // MediaStore uris use the "media" authority, so the app's media queries and inserts reach
        // the Media provider above.
        Robolectric.setupContentProvider(Media.class, "media");
        MainActivity a = AppStart.launch().get();
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        return a;
    }

    private static void layout(View v) {
        // An exact 1000 by 3000 size makes the view lay out and create its child rows, which
        // getChildAt and findViewHolderForAdapterPosition need.
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 3000);
    }

    /** The shown row of note c of day g. */
    private static View row(Activity a, int g, int c) {
        // Expands group g and lays the list out, then turns (g, c) into a flat position and
        // subtracts the first visible position to get the child view index. For example, with
        // group 0 collapsed, flat row 0 is day 0, row 1 is day 1 and row 2 is its first note, so
        // row(a, 1, 0) returns getChildAt(2).
        ExpandableListView list = a.findViewById(R.id.note_list);
        list.expandGroup(g);
        layout(list);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static void open(Activity a, int g, int c) {
        ExpandableListView list = a.findViewById(R.id.note_list);
        list.expandGroup(g);
        // Passes a null view but the child's flat position, which is what the list's child-click
        // handling uses.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
        idle();
    }

    private static int color(View row) {
        // Reads the card's default background color, the value the adapter sets from a note's
        // priority or its selection.
        return ((CardView) row.findViewById(R.id.note_list_item)).getCardBackgroundColor().getDefaultColor();
    }

    private static boolean struck(View row) {
        // True when the title has the strike-through paint flag, which marks a finished to-do.
        return (((TextView) row.findViewById(R.id.adapter_title)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private static NoteListDateItemClass listed(String id) {
        // Searches the static list model from QuickNote and returns null once a note has left it.
        for (NoteListItemClass day : QuickNote.getItemList())
            for (NoteListDateItemClass item : day.data)
                if (item.get_id().equals(id)) return item;
        return null;
    }

    /** The note row as title|note|image|priority|date|state, or null. */
    private String note(String id) {
        // Column 0 is the id (see firstNoteId), so columns 1 to 6 form the
        // title|note|image|priority|date|state string. A missing id gives null.
        Cursor c = db.getNoteById(id);
        String row = c.moveToFirst() ? String.join("|", c.getString(1), c.getString(2), c.getString(3),
                c.getString(4), c.getString(5), c.getString(6)) : null;
        c.close();
        return row;
    }

    private String firstNoteId() {
        // Takes the first row of getAllNotes; the callers have exactly one note, so it is the one
        // just saved.
        Cursor c = db.getAllNotes();
        assertTrue(c.moveToFirst());
        String id = c.getString(0);
        c.close();
        return id;
    }

    private static ArrayList<String> paths(Cursor c, int column) {
        ArrayList<String> paths = new ArrayList<>();
        while (c.moveToNext()) paths.add(c.getString(column));
        c.close();
        return paths;
    }

    private static byte[] photo() {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 40 by 30 PNG that decodes, served to the app as the camera's photo.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        return photo.toByteArray();
    }

    /** The next activity the app started for a result with this action. */
    private static Intent started(Activity a, String action) {
        Intent intent;
        // Takes started-for-result intents in order and throws away any with a different action.
        // If none matches, the call returns null and the test fails with an exception.
        do intent = shadowOf(a).getNextStartedActivityForResult().intent;
        while (!action.equals(intent.getAction()));
        return intent;
    }

    private static View attachment(Activity a, int attachId, int choice) {
        // The attachment button shows a dialog of choices; this returns the chosen view from that
        // dialog.
        click(a, attachId);
        return ShadowDialog.getLatestDialog().findViewById(choice);
    }

    /** Picks path from the gallery through the attachment sheet. */
    private static void addFromGallery(Activity a, int attachId, String path) {
        // The request must carry a data uri. Adding "pick" to it makes Media.query return path as
        // the image's DATA column.
        attachment(a, attachId, R.id.galleryAttachment).performClick();
        idle();
        Intent request = started(a, Intent.ACTION_PICK);
        Uri picked = request.getData().buildUpon().appendQueryParameter("pick", path).build();
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    /** Records one clip through the attachment sheet and stops it; returns its path. */
    private static String record(Activity a, int attachId, int recordViewId, int stopId, int listId) {
        // Checks that the record panel is shown before Stop is pressed. The new clip is taken to
        // be the last item in the list's adapter.
        attachment(a, attachId, R.id.audio).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(recordViewId).getVisibility());
        click(a, stopId);
        ListView clips = a.findViewById(listId);
        return ((AudioItemClass) clips.getAdapter().getItem(clips.getAdapter().getCount() - 1)).path;
    }

    private static View clip(Activity a, int listId, int position) {
        ListView clips = a.findViewById(listId);
        // A freshly bound view from the adapter, whose buttons carry the adapter's listeners for
        // that position.
        return clips.getAdapter().getView(position, null, clips);
    }

    /** The device's Back key, pressed while this field has the focus, and the dialog that it shows. */
    private static AlertDialog backKeyIn(Activity a, int field) {
        // Down and up both go to the focused field. If no dialog appears, the previously shown
        // alert dialog is returned, so callers check its title or ignore the return value.
        a.findViewById(field).requestFocus();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void openAddNote(MainActivity a) {
        // The note menu must be open before addNote can be clicked.
        click(a, R.id.noteFloatingBtn);
        click(a, R.id.addNote);
    }

    /**
     * The notes land in two day groups, oldest first, and only today's group is expanded. Each row
     * shows its title, preview and time, with the card color set by priority. An empty title is
     * shown as "Untitled", HTML tags are stripped from the preview, the image icon follows the
     * image flag, and a to-do in state 1 is struck through.
     */
    @Test
    public void listsNotesByDay() {
        // The ids come from the clock and wrap round, so they need not follow the dates.
        db.insertNote(1, "Plan", "<b>Big</b> day", 0, "High", TODAY + ",09:00", 3);
        // Empty title, image flag 1 and priority Medium; it sorts after Plan by its 10:00 time.
        db.insertNote(5, "", "Call", 1, "Medium", TODAY + ",10:00", 3);
        db.insertNote(3, "Walk", "Park", 0, "Low", "01 Jan 2020,08:00", 3);
        db.insertNote(4, "Shop", "Milk", 0, "To Do", "01 Jan 2020,09:00", 1);
        MainActivity a = launch();
        assertEquals(2, QuickNote.getItemList().size());
        assertEquals("01 Jan 2020|" + TODAY, QuickNote.getItemList().get(0).date + "|" + QuickNote.getItemList().get(1).date);

        ExpandableListView list = a.findViewById(R.id.note_list);
        layout(list);
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));
        View plan = row(a, 1, 0);
        assertEquals("Plan|Big day|09:00", ((TextView) plan.findViewById(R.id.adapter_title)).getText() + "|"
                + ((TextView) plan.findViewById(R.id.adapter_note)).getText() + "|"
                + ((TextView) plan.findViewById(R.id.adapter_note_time)).getText());
        assertEquals(Color.parseColor("#FF8D8D"), color(plan));
        assertEquals(View.GONE, plan.findViewById(R.id.adapter_image).getVisibility());
        View call = row(a, 1, 1);
        assertEquals("Untitled", ((TextView) call.findViewById(R.id.adapter_title)).getText().toString());
        assertEquals(Color.parseColor("#FFFF91"), color(call));
        assertEquals(View.VISIBLE, call.findViewById(R.id.adapter_image).getVisibility());
        assertEquals(Color.parseColor("#90FF90"), color(row(a, 0, 0)));
        View shop = row(a, 0, 1);
        assertEquals(Color.parseColor("#424040"), color(shop));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.toggle_todo).getVisibility());
        assertTrue(struck(shop));
    }

    /**
     * Each tap on the to-do toggle flips the stored state between 0 and 1 and the strike-through
     * with it. row() is called again after each tap so the rebound view is the one checked.
     */
    @Test
    public void toDoToggleMarksDone() {
        db.insertNote(4, "Shop", "Milk", 0, "To Do", TODAY + ",09:00", 0);
        MainActivity a = launch();
        assertFalse(struck(row(a, 0, 0)));
        row(a, 0, 0).findViewById(R.id.toggle_todo).performClick();
        assertTrue(note("4").endsWith("|1"));
        assertTrue(struck(row(a, 0, 0)));
        row(a, 0, 0).findViewById(R.id.toggle_todo).performClick();
        assertTrue(note("4").endsWith("|0"));
        assertFalse(struck(row(a, 0, 0)));
    }

    /**
     * The test fills in a note and attaches two images and two clips, one of which it removes
     * before Done. Spinner position 2 is saved as "Low". Bold on 0 to 4 ("Pack") and italic on 5
     * to 9 ("bags") become the saved HTML. The image flag is 1, and the state is 3, as for a note
     * that is not a to-do.
     */
    @Test
    public void addNoteWithTextImagesAndAudio() throws Exception {
        MainActivity a = launch(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO);
        openAddNote(a);
        assertEquals(View.GONE, a.findViewById(R.id.main_content).getVisibility());
        ((Spinner) a.findViewById(R.id.prioritySpinnerAddN)).setSelection(2);
        idle();
        type(a, R.id.TitleInputAddN, "Trip");
        type(a, R.id.NoteInputAddN, "Pack bags");
        // The device's Back key, pressed while the text has the focus, asks as the arrow does.
        AlertDialog discard = backKeyIn(a, R.id.NoteInputAddN);
        assertEquals("Discard Note?", shadowOf(discard).getTitle());
        discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.main_content).getVisibility());
        click(a, R.id.add_note_fargment_back);
        assertEquals("Discard Note?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        EditText text = a.findViewById(R.id.NoteInputAddN);
        text.requestFocus();
        text.setSelection(0, 4);
        click(a, R.id.boldButton);
        text.setSelection(5, 9);
        click(a, R.id.italicButton);

        // The gallery image is stored first, the camera image second.
        addFromGallery(a, R.id.attachmentButton, "/sdcard/a.jpg");
        RecyclerView strip = a.findViewById(R.id.Images);
        layout(strip);
        // Tapping a thumbnail hides the form to show the image; Close brings the form back.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.note_adapter_image).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.add_note_content).getVisibility());
        click(a, R.id.show_image_close);
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_note_content).getVisibility());

        attachment(a, R.id.attachmentButton, R.id.cameraAttachment).performClick();
        idle();
        Intent camera = started(a, MediaStore.ACTION_IMAGE_CAPTURE);
        // The output uri came from Media.insert. Registering the photo bytes under it lets the app
        // read the picture from the content resolver; the result intent itself carries no data.
        shadowOf(a.getContentResolver()).registerInputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new ByteArrayInputStream(photo()));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        idle();

        String first = record(a, R.id.attachmentButton, R.id.recordView, R.id.stopRecord, R.id.audioNotes);
        // The shadow player can prepare only a data source it has media info for, here 1000 ms
        // long, so playback reaches STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(1000, 0));
        clip(a, R.id.audioNotes, 0).findViewById(R.id.audio_play).performClick();
        ListView clips = a.findViewById(R.id.audioNotes);
        MediaPlayer player = ((AudioNoteAdapter) clips.getAdapter()).player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        String second = record(a, R.id.attachmentButton, R.id.recordView, R.id.stopRecord, R.id.audioNotes);
        // Removing position 0 removes the first clip, so only the second clip is saved.
        clip(a, R.id.audioNotes, 0).findViewById(R.id.audio_remove).performClick();
        assertEquals(1, clips.getAdapter().getCount());
        click(a, R.id.add_note_fragment_done);

        String id = firstNoteId();
        assertEquals("Trip|<p dir=\"ltr\"><b>Pack</b> <i>bags</i></p>\n|1|Low|" + text(a, R.id.dateAddN) + "|3", note(id));
        assertEquals(Arrays.asList(second), paths(db.getNoteAudios(id), 2));
        ArrayList<String> images = paths(db.getNoteImages(id), 4);
        assertEquals(2, images.size());
        assertEquals("/sdcard/a.jpg", images.get(0));
        assertTrue(new File(images.get(1)).exists());
        assertEquals("Trip", listed(id).getTitle());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_content).getVisibility());
    }

    /**
     * A saved note opens read-only, shows its text and its one clip, and becomes editable after
     * Edit. The title edit, the added image and clip, and the removed old clip are all saved;
     * priority, image flag and state are kept. Delete then removes the note from the database and
     * from the list.
     */
    @Test
    public void viewEditAndDeleteNote() throws Exception {
        String image = Files.write(File.createTempFile("note", ".jpg").toPath(), photo()).toString();
        db.insertNote(7, "Trip", "<p dir=\"ltr\"><b>Pack</b> bags</p>", 1, "High", TODAY + ",09:00", 3);
        db.insertAudioNote(7, "/sdcard/old.wav");
        db.insertImage(7, 0, 0, image);
        MainActivity a = launch(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        open(a, 0, 0);
        assertEquals(View.GONE, a.findViewById(R.id.main_content).getVisibility());
        assertEquals("Trip|Pack bags", text(a, R.id.TitleInputViewN) + "|" + text(a, R.id.NoteInputViewN).trim());
        assertFalse(a.findViewById(R.id.NoteInputViewN).isEnabled());
        assertEquals(1, ((ListView) a.findViewById(R.id.audioNotesViewN)).getAdapter().getCount());

        click(a, R.id.view_note_fargment_edit);
        assertTrue(a.findViewById(R.id.NoteInputViewN).isEnabled());
        type(a, R.id.TitleInputViewN, "Trip north");
        addFromGallery(a, R.id.attachmentButtonViewN, "/sdcard/b.jpg");
        String clip = record(a, R.id.attachmentButtonViewN, R.id.recordViewViewN, R.id.stopRecordViewN, R.id.audioNotesViewN);
        clip(a, R.id.audioNotesViewN, 0).findViewById(R.id.audio_remove).performClick();
        click(a, R.id.view_note_fragment_done);
        // The saved HTML gains a trailing newline from the editor's conversion.
        assertEquals("Trip north|<p dir=\"ltr\"><b>Pack</b> bags</p>\n|1|High|" + text(a, R.id.dateViewN) + "|3", note("7"));
        assertEquals(Arrays.asList(clip), paths(db.getNoteAudios("7"), 2));
        // The new gallery image is stored after the existing one.
        assertEquals(Arrays.asList(image, "/sdcard/b.jpg"), paths(db.getNoteImages("7"), 4));
        assertEquals("Trip north", listed("7").getTitle());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_content).getVisibility());

        // Back from the focused title reaches the form, which closes as nothing changed.
        open(a, 0, 0);
        click(a, R.id.view_note_fargment_edit);
        backKeyIn(a, R.id.TitleInputViewN);
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_content).getVisibility());
        assertFalse(a.findViewById(R.id.view_note_content).isShown());
        open(a, 0, 0);
        click(a, R.id.view_note_fargment_delete);
        yes();
        assertNull(note("7"));
        assertNull(listed("7"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_content).getVisibility());
    }

    /**
     * A long press selects a note and turns its card light gray, and a second long press clears
     * it. While notes are selected, a tap toggles selection instead of opening the note. Delete
     * removes notes 2 and 3; Select All followed by Delete empties both the list and the database.
     */
    @Test
    public void longPressSelectAllAndDelete() {
        db.insertNote(1, "A", "a", 0, "High", "01 Jan 2020,08:00", 3);
        db.insertNote(2, "B", "b", 0, "Low", "01 Jan 2020,09:00", 3);
        db.insertNote(3, "C", "c", 0, "Low", TODAY + ",09:00", 3);
        db.insertNote(4, "D", "d", 0, "Low", TODAY + ",10:00", 3);
        MainActivity a = launch();
        row(a, 0, 0).performLongClick();
        assertTrue(listed("1").isSelected());
        assertEquals(Color.LTGRAY, color(row(a, 0, 0)));
        row(a, 0, 0).performLongClick();
        assertFalse(listed("1").isSelected());
        row(a, 0, 1).performLongClick();
        open(a, 1, 0);
        assertTrue(listed("3").isSelected());
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.delete));
        yes();
        assertEquals("1,4", ids());
        assertEquals(null, note("2"));

        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.select_all));
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.delete));
        yes();
        assertEquals("", ids());
        assertEquals(0, db.getAllNotes().getCount());
    }

    /**
     * Ids in list order, day by day, joined with commas; an empty list gives "".
     */
    private String ids() {
        ArrayList<String> ids = new ArrayList<>();
        for (NoteListItemClass day : QuickNote.getItemList())
            for (NoteListDateItemClass item : day.data) ids.add(item.get_id());
        return String.join(",", ids);
    }

    /**
     * With no activity that can handle speech recognition, the app shows a toast. Once one is
     * registered, the first recognised phrase is saved as the note text with priority High and
     * image flag 0, and its title is "Buy milk", the text before the first period.
     */
    @Test
    public void voiceNoteSavesSpokenText() {
        MainActivity a = launch(RECORD_AUDIO);
        click(a, R.id.noteFloatingBtn);
        click(a, R.id.addVoiceNote);
        assertEquals("Your device doesn't support Speech Input", ShadowToast.getTextOfLatestToast());

        ComponentName recogniser = new ComponentName("com.example.voice", "com.example.voice.Recognise");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(recogniser);
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The category is added because the app's resolve of the speech intent matches only
        // filters that include it.
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(recogniser, filter);
        click(a, R.id.addVoiceNote);
        Intent request = started(a, RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ArrayList<String> said = new ArrayList<>(Arrays.asList("Buy milk. Then eggs"));
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        idle();
        String id = firstNoteId();
        assertTrue(note(id).startsWith("Buy milk|Buy milk. Then eggs|0|High|"));
        assertEquals("Buy milk", listed(id).getTitle());
    }

    /**
     * The Media provider is registered here because this path skips launch(). The "Fragment" extra
     * set to "Note" makes FloatingFragments show the add-note form.
     */
    private FloatingFragments floatingNote() {
        Robolectric.setupContentProvider(Media.class, "media");
        Intent intent = new Intent(app, FloatingFragments.class).putExtra("Fragment", "Note");
        FloatingFragments f = Robolectric.buildActivity(FloatingFragments.class, intent).setup().get();
        idle();
        return f;
    }

    /**
     * Done in the floating form saves the note and finishes the activity.
     */
    @Test
    public void floatingNoteSavesAndFinishes() {
        FloatingFragments f = floatingNote();
        type(f, R.id.TitleInputAddN, "Idea");
        type(f, R.id.NoteInputAddN, "Solar");
        click(f, R.id.add_note_fragment_done);
        assertTrue(note(firstNoteId()).startsWith("Idea|"));
        assertTrue(f.isFinishing());
    }

    /** The floating form's "Add to reminder" saves the note and shows the reminder form. */
    @Test
    public void floatingNoteAddToReminderShowsReminderForm() throws Exception {
        // "Add to reminder" saves the note, keeps the activity running, hides the note form and
        // copies the title into the reminder form.
        AppStart.offlinePicasso();
        FloatingFragments f = floatingNote();
        ((Spinner) f.findViewById(R.id.prioritySpinnerAddN)).setSelection(3);
        idle();
        type(f, R.id.TitleInputAddN, "Pay rent");
        click(f, R.id.add_note_fragment_options);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_add_to_reminder));
        idle();
        assertEquals(1, db.getAllNotes().getCount());
        assertFalse(f.isFinishing());
        assertEquals(View.GONE, f.findViewById(R.id.add_note_content).getVisibility());
        assertEquals("Pay rent", text(f, R.id.TitleAddR));
    }

    /** A done to-do stays done through view, edit and Done; Done and the toggle keep its formatting. */
    @Test
    public void toDoStateAndFormattingSurviveView() {
        // A finished to-do (state 1) in HTML. Edit then Done keeps both the state and the markup.
        // The view form's to-do button then sets the state to 0 without losing the markup.
        db.insertNote(9, "Shop", "<p dir=\"ltr\"><i>Eggs</i></p>", 0, "To Do", TODAY + ",09:00", 1);
        MainActivity a = launch();
        open(a, 0, 0);
        click(a, R.id.view_note_fargment_edit);
        click(a, R.id.view_note_fragment_done);
        assertEquals("Shop|<p dir=\"ltr\"><i>Eggs</i></p>\n|0|To Do|" + text(a, R.id.dateViewN) + "|1", note("9"));
        assertEquals(1, listed("9").getState());
        open(a, 0, 0);
        click(a, R.id.view_note_fargment_todo);
        assertTrue(note("9").startsWith("Shop|<p dir=\"ltr\"><i>Eggs</i></p>\n|0|To Do|"));
        assertTrue(note("9").endsWith("|0"));
    }

    /** Granting a permission the view form asked for goes on to record or to open the gallery. */
    @Test
    public void viewNoteGoesOnAfterPermissionGranted() {
        // Only WRITE_EXTERNAL_STORAGE is granted, so recording asks for RECORD_AUDIO and the
        // gallery asks for READ_EXTERNAL_STORAGE. After each grant the requested action goes
        // ahead.
        db.insertNote(7, "Trip", "Bags", 0, "High", TODAY + ",09:00", 3);
        MainActivity a = launch(WRITE_EXTERNAL_STORAGE);
        open(a, 0, 0);
        click(a, R.id.view_note_fargment_edit);
        attachment(a, R.id.attachmentButtonViewN, R.id.audio).performClick();
        idle();
        grant(a, RECORD_AUDIO);
        assertEquals(View.VISIBLE, a.findViewById(R.id.recordViewViewN).getVisibility());
        click(a, R.id.stopRecordViewN);
        attachment(a, R.id.attachmentButtonViewN, R.id.galleryAttachment).performClick();
        idle();
        grant(a, READ_EXTERNAL_STORAGE);
        started(a, Intent.ACTION_PICK);
    }

    private static void grant(Activity a, String permission) {
        // Checks that the app asked for this permission, then answers with its own request code.
        assertEquals(permission, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Clears the activity's pending-request flag so that a later requestPermissions call in
        // the same test is accepted.
        ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
        a.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /** A note opened from a search result is saved and deleted though no note list is its parent. */
    @Test
    public void noteFromSearchSavesAndDeletes() {
        // A note opened from search results can be edited and deleted, and each time the search
        // results come back into view. launch() runs first so the Media provider is registered
        // before the search activity starts.
        db.insertNote(7, "Trip", "Pack bags", 0, "High", TODAY + ",09:00", 3);
        launch();
        Intent search = new Intent(app, SearchResultsActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "bags");
        SearchResultsActivity s = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        idle();
        ListView results = s.findViewById(R.id.search_results_list);
        results.performItemClick(null, 0, 0);
        idle();
        click(s, R.id.view_note_fargment_edit);
        type(s, R.id.TitleInputViewN, "Trip north");
        click(s, R.id.view_note_fragment_done);
        assertTrue(note("7").startsWith("Trip north|"));
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_content).getVisibility());
        results.performItemClick(null, 0, 0);
        idle();
        click(s, R.id.view_note_fargment_delete);
        yes();
        assertNull(note("7"));
        assertEquals(View.VISIBLE, s.findViewById(R.id.search_content).getVisibility());
    }

    /** Editing or deleting note 2 leaves note 12 of an earlier day as it was. */
    @Test
    public void editAndDeleteTouchOnlyTheNoteWithThatId() {
        // Note 12 is on the older day (group 0) and note 2 on today (group 1), so open(a, 1, 0)
        // opens note 2.
        db.insertNote(12, "Walk", "Park", 0, "Low", "01 Jan 2020,08:00", 3);
        db.insertNote(2, "Trip", "Bags", 0, "High", TODAY + ",09:00", 3);
        MainActivity a = launch();
        open(a, 1, 0);
        click(a, R.id.view_note_fargment_edit);
        type(a, R.id.TitleInputViewN, "Trip north");
        click(a, R.id.view_note_fragment_done);
        assertEquals("Walk|Trip north", listed("12").getTitle() + "|" + listed("2").getTitle());
        open(a, 1, 0);
        click(a, R.id.view_note_fargment_delete);
        yes();
        assertEquals("12", ids());
    }

    /** The user leaves the app and comes back to it. */
    private static void leaveAndReturn(Activity a) {
        // Takes the activity through the whole pause, stop, restart, start and resume sequence,
        // the same path as leaving the app and returning.
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnStop(a);
        i.callActivityOnRestart(a);
        i.callActivityOnStart(a);
        i.callActivityOnResume(a);
        idle();
    }

    /** Opens a saved note for editing and taps the audio attachment to record. */
    private MainActivity recordInOpenNote() {
        // Returns straight after tapping the audio choice, so any looper work that the tap posts
        // is still pending.
        db.insertNote(7, "Trip", "Bags", 0, "High", TODAY + ",09:00", 3);
        MainActivity a = launch(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        open(a, 0, 0);
        click(a, R.id.view_note_fargment_edit);
        attachment(a, R.id.attachmentButtonViewN, R.id.audio).performClick();
        return a;
    }

    /** Stop, tapped after the app was left mid-recording, lists the clip in both forms. */
    @Test
    public void stopAfterLeavingMidRecordingKeepsClip() {
        // Leaving and returning in the middle of a recording still lets Stop list the clip. The
        // view form saves exactly one clip, and the add form's list then holds one.
        MainActivity a = recordInOpenNote();
        leaveAndReturn(a);
        click(a, R.id.stopRecordViewN);
        click(a, R.id.view_note_fragment_done);
        assertEquals(1, db.getNoteAudios("7").getCount());
        openAddNote(a);
        attachment(a, R.id.attachmentButton, R.id.audio).performClick();
        leaveAndReturn(a);
        click(a, R.id.stopRecord);
        assertEquals(1, ((ListView) a.findViewById(R.id.audioNotes)).getAdapter().getCount());
    }

    /** A microphone that another app holds: MediaRecorder.start fails as it does on a device. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Every MediaRecorder.start in a test that uses this shadow throws, as a recorder does
         * when the microphone is busy.
         */
        @Implementation @Override protected void start() { throw new RuntimeException("start failed."); }
    }

    /** A recording that cannot start shows no record panel and saves no clip. */
    @Test
    @Config(shadows = BusyMicrophone.class)
    public void failedRecordingIsNotSaved() {
        // The idle() below lets the failure toast appear. Saving afterwards keeps the title edit
        // but stores no clip, and the add form shows no record panel either.
        MainActivity a = recordInOpenNote();
        idle();
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.recordViewViewN).isShown());
        type(a, R.id.TitleInputViewN, "Trip north");
        click(a, R.id.view_note_fragment_done);
        assertTrue(note("7").startsWith("Trip north|"));
        assertEquals(0, db.getNoteAudios("7").getCount());
        openAddNote(a);
        attachment(a, R.id.attachmentButton, R.id.audio).performClick();
        idle();
        assertFalse(a.findViewById(R.id.recordView).isShown());
    }

    /** An image file that does not decode leaves its tile empty; the note opens. */
    @Test
    public void noteWithUndecodableImageOpens() throws Exception {
        // With invalid data not allowed, BitmapFactory returns null for these bytes, so the tile
        // gets no drawable while the note still opens.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder: null for such data
        String file = Files.write(File.createTempFile("note", ".jpg").toPath(), "no image".getBytes()).toString();
        db.insertNote(7, "Trip", "Bags", 1, "High", TODAY + ",09:00", 3);
        db.insertImage(7, 0, 0, file);
        MainActivity a = launch();
        open(a, 0, 0);
        RecyclerView strip = a.findViewById(R.id.ImagesViewN);
        layout(strip);
        assertNull(((ImageView) strip.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.note_adapter_image)).getDrawable());
    }

    /** In the reminder form made from a note, the add tile's holder reused for an image shows remove. */
    @Test
    public void reusedAddTileShowsRemoveButton() throws Exception {
        // Five gallery images are added and the note becomes a reminder form. The 150 px strip is
        // scrolled by 5 × 108 = 540 px, which moves the holder first bound at position 0 (the add
        // tile) off screen so it is rebound to a later image. That rebound holder must show its
        // remove button.
        AppStart.offlinePicasso();
        MainActivity a = launch(READ_EXTERNAL_STORAGE);
        openAddNote(a);
        ((Spinner) a.findViewById(R.id.prioritySpinnerAddN)).setSelection(3);
        idle();
        for (int i = 0; i < 5; i++) addFromGallery(a, R.id.attachmentButton, "/sdcard/" + i + ".jpg");
        click(a, R.id.add_note_fragment_options);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_add_to_reminder));
        idle();
        RecyclerView strip = a.findViewById(R.id.imageViewAddR);
        strip.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 150, 150);
        RecyclerView.ViewHolder tile = strip.findViewHolderForAdapterPosition(0);
        for (int i = 0; i < 5; i++) strip.scrollBy(108, 0);
        assertTrue(tile.getAdapterPosition() > 0);
        assertEquals(View.VISIBLE, tile.itemView.findViewById(R.id.removeBtn).getVisibility());
    }

    /** Bold or italic on plain text, after styling another range, styles it in both forms. */
    @Test
    public void styleButtonsStyleEachPlainSelection() {
        // Each word is styled on its own, so the HTML gets separate tags for "one" and "two". The
        // view form, restyling the same text the same way, must save the same HTML.
        MainActivity a = launch();
        openAddNote(a);
        type(a, R.id.TitleInputAddN, "Words");
        style(a, R.id.NoteInputAddN, R.id.boldButton, R.id.italicButton);
        click(a, R.id.add_note_fragment_done);
        String id = firstNoteId();
        String styled = "Words|<p dir=\"ltr\"><b>one</b> <b>two</b> <i>three</i> <i>four</i></p>\n|";
        assertTrue(note(id).startsWith(styled));
        open(a, 0, 0);
        click(a, R.id.view_note_fargment_edit);
        style(a, R.id.NoteInputViewN, R.id.boldButtonViewN, R.id.italicButtonViewN);
        click(a, R.id.view_note_fragment_done);
        assertTrue(note(id).startsWith(styled));
    }

    /** Plain text, then bold on its first two words and italic on its last two, one word at a time. */
    private static void style(Activity a, int field, int bold, int italic) {
        // The rows of words hold a start offset, an end offset and the button to click: "one" is 0
        // to 3, "two" 4 to 7, "three" 8 to 13 and "four" 14 to 18.
        type(a, field, "one two three four");
        EditText text = a.findViewById(field);
        text.requestFocus();
        int[][] words = {{0, 3, bold}, {4, 7, bold}, {8, 13, italic}, {14, 18, italic}};
        for (int[] w : words) {
            text.setSelection(w[0], w[1]);
            click(a, w[2]);
        }
    }
}
