/*
 * Robolectric tests of the ride screen's booking dialog for each car provider. A test opens
 * RideNowActivity and taps a car by index. It then drives the dialog's login, sign-up, OTP,
 * forgot-password, coupon and confirm steps through its single main button, checking toasts, shown
 * sections and stored tokens against the test backend. dialogAfter and press do the waiting: the
 * dialog appears and each server call completes asynchronously, so a step only moves on once the
 * new dialog shows, or the progress bar is gone and the button is enabled again.
 */
package com.alnolor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utilities.AppUtils;
import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingTest extends RideTestBase {

    /** The booking dialog that shows after a car tap (a new one, not previous). */
    private Dialog dialogAfter(Dialog previous) {
        // Passing null accepts any showing dialog. Passing the old one waits until a different
        // dialog has replaced it, since the old one may still be the latest shown.
        waitUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static boolean shown(Dialog d, int id) {
        return d.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** Taps the dialog's main button and waits until the server's answer is handled. */
    private void press(Dialog d) {
        Button button = (Button) d.findViewById(R.id.btn_login);
        button.performClick();
        // Waits until the progress bar is hidden and the button enabled, which the test takes to
        // mean the answer has been handled.
        waitUntil(() -> d.findViewById(R.id.progress_bar2).getVisibility() != View.VISIBLE && button.isEnabled());
    }

    private void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void redirectCarOpensTheProviderStorePage() {
        RideNowActivity ride = openRideScreen();
        tapCar(ride, 7);
        // This car is not booked in the app: the tap opens a store page with ACTION_VIEW instead.
        Intent store = shadowOf(ride).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ubercab", store.getDataString());
    }

    @Test
    public void olaWebLoginConnectsTheAccountAndOpensConfirm() {
        RideNowActivity ride = openRideScreen();
        tapCar(ride, 1);
        WebViewActivity web = startNext(ride, WebViewActivity.class);
        WebView webView = (WebView) web.findViewById(R.id.webView);
        // The state the screen put in the login URL; the redirect must echo it to be accepted.
        String state = Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("state");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A redirect with a different state is ignored: the activity stays open and no token is
        // stored.
        client.onPageFinished(webView, "https://www.redirect-host.example/#access_token=forged&state=other");
        assertTrue(!web.isFinishing() && AppUtils.getPreference(app, "OLA_ACCESS_TOKEN", "").isEmpty());
        client.onPageFinished(webView, "https://www.redirect-host.example/#access_token=ola-token-1&state=" + state);
        waitUntil(web::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals("ola-token-1", AppUtils.getPreference(app, "OLA_ACCESS_TOKEN", ""));

        // Hands the web login's RESULT_OK back to the ride screen, which then shows the confirm
        // step.
        shadowOf(ride).receiveResult(shadowOf(ride).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Dialog d = dialogAfter(null);
        assertTrue(shown(d, R.id.rel_confirm_layout) && shown(d, R.id.rel_login2));
    }

    @Test
    public void aConnectStatusWithoutProvidersTakesTheLoadingOverlayAway() {
        RideNowActivity ride = openRideScreen();
        backend.answer("getConnectStatus", 200, "{\"status\":\"success\",\"message\":\"No providers\",\"list\":[]}");
        tapCar(ride, 2);
        // The overlay covers the screen while the connect status is fetched. It is removed even
        // when the list comes back empty, and the server's message shows as a toast.
        assertEquals(View.VISIBLE, ride.findViewById(R.id.rel_transperant_layer).getVisibility());
        waitUntil(() -> ride.findViewById(R.id.rel_transperant_layer).getVisibility() == View.GONE);
        assertEquals("No providers", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCarThatNeedsADropOffOpensTheAddressPickerFirstAndBackReturnsIt() {
        // No drop-off is given, so a car that needs one sends the rider to SelectAddressActivity
        // first.
        RideNowActivity ride = openRideScreen(PICKUP_LAT, PICKUP_LNG, "", "", "");
        Intent picker = null;
        for (String address : new String[] {PICKUP, DROP}) { // the pickup itself is refused
            tapCar(ride, 2);
            waitUntil(() -> shadowOf(ride).peekNextStartedActivityForResult() != null);
            picker = shadowOf(ride).getNextStartedActivityForResult().intent;
            assertEquals(SelectAddressActivity.class.getName(), picker.getComponent().getClassName());
            assertEquals(2, picker.getIntExtra("IS_FROM", 0));
            shadowOf(ride).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ADDRESS", address)
                    .putExtra("LATITUDE", DROP_LAT).putExtra("LONGITUDE", DROP_LNG));
        }
        assertEquals(ride.getString(R.string.pickup_and_dropoff), ShadowToast.getTextOfLatestToast());
        Dialog d = dialogAfter(null);
        assertTrue(shown(d, R.id.rel_edt_container) && shown(d, R.id.tv_create_account));
        // Back returns the chosen drop-off to the caller in the result intent.
        ride.onBackPressed();
        assertEquals(DROP, shadowOf(ride).getResultIntent().getStringExtra("ADDRESS"));
    }

    @Test
    public void createAProviderAccountLogInAndBookShowingTheGuideOnce() {
        RideNowActivity ride = openRideScreen();
        tapCar(ride, 2);
        Dialog d = dialogAfter(null);
        assertTrue(shown(d, R.id.rel_edt_container) && shown(d, R.id.tv_forgot_password));

        // the guide overlay shows over the first login step
        BlankActivity guide = startNext(ride, BlankActivity.class);
        // The guide's button is found by its text, with findText searching the whole decor view.
        findText(guide.getWindow().getDecorView(), guide.getString(R.string.btn_got_it)).performClick();
        assertTrue(guide.isFinishing());
        // Dismissing the guide stores this flag, which later login steps read to skip it.
        assertTrue(AppUtils.getBooleanPreference(app, "IS_APP_GUIDE_FOR_COMFIRM_SHOWN", false));

        // create account: the server's fields, prefilled from the profile
        d.findViewById(R.id.tv_create_account).performClick();
        waitUntil(() -> shown(d, R.id.rel_register));
        LinearLayout fields = (LinearLayout) d.findViewById(R.id.ll_edittext_container);
        // The sign-up fields come from the server's list: four here, the third prefilled with the
        // profile's mobile.
        assertEquals(4, fields.getChildCount());
        assertEquals(MOBILE, ((EditText) fields.getChildAt(2).findViewById(R.id.edt_field)).getText().toString());
        press(d);
        // Pressing while the password is still empty fails with a toast naming that field.
        assertEquals("Please enter the Password", ShadowToast.getTextOfLatestToast());
        ((EditText) fields.getChildAt(3).findViewById(R.id.edt_field)).setText("meru-pass");
        press(d);

        // Meru asks to log in after sign-up
        assertTrue(shown(d, R.id.rel_edt_container));
        type(d, R.id.edt_email, MOBILE);
        type(d, R.id.edt_password, "meru-pass");
        press(d);
        assertTrue(shown(d, R.id.rel_confirm_layout));
        // Login stores the provider's auth token in preferences.
        assertTrue(AppUtils.getPreference(app, "MERU_AUTH_TOKEN", "").startsWith("auth_"));

        // On the confirm step the same button books the ride and opens its details with a numeric
        // booking id.
        press(d);
        Intent details = startNext(ride, BookHistoryActivity.class).getIntent();
        assertTrue(details.getStringExtra("BOOKING_ID").matches("\\d+"));
        assertTrue(details.getBooleanExtra("IS_FROM_BOOKING_FLOW", false));
        assertEquals("accepted", details.getStringExtra("BOOKING_STATUS"));

        // remembered: another provider's login step shows no guide
        tapCar(ride, 9);
        dialogAfter(d);
        // The guide would start one second after the login step shows, so two idle seconds prove
        // it does not come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(ride).getNextStartedActivity());
    }

    @Test
    public void loginChecksTheMobileWrongPasswordShowsTheServersMessageForgotPasswordAndCoupon() throws Exception {
        // Registers an account on the backend first, so this test logs in rather than signing up.
        post("appSignup", "userId", "999", "serviceId", "2", "userdata_json", "[{\"field_parameter\":\"name\",\"field_val\":\"B\"},"
                + "{\"field_parameter\":\"email\",\"field_val\":\"b@c.in\"},{\"field_parameter\":\"mobile\",\"field_val\":"
                + "\"9123456780\"},{\"field_parameter\":\"password\",\"field_val\":\"right\"}]");
        RideNowActivity ride = openRideScreen();
        tapCar(ride, 2);
        Dialog d = dialogAfter(null);
        startNext(ride, BlankActivity.class); // the guide, one second after the login step shows

        // A nine-digit mobile is refused with the enter-mobile message.
        type(d, R.id.edt_email, "123456780");
        press(d);
        assertEquals(ride.getString(R.string.enter_mobile_msg), ShadowToast.getTextOfLatestToast());
        type(d, R.id.edt_email, "9123456780");
        type(d, R.id.edt_password, "wrong");
        press(d);
        // The wrong password's toast is the server's text, and the login step stays shown.
        waitForToast("The Meru password is incorrect");
        assertTrue(shown(d, R.id.rel_edt_container));

        d.findViewById(R.id.tv_forgot_password).performClick();
        // The forgot-password step takes the mobile number in its own field.
        type(d, R.id.edt_coupon_code2, "9123456780");
        press(d);
        waitForToast("A new Meru password has been sent to 9123456780");
        d.findViewById(R.id.btn_cancel).performClick();

        // The backend's new password is read with lastOtp and used to log in after the forgot step
        // is closed.
        type(d, R.id.edt_password, backend.lastOtp("9123456780"));
        press(d);
        assertTrue(shown(d, R.id.rel_confirm_layout) && shown(d, R.id.rel_login2));
        // An invalid coupon shows the server's message; a valid one books and opens the details.
        type(d, R.id.edt_coupon_code, "BOGUS");
        press(d);
        waitForToast("The coupon BOGUS is not valid");
        type(d, R.id.edt_coupon_code, "FIRST50");
        press(d);
        startNext(ride, BookHistoryActivity.class);
    }

    @Test
    public void megaSignsUpWithAnOtpAndLogsInWithMobileAndOtpWrongOtpShowsTheServersMessage() throws Exception {
        RideNowActivity ride = openRideScreen();
        tapCar(ride, 6);
        Dialog d = dialogAfter(null);
        // This provider logs in with an OTP, so the password row is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.rel_password).getVisibility());

        d.findViewById(R.id.tv_create_account).performClick();
        waitUntil(() -> shown(d, R.id.rel_register));
        press(d);
        assertTrue(shown(d, R.id.rel_confirm_otp));
        assertEquals(ride.getString(R.string.otp_sent), ShadowToast.getTextOfLatestToast());
        // Resending posts another OTP; the test later takes the latest one from the backend.
        d.findViewById(R.id.tv_resend_otp).performClick();
        waitForToast("OTP sent again to " + MOBILE);
        type(d, R.id.edt_otp_code, "0000"); // codes never start with 0
        press(d);
        waitForToast("The OTP you entered is incorrect");
        type(d, R.id.edt_otp_code, backend.lastOtp(MOBILE));
        press(d);
        assertTrue(shown(d, R.id.rel_confirm_layout));

        // after a disconnect: mobile only, then the OTP
        post("disconnectUser", "userId", userId, "serviceId", "6");
        d.findViewById(R.id.btn_cancel).performClick();
        tapCar(ride, 6);
        Dialog login = dialogAfter(d);
        type(login, R.id.edt_email, MOBILE);
        press(login);
        assertTrue(shown(login, R.id.rel_confirm_otp));
        type(login, R.id.edt_otp_code, backend.lastOtp(MOBILE));
        press(login);
        assertTrue(shown(login, R.id.rel_confirm_layout));
    }

    /**
     * Depth-first search from root for the first TextView whose text equals the given string, or
     * null.
     */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
