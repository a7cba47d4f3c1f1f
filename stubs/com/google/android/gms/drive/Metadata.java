// Stands in for Google Drive (com.google.android.gms.drive, not served here), part of a small working replacement
// for the Drive server: each account's app folder is a folder in the app's data on this machine.
// Metadata: what is kept of a file (title, MIME type, starred, creation time), read by the queries.
package com.google.android.gms.drive;

import java.io.File;
import java.util.Properties;

public class Metadata {
    private final File file;
    private final Properties fields;

    Metadata(File file, Properties fields) {
        this.file = file;
        this.fields = fields;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    public String get(String field) {
        return fields.getProperty(field);
    }
}
