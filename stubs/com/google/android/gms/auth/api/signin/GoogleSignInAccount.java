// Stands in for GoogleSignInAccount of play-services-auth: a Google account of the device (AccountManager, type
// com.google) with the profile kept in its user data ("name", "picture"). The ID token carries e-mail, name and
// photo, as a real one does, for the Firebase Auth stand-in.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

public class GoogleSignInAccount {
    private final Uri profile;

    GoogleSignInAccount(Uri profile) {
        this.profile = profile;
    }

    static GoogleSignInAccount of(Context context, String name) {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType("com.google")) {
            if (account.name.equals(name)) {
                Uri.Builder profile = new Uri.Builder().appendQueryParameter("email", name);
                for (String key : new String[]{"name", "picture"}) {
                    if (manager.getUserData(account, key) != null) {
                        profile.appendQueryParameter(key, manager.getUserData(account, key));
                    }
                }
                return new GoogleSignInAccount(profile.build());
            }
        }
        return null;
    }

    public String getId() {
        return profile.getQueryParameter("email");
    }

    public String getIdToken() {
        return profile.toString();
    }
}
