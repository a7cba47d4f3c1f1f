// Stands in for Google Drive (com.google.android.gms.drive, not served here), part of a small working replacement
// for the Drive server: each account's app folder is a folder in the app's data on this machine.
// DriveFile: a file of an app folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;

    DriveFile(File file) {
        super(file);
    }
}
