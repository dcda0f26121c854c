/*
 * Tests the driver-tracking and ride-rating screens against bookings made through RideTestBase.
 * Tracking shows the driver and car from the backend, moves the map camera with each poll, dials
 * the driver, and closes with the server's message on an unknown booking. A separate test checks
 * that the poll timer exists only while the screen is resumed. Rating requires stars before it
 * submits thumbs, stars and comment. After a cancellation a reason is picked first. Both rating
 * paths finish with RESULT_OK and mark the booking's feedback done.
 */
package com.alnolor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TrackAndRateTest extends RideTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The FROM_CANCELLATION extra decides whether the reason section (rel_expandable) is shown, as
     * the two rating tests assert. The extra key SERVICE_TD is used as it stands.
     */
    private RateYourRideActivity openRating(String bookingId, boolean fromCancellation) {
        return Robolectric.buildActivity(RateYourRideActivity.class, new Intent(app, RateYourRideActivity.class)
                .putExtra("BOOKING_ID", bookingId).putExtra("SERVICE_TD", "8")
                .putExtra("FROM_CANCELLATION", fromCancellation)).setup().get();
    }

    private JsonObject booking(String id) throws Exception {
        // Reads the first entry of the booking details' list. The rating tests use it to check
        // isFeedbackDone.
        return post("getMyBookingDetails", "bookingId", id).getAsJsonArray("list").get(0).getAsJsonObject();
    }

    @Test
    public void trackShowsDriverCarAndMarkerFollowsThePollsAndCallsTheDriver() throws Exception {
        String id = bookTabCab();
        // The first item of updateCarStatus's list holds the driver fields the screen is expected
        // to show.
        JsonObject driver = post("updateCarStatus", "bookingId", id).getAsJsonArray("list").get(0).getAsJsonObject();
        ActivityController<TrackDriverActivity> screen = Robolectric.buildActivity(TrackDriverActivity.class,
                new Intent(app, TrackDriverActivity.class).putExtra("BOOKING_ID", id)).setup();
        TrackDriverActivity track = screen.get();
        waitUntil(() -> track.findViewById(R.id.rel_main_layout).getVisibility() == View.VISIBLE);
        assertEquals(driver.get("DriverName").getAsString(), text(track, R.id.tv_driver_name));
        assertEquals(driver.get("VehicleModel").getAsString(), text(track, R.id.tv_car_model));
        assertEquals(driver.get("VehicleNo").getAsString(), text(track, R.id.tv_car_number));
        GoogleMap map = ((MapFragment) track.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // The camera target stands in for the car's position, compared within 0.01 degrees of the
        // driver's latitude.
        LatLng car = map.getCameraPosition().target;
        assertEquals(driver.get("Lat").getAsDouble(), car.latitude, 0.01);

        // the ride ends: the next poll moves the car to the drop-off
        backend.completeRide(id);
        // Runs one poll directly instead of waiting on the screen's timer, so the move is
        // deterministic.
        track.new DriverPollTask().run();
        // The tight 1e-6 tolerance requires the camera to sit on the drop-off latitude, not just
        // near it.
        waitUntil(() -> Math.abs(map.getCameraPosition().target.latitude - Double.parseDouble(DROP_LAT)) < 1e-6);

        track.findViewById(R.id.btn_call_driver).performClick();
        Intent call = shadowOf(track).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + driver.get("DriverNumber").getAsString(), call.getDataString());

        // Without this, the timer of the first screen would keep polling while the second screen
        // is tested.
        screen.pause(); // stops the real poll timer

        // an unknown booking: the server's message, and the screen closes
        screen = Robolectric.buildActivity(TrackDriverActivity.class,
                new Intent(app, TrackDriverActivity.class).putExtra("BOOKING_ID", "1")).setup();
        waitUntil(screen.get()::isFinishing);
        assertEquals("Booking not found", ShadowToast.getTextOfLatestToast());
        screen.pause();
    }

    @Test
    public void leavingBeforeTheFirstDetailsArriveLeavesNoPollRunningUntilTheScreenIsBack() throws Exception {
        String id = bookTabCab();
        ActivityController<TrackDriverActivity> screen = Robolectric.buildActivity(TrackDriverActivity.class,
                new Intent(app, TrackDriverActivity.class).putExtra("BOOKING_ID", id)).create().start().resume().pause();
        TrackDriverActivity track = screen.get();
        waitUntil(() -> track.findViewById(R.id.rel_main_layout).getVisibility() == View.VISIBLE);
        // The details still arrive while paused, yet no timer is created. Only the following
        // resume creates one.
        assertNull(track.pollTimer);
        screen.resume();
        assertNotNull(track.pollTimer);
        screen.pause();
    }

    @Test
    public void rateNeedsStarsThenSendsThumbsAndCommentAndReturnsOk() throws Exception {
        String id = bookTabCab();
        backend.completeRide(id);
        RateYourRideActivity rate = openRating(id, false);
        assertEquals(View.GONE, rate.findViewById(R.id.rel_expandable).getVisibility());

        // Submitting with no stars only shows a toast; the screen stays open and nothing is sent.
        rate.findViewById(R.id.btn_submit).performClick();
        assertEquals(rate.getString(R.string.select_rating), ShadowToast.getTextOfLatestToast());

        ListView thumbs = (ListView) rate.findViewById(R.id.list_rate_ride);
        assertEquals(5, thumbs.getAdapter().getCount());
        // Rows from getView with a null convertView are fresh, unattached views whose buttons are
        // clicked directly. Here one thumb is set up and another down.
        thumbs.getAdapter().getView(0, null, thumbs).findViewById(R.id.img_upvote).performClick();
        thumbs.getAdapter().getView(2, null, thumbs).findViewById(R.id.img_downvote).performClick();
        ((RatingBar) rate.findViewById(R.id.ratingStar)).setRating(4);
        ((TextView) rate.findViewById(R.id.edt_feedback)).setText("Smooth ride");
        rate.findViewById(R.id.btn_submit).performClick();
        waitUntil(rate::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());
        assertEquals(rate.getString(R.string.feedback_success_message), ShadowToast.getTextOfLatestToast());
        // The server records the submission, so the booking now reports feedback done.
        assertEquals("Y", booking(id).get("isFeedbackDone").getAsString());
    }

    @Test
    public void afterACancellationAReasonIsPickedBeforeRating() throws Exception {
        String id = bookTabCab();
        // The booking is cancelled with an empty reason, so any reason is supplied by the rating
        // screen.
        post("cancelBooking", "bookingId", id, "reason", "");
        RateYourRideActivity rate = openRating(id, true);
        assertEquals(View.VISIBLE, rate.findViewById(R.id.rel_expandable).getVisibility());

        rate.findViewById(R.id.tv_reason_cancel).performClick();
        // The fourth item of the reason dialog is the one whose label is booked_another_cab.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(rate.getString(R.string.booked_another_cab), text(rate, R.id.tv_reason_cancel_2));
        ((RatingBar) rate.findViewById(R.id.ratingStar)).setRating(2);
        rate.findViewById(R.id.btn_submit).performClick();
        waitUntil(rate::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());
        assertEquals("Y", booking(id).get("isFeedbackDone").getAsString());
    }
}
