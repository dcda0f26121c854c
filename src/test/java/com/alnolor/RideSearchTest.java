/*
 * Tests the ride screen's search results against the backend replacement. It covers list order,
 * the provider grid and its logos, the category bar, the Sort & filter screen, pull to refresh,
 * Ride Later searches, empty and failing replies, fare details and the back button. Helpers
 * collect one field of every listed car into a set, so a test can check which values remain after
 * a filter, and check neighbouring cars for order by fare or by time. Replies are replaced per
 * test with backend.answer before the screen opens or before a refresh. Waits poll until
 * asynchronous replies, directions times or logo bitmaps have landed.
 */
package com.alnolor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsanex.SearchCarsResponse.SearchCarsList;
import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RideSearchTest extends RideTestBase {

    /**
     * A set, so duplicates collapse and order is lost. For example, six cars from two providers
     * give a services set of size two.
     */
    private static Set<Object> shown(RideNowActivity ride, Function<SearchCarsList, Object> field) {
        Set<Object> values = new HashSet<>();
        for (int i = 0; i < cars(ride).getCount(); i++) values.add(field.apply(car(ride, i)));
        return values;
    }

    private static Set<Object> services(RideNowActivity ride) {
        return shown(ride, c -> c.serviceId);
    }

    private static void assertSortedBy(RideNowActivity ride, boolean byTime) {
        for (int i = 1; i < cars(ride).getCount(); i++) {
            SearchCarsList a = car(ride, i - 1), b = car(ride, i);
            // Fares are strings parsed as doubles, so a non-numeric fare throws
            // NumberFormatException. Time order uses diatsnceForSorting. Equal neighbours pass,
            // since ties count as sorted.
            assertTrue(byTime ? a.diatsnceForSorting <= b.diatsnceForSorting
                    : Double.parseDouble(a.strApproxFare) <= Double.parseDouble(b.strApproxFare));
        }
    }

    /** As the home screen's Ride Later sends it, the given minutes ahead. */
    private Intent laterIntent(int minutes) {
        // Sets the call count equal to the number of priority services. priorityServiceList must
        // already be filled, or size() throws NullPointerException.
        LandingBaseActivity.priorityCallCount = LandingBaseActivity.priorityServiceList.size();
        // RIDE_TIME is now plus the given minutes in the pattern RideLaterTest parses. For
        // example, 20 minutes adds 1,200,000 ms.
        return rideNowIntent(PICKUP_LAT, PICKUP_LNG, DROP, DROP_LAT, DROP_LNG).putExtra("RIDE_TYPE", "1")
                .putExtra("TIME_DIFFERENCE", minutes).putExtra("RIDE_TIME", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new java.util.Date(System.currentTimeMillis() + minutes * 60000L)));
    }

    /** The rider pulls the list down: the spinner turns and the screen searches again. */
    private static SwipeRefreshLayout pull(RideNowActivity ride) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) ride.findViewById(R.id.swipe_refresh_layout);
        // The listener sits in a private field, and setRefreshing(true) alone never calls it, so
        // reflection is the way to fire a refresh as a real pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, as a real pull does, so waits on isRefreshing see it
        // turn off when the search ends.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    /** Picks these car type and provider rows on Sort & filter, taps done and hands the result back. */
    private static void filter(RideNowActivity ride, SortAndFilterActivity filter, String... names) {
        ListView rows = (ListView) filter.findViewById(R.id.list_ride_now);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Builds a fresh row for each adapter position instead of reading laid-out children,
            // so rows below the visible area are reached too.
            View row = rows.getAdapter().getView(i, null, rows);
            // Rows are chosen by their shown label, so each name must equal the tv_type text
            // exactly.
            if (java.util.Arrays.asList(names).contains(((TextView) row.findViewById(R.id.tv_type)).getText().toString())) {
                row.findViewById(R.id.rel_info_container).performClick();
            }
        }
        filter.findViewById(R.id.tv_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // Delivers the filter's result intent to the ride screen's onActivityResult, answering the
        // request the ride screen itself made.
        shadowOf(ride).receiveResult(shadowOf(ride).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(filter).getResultIntent());
    }

    @Test
    public void searchShowsCarsCheapestFirstWithProvidersCategoryBarAndDirectionsTimes() {
        RideNowActivity ride = openRideScreen();

        // Six distinct service ids, matching the six provider cells checked next.
        assertEquals(6, services(ride).size());
        assertSortedBy(ride, false);
        assertEquals(6, ((GridView) ride.findViewById(R.id.grid_providers)).getAdapter().getCount());
        assertEquals(View.VISIBLE, ride.findViewById(R.id.seekbar_layout).getVisibility());
        assertEquals(View.GONE, ride.findViewById(R.id.rel_searching).getVisibility());
        // a Meru car's time to the pickup comes from /directions/json, shown on its row
        waitUntil(() -> car(ride, 0).strTime != null && ((TextView) row(ride, 2).findViewById(R.id.tv_time))
                .getText().toString().matches("\\d+ mins away"));
    }

    @Test
    public void eachCarKeepsItsOwnTimeWhenLaterRepliesReSortTheList() {
        RideNowActivity ride = openRideScreen();
        // the server's time from a car to the pickup is the one its directions give
        waitUntil(() -> {
            for (int i = 0; i < cars(ride).getCount(); i++) if (!car(ride, i).duration.equals(car(ride, i).strTime)) return false;
            return true;
        });
        // A further fake second lets any late replies and re-sorts run. The loop after it shows
        // none of them moved a time onto another car.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < cars(ride).getCount(); i++) {
            assertEquals(car(ride, i).duration, car(ride, i).strTime);
        }
    }

    /** The colour of a provider cell's logo once the server's image has loaded. */
    private int logoColour(GridView grid, int position) {
        ImageView logo = grid.getAdapter().getView(position, null, grid).findViewById(R.id.img_logo1);
        // Any drawable of another width is not the server's logo yet, so sampling waits for the
        // 240-wide bitmap.
        waitUntil(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 240); // served by the backend
        // The top-left pixel stands for the whole logo, so the logos must differ at that corner.
        return ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void providerGridShowsEachProvidersOwnLogoAndAnotherOnceItIsPicked() {
        RideNowActivity ride = openRideScreen();
        GridView grid = (GridView) ride.findViewById(R.id.grid_providers);
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) colours.add(logoColour(grid, i));
        // Six distinct colours mean no two providers share a logo.
        assertEquals(6, colours.size());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.rel_main_layout).performClick();
        // Once picked, cell 0 shows an image whose colour is none of the six unpicked logos.
        assertFalse(colours.contains(logoColour(grid, 0)));
    }

    @Test
    public void pickupWithoutCabsShowsTheNoCabsState() {
        RideNowActivity ride = openRideScreen("28.6139", "77.2090", DROP, DROP_LAT, DROP_LNG);

        // The no-cabs state is the search-cab image shown with no_cabs_found2 in tv_no_rides.
        assertEquals(View.VISIBLE, ride.findViewById(R.id.img_saerch_cab).getVisibility());
        assertEquals(ride.getString(R.string.no_cabs_found2),
                ((TextView) ride.findViewById(R.id.tv_no_rides)).getText().toString());
    }

    @Test
    public void rideLaterSearchesOnlyProvidersTakingBookingsThatFarAheadInTheHomeScreensCategory() {
        // as the home screen's Ride Later sends it: 20 min ahead, the Sedan stop, no SELECTED_CAR_TYPE
        Intent later = laterIntent(20);
        later.removeExtra("SELECTED_CAR_TYPE");
        // 75 is the Sedan stop's progress as the home bar reports it, sent together with
        // SELECTED_CAR 3.
        later.putExtra("SELECTED_TYPE", 75).putExtra("SELECTED_CAR", 3);
        RideNowActivity ride = openRideScreen(later);

        assertEquals(Collections.singleton("Sedan"), shown(ride, c -> c.categoryName));
        assertEquals(Collections.singleton(1), services(ride)); // Ola and Uber take 15 min; only Ola has a sedan
        assertEquals(View.GONE, ride.findViewById(R.id.ll_button_container).getVisibility());
    }

    @Test
    public void sortCategoryBarProviderPanelAndPullToRefreshChangeTheList() throws Exception {
        RideNowActivity ride = openRideScreen();
        int all = cars(ride).getCount();
        waitUntil(() -> {
            // Nearest-first order depends on directions times, so every car needs one before the
            // sort buttons are tried.
            for (int i = 0; i < cars(ride).getCount(); i++) if (car(ride, i).strTime == null) return false;
            return true;
        });

        ride.findViewById(R.id.rel_nearest).performClick();
        assertSortedBy(ride, true);
        ride.findViewById(R.id.rel_cheapest).performClick();
        assertSortedBy(ride, false);

        // category bar: the Sedan stop (4th of 5) keeps only sedans
        SeekBar bar = (SeekBar) ride.findViewById(R.id.customSeekBar);
        // Three quarters of the maximum, for example 75 of 100, lands on the Sedan stop. Progress
        // 0 is All and brings back every car.
        bar.setProgress(bar.getMax() * 3 / 4);
        assertEquals(Collections.singleton("Sedan"), shown(ride, c -> c.categoryName));
        bar.setProgress(0);
        assertEquals(all, cars(ride).getCount());

        // provider panel: open it, toggle one provider's logo, close it: only that provider's cars
        ride.findViewById(R.id.img_handle).performClick();
        assertEquals(View.VISIBLE, ride.findViewById(R.id.rel_filter).getVisibility());
        GridView grid = (GridView) ride.findViewById(R.id.grid_providers);
        // Toggles the first provider's logo. The panel applies that choice only when the handle
        // closes it.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.rel_main_layout).performClick();
        ride.findViewById(R.id.img_handle).performClick();
        // Closing the panel is not immediate, so its visibility is polled until it reads GONE.
        waitUntil(() -> ride.findViewById(R.id.rel_filter).getVisibility() == View.GONE);
        assertEquals(1, services(ride).size());

        // pull to refresh searches again and clears the provider choice
        SwipeRefreshLayout swipe = pull(ride);
        // An enabled swipe layout marks the search as finished, and the full count shows the
        // provider choice was dropped.
        waitUntil(() -> cars(ride).getCount() == all && swipe.isEnabled());
        assertEquals(6, services(ride).size());
    }

    @Test
    public void pullToRefreshOnARideLaterSearchAsksTheSameProviders() throws Exception {
        RideNowActivity ride = openRideScreen(laterIntent(130)); // every provider takes bookings 2 h ahead
        int all = cars(ride).getCount();
        assertEquals(6, services(ride).size());
        SwipeRefreshLayout swipe = pull(ride);
        // Also waits for the spinner to stop, so the count comes from the refreshed list rather
        // than the first one.
        waitUntil(() -> cars(ride).getCount() == all && swipe.isEnabled() && !swipe.isRefreshing());
        assertEquals(6, services(ride).size());
    }

    @Test
    public void aRefreshAnsweredWithoutCarsStopsTheSpinnerAndEmptiesTheList() throws Exception {
        RideNowActivity ride = openRideScreen();
        // Set after the first load, which already showed cars, so only the refresh gets the empty
        // list.
        backend.answer("searchTripByPriority", 200, "{\"status\":\"success\",\"message\":\"No cabs\",\"list\":[]}");
        SwipeRefreshLayout swipe = pull(ride);
        waitUntil(() -> !swipe.isRefreshing() && swipe.isEnabled() && cars(ride).getCount() == 0);
        assertEquals(View.VISIBLE, ride.findViewById(R.id.img_saerch_cab).getVisibility());
    }

    @Test
    public void searchesEndingInAnErrorAFailureOrNoReplyShowTheNoCabsState() {
        // Three endings: HTTP 500, a 200 whose status is failure, and a 200 with a JSON null body.
        // Each opens a fresh screen after its reply is set.
        for (String[] reply : new String[][] {{"500", "{\"status\":\"failure\"}"},
                {"200", "{\"status\":\"failure\",\"message\":\"Try later\"}"}, {"200", "null"}}) {
            backend.answer("searchTripByPriority", Integer.parseInt(reply[0]), reply[1]);
            RideNowActivity ride = openRideScreen(); // waits for the no-cabs image
            assertEquals(ride.getString(R.string.no_cabs_found2), ((TextView) ride.findViewById(R.id.tv_no_rides)).getText().toString());
        }
    }

    @Test
    public void anUberCarWithoutAMinimumDistanceIsPricedByTheServersAmounts() {
        // min_dist is an empty string, so the fare must come from amount_min or amount_max rather
        // than from a distance.
        backend.answer("searchTripByPriority", 200, "{\"status\":\"success\",\"list\":[{\"serviceId\":7,\"carService\":\"Uber\","
                + "\"carType\":\"uberGO\",\"min_dist\":\"\",\"amount_min\":120,\"amount_max\":132}]}");
        RideNowActivity ride = openRideScreen();
        assertEquals(Collections.singleton(7), services(ride));
        // Accepts exactly "120" or "132", with no decimal part.
        assertTrue(car(ride, 0).strApproxFare.matches("120|132"));
    }

    @Test
    public void sortAndFilterDoneShowsOnlyTheMarkedCars() {
        RideNowActivity ride = openRideScreen();
        ride.findViewById(R.id.imgbtn_filter).performClick();
        // startNext returns the Sort & filter screen that the filter button launched.
        filter(ride, startNext(ride, SortAndFilterActivity.class), "Ola");
        assertEquals(Collections.singleton(1), services(ride)); // Ola's row is under the providers only
    }

    @Test
    public void sortAndFilterWithAProviderAndACarTypeShowsOnlyThatProvidersCarsOfThatType() {
        RideNowActivity ride = openRideScreen();
        ride.findViewById(R.id.imgbtn_filter).performClick();
        // Marking both a provider row and a car-type row keeps only cars matching both.
        filter(ride, startNext(ride, SortAndFilterActivity.class), "Ola", "Prime");
        assertEquals(Collections.singleton("Prime"), shown(ride, c -> c.carType)); // Ola's sedan
    }

    @Test
    public void fareDetailsOpenFromTheInfoAreaAndCloseWithCloseOrOk() {
        RideNowActivity ride = openRideScreen();
        // The fare dialog opens twice: once closed by the close icon, once by OK.
        for (int button : new int[] {R.id.imgbtn_close, R.id.btn_ok}) {
            // The third shown row's info area is what opens the fare dialog.
            row(ride, 2).findViewById(R.id.rel_info).performClick();
            Dialog fares = ShadowDialog.getLatestDialog();
            assertTrue(fares.isShowing());
            assertEquals(PICKUP, ((TextView) fares.findViewById(R.id.tv_pickup_address)).getText().toString());
            // The base fare line ends with a space and the fare, 90 for this car.
            assertTrue(((TextView) fares.findViewById(R.id.tv_base_fare)).getText().toString().endsWith(" 90"));
            fares.findViewById(button).performClick();
            assertFalse(fares.isShowing());
        }
    }

    @Test
    public void backReturnsTheDropOffToTheHomeScreenOnlyWhenThereIsOne() {
        RideNowActivity ride = openRideScreen();
        ride.findViewById(R.id.imgbtn_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ride).getResultCode());
        // The drop-off latitude comes back as the same string the screen was opened with.
        assertEquals(DROP_LAT, shadowOf(ride).getResultIntent().getStringExtra("LATITUDE"));
        // An empty drop-off name and empty coordinates stand for no drop-off.
        RideNowActivity noDrop = openRideScreen(PICKUP_LAT, PICKUP_LNG, "", "", "");
        noDrop.onBackPressed();
        // With no drop-off, back finishes the screen with RESULT_CANCELED and no data.
        assertTrue(noDrop.isFinishing() && shadowOf(noDrop).getResultCode() == Activity.RESULT_CANCELED);
    }
}
