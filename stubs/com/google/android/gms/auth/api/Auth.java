// Stands in for Auth of play-services-auth: the sign-in intent opens the account chooser (SignInHubActivity);
// signOut forgets the account signed in last.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return GoogleSignIn.getClient(client.getContext(), GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
        }

        public PendingResult<Status> signOut(GoogleApiClient client) {
            GoogleSignIn.forget(client.getContext());
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    }
}
