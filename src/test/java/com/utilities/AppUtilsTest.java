/*
 * Checks AppUtils helpers against Robolectric's application. The differently named preference
 * setters and getters all share one store, and the request hash is deterministic, order-sensitive
 * and identical under its aliases. The place-details parser yields one place or none, and the
 * car-list and offer serialisers round-trip while returning null for input they cannot read.
 */
package com.utilities;

import android.content.Context;

import com.selsanex.OffersResponseModelClass;
import com.selsanex.SearchCarsResponse;
import com.zalrevik.AppTestBase;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppUtilsTest extends AppTestBase {

    /**
     * JUnit creates a new instance for each test, so this is fetched again every time.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyPreferenceNameSharesOneStore() {
        // Values are written under one method name and read back under another, which shows both
        // names use one store. A missing key returns the given default.
        AppUtils.savePreference(context, "USER_ID", "42");
        AppUtils.saveString(context, "LATITUDE", "12.9");
        assertEquals("42", AppUtils.getStringPreference(context, "USER_ID", ""));
        assertEquals("42", AppUtils.getString(context, "USER_ID", ""));
        assertEquals("12.9", AppUtils.getPreference(context, "LATITUDE", "0"));
        assertEquals("-1", AppUtils.getPreference(context, "MISSING", "-1"));

        AppUtils.save(context, "RATE_COUNTER", 0);
        // The stored 0 wins over the default 5, so the increment gives 1.
        AppUtils.putIntPreference(context, "RATE_COUNTER", AppUtils.getIntPreference(context, "RATE_COUNTER", 5) + 1);
        assertEquals(1, AppUtils.getIntPreference(context, "RATE_COUNTER", 0));
        AppUtils.save(context, "IS_APP_RATED", true);
        assertTrue(AppUtils.getBooleanPreference(context, "IS_APP_RATED", false));
        assertTrue(AppUtils.getBoolean(context, "IS_APP_RATED", false));
    }

    @Test
    public void hashIsStableForEqualListsAndDependsOnOrder() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("resendOTP513", "7"));
        // Two separately built lists with equal contents give the same value from both names, so
        // the hash depends on contents, not identity.
        assertEquals(AppUtils.buildRequestHash(list),
                AppUtils.generateChecksum(new ArrayList<>(Arrays.asList("resendOTP513", "7"))));
        // Swapping the two elements changes the hash.
        assertNotEquals(AppUtils.buildHash(list),
                AppUtils.buildHash(new ArrayList<>(Arrays.asList("7", "resendOTP513"))));
    }

    @Test
    public void placeDetailsGiveTheirOnePlace() throws Exception {
        // A details reply holds a single "result" object, which becomes one map holding
        // formatted_address, lat and lng.
        List<HashMap<String, String>> places = new PlaceParser().parse(new JSONObject("{\"result\": {\"name\": \"Cubbon Park\","
                + " \"place_id\": \"p1\", \"formatted_address\": \"Kasturba Road\","
                + " \"geometry\": {\"location\": {\"lat\": 12.97, \"lng\": 77.59}}}}"));
        assertEquals(1, places.size());
        // lat and lng come back as the strings "12.97" and "77.59".
        assertEquals("Kasturba Road 12.97 77.59", places.get(0).get("formatted_address") + " " + places.get(0).get("lat")
                + " " + places.get(0).get("lng"));
        assertTrue(new PlaceParser().parse(new JSONObject("{\"status\": \"NOT_FOUND\"}")).isEmpty()); // no result: no place
    }

    @Test
    public void serializationRoundTrips() {
        // SearchCarsList is an inner class, so it needs an outer SearchCarsResponse instance.
        SearchCarsResponse.SearchCarsList car = new SearchCarsResponse().new SearchCarsList();
        car.carNumber = "KA01";
        car.isFilterSelected = true;
        ArrayList<SearchCarsResponse.SearchCarsList> back =
                AppUtils.deserializeCarList(AppUtils.serializeCarList(new ArrayList<>(Arrays.asList(car))));
        assertEquals("KA01", back.get(0).carNumber);
        assertTrue(back.get(0).isFilterSelected);

        OffersResponseModelClass.OffersList offer = new OffersResponseModelClass().new OffersList();
        offer.couponcode = "RIDE50";
        assertEquals("RIDE50", AppUtils.parseOffer(AppUtils.serialize(offer)).couponcode);
        // Text that is not a serialised offer, and null as well, give null instead of an
        // exception.
        assertNull(AppUtils.parseOffer("not an offer"));
        assertNull(AppUtils.parseOffer(null));
    }
}
