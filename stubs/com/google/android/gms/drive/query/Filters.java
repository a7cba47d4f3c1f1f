// Stands in for Google Drive queries (com.google.android.gms.drive.query, not served here), part of the small
// working replacement for the Drive server (see com.google.android.gms.drive.DriveResourceClient).
// Filters: makes the filters of a query.
package com.google.android.gms.drive.query;

public class Filters {
    public static Filter eq(String field, String value) {
        return new Filter(field, value);
    }
}
