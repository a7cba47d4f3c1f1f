// Stands in for Google Drive (com.google.android.gms.drive, not served here), part of a small working replacement
// for the Drive server: each account's app folder is a folder in the app's data on this machine.
// Drive gives the clients for the app folder of a signed-in account.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(new File(context.getDir("drive", Context.MODE_PRIVATE), account.getId()));
    }
}
