/*
 * Tests for the login and forgot-password screens, built on SignInTestBase's helpers. signUp with
 * true creates a user that logs straight in, and with false one that the login sends to the OTP
 * screen. The tests cover a keyboard-done login that stores the profile, password masking and the
 * clear icons, and the order of checks: mobile, password, network, then the server's error. They
 * also cover the forgot-password flow and a city lookup that must run off the main thread,
 * observed through the HostGeocoder shadow.
 */
package com.cydatia;

import android.net.NetworkInfo;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alnolor.LandingScreenActivity;
import com.utilities.AppUtils;
import com.zalrevik.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends SignInTestBase {

    @Test
    public void verifiedUserLogsInWithKeyboardDoneAndProfileIsSaved() throws Exception {
        String mobile = newMobile();
        JSONObject user = signUp("Asha Rao", mobile, "secret1", "", true);

        LoginScreenActivity login = openLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.imgbtn_back).getVisibility());
        type(login, R.id.edt_email, mobile);
        type(login, R.id.edt_password, "secret1");
        ((EditText) login.findViewById(R.id.edt_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The home intent must clear the task, so going back cannot return to the login screen.
        assertTrue(clearsTask(nextIntent(login, LandingScreenActivity.class)));
        assertTrue(login.isFinishing());
        assertEquals(user.getString("userId"), AppUtils.getPreference(app, "USER_ID", ""));
        assertEquals("Asha Rao", AppUtils.getPreference(app, "USER_NAME", ""));
        assertEquals(mail(mobile), AppUtils.getPreference(app, "USER_EMAIL", ""));
        assertEquals(mobile, AppUtils.getPreference(app, "USER_PHONE", ""));
        // The default "none" makes the check tell a stored empty photo apart from a missing key.
        assertEquals("", AppUtils.getPreference(app, "USER_PHOTO", "none"));
        assertEquals(user.getString("refferal_code"), AppUtils.getPreference(app, "REFERRAL_CODE", ""));
    }

    @Test
    public void showPasswordTogglesMaskingAndClearIconsEmptyTheFields() {
        LoginScreenActivity login = openLogin();
        EditText password = (EditText) login.findViewById(R.id.edt_password);
        type(login, R.id.edt_email, "9876543210");
        type(login, R.id.edt_password, "secret1");
        assertEquals(View.VISIBLE, login.findViewById(R.id.img_clear_password).getVisibility());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        login.findViewById(R.id.rel_show_password).performClick();
        // A null transformation shows the password as plain text, and a second click must mask it
        // again.
        assertNull(password.getTransformationMethod());
        login.findViewById(R.id.rel_show_password).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        login.findViewById(R.id.img_clear_password).performClick();
        login.findViewById(R.id.img_clear_mobile).performClick();
        assertEquals("", text(login, R.id.edt_password));
        assertEquals("", text(login, R.id.edt_email));
        // After clearing, the icons become INVISIBLE rather than GONE, so the field layout keeps
        // its space.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.img_clear_password).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.img_clear_mobile).getVisibility());
    }

    @Test
    public void loginChecksMobileThenPasswordThenNetworkThenTheServer() throws Exception {
        String mobile = newMobile();
        signUp("Ravi Kumar", mobile, "secret1", "", true);
        LoginScreenActivity login = openLogin();
        View button = login.findViewById(R.id.btn_login);

        // With both fields empty, only the mobile error appears, which shows the mobile check runs
        // first.
        button.performClick();
        assertEquals("Enter a valid mobile number", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edt_email, mobile);
        button.performClick();
        assertEquals("Enter the password", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edt_password, "wrong");
        // setNetwork returns the previous state, which is restored below so the last attempt
        // reaches the server.
        NetworkInfo network = setNetwork(null);
        button.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        setNetwork(network);
        button.performClick();
        waitForToast("The password is incorrect");
        // A wrong password starts no screen, keeps the login open and hides the progress bar
        // again.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals(View.GONE, login.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void forgotPasswordLinkSendsTheResetAndClosesOnSuccess() throws Exception {
        String mobile = newMobile();
        signUp("Lata Iyer", mobile, "secret1", "", true);
        LoginScreenActivity login = openLogin();
        // The view with id tv_create_account is the one that opens the forgot-password screen.
        login.findViewById(R.id.tv_create_account).performClick();
        ForgotPassowrdScreenActivity forgot = startNext(login, ForgotPassowrdScreenActivity.class);

        type(forgot, R.id.edt_email, "nobody@mail.test");
        forgot.findViewById(R.id.btn_submit).performClick();
        waitForToast("No account is registered with nobody@mail.test");
        // An unknown email keeps the screen open, and only a successful reset closes it.
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.edt_email, mail(mobile));
        forgot.findViewById(R.id.btn_submit).performClick();
        waitForToast("A temporary password has been sent to " + mail(mobile));
        assertTrue(forgot.isFinishing());
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void theStoredLocationsCityIsLookedUpOffTheUiThread() {
        storeLocation();
        // lookupThread is cleared first, so a value left from an earlier test cannot satisfy the
        // checks.
        HostGeocoder.lookupThread = null;
        openLogin();
        // Waits for background work, so the lookup has run before its thread is read.
        waitForBackgroundTasks();
        assertNotNull(HostGeocoder.lookupThread);
        assertNotEquals(Looper.getMainLooper().getThread(), HostGeocoder.lookupThread);
    }
}
