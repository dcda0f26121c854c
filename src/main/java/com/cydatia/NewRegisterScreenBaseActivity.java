/*
 * Shared base of the registration and profile screens: it holds the form fields and runs Facebook,
 * Google and Twitter sign-in, passing each account to SocialLoginHandler. Google uses a client
 * that is connected per sign-in and disconnected once onConnected has read the account.
 * isGoogleSignInRequested marks a sign-in in progress, and isResolvingConnection marks a
 * resolution on screen. Twitter runs in two steps: loginWithTwitter opens the authorisation page,
 * and TwitterAccessTokenTask finishes once the verifier comes back. Every ending that does not
 * reach the server hides the progress bar, which may be null.
 */
package com.cydatia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;

/**
 * The registration form's fields and its social sign-in (Facebook, Google, Twitter). A known
 * account is logged in; an unknown one reopens the registration screen prefilled with it. The
 * subclass binds the views; onCreate here binds none and starts no login, since the profile
 * screen extends this class too. Request code 0 is the Google sign-in resolution, whose OK answer
 * RegisterScreenBaseActivity handles.
 */
public class NewRegisterScreenBaseActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/** Twitter sends the user back here; the screen that starts the sign-in owns this scheme. */
	private static final String TWITTER_CALLBACK_URL = "oauth://zalrevik";

	/**
	 * These are bound by the subclass and stay null here until it does.
	 */
	protected EditText nameField, emailField, passwordField, mobileField, referralField;

	protected ProgressBar progressBar;

	/** The name field's clear icon. */
	protected ImageView clearNameImage;

	/** The email field's clear icon. */
	protected ImageView clearEmailImage;

	/** "email", "fb", "google" or "twitter"; these go into the registration's multipart parts. */
	protected String socialLoginType = "";
	/**
	 * Empty until a social account prefills the form.
	 */
	protected String socialId = "";
	protected String socialPhotoUrl = "";

	/** Never null: every result with data is handed to it. */
	protected CallbackManager facebookCallbackManager = CallbackManager.Factory.create();

	protected GoogleApiClient googleApiClient;
	/**
	 * Set by startGoogleSignIn and cleared when the sign-in connects, fails or is cancelled.
	 */
	protected boolean isGoogleSignInRequested = false;
	/**
	 * True while a Google resolution is on screen, so a second failure does not start another one.
	 */
	protected boolean isResolvingConnection = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookSdk.sdkInitialize(getApplicationContext());
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops the connection on stop, and the next startGoogleSignIn connects again.
		if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
			googleApiClient.disconnect();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled Google sign-in resolution ends the sign-in.
		if (requestCode == 0 && resultCode != RESULT_OK) {
			// Clearing both flags lets a new sign-in start a resolution again.
			isResolvingConnection = false;
			isGoogleSignInRequested = false;
			SocialLoginHandler.setProgressVisible(progressBar, false);
		}
	}

	public void loginWithFacebook() {
		// Each call registers a new callback on the shared LoginManager before logging in.
		SocialLoginHandler.loginWithFacebook(this, facebookCallbackManager, progressBar);
	}

	public void startGoogleSignIn() {
		isGoogleSignInRequested = true;
		if (googleApiClient.isConnected()) {
			// A client that is already connected will not fire onConnected again, so it is called
			// directly.
			onConnected(null);
		} else if (!googleApiClient.isConnecting()) {
			googleApiClient.connect();
		}
	}

	/**
	 * Gets a request token off the UI thread and opens Twitter's authorisation page; Twitter returns
	 * through onNewIntent with the oauth_verifier for TwitterAccessTokenTask.
	 */
	public void loginWithTwitter() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					Twitter twitter = TwitterFactory.getSingleton();
					// The request token stays in the Twitter singleton, which fetchTwitterUser
					// later uses to exchange the verifier.
					return twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL).getAuthenticationURL();
				} catch (TwitterException e) {
					Log.e("NewRegisterScreenBase", "Twitter request token: " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(String authenticationUrl) {
				// Null means the token request failed.
				if (authenticationUrl != null) {
					try {
						// Twitter's page opens in a browser, and the app is reached again through
						// the callback URL.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authenticationUrl)));
						return;
					} catch (ActivityNotFoundException e) {
						Log.e("NewRegisterScreenBase", "No browser for Twitter sign-in");
					}
				}
				// A failed token request and a missing browser both end the sign-in here.
				onTwitterCancelled();
			}
		}.execute();
	}

	/** A sign-in started without SOCIAL_TYPE leaves an email registration form behind. */
	private void onTwitterCancelled() {
		if (socialLoginType == null) {
			socialLoginType = "email";
		}
		SocialLoginHandler.setProgressVisible(progressBar, false);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The pending sign-in ends here, and readGoogleAccount takes over the progress bar.
		isGoogleSignInRequested = false;
		SocialLoginHandler.readGoogleAccount(this, progressBar);
		// The client exists only for sign-in; the next sign-in connects again.
		googleApiClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once, and onConnected then reads the account.
		googleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only one resolution runs at a time, and its answer comes back as request code 0.
		if (!isResolvingConnection && result.hasResolution()) {
			try {
				isResolvingConnection = true;
				result.startResolutionForResult(this, 0);
				return;
			} catch (IntentSender.SendIntentException e) {
				// The resolution could not be launched, so the failure is handled below like an
				// unresolvable one.
				isResolvingConnection = false;
			}
		}
		// Cancelled, or nothing can resolve it.
		isGoogleSignInRequested = false;
		SocialLoginHandler.setProgressVisible(progressBar, false);
	}

	/**
	 * Exchanges the oauth_verifier for an access token and reads the user (Twitter gives no email),
	 * then checks the account with the server. A failed exchange only hides the progress bar.
	 */
	public class TwitterAccessTokenTask extends AsyncTask<String, Void, User> {

		@Override
		protected User doInBackground(String... verifier) {
			// Runs off the main thread, with the verifier passed to execute().
			return SocialLoginHandler.fetchTwitterUser(verifier);
		}

		@Override
		protected void onPostExecute(User user) {
			if (user == null) {
				// A failed exchange ends the same way as a cancelled sign-in.
				onTwitterCancelled();
				return;
			}
			// The original-size profile image becomes the photo that prefills the form.
			SocialLoginHandler.checkSocialLogin(NewRegisterScreenBaseActivity.this, progressBar, "twitter",
					String.valueOf(user.getId()), user.getName(), "", user.getOriginalProfileImageURL());
		}
	}
}
