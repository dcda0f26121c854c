/*
 * Shared setup and helpers for the menu-screen tests. signedInUser creates a fresh account through
 * post, verifies it with the backend's last OTP for that number, and writes the user preferences,
 * so a test calls it before opening any screen that needs a signed-in user. open builds a screen
 * through its full Robolectric setup. The text and type helpers read and fill views by id. toast,
 * clipboard and goOffline read or change host state that the screens act on. The userId, mobile
 * and email fields are filled by signedInUser and read by the subclasses, and password keeps its
 * default.
 */
package com.bririza;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.utilities.AppUtils;
import com.zalrevik.AppTestBase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/** Left-menu and push tests: a user known to the backend replacement, stored as a login stores it. */
public abstract class MenuTestBase extends AppTestBase {

    protected String userId, mobile, email, password = "secret1";

    /** Registers and verifies a user on the backend replacement and stores the profile as the login screen does. */
    protected void signedInUser() {
        // nextInt(899999999) gives 0 to 899999998, so the suffix runs from 100000000 to 999999998
        // and the number is always ten digits with a leading 9, for example 9100000000.
        mobile = "9" + (100000000 + new Random().nextInt(899999999));
        // The address is built from the mobile number, so each generated user gets a distinct
        // email that matches its number.
        email = "u" + mobile + "@mail.example";
        JsonObject reg = post("registerUser", "name", "Asha Rao", "email", email, "mobileNo", mobile, "password", password);
        userId = reg.get("userId").getAsString();
        // The code comes from the backend for this mobile, and the verified response's "list"
        // object supplies the name and the "refferal_code" value stored below.
        JsonObject list = post("verifyRegistrationOtp", "userId", userId, "otpCode", backend.lastOtp(mobile))
                .getAsJsonObject("list");
        AppUtils.savePreference(app, "USER_ID", userId);
        AppUtils.savePreference(app, "USER_NAME", list.get("name").getAsString());
        AppUtils.savePreference(app, "USER_EMAIL", email);
        AppUtils.savePreference(app, "USER_PHONE", mobile);
        AppUtils.savePreference(app, "REFERRAL_CODE", list.get("refferal_code").getAsString());
    }

    /** Starts a screen with the plain intent its caller sends (the home screen's drawer, the profile screen). */
    protected <T extends Activity> T open(Class<T> screen) {
        // setup() runs the activity through create, start and resume, so the returned screen
        // already has its views laid out.
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    protected static String text(View v, int id) {
        // The cast throws if the id is not a TextView or one of its subclasses, such as EditText.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        // The decor view is searched so that ids anywhere in the window are found, not only those
        // under the content view.
        return text(a.getWindow().getDecorView(), id);
    }

    protected static void type(View v, int id, String value) {
        ((EditText) v.findViewById(id)).setText(value);
    }

    protected static void type(Activity a, int id, String value) {
        type(a.getWindow().getDecorView(), id, value);
    }

    protected static String toast() {
        // Only the latest toast is seen, so a check must follow the action that shows it, before
        // any other toast.
        return ShadowToast.getTextOfLatestToast();
    }

    protected void waitForToast(String expected) {
        // The call is written as expected.equals(toast()), so the polling does not throw while no
        // toast has been shown yet.
        waitUntil(() -> expected.equals(toast()));
    }

    protected String clipboard() {
        // Reads the first item of the primary clip, so it fails if nothing has been copied.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    protected void goOffline() {
        // Clearing the active network info makes ConnectivityManager report no active network from
        // then on within this test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A form post straight to the backend replacement (what another device or the server side does). */
    protected JsonObject post(String endpoint, String... pairs) {
        // Builds key=value pairs joined by "&". Values are URL-encoded and keys are not. For
        // example, ("reason", "Changed plans") becomes reason=Changed+plans. pairs must have an
        // even length, or pairs[i + 1] overflows.
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < pairs.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            // The endpoint name is placed between slashes after the backend's base URL, for
            // example <base>/bookCar/.
            HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/" + endpoint + "/").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // The reply must be a JSON object. getInputStream throws on an HTTP error status, and
            // that lands in the catch below.
            return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
        } catch (Exception e) {
            // Every checked failure, from encoding to I/O to parsing, is rethrown unchecked so
            // tests can call post without declaring exceptions.
            throw new IllegalStateException(e);
        }
    }
}
