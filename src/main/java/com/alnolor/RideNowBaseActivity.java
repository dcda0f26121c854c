/*
 * Drives a booking dialog for one car from a search result: it checks whether the user's account
 * is linked to the car's service, then leads them through login, sign-up, OTP entry or password
 * recovery, and finally sends the booking request. checkConnectedStatus is the entry point. Its
 * reply decides whether to ask for a drop-off address, open a web page for linking, or open the
 * dialog at the login or confirm step. showLoginDialog builds the dialog and binds the view
 * fields; each later step swaps which panel is visible and relabels the one action button. Each
 * network call goes through a Retrofit callback with a checksum built from a fixed label plus
 * request values. Results of the address picker and web view come back through onActivityResult,
 * which uses the stored car and status to resume.
 */
package com.alnolor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalrevik.R;
import com.selsanex.AppSignUpParametersResponse;
import com.selsanex.AppSignUpParametersResponse.AppSignupParameters;
import com.selsanex.BookingResponseClass;
import com.selsanex.ConnectedStatusResponse;
import com.selsanex.LoginDetailsResponse;
import com.selsanex.RegisterUserResponse;
import com.selsanex.SearchCarsResponse.SearchCarsList;
import com.selsanex.SignupParametersModel;
import com.selsanex.SignupResponse;
import com.network.WebserviceBuilder;
import com.network.ZalrevikServiceClient;
import com.squareup.picasso.Picasso;
import com.utilities.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity that holds the booking flow state. One dialog's views are bound into fields at a time,
 * and the car, link status and drop-off address are kept across the activities it launches. The
 * visible panel among editContainer, registerLayout, confirmLayout, otpLayout and
 * forgotPasswordLayout is the only record of the current step. Both dialog buttons read that
 * visibility to decide what to do.
 */
public class RideNowBaseActivity extends Activity {

    /**
     * These public layouts are never assigned in this class, so they must be non-null before
     * showLoginDialog, checkConnectedStatus or onActivityResult run. loadingLayout covers the
     * screen during the status check. dialogBackdrop is shown while the dialog is up. dialogFrame
     * is hidden whenever the dialog is dismissed or an activity result arrives.
     */
    public RelativeLayout loadingLayout, dialogBackdrop, dialogFrame, overlayLayout;

    /**
     * Parent of the sign-up rows that buildSignupFields inflates. It is emptied on each rebuild
     * and made visible only when the registration panel opens.
     */
    private LinearLayout editTextContainer;

    /**
     * step  => eg like login, otp , confirmation ect
     * progressBar => for show  progress dialog
     */
    private RelativeLayout editContainer, couponLayout, registerLayout, confirmLayout, otpLayout, forgotPasswordLayout, passwordLayout;
    /**
     * Each pair such as approxTimeText and approxTimeText2 receives identical text in
     * showLoginDialog. Any change to one value should be applied to both views.
     */
    private TextView approxTimeText, approxTimeText2, approxPriceValue, approxPriceText2, createAccountText, resendOtpText, changeNumberText, forgotPasswordText;
    private TextView approxTimeValueText, approxTimeValueText2;
    /**
     * mobileEdit is validated as a ten-digit mobile number even though its view id says email.
     * couponEdit's trimmed text is sent with the booking. forgotMobileEdit is the number sent for
     * password recovery.
     */
    private EditText mobileEdit, passwordEdit, otpEdit, couponEdit, forgotMobileEdit;
    /**
     * Each clear icon is visible only while its matching field has text, and tapping it empties
     * that field.
     */
    private ImageView separatorImage, clearMobileIcon, clearPasswordIcon, clearOtpIcon, clearCouponIcon, clearForgotMobileIcon;
    private ImageView providerLogo1, providerLogo2, providerLogo3, providerLogo4;
    private Button loginButton;
    /**
     * progressBar is rebound to the newest dialog's bar on every showLoginDialog call.
     * connectProgressBar is public and must be assigned elsewhere before checkConnectedStatus
     * runs.
     */
    public ProgressBar progressBar, connectProgressBar;

    /**
     * Sign-up inputs in the order the server listed them. The list is cleared before each
     * parameter fetch. validateSignupFields, submitSignup and captureMobileFromFields all walk it.
     */
    private ArrayList<EditText> signupFields = new ArrayList<EditText>();

    /**
     * Last status reply that had a non-empty list. onActivityResult reads list.get(0) from it, so
     * it must be set before any picker or web view result arrives.
     */
    private ConnectedStatusResponse connectedStatus;

    /**
     * Copy of the flow argument from the last successful status check. After an address is picked,
     * it decides whether a not-linked account goes to the web view or straight to the login step.
     */
    private boolean isReturningFlow;

    /**
     * Car chosen in the last status check with a provider entry. It is reopened in the dialog when
     * an address picker or web view result returns.
     */
    public SearchCarsList selectedCar;

    /**
     * serviceIdText and carService are overwritten on every showLoginDialog call. loggedPhone is
     * the number sent for OTP checks and bookings. It is filled from the login field, from the
     * sign-up mobile field, or from the USER_PHONE preference when it is still empty.
     */
    public String serviceIdText, carService, loggedPhone = "";

    /**
     * Both values come from the RIDE_TYPE switch in showLoginDialog and are sent with the booking.
     * They stay empty if the extra is neither 0 nor 1.
     */
    private String rideTypeCode = "", rideTimeValue = "";

    public boolean pickupEnabled = true;

    /**
     * Empty until the address picker returns an address that differs from the pickup address. A
     * non-empty dropOffAddress is the test for whether a drop-off is chosen, both in
     * handleConnectedStatus and in onBackPressed. Empty strings are sent in the booking when none
     * is chosen.
     */
    public String dropOffAddress = "", dropOffLatitude = "", dropOffLongitude = "";

    /**
     * A new Dialog is created on each call, and every view field is rebound to it. Callbacks from
     * earlier requests therefore act on the newest dialog's views. The method does nothing if the
     * activity is finishing. It always leaves the login container visible, so callers that want
     * another step call showBookingStep right after it.
     */
    public void showLoginDialog(final SearchCarsList car) {
        if (!isFinishing()) {
            // Kept as fields because the forgot-password, login, OTP and sign-up requests read
            // them later, after this method has returned.
            serviceIdText = String.valueOf(car.serviceId);
            carService = car.carService;

            final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
            dialog.setContentView(R.layout.dialog_layout);

            editContainer = (RelativeLayout) dialog.findViewById(R.id.rel_edt_container);
            registerLayout = (RelativeLayout) dialog.findViewById(R.id.rel_register);
            confirmLayout = (RelativeLayout) dialog.findViewById(R.id.rel_confirm_layout);
            otpLayout = (RelativeLayout) dialog.findViewById(R.id.rel_confirm_otp);
            couponLayout = (RelativeLayout) dialog.findViewById(R.id.rel_login2);
            forgotPasswordLayout = (RelativeLayout) dialog.findViewById(R.id.rel_forgot_layout);
            passwordLayout = (RelativeLayout) dialog.findViewById(R.id.rel_password);
            approxTimeText = (TextView) dialog.findViewById(R.id.tv_approx_time);
            approxTimeText2 = (TextView) dialog.findViewById(R.id.tv_approx_time2);
            approxPriceValue = (TextView) dialog.findViewById(R.id.tv_approx_price_value);
            approxPriceText2 = (TextView) dialog.findViewById(R.id.tv_approx_price_value2);
            TextView approxPrice = (TextView) dialog.findViewById(R.id.tv_approx_price);
            TextView approxPrice2 = (TextView) dialog.findViewById(R.id.tv_approx_price2);
            approxTimeValueText = (TextView) dialog.findViewById(R.id.tv_approx_time_value);
            approxTimeValueText2 = (TextView) dialog.findViewById(R.id.tv_approx_time_value2);
            createAccountText = (TextView) dialog.findViewById(R.id.tv_create_account);
            resendOtpText = (TextView) dialog.findViewById(R.id.tv_resend_otp);
            changeNumberText = (TextView) dialog.findViewById(R.id.tv_change_mobile_number);
            forgotPasswordText = (TextView) dialog.findViewById(R.id.tv_forgot_password);
            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            loginButton = (Button) dialog.findViewById(R.id.btn_login);
            editTextContainer = (LinearLayout) dialog.findViewById(R.id.ll_edittext_container);
            providerLogo1 = (ImageView) dialog.findViewById(R.id.img_provider_logo);
            providerLogo2 = (ImageView) dialog.findViewById(R.id.img_provider_logo2);
            providerLogo3 = (ImageView) dialog.findViewById(R.id.img_provider_logo3);
            providerLogo4 = (ImageView) dialog.findViewById(R.id.img_provider_logo4);
            separatorImage = (ImageView) dialog.findViewById(R.id.img_selepator2);
            mobileEdit = (EditText) dialog.findViewById(R.id.edt_email);
            passwordEdit = (EditText) dialog.findViewById(R.id.edt_password);
            otpEdit = (EditText) dialog.findViewById(R.id.edt_otp_code);
            couponEdit = (EditText) dialog.findViewById(R.id.edt_coupon_code);
            forgotMobileEdit = (EditText) dialog.findViewById(R.id.edt_coupon_code2);
            clearMobileIcon = (ImageView) dialog.findViewById(R.id.img_clear_mobile_login);
            clearPasswordIcon = (ImageView) dialog.findViewById(R.id.img_clear_password_login);
            clearOtpIcon = (ImageView) dialog.findViewById(R.id.img_clear_otp);
            clearCouponIcon = (ImageView) dialog.findViewById(R.id.img_clear_coupon);
            clearForgotMobileIcon = (ImageView) dialog.findViewById(R.id.img_clear_mobile_forgte_pw);
            progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar2);

            // Service id 6 logs in without a password. The password row is hidden, and the mobile
            // field's Done key submits the login instead.
            if (car.serviceId == 6) {
                passwordLayout.setVisibility(View.GONE);
                separatorImage.setVisibility(View.INVISIBLE);

                mobileEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mobileEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                                validateAndLogin();
                            } else {
                                AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                            }
                        }
                        // Returning false leaves the event unconsumed, so the editor's own Done
                        // behaviour still runs after the login attempt.
                        return false;
                    }
                });
            }

            passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                            validateAndLogin();
                        } else {
                            AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                        }
                    }
                    return false;
                }
            });

            // Done in the coupon field books at once, as the confirm branch of the main button
            // does. The button is disabled until the booking callback re-enables it, which blocks
            // a second submit.
            couponEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // When the dialog opened straight at confirm without a login, loggedPhone
                        // is still empty, so the stored USER_PHONE is used as the booking phone.
                        if (loggedPhone.equalsIgnoreCase(""))
                            loggedPhone = AppUtils.getPreference(RideNowBaseActivity.this, "USER_PHONE", "");

                        if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                            loginButton.setEnabled(false);
                            bookCar(car);

                        } else {
                            AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                        }
                    }
                    return false;
                }
            });

            // Starting state before showBookingStep or a later response switches panels: only the
            // login inputs show.
            editContainer.setVisibility(View.VISIBLE);
            editTextContainer.setVisibility(View.INVISIBLE);
            registerLayout.setVisibility(View.INVISIBLE);

            // A reported "-1 mins" is shown as "1 mins". An immediate ride (RIDE_TYPE "0") shows
            // the car's own time, and a scheduled ride shows "-". The RIDE_TYPE extra is required
            // here and in the switch below, since both call methods on it.
            if (car.strTime != null && car.strTime.equalsIgnoreCase("-1 mins")) {
                approxTimeText.setText("1 mins");
                approxTimeText2.setText("1 mins");
            } else if (getIntent().getStringExtra("RIDE_TYPE").equalsIgnoreCase("0")) {
                approxTimeText.setText(car.strTime);
                approxTimeText2.setText(car.strTime);
            } else {
                approxTimeText.setText("-");
                approxTimeText2.setText("-");
            }

            // With a fare range, services 1 and 7 print the numeric bounds through the "##"
            // pattern, which writes whole numbers without grouping or decimals: bounds of 120 and
            // 150 give the rs string followed by " 120-150". Other services join the two fare
            // strings. Without a range, the label becomes the base fare and a single value is
            // shown.
            if (car.strApproxFareRange != null) {
                if (car.serviceId == 1 || car.serviceId == 7) {
                    DecimalFormat df = new DecimalFormat("##");
                    approxPriceValue.setText(getString(R.string.rs) + " " + df.format(car.amount_min) + "-" + df.format(car.amount_max));
                    approxPriceText2.setText(getString(R.string.rs) + " " + df.format(car.amount_min) + "-" + df.format(car.amount_max));
                } else {
                    approxPriceValue.setText(getString(R.string.rs) + " " + car.strApproxFare + "-" + car.strApproxFareRange);
                    approxPriceText2.setText(getString(R.string.rs) + " " + car.strApproxFare + "-" + car.strApproxFareRange);
                }
            } else {
                approxPrice.setText(getString(R.string.base_fare));
                approxPrice2.setText(getString(R.string.base_fare));
                approxPriceValue.setText(getString(R.string.rs) + " " + car.strApproxFare);
                approxPriceText2.setText(getString(R.string.rs) + " " + car.strApproxFare);
            }

            if (car.categoryName != null) {
                approxTimeValueText.setText(car.categoryName);
                approxTimeValueText2.setText(car.categoryName);
            } else {
                approxTimeValueText.setText("-");
                approxTimeValueText2.setText("-");
            }

            // OTP submission from the keyboard needs a non-empty code; an empty field gives a
            // prompt and no request.
            otpEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (otpEdit.getText().toString().length() > 0) {
                            if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                                verifyOtp();
                            } else {
                                AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                            }
                        } else {
                            AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.enter_otp));
                        }
                    }
                    return false;
                }
            });

            // Once the dialog is on screen, the status-check overlay is removed and the backdrop
            // shown. This is where loadingLayout is hidden on the paths that open the dialog.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    dialogBackdrop.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                }
            });

            // Dialog keeps a single dismiss listener, so the listener set further down replaces
            // this one.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogBackdrop.setVisibility(View.GONE);
                }
            });

            // Steps back from the current panel. The first visible panel in the order register,
            // login, confirm, OTP, forgot password decides the action. Register and forgot
            // password slide back to the login panel and restore the login label. The other three
            // close the dialog and hide dialogFrame.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (registerLayout.getVisibility() == View.VISIBLE) {
                        Animation animation = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_out_down);
                        registerLayout.startAnimation(animation);
                        registerLayout.setVisibility(View.GONE);
                        editContainer.setVisibility(View.VISIBLE);
                        loginButton.setText(getString(R.string.login_btn_text));
                    } else if (editContainer.getVisibility() == View.VISIBLE) {
                        dialog.dismiss();
                        dialogFrame.setVisibility(View.GONE);
                    } else if (confirmLayout.getVisibility() == View.VISIBLE) {
                        dialog.dismiss();
                        dialogFrame.setVisibility(View.GONE);
                    } else if (otpLayout.getVisibility() == View.VISIBLE) {
                        dialog.dismiss();
                        dialogFrame.setVisibility(View.GONE);
                    } else if (forgotPasswordLayout.getVisibility() == View.VISIBLE) {
                        Animation animation = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_out_down);
                        forgotPasswordLayout.startAnimation(animation);
                        forgotPasswordLayout.setVisibility(View.GONE);
                        editContainer.setVisibility(View.VISIBLE);
                        loginButton.setText(getString(R.string.login_btn_text));
                    }
                }
            });

            // The one action button follows the visible panel: sign-up validation, login, booking,
            // OTP check or password recovery. Every step change relabels it to match. Each branch
            // checks the network first and shows a toast when offline.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (registerLayout.getVisibility() == View.VISIBLE) {
                        if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                            validateSignupFields();
                        } else {
                            AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                        }
                    } else if (editContainer.getVisibility() == View.VISIBLE) {
                        if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                            validateAndLogin();
                        } else {
                            AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                        }
                    } else if (confirmLayout.getVisibility() == View.VISIBLE) {
                        if (loggedPhone.equalsIgnoreCase(""))
                            loggedPhone = AppUtils.getPreference(RideNowBaseActivity.this, "USER_PHONE", "");

                        if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                            loginButton.setEnabled(false);
                            bookCar(car);
                        } else {
                            AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                        }
                    } else if (otpLayout.getVisibility() == View.VISIBLE) {
                        if (otpEdit.getText().toString().length() > 0) {
                            if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                                verifyOtp();
                            } else {
                                AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                            }
                        } else {
                            AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.enter_otp));
                        }
                    } else if (forgotPasswordLayout.getVisibility() == View.VISIBLE) {
                        // Recovery accepts any trimmed length of 10 or more that starts with 7, 8
                        // or 9. "98765432101" passes here, while login needs exactly ten
                        // characters.
                        if (forgotMobileEdit.getText().toString().trim().length() < 10 || !isValidMobileField(forgotMobileEdit)) {
                            AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.enter_mobile_msg));
                        } else {
                            if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                                sendForgotPassword();
                            } else {
                                AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                            }
                        }
                    }
                }
            });

            // Clearing the list before the fetch keeps rows from an earlier parameter load out of
            // validation and submission. buildSignupFields removes the old row views.
            createAccountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                        signupFields.clear();
                        loadSignupParameters(String.valueOf(car.serviceId));
                    } else {
                        AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                    }
                }
            });

            // Even the switch to the recovery panel is gated on connectivity. The button label
            // changes to send, so the button's forgot-password branch runs next.
            forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                        Animation animation = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_out_down);
                        editContainer.startAnimation(animation);
                        editContainer.setVisibility(View.GONE);
                        forgotPasswordLayout.setVisibility(View.VISIBLE);
                        loginButton.setText(getString(R.string.btn_send));
                        Animation animation2 = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_up_dialog);
                        forgotPasswordLayout.startAnimation(animation2);
                    } else {
                        AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                    }
                }
            });

            // Underlining is applied through an HTML u tag parsed by Html.fromHtml.
            changeNumberText.setText(Html.fromHtml("<u>" + getString(R.string.change_number) + "</u>"));
            resendOtpText.setText(Html.fromHtml("<u>" + getString(R.string.resend_otp) + "</u>"));

            // Returns from the OTP panel to the login panel so a different number can be entered;
            // the OTP field is not cleared.
            changeNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                        Animation animation = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_out_down);
                        otpLayout.startAnimation(animation);
                        otpLayout.setVisibility(View.GONE);
                        editContainer.setVisibility(View.VISIBLE);
                        loginButton.setText(getString(R.string.login_btn_text));
                        Animation animation2 = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_up_dialog);
                        editContainer.startAnimation(animation2);
                    } else {
                        AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                    }
                }
            });

            resendOtpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                        resendOtp();
                    } else {
                        AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                    }
                }
            });

            // RIDE_TYPE must parse as an integer. Type 0 books now and stamps the current
            // date-time from AppUtils. Type 1 uses the RIDE_TIME extra. Any other value leaves the
            // earlier values in place, which are empty strings on first use.
            switch (Integer.valueOf(getIntent().getStringExtra("RIDE_TYPE"))) {
                case 0:
                    rideTimeValue = AppUtils.getCurrentDateTime();
                    rideTypeCode = "0";
                    break;

                case 1:
                    rideTimeValue = getIntent().getStringExtra("RIDE_TIME");
                    rideTypeCode = "1";
                    break;
            }

            // The same provider logo loads into all four panel headers, with the placeholder image
            // shown until Picasso finishes or if loading fails.
            Picasso.with(this).load(car.logo_enable).placeholder(R.mipmap.hachback).into(providerLogo1);
            Picasso.with(this).load(car.logo_enable).placeholder(R.mipmap.hachback).into(providerLogo2);
            Picasso.with(this).load(car.logo_enable).placeholder(R.mipmap.hachback).into(providerLogo3);
            Picasso.with(this).load(car.logo_enable).placeholder(R.mipmap.hachback).into(providerLogo4);

            // The link reads as the create-account string, then the car service name and a
            // question mark, all underlined.
            createAccountText.setText(Html.fromHtml("<u>" + getString(R.string.create_account) + " " + carService + "?" + "</u>"));

            // This replacement listener hides both the frame and the backdrop on any dismissal,
            // including the cancel branches and a back-key close.
            dialog.setOnDismissListener(new Dialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dialogFrame.setVisibility(View.GONE);
                    dialogBackdrop.setVisibility(View.GONE);
                }
            });

            // Only onTextChanged does any work. A programmatic setText("") fires it too, so
            // clearing a field hides its icon through this path as well.
            mobileEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0)
                        clearMobileIcon.setVisibility(View.VISIBLE);
                    else
                        clearMobileIcon.setVisibility(View.INVISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            passwordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0)
                        clearPasswordIcon.setVisibility(View.VISIBLE);
                    else
                        clearPasswordIcon.setVisibility(View.INVISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            otpEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0)
                        clearOtpIcon.setVisibility(View.VISIBLE);
                    else
                        clearOtpIcon.setVisibility(View.INVISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            couponEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0)
                        clearCouponIcon.setVisibility(View.VISIBLE);
                    else
                        clearCouponIcon.setVisibility(View.INVISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            forgotMobileEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0)
                        clearForgotMobileIcon.setVisibility(View.VISIBLE);
                    else
                        clearForgotMobileIcon.setVisibility(View.INVISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The explicit hide repeats what the watcher does when the text empties, so the icon
            // is hidden even if the watcher is changed.
            clearMobileIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mobileEdit.setText("");
                    clearMobileIcon.setVisibility(View.INVISIBLE);
                }
            });

            clearPasswordIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordEdit.setText("");
                    clearPasswordIcon.setVisibility(View.INVISIBLE);
                }
            });

            clearOtpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    otpEdit.setText("");
                    clearOtpIcon.setVisibility(View.INVISIBLE);
                }
            });

            clearCouponIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    couponEdit.setText("");
                    clearCouponIcon.setVisibility(View.INVISIBLE);
                }
            });

            clearForgotMobileIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forgotMobileEdit.setText("");
                    clearForgotMobileIcon.setVisibility(View.INVISIBLE);
                }
            });
            // Showing the dialog fires the onShow listener, which swaps the loading overlay for
            // the backdrop.
            dialog.show();
        }
    }

    /**
     * The checksum list holds a fixed label, the entered number and the service id. The same
     * number and id go into the request together with device details. The progress bar is hidden
     * on both success and failure. A null body or a transport failure shows no message.
     */
    private void sendForgotPassword() {
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<String> csvList = new ArrayList<>();
        csvList.add("appForgotPassword501");
        csvList.add(forgotMobileEdit.getText().toString());
        csvList.add(serviceIdText);

        WebserviceBuilder.CabsWala client = ZalrevikServiceClient.getInstance().getService(this, WebserviceBuilder.CabsWala.class);
        client.forgotPasswordResponse(serviceIdText, forgotMobileEdit.getText().toString(), "android", AppUtils.getDeviceToken(this), AppUtils.getDeviceId(this), AppUtils.generateChecksum(csvList), AppUtils.getRequestToken(), new Callback<RegisterUserResponse>() {
            @Override
            public void success(RegisterUserResponse forgotPasswordResponse, Response response) {
                handleResponse(forgotPasswordResponse, response);
            }

            // Plain helper inside the anonymous callback; success delegates to it so that
            // null-body handling sits in one place.
            public void handleResponse(RegisterUserResponse forgotPasswordResponse, Response response) {
                if (forgotPasswordResponse != null) {
                    showForgotPasswordResult(forgotPasswordResponse);
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Both outcomes show the server's message, so the reply's wording is the only feedback the
     * user gets.
     */
    private void showForgotPasswordResult(RegisterUserResponse forgotPasswordResponse) {
        if (forgotPasswordResponse.status.equalsIgnoreCase("success")) {
            AppUtils.showToast(this, forgotPasswordResponse.message);
        } else {
            AppUtils.showToast(this, forgotPasswordResponse.message);
        }
    }

    /**
     * Uses the stored USER_ID, or an empty string if none is saved, both in the checksum and in
     * the request. The spinner hides before any toast, and a failure is silent.
     */
    private void resendOtp() {
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<String> csvList = new ArrayList<>();
        csvList.add("resendOTP513");
        csvList.add(AppUtils.getPreference(this, "USER_ID", ""));

        WebserviceBuilder.CabsWala client = ZalrevikServiceClient.getInstance().getService(this, WebserviceBuilder.CabsWala.class);
        client.resendOtpResponse(AppUtils.getPreference(this, "USER_ID", ""), AppUtils.generateChecksum(csvList), AppUtils.getRequestToken(), new Callback<RegisterUserResponse>() {
            @Override
            public void success(RegisterUserResponse resendOtpResponse, Response response) {
                handleResponse(resendOtpResponse, response);
            }

            public void handleResponse(RegisterUserResponse resendOtpResponse, Response response) {
                progressBar.setVisibility(View.GONE);
                if (resendOtpResponse != null) {
                    showResendOtpResult(resendOtpResponse);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void showResendOtpResult(RegisterUserResponse resendOtpResponse) {
        if (resendOtpResponse.status.equalsIgnoreCase("success")) {
            AppUtils.showToast(this, resendOtpResponse.message);
        } else {
            AppUtils.showToast(this, resendOtpResponse.message);
        }
    }

    // Login button Function
    private void validateAndLogin() {
        // The trimmed text must be exactly ten characters, and the untrimmed text must start with
        // 7, 8 or 9. "9876543210" passes, while " 9876543210" fails the prefix test. When offline,
        // nothing happens, because both callers already show the offline toast. On success, the
        // button stays disabled until the login callback re-enables it.
        if (mobileEdit.getText().toString().trim().length() != 10 || !isValidMobile()) {
            AppUtils.showToast(this, getString(R.string.enter_mobile_msg));
        } else {
            if (AppUtils.isNetworkAvailable(this)) {
                loggedPhone = mobileEdit.getText().toString();
                loginButton.setEnabled(false);
                requestLogin();
            }
        }
    }

    /**
     * Checks only the first character. Length rules live in each caller.
     */
    private boolean isValidMobile() {
        return (mobileEdit.getText().toString().startsWith("7") || mobileEdit.getText().toString().startsWith("8") || mobileEdit.getText().toString().startsWith("9"));
    }

    /**
     * Same prefix rule for any field, used by password recovery and by sign-up fields whose hint
     * is "Mobile".
     */
    private boolean isValidMobileField(EditText editText) {
        return (editText.getText().toString().startsWith("7") || editText.getText().toString().startsWith("8") || editText.getText().toString().startsWith("9"));
    }

    /**
     * Sends the stored user id (default "-1"), the mobile and password inputs, the car service
     * name, the service id, device details and several fixed values. The checksum list orders its
     * values as label, mobile, service id, user id, which differs from the request's argument
     * order. Both callbacks re-enable the button and hide the spinner.
     */
    private void requestLogin() {
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<String> csvList = new ArrayList<>();
        csvList.add("loginUser502");
        csvList.add(mobileEdit.getText().toString());
        csvList.add(serviceIdText);
        csvList.add(AppUtils.getPreference(this, "USER_ID", "-1"));
        WebserviceBuilder.CabsWala client = ZalrevikServiceClient.getInstance().getService(this, WebserviceBuilder.CabsWala.class);
        client.getLoginUserResponse(AppUtils.getPreference(this, "USER_ID", "-1"), mobileEdit.getText().toString(), passwordEdit.getText().toString(), carService, serviceIdText, AppUtils.getDeviceId(this),
                "android", "0", "3.4.2.2", "xxhdpi", "sfsdfsdffdfadsfdsfcxzcxz", AppUtils.getDeviceToken(this), AppUtils.generateChecksum(csvList), AppUtils.getRequestToken(), new Callback<LoginDetailsResponse>() {
                    @Override
                    public void success(LoginDetailsResponse loginDetailsResponse, Response response) {
                        handleResponse(loginDetailsResponse, response);
                    }

                    public void handleResponse(LoginDetailsResponse loginDetailsResponse, Response response) {
                        progressBar.setVisibility(View.GONE);
                        loginButton.setEnabled(true);
                        if (loginDetailsResponse != null) {
                            handleLoginResponse(loginDetailsResponse);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progressBar.setVisibility(View.GONE);
                        loginButton.setEnabled(true);
                        // Transport failures surface the RetrofitError message directly as a
                        // toast.
                        AppUtils.showToast(RideNowBaseActivity.this, error.getMessage());
                    }
                });
    }

    /**
     * A failed status shows the server message. On success, an OTP demand opens the OTP panel, and
     * otherwise the confirm panel opens and any auth token is stored. The button was already
     * re-enabled in the callback, so every branch leaves it usable.
     */
    private void handleLoginResponse(LoginDetailsResponse loginDetailsResponse) {
        if (loginDetailsResponse.status.equalsIgnoreCase("success")) {
            if (loginDetailsResponse.otpRequired != null && loginDetailsResponse.otpRequired.equalsIgnoreCase("Y")) {
                // The OTP panel opens only for service 6. For any other service that demands an
                // OTP, the login panel stays as it is and no message appears.
                if (Integer.valueOf(serviceIdText) == 6) {
                    AppUtils.showToast(this, getString(R.string.otp_sent));
                    otpLayout.setVisibility(View.VISIBLE);
                    loginButton.setText(getString(R.string.btn_confirm_ride));
                    Animation animation2 = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_up_dialog);
                    otpLayout.startAnimation(animation2);
                    editContainer.setVisibility(View.GONE);
                }
            } else {
                confirmLayout.setVisibility(View.VISIBLE);
                Animation animation2 = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_up_dialog);
                confirmLayout.startAnimation(animation2);
                editContainer.setVisibility(View.GONE);
                loginButton.setText(getString(R.string.btn_confirm));

                // A success without OTP must carry a non-null list. A non-empty token is stored
                // under the key bookCar reads back for the booking request; an empty one leaves
                // any earlier token in place.
                if (loginDetailsResponse.list.auth_token != null && !loginDetailsResponse.list.auth_token.equalsIgnoreCase("")) {
                    AppUtils.savePreference(this, "MERU_AUTH_TOKEN", loginDetailsResponse.list.auth_token);
                }
            }
        } else {
            AppUtils.showToast(this, loginDetailsResponse.message);
        }
    }


    // Register Account Function
    private void loadSignupParameters(String serviceId) {
        // Uses the GetApis interface rather than the one used by the other calls. The checksum
        // covers the label and the service id. Failures are silent apart from hiding the spinner.
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<String> csvList = new ArrayList<>();
        csvList.add("appSignupParameters510");
        csvList.add(serviceId);
        WebserviceBuilder.GetApis client = ZalrevikServiceClient.getInstance().getService(this, WebserviceBuilder.GetApis.class);
        client.getappSignupParametersResponse(serviceId, AppUtils.generateChecksum(csvList), AppUtils.getRequestToken(), new Callback<AppSignUpParametersResponse>() {
            @Override
            public void success(AppSignUpParametersResponse signupParametersResponse, Response response) {
                handleResponse(signupParametersResponse, response);
            }

            public void handleResponse(AppSignUpParametersResponse signupParametersResponse, Response response) {
                progressBar.setVisibility(View.GONE);
                if (signupParametersResponse != null) {
                    showSignupFields(signupParametersResponse);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The register panel opens only for a success with at least one parameter. Otherwise the login
     * panel stays and no message is shown. The login container is made INVISIBLE rather than GONE
     * here, so the cancel handler finds the register panel first.
     */
    private void showSignupFields(AppSignUpParametersResponse signupParametersResponse) {
        if (signupParametersResponse.status.equalsIgnoreCase("success")) {
            if (signupParametersResponse.list != null && signupParametersResponse.list.size() > 0) {
                editContainer.setVisibility(View.INVISIBLE);
                editTextContainer.setVisibility(View.VISIBLE);
                registerLayout.setVisibility(View.VISIBLE);
                Animation animation2 = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_up_dialog);
                registerLayout.startAnimation(animation2);
                loginButton.setText(getString(R.string.btn_signup));
                buildSignupFields(signupParametersResponse.list);
            }
        }
    }

    /**
     * Public entry point for a car tap. The overlay and its spinner appear right away. A transport
     * failure hides both. On a reply, only the spinner is hidden here, and handleConnectedStatus
     * decides when the overlay goes away. flow is passed through to select the not-linked route.
     */
    public void checkConnectedStatus(final SearchCarsList car, final boolean flow) {
        loadingLayout.setVisibility(View.VISIBLE);
        connectProgressBar.setVisibility(View.VISIBLE);

        ArrayList<String> csvList = new ArrayList<>();
        csvList.add("getConnectStatus518");
        csvList.add(AppUtils.getPreference(this, "USER_ID", "-1"));
        csvList.add(String.valueOf(car.serviceId));

        WebserviceBuilder.GetApis client = ZalrevikServiceClient.getInstance().getService(this, WebserviceBuilder.GetApis.class);
        client.getConnectedStatusResponse(AppUtils.getPreference(this, "USER_ID", "-1"), String.valueOf(car.serviceId), AppUtils.generateChecksum(csvList), AppUtils.getRequestToken(), new Callback<ConnectedStatusResponse>() {
            @Override
            public void success(ConnectedStatusResponse connectedStatusResponse, Response response) {
                handleResponse(connectedStatusResponse, response);
            }

            public void handleResponse(ConnectedStatusResponse connectedStatusResponse, Response response) {
                connectProgressBar.setVisibility(View.GONE);
                if (connectedStatusResponse != null) {
                    handleConnectedStatus(connectedStatusResponse, car, flow);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                connectProgressBar.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Routing by reply: a linked account (first entry status "Y") opens the dialog at confirm, or
     * asks for a drop-off first when the car needs one and none is chosen. A not-linked account
     * with flow true goes to the web view, or to the picker first. With flow false it opens the
     * login step, or the picker first. Example: not linked, flow false, drop-off required, no
     * address chosen → picker with request code 2.
     */
    private void handleConnectedStatus(ConnectedStatusResponse connectedStatusResponse, SearchCarsList car, boolean flow) {
        if (connectedStatusResponse.status.equalsIgnoreCase("success")) {
            // Recorded before the list check, so a success with an empty list still updates the
            // flag.
            isReturningFlow = flow;

            if (connectedStatusResponse.list != null && connectedStatusResponse.list.size() > 0) {
                // Stored before any branch so that onActivityResult can resume with the same car
                // and reply after the picker or web view returns.
                connectedStatus = connectedStatusResponse;
                selectedCar = car;

                if (connectedStatusResponse.list.get(0).status.equalsIgnoreCase("Y")) {
                    if ("Y".equalsIgnoreCase(car.isDropOffRequired)) {
                        if (dropOffAddress.length() > 0) {
                            showLoginDialog(car);
                            showBookingStep(Integer.valueOf(connectedStatusResponse.list.get(0).serviceId), true, connectedStatusResponse);
                        } else {
                            openAddressPicker(2);
                        }
                    } else {
                        showLoginDialog(car);
                        showBookingStep(Integer.valueOf(connectedStatusResponse.list.get(0).serviceId), true, connectedStatusResponse);
                    }
                } else {
                    if (flow) {
                        isReturningFlow = flow;
                        if ("Y".equalsIgnoreCase(car.isDropOffRequired) && dropOffAddress.length() == 0) {
                            openAddressPicker(2);
                        } else {
                            openWebView();
                        }
                    } else {
                        if ("Y".equalsIgnoreCase(car.isDropOffRequired)) {
                            if (dropOffAddress.length() > 0) {
                                proceedWithCar(car, connectedStatusResponse);
                            } else {
                                openAddressPicker(2);
                            }
                        } else {
                            proceedWithCar(car, connectedStatusResponse);
                        }
                    }
                }
            } else {
                loadingLayout.setVisibility(View.GONE);
                AppUtils.showToast(RideNowBaseActivity.this, connectedStatusResponse.message);
            }
        } else {
            // On a failed status, or a success without a provider entry, the overlay is hidden
            // here. Otherwise it stays up until the dialog shows or a started activity returns.
            loadingLayout.setVisibility(View.GONE);
            AppUtils.showToast(RideNowBaseActivity.this, connectedStatusResponse.message);
        }
    }

    /**
     * Opens the dialog at the login step for an account that is not linked.
     */
    private void proceedWithCar(SearchCarsList car, ConnectedStatusResponse connectedStatusResponse) {
        showLoginDialog(car);
        showBookingStep(Integer.valueOf(connectedStatusResponse.list.get(0).serviceId), false, connectedStatusResponse);
    }

    /**
     * Request code 3 is matched in onActivityResult. A RESULT_OK return reopens the dialog for
     * selectedCar at the confirm step, treating the account as linked.
     */
    private void openWebView() {
        Intent intent = new Intent(this, WebViewActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * When isForFirstTime is true, the dialog opens straight at confirm using the stored
     * USER_PHONE, and a null isCouponAvailable leaves couponLayout as it was. When it is false, the
     * login panel shows, and each link is visible only for "Y". Here a null coupon flag hides
     * couponLayout.
     */
    private void showBookingStep(Integer serviceId, boolean isForFirstTime, ConnectedStatusResponse connectedStatusResponse) {
        if (isForFirstTime) {
            // The login step is skipped, so the phone saved under USER_PHONE becomes the booking
            // phone for this dialog.
            loggedPhone = AppUtils.getPreference(RideNowBaseActivity.this, "USER_PHONE", "");
            confirmLayout.setVisibility(View.VISIBLE);
            loginButton.setText(getString(R.string.btn_confirm));
            editContainer.setVisibility(View.GONE);

            if (connectedStatusResponse.list.get(0).isCouponAvailable != null) {
                if (connectedStatusResponse.list.get(0).isCouponAvailable.equalsIgnoreCase("Y")) {
                    couponLayout.setVisibility(View.VISIBLE);
                } else {
                    couponLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if (connectedStatusResponse.list.get(0).isCouponAvailable != null) {
                if (connectedStatusResponse.list.get(0).isCouponAvailable.equalsIgnoreCase("Y")) {
                    couponLayout.setVisibility(View.VISIBLE);
                } else {
                    couponLayout.setVisibility(View.GONE);
                }
            } else {
                couponLayout.setVisibility(View.GONE);
            }
            confirmLayout.setVisibility(View.GONE);
            editContainer.setVisibility(View.VISIBLE);
            if (connectedStatusResponse.list.get(0).isForgotPassword != null && connectedStatusResponse.list.get(0).isForgotPassword.equalsIgnoreCase("Y")) {
                forgotPasswordText.setVisibility(View.VISIBLE);
            } else {
                forgotPasswordText.setVisibility(View.INVISIBLE);
            }

            if (connectedStatusResponse.list.get(0).isRegistrationAvail != null && connectedStatusResponse.list.get(0).isRegistrationAvail.equalsIgnoreCase("Y")) {
                createAccountText.setVisibility(View.VISIBLE);
            } else {
                createAccountText.setVisibility(View.INVISIBLE);
            }

            if (connectedStatusResponse.list.get(0).isResendOTPEnable != null && connectedStatusResponse.list.get(0).isResendOTPEnable.equalsIgnoreCase("Y")) {
                resendOtpText.setVisibility(View.VISIBLE);
            } else {
                resendOtpText.setVisibility(View.INVISIBLE);
            }

            // The Handler is created on the main thread, so the runnable runs there one second
            // later. It starts BlankActivity unless the IS_APP_GUIDE_FOR_COMFIRM_SHOWN flag is
            // already true. The check runs at that moment, even if the dialog was closed in
            // between.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!AppUtils.getBooleanPreference(RideNowBaseActivity.this, "IS_APP_GUIDE_FOR_COMFIRM_SHOWN", false)) {
                        Intent in = new Intent(RideNowBaseActivity.this, BlankActivity.class);
                        startActivity(in);
                    }
                }
            }, 1000);
        }
    }


    // Signup Account fields Function
    private void buildSignupFields(ArrayList<AppSignupParameters> appSignupParameters) {
        // Old rows are removed first so repeated sign-up opens do not stack fields. A null or
        // empty list leaves the container empty.
        editTextContainer.removeAllViews();

        if (appSignupParameters != null && appSignupParameters.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < appSignupParameters.size(); i++) {
                View view = inflater.inflate(R.layout.layout_buy_location, null);
                editTextContainer.addView(view);
                final EditText editText = (EditText) view.findViewById(R.id.edt_field);
                AppSignupParameters model = appSignupParameters.get(i);
                // The tag carries the server's parameter key, which submitSignup sends and
                // captureMobileFromFields matches against "mobile". The hint carries the display
                // name, which validation compares with "Mobile" and quotes in its error toasts.
                editText.setTag(model.field_parameter);
                editText.setHint(model.field_name);
                editText.setPadding(dpToPx(10), 0, 0, 0);

                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                // Every row moves focus to the next one, except the last, whose Done key submits
                // the form, like the sign-up branch of the main button.
                if (i == appSignupParameters.size() - 1) {
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                if (AppUtils.isNetworkAvailable(RideNowBaseActivity.this)) {
                                    validateSignupFields();
                                } else {
                                    AppUtils.showToast(RideNowBaseActivity.this, getString(R.string.no_internet_connection));
                                }
                            }
                            return false;
                        }
                    });
                }

                // field_type must be non-null. Email, number and name fields are prefilled from
                // the stored user email, phone and name. Password fields start empty with masked
                // input. Unknown types get plain text input.
                if (model.field_type.equalsIgnoreCase("email")) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    editText.setText(AppUtils.getPreference(this, "USER_EMAIL", ""));
                } else if (model.field_type.equalsIgnoreCase("number")) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setText(AppUtils.getPreference(this, "USER_PHONE", ""));
                } else if (model.field_type.equalsIgnoreCase("password")) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if (model.field_type.equalsIgnoreCase("name")) {
                    editText.setText(AppUtils.getPreference(this, "USER_NAME", ""));
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                // Each row is 50 dp tall, full width and has no margins, converted through dpToPx
                // for the screen density.
                TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));

                params.setMargins(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
                editText.setLayoutParams(params);

                // Added in server order, so validation reports the first missing field in that
                // order.
                signupFields.add(editText);
            }
        }
    }

    // Confirmation Otp Function
    private void verifyOtp() {
        // The checksum list holds the label, loggedPhone, the service id and the entered code.
        // loggedPhone must already be set by the login or sign-up step, or it goes out empty.
        ArrayList<String> csvList = new ArrayList<>();
        csvList.add("otpUser503");
        csvList.add(loggedPhone);
        csvList.add(serviceIdText);
        csvList.add(otpEdit.getText().toString());
        progressBar.setVisibility(View.VISIBLE);
        WebserviceBuilder.CabsWala client = ZalrevikServiceClient.getInstance().getService(this, WebserviceBuilder.CabsWala.class);
        client.getOTPResponse(AppUtils.getPreference(this, "USER_ID", ""), loggedPhone, otpEdit.getText().toString(), serviceIdText, "android", AppUtils.getDeviceToken(this), AppUtils.generateChecksum(csvList), AppUtils.getRequestToken(), new Callback<SignupResponse>() {
            @Override
            public void success(SignupResponse otpResponse, Response response) {
                handleResponse(otpResponse, response);
            }

            public void handleResponse(SignupResponse otpResponse, Response response) {
                progressBar.setVisibility(View.GONE);
                if (otpResponse != null) {
                    handleOtpResponse(otpResponse);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(View.GONE);
                AppUtils.showToast(RideNowBaseActivity.this, error.getMessage());
            }
        });
    }

    /**
     * Two levels of status are checked. The outer status reports whether the call was handled, and
     * list.status reports whether the code matched. A mismatch gives a fixed prompt; an outer
     * failure shows the server message. list must be non-null when the outer status is success.
     */
    private void handleOtpResponse(SignupResponse otpResponse) {
        if (otpResponse.status.equalsIgnoreCase("success")) {
            if (otpResponse.list.status.equalsIgnoreCase("SUCCESS")) {
                confirmLayout.setVisibility(View.VISIBLE);
                otpLayout.setVisibility(View.GONE);
                Animation animation2 = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_up_dialog);
                confirmLayout.startAnimation(animation2);
                loginButton.setText(getString(R.string.btn_confirm));
            } else {
                AppUtils.showToast(this, getString(R.string.enter_correct_otp));
            }
        } else {
            AppUtils.showToast(this, otpResponse.message);
        }
    }


    // Booking Car Confirmation Function
    private void bookCar(final SearchCarsList car) {
        // Numeric bounds are sent unless both are zero, in which case the string fare and range
        // fields are sent. A car with amount_min 0 and amount_max 0 sends strApproxFare and
        // strApproxFareRange as they are.
        String approxFare = "";
        String fareRange = "";

        if (car.amount_min == 0 && car.amount_max == 0) {
            approxFare = car.strApproxFare;
            fareRange = car.strApproxFareRange;
        } else {
            approxFare = String.valueOf(car.amount_min);
            fareRange = String.valueOf(car.amount_max);
        }

        progressBar.setVisibility(View.VISIBLE);
        ArrayList<String> csvList = new ArrayList<>();
        csvList.add("bookCar504");
        csvList.add(AppUtils.getPreference(this, "USER_ID", ""));
        csvList.add(String.valueOf(car.serviceId));
        // Pickup coordinates come from the launching intent's SOURCE_LATITUDE and SOURCE_LONGITUDE
        // extras, and the same values go into the request below.
        csvList.add(getIntent().getStringExtra("SOURCE_LATITUDE"));
        csvList.add(getIntent().getStringExtra("SOURCE_LONGITUDE"));

        WebserviceBuilder.CabsWala client = ZalrevikServiceClient.getInstance().getService(this, WebserviceBuilder.CabsWala.class);
        // Sends the user, pickup, drop-off, coupon and ride time, plus two stored provider tokens
        // and the car's fare and trip details. Drop-off values are empty strings when no address
        // was chosen. Both callbacks re-enable the button that the confirm step disabled.
        client.getBookingResponse(AppUtils.getPreference(RideNowBaseActivity.this, "USER_ID", ""), String.valueOf(car.serviceId), dropOffLatitude, dropOffLongitude, dropOffAddress, getIntent().getStringExtra("SOURCE_LATITUDE"),
                getIntent().getStringExtra("SOURCE_LONGITUDE"), getIntent().getStringExtra("SOURCE_ADDRESS"), AppUtils.getPreference(RideNowBaseActivity.this, "USER_NAME", ""), loggedPhone,
                couponEdit.getText().toString().trim(), rideTimeValue, AppUtils.getDeviceId(RideNowBaseActivity.this), "android", AppUtils.getDeviceToken(RideNowBaseActivity.this), car.carNumber,
                AppUtils.getPreference(RideNowBaseActivity.this, "OLA_ACCESS_TOKEN", ""), AppUtils.getPreference(RideNowBaseActivity.this, "MERU_AUTH_TOKEN", ""), rideTypeCode, car.carId, car.distancesBetwnPlaces,
                String.valueOf(car.surge_multiplier), approxFare, fareRange, car.durationBetwnPlaces, car.categoryId, car.categoryName, car.cabType,
                car.basefare, car.waiting_charges, car.extra_km_fare, car.ride_time_charge, AppUtils.generateChecksum(csvList), AppUtils.getRequestToken(), new Callback<BookingResponseClass>() {
                    @Override
                    public void success(BookingResponseClass bookResponse, Response response) {
                        handleResponse(bookResponse, response);
                    }

                    public void handleResponse(BookingResponseClass bookResponse, Response response) {
                        progressBar.setVisibility(View.GONE);
                        loginButton.setEnabled(true);

                        if (bookResponse != null) {
                            handleBookingResponse(bookResponse);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loginButton.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        AppUtils.showToast(RideNowBaseActivity.this, error.getMessage());
                    }
                });
    }

    /**
     * A success opens BookHistoryActivity with the booking id and two flags. The dialog is not
     * dismissed here. A failed status shows the server message, and the button stays usable for a
     * retry.
     */
    private void handleBookingResponse(BookingResponseClass bookingResponseClass) {
        if (bookingResponseClass.status.equalsIgnoreCase("success")) {
            Intent i = new Intent(RideNowBaseActivity.this, BookHistoryActivity.class);
            i.putExtra("BOOKING_ID", bookingResponseClass.list.bookingid);
            i.putExtra("IS_FROM_BOOKING_FLOW", true);
            i.putExtra("BOOKING_STATUS", "accepted");
            startActivity(i);
        } else {
            AppUtils.showToast(RideNowBaseActivity.this, bookingResponseClass.message);
        }
    }

    /**
     * Converts with the display density and truncates the result: at density 2.0, 10 dp gives 20
     * px, and at 1.5, 25 dp gives 37 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // Signup fields validation
    private void validateSignupFields() {
        // The flag starts false, so an empty field list never submits. Fields are checked in
        // order, and the first empty field, or a "Mobile"-hinted field that is shorter than ten
        // characters or lacks a 7, 8 or 9 prefix, stops the loop with a toast. Example: with three
        // fields and the second empty, the toast names the second field's hint and nothing is
        // sent.
        boolean isAllValid = false;
        for (int i = 0; i < signupFields.size(); i++) {
            if (signupFields.get(i).getText().toString().length() > 0) {
                if (signupFields.get(i).getHint().toString().equalsIgnoreCase("Mobile")) {
                    if (signupFields.get(i).getText().toString().trim().length() < 10 || !isValidMobileField(signupFields.get(i))) {
                        AppUtils.showToast(this, "Please enter the " + signupFields.get(i).getHint());
                        isAllValid = false;
                        break;
                    } else {
                        isAllValid = true;
                    }
                } else {
                    isAllValid = true;
                }
            } else {
                AppUtils.showToast(this, "Please enter the " + signupFields.get(i).getHint());
                isAllValid = false;
                break;
            }
        }

        if (isAllValid)
            submitSignup();
    }

    /**
     * Pairs each field's text with its tag key, serialises the pairs through AppUtils.toJson and
     * sends them with device details. The button is disabled until either callback re-enables it.
     */
    private void submitSignup() {
        loginButton.setEnabled(false);
        ArrayList<SignupParametersModel> allSignupParameterModals = new ArrayList<SignupParametersModel>();
        for (int i = 0; i < signupFields.size(); i++) {
            SignupParametersModel model = new SignupParametersModel(signupFields.get(i).getText().toString(), signupFields.get(i).getTag().toString());
            allSignupParameterModals.add(model);
        }

        ArrayList<String> csv = new ArrayList<String>();
        csv.add("appSignup509");
        // The user id defaults to "1" here when none is stored, in both the checksum and the
        // request.
        csv.add(AppUtils.getPreference(this, "USER_ID", "1"));
        csv.add(AppUtils.getDeviceId(this));
        csv.add(serviceIdText);

        WebserviceBuilder.CabsWala client = ZalrevikServiceClient.getInstance().getService(RideNowBaseActivity.this, WebserviceBuilder.CabsWala.class);
        progressBar.setVisibility(View.VISIBLE);

        client.getAppSignupResponse(AppUtils.getPreference(RideNowBaseActivity.this, "USER_ID", "1"), serviceIdText, AppUtils.toJson(allSignupParameterModals),
                AppUtils.getDeviceId(RideNowBaseActivity.this), AppUtils.getDeviceToken(RideNowBaseActivity.this), AppUtils.generateChecksum(csv), AppUtils.getRequestToken(), new Callback<SignupResponse>() {
                    @Override
                    public void success(SignupResponse signupResponse, Response response) {
                        handleResponse(signupResponse, response);
                    }

                    public void handleResponse(SignupResponse signupResponse, Response response) {
                        progressBar.setVisibility(View.GONE);
                        loginButton.setEnabled(true);

                        if (signupResponse != null) {
                            handleSignupResponse(signupResponse);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progressBar.setVisibility(View.GONE);
                        loginButton.setEnabled(true);
                        AppUtils.showToast(RideNowBaseActivity.this, error.getMessage());
                    }
                });
    }

    /**
     * On success, one of three steps follows: the OTP panel when otpRequired is "Y", the login
     * panel when loginRequired is "Y", or the confirm panel with an account-created toast. Both
     * flags must be present in a success reply because they are compared directly.
     */
    private void handleSignupResponse(SignupResponse signupResponse) {
        if (signupResponse.status.equalsIgnoreCase("success")) {
            // Runs before the panel switch so that OTP verification and booking use the number
            // just registered.
            captureMobileFromFields();
            if (signupResponse.otpRequired.equalsIgnoreCase("Y")) {
                otpLayout.setVisibility(View.VISIBLE);
                Animation animation2 = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_up_dialog);
                otpLayout.startAnimation(animation2);
                registerLayout.setVisibility(View.GONE);
                loginButton.setText(getString(R.string.btn_confirm_ride));
                AppUtils.showToast(this, getString(R.string.otp_sent));
            } else {
                if (signupResponse.loginRequired.equalsIgnoreCase("Y")) {
                    editContainer.setVisibility(View.VISIBLE);

                    Animation animation2 = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_up_dialog);
                    editContainer.startAnimation(animation2);
                    registerLayout.setVisibility(View.GONE);
                    loginButton.setText(getString(R.string.login_btn_text));
                } else {
                    confirmLayout.setVisibility(View.VISIBLE);
                    Animation animation2 = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_up_dialog);
                    confirmLayout.startAnimation(animation2);

                    Animation animation3 = AnimationUtils.loadAnimation(RideNowBaseActivity.this, R.anim.slide_out_down);
                    registerLayout.startAnimation(animation3);
                    registerLayout.setVisibility(View.GONE);
                    editContainer.setVisibility(View.GONE);
                    loginButton.setText(getString(R.string.btn_confirm));
                    AppUtils.showToast(this, getString(R.string.account_created_successfully));
                }
            }
        } else {
            AppUtils.showToast(this, signupResponse.message);
        }
    }

    /**
     * Takes the first field whose tag matches "mobile" in any case. If none matches, loggedPhone
     * keeps its previous value.
     */
    private void captureMobileFromFields() {
        for (int i = 0; i < signupFields.size(); i++) {
            if (signupFields.get(i).getTag().toString().equalsIgnoreCase("mobile")) {
                loggedPhone = signupFields.get(i).getText().toString();
                break;
            }
        }
    }


    // Select customize address Function
    private void openAddressPicker(int from) {
        // The request code equals the from value, so the picker's result returns under that code.
        // Every call in this class passes 2, which onActivityResult treats as a drop-off choice.
        Intent intent = new Intent(this, SelectAddressActivity.class);
        intent.putExtra("IS_FROM", from);
        startActivityForResult(intent, from);
    }

    /**
     * The frame and overlay are hidden for every result, cancelled ones included. Code 3 with
     * RESULT_OK reopens the dialog at confirm. Code 2 with RESULT_OK applies the picked drop-off,
     * and other combinations only hide the views. selectedCar and connectedStatus must already be
     * set from handleConnectedStatus.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dialogFrame.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        if (resultCode == RESULT_OK && requestCode == 3) {
            showLoginDialog(selectedCar);
            showBookingStep(Integer.valueOf(selectedCar.serviceId), true, connectedStatus);
        } else if (resultCode == RESULT_OK && requestCode == 2) {
            // A drop-off equal to the pickup address, compared without case, is refused with a
            // toast and the earlier drop-off is kept. The SOURCE_ADDRESS extra and the result data
            // must both be present.
            if (getIntent().getStringExtra("SOURCE_ADDRESS").equalsIgnoreCase(data.getStringExtra("ADDRESS"))) {
                AppUtils.showToast(this, getString(R.string.pickup_and_dropoff));
            } else {
                dropOffAddress = data.getStringExtra("ADDRESS");
                dropOffLatitude = data.getStringExtra("LATITUDE");
                dropOffLongitude = data.getStringExtra("LONGITUDE");

                // With flow true, a linked account opens at confirm and a not-linked one goes to
                // the web view. With flow false, the dialog opens at confirm when linked and at
                // login when not.
                if (isReturningFlow) {
                    if (connectedStatus.list.get(0).status.equalsIgnoreCase("Y")) {
                        showLoginDialog(selectedCar);
                        showBookingStep(Integer.valueOf(selectedCar.serviceId), true, connectedStatus);
                    } else {
                        dialogFrame.setVisibility(View.GONE);
                        openWebView();
                    }
                } else {
                    showLoginDialog(selectedCar);
                    if (connectedStatus.list.get(0).status.equalsIgnoreCase("Y")) {
                        showBookingStep(Integer.valueOf(selectedCar.serviceId), true, connectedStatus);
                    } else {
                        showBookingStep(Integer.valueOf(selectedCar.serviceId), false, connectedStatus);
                    }
                }
            }
        }
    }

    /**
     * When a drop-off was chosen, it is returned to the caller as a RESULT_OK result with ADDRESS,
     * LATITUDE and LONGITUDE extras. Otherwise the activity closes without setting a result.
     */
    @Override
    public void onBackPressed() {
        if (dropOffAddress.length() > 0) {
            Intent data = new Intent();
            data.putExtra("ADDRESS", dropOffAddress);
            data.putExtra("LATITUDE", dropOffLatitude);
            data.putExtra("LONGITUDE", dropOffLongitude);
            setResult(RESULT_OK, data);
            finish();
        } else {
            finish();
        }
    }
}
