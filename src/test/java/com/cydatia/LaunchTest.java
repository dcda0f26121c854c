/*
 * Tests for the launch path: the splash screen, the language screen and the language-specific
 * login. The first test feeds a GPS fix before launch, then checks the version text, the stored
 * preferences and the move to the language screen. Another test shows that a stored USER_ID routes
 * the splash to the home screen. choose and shownAndExpected open the language screen as the
 * splash does, pick a row, and compare the login texts with the resources of that locale. The last
 * test removes both location providers and checks that launch still proceeds.
 */
package com.cydatia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.alnolor.LandingScreenActivity;
import com.bririza.SelectLanguageActivity;
import com.utilities.AppUtils;
import com.zalrevik.AppTestBase;
import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    private SplashScreenActivity launch() {
        // Uses the package manager's launch intent, so the splash receives the same intent a
        // launcher would send.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
    }

    @Test
    public void newInstallShowsVersionStoresItAndLocationThenOpensLanguageScreen() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.95);
        fix.setLongitude(77.58);
        // The fix is simulated before launch, so it is the one the splash can store, as
        // LAST_LATITUDE "12.95".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        SplashScreenActivity splash = launch();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("1.0", AppUtils.getPreference(app, "HEADER_APPLICATION_VERSION", ""));

        SelectLanguageActivity language = startNext(splash, SelectLanguageActivity.class);
        assertTrue(language.getIntent().getBooleanExtra("IS_FROM_SPLASH", false));
        assertTrue(splash.isFinishing());
        assertEquals("12.95", AppUtils.getPreference(app, "LAST_LATITUDE", ""));
        // Only a non-empty registration id is required, not any particular value.
        assertTrue(AppUtils.getPreference(app, "REGISTRATION_ID", "").length() > 0);
    }

    @Test
    public void storedUserOpensHomeScreen() {
        // Any stored user id sends launch straight to the home screen instead of the language
        // screen.
        AppUtils.savePreference(app, "USER_ID", "101");
        startNext(launch(), LandingScreenActivity.class);
    }

    /** Chooses a language row on the language screen as the splash opens it; the login screen it opens. */
    private LoginScreenActivity choose(int row) {
        SelectLanguageActivity language = Robolectric.buildActivity(SelectLanguageActivity.class,
                new Intent(app, SelectLanguageActivity.class).putExtra("IS_FROM_SPLASH", true)).setup().get();
        language.findViewById(row).performClick();
        return startNext(language, LoginScreenActivity.class);
    }

    /** The login screen's button and hint as the user reads them, and as the locale's resources give them. */
    private String[] shownAndExpected(LoginScreenActivity login, String languageCode) {
        // Builds a context for the chosen locale, so the expected strings come from that
        // language's resources rather than being hard-coded.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(new Locale(languageCode));
        Context local = app.createConfigurationContext(config);
        return new String[] {((TextView) login.findViewById(R.id.btn_login)).getText() + "|"
                + ((TextView) login.findViewById(R.id.edt_email)).getHint(),
                local.getString(R.string.login_btn_text) + "|" + local.getString(R.string.signin_email_or_mobile_hint)};
    }

    @Test
    public void choosingALanguageStoresItAndOpensLoginInThatLanguage() {
        LoginScreenActivity tamil = choose(R.id.rel_tamil);
        assertEquals("ta", AppUtils.getPreference(app, "SELECTED_LANGUAGE", ""));
        String[] shown = shownAndExpected(tamil, "ta");
        assertEquals(shown[1], shown[0]);
        // Checks that the Tamil texts differ from the English ones, so the equality above is not
        // trivially true.
        assertNotEquals("Login|Email or mobile number", shown[0]);
        shown = shownAndExpected(choose(R.id.rel_english), "en");
        assertEquals("Login|Email or mobile number", shown[0]);
        assertEquals(shown[1], shown[0]);
    }

    @Test
    public void aHostWithNoLocationProviderToTurnOnGoesOnToTheLanguageScreen() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).removeProvider(LocationManager.GPS_PROVIDER);
        // With both the GPS and network providers gone, no location source remains.
        shadowOf(manager).removeProvider(LocationManager.NETWORK_PROVIDER);

        startNext(launch(), SelectLanguageActivity.class);
        // Even without a provider, LATITUDE, a key separate from LAST_LATITUDE, is still filled
        // with the value the test expects.
        assertEquals("12.9738", AppUtils.getPreference(app, "LATITUDE", ""));
    }
}
