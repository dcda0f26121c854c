/*
 * Shared fixtures for the sign-in screen tests, built on AppTestBase's app, backend and waitUntil.
 * It resets the Facebook, Google and Twitter test accounts after every test, shadows the geocoder,
 * and seeds stored coordinates. It also posts form requests straight to the backend, so accounts
 * exist before a screen opens. The waits poll instead of sleeping because the screens answer from
 * background work. nextIntent takes the started intent off Robolectric's queue, so each started
 * activity can be read only once.
 */
package com.cydatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.utilities.AppUtils;
import com.zalrevik.AppTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import twitter4j.TwitterFactory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the sign-in tests share: the login screen as the language screen opens it, accounts on the backend. */
public abstract class SignInTestBase extends AppTestBase {

    /**
     * A single generator is shared by every test through newMobile.
     */
    private static final Random RANDOM = new Random();

    @After
    public void signOutOfStandIns() {
        // Runs after each test so that an account set by one test never answers the sign-in of the
        // next.
        LoginManager.setTestAccount(null, null, null, null);
        GoogleSignIn.setTestAccount(null);
        TwitterFactory.setTestAccount(null);
    }

    /** The host's geocoder: at any point one address, in locality (none when null); notes the lookup's thread. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static so that tests can set it without reaching the shadow instance. It keeps its value
         * between tests; null gives an address with no locality.
         */
        static String locality;
        static Thread lookupThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Records which thread made the lookup, so a test can check where the lookup ran.
            lookupThread = Thread.currentThread();
            Address address = new Address(Locale.ENGLISH);
            address.setLocality(locality);
            // The lookup always returns exactly one address, whatever the coordinates and
            // maxResults.
            return Collections.singletonList(address);
        }
    }

    /** Stores the location the splash leaves, for the screens' city lookup. */
    protected void storeLocation() {
        AppUtils.savePreference(app, "LATITUDE", "12.9738");
        AppUtils.savePreference(app, "LONGITUDE", "77.6119");
    }

    /** Waits until the background tasks started so far (AsyncTask's serial queue) are done and their results in. */
    protected void waitForBackgroundTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks one at a time in submission order, so this marker runs
        // only after every task queued before it. Idling the main looper then delivers their
        // posted results.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The login screen with the extras SelectLanguageActivity sends. */
    protected LoginScreenActivity openLogin() {
        return Robolectric.buildActivity(LoginScreenActivity.class,
                new Intent(app, LoginScreenActivity.class).putExtra("IS_FROM_LANGUAGE", true)).setup().get();
    }

    /** A mobile number no other test has used (10 digits, starting with 9). */
    protected static String newMobile() {
        // "%09d" pads any value from 0 to 999999999 to nine digits. For example, 4217 gives
        // "9000004217".
        return "9" + String.format("%09d", RANDOM.nextInt(1000000000));
    }

    /** Signs a user up on the backend (as another device would), verified when asked; the reply's "list". */
    protected JSONObject signUp(String name, String mobile, String password, String referral, boolean verified)
            throws Exception {
        // Registers with socialType "email" and the address derived from the mobile number. The
        // keys are the backend's field names and are sent exactly as written.
        JSONObject user = post("registerUser", "name", name, "email", mail(mobile), "mobileNo", mobile,
                "password", password, "refferal_code", referral, "socialType", "email").getJSONObject("list");
        if (verified) {
            String id = user.getString("userId");
            // Verifies with the OTP the backend recorded under the new user id. The assertion
            // stops the test here if verification fails.
            assertEquals("success", post("verifyRegistrationOtp", "userId", id, "otpCode", backend.lastOtp(id))
                    .getString("status"));
        }
        return user;
    }

    protected static String mail(String mobile) {
        return "u" + mobile + "@mail.test";
    }

    protected JSONObject post(String endpoint, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // form alternates key and value. Only values are URL-encoded, and a trailing key without a
        // value throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + "/" + endpoint + "/")
                .openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // HttpURLConnection throws on an error status when getInputStream is read, so a failed
        // request fails the calling test instead of being parsed.
        return new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
    }

    protected static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        // The cast to TextView also covers EditText fields, so this reads either kind.
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the latest toast reads message. */
    protected void waitForToast(String message) {
        // If the latest toast already reads message, this returns at once, even when that toast
        // came from an earlier step.
        waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the next activity from starts, without starting it; checks its class. */
    protected Intent nextIntent(Activity from, Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it removed from the queue.
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Only the target class name is checked; the intent is returned so callers can read its
        // extras and flags.
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Turns the device's network off (null) or back on (the info taken before). */
    protected NetworkInfo setNetwork(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current info is read before it is replaced, so the caller can restore it later.
        NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(info);
        return before;
    }

    protected static boolean clearsTask(Intent intent) {
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The result is true only when all three flags are set; any one missing gives false.
        return (intent.getFlags() & flags) == flags;
    }
}
