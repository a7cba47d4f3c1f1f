// Stands in for Google Drive queries (com.google.android.gms.drive.query, not served here), part of the small
// working replacement for the Drive server (see com.google.android.gms.drive.DriveResourceClient).
// SortableField: the fields a query can sort by (times in ms).
package com.google.android.gms.drive.query;

public class SortableField {
    public static final String CREATED_DATE = "createdDate";
}
