package tech.lordanex.vonschedulernotes;

/**
 * A calendar of the device's calendar store, by its display name and id.
 */
public class GoogleCalendar {
    String name;
    String id;

    GoogleCalendar(String name, String id) {
        this.name = name;
        this.id = id;
    }
}
