/*
 * Robolectric tests of the booking details screen. Each test builds BookHistoryActivity with the
 * extras a caller would send and waits until the screen has loaded. It then clicks buttons and
 * checks the started intents, toasts, cancel dialog, result code and which buttons show. Where the
 * screen was opened from (the booking flow, My Rides or a notification) decides what back does and
 * which result it sets. Bookings come from the shared base class and its test backend.
 */
package com.alnolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingDetailsTest extends RideTestBase {

    private BookHistoryActivity open(Intent intent) {
        BookHistoryActivity details = Robolectric.buildActivity(BookHistoryActivity.class, intent).setup().get();
        // Loading is done once the main layout is visible and the progress bar is not; asserting
        // earlier would race the load.
        waitUntil(() -> details.findViewById(R.id.rel_main_layout).getVisibility() == View.VISIBLE
                && details.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        return details;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void afterBookingShowsItTracksCancelsWithAReasonThenRatesAndBackOpensHome() throws Exception {
        String id = bookTabCab();
        BookHistoryActivity details = open(new Intent(app, BookHistoryActivity.class).putExtra("BOOKING_ID", id)
                .putExtra("IS_FROM_BOOKING_FLOW", true).putExtra("BOOKING_STATUS", "accepted"));

        assertTrue(text(details, R.id.tv_provider).startsWith("TabCab"));
        assertEquals("ACCEPTED", text(details, R.id.tv_booking_status));
        assertEquals(PICKUP, text(details, R.id.tv_source));
        assertEquals(DROP, text(details, R.id.tv_dest));
        assertFalse(text(details, R.id.tv_driver_name).isEmpty());
        // An accepted ride can be tracked or cancelled but not rated yet.
        assertTrue(shown(details, R.id.btn_track_driver) && shown(details, R.id.btn_cancel_booking));
        assertFalse(shown(details, R.id.btn_rate_ride));

        details.findViewById(R.id.btn_track_driver).performClick();
        Intent track = shadowOf(details).getNextStartedActivity();
        assertEquals(TrackDriverActivity.class.getName(), track.getComponent().getClassName());
        assertEquals(id, track.getStringExtra("BOOKING_ID"));

        details.findViewById(R.id.btn_cancel_booking).performClick();
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling asks for a reason from a list; any item starts the cancellation, here the
        // third.
        shadowOf(reasons).clickOnItem(2);
        RateYourRideActivity rate = startNext(details, RateYourRideActivity.class);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("is cancelled"));
        assertTrue(rate.getIntent().getBooleanExtra("FROM_CANCELLATION", false));
        assertEquals(id, rate.getIntent().getStringExtra("BOOKING_ID"));
        assertEquals("8", rate.getIntent().getStringExtra("SERVICE_TD"));
        // The status label is refreshed only after the cancel answer arrives, so it is polled
        // rather than asserted at once.
        waitUntil(() -> "CANCELLED".equals(text(details, R.id.tv_booking_status)));
        assertFalse(shown(details, R.id.btn_cancel_booking) || shown(details, R.id.btn_track_driver));

        // Opened from the booking flow, back goes to the home screen instead of the previous one,
        // passes the flag on, and finishes with RESULT_OK.
        details.onBackPressed();
        Intent home = shadowOf(details).getNextStartedActivity();
        assertEquals(LandingScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("IS_FROM_BOOKING_FLOW", false));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());
    }

    @Test
    public void aDoneRideFromMyRidesOffersRatingAndReturnsOkOnceRated() throws Exception {
        String id = bookTabCab();
        // The backend marks the ride done so the details load with the rating button.
        backend.completeRide(id);
        BookHistoryActivity details = open(new Intent(app, BookHistoryActivity.class).putExtra("BOOKING_ID", id)
                .putExtra("BOOKING_STATUS", "completed"));
        assertTrue(shown(details, R.id.btn_rate_ride));
        assertFalse(shown(details, R.id.btn_cancel_booking) || shown(details, R.id.btn_track_driver));

        details.findViewById(R.id.btn_rate_ride).performClick();
        Intent rate = shadowOf(details).getNextStartedActivity();
        assertEquals(RateYourRideActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(id, rate.getStringExtra("BOOKING_ID"));
        assertEquals("8", rate.getStringExtra("SERVICE_TD"));
        assertFalse(rate.getBooleanExtra("FROM_CANCELLATION", true));

        // The feedback is stored on the server before the rating result is delivered, so the
        // reload that follows finds the ride rated and hides the button.
        post("rideFeedback", "bookingId", id, "appRating", "4.0");
        shadowOf(details).receiveResult(rate, Activity.RESULT_OK, new Intent());
        waitUntil(() -> !shown(details, R.id.btn_rate_ride));
        details.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // Without IS_FROM_BOOKING_FLOW, back just finishes and starts no home screen.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void fromAPushBackOpensTheHomeScreen() throws Exception {
        BookHistoryActivity details = open(new Intent(app, BookHistoryActivity.class)
                .putExtra("BOOKING_ID", bookTabCab()).putExtra("IS_FROM_NOTIFICATION", true));
        // From a notification the back image button also opens home, but the result stays
        // RESULT_CANCELED.
        details.findViewById(R.id.imgbtn_back).performClick();
        Intent home = shadowOf(details).getNextStartedActivity();
        assertEquals(LandingScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
    }
}
