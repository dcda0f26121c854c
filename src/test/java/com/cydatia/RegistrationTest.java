/*
 * Drives the e-mail registration screen end to end under Robolectric against the shared test
 * backend. Each test reaches the form through login's create-account button or builds it directly,
 * types into its four fields, clicks sign-up, and then checks the toast, the next started intent
 * or the stored preferences. Sign-up answers from a background request, so every check after a
 * click polls through the base-class waits. The camera tests write a real JPEG where the form
 * asked for one and hand each activity result back by hand, because no camera app or crop screen
 * runs on its own here.
 */
package com.cydatia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.cropimage.CropImage;
import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;
import com.utilities.AppUtils;
import com.zalrevik.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends SignInTestBase {

    /** Login's "create account": the e-mail registration form. */
    private RegisterScreenActivity openForm() {
        // Login is expected to finish itself after the click. startNext then builds the
        // registration activity from the intent that login started.
        LoginScreenActivity login = openLogin();
        login.findViewById(R.id.btn_create_accpunt).performClick();
        assertTrue(login.isFinishing());
        return startNext(login, RegisterScreenActivity.class);
    }

    /**
     * Every call overwrites all four fields, so an empty string in a validation row clears
     * whatever the previous row left there.
     */
    private static void fill(Activity form, String name, String email, String mobile, String password) {
        type(form, R.id.edt_name, name);
        type(form, R.id.edt_email, email);
        type(form, R.id.edt_mobile, mobile);
        type(form, R.id.edt_password, password);
    }

    @Test
    public void createAccountPostsTheFormAndOpensOtpScreenForTheNewUser() {
        RegisterScreenActivity form = openForm();
        // The create-account path marks the form as an "email" sign-up; the social flows in
        // SocialLoginTest arrive with other types.
        assertEquals("email", form.getIntent().getStringExtra("SOCIAL_TYPE"));
        // A fresh number keeps the backend from refusing a duplicate, and mail derives an equally
        // fresh address from it.
        String mobile = newMobile();
        fill(form, "Vikram Sen", mail(mobile), mobile, "secret1");
        form.findViewById(R.id.btn_signup).performClick();

        Intent otp = nextIntent(form, VeryfyOTPActivity.class);
        assertEquals(mobile, otp.getStringExtra("USER_PHONE"));
        // the backend texted the new user's code under the id the screen got
        assertEquals(backend.lastOtp(mobile), backend.lastOtp(otp.getStringExtra("USER_ID")));
        // clearsTask requires all three flags at once, so the form cannot be reached by going back
        // from the OTP screen.
        assertTrue(clearsTask(otp));
        assertTrue(form.isFinishing());
    }

    @Test
    public void registrationChecksNameEmailMobilePasswordNetworkThenTheServer() throws Exception {
        String taken = newMobile();
        // A verified account made beforehand gives a mobile number and a derived e-mail that the
        // server must refuse as already registered.
        signUp("Old User", taken, "secret1", "", true);
        RegisterScreenActivity form = openForm();
        View signUp = form.findViewById(R.id.btn_signup);

        // Each row holds name, e-mail, mobile, password and the toast expected. The all-empty
        // first row expecting the name message shows that the name is checked first. Each later
        // row fixes the field that failed before it: a leading 6 and a nine-digit number both fail
        // the mobile check, and "pw" passes, so only the empty password fails.
        String[][] steps = {
                {"", "", "", "", "Enter your name"},
                {"Nikhil", "nikhil@", "9876543210", "pw", "Enter a valid email"},
                {"Nikhil", "n@mail.test", "6876543210", "pw", "Enter a valid mobile number"},
                {"Nikhil", "n@mail.test", "987654321", "pw", "Enter a valid mobile number"},
                {"Nikhil", "n@mail.test", "9876543210", "", "Enter the password"},
        };
        for (String[] step : steps) {
            fill(form, step[0], step[1], step[2], step[3]);
            signUp.performClick();
            assertEquals(step[4], ShadowToast.getTextOfLatestToast());
        }
        fill(form, "Nikhil", "n@mail.test", taken, "pw");
        // setNetwork returns the previous network info so that it can be restored below. The
        // offline toast appears without any request being sent.
        NetworkInfo network = setNetwork(null);
        signUp.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        setNetwork(network);
        signUp.performClick();
        // The taken mobile number with a fresh e-mail triggers the mobile duplicate. The next fill
        // uses a fresh number with the taken account's e-mail, which triggers the e-mail
        // duplicate.
        waitForToast("This mobile number is already registered");
        fill(form, "Nikhil", mail(taken), newMobile(), "pw");
        signUp.performClick();
        waitForToast("This email address is already registered");
        // Neither server refusal may start another screen.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoIsCroppedShownAndUploadedWithTheRegistration() throws Exception {
        RegisterScreenActivity form = openForm();
        form.findViewById(R.id.img_profile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Open Camera"

        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The form reads the photo back from the file it named in EXTRA_OUTPUT. The test writes a
        // 320 by 240 JPEG at that path and then reports RESULT_OK with no data.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);

        // An OK camera result makes the form start the crop screen. The test builds CropImage from
        // that intent, saves, and copies its result code and intent back to the form.
        Intent crop = shadowOf(form).getNextStartedActivity();
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropper.findViewById(R.id.btn_crop_save).performClick();
        shadowOf(form).receiveResult(crop, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());

        Bitmap shown = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.img_profile)).getDrawable()).getBitmap();
        // The source was 320 by 240, so equal sides show that the image now displayed is the
        // cropped square.
        assertEquals(shown.getWidth(), shown.getHeight());

        String mobile = newMobile();
        fill(form, "Asha Photo", mail(mobile), mobile, "secret1");
        form.findViewById(R.id.btn_signup).performClick();
        VeryfyOTPActivity otp = startNext(form, VeryfyOTPActivity.class);
        type(otp, R.id.edt_verification, backend.lastOtp(mobile));
        otp.findViewById(R.id.btn_verify_user).performClick();
        // USER_PHOTO is written only after the asynchronous OTP verification completes, so the
        // test polls instead of reading it at once.
        waitUntil(() -> AppUtils.getPreference(app, "USER_PHOTO", "").length() > 0);

        // the profile now points at the uploaded file part: the cropped square
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(AppUtils.getPreference(app, "USER_PHOTO", "")).openStream());
        assertNotNull(uploaded);
        // Matching the displayed bitmap's sides, not 320 by 240, ties the uploaded file to the
        // cropped image.
        assertEquals(shown.getWidth(), uploaded.getWidth());
        assertEquals(shown.getHeight(), uploaded.getHeight());
    }

    @Test
    public void backFromRegistrationLogsOutOfFacebookAndReturnsToLogin() throws Exception {
        // A Facebook token is active before the form opens; pressing back must clear it.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "fb-1", new JSONObject()));
        RegisterScreenActivity form = openForm();
        form.onBackPressed();

        Intent login = nextIntent(form, LoginScreenActivity.class);
        assertTrue(login.getBooleanExtra("IS_FROM_LANGUAGE", false));
        assertTrue(form.isFinishing());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void aStoredLocationWhoseAddressHasNoLocalityStillRegisters() {
        // Stored coordinates make the form look up a city when it opens. The HostGeocoder shadow
        // then returns one address whose locality is null.
        storeLocation();
        HostGeocoder.locality = null;
        RegisterScreenActivity form = openForm();
        // Lets the city lookup finish and deliver its result before sign-up, so registration runs
        // with the null locality already applied.
        waitForBackgroundTasks();
        String mobile = newMobile();
        fill(form, "Tara Menon", mail(mobile), mobile, "secret1");
        form.findViewById(R.id.btn_signup).performClick();
        nextIntent(form, VeryfyOTPActivity.class);
    }

    @Test
    public void anErrorPageInsteadOfTheReplyShowsTheMessageAndKeepsTheForm() throws Exception {
        // Port 0 picks a free loopback port. Every path answers 502 with an HTML page instead of
        // JSON.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(502, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        gateway.start();
        try {
            RegisterScreenActivity form = openForm();
            // This is set only after the form opens, so only the sign-up request reaches the
            // gateway. The finally block restores the backend URL for later tests.
            System.setProperty("zalrevik.server", "http://127.0.0.1:" + gateway.getAddress().getPort());
            String mobile = newMobile();
            fill(form, "Ravi Gate", mail(mobile), mobile, "secret1");
            form.findViewById(R.id.btn_signup).performClick();
            // An unparsable reply produces the same toast as being offline, and the form hides its
            // progress bar and stays open.
            waitForToast("No internet connection");
            assertEquals(View.GONE, form.findViewById(R.id.progress_bar).getVisibility());
            assertFalse(form.isFinishing());
        } finally {
            System.setProperty("zalrevik.server", backend.baseUrl());
            gateway.stop(0);
        }
    }

    /** Taps the photo and chooses "Open Camera"; the camera intent. */
    private static Intent openCamera(Activity form) {
        // This is the same picker step as in the photo test: item 1 of the latest dialog opens the
        // camera.
        form.findViewById(R.id.img_profile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return shadowOf(form).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCameraFileThatCannotBeReadGoesToTheCropScreenWhichSaysSo() {
        RegisterScreenActivity form = openForm();
        Intent camera = openCamera(form);
        // The output file stays empty, yet the form still starts the crop screen, taken just
        // below.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null); // the camera wrote nothing

        CropImage cropper = Robolectric.buildActivity(CropImage.class, shadowOf(form).getNextStartedActivity())
                .setup().get();
        // The crop screen reports the unreadable file and cancels, while the form itself stays
        // open.
        assertEquals("Could not open this picture", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
        assertFalse(form.isFinishing());
    }

    @Test
    public void aCameraAnswerAfterTheFormWasRecreatedLeavesTheFormAsItWas() {
        // The form is built directly with the "email" extra so that the controller can recreate
        // it.
        ActivityController<RegisterScreenActivity> form = Robolectric.buildActivity(RegisterScreenActivity.class,
                new Intent(app, RegisterScreenActivity.class).putExtra("SOCIAL_TYPE", "email")).setup();
        Intent camera = openCamera(form.get());
        form.recreate(); // the phone turned while the camera was open
        // The result reaches the new instance, which starts no crop screen and stays open.
        shadowOf(form.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertNull(shadowOf(form.get()).getNextStartedActivity());
        assertFalse(form.get().isFinishing());
    }
}
