// Stands in for Google Drive (com.google.android.gms.drive, not served here), part of a small working replacement
// for the Drive server: each account's app folder is a folder in the app's data on this machine.
// DriveContents: the bytes of a file opened for reading, or of a new file being written.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final InputStream read;
    final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(InputStream read) {
        this.read = read;
    }

    public InputStream getInputStream() {
        return read;
    }

    public OutputStream getOutputStream() {
        return written;
    }
}
