/*
 * Holds the seven strings of one search result, set once by the constructor and then only read
 * through getters; nothing is parsed or checked, so a null passed in is stored and returned as it
 * is, and no field has a setter.
 */
package tech.lordanex.vonschedulernotes;

/**
 * One row of the search results list.
 */
public class SearchListAdapterData {
    private String id;
    private String title;
    private String date;
    private String time;
    private String type;
    private String storage;
    private String query;

    SearchListAdapterData(String id, String title, String date, String time, String type, String storage, String query) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.time = time;
        this.type = type;
        this.storage = storage;
        this.query = query;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getStorage() {
        return storage;
    }

    public String getQuery() {
        return query;
    }
}
