// Stands in for GoogleSignIn of play-services-auth: remembers the account signed in last (picked in
// SignInHubActivity) in the app's preferences and reads the account back from the chooser's result.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Keeps the picked account's name in the app's own preferences and rebuilds the account from the
 * device's Google accounts, instead of asking Google Play services.
 */
public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT = "googleSignInAccount";

    /**
     * The options are ignored here, unlike play-services-auth, where the client is built with
     * them.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = prefs(context).getString("account", null);
        return name == null ? null : GoogleSignInAccount.of(context, name);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String account = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (account == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        return Tasks.forResult(new GoogleSignInAccount(Uri.parse(account)));
    }

    static void remember(Context context, String name) {
        prefs(context).edit().putString("account", name).apply();
    }

    public static void forget(Context context) {
        prefs(context).edit().remove("account").apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
