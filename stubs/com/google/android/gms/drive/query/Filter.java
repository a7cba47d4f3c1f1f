// Stands in for Google Drive queries (com.google.android.gms.drive.query, not served here), part of the small
// working replacement for the Drive server (see com.google.android.gms.drive.DriveResourceClient).
// Filter: a field that must have a value.
package com.google.android.gms.drive.query;

public class Filter {
    final String field;
    final String value;

    Filter(String field, String value) {
        this.field = field;
        this.value = value;
    }
}
