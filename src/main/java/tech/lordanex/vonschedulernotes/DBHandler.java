/*
 * Stores reminders, events, notes, their audio clips and images, and a settings row in one SQLite
 * database, with insert, update, read and delete methods for these tables. SQLiteOpenHelper runs
 * onCreate the first time a connection is requested and onUpgrade when the stored version is lower
 * than DATABASE_VERSION, and getWritableDatabase hands back the same cached connection on later
 * calls. Reminders, events and notes take their ID from the caller, while audio and image rows get
 * theirs from SQLite and point back to a parent through NOTE_ID, REMINDER_ID or EVENT_ID. Read
 * methods return open cursors that the caller must close.
 */
package tech.lordanex.vonschedulernotes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHandler extends SQLiteOpenHelper {
    /**
     * The schema version shipped first; DATABASE_VERSION is set from it.
     */
    private static final int VER_LAUNCH = 1;
    private static final String DATABASE_NAME = "SchedulerDb";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, which drops every
     * table and so erases all stored data.
     */
    private static final int DATABASE_VERSION = VER_LAUNCH;
    private static final String REMINDER_TABLE = "REMINDERS";
    private static final String EVENT_TABLE = "EVENTS";
    private static final String NOTE_TABLE = "NOTES";
    private static final String IMAGES_TABLE = "IMAGES";
    private static final String AUDIO_NOTE_TABLE = "AUDIO_NOTES";
    private static final String SETTINGS_TABLE = "SETTINGS";
    /**
     * Column names used by the ContentValues and queries below; the CREATE statements in onCreate
     * spell the same names literally, so renaming a constant without editing that SQL makes the
     * insert and update calls name columns that do not exist.
     */
    private static final String COL_ID = "ID";
    private static final String COL_START_DATE = "START_DATE";
    private static final String COL_END_DATE = "END_DATE";
    private static final String COL_START_TIME = "START_TIME";
    private static final String COL_END_TIME = "END_TIME";
    private static final String COL_TITLE = "TITLE";
    private static final String COL_NOTE = "NOTE";
    private static final String COL_IMAGE = "IMAGE";
    private static final String COL_LOCATION = "LOCATION";
    private static final String COL_NOTE_ID = "NOTE_ID";
    private static final String COL_REMINDER_ID = "REMINDER_ID";
    private static final String COL_EVENT_ID = "EVENT_ID";
    private static final String COL_AUDIO = "AUDIO";
    private static final String COL_PRIORITY = "PRIORITY";
    private static final String COL_STATE = "STATE";
    private static final String COL_ALL_DAY = "ALL_DAY";
    private static final String COL_REPEAT = "REPEAT";
    private static final String COL_ALARM = "ALARM";
    private static final String COL_DRIVE_BACKUP = "DRIVE_BACKUP";
    private static final String COL_FLOATING_BTN = "FLOATING_BTN";
    private static final String COL_QUICK_ACCESS_NOTIFICATION = "QUICK_ACCESS_NOTIFICATION";
    private static final String COL_CALL_FOLLOWUP = "CALL_FOLLOWUP";

    /**
     * Nothing is opened here; the database file is created, and onCreate run, on the first
     * getWritableDatabase call made by any method below.
     */
    DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ID declared as integer primary key without autoincrement becomes the table's rowid
        // alias, so a caller-supplied ID is stored as given and a second insert with the same ID
        // fails.
        String CREATE_REMINDER_TABLE = "create table " + REMINDER_TABLE + "(ID integer primary key, START_DATE text," +
                " START_TIME text, TITLE text, NOTE text, LOCATION text);";
        String CREATE_EVENT_TABLE = "create table " + EVENT_TABLE + "(ID integer primary key, START_DATE text," +
                " END_DATE text, START_TIME text, END_TIME text, TITLE text, NOTE text, LOCATION text, ALL_DAY integer, REPEAT text, ALARM text);";
        String CREATE_NOTE_TABLE = "create table " + NOTE_TABLE + "(ID integer primary key, TITLE text," +
                " NOTE text, IMAGE integer,PRIORITY text,START_DATE text,STATE integer);";
        // Here autoincrement lets SQLite choose the ID, so insertAudioNote takes no id; the
        // foreign key declares a link to NOTES, but deleteNoteById removes these rows itself.
        String CREATE_AUDIO_NOTE_TABLE = "create table " + AUDIO_NOTE_TABLE + "(ID integer primary key autoincrement, NOTE_ID integer NOT NULL," +
                "AUDIO text, FOREIGN KEY (NOTE_ID) REFERENCES NOTES(ID) ON DELETE CASCADE ON UPDATE RESTRICT);";
        // All three parent columns are NOT NULL, so every image row must carry a value for each of
        // them even though it belongs to only one parent.
        String CREATE_IMAGES_TABLE = "create table " + IMAGES_TABLE + "(ID integer primary key autoincrement, NOTE_ID integer NOT NULL," +
                "REMINDER_ID integer NOT NULL,EVENT_ID integer NOT NULL,IMAGE text, FOREIGN KEY (NOTE_ID) REFERENCES NOTES(ID) ON DELETE CASCADE ON UPDATE RESTRICT, FOREIGN KEY (REMINDER_ID) REFERENCES REMINDERS(ID) ON DELETE CASCADE ON UPDATE RESTRICT, FOREIGN KEY (EVENT_ID) REFERENCES EVENTS(ID) ON DELETE CASCADE ON UPDATE RESTRICT);";
        // SETTINGS keeps one row per ID; getSettings reads only the row with ID 1.
        String CREATE_SETTINGS_TABLE = "create table " + SETTINGS_TABLE + "(ID integer primary key, DRIVE_BACKUP integer," +
                " FLOATING_BTN integer, QUICK_ACCESS_NOTIFICATION integer);";

        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement here throws,
        // none of the tables is kept.
        db.execSQL(CREATE_REMINDER_TABLE);
        db.execSQL(CREATE_EVENT_TABLE);
        db.execSQL(CREATE_NOTE_TABLE);
        db.execSQL(CREATE_AUDIO_NOTE_TABLE);
        db.execSQL(CREATE_IMAGES_TABLE);
        db.execSQL(CREATE_SETTINGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped and rebuilt whatever oldVersion and newVersion are, so an upgrade
        // keeps no rows of any table, settings included.
        db.execSQL("DROP TABLE IF EXISTS " + REMINDER_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + NOTE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + AUDIO_NOTE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + IMAGES_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE);
        // Rebuilding through onCreate gives an upgraded database the same schema as a new install.
        onCreate(db);
    }

    /**
     * Returns true only when SQLite accepted the row; insert reports a failure such as an existing
     * ID as -1 instead of throwing, so a duplicate id gives false and leaves the stored reminder
     * unchanged.
     */
    public boolean insertReminder(int id, String date, String time, String title, String note, String location) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_ID, id);
        contentValues.put(COL_START_DATE, date);
        contentValues.put(COL_START_TIME, time);
        contentValues.put(COL_TITLE, title);
        contentValues.put(COL_NOTE, note);
        contentValues.put(COL_LOCATION, location);

        long result = db.insert(REMINDER_TABLE, null, contentValues);
        return result != -1;
    }

    /**
     * Same pattern as insertReminder for all eleven event columns; allDay is stored as an integer,
     * since SQLite has no boolean type.
     */
    public boolean insertEvent(int id, String startDate, String endDate, String startTime, String endTime, String title, String note, String location, int allDay, String repeat, String alarm) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_ID, id);
        contentValues.put(COL_START_DATE, startDate);
        contentValues.put(COL_END_DATE, endDate);
        contentValues.put(COL_START_TIME, startTime);
        contentValues.put(COL_END_TIME, endTime);
        contentValues.put(COL_TITLE, title);
        contentValues.put(COL_NOTE, note);
        contentValues.put(COL_LOCATION, location);
        contentValues.put(COL_ALL_DAY, allDay);
        contentValues.put(COL_REPEAT, repeat);
        contentValues.put(COL_ALARM, alarm);

        long result = db.insert(EVENT_TABLE, null, contentValues);
        return result != -1;
    }

    /**
     * The image argument goes into the note row itself as an integer, apart from the IMAGES rows
     * that are linked to the note by NOTE_ID.
     */
    public boolean insertNote(int id, String title, String note, int image, String priority, String startDate, int state) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_ID, id);
        contentValues.put(COL_TITLE, title);
        contentValues.put(COL_NOTE, note);
        contentValues.put(COL_IMAGE, image);
        contentValues.put(COL_PRIORITY, priority);
        contentValues.put(COL_START_DATE, startDate);
        contentValues.put(COL_STATE, state);

        long result = db.insert(NOTE_TABLE, null, contentValues);
        return result != -1;
    }

    /**
     * The flag only says whether a row was added; the new row's ID, picked by autoincrement, is
     * not returned, so callers find the row again through getNoteAudios.
     */
    public boolean insertAudioNote(int noteId, String audio) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_NOTE_ID, noteId);
        contentValues.put(COL_AUDIO, audio);

        long result = db.insert(AUDIO_NOTE_TABLE, null, contentValues);
        return result != -1;
    }

    /**
     * All three parent ids are required because each column is NOT NULL; following the convention
     * noted at deleteReminderById, the two parents the image does not belong to get 0.
     */
    public boolean insertImage(int noteId, int reminderId, int eventId, String image) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_NOTE_ID, noteId);
        contentValues.put(COL_REMINDER_ID, reminderId);
        contentValues.put(COL_EVENT_ID, eventId);
        contentValues.put(COL_IMAGE, image);

        long result = db.insert(IMAGES_TABLE, null, contentValues);
        return result != -1;
    }

    /**
     * Rewrites every field but ID. The string ID is compared with the integer ID column, and
     * SQLite's integer affinity turns "42" into 42, so it matches row 42. The result is the number
     * of rows changed, so false means no reminder has that ID.
     */
    public boolean updateReminder(String ID, String date, String time, String title, String note, String location) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_START_DATE, date);
        contentValues.put(COL_START_TIME, time);
        contentValues.put(COL_TITLE, title);
        contentValues.put(COL_NOTE, note);
        contentValues.put(COL_LOCATION, location);

        long result = db.update(REMINDER_TABLE, contentValues, "ID=?", new String[]{String.valueOf(ID)});
        return result > 0;
    }

    /**
     * Rewrites all event fields except ID; false means no event row has that ID.
     */
    public boolean updateEvent(String ID, String startDate, String endDate, String startTime, String endTime, String title, String note, String location, int allDay, String repeat, String alarm) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_START_DATE, startDate);
        contentValues.put(COL_END_DATE, endDate);
        contentValues.put(COL_START_TIME, startTime);
        contentValues.put(COL_END_TIME, endTime);
        contentValues.put(COL_TITLE, title);
        contentValues.put(COL_NOTE, note);
        contentValues.put(COL_LOCATION, location);
        contentValues.put(COL_ALL_DAY, allDay);
        contentValues.put(COL_REPEAT, repeat);
        contentValues.put(COL_ALARM, alarm);

        long result = db.update(EVENT_TABLE, contentValues, "ID=?", new String[]{String.valueOf(ID)});
        return result > 0;
    }

    /**
     * Rewrites all note fields except ID, including STATE; updateTodoState changes STATE alone.
     */
    public boolean updateNote(String ID, String title, String note, int image, String priority, String startDate, int state) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_TITLE, title);
        contentValues.put(COL_NOTE, note);
        contentValues.put(COL_IMAGE, image);
        contentValues.put(COL_PRIORITY, priority);
        contentValues.put(COL_START_DATE, startDate);
        contentValues.put(COL_STATE, state);

        long result = db.update(NOTE_TABLE, contentValues, "ID=?", new String[]{String.valueOf(ID)});
        return result > 0;
    }

    /**
     * Touches only STATE, so the rest of the note row is kept as is.
     */
    public boolean updateTodoState(String ID, int state) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_STATE, state);

        long result = db.update(NOTE_TABLE, contentValues, "ID=?", new String[]{String.valueOf(ID)});
        return result > 0;
    }

    /**
     * ID here is the audio row's own ID, not the note's NOTE_ID.
     */
    public boolean updateAudioNote(String ID, String audio) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_AUDIO, audio);

        long result = db.update(AUDIO_NOTE_TABLE, contentValues, "ID=?", new String[]{String.valueOf(ID)});
        return result > 0;
    }

    /**
     * Matches the image row's own ID, not a parent id, and replaces only the IMAGE text.
     */
    public boolean updateImages(String ID, String image) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_IMAGE, image);

        long result = db.update(IMAGES_TABLE, contentValues, "ID=?", new String[]{String.valueOf(ID)});
        return result > 0;
    }

    /**
     * Rows come sorted by START_DATE compared as plain text, unlike getAllNotes, which splits the
     * date apart first.
     */
    public Cursor getAllReminders() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("select * from " + REMINDER_TABLE + " order by " + COL_START_DATE, null);
    }

    /**
     * Sorted the same way as getAllReminders, by START_DATE as text.
     */
    public Cursor getAllEvents() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("select * from " + EVENT_TABLE + " order by " + COL_START_DATE, null);
    }

    /**
     * In date order, read from "dd MMM yyyy" as year, month and day, then by id: the id comes
     * from the clock but wraps round.
     */
    public Cursor getAllNotes() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Example: for "05 Mar 2019" the keys are "2019", then 7 because "Mar" starts at position
        // 7 of the month string, then "05". Year and day compare as text, so they order correctly
        // only while every date keeps four- and two-digit fields. A month name that is not found
        // gives 0 and sorts before January.
        return db.rawQuery("select * from " + NOTE_TABLE + " order by substr(" + COL_START_DATE + ", 8, 4), instr('JanFebMarAprMayJunJulAugSepOctNovDec', substr("
                + COL_START_DATE + ", 4, 3)), substr(" + COL_START_DATE + ", 1, 2), " + COL_ID, null);
    }

    /**
     * Returns image rows of every parent kind, in no set order.
     */
    public Cursor getAllImages() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("select * from " + IMAGES_TABLE, null);
    }
    public Cursor getSettings() {
        SQLiteDatabase db = this.getWritableDatabase();
        // ID is the primary key, so the cursor holds at most one row, and it is empty until a row
        // with ID 1 exists.
        return db.rawQuery("select * from " + SETTINGS_TABLE+" where ID=1", null);
    }

    public Cursor getNoteImages(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Because an image records 0 for the parents it does not belong to, asking for id "0" here
        // would return the images of reminders and events.
        return db.rawQuery("select * from " + IMAGES_TABLE + " where " + COL_NOTE_ID + "=?", new String[]{String.valueOf(id)});
    }

    public Cursor getReminderImages(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same lookup by REMINDER_ID; the id is bound as an argument, not pasted into the SQL.
        return db.rawQuery("select * from " + IMAGES_TABLE + " where " + COL_REMINDER_ID + "=?", new String[]{String.valueOf(id)});
    }

    public Cursor getEventImages(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same lookup by EVENT_ID.
        return db.rawQuery("select * from " + IMAGES_TABLE + " where " + COL_EVENT_ID + "=?", new String[]{String.valueOf(id)});
    }

    public Cursor getNoteAudios(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns every audio row of the note, in no set order.
        return db.rawQuery("select * from " + AUDIO_NOTE_TABLE + " where " + COL_NOTE_ID + "=?", new String[]{String.valueOf(id)});
    }

    public Cursor getNoteById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // ID is the primary key, so the cursor holds zero or one row.
        return db.rawQuery("select * from " + NOTE_TABLE + " where " + COL_ID + "=?", new String[]{String.valueOf(id)});
    }

    public Cursor getReminderById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Zero or one row, as with getNoteById.
        return db.rawQuery("select * from " + REMINDER_TABLE + " where " + COL_ID + "=?", new String[]{String.valueOf(id)});
    }

    public Cursor getEventById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("select * from " + EVENT_TABLE + " where " + COL_ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * The foreign keys of AUDIO_NOTES and IMAGES are not enforced (an image row holds 0 for its
     * other two parents), so the deletes below remove an item's rows there themselves.
     */
    public boolean deleteReminderById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The images go first, and the result reports only the REMINDER_TABLE delete. The two
        // deletes are separate statements without a transaction, so if the second one fails, the
        // images are already gone.
        db.delete(IMAGES_TABLE, COL_REMINDER_ID + "=?", new String[]{String.valueOf(id)});
        return db.delete(REMINDER_TABLE, "ID=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteEventById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same order as deleteReminderById: images by EVENT_ID, then the event row.
        db.delete(IMAGES_TABLE, COL_EVENT_ID + "=?", new String[]{String.valueOf(id)});
        return db.delete(EVENT_TABLE, "ID=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteNoteById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Audio and images matched by NOTE_ID are removed before the note row. The three deletes
        // are separate statements, not one transaction.
        db.delete(AUDIO_NOTE_TABLE, COL_NOTE_ID + "=?", new String[]{String.valueOf(id)});
        db.delete(IMAGES_TABLE, COL_NOTE_ID + "=?", new String[]{String.valueOf(id)});
        return db.delete(NOTE_TABLE, "ID=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Deletes one image row by its own ID; the parent keeps its other images.
     */
    public boolean deleteImageById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(IMAGES_TABLE, "ID=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteAudioNoteById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(AUDIO_NOTE_TABLE, "ID=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * delete returns the count of removed rows and throws rather than return -1, so this is true
     * whenever the call returns, even when the table was empty.
     */
    public boolean deleteAllNotes() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Every audio row belongs to a note, so the whole table is cleared.
        db.delete(AUDIO_NOTE_TABLE, null, null);
        // Images with NOTE_ID 0 belong to a reminder or an event and are kept.
        db.delete(IMAGES_TABLE, COL_NOTE_ID + "!=0", null);
        return db.delete(NOTE_TABLE, null, null) != -1;
    }

    public boolean deleteAllEvents() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Keeps images whose EVENT_ID is 0, that is, those of notes and reminders.
        db.delete(IMAGES_TABLE, COL_EVENT_ID + "!=0", null);
        return db.delete(EVENT_TABLE, null, null) != -1;
    }

    public boolean deleteAllReminders() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Keeps images whose REMINDER_ID is 0, that is, those of notes and events.
        db.delete(IMAGES_TABLE, COL_REMINDER_ID + "!=0", null);
        return db.delete(REMINDER_TABLE, null, null) != -1;
    }
}
