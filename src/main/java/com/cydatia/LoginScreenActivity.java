/*
 * Login screen that signs a user in with email and password. onCreate applies the saved language
 * before inflating the layout, binds the views, wires every click to onClick and starts a
 * background reverse-geocode of the saved coordinates. That lookup writes the shared city field,
 * which callLoginApi sends with the credentials and device details. If the user logs in before the
 * lookup finishes, city is still empty when it is sent. handleLoginResponse then saves the profile
 * to preferences and opens either the landing screen or OTP verification, depending on whether the
 * server marks the user as verified.
 */
package com.cydatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.ZalrevikApplication;
import com.zalrevik.R;
import com.alnolor.LandingScreenActivity;
import com.selsanex.RegisterUserResponse;
import com.network.ZalrevikServiceClient;
import com.network.WebserviceBuilder;
import com.utilities.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the single click listener for its own views, so each new clickable view needs a case in
 * onClick as well as a line in setClickListeners.
 */
public class LoginScreenActivity extends LoginBaseActivity implements View.OnClickListener {

	private EditText emailEditText, passwordEditText;
	private Button loginButton, createAccountButton;
	private TextView forgotPasswordText;
	/**
	 * Flipped only by the show-password row; false means the next tap reveals the password text.
	 */
	private boolean passwordVisible = false;
	private RelativeLayout showPasswordLayout;
	private ImageView showPasswordImage;
	private RelativeLayout facebookLayout, twitterLayout, gplusLayout;
	private ImageButton backButton;
	private ImageView clearMobileImage, clearPasswordImage;
	/**
	 * Assigned in onCreate before initViews, because the geocoding task, the listeners and the
	 * Retrofit callbacks all read it.
	 */
	private Activity mActivity;

	/**
	 * Stays empty unless the geocode returns an address, and is sent with the login request as it
	 * stands at call time.
	 */
	private String city = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before setContentView so the layout inflates with strings for the saved language;
		// falls back to "en" when nothing is stored.
		String lang = AppUtils.getPreference(LoginScreenActivity.this, "SELECTED_LANGUAGE", "en");
		setAppLanguage(lang);

		setContentView(R.layout.initialsetup_loginscreen_layout);

		mActivity = LoginScreenActivity.this;

		initViews();

		setClickListeners();

		setForgotPasswordText();
	}

	/**
	 * Sets the JVM default locale and pushes a configuration with that locale into the base
	 * context's resources, so later getString calls here resolve in that language; for example
	 * "fr" makes R.string lookups use French resources if present.
	 */
	private void setAppLanguage(String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.e("", "New Intent...");
		if (intent != null) {
			// Only a data URI whose scheme is "oauth" is acted on; its oauth_verifier query value
			// goes to TwitterLoginTask, and any other intent is just logged.
			Uri uri = intent.getData();
			// only handle the oauth callback URI
			if (uri != null && uri.getScheme().equals("oauth")) {
				Log.v("", "Twitter login successful!");
				String verifier = uri.getQueryParameter("oauth_verifier");
				new TwitterLoginTask().execute(verifier);
			}
		}
	}

	private void setForgotPasswordText() {

		// Wrapping the text in u tags makes Html.fromHtml return an underlined span, so the label
		// looks like a link.
		String text = "<u>" + getResources().getString(R.string.forgot_password_text) + "</u>";

		forgotPasswordText.setText(Html.fromHtml(text));
	}

	private void initViews() {
		emailEditText = (EditText) findViewById(R.id.edt_email);
		passwordEditText = (EditText) findViewById(R.id.edt_password);
		loginButton = (Button) findViewById(R.id.btn_login);
		createAccountButton = (Button) findViewById(R.id.btn_create_accpunt);
		// The view bound here has the id tv_create_account, which onClick routes to the
		// forgot-password screen.
		forgotPasswordText = (TextView) findViewById(R.id.tv_create_account);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		showPasswordLayout = (RelativeLayout) findViewById(R.id.rel_show_password);
		showPasswordImage = (ImageView) findViewById(R.id.img_show_password);
		facebookLayout = (RelativeLayout) findViewById(R.id.rel_facebook);
		twitterLayout = (RelativeLayout) findViewById(R.id.rel_twitter);
		gplusLayout = (RelativeLayout) findViewById(R.id.rel_gplus);
		backButton = (ImageButton) findViewById(R.id.imgbtn_back);
		clearMobileImage = (ImageView) findViewById(R.id.img_clear_mobile);
		clearPasswordImage = (ImageView) findViewById(R.id.img_clear_password);

		// The back button is made visible only when the launching intent carries IS_FROM_LANGUAGE
		// true; otherwise the layout's own visibility stays.
		if(getIntent().getBooleanExtra("IS_FROM_LANGUAGE", false)) {
			backButton.setVisibility(View.VISIBLE);
		}

		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action runs the same checks as the login button; returning
				// false leaves the action unconsumed so the editor's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					attemptLogin();
					return false;
				}
				return false;
			}
		});

		// The lookup may go to the network, so it runs off the UI thread.
		new AsyncTask<Void, Void, List<Address>>() {
			@Override
			protected List<Address> doInBackground(Void... params) {
				Geocoder coder = new Geocoder(LoginScreenActivity.this, Locale.ENGLISH);
				List<Address> address = null;
				try {
					// An empty stored latitude skips the lookup and returns null. A value
					// Double.valueOf cannot parse throws, is caught below, and also yields null.
					// At most one address is requested.
					if(AppUtils.getPreference(mActivity, "LATITUDE", "").length()>0) {
						address = coder.getFromLocation(
								Double.valueOf(AppUtils.getPreference(mActivity, "LATITUDE", "")),
								Double.valueOf(AppUtils.getPreference(mActivity, "LONGITUDE", "")), 1);
					} else {
						address = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return address;
			}

			@Override
			protected void onPostExecute(List<Address> address) {
				// Runs on the UI thread; only the first address's locality is kept, and a null or
				// empty result leaves city unchanged.
				if (address != null && address.size() > 0) {
					city = address.get(0).getLocality();
					System.out.println("CITY *** " + address.get(0).getLocality());
				}
			}
		}.execute();

		emailEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// INVISIBLE rather than GONE keeps the icon's space, so the field does not shift
				// as the user types.
				if(s.length() > 0) {
					clearMobileImage.setVisibility(View.VISIBLE);
				} else {
					clearMobileImage.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		passwordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() > 0) {
					clearPasswordImage.setVisibility(View.VISIBLE);
				} else {
					clearPasswordImage.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * All ten views route to the same onClick, which tells them apart by view id.
	 */
	private void setClickListeners() {
		loginButton.setOnClickListener(this);
		createAccountButton.setOnClickListener(this);
		forgotPasswordText.setOnClickListener(this);
		showPasswordLayout.setOnClickListener(this);
		facebookLayout.setOnClickListener(this);
		twitterLayout.setOnClickListener(this);
		gplusLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		clearMobileImage.setOnClickListener(this);
		clearPasswordImage.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so coming back from another screen records the screen view again.
		super.onResume();

		// For analytics
		ZalrevikApplication.getInstance().trackScreen("Login Screen");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.imgbtn_back:
				finish();
				break;

			case R.id.btn_login:
				attemptLogin();
				break;

			case R.id.rel_show_password:
				// A null transformation method shows the raw text; a new
				// PasswordTransformationMethod masks it again.
				if(passwordVisible) {
					passwordVisible = false;
					showPasswordImage.setImageResource(R.mipmap.tick_unselected);
					passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
				} else {
					passwordVisible = true;
					showPasswordImage.setImageResource(R.mipmap.tick_selected);
					passwordEditText.setTransformationMethod(null);
				}
				break;

			case R.id.tv_create_account:
				Intent intent = new Intent(mActivity, ForgotPassowrdScreenActivity.class);
				startActivity(intent);
				break;

			// Sends SOCIAL_TYPE "email" and forwards the incoming IS_FROM_LANGUAGE flag, then
			// finishes so Back does not return to login.
			case R.id.btn_create_accpunt:
				intent = new Intent(mActivity, RegisterScreenActivity.class);
				intent.putExtra("SOCIAL_TYPE", "email");
				intent.putExtra("IS_FROM_LANGUAGE", getIntent().getBooleanExtra
						("IS_FROM_LANGUAGE", false));
				startActivity(intent);
				finish();
				break;

			case R.id.img_clear_mobile:
				clearMobileImage.setVisibility(View.INVISIBLE);
				// Clearing the text also fires the watcher, which hides the icon too; both leave
				// the same state.
				emailEditText.setText("");
				break;

			case R.id.img_clear_password:
				clearPasswordImage.setVisibility(View.INVISIBLE);
				passwordEditText.setText("");
				break;

			// Each social option checks connectivity first and shows the no-connection toast
			// instead of starting.
			case R.id.rel_facebook:
				if(AppUtils.isNetworkAvailable(mActivity)) {
					loginWithFacebook();
				} else {
					AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
				}
				break;

			case R.id.rel_twitter:
				if(AppUtils.isNetworkAvailable(mActivity)) {
					// Twitter sign-in is handed to the register screen through the TWITTER_LOGIN
					// extra; this activity stays on the back stack.
					intent = new Intent(mActivity, RegisterScreenActivity.class);
					intent.putExtra("TWITTER_LOGIN", true);
					startActivity(intent);
				} else {
					AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
				}
				break;

			case R.id.rel_gplus:
				if(AppUtils.isNetworkAvailable(mActivity)) {
					// Shown before sign-in starts; onPause hides it once another window takes the
					// foreground.
					progressBar.setVisibility(View.VISIBLE);
					startGoogleSignIn();
				} else {
					AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
				}
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Hides the spinner whenever the screen leaves the foreground, for example while a sign-in
		// screen or a launched activity covers it.
		progressBar.setVisibility(View.GONE);
	}

	private void attemptLogin() {
		// Checks run in order email, password, network, and only the first failure is reported;
		// with both fields empty the user sees only the enter_mobile_msg toast.
		if (emailEditText.getText().toString().length() > 0) {
			if (passwordEditText.getText().toString().length() > 0) {
				if (AppUtils.isNetworkAvailable(mActivity)) {
					// Hides the soft keyboard before the request so it does not cover the progress
					// bar.
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

					callLoginApi();
				} else {
					AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
				}
			} else {
				AppUtils.showToast(mActivity, getString(R.string.enter_password_msg));
			}
		} else {
			AppUtils.showToast(mActivity, getString(R.string.enter_mobile_msg));
		}
	}

	private void callLoginApi() {

		progressBar.setVisibility(View.VISIBLE);
		// The hash input is this fixed token followed by the email, in that order;
		// AppUtils.generateHash computes the value sent with the request.
		ArrayList<String> list = new ArrayList<String>();
		list.add("applogin511");
		list.add(emailEditText.getText().toString());

		// Sends email, password, the stored registration id, the platform "android", the hash,
		// request key, IMEI, device model, OS version, language code and city; Retrofit 1 delivers
		// the callback on the main thread, so the views can be touched directly.
		ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class)
				.getLoginUserResponse(emailEditText.getText().toString(), passwordEditText.getText().toString(),
						AppUtils.getPreference(mActivity, "REGISTRATION_ID", "fssdfsdfsd"),
						"android", AppUtils.generateHash(list), AppUtils.getRequestKey(),
						AppUtils.getDeviceImei(mActivity), AppUtils.getDeviceModel(),
						AppUtils.getDeviceVersion(), AppUtils.getLanguageCode(mActivity),
						city, new Callback<RegisterUserResponse>() {
			@Override
			public void success(RegisterUserResponse response, Response httpResponse) {
				progressBar.setVisibility(View.GONE);
				// A null body is ignored. Failures hide the progress bar and show the no-connection
				// message.
				if(response != null) {
					handleLoginResponse(response);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				progressBar.setVisibility(View.GONE);
				AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
			}
		});
	}

	private void handleLoginResponse(RegisterUserResponse response) {
		// Any status other than "success", ignoring case, shows the server's message and keeps the
		// user on this screen.
		if (response.status.equalsIgnoreCase("success")) {

			// A verified user ("Y", any case) gets USER_ID and the profile stored and goes
			// straight to the landing screen; the referral code is saved only when present.
			if (response.list.isVerifiedUser.equalsIgnoreCase("Y")) {
				// User already verified from server.
				AppUtils.savePreference(mActivity, "USER_ID", response.list.userId);
				AppUtils.savePreference(mActivity, "USER_NAME", response.list.name);
				AppUtils.savePreference(mActivity, "USER_EMAIL", response.list.email);
				AppUtils.savePreference(mActivity, "USER_PHONE", response.list.phone);
				AppUtils.savePreference(mActivity, "USER_PHOTO", response.list.profileImage);
				if(response.list.refferal_code != null) {
					AppUtils.savePreference(mActivity, "REFERRAL_CODE", response.list.refferal_code);
				}

				Intent intent = new Intent(mActivity, LandingScreenActivity.class);
				// When the flow started from language selection, these flags clear the task so the
				// landing screen becomes its root.
				if(getIntent().getBooleanExtra("IS_FROM_LANGUAGE", false)) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent
							.FLAG_ACTIVITY_CLEAR_TASK);
				}
				startActivity(intent);
				finish();

			} else {
				// User not verified.
				AppUtils.savePreference(mActivity, "USER_NAME", response.list.name);
				AppUtils.savePreference(mActivity, "USER_EMAIL", response.list.email);
				AppUtils.savePreference(mActivity, "USER_PHONE", response.list.phone);
				AppUtils.savePreference(mActivity, "USER_PHOTO", response.list.profileImage);
				if(response.list.refferal_code != null) {
					AppUtils.savePreference(mActivity, "REFERRAL_CODE", response.list.refferal_code);
				}

				Intent intent = new Intent(mActivity, VeryfyOTPActivity.class);
				intent.putExtra("USER_ID", response.list.userId);
				intent.putExtra("USER_PHONE", response.list.phone);
				intent.putExtra("IS_FROM_LOGIN", true);
				if(getIntent().getBooleanExtra("IS_FROM_LANGUAGE", false)) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent
							.FLAG_ACTIVITY_CLEAR_TASK);
				}
				startActivity(intent);
				finish();
			}
		} else {
			AppUtils.showToast(mActivity, response.message);
		}
	}
}
