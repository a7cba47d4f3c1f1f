/*
 * Holds one calendar entry's fields as given to the constructor, with getters the list adapter
 * reads and setters that change an entry in place. Dates and times are kept as strings, type
 * "Event" selects the start-end layout in the adapter, and selected drives the grey row
 * background. Only _id and icon have no setter, so they are fixed after construction. note has a
 * setter but no getter, so toString gives the title alone.
 */
package tech.lordanex.vonschedulernotes;

/**
 * One reminder or event row within a day group of the calendar list.
 */
public class CalendarListDateItemClass {
    private String _id;
    private String sDate;
    private String eDate;
    private String sTime;
    private String eTime;
    private String title;
    private String note;
    private String location;
    /**
     * A drawable resource id, handed unchanged to setImageResource by the adapter.
     */
    private int icon;
    private String type;
    private String storage;
    private boolean selected;

    /**
     * Stores all twelve arguments as given, with no checks, so null or empty strings reach the
     * adapter unchanged.
     */
    CalendarListDateItemClass(String _id, String sDate, String eDate, String sTime, String eTime, String title, String note, String location, int icon, String type, String storage, boolean selected) {
        this._id = _id;
        this.sDate = sDate;
        this.eDate = eDate;
        this.sTime = sTime;
        this.eTime = eTime;
        this.title = title;
        this.note = note;
        this.location = location;
        this.icon = icon;
        this.type = type;
        this.storage = storage;
        this.selected = selected;
    }

    public String get_id() {
        return _id;
    }

    public String getSdate() {
        return sDate;
    }

    public void setSdate(String sDate) {
        this.sDate = sDate;
    }

    public String getEdate() {
        return eDate;
    }

    public void setEdate(String eDate) {
        this.eDate = eDate;
    }

    public String getStime() {
        return sTime;
    }

    public void setStime(String sTime) {
        this.sTime = sTime;
    }

    public String getEtime() {
        return eTime;
    }

    public void setEtime(String eTime) {
        this.eTime = eTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        // Changing this alone does not redraw the row; the adapter must be notified before the
        // colour changes.
        this.selected = selected;
    }

    /**
     * The title, as the search suggestions show it.
     */
    @Override
    public String toString() {
        return title;
    }
}
