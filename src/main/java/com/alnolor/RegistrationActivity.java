/*
 * Shows the sign-up screen for the provider given by the CAR_TYPE intent extra, in one of two
 * modes chosen by IS_FROM_MEGA_LOGIN. In OTP mode it reads the MOBILE extra, shows the OTP box and
 * hides the field container and the create button. Otherwise, when a network is available, it
 * requests the provider's sign-up parameters and inflates one input row per returned field,
 * collecting the EditTexts in editTexts. Create Account walks that list, and Done checks the OTP
 * box. In both modes the provider logo is chosen from the numeric car type.
 */
package com.alnolor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.R;
import com.network.WebserviceBuilder;
import com.network.ZalrevikServiceClient;
import com.selsanex.AppSignUpParametersResponse;
import com.utilities.AppUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * {@link Activity} for account registration and OTP entry.
 */
public class RegistrationActivity extends Activity implements View.OnClickListener {
	private Activity mActivity;
	/**
	 * While false, onBackPressed lets back navigation through in both modes.
	 */
	private boolean backBlocked = false;
	private Button createAccountButton, doneButton;
	private EditText otpEdit;
	private ImageButton backButton;
	private TextView headerLabel;
	private LinearLayout editTextContainer;
	private ProgressBar progressBar;
	private RelativeLayout otpLayout;
	private String carType, mobile;
	private ImageView carLogo;

	/**
	 * Filled by the sign-up-parameters callback in server order; until that reply arrives, or if
	 * it fails, the list is empty and validateFields has nothing to check.
	 */
	private ArrayList<EditText> editTexts = new ArrayList<EditText>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing_registration_layout);
		mActivity = this;
		initViews();
	}

	/**
	 * Method to initialize the views.
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.imgbtn_back);
		createAccountButton = (Button) findViewById(R.id.btn_create_account);
		doneButton = (Button) findViewById(R.id.btn_done);
		editTextContainer = (LinearLayout) findViewById(R.id.ll_edittext_container);
		headerLabel = (TextView) findViewById(R.id.tv_header_lebal);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		otpLayout = (RelativeLayout) findViewById(R.id.rel_otp);
		carLogo = (ImageView) findViewById(R.id.img_car_logo);
		otpEdit = (EditText) findViewById(R.id.edt_otp);
		backButton.setOnClickListener(this);
		createAccountButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		carType = getIntent().getStringExtra("CAR_TYPE");
		if (getIntent().getBooleanExtra("IS_FROM_MEGA_LOGIN", false)) {
			mobile = getIntent().getStringExtra("MOBILE");
			otpLayout.setVisibility(View.VISIBLE);
			headerLabel.setText("OTP");
			backButton.setVisibility(View.VISIBLE);
			editTextContainer.setVisibility(View.INVISIBLE);
			createAccountButton.setVisibility(View.INVISIBLE);
		} else {
			// With no network, no request is made and no message is shown, so the form stays
			// empty.
			if (AppUtils.isNetworkAvailable(mActivity)) {
				// The fields to fill are the provider's sign-up parameters, one row each in the
				// server's order; validateFields checks them.
				progressBar.setVisibility(View.VISIBLE);
				ArrayList<String> csvList = new ArrayList<String>();
				// The checksum is built from a fixed tag followed by the car type, in that order.
				csvList.add("appSignupParameters510");
				csvList.add(carType);
				ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.GetApis.class).getappSignupParametersResponse(carType, AppUtils.generateChecksum(csvList), AppUtils.getRequestToken(), new Callback<AppSignUpParametersResponse>() {
					@Override
					public void success(AppSignUpParametersResponse fields, Response response) {
						progressBar.setVisibility(View.GONE);
						// A null reply or null list leaves the form with no fields.
						if (fields != null && fields.list != null) {
							for (AppSignUpParametersResponse.AppSignupParameters field : fields.list) {
								// Inflating against the container with attachToRoot false gives
								// the row the container's layout params, while addView below does
								// the actual attaching.
								View row = getLayoutInflater().inflate(R.layout.layout_buy_location, editTextContainer, false);
								EditText editText = (EditText) row.findViewById(R.id.edt_field);
								// The tag keeps the server's parameter key for the field, and the
								// hint keeps its display name, which validateFields puts in its
								// prompt.
								editText.setTag(field.field_parameter);
								editText.setHint(field.field_name);
								editTextContainer.addView(row);
								editTexts.add(editText);
							}
						}
					}

					@Override
					public void failure(RetrofitError error) {
						progressBar.setVisibility(View.GONE);
						AppUtils.showMessage(mActivity, getString(R.string.no_internet_connection));
					}
				});
			}
		}

		// The car type extra is parsed as an integer, and each known value selects a
		// provider-specific logo; for example "7" picks uber_logo, and any value not listed falls
		// back to the generic taxi logo.
		switch (Integer.valueOf(carType)) {
		case 1:
			carLogo.setImageResource(R.mipmap.ola_logo);
			break;

		case 7:
			carLogo.setImageResource(R.mipmap.uber_logo);
			break;

		case 9:
			carLogo.setImageResource(R.mipmap.easycabs_logo);
			break;

		case 8:
			carLogo.setImageResource(R.mipmap.tabcab_logo);
			break;

		case 6:
			carLogo.setImageResource(R.mipmap.mega_logo);
			break;

		case 2:
			carLogo.setImageResource(R.mipmap.meru_logo);
			break;

		default:
			carLogo.setImageResource(R.mipmap.taxt_logo);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_back:
			finish();
			break;

		case R.id.btn_create_account:
			validateFields();
			break;

		case R.id.btn_done:
			if (AppUtils.isNetworkAvailable(mActivity)) {
				// The empty-OTP prompt appears only when a network is available; offline, the tap
				// does nothing.
				if (otpEdit.getText().toString().length() <= 0) {
					AppUtils.showMessage(mActivity, "Please enter the OTP");
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Method to validate the fields in the registration page.
	 */
	private void validateFields() {
		// Stops at the first empty field, so with three fields where the second and third are
		// empty, only the second's hint is named. Text is not trimmed, so spaces count as filled.
		for (int i = 0; i < editTexts.size(); i++) {
			if (editTexts.get(i).getText().toString().length() <= 0) {
				AppUtils.showMessage(mActivity, "Please enter the " + editTexts.get(i).getHint());
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In OTP mode back always proceeds; otherwise it proceeds only while backBlocked is false.
		if (getIntent().getBooleanExtra("IS_FROM_MEGA_LOGIN", false)) {
			super.onBackPressed();
		} else {
			if (!backBlocked) {
				super.onBackPressed();
			}
		}
	}
}
