// Stands in for Google Drive queries (com.google.android.gms.drive.query, not served here), part of the small
// working replacement for the Drive server (see com.google.android.gms.drive.DriveResourceClient).
// SearchableField: the fields a query can filter by.
package com.google.android.gms.drive.query;

public class SearchableField {
    public static final String TITLE = "title";
}
