/*
 * Lets the user pick a place from saved favourites, a name search or nearby important places, and
 * hands the chosen text and coordinates back to the caller. Each edit of the search field that has
 * at least three trimmed characters starts a Geocoder lookup on a background task; shorter text
 * clears the search rows. addresses is rebuilt from searchResults followed by nearbyPlaces
 * whenever either changes. AddressAdapter calls back into addFavorite, removeFavorite and
 * returnSelectedAddress with positions into lists this activity owns, so those lists must only
 * change together with a notify on their adapter.
 */
package com.alnolor;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldeto.AddressAdapter;
import com.network.WebserviceBuilder;
import com.network.ZalrevikServiceClient;
import com.selsanex.AddressDetailsModelClass;
import com.selsanex.NearByPlacesResponse;
import com.utilities.AppUtils;
import com.widgets.ExpandableHeightListView;
import com.zalrevik.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Address picker for the pickup (IS_FROM 1) and the drop-off (IS_FROM 2). Callers start it with
 * IS_FROM as the request code. A picked row comes back as RESULT_OK with ADDRESS, LATITUDE and
 * LONGITUDE strings; back finishes with no result.
 * <p>
 * Two lists, each with its own {@link AddressAdapter}: the favourites (favourite mode, kept as
 * JSON in the app's preferences under FAVORITE_ADDRESSES) and the other rows, which are the
 * results of the typed search (the device Geocoder by name, local rows) followed by the nearby
 * railway, airport and bus places of getImportantPlacesList (server rows, the category name as
 * header on the first row of each category).
 */
public class SelectAddressActivity extends Activity implements View.OnClickListener {

    /**
     * Shortest text that starts a search. Shorter text shows no search results.
     */
    private static final int MIN_SEARCH_LENGTH = 3;
    /**
     * At most this many Geocoder matches are asked for per search.
     */
    private static final int MAX_SEARCH_RESULTS = 5;
    /**
     * Preference key for the favourites as a Gson JSON array. loadFavorites reads it, and
     * saveFavorites rewrites the whole list.
     */
    private static final String FAVORITES_KEY = "FAVORITE_ADDRESSES";

    private Activity mActivity;
    private EditText searchEdit;
    private ImageView clearSearchImage;
    private ProgressBar progressBar;
    private TextView favoritesHeader;
    private ExpandableHeightListView favoritesList, addressList;
    private AddressAdapter favoritesAdapter, addressAdapter;

    /**
     * This same list instance is handed to favoritesAdapter, so it is only changed in place and
     * never replaced.
     */
    private ArrayList<AddressDetailsModelClass> favorites = new ArrayList<>();
    /**
     * What the second list shows: searchResults, then nearbyPlaces. The adapter's positions index
     * this list.
     */
    private ArrayList<AddressDetailsModelClass> addresses = new ArrayList<>();
    /**
     * These two are replaced as whole lists rather than changed in place; only addresses is shared
     * with the adapter.
     */
    private ArrayList<AddressDetailsModelClass> searchResults = new ArrayList<>();
    private ArrayList<AddressDetailsModelClass> nearbyPlaces = new ArrayList<>();
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_address_layout);
        mActivity = this;
        initViews();
        loadFavorites();
        // When offline, the nearby places are not fetched on this visit, while the favourites
        // still show.
        if (AppUtils.isNetworkAvailable(mActivity)) {
            fetchNearbyPlaces();
        }
    }

    private void initViews() {
        ImageButton backButton = (ImageButton) findViewById(R.id.imgbtn_back);
        TextView titleText = (TextView) findViewById(R.id.tv_title);
        searchEdit = (EditText) findViewById(R.id.edt_search);
        clearSearchImage = (ImageView) findViewById(R.id.img_clear_search);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        favoritesHeader = (TextView) findViewById(R.id.tv_favorites);
        favoritesList = (ExpandableHeightListView) findViewById(R.id.list_favorites);
        addressList = (ExpandableHeightListView) findViewById(R.id.list_addresses);

        // Any IS_FROM other than 2, or none at all, means pickup.
        if (getIntent().getIntExtra("IS_FROM", 1) == 2) {
            titleText.setText(getString(R.string.select_dropoff_location));
            searchEdit.setHint(getString(R.string.set_dropoff_location));
        } else {
            titleText.setText(getString(R.string.select_pickup_location));
            searchEdit.setHint(getString(R.string.set_pickup_location));
        }

        favoritesList.setExpanded(true);
        addressList.setExpanded(true);
        // The boolean sets favourite mode, which decides whether the adapter's like button calls
        // removeFavorite or addFavorite.
        favoritesAdapter = new AddressAdapter(mActivity, favorites, true);
        addressAdapter = new AddressAdapter(mActivity, addresses, false);
        favoritesList.setAdapter(favoritesAdapter);
        addressList.setAdapter(addressAdapter);

        backButton.setOnClickListener(this);
        clearSearchImage.setOnClickListener(this);
        clearSearchImage.setVisibility(View.GONE);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim();
                // The clear icon follows the raw length, so spaces alone still show it, while the
                // search uses the trimmed text.
                clearSearchImage.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (query.length() >= MIN_SEARCH_LENGTH) {
                    // One task starts per qualifying edit, so several may run at once.
                    // onPostExecute keeps only the task whose query still matches the field.
                    new AddressSearchTask(query).execute();
                } else {
                    // A new empty list is assigned rather than clearing the old one. The nearby
                    // rows stay.
                    searchResults = new ArrayList<>();
                    refreshAddresses();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // if/else rather than switch: R ids are not compile-time constants in this build.
        int id = v.getId();
        if (id == R.id.imgbtn_back) {
            finish();
        } else if (id == R.id.img_clear_search) {
            // Setting empty text goes through afterTextChanged, which hides the icon and clears
            // the search rows.
            searchEdit.setText("");
        }
    }

    /**
     * Called by AddressAdapter's like button outside favourite mode; position indexes the second
     * list. An address already among the favourites is not added twice.
     */
    public void addFavorite(int position) {
        // Duplicates are matched on the address text only, ignoring case. The new favourite has no
        // venue and a false last flag, like a search row.
        AddressDetailsModelClass selected = addresses.get(position);
        for (AddressDetailsModelClass favorite : favorites) {
            if (favorite.address.equalsIgnoreCase(selected.address)) {
                return;
            }
        }
        favorites.add(new AddressDetailsModelClass("", selected.address, selected.lat, selected.lng, false));
        saveFavorites();
    }

    /**
     * Called by AddressAdapter's like button in favourite mode; position indexes the favourites.
     */
    public void removeFavorite(int position) {
        // The list is saved, and the header is hidden once the last favourite is removed.
        favorites.remove(position);
        saveFavorites();
    }

    /**
     * Returns the tapped row to the caller and closes. isFavList tells which list position indexes.
     */
    public void returnSelectedAddress(int position, boolean isFavList) {
        // LATITUDE and LONGITUDE are returned as the strings held in the model, not as doubles.
        AddressDetailsModelClass selected = isFavList ? favorites.get(position) : addresses.get(position);
        Intent data = new Intent();
        data.putExtra("ADDRESS", selected.address);
        data.putExtra("LATITUDE", selected.lat);
        data.putExtra("LONGITUDE", selected.lng);
        setResult(RESULT_OK, data);
        finish();
    }

    private void loadFavorites() {
        favorites.clear();
        String json = AppUtils.getPreference(mActivity, FAVORITES_KEY, "");
        // An empty stored value means there are no favourites yet.
        if (json.length() > 0) {
            try {
                ArrayList<AddressDetailsModelClass> stored = gson.fromJson(json,
                        new TypeToken<ArrayList<AddressDetailsModelClass>>() {
                        }.getType());
                if (stored != null) {
                    favorites.addAll(stored);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshFavorites();
    }

    private void saveFavorites() {
        // The whole list is written every time, so the stored copy matches memory after each add
        // or remove.
        AppUtils.savePreference(mActivity, FAVORITES_KEY, gson.toJson(favorites));
        refreshFavorites();
    }

    private void refreshFavorites() {
        favoritesHeader.setVisibility(favorites.size() > 0 ? View.VISIBLE : View.GONE);
        favoritesAdapter.notifyDataSetChanged();
    }

    private void refreshAddresses() {
        // The list is rebuilt in place because addressAdapter holds this very list. For example, 2
        // search rows and 3 railway places give rows 0-1 from the search and rows 2-4 from the
        // places.
        addresses.clear();
        addresses.addAll(searchResults);
        addresses.addAll(nearbyPlaces);
        addressAdapter.notifyDataSetChanged();
    }

    /**
     * Nearby important places around the last stored fix (the home screen's default when none).
     */
    private void fetchNearbyPlaces() {
        String latitude = AppUtils.getPreference(mActivity, "LATITUDE", "12.9738");
        // The coordinates stay strings as stored; the same two strings are both hashed and sent.
        String longitude = AppUtils.getPreference(mActivity, "LONGITUDE", "77.6119");
        ArrayList<String> params = new ArrayList<>();
        params.add("getImportantPlacesList512");
        params.add(latitude);
        params.add(longitude);

        progressBar.setVisibility(View.VISIBLE);
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.GetApis.class)
                .getImportantPlacesResponse(latitude, longitude, AppUtils.generateHash(params), AppUtils.getTimestamp(),
                        new Callback<NearByPlacesResponse>() {
                            @Override
                            public void success(NearByPlacesResponse nearByPlacesResponse, Response response) {
                                progressBar.setVisibility(View.GONE);
                                handleNearbyPlaces(nearByPlacesResponse);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A failure leaves the nearby rows as they were, which is empty on
                                // the first load.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
    }

    private void handleNearbyPlaces(NearByPlacesResponse response) {
        // Any reply without a success status or a list is ignored silently, keeping the previous
        // nearby rows.
        if (response == null || response.status == null || !response.status.equalsIgnoreCase("success")
                || response.list == null) {
            return;
        }
        ArrayList<AddressDetailsModelClass> places = new ArrayList<>();
        // The order here is the order on screen: railway stations, then airports, then bus stands.
        addPlaces(places, getString(R.string.ride_railway_stations), response.list.railway);
        addPlaces(places, getString(R.string.ride_airports), response.list.airport);
        addPlaces(places, getString(R.string.ride_bus_stands), response.list.bus);
        // The new list replaces the old one whole and is then merged after any current search
        // rows.
        nearbyPlaces = places;
        refreshAddresses();
    }

    /**
     * Only the first place of a category carries the category as its venue, so it shows as the
     * header of that group.
     */
    private void addPlaces(ArrayList<AddressDetailsModelClass> places, String category,
                           ArrayList<NearByPlacesResponse.NearByPlacesList> categoryPlaces) {
        if (categoryPlaces == null) {
            return;
        }
        for (int i = 0; i < categoryPlaces.size(); i++) {
            NearByPlacesResponse.NearByPlacesList place = categoryPlaces.get(i);
            // For example, two airports put the airport header on the first row and an empty venue
            // on the second. The true flag marks both as server rows.
            places.add(new AddressDetailsModelClass(i == 0 ? category : "", place.name, place.lat, place.lng, true));
        }
    }

    /**
     * Looks the typed text up by name through the device Geocoder, off the UI thread. A result
     * whose query no longer matches the search field is dropped.
     */
    private class AddressSearchTask extends AsyncTask<Void, Void, ArrayList<AddressDetailsModelClass>> {

        private final String query;

        AddressSearchTask(String query) {
            this.query = query;
        }

        @Override
        protected ArrayList<AddressDetailsModelClass> doInBackground(Void... params) {
            ArrayList<AddressDetailsModelClass> results = new ArrayList<>();
            try {
                // Locale.ENGLISH fixes the language of the returned address lines. Any exception,
                // such as an IOException with no network, is logged and yields an empty list,
                // which still replaces the earlier search rows.
                List<Address> found = new Geocoder(mActivity, Locale.ENGLISH).getFromLocationName(query,
                        MAX_SEARCH_RESULTS);
                if (found != null) {
                    for (Address address : found) {
                        // Matches without both coordinates are skipped, since the caller needs
                        // latitude and longitude.
                        if (address.hasLatitude() && address.hasLongitude()) {
                            results.add(new AddressDetailsModelClass("", describe(address),
                                    String.valueOf(address.getLatitude()), String.valueOf(address.getLongitude()),
                                    false));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<AddressDetailsModelClass> results) {
            // The query is compared with the trimmed field text. Typing from "Ban" to "Bang"
            // starts two tasks, and only the "Bang" result is applied, whichever finishes last.
            if (query.equals(searchEdit.getText().toString().trim())) {
                searchResults = results;
                refreshAddresses();
            }
        }
    }

    /**
     * Each address line followed by a newline, the text the home screen gives a place found on the
     * map, so the two compare equal; the feature name when the address has no lines.
     */
    private static String describe(Address address) {
        StringBuilder text = new StringBuilder();
        // getMaxAddressLineIndex is -1 when there are no lines, so the loop does not run. Two
        // lines give "L1\nL2\n", with a trailing newline.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (address.getAddressLine(i) != null) {
                text.append(address.getAddressLine(i)).append("\n");
            }
        }
        // The feature name is used only as a fallback, and without a newline.
        if (text.length() == 0 && address.getFeatureName() != null) {
            text.append(address.getFeatureName());
        }
        return text.toString();
    }
}
