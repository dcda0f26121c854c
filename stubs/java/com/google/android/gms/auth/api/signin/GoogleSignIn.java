// Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin.GoogleSignIn): the signed-in account, which only a test or the start example hands over.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {

    private static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    /** The account the user picked, or null when nobody signed in. */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        // The context is ignored, while the library reads the account stored for the app.
        return account;
    }

    /** The account the next sign-ins pick; null makes them cancelled. */
    public static synchronized void setTestAccount(GoogleSignInAccount signedInAccount) {
        account = signedInAccount;
    }
}
