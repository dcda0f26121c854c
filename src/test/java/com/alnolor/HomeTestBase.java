/*
 * Shared setup for home-screen tests. Before each test it resets the backend replacement, seeds a
 * Robolectric geocoder shadow with four named places, stores USER_ID and clears the landing
 * screen's static priority state. Subclasses start the screen with openHome, which waits for the
 * priority call. They then drive the address picker through openPicker, search and pick.
 * openPicker pauses and stops the home controller, and returnTo restarts and resumes it, so those
 * helpers need openHome to have run first. The main looper is advanced by hand, so helpers poll
 * through waitUntil or let time pass with settle.
 */
package com.alnolor;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;
import com.utilities.AppUtils;
import com.widgets.CustomSeekBar;
import com.zalrevik.AppTestBase;
import com.zalrevik.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen as the splash opens it for a stored USER_ID, the host's geocoder knowing a few places. */
@Config(shadows = HomeTestBase.HostGeocoder.class)
abstract class HomeTestBase extends AppTestBase {
    /**
     * Full first address lines of the seeded places. Tests compare the pickup field with HOME plus
     * a newline, and picker searches match any case-insensitive part of these lines.
     */
    static final String HOME = "Brigade Road, Bengaluru", CUBBON = "Cubbon Park, Bengaluru",
            MG_ROAD = "MG Road Metro Station, Bengaluru", KORAMANGALA = "Koramangala, Bengaluru";
    /**
     * Set by openHome and driven later by openPicker and returnTo, which throw
     * NullPointerException if openHome has not run.
     */
    ActivityController<LandingScreenActivity> homeController;

    @Before
    public void hostKnowsPlaces() {
        // Each test starts with the backend replacement in its reset state, whatever an earlier
        // test told it to answer.
        backend.reset();
        // places is static and shared by every shadow instance, so without this it would grow by
        // four places per test.
        HostGeocoder.places.clear();
        HostGeocoder.places.add(address(HOME, 12.9738, 77.6119));
        HostGeocoder.places.add(address(CUBBON, 12.9716, 77.5946));
        HostGeocoder.places.add(address(MG_ROAD, 12.9756, 77.6066));
        HostGeocoder.places.add(address(KORAMANGALA, 12.9352, 77.6245));
        // Saved before openHome builds the screen, so the screen starts with user id 101 already
        // stored.
        AppUtils.savePreference(app, "USER_ID", "101");
        LandingBaseActivity.priorityCallCount = 0; // static: a new process starts without it
        // Cleared together with the count so no list from an earlier test in the same JVM carries
        // over.
        LandingBaseActivity.priorityServiceList = null;
    }

    @After
    public void leaveBackendClean() {
        backend.reset();
    }

    /** The host's geocoder (Robolectric's has no data): the known places by name, and at their exact points. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static because the shadow's lookups have no per-instance state. Insertion order is the
         * order the lookups return matches in.
         */
        static final List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : places) {
                // A place matches when both coordinates are within 1e-4 degrees. For example,
                // 12.97385 matches 12.9738 (off by 0.00005), but 12.9740 does not (off by 0.0002).
                // maxResults is ignored, so every match is returned.
                if (Math.abs(a.getLatitude() - latitude) < 1e-4 && Math.abs(a.getLongitude() - longitude) < 1e-4) {
                    found.add(a);
                }
            }
            // An empty list, never null, when no place is that close.
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : places) {
                // Case-insensitive part-of-line match on the first address line, lowered with
                // Locale.US so a changed default locale cannot alter it. For example,
                // "koramangala" finds KORAMANGALA. An empty name matches every place.
                if (a.getAddressLine(0).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))) {
                    found.add(a);
                }
            }
            return found;
        }
    }

    private static Address address(String line, double latitude, double longitude) {
        // Only the first line and the coordinates are set, which are all the shadow's lookups
        // read.
        Address a = new Address(Locale.ENGLISH);
        a.setAddressLine(0, line);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        return a;
    }

    /** Starts the home screen with the splash's intent; waits for its /getPriority/ reply. */
    LandingScreenActivity openHome() {
        // setup() takes the screen through create, start, resume and visible. The priority reply
        // is not in when it returns, so callCount above zero marks its arrival.
        homeController = Robolectric.buildActivity(LandingScreenActivity.class,
                new Intent(app, LandingScreenActivity.class)).setup();
        LandingScreenActivity home = homeController.get();
        waitUntil(() -> home.callCount > 0);
        return home;
    }

    static GoogleMap map(Activity home) {
        // Read through the platform fragment manager, not the support one, because the map is a
        // MapFragment.
        return ((MapFragment) home.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static void assertCameraAt(GoogleMap map, double latitude, double longitude) {
        LatLng target = map.getCameraPosition().target;
        // Both coordinates are compared as one string so a failure shows the whole point. Doubles
        // must print identically, so no tolerance applies.
        assertEquals(latitude + "," + longitude, target.latitude + "," + target.longitude);
    }

    /** Waits until the pickup field shows text. */
    void waitForPickup(Activity home, String text) {
        waitUntil(() -> text(home, R.id.tv_pickup_address).equals(text));
    }

    /** Lets posted work and background lookups run for a while (one fake second). */
    static void settle() throws InterruptedException {
        // Ten rounds of 100 ms fake time make the one fake second. Each 20 ms real sleep gives
        // background threads time to post to the looper before the next idle.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The string extras named, joined with spaces. */
    static String extras(Intent intent, String... names) {
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            // A missing extra appears as "null". For example, names A and B with only A set to "x"
            // give "x null".
            joined.append(joined.length() == 0 ? "" : " ").append(intent.getStringExtra(name));
        }
        return joined.toString();
    }

    /** Taps the pickup (1) or drop-off (2) field: the picker opens for a result with IS_FROM as request code. */
    SelectAddressActivity openPicker(LandingScreenActivity home, int from) {
        // Any value other than 1 taps the drop-off field.
        home.findViewById(from == 1 ? R.id.rel_Source : R.id.rel_dropoff).performClick();
        SelectAddressActivity picker = startNext(home, SelectAddressActivity.class);
        // The home screen must have started the picker for a result, with request code equal to
        // from.
        assertEquals(from, shadowOf(home).getNextStartedActivityForResult().requestCode);
        // Stands for the home screen going behind the picker. returnTo later restarts and resumes
        // it, so the two calls must come in pairs.
        homeController.pause().stop();
        return picker;
    }

    /** Types query into the picker's search field; returns the first row once it is a search result. */
    View search(SelectAddressActivity picker, String query) {
        ((EditText) picker.findViewById(R.id.edt_search)).setText(query);
        // Rows are read from the ListView's children, so only rows already laid out are seen.
        ListView rows = picker.findViewById(R.id.list_addresses);
        // A visible main layout in the first row tells a search result apart from whatever the
        // list showed before the query took effect.
        waitUntil(() -> rows.getChildCount() > 0
                && rows.getChildAt(0).findViewById(R.id.rel_main_layout).getVisibility() == View.VISIBLE);
        return rows.getChildAt(0);
    }

    /** Picks the first search result for query as the pickup (1) or drop-off (2). */
    SelectAddressActivity pick(LandingScreenActivity home, int from, String query) {
        SelectAddressActivity picker = openPicker(home, from);
        // Tapping the row's main layout is what finishes the picker with its result. returnTo then
        // checks that it is finishing.
        search(picker, query).findViewById(R.id.rel_main_layout).performClick();
        returnTo(home, picker);
        return picker;
    }

    /** Hands the finished picker's result back to the stopped home screen, which comes to the front again. */
    void returnTo(LandingScreenActivity home, Activity picker) {
        assertTrue(picker.isFinishing());
        // The picker's own start intent serves as the request. The result code and data are
        // whatever the picker set before finishing.
        shadowOf(home).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // The result reaches the home screen while it is still stopped, and only then does it come
        // back to the front.
        homeController.restart().resume();
    }

    /** The rider's finger slides the category thumb from the start of the bar to a stop (0 All ... 4 Luxury). */
    static void slide(CustomSeekBar bar, int stop) {
        // Thumb travel runs from the left padding to the width minus the right padding, with stops
        // at quarters of it. For example, with width 500 and 20 padding each side, stop 4 gives to
        // = 20 + 460 * 4 / 4 = 480 and stop 2 gives 250.
        float y = bar.getHeight() / 2f, from = bar.getPaddingLeft();
        float to = from + (bar.getWidth() - from - bar.getPaddingRight()) * stop / 4f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // The move passes a midpoint, and the timestamps are spaced 50 ms apart, so the bar sees a
        // drag rather than a tap at the target.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** A rider account on the backend replacement, for the calls that need a known user. */
    String registerUser(String mobile) throws Exception {
        // Posts a form to the backend replacement's registration path and returns the userId from
        // the JSON reply.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/app/v4/registerUser/").openConnection();
        c.setDoOutput(true);
        // The mobile number also builds the email, with %40 as the form-encoded @.
        c.getOutputStream().write(("name=Asha&email=" + mobile + "%40example.com&password=secret1&mobileNo=" + mobile)
                .getBytes("UTF-8"));
        // getInputStream throws IOException on an error status, so a failed registration fails the
        // test. A reply without userId throws NullPointerException.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject()
                .get("userId").getAsString();
    }
}
