/*
 * Robolectric tests of the landing screen. They cover the map camera and the reverse-geocoded
 * pickup; the pickup and drop-off fields with their clear, swap and my-location buttons; the Ride
 * now request and what it stores; the network and pickup checks before a ride; and the launch
 * dialogs for rating and updates. Base-class helpers open the screen and settle pending work.
 * fields joins both address labels with a bar so one assert covers both, and dialogWith finds a
 * dialog by a view it holds, since the rating and update dialogs can show together.
 */
package com.alnolor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.utilities.AppUtils;
import com.widgets.CustomSeekBar;
import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeScreenTest extends HomeTestBase {

    @Test
    public void homeCentresOnStoredFixAndGeocodesEachCameraMoveButTheMarkedOne() throws Exception {
        AppUtils.savePreference(app, "LATITUDE", "12.9716");
        AppUtils.savePreference(app, "LONGITUDE", "77.5946");
        LandingScreenActivity home = openHome();
        GoogleMap map = map(home);
        // With a stored fix the camera starts there instead of at the default centre.
        assertCameraAt(map, 12.9716, 77.5946);
        waitForPickup(home, CUBBON + "\n");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(12.9756, 77.6066), 16)); // the rider drags the map
        waitForPickup(home, MG_ROAD + "\n");

        pick(home, 1, "Koramangala"); // the camera follows the picked pickup, whose address stays
        settle();
        assertCameraAt(map, 12.9352, 77.6245);
        assertEquals(KORAMANGALA + "\n", text(home, R.id.tv_pickup_address));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(12.9738, 77.6119), 16));
        // A later camera move is geocoded again.
        waitForPickup(home, HOME + "\n");
    }

    @Test
    public void clearSwapAndMyLocationWorkAsTheCodeSays() throws Exception {
        LandingScreenActivity home = openHome();
        GoogleMap map = map(home);
        pick(home, 1, "MG Road");
        pick(home, 2, "Koramangala");
        home.findViewById(R.id.img_change_location).performClick(); // both set: exchanged, no lookup at the new pickup
        settle();
        assertEquals(KORAMANGALA + "\n|" + MG_ROAD + "\n", fields(home));
        // The camera has moved to the new pickup's coordinates.
        assertCameraAt(map, 12.9352, 77.6245);

        home.findViewById(R.id.img_clear_destination).performClick();
        assertEquals(KORAMANGALA + "\n|Set dropoff location", fields(home));
        // With no drop-off, its clear button is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.img_clear_destination).getVisibility());
        home.findViewById(R.id.img_change_location).performClick(); // only a pickup: it becomes the drop-off
        assertEquals("Set pickup location|" + KORAMANGALA + "\n", fields(home));
        home.findViewById(R.id.img_change_location).performClick(); // only a drop-off: it becomes the pickup
        settle();
        assertEquals(KORAMANGALA + "\n|Set dropoff location", fields(home));
        home.findViewById(R.id.btn_ride_now).performClick(); // the drop-off went with the swap
        Intent ride = shadowOf(home).getNextStartedActivityForResult().intent;
        // extras joins values with spaces: the pickup address, then an empty DESTINATION_ADDRESS
        // and an empty DESTINATION_LATITUDE, which gives the two trailing spaces.
        assertEquals(KORAMANGALA + "\n  ", extras(ride, "SOURCE_ADDRESS", "DESTINATION_ADDRESS", "DESTINATION_LATITUDE"));
        home.findViewById(R.id.img_clear_source).performClick();
        assertEquals("Set pickup location|Set dropoff location", fields(home));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        // Sends a GPS fix to the screen through the shadow LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle(); // after a swap to a chosen pickup, a fix doesn't move the camera
        assertCameraAt(map, 12.9352, 77.6245);
        // My location recentres the camera on the fix and geocodes it into the pickup.
        home.findViewById(R.id.img_location).performClick();
        waitForPickup(home, CUBBON + "\n");
        assertCameraAt(map, 12.9716, 77.5946);
    }

    @Test
    public void aFixAfterSwappingTheMapsPickupWithADropOffLeavesTheSwappedPickup() throws Exception {
        LandingScreenActivity home = openHome();
        waitForPickup(home, HOME + "\n"); // the pickup the map gave
        pick(home, 2, "Koramangala");
        home.findViewById(R.id.img_change_location).performClick();
        settle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        // This fix arrives after the swap and must neither move the camera nor replace the swapped
        // pickup.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
        assertCameraAt(map(home), 12.9352, 77.6245);
        assertEquals(KORAMANGALA + "\n|" + HOME + "\n", fields(home));
    }

    @Test
    public void createAccountNamesTheFirstEmptyFieldOfTheProvidersSignUp() {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class,
                new Intent(app, RegistrationActivity.class).putExtra("CAR_TYPE", "2")).setup().get();
        ViewGroup fields = registration.findViewById(R.id.ll_edittext_container);
        // The sign-up fields are filled in asynchronously, so the test waits until all four are
        // there.
        waitUntil(() -> fields.getChildCount() == 4); // Meru's full name, email, mobile and password
        registration.findViewById(R.id.btn_create_account).performClick();
        // Pressing with every field empty names only the first one in the toast.
        assertEquals("Please enter the Full name", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rideNowSavesTheRideAndOpensTheRideScreenForTheChosenCategory() {
        LandingScreenActivity home = openHome();
        pick(home, 1, "MG Road");
        pick(home, 2, "Koramangala");
        CustomSeekBar bar = home.findViewById(R.id.customSeekBar);
        slide(bar, 3); // Sedan
        home.findViewById(R.id.btn_ride_now).performClick();

        // Ride now starts the ride screen for a result, with request code 3.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        Intent ride = started.intent;
        assertEquals(RideNowActivity.class.getName(), ride.getComponent().getClassName());
        // extras joins the values with single spaces, and each address keeps the trailing newline
        // of its label.
        assertEquals(MG_ROAD + "\n 12.9756 77.6066 " + KORAMANGALA + "\n 12.9352 77.6245 0", extras(ride, "SOURCE_ADDRESS",
                "SOURCE_LATITUDE", "SOURCE_LONGITUDE", "DESTINATION_ADDRESS", "DESTINATION_LATITUDE",
                "DESTINATION_LONGITUDE", "RIDE_TYPE"));
        // RIDE_TIME is formatted as yyyy-MM-dd HH:mm:ss.
        assertTrue(ride.getStringExtra("RIDE_TIME").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // SELECTED_TYPE must equal the seek bar's position after the slide.
        assertEquals("4 3 " + bar.getProgress(), ride.getIntExtra("SELECTED_CAR_TYPE", 0) + " "
                + ride.getIntExtra("SELECTED_CAR", 0) + " " + ride.getIntExtra("SELECTED_TYPE", -1));
        // The same ride is stored in preferences and read back as strings.
        assertEquals(MG_ROAD + "\n " + KORAMANGALA + "\n 12.9352", AppUtils.getPreference(app, "SOURCE_ADDRESS", "") + " "
                + AppUtils.getPreference(app, "DESTINATION_ADDRESS", "") + " "
                + AppUtils.getPreference(app, "DESTINATION_LATITUDE", ""));
        assertEquals(6, LandingBaseActivity.priorityCallCount); // one search per priority of /getPriority/priority
        for (int i = 0; i < 6; i++) {
            // After the calls, the list holds the priorities in order from 1 to 6.
            assertEquals(i + 1, LandingBaseActivity.priorityServiceList.get(i).priority);
        }
    }

    @Test
    public void dropOffChosenOnTheRideScreenReplacesTheHomeDropOff() {
        LandingScreenActivity home = openHome();
        waitForPickup(home, HOME + "\n");
        home.findViewById(R.id.btn_ride_now).performClick();
        Intent ride = shadowOf(home).getNextStartedActivityForResult().intent;
        // Stopping the activity before the result and restarting it afterwards mirrors a return
        // from the ride screen, so the drop-off must survive onRestart and onResume.
        homeController.pause().stop();
        shadowOf(home).receiveResult(ride, Activity.RESULT_OK, new Intent().putExtra("ADDRESS", KORAMANGALA)
                .putExtra("LATITUDE", "12.9352").putExtra("LONGITUDE", "77.6245"));
        homeController.restart().resume();
        assertEquals(KORAMANGALA, text(home, R.id.tv_dropoff_address));

        home.findViewById(R.id.btn_ride_now).performClick();
        ride = shadowOf(home).getNextStartedActivityForResult().intent;
        // The next Ride now sends the returned drop-off with its coordinates.
        assertEquals(KORAMANGALA + " 12.9352 77.6245",
                extras(ride, "DESTINATION_ADDRESS", "DESTINATION_LATITUDE", "DESTINATION_LONGITUDE"));
    }

    @Test
    public void rideNowAndLaterNeedNetworkThenAPickup() {
        LandingScreenActivity home = openHome();
        waitForPickup(home, HOME + "\n"); // the default centre
        assertCameraAt(map(home), 12.9738, 77.6119);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both ride buttons refuse with a toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertRideButtonsSay(home, "No internet connection");
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Back online but with the pickup cleared, both buttons ask for a pickup and start
        // nothing.
        home.findViewById(R.id.img_clear_source).performClick();
        assertRideButtonsSay(home, "Select pickup location");
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(home.getSupportFragmentManager().getFragments().isEmpty()); // no time picker
    }

    @Test
    public void launchesAskForARatingAfterTheFifthOfferANewerVersionAndSendTheDeviceAfterAnUpdate() throws Exception {
        String userId = registerUser("9876500043");
        AppUtils.savePreference(app, "USER_ID", userId);
        AppUtils.savePreference(app, "REGISTRATION_ID", "reg-42");
        AppUtils.savePreference(app, "APPLICATION_VERSION", "0"); // stored by the version before this one
        // Five launches stay below the rating prompt; in that time the device id is sent and the
        // stored version is updated.
        for (int launch = 1; launch <= 5; launch++) {
            openHome();
            assertNull(dialogWith(R.id.btn_cancel));
        }
        // The backend received the stored registration id for this user.
        assertEquals("reg-42", backend.deviceIdOf(userId));
        assertEquals("1", AppUtils.getPreference(app, "APPLICATION_VERSION", ""));

        backend.setLatestAppVersion(2, false);
        // The sixth launch shows the rating dialog and, with a newer optional version, an update
        // dialog that can be skipped.
        openHome();
        assertNotNull(dialogWith(R.id.btn_cancel)); // rate now
        waitUntil(() -> dialogWith(R.id.btn_update) != null);
        assertEquals(View.VISIBLE, dialogWith(R.id.btn_skip).findViewById(R.id.btn_skip).getVisibility());
    }

    @Test
    public void rateAndUpdateChoicesAreRememberedAndAForcedUpdateCannotBeSkipped() throws Exception {
        // A counter of five makes this launch show the rating dialog.
        AppUtils.putIntPreference(app, "RATE_COUNTER", 5);
        backend.setLatestAppVersion(2, false);
        openHome();
        dialogWith(R.id.btn_ok).findViewById(R.id.btn_ok).performClick(); // later: asked again after five more launches
        // Later resets the counter to zero, so counting starts again.
        assertEquals(0, AppUtils.getIntPreference(app, "RATE_COUNTER", -1));
        waitUntil(() -> dialogWith(R.id.btn_skip) != null);
        dialogWith(R.id.btn_skip).findViewById(R.id.btn_skip).performClick();
        // Skipping closes the update dialog, and the next launch shows no dialog for the skipped
        // version.
        assertNull(dialogWith(R.id.btn_update));
        openHome();
        settle();
        settle();
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

        // Version 3 is marked forced.
        backend.setLatestAppVersion(3, true);
        AppUtils.putIntPreference(app, "RATE_COUNTER", 5);
        LandingScreenActivity home = openHome();
        dialogWith(R.id.btn_cancel).findViewById(R.id.btn_cancel).performClick(); // rate now: the store, never again
        // Rate now opens the store page.
        assertEquals("market://details?id=com.zalrevik", shadowOf(home).getNextStartedActivity().getDataString());
        waitUntil(() -> dialogWith(R.id.btn_update) != null);
        Dialog forced = dialogWith(R.id.btn_update);
        // A forced update hides skip and close, and back does not dismiss it.
        assertEquals(View.GONE, forced.findViewById(R.id.btn_skip).getVisibility());
        assertEquals(View.INVISIBLE, forced.findViewById(R.id.imgbtn_close).getVisibility());
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        // With the counter at five again, the rating dialog stays away after rate now, while the
        // forced update shows once more.
        AppUtils.putIntPreference(app, "RATE_COUNTER", 5);
        openHome();
        waitUntil(() -> dialogWith(R.id.btn_update) != forced); // the forced update again, though skipped before
        assertNull(dialogWith(R.id.btn_cancel));
    }

    private static void assertRideButtonsSay(Activity home, String message) {
        for (int button : new int[] {R.id.btn_ride_now, R.id.btn_ride_later}) {
            // Reset first, so a toast left by the previous click cannot satisfy the assert.
            ShadowToast.reset();
            home.findViewById(button).performClick();
            assertEquals(message, ShadowToast.getTextOfLatestToast());
        }
    }

    /** The last dialog still showing that holds the view id, or null. */
    private static Dialog dialogWith(int id) {
        // found keeps being overwritten, so the last showing match in shown order wins.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                found = d;
            }
        }
        return found;
    }

    private static String fields(Activity home) {
        return text(home, R.id.tv_pickup_address) + "|" + text(home, R.id.tv_dropoff_address);
    }
}
