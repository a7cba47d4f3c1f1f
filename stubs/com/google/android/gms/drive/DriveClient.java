// Stands in for Google Drive (com.google.android.gms.drive, not served here), part of a small working replacement
// for the Drive server: each account's app folder is a folder in the app's data on this machine.
// The files are on this machine, so a sync has nothing to fetch.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    public Task<Void> requestSync() {
        return Tasks.forResult(null);
    }
}
