// Stand-in for Google Play services auth (com.google.android.gms.auth.api.Auth): the sign-in Api a GoogleApiClient connects to; it connects only with an account handed to GoogleSignIn.setTestAccount, else answers "cancelled".
package com.google.android.gms.auth.api;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;

public final class Auth {

    /** ConnectionResult.CANCELED: the user left the account chooser. */
    private static final int CANCELED = 13;

    public static final Api GOOGLE_SIGN_IN_API = new Api("Auth.GOOGLE_SIGN_IN_API") {
        @Override
        protected ConnectionResult connect(Context context) {
            // Connecting fails without a signed-in account, while the library connects anyway and
            // signs in as a separate step.
            return GoogleSignIn.getLastSignedInAccount(context) != null ? null : new ConnectionResult(CANCELED, null);
        }
    };

    private Auth() {
    }
}
