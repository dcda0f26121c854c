/*
 * Base of the login screen that runs Facebook, Google and Twitter sign-in and hands each account
 * to SocialLoginHandler. onCreate creates the Facebook CallbackManager and a Google client used
 * only for sign-in. startGoogleSignIn connects that client, onConnected reads the account and
 * disconnects, and a failed connection may start a resolution whose answer comes back to
 * onActivityResult. isResolvingConnection stops a second resolution from starting while one is
 * showing. Every hide of the progress bar goes through SocialLoginHandler.setProgressVisible,
 * which allows a null bar.
 */
package com.cydatia;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import twitter4j.User;

/**
 * Social sign-in for the login screen: Facebook, Google and the Twitter callback. The login screen
 * has no onActivityResult of its own, so the Facebook and Google sign-in results are handled here.
 * The subclass binds progressBar in its onCreate.
 */
public class LoginBaseActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/** Request code of the Google sign-in resolution. */
	private static final int GOOGLE_SIGN_IN_RESOLUTION = 0;

	protected ProgressBar progressBar;

	protected CallbackManager facebookCallbackManager;

	protected GoogleApiClient googleApiClient;

	/** True while the Google sign-in resolution is showing. */
	protected boolean isResolvingConnection = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised before any LoginManager use.
		FacebookSdk.sdkInitialize(getApplicationContext());
		facebookCallbackManager = CallbackManager.Factory.create();
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Disconnecting on stop drops a half-finished connection, and startGoogleSignIn connects
		// again next time.
		if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
			googleApiClient.disconnect();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook CallbackManager receives every result that carries data, whatever its
		// request code.
		if (data != null) {
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		if (requestCode == GOOGLE_SIGN_IN_RESOLUTION) {
			isResolvingConnection = false;
			if (resultCode == RESULT_OK) {
				// An OK resolution retries the connection, and onConnected then reads the account.
				if (!googleApiClient.isConnecting()) {
					googleApiClient.connect();
				}
			} else {
				// A cancelled resolution ends the sign-in, and only the progress bar is hidden.
				SocialLoginHandler.setProgressVisible(progressBar, false);
			}
		}
	}

	/** Facebook login; a known user is logged in, an unknown one gets the registration form. */
	public void loginWithFacebook() {
		SocialLoginHandler.loginWithFacebook(this, facebookCallbackManager, progressBar);
	}

	/** Google sign-in: the account is read once the client connects. */
	public void startGoogleSignIn() {
		if (googleApiClient.isConnected()) {
			// A client that is still connected will not call onConnected again, so the account is
			// read at once.
			SocialLoginHandler.readGoogleAccount(this, progressBar);
		} else if (!googleApiClient.isConnecting()) {
			// While a connection is in progress nothing is done, since its onConnected will read
			// the account.
			googleApiClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		SocialLoginHandler.readGoogleAccount(this, progressBar);
		// The client exists only for sign-in; the next sign-in connects again.
		googleApiClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once after a suspension, and onConnected then reads the account.
		googleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only one resolution runs at a time. A failure while one is showing falls through and
		// hides the progress bar.
		if (!isResolvingConnection && result.hasResolution()) {
			try {
				isResolvingConnection = true;
				result.startResolutionForResult(this, GOOGLE_SIGN_IN_RESOLUTION);
				return;
			} catch (IntentSender.SendIntentException e) {
				// The resolution could not be launched, so the flag is cleared and the failure is
				// handled below like an unresolvable one.
				isResolvingConnection = false;
			}
		}
		// Cancelled, or nothing can resolve it.
		SocialLoginHandler.setProgressVisible(progressBar, false);
	}

	/**
	 * Exchanges the oauth_verifier of the Twitter callback for an access token and reads the user,
	 * then checks the account with the server. A missing verifier (the user denied access) or a
	 * failed exchange only hides the progress bar.
	 */
	public class TwitterLoginTask extends AsyncTask<String, Void, User> {

		@Override
		protected User doInBackground(String... verifier) {
			// Runs off the main thread. The verifier is the first argument given to execute().
			return SocialLoginHandler.fetchTwitterUser(verifier);
		}

		@Override
		protected void onPostExecute(User user) {
			// Null covers a denied request and a failed exchange alike.
			if (user == null) {
				SocialLoginHandler.setProgressVisible(progressBar, false);
				return;
			}
			// Twitter gives no e-mail, so an empty one is sent.
			SocialLoginHandler.checkSocialLogin(LoginBaseActivity.this, progressBar, "twitter",
					String.valueOf(user.getId()), user.getName(), "", user.getOriginalProfileImageURL());
		}
	}
}
