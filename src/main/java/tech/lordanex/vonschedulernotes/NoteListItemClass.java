package tech.lordanex.vonschedulernotes;

import java.util.ArrayList;

/**
 * One date group of the note list: the date text and the notes of that date.
 */
public class NoteListItemClass {
    String date;
    ArrayList<NoteListDateItemClass> data = new ArrayList<>();

    NoteListItemClass(String date) {
        this.date = date;
    }
}
