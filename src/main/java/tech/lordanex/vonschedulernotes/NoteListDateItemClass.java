/*
 * Holds one note entry for the list: id, title, HTML note text, priority label, attachment flag, a
 * date string with the time after its first comma, a to-do state and a selection flag.
 * NoteListAdapter reads these to choose the colours, toggle icon, strike-through and attachment
 * icon for each row, and writes state back when the toggle is tapped.
 */
package tech.lordanex.vonschedulernotes;

public class NoteListDateItemClass {
    String _id;
    private String Title;
    String Note;
    String Date;
    /**
     * Only 0 (unchecked) and 1 (checked) are drawn as toggle states by the adapter.
     */
    int state;
    boolean selected;

    /**
     * Kept as an int, not a boolean; 1 is read as having an attachment.
     */
    private int attached;
    /**
     * Expected to be one of "High", "Medium", "Low" or "To Do" for the adapter to colour the row.
     */
    private String Priority;

    NoteListDateItemClass(String _id, String Title, String Note, String Priority, int attached, String Date, int State, boolean selected) {
        this._id = _id;
        this.Title = Title;
        this.Note = Note;
        this.Priority = Priority;
        this.attached = attached;
        this.state = State;
        this.Date = Date;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String Date) {
        this.Date = Date;
    }

    public String getNote() {
        return Note;
    }

    public void setNote(String note) {
        Note = note;
    }

    public String getPriority() {
        return Priority;
    }

    public void setPriority(String priority) {
        Priority = priority;
    }

    public int isAttached() {
        return attached;
    }

    public void setAttached(int attached) {
        this.attached = attached;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
