/*
 * Collects a verification code for the user id passed in, submits it to the server, and on success
 * stores the returned profile and moves to the landing screen. The code can be typed and sent with
 * the verify button, or it can arrive in a "MESSAGE_NOTIFICATION_COUNT" broadcast that fills the
 * field and verifies at once. Dialogs let the user resend the code or change the phone number.
 * Each request shows the progress bar and disables its trigger until a callback restores them. The
 * receiver is registered in initViews and unregistered in onDestroy.
 */
package com.cydatia;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevik.R;
import com.alnolor.LandingScreenActivity;
import com.selsanex.RegisterUserResponse;
import com.network.ZalrevikServiceClient;
import com.network.WebserviceBuilder;
import com.utilities.AppUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class is used to verify the mobile number
 */
public class VeryfyOTPActivity extends Activity implements View.OnClickListener{
	/**
	 * The current activity
	 */
	private Activity mActivity;
	
	/**
	 * The variable is used to handle the user id passed to this screen
	 */
	private String userId = "";
	
	/**
	 * The variable is used to handle verification code entered by the user
	 */
	private EditText verificationCodeInput;
	
	/**
	 * The variable is used to handle verify 
	 */
	private Button verifyButton;
	
	/**
	 * The variable is used to show progress of the request
	 */
	private ProgressBar progressBar;
	
	/**
	 * The variable is used to resend verification code
	 */
	private TextView resendCodeText;
	
	/**
	 * The variable is used to show message of otp verification
	 */
	private TextView otpVerificationText;
	
	/**
	 * The variable is used to show user mobile number
	 */
	private TextView mobileNumberText;
	
	/**
	 * The variable is used to ask user to change his/her mobile number
	 */
	private TextView changeNumberText;
	
	/**
	 * Clear OTP image view
	 */
	private ImageView clearOtpImage;
	
	/**
	 * The variable is used to hold mobile number entered in the change number dialog
	 */
	EditText mobileNumberInput;
	
	/**
	 * The variable is used to handle welcome message
	 */
	private String thankYouMessage = "";
	
	/**
	 * mActivity is set before initViews, because the receiver and the response handlers use it as
	 * their context.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialsetup_verifyuser_layout);
		mActivity = this;
		
		initViews();
	}
	
	private void initViews() {
		/*Getting userid*/
		userId = getIntent().getStringExtra("USER_ID");
		

		
		verificationCodeInput = (EditText)findViewById(R.id.edt_verification);
		verifyButton = (Button)findViewById(R.id.btn_verify_user);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		resendCodeText = (TextView)findViewById(R.id.tv_resend_verification_code);
		otpVerificationText = (TextView)findViewById(R.id.tv_otp_verification);	
		mobileNumberText = (TextView)findViewById(R.id.tv_mobile_number);
		changeNumberText = (TextView)findViewById(R.id.tv_change_number);
		
		clearOtpImage = (ImageView)findViewById(R.id.img_clear_otp);
		
		// The number shown is the "+91" prefix followed by the USER_PHONE extra as given.
		mobileNumberText.setText("+91"+getIntent().getStringExtra("USER_PHONE"));
		
		verifyButton.setOnClickListener(this);
		resendCodeText.setOnClickListener(this);
		changeNumberText.setOnClickListener(this);	
		
		
		// When arriving from login the verification message is hidden; a successful resend shows
		// it again.
		if(getIntent().getBooleanExtra("IS_FROM_LOGIN", false)){
			otpVerificationText.setVisibility(View.GONE) ;
		}
		
		//register receiver to intercept broadcasted action 
		registerReceiver(smsReceiver , new IntentFilter("MESSAGE_NOTIFICATION_COUNT"));
	}
	
	/**
	 * This receiver takes the broadcast verification code
	 * and verifies it with the server
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

		// Unlike the button path, this handler has no empty-code check and does not hide the
		// keyboard; whatever code the broadcast carries is submitted.
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if(action.equalsIgnoreCase("MESSAGE_NOTIFICATION_COUNT")) {
				verificationCodeInput.setText(intent.getStringExtra("VERIFICATION_CODE"));
				if (AppUtils.isNetworkAvailable(mActivity)) {
					verifyOtp();
				} else {
					AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
				}
				
			}
			
		}
	};
	
	@Override
	protected void onDestroy() {
		// The receiver registered in initViews goes with the screen.
		unregisterReceiver(smsReceiver);
		super.onDestroy();
	}
	
	/**
	 * The empty body swallows back presses, so the screen closes only through the finish() calls
	 * that follow a successful verification.
	 */
	@Override
	public void onBackPressed() {	
		// to prevent from back press on verify activity
	}
	
	@Override
	public void onClick(View v) {

		// One listener serves three views, and the branch is chosen by view id.
		switch (v.getId()) {
			case R.id.btn_verify_user:
				// An empty field gets a prompt toast and no server call is made.
				if(verificationCodeInput.getText().toString().length() > 0) {
					if (AppUtils.isNetworkAvailable(mActivity)) {
						hideKeyboard();
						verifyOtp();
					} else {
						AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
					}
					
				} else {
					AppUtils.showToast(mActivity, getString(R.string.please_enter_verification_code));
				}
				break;
			
			case  R.id.tv_resend_verification_code:
				if (AppUtils.isNetworkAvailable(mActivity)) {
					resendOtp();
				} else {
					AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
				}
				
				break;
			
			case R.id.tv_change_number:
				showChangeNumberDialog();
				break;
		}
	}
	
	/**
	 * This method is used to show change number dialog lets user to enter mobile number
	 */
	private void showChangeNumberDialog() {
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.change_number_dialog);
		// mobileNumberInput is replaced each time the dialog opens. changeMobileNumber and its
		// handler read it later, so they use the number from the most recent dialog.
		mobileNumberInput = (EditText)dialog.findViewById(R.id.edt_mobile);
		
		Button okButton = (Button)dialog.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The input needs exactly 10 characters and a first character of 7, 8 or 9. For
				// example, "9876543210" passes, while "6876543210" or a 9-character entry keeps
				// the dialog open and shows a toast.
				if (mobileNumberInput.getText().toString().length() == 10 && isValidMobileNumber()) {
					dialog.dismiss();
					if (AppUtils.isNetworkAvailable(mActivity)) {
						changeMobileNumber();
					} else {
						AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
					}
				
				} else {
					AppUtils.showToast(mActivity, getString(R.string.enter_mobile_msg));
				}
				
			}
		});
		
		Button cancelButton = (Button)dialog.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}
	
	/**
	 * This method is used to change mobile number service call
	 */
	private void changeMobileNumber() {
		progressBar.setVisibility(View.VISIBLE);
		
		ArrayList<String> list = new ArrayList<String>();
		list.add("changeMobileNumber533");
		// The hash list order is tag, new number, user id, while the call's arguments come in the
		// order user id, number.
		list.add(mobileNumberInput.getText().toString());
		list.add(userId);
		
		ZalrevikServiceClient.getInstance().getService(mActivity , WebserviceBuilder.CabsWala.class).changeMobileNumberResponse(userId,mobileNumberInput.getText().toString(), AppUtils.buildHash(list), AppUtils.getDeviceId(), new Callback() {
			
			@Override
			public void success(Object registerUserResponse, Response response) {
				handleChangeNumberResponse((RegisterUserResponse)registerUserResponse, response);
			}
			
			@Override
			public void failure(RetrofitError error) {
				// A failure hides the spinner and shows no message.
				progressBar.setVisibility(View.GONE);
				verifyButton.setEnabled(true);
			}
		});
	}
	
	/**
	 * This method is used to handle mobile number response
	 * @param response server response
	 * @param httpResponse the HTTP response
	 */
	private void handleChangeNumberResponse(RegisterUserResponse response, Response httpResponse) {
		progressBar.setVisibility(View.GONE);
		// A null response only hides the spinner. On success the new number replaces the displayed
		// one and the stored USER_PHONE, and both branches show the server's message.
		if (response != null) {
			if (response.status.equalsIgnoreCase("success")) {
				mobileNumberText.setText("+91"+ mobileNumberInput.getText().toString());
				AppUtils.showToast(mActivity, response.message);
				AppUtils.saveString(mActivity, "USER_PHONE", mobileNumberInput.getText().toString());
				
			} else {
				AppUtils.showToast(mActivity, response.message);
			}
		}
	}
	
	/**
	 * This method is used to validate mobile number
	 * @return flag to indicate mobile number validate or not true for validate successful false indicates failure
	 */
	private boolean isValidMobileNumber() {
		// Only the first character is checked here; the caller enforces the length.
		return (mobileNumberInput.getText().toString().startsWith("7") || mobileNumberInput.getText().toString().startsWith("8") || mobileNumberInput.getText().toString().startsWith("9")) ;
	}
	
	/**
	 * This method is used to resend otp 
	 */
	private void resendOtp() {
		progressBar.setVisibility(View.VISIBLE);
		// The resend link is disabled to block repeat taps until either callback re-enables it.
		resendCodeText.setEnabled(false);
		
		ArrayList<String> list = new ArrayList<String>();
		list.add("resendOTP513");
		list.add(userId);
		
		ZalrevikServiceClient.getInstance().getService(mActivity , WebserviceBuilder.CabsWala.class).resendOtpResponse(userId, AppUtils.buildHash(list), AppUtils.getDeviceId(), new Callback() {
			
			@Override
			public void success(Object registerUserResponse, Response response) {
				handleResendOtpResponse((RegisterUserResponse)registerUserResponse, response);
			}
			
			@Override
			public void failure(RetrofitError error) {
				progressBar.setVisibility(View.GONE);
				resendCodeText.setEnabled(true);
			}
		});
	}
	
	private void handleResendOtpResponse(RegisterUserResponse registerUserResponse, Response response) {
		progressBar.setVisibility(View.GONE);
		// The link is re-enabled before the null check, so it works again even if the body is
		// null.
		resendCodeText.setEnabled(true);				
		if(registerUserResponse != null) {
			handleResendResponse(registerUserResponse);
		}
	}
	
	/**
	 * This method is used to handle resend OTP
	 * @param response server response
	 */
	private void handleResendResponse(RegisterUserResponse response) {	
		if (response.status.equalsIgnoreCase("success")) {
			// A successful resend shows the verification message again, even if it was hidden for
			// the login path.
			otpVerificationText.setVisibility(View.VISIBLE);
			AppUtils.showToast(mActivity, response.message);
		} else {
			AppUtils.showToast(mActivity, response.message);
		}
	}
	
	/**
	 * This method is used to send the verification code and user id to the server
	 */
	private void verifyOtp() {
		// The verify button is disabled to block duplicate submissions; both callbacks re-enable
		// it.
		verifyButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);			
		
		ArrayList<String> list = new ArrayList<String>();
		// The hash list matches the argument order: tag, user id, code.
		list.add("verifyRegistrationOtp514");
		list.add(userId);
		list.add(verificationCodeInput.getText().toString());
		
		ZalrevikServiceClient.getInstance().getService(mActivity , WebserviceBuilder.CabsWala.class).verifyUserResponse(userId, verificationCodeInput.getText().toString(), AppUtils.buildHash(list), AppUtils.getDeviceId(), new Callback() {
			
			@Override
			public void success(Object registerUserResponse, Response response) {
				handleVerifyUserResponse((RegisterUserResponse)registerUserResponse, response);
			}
			
			@Override
			public void failure(RetrofitError error) {
				progressBar.setVisibility(View.GONE);
				verifyButton.setEnabled(true);
			}
		});
		
	}
	
	/**
	 * This method is used to handle verify response
	 * @param registerUserResponse server response
	 */
	private void handleVerifyUserResponse(RegisterUserResponse registerUserResponse, Response response) {
		verifyButton.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		if (registerUserResponse != null) {
			// The message is hidden for any non-null response, including one with a failure
			// status.
			otpVerificationText.setVisibility(View.GONE);
			handleVerifyResponse(registerUserResponse);
		}
	}
	
	private void handleVerifyResponse(RegisterUserResponse response) {
		if (response.status.equalsIgnoreCase("success")) {
			//save userinfo for next time response
			AppUtils.saveString(mActivity, "USER_ID", response.list.userId);
			AppUtils.saveString(mActivity, "USER_NAME", response.list.name);
			AppUtils.saveString(mActivity, "USER_EMAIL", response.list.email);
			AppUtils.saveString(mActivity, "USER_PHONE", response.list.phone);
			AppUtils.saveString(mActivity, "USER_PHOTO", response.list.profileImage);
			
			//saving referral code
			if (response.list.refferal_code != null) {
				AppUtils.saveString(mActivity, "REFERRAL_CODE", response.list.refferal_code);
			}
			
			// A non-empty thank-you text opens the success dialog; otherwise the screen goes
			// straight to landing and finishes. Both paths end on the landing screen.
			if(response.thankyou != null && response.thankyou.length() >0){
				thankYouMessage = response.thankyou;
				showSignupSuccessDialog();
			}else{
				Intent intent = new Intent(mActivity, LandingScreenActivity.class);
				startActivity(intent);
				finish();
			}
			
		} else {
			AppUtils.showToast(mActivity, response.message);
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so one of its two buttons must be tapped. The buttons with
	 * ids btn_cancel and btn_ok both dismiss it, start the landing screen and finish this
	 * activity.
	 */
	public void showSignupSuccessDialog() {
		final Dialog signupSuccessDialog = new Dialog(mActivity);
		signupSuccessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		signupSuccessDialog.setContentView(R.layout.signup_up_success_dialog);
		signupSuccessDialog.setCancelable(false);
		Button ok = (Button)signupSuccessDialog.findViewById(R.id.btn_cancel);
		TextView thankyouText = (TextView)signupSuccessDialog.findViewById(R.id.tv_code);
		thankyouText.setText(thankYouMessage);
		ok.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//hide signup success dialog
				signupSuccessDialog.dismiss();
				Intent landingIntent = new Intent(mActivity, LandingScreenActivity.class);
				startActivity(landingIntent);
				finish();
			}
		});
		Button shareOnFacebook = (Button)signupSuccessDialog.findViewById(R.id.btn_ok);
		shareOnFacebook.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//hide signup success dialog
				signupSuccessDialog.dismiss();
				Intent landingIntent = new Intent(mActivity, LandingScreenActivity.class);
				startActivity(landingIntent);
				finish();
				
			}
		});
		
		signupSuccessDialog.show();
	}
	
	/**
	 * This method is used to hide keyboard
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // The field's window token identifies which window's keyboard to hide; flag 0 hides it
	    // unconditionally.
	    inputManager.hideSoftInputFromWindow(verificationCodeInput.getWindowToken(), 0);
	}
}
