/*
 * Tests for the rides screen. book creates trips through post in the order connectUser,
 * searchTripByPriority, bookCar. openRides waits until the pager has an adapter, and only then do
 * tab and firstRow reach into its pages' lists. The main test checks that a ride two hours ahead
 * appears in tab 0 and a rideType "0" booking in tab 1, each with its status colour. It also
 * checks that tapping a row starts BookHistoryActivity for result, and that an OK result after a
 * server-side cancel updates the row. Further tests cover empty tabs and a recycled row that had a
 * status.
 */
package com.bririza;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolor.BookHistoryActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldeto.BookingHistoryAdapter;
import com.meldeto.SettingsPagerAdapter;
import com.selsanex.MyBookingsResponse;
import com.utilities.AppUtils;
import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MyRidesTest extends MenuTestBase {

    /** A booking made on the backend replacement as the ride screen makes it; returns its id. */
    private String book(String rideType, String pickupAt, String drop) {
        // The connect call uses the same userId and serviceId that the booking below sends.
        post("connectUser", "userId", userId, "serviceId", "1", "token", "ola-token");
        // Takes the first car of the search result, so the call throws if the list comes back
        // empty.
        JsonObject car = post("searchTripByPriority", "priorityId", "1", "src_lat", "12.9716", "src_lng", "77.5946",
                "rideType", rideType, "pickupDatetime", pickupAt).getAsJsonArray("list").get(0).getAsJsonObject();
        return post("bookCar", "userId", userId, "serviceId", "1", "carId", car.get("carId").getAsString(),
                "src_lat", "12.9716", "src_lng", "77.5946", "pickupArea", "MG Road", "dropArea", drop,
                "rideType", rideType, "pickupDateTime", pickupAt).getAsJsonObject("list").get("bookingid").getAsString();
    }

    private MyBookingsActivity openRides() {
        MyBookingsActivity rides = open(MyBookingsActivity.class);
        // tab() and firstRow() dereference the pager's adapter, so they may only run after this
        // wait succeeds.
        waitUntil(() -> ((ViewPager) rides.findViewById(R.id.viewPager)).getAdapter() != null);
        return rides;
    }

    /** Tab 0 upcoming, tab 1 past. */
    private View tab(MyBookingsActivity rides, int page) {
        // getItem returns the page's fragment, and its root view holds that tab's list or empty
        // text.
        return ((SettingsPagerAdapter) ((ViewPager) rides.findViewById(R.id.viewPager)).getAdapter()).getItem(page).getView();
    }

    private View firstRow(MyBookingsActivity rides, int page) {
        ListView list = tab(rides, page).findViewById(R.id.list_my_bookings);
        // Passing a null convertView inflates a fresh row each time, which is why callers fetch
        // the row again after a reload.
        return list.getAdapter().getView(0, null, list);
    }

    private int statusColour(View row) {
        return ((TextView) row.findViewById(R.id.tv_booking_status)).getCurrentTextColor();
    }

    @Test
    public void ridesShowInTwoTabsOpenTheirDetailsAndReloadWhenChanged() throws Exception {
        signedInUser();
        // 7200000 ms is two hours, so the pickup time is in the future. It is formatted with the
        // pattern the backend takes as pickupDatetime.
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 7200000));
        String upcoming = book("1", later, "Airport");
        // Booked with rideType "0" and an empty pickup time and drop. This is the row the test
        // later finds in the past tab with its drop section GONE.
        book("0", "", "");

        MyBookingsActivity rides = openRides();
        View next = firstRow(rides, 0);
        assertEquals("Ola Cabs", text(next, R.id.tv_provider));
        assertEquals("MG Road", text(next, R.id.tv_source));
        assertEquals("Airport", text(next, R.id.tv_dest));
        assertEquals(AppUtils.formatDateTime(later), text(next, R.id.tv_pickup_time));
        assertEquals("PROCESSING", text(next, R.id.tv_booking_status));
        // Each status has its own colour: PROCESSING is orange, ACCEPTED is green, and CANCELLED
        // (checked below) is red.
        assertEquals(app.getColor(R.color.orange), statusColour(next));
        View past = firstRow(rides, 1);
        assertEquals("ACCEPTED", text(past, R.id.tv_booking_status));
        assertEquals(app.getColor(R.color.green), statusColour(past));
        assertEquals(View.GONE, past.findViewById(R.id.ll_dest).getVisibility());

        next.findViewById(R.id.rel_main_layout).performClick();
        ShadowActivity.IntentForResult details = shadowOf(rides).getNextStartedActivityForResult();
        assertEquals(BookHistoryActivity.class.getName(), details.intent.getComponent().getClassName());
        // receiveResult below is delivered against this recorded request, so the screen sees
        // request code 2 together with the booking id extra.
        assertEquals(2, details.requestCode);
        assertEquals(upcoming, details.intent.getStringExtra("BOOKING_ID"));

        // the details screen cancels the booking and returns OK
        post("cancelBooking", "userId", userId, "bookingId", upcoming, "reason", "Changed plans");
        // The cancel is already on the backend before the OK result arrives, so reloading on that
        // result is the only way the row can change to CANCELLED.
        shadowOf(rides).receiveResult(details.intent, Activity.RESULT_OK, null);
        // Polls, re-inflating row 0 each time, because the updated status does not appear
        // synchronously.
        waitUntil(() -> text(firstRow(rides, 0), R.id.tv_booking_status).equals("CANCELLED"));
        assertEquals(app.getColor(R.color.red), statusColour(firstRow(rides, 0)));
    }

    @Test
    public void noBookingsShowsTheEmptyTextOnBothTabs() {
        signedInUser();
        MyBookingsActivity rides = openRides();
        assertEquals("No upcoming bookings", text(tab(rides, 0), R.id.tv_no_bookings));
        assertEquals("No past bookings", text(tab(rides, 1), R.id.tv_no_bookings));
        // With no past bookings the list never gets an adapter, so only the empty text is shown.
        assertNull(((ListView) tab(rides, 1).findViewById(R.id.list_my_bookings)).getAdapter());
    }

    @Test
    public void aReusedRowShowsNoStatusForABookingWithoutOne() {
        signedInUser();
        MyBookingsActivity rides = openRides();
        // The adapter is built by hand from two bookings: the first has trip_status "completed",
        // and the second has no trip_status at all.
        BookingHistoryAdapter adapter = new BookingHistoryAdapter(rides, new Gson().fromJson(
                "{\"past_list\":[{\"trip_status\":\"completed\",\"dropArea\":\"\"},{\"dropArea\":\"\"}]}", MyBookingsResponse.class).past_list);
        View row = adapter.getView(0, null, null);
        // The status is shown in upper case.
        assertEquals("COMPLETED", text(row, R.id.tv_booking_status));
        // Row 0's view is passed back as convertView. The second booking has no status, so the
        // reused view must be cleared to "" rather than keep "COMPLETED".
        assertEquals("", text(adapter.getView(1, row, null), R.id.tv_booking_status));
    }
}
