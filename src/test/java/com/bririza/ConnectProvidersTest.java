/*
 * Tests the screen that links the user's ride-provider accounts, with rows in the priority order
 * noted below. Each provider connects by its own route. One uses a web login whose token returns
 * through onActivityResult. One creates a new account from server-supplied fields in a dialog. One
 * uses a separate sign-in activity whose redirect code is exchanged for a token. Others log in
 * with mobile and password, or with mobile and OTP. Disconnecting asks for confirmation and
 * affects only the chosen row. Helpers map adapter positions to laid-out children and wait for
 * status text.
 */
package com.bririza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alnolor.BlankActivity;
import com.alnolor.WebViewActivity;
import com.utilities.AppUtils;
import com.zalrevik.R;
import com.zalrevik.UberLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectProvidersTest extends MenuTestBase {

    // rows in priority order: Ola (1), Meru (2), Mega (6), Uber (7), TabCab (8), EasyCab (9)
    private static final int OLA = 0, MERU = 1, MEGA = 2, UBER = 3, TABCAB = 4;

    /**
     * Set by openConnect; every helper below reads it, so openConnect must run first.
     */
    private ConnectWithCarActivity connect;

    private void openConnect() {
        connect = open(ConnectWithCarActivity.class);
        // Waits for more than four laid-out rows, not for the adapter count, so the first five
        // positions can be reached by getChildAt.
        waitUntil(() -> list().getChildCount() > 4);
    }

    private ListView list() {
        return connect.findViewById(R.id.list_service_providers);
    }

    private void tap(int position) {
        // Adapter positions become child indexes by subtracting the first visible position. A row
        // scrolled out of view gives null and the click throws.
        list().getChildAt(position - list().getFirstVisiblePosition()).findViewById(R.id.rel_main_layout).performClick();
    }

    private String status(int position) {
        return text(list().getChildAt(position - list().getFirstVisiblePosition()), R.id.tv_connected_status);
    }

    private void waitForStatus(int position, String expected) {
        // Checking the child count first keeps status from calling getChildAt on a row that is not
        // laid out yet.
        waitUntil(() -> list().getChildCount() > position && status(position).equals(expected));
    }

    private Dialog tapForDialog(int position) {
        tap(position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A provider account made on the backend replacement by another app user (service 6 verifies an OTP). */
    private void providerAccount(String serviceId, String mobile, String password) {
        // Created under userId "other", so the account exists for a different app user than the
        // one signed in. Mobile and password are pasted into the JSON without escaping.
        post("appSignup", "userId", "other", "serviceId", serviceId, "userdata_json", "[{\"field_val\":\"Ravi\",\"field_parameter\":\"name\"},"
                + "{\"field_val\":\"r@mail.example\",\"field_parameter\":\"email\"},{\"field_val\":\"" + mobile
                + "\",\"field_parameter\":\"mobile\"},{\"field_val\":\"" + password + "\",\"field_parameter\":\"password\"}]");
        // Only for serviceId "6" is the account then verified with the OTP the backend recorded
        // for that mobile.
        if (serviceId.equals("6")) post("otpUser", "userId", "other", "Mobile", mobile, "serviceId", "6", "otpCode", backend.lastOtp(mobile));
    }

    @Test
    public void providersConnectByWebLoginNewAccountOrSignInScreenAndDisconnect() {
        signedInUser();
        openConnect();
        assertEquals(6, list().getAdapter().getCount());
        // Only laid-out rows are checked, while the adapter holds all six.
        for (int i = 0; i < list().getChildCount(); i++) assertEquals("Not Connected", status(i));
        ViewGroup decor = (ViewGroup) connect.getWindow().getDecorView();
        // The showcase hint is the last view added to the decor view.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialShowcaseView); // the hint on row 2

        // Ola: the web login (request code 6) hands a token back
        tap(OLA);
        ShadowActivity.IntentForResult web = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(6, web.requestCode);
        WebViewActivity login = Robolectric.buildActivity(WebViewActivity.class, web.intent).setup().get();
        WebView page = login.findViewById(R.id.webView);
        // The redirect echoes the state parameter from the loaded login URL, so it matches the
        // request that started the login.
        String state = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("state");
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.redirect-host.example/#access_token=ola-tok&state=" + state);
        waitUntil(login::isFinishing);
        // receiveResult hands the login screen's result to onActivityResult, as the framework
        // would when that screen finishes.
        shadowOf(connect).receiveResult(web.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitForStatus(OLA, "Connected");

        // Meru: create an account with the server's fields (prefilled from the profile; all required)
        shadowOf(connect).clearNextStartedActivities();
        Dialog dialog = tapForDialog(MERU);
        dialog.findViewById(R.id.tv_create_account).performClick();
        LinearLayout fields = dialog.findViewById(R.id.ll_edittext_container);
        waitUntil(() -> fields.getChildCount() == 4);
        assertEquals("Asha Rao", text(fields.getChildAt(0), R.id.edt_field));
        // The prefilled mobile is the one MenuTestBase gave the signed-in profile. The name field
        // is prefilled from the profile too.
        assertEquals(mobile, text(fields.getChildAt(2), R.id.edt_field));
        dialog.findViewById(R.id.btn_login).performClick();
        // An empty required field is refused with a toast naming it, and no account is created
        // yet.
        assertEquals("Please enter the Password", toast());
        type(fields.getChildAt(3), R.id.edt_field, "meru-pass");
        dialog.findViewById(R.id.btn_login).performClick();
        waitForToast("Account created successfully.");
        assertFalse(dialog.isShowing());
        waitForStatus(MERU, "Connected");
        startNext(connect, BlankActivity.class); // the guide, a second after the dialog opened

        // Uber: its sign-in screen (request code 1); the redirect's code is exchanged for a token that connects it
        tap(UBER);
        ShadowActivity.IntentForResult uber = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(1, uber.requestCode);
        UberLoginActivity signIn = Robolectric.buildActivity(UberLoginActivity.class, uber.intent).setup().get();
        WebView uberPage = signIn.findViewById(R.id.web_view);
        // The sign-in screen reads the code from this redirect URL and exchanges it for a token;
        // the access token is then stored with the tok_ prefix.
        shadowOf(uberPage).getWebViewClient().shouldOverrideUrlLoading(uberPage, "http://127.0.0.1/uber/redirect?code=c-7");
        waitUntil(signIn::isFinishing);
        shadowOf(connect).receiveResult(uber.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        waitForStatus(UBER, "Connected");
        assertTrue(AppUtils.getStringPreference(app, "UBER_ACCESS_TOKEN", "").startsWith("tok_"));

        // disconnect after confirming
        tap(OLA);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to disconnect this account?", shadowOf(confirm).getMessage().toString());
        // Confirming the positive button sends the disconnect. The other rows keep their status,
        // as checked on the next lines.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("You disconnected successfully.");
        waitForStatus(OLA, "Not Connected");
        assertEquals("Connected", status(MERU));
    }

    @Test
    public void connectDialogChecksTheMobileLogsInWithPasswordOrOtpAndResets() {
        signedInUser();
        // Setting this flag before opening keeps the guide from appearing on top of the dialogs in
        // this test.
        AppUtils.save(app, "IS_APP_GUIDE_FOR_COMFIRM_SHOWN", true);
        String tabMobile = "9811122233", megaMobile = "9822233344";
        providerAccount("8", tabMobile, "tab-pass");
        providerAccount("6", megaMobile, "");
        openConnect();

        // TabCab: mobile check, wrong password, forgot password, then the new password (keyboard Done)
        View tab = tapForDialog(TABCAB).getWindow().getDecorView();
        // The dialog rejects this ten-digit number locally with a toast.
        type(tab, R.id.edt_email, "6811122233");
        tab.findViewById(R.id.btn_login).performClick();
        assertEquals("Enter a valid mobile number", toast());
        type(tab, R.id.edt_email, tabMobile);
        type(tab, R.id.edt_password, "wrong");
        tab.findViewById(R.id.btn_login).performClick();
        waitForToast("The TabCab password is incorrect");
        // Forgot-password switches the dialog to a mobile field (edt_coupon_code2). The new
        // password sent there is what the backend records as the mobile's last OTP.
        tab.findViewById(R.id.tv_forgot_password).performClick();
        type(tab, R.id.edt_coupon_code2, tabMobile);
        tab.findViewById(R.id.btn_login).performClick();
        waitForToast("A new TabCab password has been sent to " + tabMobile);
        tab.findViewById(R.id.btn_cancel).performClick();
        type(tab, R.id.edt_password, backend.lastOtp(tabMobile));
        ((EditText) tab.findViewById(R.id.edt_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForStatus(TABCAB, "Connected");
        // This login stores an auth token preference whose value starts with "auth_".
        assertTrue(AppUtils.getStringPreference(app, "MERU_AUTH_TOKEN", "").startsWith("auth_"));

        // Mega (service 6): mobile only, then an OTP; resend, a wrong code, the right one
        Dialog mega = tapForDialog(MEGA);
        View m = mega.getWindow().getDecorView();
        // This provider has no password row; it signs in with the mobile number and an OTP only.
        assertEquals(View.GONE, m.findViewById(R.id.rel_password).getVisibility());
        type(m, R.id.edt_email, megaMobile);
        ((EditText) m.findViewById(R.id.edt_email)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForToast("OTP sent to your mobile number");
        m.findViewById(R.id.tv_resend_otp).performClick();
        waitForToast("OTP sent again to " + megaMobile);
        // "0000" is used as a code the backend does not accept, so the wrong-code toast appears.
        type(m, R.id.edt_otp_code, "0000");
        m.findViewById(R.id.btn_login).performClick();
        waitForToast("The OTP you entered is incorrect");
        type(m, R.id.edt_otp_code, backend.lastOtp(megaMobile));
        m.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> !mega.isShowing());
        waitForStatus(MEGA, "Connected");
    }
}
