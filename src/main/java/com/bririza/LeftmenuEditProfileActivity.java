/*
 * Profile screen that shows the user's stored details, refreshes them from the server and uploads
 * edits as a multipart POST. onCreate applies the saved language before inflating the layout,
 * binds views, fills the fields from preferences and, when online, calls fetchProfile, whose
 * result is saved back to preferences and shown again. The Done button runs UpdateProfileTask: its
 * background step builds the form fields and token and calls postMultipart, and its result is
 * parsed with Gson and handled by handleRegisterResponse, which stores the returned user and
 * closes the screen. The preferences under USER_ID, USER_NAME, USER_EMAIL, USER_PHONE, USER_PHOTO
 * and REFERRAL_CODE are the state these steps share. photoPath and showPhotoOptions come from the
 * base class.
 */
package com.bririza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.ZalrevikApplication;
import com.zalrevik.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cydatia.RegisterScreenBaseActivity;
import com.selsanex.ProfileDetailsModelClass;
import com.selsanex.RegisterUserResponse;
import com.network.ZalrevikServiceClient;
import com.network.ResponseHolder;
import com.network.WebserviceBuilder;
import com.squareup.picasso.Picasso;
import com.utilities.AppLogger;
import com.utilities.AppUtils;
import com.widgets.CircleTransform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LeftmenuEditProfileActivity extends RegisterScreenBaseActivity
		implements View.OnClickListener {

	private ImageButton backButton;
	private EditText nameField;
	private EditText emailField;
	private EditText mobileField;
	private Button doneButton;
	private ImageView profileImage;
	private ProgressBar progressBar;
	private TextView changeLanguageText;
	private TextView changePasswordText;
	private TextView referralCodeText;
	private ImageView clearNameIcon;

	private RelativeLayout shareLayout;
	private RelativeLayout couponLayout;

	private Activity mActivity;
	// Rejects any input containing letters or dots
	InputFilter filter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// Returning "" throws away the whole inserted chunk if any one character is a letter
			// or a dot, while null accepts it unchanged. For example, pasting "12a3" inserts
			// nothing, while "123" goes in as typed.
			for (int i = start; i < end; i++) {

				if (Character.isLetter(source.charAt(i))
						|| (Character.toString(source.charAt(i)))
								.equals(".")) {
					return "";
				}
			}
			return null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The language is applied before setContentView, so the layout inflates with strings for
		// that locale. English is the default when nothing is stored.
		String lang = AppUtils.getPreference(this, "SELECTED_LANGUAGE", "en");
		applyLocale(lang);

		setContentView(R.layout.leftmenu_edit_profile_layout);
		mActivity = this;

		bindViews();

		// Cached preference values are shown at once; fetchProfile may overwrite them later. When
		// offline, no fetch is made and the cached values remain without any message.
		populateFields();

		if (AppUtils.isNetworkAvailable(mActivity)) {
			fetchProfile();
		}
	}

	private void fetchProfile() {
		progressBar.setVisibility(View.VISIBLE);
		ZalrevikServiceClient
				.getInstance()
				.getService(mActivity, WebserviceBuilder.CabsWala.class)
				.getProfileDetailsResponse(
						AppUtils.getPreference(mActivity, "USER_ID", ""),
						new Callback<ProfileDetailsModelClass>() {

							@Override
							public void failure(RetrofitError error) {
								// A failed fetch only hides the progress bar, and the cached
								// values stay on screen.
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void success(ProfileDetailsModelClass profileDetails,
									Response response) {
								progressBar.setVisibility(View.GONE);
								if (profileDetails != null) {
									saveProfileDetails(profileDetails);
								}
							}
						});
	}

	private void saveProfileDetails(ProfileDetailsModelClass detailsData) {
		// When the details carry no list, nothing is saved and the fields are not refreshed.
		if (detailsData.list != null) {
			AppUtils.savePreference(mActivity, "USER_NAME", detailsData.list.name);
			AppUtils.savePreference(mActivity, "USER_EMAIL", detailsData.list.email);
			AppUtils.savePreference(mActivity, "USER_PHONE", detailsData.list.phone);
			AppUtils.savePreference(mActivity, "USER_PHOTO", detailsData.list.profileImage);

			// The referral code is saved only when present, so a reply without one keeps the
			// previously stored code.
			if (detailsData.list.refferal_code != null) {
				AppUtils.savePreference(mActivity, "REFERRAL_CODE",
						detailsData.list.refferal_code);
			}

			populateFields();
		}
	}

	private void populateFields() {
		nameField.setText(AppUtils.getPreference(mActivity, "USER_NAME", ""));
		emailField.setText(AppUtils.getPreference(mActivity, "USER_EMAIL", ""));
		mobileField.setText(AppUtils.getPreference(mActivity, "USER_PHONE", ""));

		String photoUrl = AppUtils.getPreference(mActivity, "USER_PHOTO", "");

		referralCodeText
				.setText(AppUtils.getPreference(mActivity, "REFERRAL_CODE", ""));

		// A stored photo address is loaded by Picasso, resized to 120 by 120, centre-cropped and
		// cut to a circle, with a placeholder shown while it loads. An empty value shows a
		// different placeholder directly.
		if (photoUrl != null && photoUrl.length() > 0) {
			Picasso.with(mActivity).load(photoUrl).placeholder(R.mipmap.user)
					.resize(120, 120).centerCrop()
					.transform(new CircleTransform()).into(profileImage);
		} else {
			profileImage.setImageResource(R.mipmap.new_user_placeholder);
		}
	}

	private void bindViews() {
		nameField = (EditText) findViewById(R.id.edt_name);
		emailField = (EditText) findViewById(R.id.edt_email);
		mobileField = (EditText) findViewById(R.id.edt_mobile);
		doneButton = (Button) findViewById(R.id.btn_done);
		backButton = (ImageButton) findViewById(R.id.imgbtn_back);
		profileImage = (ImageView) findViewById(R.id.img_profile);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		changeLanguageText = (TextView) findViewById(R.id.tv_change_language);
		changePasswordText = (TextView) findViewById(R.id.tv_change_password);
		clearNameIcon = (ImageView) findViewById(R.id.img_clear_name);

		referralCodeText = (TextView) findViewById(R.id.tv_refereal_code);

		shareLayout = (RelativeLayout) findViewById(R.id.rel_share);
		couponLayout = (RelativeLayout) findViewById(R.id.rel_coupon);

		doneButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		profileImage.setOnClickListener(this);
		changeLanguageText.setOnClickListener(this);
		changePasswordText.setOnClickListener(this);
		clearNameIcon.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		nameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon follows the name field: it is visible with any text and invisible
				// when the field is empty.
				if (s.length() > 0) {
					clearNameIcon.setVisibility(View.VISIBLE);
				} else {
					clearNameIcon.setVisibility(View.INVISIBLE);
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

		// A long press copies the stored referral code to the clipboard as plain text. Returning
		// true consumes the press, so no ordinary click follows it.
		couponLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				ClipboardManager clipboard;
				ClipData clip;
				clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Creates a new text clip to put on the clipboard
				clip = ClipData.newPlainText(
						"Referral code",
						AppUtils.getPreference(mActivity, "REFERRAL_CODE", ""));

				// Set the clipboard's primary clip.
				clipboard.setPrimaryClip(clip);
				AppUtils.showToast(mActivity, "Copied to Clipboard!");
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_back:
			finish();
			break;
		case R.id.img_profile:
			showPhotoOptions(profileImage);
			break;
		case R.id.img_clear_name:
			nameField.setText("");
			clearNameIcon.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_done:
			// The network check happens before the upload task starts, so offline taps show a
			// toast and do not start the task.
			if (AppUtils.isNetworkAvailable(mActivity)) {
				submitProfileUpdate();
			} else {
				AppUtils.showToast(mActivity,
						getString(R.string.no_internet_connection));
			}
			break;

		case R.id.tv_change_language:
			startActivity(new Intent(mActivity, SelectLanguageActivity.class));
			break;
		case R.id.tv_change_password:
			startActivity(new Intent(mActivity, ChangePasswordActivity.class));
			break;
		case R.id.rel_share:
			// The share text ends with the stored referral code, which is empty if none was saved.
			// The chooser lets the user pick which app receives it.
			String shareBody = "Hey! Download this cool taxi app, Taxigo Android : https://taxigo.example/android    iOS : https://taxigo.example/ios with my referral code "
					+ AppUtils.getPreference(mActivity, "REFERRAL_CODE", "");
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Taxigo"));
			break;
		default:
			break;
		}
	}

	private void applyLocale(String lang) {

		Locale locale = new Locale(lang);
		// The default locale is changed for the whole process, and the base context's resources
		// are updated, so later resource lookups use the chosen language.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZalrevikApplication.getInstance().trackScreen("My Profile Screen");

	}

	private void submitProfileUpdate() {
		// Only the name is required, and it is not trimmed, so a name of spaces passes. Email and
		// mobile are sent as typed without checks.
		if (nameField.getText().toString().length() > 0) {
			UpdateProfileTask updateTask = new UpdateProfileTask();
			updateTask.execute();
		} else {
			AppUtils.showToast(mActivity, "Please enter your name");
		}
	}

	private void handleRegisterResponse(RegisterUserResponse responseData) {
		// On success, the user fields from the reply replace the stored ones, the temporary image
		// file is removed and the screen closes. Otherwise the server's message is shown and the
		// form stays open.
		if (responseData.status.equalsIgnoreCase("success")) {

			AppUtils.showToast(mActivity, responseData.message);

			AppUtils.savePreference(mActivity, "USER_ID", responseData.list.userId);
			AppUtils.savePreference(mActivity, "USER_NAME", responseData.list.name);
			AppUtils.savePreference(mActivity, "USER_EMAIL", responseData.list.email);
			AppUtils.savePreference(mActivity, "USER_PHONE", responseData.list.phone);
			AppUtils.savePreference(mActivity, "USER_PHOTO",
					responseData.list.profileImage);

			deleteDummyImage();

			finish();
		} else {

			AppUtils.showToast(mActivity, responseData.message);
		}
	}

	private void deleteDummyImage() {
		// The temporary image lives at a fixed path on external storage and is deleted only if it
		// exists.
		String root = Environment.getExternalStorageDirectory().toString();
		File dummyImage = new File(root + "/DummyMoment/dummy_Image.jpg");

		if (dummyImage.exists()) {
			dummyImage.delete();
		}
	}

	/**
	 * Malformed JSON is caught: the exception message is shown and null is returned, so the caller
	 * takes no further action.
	 */
	private RegisterUserResponse parseRegisterResponse(String result) {
		RegisterUserResponse response = null;
		try {
			Gson gson = new GsonBuilder().create();
			response = gson.fromJson(result, RegisterUserResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
			AppUtils.showToast(mActivity, e.getMessage());
		}
		return response;
	}

	public String postMultipart(String URL, List<NameValuePair> data,
			String[] picturesName) throws ClientProtocolException, IOException {

		Log.v("", "Response:\n" + URL);
		// Only spaces are encoded; for example, "a b" becomes "a%20b", and every other character
		// is sent unchanged.
		URL = URL.replaceAll(" ", "%20");
		Log.v("", "Url : " + URL);
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(URL);

		{
			// Every upload carries the device type, the device id, the API version stored in
			// preferences, the stored user id and a fixed requested-with value as headers.
			httpPost.setHeader("X-Requested-DeviceType", "android");
			httpPost.setHeader("X-Requested-DeviceId",
					AppUtils.getDeviceId(LeftmenuEditProfileActivity.this));
			httpPost.setHeader("X-Requested-APIVersion",
					AppUtils.getPreference(LeftmenuEditProfileActivity.this,
							"HEADER_APPLICATION_VERSION",
							""));
			httpPost.setHeader("X-Requested-User",
					AppUtils.getPreference(LeftmenuEditProfileActivity.this, "USER_ID", ""));
			httpPost.setHeader("X-Requested-With", "api.taxigo.example");

		}

		MultipartEntity multipartContent = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		Log.v("", "Querying: " + URL + " with following parameters");
		// Each parameter whose name matches an entry of picturesName, ignoring case, is sent as a
		// file read from the path in its value, and all others are sent as text. With the array
		// {"profileImage"}, the profileImage value is uploaded as a file. With {""}, no name
		// matches, so every part, including profileImage, is sent as text.
		for (int i = 0; i < data.size(); i++) {
			// Parameters named in picturesName are sent as files
			boolean isPicturePart = false;
			if (picturesName != null && picturesName.length > 0) {
				for (String pictureName : picturesName) {
					if (data.get(i).getName().equalsIgnoreCase(pictureName)) {
						isPicturePart = true;
						break;
					}
				}
			}
			if (isPicturePart) {
				multipartContent.addPart(data.get(i).getName(), new FileBody(
						new File(data.get(i).getValue())));
			} else {
				multipartContent.addPart(data.get(i).getName(), new StringBody(
						data.get(i).getValue()));

			}

		}

		httpPost.setEntity(multipartContent);

		HttpResponse response = httpClient.execute(httpPost, localContext);
		InputStream is = response.getEntity().getContent();
		String result = "";
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line = "";

		// The reply's lines are joined without line breaks, which keeps JSON intact but loses any
		// newlines inside the text.
		while ((line = rd.readLine()) != null) {
			result = result + line;
		}
		// The reply is read: the reader and the client's connection are closed.
		rd.close();
		// Each call creates its own client, so shutting down its connection manager here releases
		// that call's connections.
		httpClient.getConnectionManager().shutdown();

		return result;
	}

	public class UpdateProfileTask extends AsyncTask<Void, Void, String> {

		ProgressDialog progressDialog = new ProgressDialog(mActivity);
		JSONObject jsonResponse = new JSONObject();
		String message = "";
		String statusText = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// onPreExecute runs on the UI thread, so the progress bar is shown before the
			// background upload begins.
			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(Void... params) {
			String URL = com.utilities.AppConfig.url("https://taxigo.example/taxigo/cabsv4/updateMyProfile/");

			ResponseHolder responseHolder = new ResponseHolder();

			List<NameValuePair> postparameters = new ArrayList<NameValuePair>();

			// The user id defaults to "-1" here, unlike the empty-string default used by the other
			// requests on this screen.
			postparameters.add(new BasicNameValuePair("userId", AppUtils.getPreference(
					mActivity, "USER_ID", "-1")));
			postparameters
					.add(new BasicNameValuePair("name", nameField.getText()
							.toString()));
			postparameters.add(new BasicNameValuePair("email", emailField
					.getText().toString()));
			postparameters.add(new BasicNameValuePair("address", ""));
			postparameters.add(new BasicNameValuePair("mobileNo", mobileField
					.getText().toString()));
			postparameters
					.add(new BasicNameValuePair("profileImage", photoPath));

			// The token parts are a fixed label, the trimmed mobile number and the user id, in
			// that order. The mobileNo parameter itself is sent untrimmed, so outer spaces make
			// the two differ.
			ArrayList<String> tokenParts = new ArrayList<String>();
			tokenParts.add("updateMyProfile521");
			tokenParts.add(mobileField.getText().toString().trim());
			tokenParts.add(AppUtils.getPreference(mActivity, "USER_ID", "-1"));
			postparameters.add(new BasicNameValuePair("t", AppUtils
					.generateToken(tokenParts)));
			postparameters
					.add(new BasicNameValuePair("k", AppUtils.getRequestKey()));

			AppLogger
					.logDebug("DETAILS == " + postparameters.toString());
			Log.i("post photo", "picturePath??????????" + photoPath);

			String[] imageArr = { "profileImage" };

			String responseData = null;

			try {
				// With no chosen photo, photoPath is empty and the file-name array {""} matches no
				// parameter, so everything is sent as text.
				if (photoPath.length() > 0) {
					responseData = postMultipart(URL, postparameters, imageArr);

					Log.e("post photo", "get data" + responseData);
				} else {
					responseData = postMultipart(URL, postparameters,
							new String[] { "" });
					Log.e("post photo", "get data" + responseData);
				}

				if (responseData == null) {
					return responseData;
				}

				// This inner parse reads only the message field, and any JSON error here is
				// swallowed. The raw reply is returned either way and parsed again with Gson
				// later.
				try {
					jsonResponse = new JSONObject(responseData);
					message = jsonResponse.getString("message");
					if (message.equalsIgnoreCase("ok")) {
					}
				} catch (Exception e) {

				}
			} catch (Exception e) {
				// Any network or IO error is logged and leaves responseData null, which
				// onProfileUpdated reports.
				e.printStackTrace();
			}

			return responseData;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so the result handling that touches views and
			// toasts is done there.
			onProfileUpdated(result);
		}

		protected void onProfileUpdated(String result) {
			super.onPostExecute(result);
			AppLogger.logDebug("RESULT ### " + result);

			// A network or IO exception in doInBackground arrives here as null and is reported
			// with the no-connection message, even if the connection itself was up.
			if (result != null) {
				RegisterUserResponse responseData = parseRegisterResponse(result);
				if (responseData != null) {
					handleRegisterResponse(responseData);
				}
			} else {
				AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
			}

			// The progress bar is hidden in every case, including after handleRegisterResponse has
			// asked the activity to finish.
			progressBar.setVisibility(View.GONE);

		}
	}
}
