package com.cydatia;

import android.content.Context;
import android.content.Intent;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    private SplashScreenActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
    }

    @Test
    public void newInstallShowsVersionStoresItAndLocationThenOpensLanguageScreen() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.95);
        fix.setLongitude(77.58);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        SplashScreenActivity splash = launch();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("1.0", AppUtils.getPreference(app, "HEADER_APPLICATION_VERSION", ""));

        SelectLanguageActivity language = startNext(splash, SelectLanguageActivity.class);
        assertTrue(language.getIntent().getBooleanExtra("IS_FROM_SPLASH", false));
        assertTrue(splash.isFinishing());
        assertEquals("12.95", AppUtils.getPreference(app, "LAST_LATITUDE", ""));
        assertTrue(AppUtils.getPreference(app, "REGISTRATION_ID", "").length() > 0);
    }

    @Test
    public void storedUserOpensHomeScreen() {
        AppUtils.savePreference(app, "USER_ID", "101");
        startNext(launch(), LandingScreenActivity.class);
    }

    @Test
    public void choosingALanguageStoresItAndOpensLogin() {
        SelectLanguageActivity language = Robolectric.buildActivity(SelectLanguageActivity.class,
                new Intent(app, SelectLanguageActivity.class).putExtra("IS_FROM_SPLASH", true)).setup().get();
        language.findViewById(R.id.rel_hindi).performClick();
        assertEquals("hi", AppUtils.getPreference(app, "SELECTED_LANGUAGE", ""));
        startNext(language, LoginScreenActivity.class);
    }
}
