/*
 * Shared static steps of social sign-in for the login, registration and profile screens. Each
 * network path ends in checkSocialLogin, which asks the server about the account. Depending on the
 * answer, it either stores the profile and opens the next screen through openKnownUser, or opens
 * the prefilled registration form through openRegistration. fetchTwitterUser does network work and
 * is called from AsyncTask background methods. Every outcome hides the progress bar through
 * setProgressVisible, and the calling activity is finished once a new screen is opened.
 */
package com.cydatia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.alnolor.LandingScreenActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.network.WebserviceBuilder;
import com.network.ZalrevikServiceClient;
import com.selsanex.RegisterUserResponse;
import com.utilities.AppUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * What happens once a social network hands over an account, for the login and the registration
 * screens alike. The server is asked whether the account is known: a known user is logged in the
 * way the password login does it, an unknown one gets the registration form prefilled with the
 * account (RegisterScreenActivity.handleIntent reads SOCIAL_TYPE "fb", "google" or "twitter",
 * USER_NAME, USER_EMAIL, SOCIAL_USER_PHOTO_URL and the social id as USER_ID).
 */
final class SocialLoginHandler {

	/**
	 * There are no instances, since every member is static.
	 */
	private SocialLoginHandler() {
	}

	/**
	 * Facebook login through the LoginManager; its answer comes back through the activity's
	 * CallbackManager. On success the profile (id, name, email, picture) is read with a "me"
	 * request and checked with the server; on cancel only the progress bar goes away.
	 */
	static void loginWithFacebook(final Activity activity, CallbackManager callbackManager,
			final ProgressBar progressBar) {
		// The callback is registered before the login starts, so the answer, routed through the
		// activity's CallbackManager, reaches it.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// The bar appears only once Facebook answers, and stays up through the profile
				// request.
				setProgressVisible(progressBar, true);
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						// No profile or no id ends the sign-in, because checkSocialLogin needs the
						// id.
						if (object == null || object.optString("id").length() == 0) {
							setProgressVisible(progressBar, false);
							return;
						}
						String photoUrl = "";
						JSONObject picture = object.optJSONObject("picture");
						// The picture arrives nested as picture.data.url, and a missing level
						// leaves the photo empty.
						if (picture != null && picture.optJSONObject("data") != null) {
							photoUrl = picture.optJSONObject("data").optString("url");
						}
						// optString gives an empty string for a missing field, e.g. when the
						// e-mail permission was not granted.
						checkSocialLogin(activity, progressBar, "fb", object.optString("id"),
								object.optString("name"), object.optString("email"), photoUrl);
					}
				});
				Bundle parameters = new Bundle();
				// Names the fields the callback reads, and picture.type(large) asks for the large
				// size.
				parameters.putString("fields", "id,name,email,picture.type(large)");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				setProgressVisible(progressBar, false);
			}

			@Override
			public void onError(FacebookException error) {
				setProgressVisible(progressBar, false);
				// This is the only Facebook path that shows a message.
				AppUtils.showToast(activity, error.getMessage());
			}
		});
		// Asks for the profile and the e-mail, and the callback above receives the result.
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
	}

	/** Reads the Google account the sign-in connected with; none means cancelled. */
	static void readGoogleAccount(Activity activity, ProgressBar progressBar) {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
		// Null, meaning no signed-in Google account, is treated as a cancelled sign-in.
		if (account == null) {
			setProgressVisible(progressBar, false);
			return;
		}
		Uri photoUrl = account.getPhotoUrl();
		// A missing e-mail or photo becomes an empty string, so neither is sent or put in the
		// intent as null.
		checkSocialLogin(activity, progressBar, "google", account.getId(), account.getDisplayName(),
				account.getEmail() != null ? account.getEmail() : "", photoUrl != null ? photoUrl.toString() : "");
	}

	/**
	 * Calls /checkSocialLogin/. The progress bar shows while it runs; a failed call only hides it,
	 * as the password login does.
	 */
	static void checkSocialLogin(final Activity activity, final ProgressBar progressBar, final String socialType,
			final String socialId, final String name, final String email, final String photoUrl) {
		// Shown here for every network; the Facebook path has already shown it.
		setProgressVisible(progressBar, true);
		// The hash input is a fixed key followed by the id, type and e-mail, in this order.
		// generateHash receives them as a list.
		ArrayList<String> list = new ArrayList<String>();
		list.add("checkSocialLogin528");
		list.add(socialId);
		list.add(socialType);
		list.add(email);

		ZalrevikServiceClient.getInstance().getService(activity, WebserviceBuilder.CabsWala.class)
				.checkSocialLogin(socialId, socialType, email, AppUtils.generateHash(list), AppUtils.getRequestKey(),
						new Callback<RegisterUserResponse>() {
			@Override
			public void success(RegisterUserResponse response, Response httpResponse) {
				setProgressVisible(progressBar, false);
				// A screen closed during the call opens nothing, but the bar is still hidden.
				if (activity.isFinishing()) {
					return;
				}
				// Only a "success" status with a user record counts as a known account. Any other
				// answer, even a null body, leads to registration.
				if (response != null && response.status != null && response.status.equalsIgnoreCase("success")
						&& response.list != null) {
					openKnownUser(activity, response);
				} else {
					openRegistration(activity, socialType, socialId, name, email, photoUrl);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// A failed call shows no message and opens no screen, so the user can try again.
				setProgressVisible(progressBar, false);
			}
		});
	}

	/**
	 * Exchanges a Twitter oauth_verifier for an access token and reads the user, off the main
	 * thread. A missing verifier (access denied) or a failed exchange gives null.
	 */
	static User fetchTwitterUser(String[] verifier) {
		// Empty arguments or a null first one return null before any network call.
		if (verifier.length == 0 || verifier[0] == null) {
			return null;
		}
		try {
			Twitter twitter = TwitterFactory.getSingleton();
			// Uses the request token obtained earlier on the same singleton, as loginWithTwitter
			// does.
			AccessToken accessToken = twitter.getOAuthAccessToken(verifier[0]);
			// A second call reads the full profile by the token's user id.
			return twitter.showUser(accessToken.getUserId());
		} catch (TwitterException e) {
			Log.e("SocialLoginHandler", "Twitter sign-in failed: " + e.getMessage());
			return null;
		}
	}

	static void setProgressVisible(ProgressBar progressBar, boolean visible) {
		// Null is allowed, e.g. before a subclass has bound the bar.
		if (progressBar != null) {
			progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/** Same rules as LoginScreenActivity.handleLoginResponse. */
	private static void openKnownUser(Activity activity, RegisterUserResponse response) {
		Intent intent;
		// Only a "Y" flag, in any case, stores USER_ID, which the splash takes as a logged-in
		// user. Any other value leads to the OTP screen with the user's id and phone.
		if ("Y".equalsIgnoreCase(response.list.isVerifiedUser)) {
			AppUtils.savePreference(activity, "USER_ID", response.list.userId);
			saveProfile(activity, response);
			intent = new Intent(activity, LandingScreenActivity.class);
		} else {
			// The profile is stored for an unverified user too, but without USER_ID.
			saveProfile(activity, response);
			intent = new Intent(activity, VeryfyOTPActivity.class);
			intent.putExtra("USER_ID", response.list.userId);
			intent.putExtra("USER_PHONE", response.list.phone);
			intent.putExtra("IS_FROM_LOGIN", true);
		}
		// When started from the language choice, the new screen replaces the whole task, so Back
		// cannot return to the sign-in flow. CLEAR_TASK only takes effect together with NEW_TASK.
		if (activity.getIntent().getBooleanExtra("IS_FROM_LANGUAGE", false)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent
					.FLAG_ACTIVITY_CLEAR_TASK);
		}
		activity.startActivity(intent);
		// The sign-in screen closes whichever screen comes next.
		activity.finish();
	}

	private static void saveProfile(Activity activity, RegisterUserResponse response) {
		AppUtils.savePreference(activity, "USER_NAME", response.list.name);
		AppUtils.savePreference(activity, "USER_EMAIL", response.list.email);
		AppUtils.savePreference(activity, "USER_PHONE", response.list.phone);
		AppUtils.savePreference(activity, "USER_PHOTO", response.list.profileImage);
		// A null code leaves any earlier stored code in place.
		if (response.list.refferal_code != null) {
			AppUtils.savePreference(activity, "REFERRAL_CODE", response.list.refferal_code);
		}
	}

	/**
	 * Opens the registration form prefilled with the account. The asking screen finishes, as the
	 * login screen does for "create account" (Back from registration starts a new login screen);
	 * it finishes first so that a single-top registration screen is replaced, not reused.
	 */
	private static void openRegistration(Activity activity, String socialType, String socialId, String name,
			String email, String photoUrl) {
		Intent intent = new Intent(activity, RegisterScreenActivity.class);
		intent.putExtra("SOCIAL_TYPE", socialType);
		intent.putExtra("USER_NAME", name);
		intent.putExtra("USER_EMAIL", email);
		intent.putExtra("SOCIAL_USER_PHOTO_URL", photoUrl);
		intent.putExtra("USER_ID", socialId);
		// Passed on so that a later social sign-in from the form clears the task the same way this
		// one would have.
		intent.putExtra("IS_FROM_LANGUAGE", activity.getIntent().getBooleanExtra("IS_FROM_LANGUAGE", false));
		activity.finish();
		activity.startActivity(intent);
	}
}
