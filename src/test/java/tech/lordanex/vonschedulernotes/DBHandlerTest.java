/*
 * Exercises the local database helper against a Robolectric application. Reminders, events and
 * notes are each inserted, refused when their id repeats, updated, read back and deleted. Images
 * and audio attached to a note or reminder are read back through their owner and are expected to
 * vanish when it is deleted.
 */
package tech.lordanex.vonschedulernotes;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {

    /**
     * Reads the named column from the cursor's first row, or returns null when there is no row.
     * The cursor is closed in every case, so each call needs a fresh query.
     */
    private static String read(Cursor c, String column) {
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void writesReadsUpdatesAndDeletesEachKind() {
        DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());

        assertTrue(db.insertReminder(1, "2026-12-17", "09:30", "Dentist", "bring card", "Main St"));
        // A second insert with id 1 must return false and leave the first row in place; the reads
        // below show that row taking the later update.
        assertFalse(db.insertReminder(1, "2026-12-18", "10:00", "Twice", "", ""));
        assertTrue(db.updateReminder("1", "2026-12-18", "10:00", "Dentist moved", "bring card", "Main St"));
        assertEquals("Dentist moved", read(db.getReminderById("1"), "TITLE"));
        assertEquals("2026-12-18", read(db.getReminderById("1"), "START_DATE"));

        assertTrue(db.insertEvent(2, "2026-12-20", "2026-12-22", "08:00", "18:00", "Trip", "", "Rome", 0, "Never", "10"));
        assertFalse(db.insertEvent(2, "2026-12-20", "2026-12-22", "08:00", "18:00", "Trip", "", "Rome", 0, "Never", "10"));
        assertTrue(db.updateEvent("2", "2026-12-21", "2026-12-23", "08:00", "18:00", "Trip", "", "Rome", 1, "Every Week", "30"));
        assertEquals("2026-12-23", read(db.getEventById("2"), "END_DATE"));
        assertEquals("Every Week", read(db.getEventById("2"), "REPEAT"));

        assertTrue(db.insertNote(3, "Shopping", "<p>milk</p>", 1, "High", "2026-12-17", 0));
        assertFalse(db.insertNote(3, "Shopping", "", 0, "Low", "2026-12-17", 0));
        assertTrue(db.insertImage(3, 0, 0, "/images/a.jpg"));
        // The second argument ties this image to reminder 1 while the first argument of 0 gives it
        // no note, so the reminder lookup finds b.jpg and note 3's first image is a.jpg.
        assertTrue(db.insertImage(0, 1, 0, "/images/b.jpg"));
        assertTrue(db.insertAudioNote(3, "/audio/a.3gp"));
        // The to-do state is stored on note 3 and comes back from the STATE column as the string
        // "1".
        assertTrue(db.updateTodoState("3", 1));
        assertEquals("1", read(db.getNoteById("3"), "STATE"));
        assertEquals("/images/a.jpg", read(db.getNoteImages("3"), "IMAGE"));
        assertEquals("/images/b.jpg", read(db.getReminderImages("1"), "IMAGE"));
        assertEquals("/audio/a.3gp", read(db.getNoteAudios("3"), "AUDIO"));

        assertTrue(db.deleteReminderById("1"));
        assertTrue(db.deleteEventById("2"));
        assertTrue(db.deleteNoteById("3"));
        // After deletion each lookup yields an empty cursor, not null, so getCount can be called
        // directly.
        assertEquals(0, db.getReminderById("1").getCount());
        assertEquals(0, db.getEventById("2").getCount());
        assertEquals(0, db.getNoteById("3").getCount());
        // A deleted item's images and audio go with it.
        assertEquals(0, db.getNoteImages("3").getCount());
        assertEquals(0, db.getNoteAudios("3").getCount());
        assertEquals(0, db.getReminderImages("1").getCount());
    }
}
