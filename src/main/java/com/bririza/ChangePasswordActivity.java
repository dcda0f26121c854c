/*
 * Collects the old, new and confirmation passwords, checks them on the device and sends the change
 * through the shared Retrofit service. The change button and the keyboard Done action on the
 * confirmation field both call submitPasswordChange. It requires a non-blank new password, an
 * exact match with the confirmation and an available network before callChangePasswordApi shows
 * the progress bar and makes the request. The callback hides the bar and passes a non-null body to
 * handleResponse, which closes the screen on success or shows the server's message. Each clear
 * icon is shown only while its field has text.
 */
package com.bririza;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevik.R;
import com.selsanex.RegisterUserResponse;
import com.network.ZalrevikServiceClient;
import com.network.WebserviceBuilder;
import com.utilities.AppUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Screen for setting a new password. The request carries the stored user id, the old password, which
 * the server checks, the new password, a token and a request key.
 */
public class ChangePasswordActivity extends Activity implements View.OnClickListener {

	private ImageButton backButton;
	private EditText oldPasswordField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;
	private Button changePasswordButton;
	private ProgressBar progressBar;
	private ImageView clearNewPasswordIcon;
	private ImageView clearConfirmPasswordIcon;

	/**
	 * Holds this activity so the anonymous listeners and callbacks can pass it as a Context
	 * without writing ChangePasswordActivity.this.
	 */
	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leftmenu_change_password_layout);
		mActivity = this;
		bindViews();
	}

	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.imgbtn_back);
		oldPasswordField = (EditText) findViewById(R.id.edt_old_password);
		newPasswordField = (EditText) findViewById(R.id.edt_new_password);
		confirmPasswordField = (EditText) findViewById(R.id.edt_confirm_password);
		changePasswordButton = (Button) findViewById(R.id.btn_chnage_password);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		clearNewPasswordIcon = (ImageView) findViewById(R.id.img_clear_new_pw);
		clearConfirmPasswordIcon = (ImageView) findViewById(R.id.img_clear_confirm_pw);

		backButton.setOnClickListener(this);
		changePasswordButton.setOnClickListener(this);
		clearNewPasswordIcon.setOnClickListener(this);
		clearConfirmPasswordIcon.setOnClickListener(this);

		confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitPasswordChange();
				}
				// Returning false tells the system the action was not consumed, so its default
				// Done handling still runs after the submit attempt.
				return false;
			}
		});

		newPasswordField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// INVISIBLE rather than GONE keeps the icon's space in the layout, so the field
				// does not shift as the icon appears and disappears.
				if (s.length() > 0) {
					clearNewPasswordIcon.setVisibility(View.VISIBLE);
				} else {
					clearNewPasswordIcon.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		confirmPasswordField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					clearConfirmPasswordIcon.setVisibility(View.VISIBLE);
				} else {
					clearConfirmPasswordIcon.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_back:
			finish();
			break;
		case R.id.img_clear_new_pw:
			// Clearing the text also fires the watcher with an empty string, which hides the icon
			// as well; hiding it here first gives the same end state.
			clearNewPasswordIcon.setVisibility(View.INVISIBLE);
			newPasswordField.setText("");
			break;
		case R.id.img_clear_confirm_pw:
			clearConfirmPasswordIcon.setVisibility(View.INVISIBLE);
			confirmPasswordField.setText("");
			break;
		case R.id.btn_chnage_password:
			submitPasswordChange();
			break;
		default:
			break;
		}
	}

	private void submitPasswordChange() {
		// Trimming is used only for this emptiness test. A new password of only spaces is refused,
		// but a password with outer spaces is compared and sent untrimmed.
		if (newPasswordField.getText().toString().trim().length() > 0) {
			// The comparison is exact and case-sensitive, so "abc " against "abc" or "Abc" against
			// "abc" shows the must-match message.
			if (newPasswordField
					.getText()
					.toString()
					.equals(
							confirmPasswordField.getText().toString())) {
				if (AppUtils.isNetworkAvailable(mActivity)) {
					callChangePasswordApi();
				} else {
					AppUtils.showToast(
							mActivity,
							getString(R.string.no_internet_connection));
				}
			} else {
				AppUtils.showToast(mActivity,
						getString(R.string.pw_must_same));
			}
		} else {
			AppUtils.showToast(mActivity,
					getString(R.string.enter_new_pw));
		}

	}

	private void callChangePasswordApi() {
		progressBar.setVisibility(View.VISIBLE);
		// The token is built from a fixed label, the new password and the stored user id, in that
		// order. Changing the parts or their order changes the token that is sent.
		ArrayList<String> tokenParts = new ArrayList<String>();
		tokenParts.add("changePassword522");
		tokenParts.add(newPasswordField.getText().toString());
		// If no user id is stored, the empty-string default goes into both the token and the
		// request.
		tokenParts.add(AppUtils.getPreference(mActivity, "USER_ID", ""));
		ZalrevikServiceClient
				.getInstance()
				.getService(mActivity, WebserviceBuilder.CabsWala.class)
				.changePasswordResponse(
						AppUtils.getPreference(mActivity, "USER_ID", ""),
						oldPasswordField.getText().toString(),
						newPasswordField.getText().toString(),
						AppUtils.generateToken(tokenParts),
						AppUtils.getRequestKey(),
						new Callback<RegisterUserResponse>() {

							@Override
							public void failure(RetrofitError error) {
								// On a network or conversion failure, Retrofit's error message is
								// shown as a toast and the form stays filled for another attempt.
								AppUtils.showToast(mActivity, error.getMessage());
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void success(RegisterUserResponse changePasswordResponse,
									Response response) {
								progressBar.setVisibility(View.GONE);
								// A null body only hides the progress bar, and no message is
								// shown.
								if (changePasswordResponse != null) {
									handleResponse(changePasswordResponse);
								}
							}
						});

	}

	private void handleResponse(RegisterUserResponse responseData) {
		// The status is compared ignoring case, so "SUCCESS" also counts. Any other status shows
		// the server's message and keeps the screen open.
		if (responseData.status.equalsIgnoreCase("success")) {
			AppUtils.showToast(mActivity,
					getString(R.string.password_success));
			finish();
		} else {
			AppUtils.showToast(mActivity, responseData.message);
		}
	}
}
