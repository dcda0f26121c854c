/*
 * Sends a password reset request for an e-mail address and reports the server's answer. The Submit
 * button and the keyboard's Done action both go through attemptSubmit, which checks the address
 * and the connection before callForgotPasswordApi posts it. A visible progress bar and a disabled
 * Submit button mark a request in flight, and both Retrofit callbacks reset them.
 */
package com.cydatia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevik.R;
import com.zalrevik.ZalrevikApplication;
import com.network.WebserviceBuilder;
import com.network.ZalrevikServiceClient;
import com.selsanex.RegisterUserResponse;
import com.utilities.AppUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Forgot password, opened from the login screen's link: the user enters the account's e-mail and
 * the server sends the password reset. The server's message is shown; the screen closes on
 * success.
 */
public class ForgotPassowrdScreenActivity extends Activity implements View.OnClickListener {

	private EditText emailEditText;
	private Button submitButton;
	private ImageButton backButton;
	private ProgressBar progressBar;
	/**
	 * The activity itself, kept for the helpers that take an Activity and for use inside the
	 * anonymous callbacks.
	 */
	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialsetup_forgotpassword_layout);
		mActivity = this;

		emailEditText = (EditText) findViewById(R.id.edt_email);
		submitButton = (Button) findViewById(R.id.btn_submit);
		backButton = (ImageButton) findViewById(R.id.imgbtn_back);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		submitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only Done submits. Returning false leaves the event unconsumed, so the editor's
				// default handling runs too.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					attemptSubmit();
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so coming back from another screen is recorded again.
		ZalrevikApplication.getInstance().trackScreen("Forgot Password Screen");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgbtn_back:
				finish();
				break;

			case R.id.btn_submit:
				attemptSubmit();
				break;
		}
	}

	/** Checks in order: a valid e-mail, then the network. */
	private void attemptSubmit() {
		// The text is trimmed so spaces around a pasted address neither fail validation nor reach
		// the server.
		String email = emailEditText.getText().toString().trim();
		if (AppUtils.isValidEmail(email)) {
			if (AppUtils.isNetworkAvailable(mActivity)) {
				// The keyboard is hidden only when a request is actually sent.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
				callForgotPasswordApi(email);
			} else {
				AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
			}
		} else {
			AppUtils.showToast(mActivity, getString(R.string.enter_email_msg));
		}
	}

	private void callForgotPasswordApi(String email) {
		progressBar.setVisibility(View.VISIBLE);
		// Submit is disabled so a second tap cannot send another request while one runs.
		submitButton.setEnabled(false);
		// The hash input is a fixed key followed by the e-mail, in this order. generateHash
		// receives them as a list.
		ArrayList<String> list = new ArrayList<String>();
		list.add("forgotPassword515");
		list.add(email);

		ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class)
				.getForgotPasswordResponse(email, AppUtils.generateHash(list), AppUtils.getRequestKey(),
						new Callback<RegisterUserResponse>() {
			@Override
			public void success(RegisterUserResponse response, Response httpResponse) {
				progressBar.setVisibility(View.GONE);
				submitButton.setEnabled(true);
				// A null body only clears the busy state, and no message is shown.
				if (response == null) {
					return;
				}
				if (response.message != null) {
					AppUtils.showToast(mActivity, response.message);
				}
				// Only a "success" status, in any case, closes the screen. Any other status leaves
				// the screen open after the message, so the address can be corrected.
				if (response.status != null && response.status.equalsIgnoreCase("success")) {
					finish();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// A network or HTTP failure only re-enables the form, and no message is shown.
				progressBar.setVisibility(View.GONE);
				submitButton.setEnabled(true);
			}
		});
	}
}
