/*
 * Covers Facebook, Google and Twitter sign-in from the login and registration screens. It uses
 * test accounts set on the SDK classes, which the base class clears after each test, together with
 * the shared backend. An account the server does not know leads to a prefilled registration form.
 * A verified account logs straight into the landing screen and stores the user's preferences. With
 * no test account set, each sign-in cancels and must leave its screen open with nothing started.
 */
package com.cydatia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alnolor.LandingScreenActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.utilities.AppUtils;
import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import twitter4j.TwitterFactory;
import twitter4j.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialLoginTest extends SignInTestBase {

    /** The registration form as login's "create account" opens it. */
    private RegisterScreenActivity openForm() {
        // Builds the form directly with the extras that login's create-account passes, without
        // going through login.
        return Robolectric.buildActivity(RegisterScreenActivity.class, new Intent(app, RegisterScreenActivity.class)
                .putExtra("SOCIAL_TYPE", "email").putExtra("IS_FROM_LANGUAGE", true)).setup().get();
    }

    @Test
    public void facebookAccountUnknownToTheServerOpensTheRegistrationFormPrefilled() {
        // The picture is served by the backend, so downloading it can succeed.
        String picture = backend.baseUrl() + "/img/fb_nila.png";
        LoginManager.setTestAccount("fb-4711", "Nila Menon", "nila@mail.test", picture);
        LoginScreenActivity login = openLogin();
        login.findViewById(R.id.rel_facebook).performClick();

        // startNext builds the form from the intent login started, and the prefilled fields are
        // read from that form.
        RegisterScreenActivity form = startNext(login, RegisterScreenActivity.class);
        assertTrue(login.isFinishing());
        Intent intent = form.getIntent();
        assertEquals("fb", intent.getStringExtra("SOCIAL_TYPE"));
        assertEquals("fb-4711", intent.getStringExtra("USER_ID"));
        assertEquals(picture, intent.getStringExtra("SOCIAL_USER_PHOTO_URL"));
        assertEquals("Nila Menon", text(form, R.id.edt_name));
        assertEquals("nila@mail.test", text(form, R.id.edt_email));
        // The e-mail from Facebook is filled in but cannot be edited.
        assertFalse(form.findViewById(R.id.edt_email).isEnabled());
    }

    @Test
    public void googleAccountOfAVerifiedUserLogsInFromTheRegistrationForm() throws Exception {
        String mobile = newMobile();
        // The account is registered and verified first, so the Google account's e-mail matches an
        // existing user.
        String id = signUp("Gopal Nair", mobile, "secret1", "", true).getString("userId");
        GoogleSignIn.setTestAccount(new GoogleSignInAccount("g-88", "Gopal Nair", mail(mobile), null));
        RegisterScreenActivity form = openForm();
        form.findViewById(R.id.rel_gplus).performClick();

        assertTrue(clearsTask(nextIntent(form, LandingScreenActivity.class)));
        assertTrue(form.isFinishing());
        // The stored USER_ID equals the id from registration, which shows the server matched the
        // Google e-mail to that account.
        assertEquals(id, AppUtils.getPreference(app, "USER_ID", ""));
        assertEquals(mobile, AppUtils.getPreference(app, "USER_PHONE", ""));
    }

    @Test
    public void twitterFromLoginAuthorisesThroughTheCallbackAndPrefillsTheForm() {
        // The numeric Twitter id 31337 must come back as the string extra "31337".
        TwitterFactory.setTestAccount(new User(31337L, "Tara Bose", "tarab", backend.baseUrl() + "/img/tw.png"));
        LoginScreenActivity login = openLogin();
        login.findViewById(R.id.rel_twitter).performClick();
        // Login forwards to the form with TWITTER_LOGIN set instead of prefilling it, and the form
        // then runs the authorisation.
        Intent opened = nextIntent(login, RegisterScreenActivity.class);
        assertTrue(opened.getBooleanExtra("TWITTER_LOGIN", false));
        ActivityController<RegisterScreenActivity> form = Robolectric.buildActivity(RegisterScreenActivity.class,
                opened).setup();

        // Twitter's page sends the browser to the oauth:// callback, which the manifest gives to this screen
        waitForBackgroundTasks();
        Intent callback = shadowOf(form.get()).getNextStartedActivity();
        assertTrue(callback.getData().toString().startsWith("oauth://zalrevik"));
        assertEquals(RegisterScreenActivity.class.getName(),
                app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        // Delivers the callback to the existing form, as the system would.
        form.newIntent(callback);

        // The form answers the callback by starting a fresh form, prefilled from the Twitter user.
        RegisterScreenActivity prefilled = startNext(form.get(), RegisterScreenActivity.class);
        assertEquals("twitter", prefilled.getIntent().getStringExtra("SOCIAL_TYPE"));
        assertEquals("31337", prefilled.getIntent().getStringExtra("USER_ID"));
        assertEquals("Tara Bose", text(prefilled, R.id.edt_name));
    }

    @Test
    public void cancelledSignInsOnlyHideTheProgressBar() {
        LoginScreenActivity login = openLogin();
        // Both screens are open at once. No test account is set, so every sign-in below cancels.
        RegisterScreenActivity form = openForm();
        click(login, R.id.rel_facebook);
        click(login, R.id.rel_gplus);
        click(form, R.id.rel_facebook);
        click(form, R.id.rel_gplus);
        click(form, R.id.rel_twitter);
        assertFalse(login.isFinishing());
        assertFalse(form.isFinishing());
        // The cancelled social sign-ins leave the form an "email" sign-up.
        assertEquals("email", form.getIntent().getStringExtra("SOCIAL_TYPE"));
    }

    /** Clicks, lets the sign-in answer, and checks that the progress bar went away and nothing opened. */
    private void click(Activity screen, int id) {
        // The progress bar is looked up before the click so the wait can watch it.
        View progress = screen.findViewById(R.id.progress_bar);
        screen.findViewById(id).performClick();
        waitUntil(() -> progress.getVisibility() == View.GONE);
        // Idling after the wait flushes any posted work, so a late screen start would show up in
        // the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
