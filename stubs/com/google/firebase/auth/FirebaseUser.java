// Stands in for FirebaseUser of Firebase Auth (not served here): the user of a Google account, with the e-mail,
// name and photo that its ID token carries.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final Uri profile;

    FirebaseUser(Uri profile) {
        this.profile = profile;
    }

    public String getDisplayName() {
        return profile.getQueryParameter("name");
    }

    public String getEmail() {
        return profile.getQueryParameter("email");
    }

    public Uri getPhotoUrl() {
        String picture = profile.getQueryParameter("picture");
        return picture == null ? null : Uri.parse(picture);
    }
}
