/*
 * Robolectric tests of the home screen's slide-out menu: opening and closing the drawer, the
 * screen each row starts, the share and rate links, and the logout confirmation with and without
 * the server's agreement. Robolectric draws no frames, so openDrawer and the waits call frame()
 * inside their conditions to step the drawer's slide on each poll. confirmLogout clicks a button
 * of the latest alert and idles the main looper so the click's work runs before the asserts.
 */
package com.alnolor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.bririza.AboutUsActivity;
import com.bririza.ConnectWithCarActivity;
import com.bririza.LeftmenuEditProfileActivity;
import com.bririza.MyBookingsActivity;
import com.bririza.OffersAndPromotionsActivity;
import com.bririza.SelectLanguageActivity;
import com.bririza.SendFeedBackActivity;
import com.cydatia.SplashScreenActivity;
import com.facebook.AccessToken;
import com.utilities.AppUtils;
import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends HomeTestBase {

    @Test
    public void drawerOpensClosesAndEachRowOpensItsScreen() {
        AppUtils.savePreference(app, "USER_NAME", "Asha Rao");
        AppUtils.savePreference(app, "USER_PHONE", "9876500001");
        AppUtils.savePreference(app, "SELECTED_LANGUAGE", "mr"); // as the language screen stores Marathi
        LandingScreenActivity home = openHome();
        // The stored code is shown as the language's name in brackets.
        assertEquals("(Marathi)", text(home, R.id.tv_selected_language));
        DrawerLayout drawer = openDrawer(home);
        View menu = home.findViewById(R.id.rel_slide_menu);
        assertEquals("Asha Rao 9876500001", text(home, R.id.tv_name) + " " + text(home, R.id.tv_mobile));
        home.findViewById(R.id.rel_book_ride).performClick();
        // Choosing Book ride closes the drawer, and the slide only finishes while frames are being
        // stepped.
        waitUntil(() -> frame(drawer) && !drawer.isDrawerVisible(menu));

        // Each row's view id is paired with the activity its click should start; the loop clicks
        // them in turn and checks the next started activity.
        Object[][] rows = {{R.id.rel_profile, LeftmenuEditProfileActivity.class},
                {R.id.rel_my_profile, LeftmenuEditProfileActivity.class}, {R.id.rel_my_ride, MyBookingsActivity.class},
                {R.id.rel_connect, ConnectWithCarActivity.class}, {R.id.rel_offers, OffersAndPromotionsActivity.class},
                {R.id.aboutUsLayout, AboutUsActivity.class}, {R.id.rel_lang, SelectLanguageActivity.class},
                {R.id.rel_feedback, SendFeedBackActivity.class}};
        for (Object[] row : rows) {
            home.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        home.findViewById(R.id.rel_refer_friends).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Refer friends wraps a plain-text ACTION_SEND in a chooser, so the share intent is read
        // from EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://links.example/android"));

        home.findViewById(R.id.rel_rateus).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.zalrevik", store.getAction() + " " + store.getDataString());
    }

    @Test
    public void logoutAfterConfirmingSignsOutAndOpensTheSplashInANewTask() throws Exception {
        // A user the server knows, unlike the default one in the next test, so the logout is
        // accepted.
        String userId = registerUser("9876500042");
        AppUtils.savePreference(app, "USER_ID", userId);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-1", null));
        LandingScreenActivity home = openHome();
        DrawerLayout drawer = openDrawer(home);
        home.findViewById(R.id.rel_logout).performClick();
        confirmLogout(DialogInterface.BUTTON_POSITIVE);

        SplashScreenActivity splash = startNext(home, SplashScreenActivity.class);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking with the three flags checks that all of them are set, whatever other flags the
        // intent carries.
        assertEquals(flags, splash.getIntent().getFlags() & flags);
        // The default "x" shows that the user id was overwritten with an empty string and not
        // simply left unset.
        assertEquals("", AppUtils.getPreference(app, "USER_ID", "x"));
        // Logout also clears the library's current access token.
        assertNull(AccessToken.getCurrentAccessToken());
        waitUntil(() -> frame(drawer) && !drawer.isDrawerVisible(home.findViewById(R.id.rel_slide_menu)));
    }

    @Test
    public void logoutDeclinedOrRefusedByTheServerKeepsTheUser() {
        LandingScreenActivity home = openHome(); // user 101 is unknown to the server
        home.findViewById(R.id.rel_logout).performClick();
        // Declining closes the dialog and starts nothing.
        confirmLogout(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.rel_logout).performClick();
        confirmLogout(DialogInterface.BUTTON_POSITIVE);
        View progress = home.findViewById(R.id.progress_bar);
        waitUntil(() -> progress.getVisibility() == View.GONE);
        // The server refuses this user, so once the progress bar is gone nothing has started and
        // the stored id is unchanged.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("101", AppUtils.getPreference(app, "USER_ID", ""));
    }

    private DrawerLayout openDrawer(LandingScreenActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.imgbtn_left_menu).performClick();
        waitUntil(() -> frame(drawer) && drawer.isDrawerOpen(home.findViewById(R.id.rel_slide_menu)));
        return drawer;
    }

    /** The host draws no frames under Robolectric: the drawer's slide advances here, as a frame would advance it. */
    private static boolean frame(DrawerLayout drawer) {
        // Always true, so it can sit first in an && and the second term decides.
        drawer.computeScroll();
        return true;
    }

    private static void confirmLogout(int button) {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the latest alert is the logout confirmation and not some
        // other dialog.
        assertEquals("Logout", shadowOf(confirm).getTitle());
        confirm.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
