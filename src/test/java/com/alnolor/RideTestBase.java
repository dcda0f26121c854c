/*
 * Sets up ride-screen tests with a signed-in user and helpers that reach the ride list. Before
 * each test the backend is reset, a user is registered and verified by OTP, and the user's id and
 * profile are saved as preferences. Tests then book rides through post. rideNowIntent fills the
 * static priority fields and saved addresses and builds the launch intent. openRideScreen starts
 * the screen and blocks until the search has settled. cars, car, row and tapCar read the resulting
 * list and act on it.
 */
package com.alnolor;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsanex.PriorityCountModelClass;
import com.selsanex.SearchCarsResponse.SearchCarsList;
import com.utilities.AppUtils;
import com.zalrevik.AppTestBase;
import com.zalrevik.R;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The ride screen as the home screen's Ride Now opens it, for a signed-in rider. */
abstract class RideTestBase extends AppTestBase {
    static final String PICKUP = "MG Road, Bengaluru", PICKUP_LAT = "12.9756", PICKUP_LNG = "77.6050";
    static final String DROP = "Koramangala, Bengaluru", DROP_LAT = "12.9352", DROP_LNG = "77.6245";
    static final String MOBILE = "9876500001";
    /**
     * Set by signIn before every test. bookTabCab and rideNowIntent-based flows read it, so they
     * only work after signIn has run.
     */
    String userId;

    /** A verified rider, stored as the login screen stores one. */
    @Before
    public void signIn() throws Exception {
        // Resetting first keeps users, bookings and OTPs from earlier tests from carrying over
        // into this one.
        backend.reset();
        userId = post("registerUser", "name", "Asha Rao", "email", "asha@example.com", "mobileNo", MOBILE,
                "password", "secret1").get("userId").getAsString();
        // The OTP is read back from the backend for the same mobile number, so this call must come
        // after registerUser.
        post("verifyRegistrationOtp", "userId", userId, "otpCode", backend.lastOtp(MOBILE));
        save("USER_ID", userId, "USER_NAME", "Asha Rao", "USER_EMAIL", "asha@example.com", "USER_PHONE", MOBILE);
    }

    private void save(String... keysAndValues) {
        // Arguments are read as key/value pairs. For example, save("A", "1", "B", "2") stores A=1
        // and B=2. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) AppUtils.savePreference(app, keysAndValues[i], keysAndValues[i + 1]);
    }

    /** A form post to the backend replacement, for state a test doesn't exercise. */
    JsonObject post(String endpoint, String... namesAndValues) throws Exception {
        // Each pair becomes "&name=value", with only the value URL-encoded in UTF-8. For example,
        // ("userId", "7", "name", "A B") builds "&userId=7&name=A+B".
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        // Posted endpoints get a trailing slash, while get appends the endpoint exactly as given.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/app/v4/" + endpoint + "/").openConnection();
        c.setDoOutput(true);
        // substring(1) drops the leading '&'. With no pairs the builder is empty and substring(1)
        // throws.
        c.getOutputStream().write(form.substring(1).getBytes("UTF-8"));
        // An error status makes getInputStream throw IOException. A body that is not a JSON object
        // makes getAsJsonObject throw IllegalStateException.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
    }

    private JsonObject get(String endpoint) {
        try {
            return JsonParser.parseReader(new InputStreamReader(new URL(backend.baseUrl() + "/app/v4/" + endpoint)
                    .openStream(), "UTF-8")).getAsJsonObject();
        } catch (java.io.IOException e) {
            // The IOException is rethrown as AssertionError, so rideNowIntent needs no throws
            // clause and a failed fetch fails the test directly.
            throw new AssertionError(e);
        }
    }

    /** A TabCab ride now from PICKUP to DROP, booked as the booking dialog books one; its booking id. */
    String bookTabCab() throws Exception {
        // Signs the user up with the same serviceId that bookCar uses before the search and
        // booking run.
        post("appSignup", "userId", userId, "serviceId", "8", "userdata_json", "[{\"field_parameter\":\"name\",\"field_val\":\"A\"},"
                + "{\"field_parameter\":\"mobile\",\"field_val\":\"" + MOBILE + "\"},{\"field_parameter\":\"password\",\"field_val\":\"p\"}]");
        // Takes carId from the first entry of the search's list. An empty list fails here with
        // IndexOutOfBoundsException.
        String carId = post("searchTripByPriority", "userId", userId, "src_lat", PICKUP_LAT, "src_lng", PICKUP_LNG,
                "dest_lat", DROP_LAT, "dest_lng", DROP_LNG, "rideType", "0", "priorityId", "5")
                .getAsJsonArray("list").get(0).getAsJsonObject().get("carId").getAsString();
        return post("bookCar", "userId", userId, "serviceId", "8", "src_lat", PICKUP_LAT, "src_lng", PICKUP_LNG,
                "dest_lat", DROP_LAT, "dest_lng", DROP_LNG, "pickupArea", PICKUP, "dropArea", DROP, "rideType", "0",
                "carId", carId).getAsJsonObject("list").get("bookingid").getAsString();
    }

    /** What the home screen does before Ride Now (/getPriority/, saveRideDetails) and the intent it sends. */
    Intent rideNowIntent(String pickupLat, String pickupLng, String drop, String dropLat, String dropLng) {
        // The priority answer is copied into static fields of LandingBaseActivity. Being static,
        // they keep their values across tests in the same JVM until the next call overwrites them.
        PriorityCountModelClass priorities = new Gson().fromJson(get("getPriority/priority"), PriorityCountModelClass.class);
        LandingBaseActivity.priorityCallCount = priorities.call_count;
        LandingBaseActivity.priorityServiceList = priorities.service_list;
        // The saved pickup address is always PICKUP, whatever coordinates are passed; only the
        // drop-off address follows the arguments.
        save("SOURCE_ADDRESS", PICKUP, "DESTINATION_ADDRESS", drop, "SOURCE_LATITUDE", pickupLat, "SOURCE_LONGITUDE",
                pickupLng, "DESTINATION_LATITUDE", dropLat, "DESTINATION_LONGITUDE", dropLng);
        // The cast on PICKUP selects the putExtra(String, CharSequence) overload, so
        // SOURCE_ADDRESS is stored as a CharSequence while DESTINATION_ADDRESS is a String.
        return new Intent(app, RideNowActivity.class)
                .putExtra("SOURCE_LATITUDE", pickupLat).putExtra("SOURCE_LONGITUDE", pickupLng)
                .putExtra("DESTINATION_LATITUDE", dropLat).putExtra("DESTINATION_LONGITUDE", dropLng)
                .putExtra("SOURCE_ADDRESS", (CharSequence) PICKUP).putExtra("DESTINATION_ADDRESS", drop)
                .putExtra("RIDE_TIME", AppUtils.getCurrentDateTime()).putExtra("RIDE_TYPE", "0")
                .putExtra("SELECTED_CAR_TYPE", 1).putExtra("SELECTED_TYPE", 0).putExtra("SELECTED_CAR", 0);
    }

    /** Starts the ride screen and waits until every search has answered. */
    RideNowActivity openRideScreen(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the wait begins.
        RideNowActivity ride = Robolectric.buildActivity(RideNowActivity.class, intent).setup().get();
        // done: cars with the "more" spinner gone and pull-to-refresh allowed again, or the no-cabs image
        waitUntil(() -> cars(ride).getCount() > 0 && ride.findViewById(R.id.progress_bar2).getVisibility() == View.GONE
                && ride.findViewById(R.id.swipe_refresh_layout).isEnabled()
                || ride.findViewById(R.id.img_saerch_cab).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the seek bar is set 30-40 ms later
        return ride;
    }

    RideNowActivity openRideScreen(String pickupLat, String pickupLng, String drop, String dropLat, String dropLng) {
        return openRideScreen(rideNowIntent(pickupLat, pickupLng, drop, dropLat, dropLng));
    }

    RideNowActivity openRideScreen() {
        return openRideScreen(PICKUP_LAT, PICKUP_LNG, DROP, DROP_LAT, DROP_LNG);
    }

    /**
     * Returns the list's adapter, whose count stays 0 until a search has answered.
     */
    static ListAdapter cars(RideNowActivity ride) {
        return ((ListView) ride.findViewById(R.id.list_ride_now)).getAdapter();
    }

    static SearchCarsList car(RideNowActivity ride, int position) {
        // The cast assumes every adapter item is a SearchCarsList; any other item throws
        // ClassCastException.
        return (SearchCarsList) cars(ride).getItem(position);
    }

    /** The row of the first car of the service, as the list draws it. */
    static View row(RideNowActivity ride, int serviceId) {
        ListView list = (ListView) ride.findViewById(R.id.list_ride_now);
        // Scans in adapter order and returns the first match. getView with a null convertView
        // inflates a fresh row that is not attached to the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (car(ride, i).serviceId == serviceId) return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no car of service " + serviceId);
    }

    /** Taps a car of the service as the rider would. */
    static void tapCar(RideNowActivity ride, int serviceId) {
        // The click goes to the row's rel_main_layout, the same view the list's own rows expose.
        row(ride, serviceId).findViewById(R.id.rel_main_layout).performClick();
    }
}
