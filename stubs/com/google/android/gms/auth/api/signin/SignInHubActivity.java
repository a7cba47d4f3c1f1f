// Stands in for the account chooser of the sign-in service of the Google Play services app: lists the device's
// Google accounts; the one picked is signed in and returned with RESULT_OK. With none, or when the user cancels,
// the result stays RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            finish();
            return;
        }
        final String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        new AlertDialog.Builder(this).setTitle("Choose an account")
                .setItems(names, (dialog, which) -> {
                    GoogleSignIn.remember(this, names[which]);
                    setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
                            GoogleSignInAccount.of(this, names[which]).getIdToken()));
                    finish();
                })
                .setOnCancelListener(dialog -> finish()).show();
    }
}
