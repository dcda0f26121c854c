/*
 * Tests the address picker opened from the home screen, through HomeTestBase's openHome, pick,
 * openPicker and returnTo. It checks that pickup and drop-off choices return with their
 * coordinates, and that a drop-off equal to the pickup is refused with a toast and a reset label.
 * It also checks that nearby places come grouped under headers, and that favourites persist
 * through the FAVORITE_ADDRESSES preference across picker openings. serverRow and text read the
 * rendered rows.
 */
package com.alnolor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.utilities.AppUtils;
import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SelectAddressTest extends HomeTestBase {

    @Test
    public void pickedPickupAndDropOffComeBackAndTheSamePlaceTwiceIsRefused() {
        LandingScreenActivity home = openHome();
        // The second argument chooses the field: 1 opens the picker for pickup and 2 for drop-off,
        // as the title asserts show.
        SelectAddressActivity picker = pick(home, 1, "mg road");
        assertEquals(home.getString(R.string.select_pickup_location), text(picker, R.id.tv_title));
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The three result extras are joined with spaces so one assert checks them all. The
        // address itself ends in a newline.
        assertEquals(MG_ROAD + "\n 12.9756 77.6066", result.getStringExtra("ADDRESS") + " "
                + result.getStringExtra("LATITUDE") + " " + result.getStringExtra("LONGITUDE"));
        assertEquals(MG_ROAD + "\n", text(home, R.id.tv_pickup_address));

        picker = pick(home, 2, "Koramangala");
        assertEquals(home.getString(R.string.select_dropoff_location), text(picker, R.id.tv_title));
        assertEquals(KORAMANGALA + "\n", text(home, R.id.tv_dropoff_address));

        // Picking as drop-off the same place already set as pickup brings the refusal toast and
        // puts the drop-off label back to its placeholder.
        pick(home, 2, "MG Road");
        assertEquals(home.getString(R.string.pickup_and_dropoff), ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.set_dropoff_location), text(home, R.id.tv_dropoff_address));
    }

    @Test
    public void aDropOffPickedAtThePickupTheMapGaveIsRefused() {
        LandingScreenActivity home = openHome();
        // The pickup must be set before the drop-off pick, or there would be nothing for the
        // drop-off to match and be refused against.
        waitForPickup(home, HOME + "\n"); // geocoded at the map's centre
        pick(home, 2, "Brigade Road");
        assertEquals(home.getString(R.string.pickup_and_dropoff), ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.set_dropoff_location), text(home, R.id.tv_dropoff_address));
    }

    @Test
    public void nearbyPlacesAreGroupedAndFavouritesAreKeptAddedAndRemoved() {
        LandingScreenActivity home = openHome();
        SelectAddressActivity picker = openPicker(home, 2);
        ListView rows = picker.findViewById(R.id.list_addresses);
        waitUntil(() -> rows.getChildCount() == 8); // 3 railway, 2 airport, 3 bus places near the default fix
        // Only the first row of each group shows its header, so serverRow renders rows 1 and 2 as
        // "|name".
        assertEquals("Railway stations|Bangalore Cantonment Railway Station", serverRow(rows, 0));
        assertEquals("|Bangalore City Railway Station", serverRow(rows, 1));
        assertEquals("Airports|HAL Airport", serverRow(rows, 3));
        assertEquals("Bus stands|Shivajinagar Bus Station", serverRow(rows, 5));

        search(picker, "cubbon").findViewById(R.id.img_like).performClick();
        search(picker, "cubbon").findViewById(R.id.img_like).performClick(); // not added twice
        picker.findViewById(R.id.imgbtn_back).performClick();
        returnTo(home, picker);
        // Leaving with the back button returns no address, so the drop-off label stays at its
        // placeholder.
        assertEquals(home.getString(R.string.set_dropoff_location), text(home, R.id.tv_dropoff_address));

        picker = openPicker(home, 2);
        ListView favorites = picker.findViewById(R.id.list_favorites);
        waitUntil(() -> favorites.getChildCount() == 1);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tv_favorites).getVisibility());
        // Tapping a favourite row selects it as the drop-off, just as a search result would.
        favorites.getChildAt(0).findViewById(R.id.rel_main_layout).performClick();
        returnTo(home, picker);
        assertEquals(CUBBON + "\n", text(home, R.id.tv_dropoff_address));

        picker = openPicker(home, 1);
        ListView favorites2 = picker.findViewById(R.id.list_favorites);
        waitUntil(() -> favorites2.getChildCount() == 1);
        // On a favourite row, img_like removes the entry. The list empties, its heading hides, and
        // the stored preference becomes an empty JSON array.
        favorites2.getChildAt(0).findViewById(R.id.img_like).performClick();
        waitUntil(() -> favorites2.getChildCount() == 0);
        assertEquals(View.GONE, picker.findViewById(R.id.tv_favorites).getVisibility());
        assertEquals("[]", AppUtils.getPreference(app, "FAVORITE_ADDRESSES", ""));
    }

    private static String serverRow(ListView rows, int position) {
        View row = rows.getChildAt(position);
        // Server rows must show rel_second_layout. A row without it fails here before its text is
        // read.
        assertEquals(View.VISIBLE, row.findViewById(R.id.rel_second_layout).getVisibility());
        View header = row.findViewById(R.id.tv_header);
        // A hidden header contributes "" so the result always has the form "header|place".
        return (header.getVisibility() == View.VISIBLE ? text(row, R.id.tv_header) : "") + "|"
                + text(row, R.id.tv_place_name);
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
