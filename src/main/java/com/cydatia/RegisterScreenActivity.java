/*
 * Runs a sign-up form that collects a name, email, 10-digit mobile number, password, referral code
 * and an optional profile photo, then registers the user with a server. It fills the form ahead of
 * time from intent extras after a Facebook, Google or Twitter sign-in, or from the device's Google
 * account and contacts for the "email" type. attemptRegister checks the inputs in a fixed order
 * before RegisterTask posts everything as a multipart form through postMultipartRequest. The JSON
 * reply is parsed with Gson, and success opens the OTP verification screen. The city comes from a
 * background geocoding task that writes the shared city field; if it has not finished when the
 * request is built, the request sends "". A Twitter sign-in started here returns through
 * onNewIntent as an oauth callback.
 */
package com.cydatia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.ZalrevikApplication;
import com.zalrevik.R;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selsanex.RegisterUserResponse;
import com.network.ResponseHolder;
import com.squareup.picasso.Picasso;
import com.utilities.AppLogger;
import com.utilities.AppUtils;
import com.widgets.CircleTransform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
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

/**
 * Form fields, the progress bar, socialLoginType, socialId, socialPhotoUrl and photoPath are
 * inherited from the superclass; this class only assigns them or reads them.
 */
public class RegisterScreenActivity extends RegisterScreenBaseActivity implements View.OnClickListener {
    private Button signUpButton;
    private ImageView profileImage;
    private ImageButton backButton;

    private RelativeLayout facebookLayout;
    private RelativeLayout twitterLayout;
    private RelativeLayout googlePlusLayout;

    private ImageView clearMobileImage;
    private ImageView clearPasswordImage;
    private ImageView clearReferralImage;

    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout mobileLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout referralLayout;

    /**
     * Holds this activity as a Context for the anonymous listeners and inner tasks, where a bare
     * this would refer to the inner object.
     */
    private Activity mActivity;
    /**
     * Filled in place by loadAccountInfo. Slot 0 holds the account name, 1 the contact id, 2 the
     * contact email address, 3 the longest display name and 4 the phone number. Any slot whose
     * lookup finds nothing stays null.
     */
    private String[] accountInfo = new String[5];
    /**
     * Written only on the UI thread by the geocoding task's onPostExecute, and read when
     * RegisterTask builds the "city" parameter.
     */
    private String city = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initialsetup_registrationscreen_layout);
        // Initialized before any view work, because this screen later calls the Facebook
        // LoginManager in goToLogin and starts Facebook login from the social button.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mActivity = this;

        // initViews must run before handleIntent, since handleIntent writes into the fields and
        // clear icons that initViews looks up; reversing the order would leave them null.
        initViews();
        handleIntent(getIntent());

        // With TWITTER_LOGIN set, the Twitter flow starts at once and shows the spinner; the
        // browser callback later comes back through onNewIntent.
        if (getIntent().getBooleanExtra("TWITTER_LOGIN", false)) {
            progressBar.setVisibility(View.VISIBLE);
            loginWithTwitter();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ZalrevikApplication.getInstance().trackScreen("Registration Screen");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the spinner shown before a Twitter or Google sign-in leaves this screen, so it is
        // not still spinning when the user comes back.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.e("", "New Intent...");

        if (intent != null) {
            final Uri uri = intent.getData();

            // Only a data URI whose scheme is "oauth" counts as the Twitter callback. Its
            // oauth_verifier query parameter is the value passed on to finish the token exchange.
            if (uri != null && uri.getScheme().equals("oauth")) {
                Log.v("", "Twitter login successful!");

                String verifier = uri.getQueryParameter("oauth_verifier");

                if (verifier != null) {
                    // The verifier goes to the token task as a one-element array. If the parameter
                    // is absent, nothing further happens.
                    new NewRegisterScreenBaseActivity.TwitterAccessTokenTask().execute(new String[]{verifier});
                }
            }
        }
    }

    /**
     * Binds every view, applies the bold font to the five input layouts, routes all clicks to
     * onClick, starts the city lookup and attaches the watchers that show or hide each clear icon.
     */
    private void initViews() {
        // Initializing edit controls
        nameField = (EditText) findViewById(R.id.edt_name);
        emailField = (EditText) findViewById(R.id.edt_email);
        passwordField = (EditText) findViewById(R.id.edt_password);
        mobileField = (EditText) findViewById(R.id.edt_mobile);
        referralField = (EditText) findViewById(R.id.edt_referal_code);

        // Initializing buttons
        signUpButton = (Button) findViewById(R.id.btn_signup);
        backButton = (ImageButton) findViewById(R.id.imgbtn_back);

        profileImage = (ImageView) findViewById(R.id.img_profile);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        facebookLayout = (RelativeLayout) findViewById(R.id.rel_facebook);
        twitterLayout = (RelativeLayout) findViewById(R.id.rel_twitter);
        googlePlusLayout = (RelativeLayout) findViewById(R.id.rel_gplus);

        nameLayout = (TextInputLayout) findViewById(R.id.input_layout_name);
        emailLayout = (TextInputLayout) findViewById(R.id.input_layout_email);
        mobileLayout = (TextInputLayout) findViewById(R.id.input_layout_mobile);
        passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_password);
        referralLayout = (TextInputLayout) findViewById(R.id.input_layout_referal);


        clearNameImage = (ImageView) findViewById(R.id.img_clear_name);
        clearEmailImage = (ImageView) findViewById(R.id.img_clear_email);
        clearMobileImage = (ImageView) findViewById(R.id.img_clear_mobile);
        clearPasswordImage = (ImageView) findViewById(R.id.img_clear_password);
        clearReferralImage = (ImageView) findViewById(R.id.img_clear_referal_code);
        // All five layouts use the same asset font. Its path comes from a string resource and is
        // handed to setLayoutFont.
        setLayoutFont(nameLayout, getString(R.string.font_bold_new));
        setLayoutFont(emailLayout, getString(R.string.font_bold_new));
        setLayoutFont(mobileLayout, getString(R.string.font_bold_new));
        setLayoutFont(passwordLayout, getString(R.string.font_bold_new));
        setLayoutFont(referralLayout, getString(R.string.font_bold_new));

        signUpButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);
        twitterLayout.setOnClickListener(this);
        googlePlusLayout.setOnClickListener(this);

        clearNameImage.setOnClickListener(this);
        clearEmailImage.setOnClickListener(this);
        clearMobileImage.setOnClickListener(this);
        clearPasswordImage.setOnClickListener(this);
        clearReferralImage.setOnClickListener(this);

        // The referral field is the last input, so the keyboard's Done action submits the form
        // just like the sign-up button. Returning false leaves the event unconsumed, so the
        // keyboard's default Done handling still runs.
        referralField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptRegister();
                }
                return false;
            }
        });

        // Reverse-geocodes the saved LATITUDE and LONGITUDE preferences to get a city for the
        // registration request, off the UI thread since the lookup may go to the network. If the
        // preference is missing, the value cannot be parsed, or no address or locality is found,
        // city stays "".
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                Geocoder gcd = new Geocoder(mActivity, Locale.ENGLISH);
                List<Address> addresses = null;
                try {
                    if (AppUtils.getPreference(mActivity, "LATITUDE", "").length() > 0) {
                        addresses = gcd.getFromLocation(Double.valueOf(AppUtils.getPreference(mActivity, "LATITUDE", "")),
                                Double.valueOf(AppUtils.getPreference(mActivity, "LONGITUDE", "")), 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                if (addresses != null && addresses.size() > 0 && addresses.get(0).getLocality() != null) {
                    // Only the first address's locality is used. A null locality or an empty list
                    // leaves city at "".
                    city = addresses.get(0).getLocality();
                    System.out.println("CITY *** " + addresses.get(0).getLocality());
                }
            }
        }.execute();

        // Each field gets the same watcher. A non-empty text shows the field's clear icon, and
        // empty text makes it INVISIBLE rather than GONE, so the layout does not shift.
        // Programmatic setText in handleIntent also triggers these watchers.
        nameField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0) {
                    clearNameImage.setVisibility(View.VISIBLE);
                } else {
                    clearNameImage.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });



        emailField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0) {
                    clearEmailImage.setVisibility(View.VISIBLE);
                } else {
                    clearEmailImage.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
            }

        });

        mobileField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0) {
                    clearMobileImage.setVisibility(View.VISIBLE);
                } else {
                    clearMobileImage.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0) {
                    clearPasswordImage.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordImage.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        referralField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0) {
                    clearReferralImage.setVisibility(View.VISIBLE);
                } else {
                    clearReferralImage.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });

    }

    /**
     * SOCIAL_TYPE picks how the form is prefilled. When it is null, or a value other than fb,
     * email, google or twitter, the form is left empty. fb locks both name and email, google locks
     * only email, twitter locks nothing, and email fills from the device account.
     */
    private void handleIntent(Intent intent) {
        socialLoginType = intent.getStringExtra("SOCIAL_TYPE");

        if (socialLoginType != null) {
            if (socialLoginType.equalsIgnoreCase("fb")) {
                emailField.setEnabled(false);
                nameField.setText(intent.getStringExtra("USER_NAME"));
                emailField.setText(intent.getStringExtra("USER_EMAIL"));
                emailField.setEnabled(false);
                nameField.setEnabled(false);
                // The setText calls above made the watchers show these clear icons, so they are
                // hidden again, because the locked fields cannot be edited.
                clearEmailImage.setVisibility(View.INVISIBLE);
                clearNameImage.setVisibility(View.INVISIBLE);
                socialPhotoUrl = intent.getStringExtra("SOCIAL_USER_PHOTO_URL");
                socialId = intent.getStringExtra("USER_ID");

                // A non-empty photo URL is loaded asynchronously with the default user icon as
                // placeholder, resized to 120 by 120, center-cropped and made circular. A null or
                // empty URL shows the default icon directly.
                if (socialPhotoUrl != null && socialPhotoUrl.length() > 0) {
                    Picasso.with(mActivity)
                            .load(socialPhotoUrl)
                            .placeholder(R.mipmap.user)
                            .resize(120, 120)
                            .centerCrop()
                            .transform(new CircleTransform())
                            .into(profileImage);
                } else {
                    profileImage.setImageResource(R.mipmap.user);
                }
            } else if (socialLoginType.equalsIgnoreCase("email")) {
                // The returned array is the same accountInfo field, filled in place. Slots not
                // found stay null and are skipped below.
                loadAccountInfo();
                if (accountInfo != null && accountInfo.length > 0) {
                    try {
                        // The account name is used as the email only when it has no space. The
                        // display name is used as the name only when it has no "@", which filters
                        // out a display name that is itself an email address.
                        if (accountInfo[0] != null && !accountInfo[0].contains(" ")) {
                            emailField.setText(accountInfo[0]);
                        }
                        if (accountInfo[3] != null && !accountInfo[3].contains("@")) {
                            nameField.setText(accountInfo[3]);
                        }
                        if (accountInfo[4] != null && accountInfo[4].length() > 0) {
                            // A leading +91 is removed so the rest fits the 10-digit rule; for
                            // example +919876543210 becomes 9876543210. Numbers without that
                            // prefix are shown unchanged.
                            if (accountInfo[4].startsWith("+91")) {
                                mobileField.setText(accountInfo[4].replace("+91",""));
                            } else {
                                mobileField.setText(accountInfo[4]);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while filling the fields is shown to the user as a toast of
                        // the exception message, and the form is left partly filled.
                        AppUtils.showToast(mActivity, "" + e.getMessage());
                    }
                }
            } else if (socialLoginType.equalsIgnoreCase("google")) {
                nameField.setText(intent.getStringExtra("USER_NAME"));
                emailField.setText(intent.getStringExtra("USER_EMAIL"));
                emailField.setEnabled(false);
                clearEmailImage.setVisibility(View.INVISIBLE);
                socialPhotoUrl = intent.getStringExtra("SOCIAL_USER_PHOTO_URL");
                socialId = intent.getStringExtra("USER_ID");

                if (socialPhotoUrl != null && socialPhotoUrl.length() > 0) {
                    Picasso.with(mActivity)
                            .load(socialPhotoUrl)
                            .placeholder(R.mipmap.user)
                            .resize(120, 120)
                            .centerCrop()
                            .transform(new CircleTransform())
                            .into(profileImage);
                } else {
                    profileImage.setImageResource(R.mipmap.user);
                }
            }  else if (socialLoginType.equalsIgnoreCase("twitter")) {
                nameField.setText(intent.getStringExtra("USER_NAME"));
                emailField.setText(intent.getStringExtra("USER_EMAIL"));
                socialPhotoUrl = intent.getStringExtra("SOCIAL_USER_PHOTO_URL");
                socialId = intent.getStringExtra("USER_ID");

                if (socialPhotoUrl != null && socialPhotoUrl.length() > 0) {
                    Picasso.with(mActivity)
                            .load(socialPhotoUrl)
                            .placeholder(R.mipmap.user)
                            .resize(120, 120)
                            .centerCrop()
                            .transform(new CircleTransform())
                            .into(profileImage);
                } else {
                    profileImage.setImageResource(R.mipmap.user);
                }
            }
        }
    }

    /**
     * Uses the first Google-type account on the device. When there is none, accounts[0] throws
     * ArrayIndexOutOfBoundsException, which is caught, and the array comes back unchanged. Contact
     * rows whose email equals the account name supply the contact id, the address and the name.
     * The phone number comes from TelephonyManager, falling back to that contact's phone rows.
     */
    public String[] loadAccountInfo() {
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.google");
        try {
            if (accounts[0].name != null) {
                accountInfo[0] = accounts[0].name;
                ContentResolver cr = getContentResolver();
                final Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?", new String[]{accountInfo[0]}, null);
                // When several contact rows match, slots 1 and 2 end up holding the values of the
                // last row, while slot 3 keeps the longest name seen.
                while (emails.moveToNext()) {
                    accountInfo[1] = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                    accountInfo[2] = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    String name = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                    // A longer name replaces a shorter one; for example, a 3-character name is
                    // replaced by a 7-character one from a later row. A later shorter name is
                    // ignored.
                    if (accountInfo[3] == null || name.length() > accountInfo[3].length()) {
                        accountInfo[3] = name;
                    }
                    Log.v("Got contacts", "ID " + accountInfo[1] + " Email : " + accountInfo[2] + " Name : " + accountInfo[3]);
                }
                emails.close();

                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Only a null line number triggers the contacts fallback. An empty string is kept
                // as is and then skipped by handleIntent's length check.
                accountInfo[4] = tm.getLine1Number();

                if (accountInfo[4] == null && accountInfo[1] != null) {
                    final Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{accountInfo[1]}, null);
                    // If the contact has several phone rows, the last one read wins.
                    while (phones.moveToNext()) {
                        accountInfo[4] = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                        Log.v("Got contacts", "phone" +accountInfo[4]);
                    }
                    phones.close();
                }
            }

        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.d("OwnerInfo", "ArrayIndexOutOfBoundsException due to email account not available in your device");
        }


        return accountInfo;
    }

    /**
     * Each social button checks the network first and shows the no-connection toast instead when
     * offline. Twitter and Google also show the spinner, which onPause hides.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_signup:
                attemptRegister();
                break;

            case R.id.imgbtn_back:
                goToLogin();
                // Finishing after starting the login screen keeps this screen off the back stack.
                finish();
                break;

            case R.id.img_clear_email:
                emailField.setText("");
                clearEmailImage.setVisibility(View.INVISIBLE);
                break;

            case R.id.img_clear_mobile:
                mobileField.setText("");
                clearMobileImage.setVisibility(View.INVISIBLE);
                break;

            case R.id.img_clear_password:
                passwordField.setText("");
                clearPasswordImage.setVisibility(View.INVISIBLE);
                break;

            case R.id.rel_facebook:
                if (AppUtils.isNetworkAvailable(mActivity)) {
                    loginWithFacebook();
                } else {
                    AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
                }
                break;

            case R.id.rel_twitter:
                if (AppUtils.isNetworkAvailable(mActivity)) {
                    progressBar.setVisibility(View.VISIBLE);
                    loginWithTwitter();
                } else {
                    AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
                }
                break;

            case R.id.rel_gplus:
                if (AppUtils.isNetworkAvailable(mActivity)) {
                    progressBar.setVisibility(View.VISIBLE);
                    startGoogleSignIn();
                } else {
                    AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
                }
                break;

            case R.id.img_profile:
                showPhotoOptions(profileImage);
                break;

            case R.id.img_clear_name:
                nameField.setText("");
                clearNameImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.img_clear_referal_code:
                referralField.setText("");
                clearReferralImage.setVisibility(View.INVISIBLE);
                break;

        }
    }

    /**
     * Runs the checks in order: name non-empty, email valid, mobile exactly 10 characters starting
     * with 7, 8 or 9, password non-empty, then network. The first failure shows its toast and
     * stops. For example, "6123456789" fails the mobile check, and so does a 9-digit "812345678".
     */
    private void attemptRegister() {
        if (nameField.getText().toString().length() > 0) {
            if (AppUtils.isValidEmail(emailField.getText().toString())) {
                if (mobileField.getText().toString().length() == 10  && isValidMobile()) {
                    if (passwordField.getText().toString().length() > 0) {
                        if (AppUtils.isNetworkAvailable(mActivity)) {
                            new RegisterTask().execute(new Void[0]);
                        } else {
                            AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
                        }
                    } else {
                        AppUtils.showToast(mActivity, getString(R.string.enter_password_msg));
                    }
                } else {
                    AppUtils.showToast(mActivity, getString(R.string.enter_mobile_msg));
                }
            } else {
                AppUtils.showToast(mActivity, getString(R.string.enter_email_msg));
            }
        } else {
            AppUtils.showToast(mActivity, getString(R.string.enter_name_msg));
        }
    }

    /**
     * Only the first character is checked here. The 10-character length is checked separately in
     * attemptRegister.
     */
    private boolean isValidMobile() {
        return mobileField.getText().toString().startsWith("7") || mobileField.getText().toString().startsWith("8") || mobileField.getText().toString().startsWith("9");
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity first; the login screen is started afterwards.
        super.onBackPressed();
        goToLogin();
    }

    private void goToLogin() {
        // Signs out of Facebook before showing the login screen, then forwards IS_FROM_LANGUAGE
        // unchanged so the login screen sees the same flag this one received.
        LoginManager.getInstance().logOut();
        Intent i = new Intent(mActivity, LoginScreenActivity.class);
        i.putExtra("IS_FROM_LANGUAGE", getIntent().getBooleanExtra("IS_FROM_LANGUAGE",false));
        startActivity(i);
    }

    /**
     * Any status equal to "success", ignoring case, opens OTP verification with the server's user
     * id and the typed mobile number. Otherwise the server's message is toasted and the form stays
     * open.
     */
    private void handleRegisterResponse(RegisterUserResponse response) {
        if (response.status != null && response.status.equalsIgnoreCase("success")) {
            Intent i = new Intent(mActivity, VeryfyOTPActivity.class);
            i.putExtra("USER_ID", response.userId);
            i.putExtra("USER_PHONE", mobileField.getText().toString());
            if(getIntent().getBooleanExtra("IS_FROM_LANGUAGE",false)) {
                // When the flow began from the language screen, these flags start the OTP screen
                // in a fresh task with earlier screens cleared, so back cannot return to them.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(i);
            finish();
        } else {
            AppUtils.showToast(mActivity, response.message);
        }
    }

    /**
     * Returns null when Gson cannot parse the text, which makes onRegisterResult show the
     * no-connection toast.
     */
    private RegisterUserResponse parseRegisterResponse(String responseString) {
        RegisterUserResponse response = null;

        try {
            Gson gson = new GsonBuilder().create();
            response = gson.fromJson(responseString, RegisterUserResponse.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return response;
    }

    /**
     * A raw AsyncTask. onPreExecute shows the spinner on the UI thread, doInBackground builds and
     * sends the request on a worker thread, and onPostExecute hands the raw response string back
     * to the UI thread.
     */
    public class RegisterTask extends AsyncTask {
        /**
         * Created when the task is constructed, which happens on the UI thread in attemptRegister.
         */
        ProgressDialog progressDialog = new ProgressDialog(mActivity);
        JSONObject responseJson = new JSONObject();
        String message = "", pendingText = "";

        /**
         * Builds the form parameters in order: user inputs, social identity values (set only by
         * handleIntent's social branches), the photo path, a token, device details, language and
         * city. It returns the raw server body, or null when the request fails.
         */
        protected String registerUser(Void... params) {
            ResponseHolder responseHolder = new ResponseHolder();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("name", nameField.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("email", emailField.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("mobileNo", mobileField.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("password", passwordField.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("refferal_code", referralField.getText().toString()));

            nameValuePairs.add(new BasicNameValuePair("socialType", socialLoginType));
            nameValuePairs.add(new BasicNameValuePair("socialId", socialId));
            nameValuePairs.add(new BasicNameValuePair("socialImage", socialPhotoUrl));
            nameValuePairs.add(new BasicNameValuePair("profileImage", photoPath));

            // t is produced by AppUtils.generateToken from a list holding, in this order, this
            // fixed key, the mobile number, the social type and the email. k comes from
            // AppUtils.getRequestKey.
            String key = "registerUser512";
            ArrayList<String> arrayList = new ArrayList<String>();

            String t = "";
            arrayList.add(key);
            arrayList.add(mobileField.getText().toString());
            arrayList.add(socialLoginType);
            arrayList.add(emailField.getText().toString());
            t = AppUtils.generateToken(arrayList);

            nameValuePairs.add(new BasicNameValuePair("t", t));
            nameValuePairs.add(new BasicNameValuePair("k", AppUtils.getRequestKey()));

            // Falls back to a fixed default string when no REGISTRATION_ID preference is stored.
            nameValuePairs.add(new BasicNameValuePair("DeviceId", AppUtils.getPreference(mActivity, "REGISTRATION_ID", "fssdfsdfsd")));
            nameValuePairs.add(new BasicNameValuePair("DeviceType", "android"));
            nameValuePairs.add(new BasicNameValuePair("device_imei", AppUtils.getDeviceImei(mActivity)));
            nameValuePairs.add(new BasicNameValuePair("device_model", AppUtils.getDeviceModel()));
            nameValuePairs.add(new BasicNameValuePair("device_version", AppUtils.getDeviceVersion()));
            nameValuePairs.add(new BasicNameValuePair("lang_code", AppUtils.getLanguageCode(mActivity)));
            nameValuePairs.add(new BasicNameValuePair("city", city));

            Log.i("post photo", "picturePath??????????" + photoPath);
            String[] photoFileParams = new String[]{"profileImage"};
            String[] noFileParams = new String[]{""};
            String response = null;

            try {
                // With a photo path, the "profileImage" parameter is uploaded as a file read from
                // that path. Otherwise, the one-entry array {""} matches no parameter name, so
                // every value, including the empty profileImage, is sent as plain text.
                if (photoPath.length() > 0)
                    response = postMultipartRequest(com.utilities.AppConfig.url("https://rideservice.example/api/v4/registerUser/"), nameValuePairs, photoFileParams);
                else
                    response = postMultipartRequest(com.utilities.AppConfig.url("https://rideservice.example/api/v4/registerUser/"), nameValuePairs, noFileParams);

                Log.e("post photo", "get data" + response);

                // A null body is returned as is, and onRegisterResult turns it into the
                // no-connection toast.
                if (response == null) {
                    return response;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Network or I/O failures are caught here, so the task returns null instead of
                // crashing the worker thread.
                return response;
            }

            try {
                responseJson = new JSONObject(response);
                message = responseJson.getString("message");
                message.equalsIgnoreCase("ok");
            } catch (Exception e) {
            }
            return response;
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // The untyped AsyncTask passes an Object array; it is cast so registerUser can take
            // its Void parameters.
            return registerUser((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, where it is safe to touch views, toast and start activities.
            onRegisterResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);

        }

        protected void onRegisterResult(String result) {
            super.onPostExecute(result);
            // A null result means the request failed or threw an exception, and a body that is not
            // JSON (an error page) parses to null: both show the no-connection message.
            RegisterUserResponse response = result != null ? parseRegisterResponse(result) : null;
            if (response != null) {
                handleRegisterResponse(response);
            } else {
                AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
            }
            // The spinner is hidden after every outcome, including success, where finish() has
            // already been requested.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a multipart POST with the given parameters and returns the whole response body as one
     * string. Parameters whose names appear in fileParamNames are sent as file parts; all others
     * are sent as text. I/O and protocol errors propagate to the caller.
     */
    public String postMultipartRequest(String url,
                                       List<NameValuePair> nameValuePairs, String[] fileParamNames)
            throws ClientProtocolException, IOException {

        Log.v("", "Response:\n" + url);
        // replaceAll takes a regex, but a single space matches literally; for example, "a b"
        // becomes "a%20b". Other unsafe characters are left as they are.
        url = url.replaceAll(" ", "%20");
        Log.v("", "Url : " + url);

        HttpClient httpClient = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url);
        // Each request carries device type, device id, the stored API version and the stored user
        // id. The last two headers are "" when no preference is saved yet.
        httpPost.setHeader("X-Requested-DeviceType", "android");
        httpPost.setHeader("X-Requested-DeviceId", AppUtils.getDeviceId(RegisterScreenActivity.this));
        httpPost.setHeader("X-Requested-APIVersion", AppUtils.getPreference(RegisterScreenActivity.this, "HEADER_APPLICATION_VERSION", ""));
        httpPost.setHeader("X-Requested-User", AppUtils.getPreference(RegisterScreenActivity.this, "USER_ID", ""));
        httpPost.setHeader("X-Requested-With", "api.rideservice.example");

        // Browser-compatible mode writes part headers the way a web form upload would.
        MultipartEntity multipartEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);

        Log.v("", "Querying: " + url + " with following parameters");

        // Parameters whose names are listed in fileParamNames are uploaded as files
        for (int i = 0; i < nameValuePairs.size(); i++) {
            boolean shouldApndFile = false;

            if (fileParamNames != null && fileParamNames.length > 0) {
                // Name matching ignores case, and the first match ends the search.
                for (String fileParamName : fileParamNames) {
                    if ((nameValuePairs.get(i).getName())
                            .equalsIgnoreCase(fileParamName)) {
                        shouldApndFile = true;
                        break;
                    }

                }
            }

            if (shouldApndFile) {
                AppLogger.logDebug("Image SELECTED");
                multipartEntity.addPart(nameValuePairs.get(i).getName(),
                        new FileBody(new File(nameValuePairs.get(i).getValue())));
            } else {
                multipartEntity.addPart(nameValuePairs.get(i).getName(),
                        new StringBody(nameValuePairs.get(i).getValue()));
            }
        }


        httpPost.setEntity(multipartEntity);

        // Shutting the client down closes its connection, and with it the response stream, also
        // when the request or the reading fails.
        try {
            HttpResponse response = httpClient.execute(httpPost, httpContext);
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(is));
            String line;
            String responseString = "";

            // readLine strips line terminators, so a body spread over lines is joined without
            // them; for example, lines "{" and "}" become "{}". This is harmless for JSON.
            while ((line = bufferedReader.readLine()) != null) {
                responseString += line;
            }
            bufferedReader.close();
            return responseString;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

    }

    /**
     * Applies a font from the app assets to the layout's text field, then uses reflection to reach
     * the layout's private collapsing-text helper and its paint, so the floating hint uses the
     * same font. If those private fields do not exist in the library in use, the exception is
     * swallowed and only the text field's font changes.
     */
    private void setLayoutFont(TextInputLayout layout, String fontPath) {
        Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);
        layout.getEditText().setTypeface(typeface);

        //this code is for changing the hint font
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses, so a
            // subclass of TextInputLayout would fall into the ignored exception.
            Field f = layout.getClass().getDeclaredField("mCollapsingTextHelper");
            f.setAccessible(true);
            Object collapsingTextHelper = f.get(layout);
            f = collapsingTextHelper.getClass().getDeclaredField("mTextPaint");
            f.setAccessible(true);
            ((TextPaint) f.get(collapsingTextHelper)).setTypeface(typeface);
        } catch (Exception ignored) {
        }

    }

}
