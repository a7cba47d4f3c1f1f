// Stands in for Google Drive (com.google.android.gms.drive, not served here), part of a small working replacement
// for the Drive server: each account's app folder is a folder in the app's data on this machine.
// DriveResource: a file or folder of an app folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveResource {
    final File file;

    DriveResource(File file) {
        this.file = file;
    }
}
