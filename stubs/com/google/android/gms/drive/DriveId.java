// Stands in for Google Drive (com.google.android.gms.drive, not served here), part of a small working replacement
// for the Drive server: each account's app folder is a folder in the app's data on this machine.
// DriveId: names a file of an app folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {
    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }

    public DriveResource asDriveResource() {
        return new DriveResource(file);
    }
}
