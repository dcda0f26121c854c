/*
 * Shows the user's service providers and connects or disconnects each one through signed server
 * calls made with Retrofit callbacks. On create, loadConnectedStatus fills the list. The public
 * methods onServiceProviderClick and confirmDisconnect are the entry points for provider actions,
 * and nothing in this class calls them. Depending on the provider id, a click either starts a
 * sign-in activity whose result arrives in onActivityResult, or opens a dialog. That dialog moves
 * between login, sign-up, forgot-password and OTP panels, and each panel is backed by its own
 * request. Completed sign-ins, logins and sign-ups that need no OTP, and verified OTPs call
 * connectUser, whose success reloads the list. The fields serviceId, mobileNumber and
 * isProcessing, and the dialog views, are shared across these steps, so showConnectDialog must run
 * before any dialog handler.
 */
package com.bririza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldeto.ProviderListAdapter;
import com.zalrevik.ZalrevikApplication;
import com.zalrevik.UberLoginActivity;
import com.zalrevik.R;
import com.alnolor.BlankActivity;
import com.alnolor.WebViewActivity;
import com.selsanex.AppSignUpParametersResponse;
import com.selsanex.ConnectedStatusResponse;
import com.selsanex.LoginDetailsResponse;
import com.selsanex.RegisterUserResponse;
import com.selsanex.SignupParametersModel;
import com.selsanex.SignupResponse;
import com.network.WebserviceBuilder;
import com.network.ZalrevikServiceClient;
import com.squareup.picasso.Picasso;
import com.utilities.AppUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements View.OnClickListener only for the screen's back button; every dialog control gets its
 * own anonymous listener instead.
 */
public class ConnectWithCarActivity extends Activity implements View.OnClickListener {

    /**
     * Set to this in onCreate and used as the Context for preferences, dialogs, service lookups,
     * animations and Picasso; it is null before onCreate runs.
     */
    private Activity mActivity;
    private ListView providersList;
    private ImageButton backButton;
    /**
     * Id of the provider being connected, kept as a string and empty until a provider is clicked.
     * It is sent with the connect, login, sign-up and OTP calls, and showConnectDialog parses it
     * with Integer.valueOf, so it must hold digits by then.
     */
    private String serviceId = "";
    /**
     * Name of the clicked provider; it is sent as a login field and appended to the create-account
     * link text.
     */
    public String serviceName;
    /**
     * progressBar belongs to the screen and covers list, connect and disconnect calls;
     * dialogProgressBar lives inside the current dialog and covers its step requests.
     */
    public ProgressBar progressBar, dialogProgressBar;
    /**
     * Replaced by every showConnectDialog call, so handlers that dismiss it act on the most
     * recently built dialog.
     */
    Dialog dialog;
    private LinearLayout dynamicFieldsContainer;
    /**
     * EditTexts built by buildSignupFields in server order. Each tag holds the field_parameter
     * that submitSignup sends, and each hint holds the label used in validation messages.
     */
    private ArrayList<EditText> signupFields = new ArrayList<>();
    /**
     * Number used by verifyOtp. loginWithMobile takes it from the login field,
     * captureMobileFromFields takes it from the sign-up field tagged mobile, and the confirm step
     * falls back to the USER_PHONE preference while it is still empty.
     */
    public String mobileNumber = "";
    private String tempEmail = "", tempPassword = "";
    /**
     * Dialog text views, all null until showConnectDialog looks them up in the dialog layout.
     */
    private TextView approxTimeView, approxTimeValueView, approxTimeView2, approxTimeValueView2,
            approxPriceValueView, approxPriceValueView2, forgotPasswordView, createAccountView, resendOtpView,
            changeMobileView;
    private Button loginButton;
    private ImageView providerLogo, providerLogo2, providerLogo3, providerLogo4;
    /**
     * Snapshot of serviceId taken when the dialog opens. Forgot-password and the OTP check in
     * handleLoginResponse read this copy, not serviceId.
     */
    public String selectedServiceId;
    private ImageView separator2;
    /**
     * Overlay on the screen layout that is shown while the dialog is on screen and hidden again on
     * dismiss.
     */
    public RelativeLayout layerLayout;
    private EditText forgotMobileEditText, mobileEditText, passwordEditText, otpEditText, couponEditText;
    /**
     * Step panels of the dialog. The cancel and login handlers pick their action from the first
     * VISIBLE panel in a fixed order, so each transition hides the old panel as it shows the new
     * one.
     */
    private RelativeLayout emailLayout, signupLayout, confirmLayout, otpLayout, login2Layout, forgotLayout,
            passwordLayout;
    private ImageView clearMobileImage, clearPasswordImage, clearOtpImage, clearForgotImage;
    /**
     * Blocks further provider clicks while a connect dialog is open. The dialog branches of
     * onServiceProviderClick set it, and only the dialog's dismiss listener clears it.
     */
    private boolean isProcessing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leftmenu_connect_with_car_activity);
        mActivity = this;
        // initViews must come after setContentView because it finds views in that layout. It also
        // starts the first status load.
        initViews();
    }

    /**
     * Binds the screen views and starts the provider request. The back button is the only view
     * routed to this activity's onClick.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.imgbtn_back);
        providersList = (ListView) findViewById(R.id.list_service_providers);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        layerLayout = (RelativeLayout) findViewById(R.id.rel_layer_layout);
        backButton.setOnClickListener(this);
        loadConnectedStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name through the application object every time the screen comes to
        // the front, not only on first creation.
        ZalrevikApplication.getInstance().trackScreen("Connect With Cars Screen");
    }

    /**
     * Fetches connection status for the stored user. AppUtils.buildRequestHash takes a tag string
     * followed by the user id and the same "0" flag that is sent as a field. Both reads of USER_ID
     * fall back to "-1".
     */
    private void loadConnectedStatus() {
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<String> valuesList = new ArrayList<>();
        valuesList.add("getConnectStatus518");
        valuesList.add(AppUtils.getStringPreference(mActivity, "USER_ID", "-1"));
        valuesList.add("0");
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.GetApis.class)
                .getConnectedStatusResponse(
                        AppUtils.getStringPreference(mActivity, "USER_ID", "-1"),
                        "0",
                        AppUtils.buildRequestHash(valuesList),
                        AppUtils.getRequestKey(),
                        new Callback<ConnectedStatusResponse>() {
                            @Override
                            public void success(ConnectedStatusResponse connectedStatusResponse,
                                                Response response) {
                                // The spinner is hidden before the null check, so it stops on
                                // every reply, including one with an empty body.
                                progressBar.setVisibility(View.GONE);
                                if (connectedStatusResponse != null) {
                                    handleConnectedStatus(connectedStatusResponse);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A failed request only stops the spinner; the list keeps whatever
                                // adapter it already had.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
    }

    /**
     * A success with a null or empty list leaves the previous adapter in place. Any non-success
     * status shows the server's message instead.
     */
    private void handleConnectedStatus(ConnectedStatusResponse response) {
        if (response.status.equalsIgnoreCase("success")) {
            if (response.list != null && response.list.size() > 0) {
                // A new ProviderListAdapter replaces the earlier rows wholesale each time the
                // status loads.
                providersList.setAdapter(new ProviderListAdapter(mActivity, response.list));
            }
        } else {
            AppUtils.showMessage(mActivity, response.message);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, and it closes the activity.
        switch (v.getId()) {
            case R.id.imgbtn_back:
                finish();
                break;
        }
    }

    /**
     * Ignored while isProcessing is true. The id is parsed with Integer.valueOf, so a non-numeric
     * id throws NumberFormatException. Ids 1 and 7 start a separate activity for a result. Every
     * other id, including the default, opens the connect dialog and then sets the link visibility.
     */
    public void onServiceProviderClick(ConnectedStatusResponse.ServiceProviderList serviceProvider) {
        if (isProcessing == false) {
            serviceName = serviceProvider.serviceName;
            // Example: an id of "6" reaches case 6, which sets isProcessing and opens the dialog
            // with its password row removed. A second tap then does nothing until the dialog is
            // dismissed.
            switch (Integer.valueOf(serviceProvider.serviceId)) {
                // Starts the web view with request code 6, so its result is handled by the case 6
                // branch of onActivityResult. isProcessing is left unchanged on this path, because
                // no dialog exists to clear it.
                case 1:
                    progressBar.setVisibility(View.VISIBLE);
                    serviceId = serviceProvider.serviceId;
                    openWebViewLogin();
                    break;
                case 2:
                    progressBar.setVisibility(View.VISIBLE);
                    isProcessing = true;
                    serviceId = serviceProvider.serviceId;
                    progressBar.setVisibility(View.VISIBLE);
                    showConnectDialog(serviceProvider);
                    // updateLinkVisibility must follow showConnectDialog, since the three link
                    // views are looked up while the dialog is built and are null before the first
                    // dialog exists.
                    updateLinkVisibility(serviceProvider);
                    break;
                case 6:
                    progressBar.setVisibility(View.VISIBLE);
                    isProcessing = true;
                    serviceId = serviceProvider.serviceId;
                    progressBar.setVisibility(View.VISIBLE);
                    showConnectDialog(serviceProvider);
                    updateLinkVisibility(serviceProvider);
                    break;
                case 7:
                    // This branch leaves both the spinner and isProcessing unchanged; the outcome
                    // arrives later through onActivityResult.
                    serviceId = serviceProvider.serviceId;
                    // Request code 1 is the branch onActivityResult uses for the Uber sign-in.
                    startActivityForResult(new Intent(mActivity, UberLoginActivity.class), 1);
                    break;
                case 8:
                    progressBar.setVisibility(View.VISIBLE);
                    isProcessing = true;
                    serviceId = serviceProvider.serviceId;
                    showConnectDialog(serviceProvider);
                    updateLinkVisibility(serviceProvider);
                    break;
                case 9:
                    progressBar.setVisibility(View.VISIBLE);
                    isProcessing = true;
                    serviceId = serviceProvider.serviceId;
                    progressBar.setVisibility(View.VISIBLE);
                    showConnectDialog(serviceProvider);
                    updateLinkVisibility(serviceProvider);
                    break;
                // Any id not listed takes the same dialog path as ids 2, 6, 8 and 9.
                default:
                    isProcessing = true;
                    progressBar.setVisibility(View.VISIBLE);
                    serviceId = serviceProvider.serviceId;
                    progressBar.setVisibility(View.VISIBLE);
                    showConnectDialog(serviceProvider);
                    updateLinkVisibility(serviceProvider);
                    break;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the screen spinner whenever the activity leaves the foreground, for example when
        // the web view or another sign-in activity is started.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Each flag must equal "Y", ignoring case, for its link to show; null or any other value makes
     * the link INVISIBLE, which keeps its space in the layout. For example, isForgotPassword "y"
     * shows the forgot link, while "N" or null hides it.
     */
    private void updateLinkVisibility(ConnectedStatusResponse.ServiceProviderList serviceProvider) {
        if (serviceProvider.isForgotPassword != null &&
                serviceProvider.isForgotPassword.equalsIgnoreCase("Y")) {
            forgotPasswordView.setVisibility(View.VISIBLE);
        } else {
            forgotPasswordView.setVisibility(View.INVISIBLE);
        }
        if (serviceProvider.isRegistrationAvail != null &&
                serviceProvider.isRegistrationAvail.equalsIgnoreCase("Y")) {
            createAccountView.setVisibility(View.VISIBLE);
        } else {
            createAccountView.setVisibility(View.INVISIBLE);
        }
        if (serviceProvider.isResendOTPEnable != null &&
                serviceProvider.isResendOTPEnable.equalsIgnoreCase("Y")) {
            resendOtpView.setVisibility(View.VISIBLE);
        } else {
            resendOtpView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Launches the installed app for the package named here with FLAG_ACTIVITY_NEW_TASK. When the
     * package manager returns no launch intent for that package, it opens the package's store page
     * through a market: URI instead.
     */
    private void openUberApp() {
        PackageManager manager = mActivity.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage("com.ubercab");
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=com.ubercab"));
            startActivity(intent);
        }
    }

    /**
     * Request code 6 is matched in onActivityResult, which reads the token from preferences rather
     * than from the returned Intent.
     */
    private void openWebViewLogin() {
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        startActivityForResult(intent, 6);
    }

    /**
     * Sends a completed sign-in to connectUser. Code 1 passes the token extra and also stores it.
     * Codes 2 to 5 connect with an empty token. Code 6 passes a token read from preferences,
     * defaulting to "". Any other request code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                switch (requestCode) {
                    case 1:
                        connectUser(data.getStringExtra("UBER_ACCESS_TOKEN"));
                        // The same extra is also stored under a preference key. If the extra is
                        // missing, getStringExtra returns null, and that null is both sent and
                        // stored.
                        AppUtils.saveStringPreference(mActivity, "UBER_ACCESS_TOKEN",
                                data.getStringExtra("UBER_ACCESS_TOKEN"));
                        break;
                    case 2:
                        connectUser("");
                        break;
                    case 3:
                        connectUser("");
                        break;
                    case 4:
                        connectUser("");
                        break;
                    case 5:
                        connectUser("");
                        break;
                    case 6:
                        // Unlike code 1, this token comes from preferences, so an unset key sends
                        // an empty string.
                        connectUser(AppUtils.getStringPreference(mActivity, "OLA_ACCESS_TOKEN", ""));
                        break;
                }
            }
        }
    }

    /**
     * Registers a connection for serviceId and the stored user, with authToken possibly empty. The
     * hash input is the tag, an empty string, the user id and serviceId. USER_ID defaults to "1"
     * here, not "-1" as in the status and disconnect calls.
     */
    private void connectUser(String authToken) {
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<String> valuesList = new ArrayList<>();
        valuesList.add("connectUser516");
        valuesList.add("");
        valuesList.add(AppUtils.getStringPreference(mActivity, "USER_ID", "1"));
        valuesList.add(serviceId);
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class)
                .getConnectUserResponse(AppUtils.getStringPreference(mActivity, "USER_ID", "1"),
                        serviceId,
                        "",
                        "",
                        authToken,
                        AppUtils.buildRequestHash(valuesList),
                        AppUtils.getRequestKey(),
                        new Callback<RegisterUserResponse>() {
                            @Override
                            public void success(
                                    RegisterUserResponse connectUserResponse, Response response) {
                                // Failures and null bodies only stop the spinner, so the list is
                                // not reloaded in those cases.
                                progressBar.setVisibility(View.GONE);
                                if (connectUserResponse != null) {
                                    handleConnectUserResponse(connectUserResponse);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
    }

    /**
     * Success calls loadConnectedStatus so the list reflects the new connection; any other status
     * shows the server message.
     */
    private void handleConnectUserResponse(RegisterUserResponse response) {
        if (response.status.equalsIgnoreCase("success")) {
            loadConnectedStatus();
        } else {
            AppUtils.showMessage(mActivity, response.message);
        }
    }


    /**
     * Asks for confirmation before disconnectUser. The provider is final so the Yes listener can
     * capture it. The No listener does nothing, and the button press itself closes the alert.
     */
    public void confirmDisconnect(final ConnectedStatusResponse.ServiceProviderList provider) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.disconnect_message));
        builder.setTitle(getString(R.string.disconnect_header));
        builder.setPositiveButton(getString(R.string.yes_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        disconnectUser(provider);
                    }
                });
        builder.setNegativeButton(getString(R.string.no_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.create().show();
    }

    /**
     * Uses the same request shape as loadConnectedStatus, with the provider's id in place of the
     * "0" flag. The reply reuses ConnectedStatusResponse, but only its status and message are
     * read.
     */
    public void disconnectUser(final ConnectedStatusResponse.ServiceProviderList provider) {
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<String> valuesList = new ArrayList<>();
        valuesList.add("disconnectUser517");
        valuesList.add(AppUtils.getStringPreference(mActivity, "USER_ID", "-1"));
        valuesList.add(provider.serviceId);
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.GetApis.class)
                .getDisconnectuserResponse(
                        AppUtils.getStringPreference(mActivity, "USER_ID", "-1"),
                        provider.serviceId,
                        AppUtils.buildRequestHash(valuesList),
                        AppUtils.getRequestKey(),
                        new Callback<ConnectedStatusResponse>() {
                            @Override
                            public void success(ConnectedStatusResponse connectedStatusResponse,
                                                Response response) {
                                progressBar.setVisibility(View.GONE);
                                if (connectedStatusResponse != null) {
                                    handleDisconnectResponse(connectedStatusResponse);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
    }

    /**
     * On success it shows a fixed message and reloads the whole list from the server instead of
     * editing the adapter in place.
     */
    private void handleDisconnectResponse(ConnectedStatusResponse response) {
        if (response.status.equalsIgnoreCase("success")) {
            AppUtils.showMessage(mActivity, "You disconnected successfully.");
            loadConnectedStatus();

        } else {
            AppUtils.showMessage(mActivity, response.message);
        }
    }

    /**
     * Builds a fresh dialog on every call and rebinds every dialog field, so views from an earlier
     * dialog are dropped. The dialog opens on the login panel. It is shown first; one second later
     * the screen spinner is hidden, and BlankActivity is started if the guide preference is still
     * false.
     */
    public void showConnectDialog(final ConnectedStatusResponse.ServiceProviderList serviceProvider) {
        // Takes a snapshot of serviceId, so the caller must set serviceId before calling.
        selectedServiceId = serviceId;
        serviceName = serviceName;
        // DialogSlideAnim is the dialog theme, and dialog_layout holds every step panel at once;
        // steps are switched by visibility rather than by new dialogs.
        dialog = new Dialog(mActivity, R.style.DialogSlideAnim);
        dialog.setContentView(R.layout.dialog_layout);
        emailLayout = (RelativeLayout) dialog.findViewById(R.id.rel_edt_container);
        signupLayout = (RelativeLayout) dialog.findViewById(R.id.rel_register);
        confirmLayout = (RelativeLayout) dialog.findViewById(R.id.rel_confirm_layout);
        confirmLayout.setVisibility(View.GONE);
        otpLayout = (RelativeLayout) dialog.findViewById(R.id.rel_confirm_otp);
        login2Layout = (RelativeLayout) dialog.findViewById(R.id.rel_login2);
        forgotLayout = (RelativeLayout) dialog.findViewById(R.id.rel_forgot_layout);
        passwordLayout = (RelativeLayout) dialog.findViewById(R.id.rel_password);
        forgotPasswordView = (TextView) dialog.findViewById(R.id.tv_forgot_password);
        approxTimeView = (TextView) dialog.findViewById(R.id.tv_approx_time);
        approxTimeView2 = (TextView) dialog.findViewById(R.id.tv_approx_time2);
        approxPriceValueView = (TextView) dialog.findViewById(R.id.tv_approx_price_value);
        approxPriceValueView2 = (TextView) dialog.findViewById(R.id.tv_approx_price_value2);
        // The time and price rows of this layout stay INVISIBLE throughout the connect flow, which
        // keeps their space in the layout.
        approxTimeView.setVisibility(View.INVISIBLE);
        approxTimeView2.setVisibility(View.INVISIBLE);
        approxPriceValueView.setVisibility(View.INVISIBLE);
        approxPriceValueView2.setVisibility(View.INVISIBLE);
        TextView approxPriceView = (TextView) dialog.findViewById(R.id.tv_approx_price);
        TextView approxPriceView2 = (TextView) dialog.findViewById(R.id.tv_approx_price2);
        approxPriceView.setVisibility(View.INVISIBLE);
        approxPriceView2.setVisibility(View.INVISIBLE);
        approxTimeValueView = (TextView) dialog.findViewById(R.id.tv_approx_time_value);
        approxTimeValueView2 = (TextView) dialog.findViewById(R.id.tv_approx_time_value2);
        approxTimeValueView.setVisibility(View.INVISIBLE);
        approxTimeValueView2.setVisibility(View.INVISIBLE);
        createAccountView = (TextView) dialog.findViewById(R.id.tv_create_account);
        resendOtpView = (TextView) dialog.findViewById(R.id.tv_resend_otp);
        changeMobileView = (TextView) dialog.findViewById(R.id.tv_change_mobile_number);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        loginButton = (Button) dialog.findViewById(R.id.btn_login);
        dynamicFieldsContainer = (LinearLayout) dialog.findViewById(R.id.ll_edittext_container);
        providerLogo = (ImageView) dialog.findViewById(R.id.img_provider_logo);
        providerLogo2 = (ImageView) dialog.findViewById(R.id.img_provider_logo2);
        providerLogo3 = (ImageView) dialog.findViewById(R.id.img_provider_logo3);
        providerLogo4 = (ImageView) dialog.findViewById(R.id.img_provider_logo4);
        separator2 = (ImageView) dialog.findViewById(R.id.img_selepator2);
        mobileEditText = (EditText) dialog.findViewById(R.id.edt_email);
        passwordEditText = (EditText) dialog.findViewById(R.id.edt_password);
        otpEditText = (EditText) dialog.findViewById(R.id.edt_otp_code);
        couponEditText = (EditText) dialog.findViewById(R.id.edt_coupon_code);
        forgotMobileEditText = (EditText) dialog.findViewById(R.id.edt_coupon_code2);
        clearMobileImage = (ImageView) dialog.findViewById(R.id.img_clear_mobile_login);
        clearPasswordImage = (ImageView) dialog.findViewById(R.id.img_clear_password_login);
        clearOtpImage = (ImageView) dialog.findViewById(R.id.img_clear_otp);
        clearForgotImage = (ImageView) dialog.findViewById(R.id.img_clear_mobile_forgte_pw);
        // For provider id 6 the password row is removed, and the keyboard's Done action on the
        // mobile field submits the login directly. For other ids, only the password field's Done
        // action submits. Integer.valueOf throws if serviceId is not numeric.
        if (Integer.valueOf(serviceId) == 6) {
            passwordLayout.setVisibility(View.GONE);
            separator2.setVisibility(View.INVISIBLE);
            mobileEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mobileEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (AppUtils.isNetworkAvailable(mActivity)) {
                            loginWithMobile();
                        } else {
                            AppUtils.showMessage(mActivity,
                                    getString(R.string.no_internet_connection));
                        }
                    }
                    // Returning false leaves the action unconsumed, so the editor still does its
                    // default Done handling, such as closing the keyboard.
                    return false;
                }
            });
        }
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (AppUtils.isNetworkAvailable(mActivity)) {
                        loginWithMobile();
                    } else {
                        AppUtils.showMessage(mActivity,
                                getString(R.string.no_internet_connection));
                    }
                }
                return false;
            }
        });
        // An empty code shows a prompt instead of calling verifyOtp. Done on this field follows
        // the same network check as the login button.
        otpEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (otpEditText.getText().toString().length() > 0) {
                        if (AppUtils.isNetworkAvailable(mActivity)) {
                            verifyOtp();
                        } else {
                            AppUtils.showMessage(mActivity,
                                    getString(R.string.no_internet_connection));
                        }
                    } else {
                        AppUtils.showMessage(mActivity,
                                getString(R.string.enter_otp));
                    }
                }
                return false;
            }
        });
        // This spinner covers every request made from the dialog steps and is separate from the
        // screen's progressBar.
        dialogProgressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar2);
        emailLayout.setVisibility(View.VISIBLE);
        // The cancel and login handlers test signupLayout before emailLayout, so sign-up must
        // start hidden for login to be the first action.
        dynamicFieldsContainer.setVisibility(View.INVISIBLE);
        signupLayout.setVisibility(View.INVISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The overlay behind the dialog appears together with the dialog.
                layerLayout.setVisibility(View.VISIBLE);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether from cancel, back or a completed step, and
                // clearing isProcessing here is what re-enables provider clicks.
                layerLayout.setVisibility(View.GONE);
                isProcessing = false;
            }
        });

        // Acts on the first VISIBLE panel in the order sign-up, login, confirm, OTP, forgot. From
        // sign-up or forgot it slides back to login and restores the login label; from login,
        // confirm or OTP it closes the dialog. For example, after opening forgot-password the
        // login panel is GONE, so cancel reaches the forgot branch and returns to login.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (signupLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_down);
                    signupLayout.startAnimation(animation);
                    signupLayout.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.VISIBLE);
                    loginButton.setText(getString(R.string.login_btn_text));
                } else if (emailLayout.getVisibility() == View.VISIBLE) {
                    dialog.dismiss();
                } else if (confirmLayout.getVisibility() == View.VISIBLE) {
                    dialog.dismiss();
                } else if (otpLayout.getVisibility() == View.VISIBLE) {
                    dialog.dismiss();
                } else if (forgotLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_down);
                    forgotLayout.startAnimation(animation);
                    forgotLayout.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.VISIBLE);
                    loginButton.setText(getString(R.string.login_btn_text));
                }
            }
        });

        // After a network check, the same visibility order as cancel decides the action. In the
        // confirm step it only fills mobileNumber from the USER_PHONE preference when empty, and
        // it sends no request there.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(mActivity)) {
                    if (signupLayout.getVisibility() == View.VISIBLE) {
                        validateSignupFields();
                    } else if (emailLayout.getVisibility() == View.VISIBLE) {
                        loginWithMobile();
                    } else if (confirmLayout.getVisibility() == View.VISIBLE) {
                        if (mobileNumber.equalsIgnoreCase("")) {
                            mobileNumber = AppUtils.getStringPreference(mActivity, "USER_PHONE", "");
                        }
                    } else if (otpLayout.getVisibility() == View.VISIBLE) {
                        if (otpEditText.getText().toString().length() > 0) {
                            verifyOtp();
                        } else {
                            AppUtils.showMessage(mActivity, "Please enter the OTP");
                        }
                    } else if (forgotLayout.getVisibility() == View.VISIBLE) {
                        if (forgotMobileEditText.getText().toString().length() > 0) {
                            forgotPassword();
                        } else {
                            AppUtils.showMessage(mActivity,
                                    getString(R.string.enter_mobile_msg));
                        }
                    }
                } else {
                    AppUtils.showMessage(mActivity,
                            getString(R.string.no_internet_connection));
                }
            }
        });

        // Clears the old field references before loading the parameters again. buildSignupFields
        // also removes the old views, so the references and the views start empty together.
        createAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(mActivity)) {
                    signupFields.clear();
                    loadSignupParameters(serviceId);
                } else {
                    AppUtils.showMessage(mActivity,
                            getString(R.string.no_internet_connection));
                }

            }
        });

        // Swaps the login panel for the forgot panel with a slide-out and a slide-up. Hiding
        // emailLayout is what lets the login button's forgot branch take effect.
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(mActivity)) {
                    Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_down);
                    emailLayout.startAnimation(animation);
                    emailLayout.setVisibility(View.GONE);
                    forgotLayout.setVisibility(View.VISIBLE);
                    loginButton.setText(getString(R.string.btn_send));
                    Animation animation1 = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_dialog);
                    forgotLayout.startAnimation(animation1);
                } else {
                    AppUtils.showMessage(mActivity,
                            getString(R.string.no_internet_connection));
                }

            }
        });


        // Wrapping the string resource in <u> and parsing it with Html.fromHtml underlines the
        // link text.
        changeMobileView.setText(
                Html.fromHtml("<u>" + getString(R.string.change_number) + "</u>"));
        resendOtpView.setText(
                Html.fromHtml("<u>" + getString(R.string.resend_otp) + "</u>"));
        // Returns from the OTP panel to the login panel so a different number can be entered; the
        // next login overwrites mobileNumber.
        changeMobileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(mActivity)) {
                    Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_down);
                    otpLayout.startAnimation(animation);
                    otpLayout.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.VISIBLE);
                    loginButton.setText(getString(R.string.login_btn_text));
                    Animation animation1 = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_dialog);
                    emailLayout.startAnimation(animation1);
                } else {
                    AppUtils.showMessage(mActivity,
                            getString(R.string.no_internet_connection));
                }
            }
        });
        resendOtpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(mActivity)) {
                    resendOtp();
                } else {
                    AppUtils.showMessage(mActivity,
                            getString(R.string.no_internet_connection));
                }

            }
        });
        // The same enabled-logo URL is loaded into all four logo views, with the local placeholder
        // drawable shown until the image loads.
        Picasso.with(mActivity)
                .load(serviceProvider.logo_enable)
                .placeholder(R.mipmap.hachback)
                .into(providerLogo);
        Picasso.with(mActivity)
                .load(serviceProvider.logo_enable)
                .placeholder(R.mipmap.hachback)
                .into(providerLogo2);
        Picasso.with(mActivity)
                .load(serviceProvider.logo_enable)
                .placeholder(R.mipmap.hachback)
                .into(providerLogo3);
        Picasso.with(mActivity)
                .load(serviceProvider.logo_enable)
                .placeholder(R.mipmap.hachback)
                .into(providerLogo4);
        // The link reads as the create-account string, a space, serviceName and a question mark,
        // all underlined.
        createAccountView.setText(
                Html.fromHtml("<u>" + getString(R.string.create_account) + " " + serviceName + "?" + "</u>"));

        // The clear icon is visible exactly while the field has text. The same watcher pattern
        // repeats for the password, OTP and forgot fields.
        mobileEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    clearMobileImage.setVisibility(View.VISIBLE);
                } else {
                    clearMobileImage.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    clearPasswordImage.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordImage.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        otpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    clearOtpImage.setVisibility(View.VISIBLE);
                } else {
                    clearOtpImage.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        forgotMobileEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    clearForgotImage.setVisibility(View.VISIBLE);
                } else {
                    clearForgotImage.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Setting empty text also fires the watcher with length 0; the icon is hidden here
        // directly as well.
        clearMobileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileEditText.setText("");
                clearMobileImage.setVisibility(View.INVISIBLE);
            }
        });

        clearPasswordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText("");
                clearPasswordImage.setVisibility(View.INVISIBLE);
            }
        });

        clearOtpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otpEditText.setText("");
                clearOtpImage.setVisibility(View.INVISIBLE);
            }
        });

        clearForgotImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotMobileEditText.setText("");
                clearForgotImage.setVisibility(View.INVISIBLE);
            }
        });

        // The dialog is shown before the delayed task is posted, so the screen spinner stays up
        // for one second after the dialog appears.
        dialog.show();
        // A Handler made on the main thread runs the task on the UI thread, and it runs even if
        // the dialog was closed in the meantime. This class only reads the guide preference, so
        // BlankActivity starts on every open until something else sets it to true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                if (!AppUtils.getBooleanPreference(mActivity, "IS_APP_GUIDE_FOR_COMFIRM_SHOWN", false)) {
                    Intent intent = new Intent(mActivity, BlankActivity.class);
                    startActivity(intent);
                }
            }
        }, 1000);

    }

    /**
     * Asks the server to send a new OTP for the stored user, whose USER_ID defaults to "" here.
     * The dialog spinner shows progress.
     */
    private void resendOtp() {
        dialogProgressBar.setVisibility(View.VISIBLE);
        ArrayList<String> valuesList = new ArrayList<>();
        valuesList.add("resendOTP513");
        valuesList.add(AppUtils.getStringPreference(mActivity, "USER_ID", ""));
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class)
                .resendOtpResponse(
                        AppUtils.getStringPreference(mActivity, "USER_ID", ""),
                        AppUtils.buildRequestHash(valuesList),
                        AppUtils.getRequestKey(),
                        new Callback<RegisterUserResponse>() {
                            @Override
                            public void success(RegisterUserResponse response, Response response1) {
                                dialogProgressBar.setVisibility(View.GONE);
                                if (response != null) {
                                    handleResendOtpResponse(response);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                dialogProgressBar.setVisibility(View.GONE);
                            }
                        });

    }

    /**
     * Shows the server's message whatever the status, and the OTP panel stays open.
     */
    private void handleResendOtpResponse(RegisterUserResponse response) {
        if (response.status.equalsIgnoreCase("success")) {
            AppUtils.showMessage(mActivity, response.message);
        } else {
            AppUtils.showMessage(mActivity, response.message);
        }
    }

    /**
     * Sends the number typed in the forgot field together with selectedServiceId; the login
     * handler has already checked that the field is not empty. The hash covers the tag, number and
     * service id. Platform, device info and device id are sent as extra fields.
     */
    private void forgotPassword() {
        dialogProgressBar.setVisibility(View.VISIBLE);
        ArrayList<String> valuesList = new ArrayList<>();
        valuesList.add("appForgotPassword501");
        valuesList.add(forgotMobileEditText.getText().toString());
        valuesList.add(selectedServiceId);
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class)
                .forgotPasswordResponse(
                        selectedServiceId,
                        forgotMobileEditText.getText().toString(),
                        "android",
                        AppUtils.getDeviceInfo(mActivity),
                        AppUtils.getDeviceId(mActivity),
                        AppUtils.buildRequestHash(valuesList),
                        AppUtils.getRequestKey(),
                        new Callback<RegisterUserResponse>() {
                            @Override
                            public void success(RegisterUserResponse response, Response response1) {
                                if (response != null) {
                                    handleForgotPasswordResponse(response);
                                }
                                dialogProgressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                dialogProgressBar.setVisibility(View.GONE);
                            }
                        });
    }

    /**
     * Shows the server's message in both outcomes, and the dialog remains on the forgot panel.
     */
    private void handleForgotPasswordResponse(RegisterUserResponse response) {
        if (response.status.equalsIgnoreCase("success")) {
            AppUtils.showMessage(mActivity, response.message);
        } else {
            AppUtils.showMessage(mActivity, response.message);
        }
    }

    /**
     * Accepts only a number whose trimmed length is exactly 10 and whose untrimmed text starts
     * with 7, 8 or 9. For example, "9876543210" passes, " 9876543210" passes the length test but
     * fails the prefix test, and "6123456789" fails. The untrimmed text goes into mobileNumber.
     */
    private void loginWithMobile() {

        if (mobileEditText.getText().toString().trim().length() == 10 && isValidMobilePrefix()) {
            // The callers have already checked the network, so this inner check normally passes;
            // when it does not, nothing is shown.
            if (AppUtils.isNetworkAvailable(mActivity)) {
                mobileNumber = mobileEditText.getText().toString();
                loginUser();
            }
        } else {
            AppUtils.showMessage(mActivity,
                    getString(R.string.enter_mobile_msg));
        }
    }

    /**
     * Checks only the first character; the length rule is applied in loginWithMobile.
     */
    private boolean isValidMobilePrefix() {
        return mobileEditText.getText().toString().startsWith("7") ||
                mobileEditText.getText().toString().startsWith("8") ||
                mobileEditText.getText().toString().startsWith("9");
    }

    /**
     * Sends the typed number and password with serviceName, serviceId, device details and fixed
     * literal values, which are sent as they stand. The hash input is the tag, number, serviceId
     * and user id. Unlike the other dialog requests, a failure here shows the RetrofitError
     * message.
     */
    private void loginUser() {
        dialogProgressBar.setVisibility(View.VISIBLE);
        ArrayList<String> valuesList = new ArrayList<>();
        valuesList.add("loginUser502");
        valuesList.add(mobileEditText.getText().toString());
        valuesList.add(serviceId);
        valuesList.add(AppUtils.getStringPreference(mActivity, "USER_ID", "-1"));
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class)
                .getLoginUserResponse(
                        AppUtils.getStringPreference(mActivity, "USER_ID", "-1"),
                        mobileEditText.getText().toString(),
                        passwordEditText.getText().toString(),
                        serviceName,
                        serviceId,
                        AppUtils.getDeviceId(mActivity),
                        "android",
                        "0",
                        "3.4.2.2",
                        "xxhdpi",
                        "sfsdfsdffdfadsfdsfcxzcxz",
                        AppUtils.getDeviceInfo(mActivity),
                        AppUtils.buildRequestHash(valuesList),
                        AppUtils.getRequestKey(),
                        new Callback<LoginDetailsResponse>() {
                            @Override
                            public void success(LoginDetailsResponse loginDetailsResponse,
                                                Response response) {
                                dialogProgressBar.setVisibility(View.GONE);
                                if (loginDetailsResponse != null) {
                                    handleLoginResponse(loginDetailsResponse);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                dialogProgressBar.setVisibility(View.GONE);
                                AppUtils.showMessage(mActivity, error.getMessage());
                            }
                        });
    }

    /**
     * On success with OTP required, only selected id 6 moves to the OTP panel, and other ids see
     * no change. On success with no OTP, it connects with an empty token, closes the dialog and
     * stores list.auth_token when non-empty. A null otpRequired counts as no OTP. A non-success
     * status shows the server message.
     */
    private void handleLoginResponse(LoginDetailsResponse loginDetailsResponse) {
        if (loginDetailsResponse.status.equalsIgnoreCase("success")) {
            if (loginDetailsResponse.otpRequired != null &&
                    loginDetailsResponse.otpRequired.equalsIgnoreCase("Y")) {
                if (Integer.valueOf(selectedServiceId) == 6) {
                    AppUtils.showMessage(mActivity, "OTP sent to your mobile number");
                    otpLayout.setVisibility(View.VISIBLE);
                    loginButton.setText("Confirm OTP");
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_dialog);
                    otpLayout.startAnimation(animation);
                    emailLayout.setVisibility(View.GONE);
                }
            } else {
                // The connect request goes out with an empty token; the token from this response
                // is only saved to preferences.
                connectUser("");
                dialog.dismiss();
                if (loginDetailsResponse.list.auth_token != null && !loginDetailsResponse.list.auth_token.equalsIgnoreCase("")) {
                    AppUtils.saveStringPreference(mActivity, "MERU_AUTH_TOKEN", loginDetailsResponse.list.auth_token);
                }

            }
        } else {
            AppUtils.showMessage(mActivity, loginDetailsResponse.message);
        }
    }

    /**
     * Walks the fields in order and stops at the first empty one. For example, with Name "A" and
     * an empty Email, the message is "Please enter the " followed by the Email hint. submitSignup
     * runs only when every field has text. With no fields at all, isValidData stays false and
     * nothing is submitted.
     */
    private void validateSignupFields() {
        boolean isValidData = false;
        for (int i = 0; i < signupFields.size(); i++) {
            if (signupFields.get(i).getText().toString().length() > 0) {
                isValidData = true;
            } else {
                isValidData = false;
                AppUtils.showMessage(mActivity,
                        "Please enter the "
                                + signupFields.get(i).getHint());
                break;
            }
        }

        if (isValidData) {
            submitSignup();
        }
    }

    /**
     * Pairs each field's text with its tag, the server field_parameter, and sends the pairs as
     * JSON built by AppUtils.toJsonString. It relies on every field carrying the tag set in
     * buildSignupFields. USER_ID defaults to "1".
     */
    private void submitSignup() {
        ArrayList<SignupParametersModel> parameters = new ArrayList<>();
        for (int i = 0; i < signupFields.size(); i++) {
            parameters.add(new SignupParametersModel(signupFields.get(i).getText().toString(),
                    signupFields.get(i).getTag().toString()));
        }
        ArrayList<String> valuesList = new ArrayList<>();
        valuesList.add("appSignup509");
        valuesList.add(AppUtils.getStringPreference(mActivity, "USER_ID", "1"));
        valuesList.add(AppUtils.getDeviceId(mActivity));
        valuesList.add(serviceId);
        WebserviceBuilder.CabsWala cabsWala = ZalrevikServiceClient.getInstance()
                .getService(mActivity, WebserviceBuilder.CabsWala.class);
        // The dialog spinner appears only once the request is about to be sent, after the
        // parameters and hash input are built.
        dialogProgressBar.setVisibility(View.VISIBLE);
        cabsWala.getAppSignupResponse(
                AppUtils.getStringPreference(mActivity, "USER_ID", "1"),
                serviceId, AppUtils.toJsonString(parameters), AppUtils.getDeviceId(mActivity),
                AppUtils.getDeviceInfo(mActivity),
                AppUtils.buildRequestHash(valuesList),
                AppUtils.getRequestKey(),
                new Callback<SignupResponse>() {
                    @Override
                    public void success(SignupResponse signupResponse, Response response) {
                        dialogProgressBar.setVisibility(View.GONE);
                        if (signupResponse != null) {
                            handleSignupResponse(signupResponse);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        dialogProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * On success the mobile number is captured first, so verifyOtp has a number if the OTP panel
     * is shown. otpRequired "Y" moves to the OTP panel; any other value connects, closes the
     * dialog and confirms the new account.
     */
    private void handleSignupResponse(SignupResponse response) {
        if (response.status.equalsIgnoreCase("success")) {
            captureMobileFromFields();
            if (response.otpRequired.equalsIgnoreCase("Y")) {
                otpLayout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_dialog);
                otpLayout.startAnimation(animation);
                signupLayout.setVisibility(View.GONE);
                loginButton.setText("Confirm OTP");
                AppUtils.showMessage(mActivity, "OTP sent to your mobile number");
            } else {
                connectUser("");
                dialog.dismiss();
                AppUtils.showMessage(mActivity, "Account created successfully.");
            }

        } else {
            AppUtils.showMessage(mActivity, response.message);
        }
    }

    /**
     * Takes the first field whose tag equals "mobile", ignoring case. If no field matches,
     * mobileNumber keeps its earlier value.
     */
    private void captureMobileFromFields() {
        for (int i = 0; i < signupFields.size(); i++) {
            if (signupFields.get(i).getTag().toString().equalsIgnoreCase("mobile")) {
                mobileNumber = signupFields.get(i).getText().toString();
                break;
            }
        }
    }

    /**
     * Sends mobileNumber, the typed code and serviceId, so a login or sign-up must have set
     * mobileNumber before this step. The hash input orders number, serviceId then code, while the
     * fields send code before serviceId.
     */
    private void verifyOtp() {
        dialogProgressBar.setVisibility(View.VISIBLE);
        ArrayList<String> valuesList = new ArrayList<>();
        valuesList.add("otpUser503");
        valuesList.add(mobileNumber);
        valuesList.add(serviceId);
        valuesList.add(otpEditText.getText().toString());
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class)
                .getOTPResponse(
                        AppUtils.getStringPreference(mActivity, "USER_ID", ""),
                        mobileNumber,
                        otpEditText.getText().toString(),
                        serviceId,
                        "android",
                        AppUtils.getDeviceInfo(mActivity),
                        AppUtils.buildRequestHash(valuesList),
                        AppUtils.getRequestKey(),
                        new Callback<SignupResponse>() {
                            @Override
                            public void success(SignupResponse response, Response response1) {
                                dialogProgressBar.setVisibility(View.GONE);
                                if (response != null) {
                                    handleOtpResponse(response);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                dialogProgressBar.setVisibility(View.GONE);
                            }
                        });
    }

    /**
     * Requires two checks to pass: the outer status, then list.status equal to SUCCESS ignoring
     * case. Only then is the dialog closed and connectUser called. An inner failure keeps the OTP
     * panel open for another try.
     */
    private void handleOtpResponse(SignupResponse response) {
        if (response.status.equalsIgnoreCase("success")) {
            if (response.list.status.equalsIgnoreCase("SUCCESS")) {
                dialog.dismiss();
                connectUser("");
            } else {
                AppUtils.showMessage(mActivity, "Please enter the correct OTP");
            }

        } else {
            AppUtils.showMessage(mActivity, response.message);
        }
    }

    /**
     * The parameter shadows the field of the same name, and the create-account link passes that
     * field in.
     */
    private void loadSignupParameters(String serviceId) {
        dialogProgressBar.setVisibility(View.VISIBLE);
        ArrayList<String> valuesList = new ArrayList<>();
        valuesList.add("appSignupParameters510");
        valuesList.add(serviceId);
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.GetApis.class)
                .getappSignupParametersResponse(
                        serviceId,
                        AppUtils.buildRequestHash(valuesList),
                        AppUtils.getRequestKey(),
                        new Callback<AppSignUpParametersResponse>() {
                            @Override
                            public void success(
                                    AppSignUpParametersResponse response, Response response1) {
                                dialogProgressBar.setVisibility(View.GONE);
                                if (response != null) {
                                    handleSignupParametersResponse(response);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                dialogProgressBar.setVisibility(View.GONE);
                            }
                        });
    }

    /**
     * Moves to the sign-up panel only when at least one field definition arrives. An empty list or
     * a failed status leaves the login panel as it is, with no message.
     */
    private void handleSignupParametersResponse(AppSignUpParametersResponse response) {
        if (response.status.equalsIgnoreCase("success")) {
            if (response.list != null && response.list.size() > 0) {
                emailLayout.setVisibility(View.INVISIBLE);
                dynamicFieldsContainer.setVisibility(View.VISIBLE);
                signupLayout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_dialog);
                signupLayout.startAnimation(animation);
                loginButton.setText("Signup");
                buildSignupFields(response.list);
            }
        }
    }

    /**
     * Inflates one row per definition, in order, and appends each row's EditText to signupFields.
     * The tag holds field_parameter for submitSignup, and the hint holds field_name for validation
     * messages. Known field types set the input type and prefill stored user data where a
     * preference exists.
     */
    private void buildSignupFields(ArrayList<AppSignUpParametersResponse.AppSignupParameters> list) {
        dynamicFieldsContainer.removeAllViews();
        if (list != null && list.size() > 0) {
            LayoutInflater inflater =
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < list.size(); i++) {
                // Inflating with a null parent drops the row root's layout params, which is why
                // the EditText's own params are set explicitly below.
                View customView = inflater.inflate(R.layout.layout_buy_location, null);
                dynamicFieldsContainer.addView(customView);
                EditText editText = (EditText) customView.findViewById(R.id.edt_field);
                AppSignUpParametersResponse.AppSignupParameters signupParameters = list.get(i);
                editText.setTag(signupParameters.field_parameter);
                editText.setHint(signupParameters.field_name);
                // Ten dp of left padding replaces any padding set in the row layout.
                editText.setPadding(dpToPx(10), 0, 0, 0);
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                // For three definitions, indices 0 and 1 keep Next, and index 2 gets Done, which
                // submits through validateSignupFields.
                if (i == list.size() - 1) {
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                if (AppUtils.isNetworkAvailable(mActivity)) {
                                    validateSignupFields();
                                } else {
                                    AppUtils.showMessage(mActivity,
                                            getString(R.string.no_internet_connection));
                                }
                            }
                            return false;
                        }
                    });
                }
                // Email, number and name fields are prefilled from USER_EMAIL, USER_PHONE and
                // USER_NAME; password fields get no prefill; any other type is plain text.
                if (signupParameters.field_type.equalsIgnoreCase("email")) {
                    editText.setInputType(
                            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                    editText.setText(AppUtils.getStringPreference(this, "USER_EMAIL", ""));
                } else if (signupParameters.field_type.equalsIgnoreCase("number")) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setText(AppUtils.getStringPreference(this, "USER_PHONE", ""));
                } else if (signupParameters.field_type.equalsIgnoreCase("password")) {
                    // The password variation is combined with TYPE_CLASS_TEXT because a variation
                    // only takes effect together with its class.
                    editText.setInputType(
                            InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else if (signupParameters.field_type.equalsIgnoreCase("name")) {
                    editText.setText(AppUtils.getStringPreference(this, "USER_NAME", ""));
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // Full width, 50 dp tall and no margins, with the height converted to pixels
                // through dpToPx.
                TableRow.LayoutParams tableParams =
                        new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                dpToPx(50));
                tableParams.setMargins(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
                editText.setLayoutParams(tableParams);
                signupFields.add(editText);
            }
        }
    }

    /**
     * Converts dp to pixels using the display density and truncates toward zero; at density 3.0,
     * dpToPx(10) is 30 and dpToPx(50) is 150.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics());
        return px;
    }
}
