/*
 * Reads a ride list passed as JSON and builds two groups of filter rows from it, one of car types
 * and one of taxi providers, which SortFilterAdapter shows. toggleSortSelection keeps two
 * selection maps in step with the chosen rows. When Done is pressed, applyFilters checks every
 * ride against those maps, flags the matches, and returns both the matching rides and the full
 * list to the caller as JSON extras. The setup order matters: the filter names must exist before
 * the rows are built, and the rows must exist before the selections are restored from them.
 */
package com.alnolor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.SortFilterAdapter;
import com.zalrevik.R;
import com.selsanex.SearchCarsResponse;
import com.selsanex.SortAndFilerModel;
import com.utilities.AppLogger;
import com.utilities.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity for performing filter operations on List of ride item.
 * This activity responsible for filtering ride item depending on car
 * type and car provider.
 */
public class SortAndFilterActivity extends Activity implements View.OnClickListener {
    private ListView rideListView;
    private ImageButton backButton;
    private TextView doneButton;
    /**
     * Rows shown in the list, in this order: a CAR TYPE header, its car type rows, a TAXI header,
     * then the provider rows. sortType 2 or 3 tells the two groups apart.
     */
    private ArrayList<SortAndFilerModel> sortItems = new ArrayList<SortAndFilerModel>();
    /**
     * Full ride list decoded from the RIDE_LIST extra; applyFilters rewrites each ride's
     * isFilterSelected flag in place.
     */
    private ArrayList<SearchCarsResponse.SearchCarsList> rideList = new ArrayList<SearchCarsResponse.SearchCarsList>();
    /**
     * Rides kept by the latest applyFilters run; it is cleared at the start of each run.
     */
    private ArrayList<SearchCarsResponse.SearchCarsList> filteredRides = new ArrayList<SearchCarsResponse.SearchCarsList>();
    /**
     * Distinct car type names in the order first seen. carTypeChecked holds the starting checked
     * state at the same index, so the two lists must always grow together.
     */
    private ArrayList<String> carTypeNames = new ArrayList<String>();
    /**
     * Distinct carService values in the order first seen, paired index by index with
     * carServiceChecked.
     */
    private ArrayList<String> carServiceNames = new ArrayList<String>();
    /**
     * Selected car type names, stored with the name as both key and value so the map acts as a
     * set; applyFilters only uses containsKey and isEmpty on it.
     */
    private HashMap<String, String> selectedCarTypes = new HashMap<String, String>();
    /**
     * Selected provider names, kept the same way as selectedCarTypes and matched against each
     * ride's carService.
     */
    private HashMap<String, String> selectedProviders = new HashMap<String, String>();
    private ArrayList<Boolean> carTypeChecked = new ArrayList<Boolean>();
    private ArrayList<Boolean> carServiceChecked = new ArrayList<Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_sort_and_filter_layout);

        initViews();
    }

    /**
     * Initializes views and widgets.
     */
    private void initViews() {
        // The rides are decoded first because both the filter names and the rows built next are
        // derived from them.
        rideList = AppUtils.jsonToRideList(getIntent().getStringExtra("RIDE_LIST"));
        buildFilterLists(rideList);
        // Must follow buildFilterLists, since it reads carTypeNames, carServiceNames and the two
        // parallel checked lists.
        buildSortItems();

        rideListView = (ListView) findViewById(R.id.list_ride_now);
        backButton = (ImageButton) findViewById(R.id.imgbtn_back);
        doneButton = (TextView) findViewById(R.id.tv_done);

        // Runs once the rows exist and before the adapter is attached, so rows already flagged as
        // selected seed the selection maps.
        restoreSelectedFilters();

        SortFilterAdapter adapter = new SortFilterAdapter(this, sortItems);
        rideListView.setAdapter(adapter);

        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    /**
     * Restore filter items selections based on ride item received.
     * Sort type 2 marks car type rows, sort type 3 marks taxi provider rows.
     */
    private void restoreSelectedFilters() {
        // Header rows are skipped by their CAR TYPE or TAXI names. On a fresh screen both maps are
        // empty, so every row whose isSelected is true is added. A name already present is removed
        // instead, and that break leaves only the switch, so the loop goes on with the next row.
        for (int i = 0; i < sortItems.size(); i++) {
            switch (sortItems.get(i).sortType) {
                case 2:
                    if (!sortItems.get(i).strSortType.equalsIgnoreCase("CAR TYPE")) {
                        if (selectedCarTypes.containsKey(sortItems.get(i).strSortType)) {
                            selectedCarTypes.remove(sortItems.get(i).strSortType);
                            break;
                        }

                        if (sortItems.get(i).isSelected) {
                            selectedCarTypes.put(sortItems.get(i).strSortType, sortItems.get(i).strSortType);
                        }
                    }
                    break;
                case 3:
                    if (!sortItems.get(i).strSortType.equalsIgnoreCase("TAXI")) {
                        if (selectedProviders.containsKey(sortItems.get(i).strSortType)) {
                            selectedProviders.remove(sortItems.get(i).strSortType);
                            break;
                        }

                        if (sortItems.get(i).isSelected) {
                            selectedProviders.put(sortItems.get(i).strSortType, sortItems.get(i).strSortType);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Build list of filter items from received ride list
     */
    private void buildFilterLists(ArrayList<SearchCarsResponse.SearchCarsList> rideList) {
        //create car type list.
        for (int i = 0; i < rideList.size(); i++) {
            // Rides whose carType is empty or "-" have no type of their own and are listed under a
            // name chosen by serviceId, so serviceId 1 yields Ola and 7 yields Uber. Any other
            // serviceId adds nothing, and the continue skips the plain car type check below.
            if (rideList.get(i).carType.equalsIgnoreCase("") || rideList.get(i).carType.equalsIgnoreCase("-")) {
                // rides without a car type are grouped by their service
                switch (rideList.get(i).serviceId) {
                    case 7:
                        if (!carTypeNames.contains("Uber")) {
                            carTypeNames.add("Uber");
                            if (rideList.get(i).isFilterSelected) carTypeChecked.add(true);
                            else carTypeChecked.add(false);
                        }
                        break;
                    case 1:
                        if (!carTypeNames.contains("Ola")) {
                            carTypeNames.add("Ola");
                            if (rideList.get(i).isFilterSelected) carTypeChecked.add(true);
                            else carTypeChecked.add(false);
                        }
                        break;
                    case 9:
                        if (!carTypeNames.contains("EasyCab")) {
                            carTypeNames.add("EasyCab");
                            if (rideList.get(i).isFilterSelected) carTypeChecked.add(true);
                            else carTypeChecked.add(false);
                        }
                        break;
                    case 2:
                        if (!carTypeNames.contains("Meru")) {
                            carTypeNames.add("Meru");
                            if (rideList.get(i).isFilterSelected) carTypeChecked.add(true);
                            else carTypeChecked.add(false);
                        }
                        break;
                    case 6:
                        if (!carTypeNames.contains("Mega")) {
                            carTypeNames.add("Mega");
                            if (rideList.get(i).isFilterSelected) carTypeChecked.add(true);
                            else carTypeChecked.add(false);
                        }
                        break;
                    case 8:
                        if (!carTypeNames.contains("TabCab")) {
                            carTypeNames.add("TabCab");
                            if (rideList.get(i).isFilterSelected) carTypeChecked.add(true);
                            else carTypeChecked.add(false);
                        }
                        break;

                }
                continue;
            }
            // ArrayList.contains compares with equals, so names that differ only in case, such as
            // Sedan and sedan, become separate entries. The checked flag comes from the first ride
            // that introduces a name: rides Sedan (unflagged) then Sedan (flagged) give one
            // unchecked Sedan entry.
            if (!carTypeNames.contains(rideList.get(i).carType)) {
                carTypeNames.add(rideList.get(i).carType);

                if (rideList.get(i).isFilterSelected) carTypeChecked.add(true);
                else carTypeChecked.add(false);
            }
        }

        //create car provider list
        for (int i = 0; i < rideList.size(); i++) {
            // Providers are deduplicated the same way, case-sensitively, using each ride's
            // carService.
            if (!carServiceNames.contains(rideList.get(i).carService)) {
                carServiceNames.add(rideList.get(i).carService);

                if (rideList.get(i).isFilterSelected) carServiceChecked.add(true);
                else carServiceChecked.add(false);
            }
        }
    }

    /**
     * Build sort items for filtering.
     */
    private void buildSortItems() {
        // Header row for the car type group: its first argument is true, it has no icon (0), and
        // it is added unchecked.
        sortItems.add(new SortAndFilerModel(true, 0, "CAR TYPE", false, 2));
        // Every car type row gets the same sedan icon; index i keeps each name with its own
        // checked flag.
        for (int i = 0; i < carTypeNames.size(); i++) {
            sortItems.add(new SortAndFilerModel(false, R.mipmap.sedan, carTypeNames.get(i), carTypeChecked.get(i), 2));
        }

        sortItems.add(new SortAndFilerModel(true, 0, "TAXI", false, 3));
        // Only providers whose name matches one of six known names, ignoring case, get a row with
        // that provider's logo. Any other carService gets no row and so can never be selected
        // here.
        for (int i = 0; i < carServiceNames.size(); i++) {
            if (carServiceNames.get(i).equalsIgnoreCase("easycab")) {
                sortItems.add(new SortAndFilerModel(false, R.mipmap.easycabs_logo, carServiceNames.get(i), carServiceChecked.get(i), 3));
            } else if (carServiceNames.get(i).equalsIgnoreCase("ola")) {
                sortItems.add(new SortAndFilerModel(false, R.mipmap.ola_logo, carServiceNames.get(i), carServiceChecked.get(i), 3));
            } else if (carServiceNames.get(i).equalsIgnoreCase("uber")) {
                sortItems.add(new SortAndFilerModel(false, R.mipmap.uber_logo, carServiceNames.get(i), carServiceChecked.get(i), 3));
            } else if (carServiceNames.get(i).equalsIgnoreCase("mega")) {
                sortItems.add(new SortAndFilerModel(false, R.mipmap.mega_logo, carServiceNames.get(i), carServiceChecked.get(i), 3));
            } else if (carServiceNames.get(i).equalsIgnoreCase("meru")) {
                sortItems.add(new SortAndFilerModel(false, R.mipmap.meru_logo, carServiceNames.get(i), carServiceChecked.get(i), 3));
            } else if (carServiceNames.get(i).equalsIgnoreCase("tabcab")) {
            sortItems.add(new SortAndFilerModel(false, R.mipmap.tabcab_logo, carServiceNames.get(i), carServiceChecked.get(i), 3));
        }
        }
    }

    /**
     * Callback listener for view click events.
     *
     * @param v - View that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Back finishes without calling setResult, so the caller receives RESULT_CANCELED and no
        // lists. Done applies the filters and returns them.
        switch (v.getId()) {
            case R.id.imgbtn_back:
                finish();
                break;

            case R.id.tv_done:
                AppLogger.logDebug("CAR HASHMAP ### " + selectedCarTypes);
                AppLogger.logDebug("PROVIDER HASHMAP ### " + selectedProviders);
                applyFilters();
                break;
        }
    }

    /**
     * Apply filters on list of ride item received.
     */
    private void applyFilters() {
        // Cleared first so that a run does not keep rides left from an earlier one.
        filteredRides.clear();
        /* based on filter combination mark matching rides as selected: a ride of a selected provider
           goes on to the car type check when car types are selected too */
        for (int i = 0; i < rideList.size(); i++) {
            // Every ride starts unflagged, so only the rides kept in this run end up flagged.
            rideList.get(i).isFilterSelected = false;
            // The first branch handles a provider filter on its own, and also rides of unselected
            // providers when both filters are set. Rides of a selected provider, when car types
            // are also selected, fall through to the car type check. With providers {Ola} and
            // types {Sedan}, a Sedan Ola ride is kept, while a Sedan Uber ride and a Mini Ola ride
            // are not.
            if (!selectedProviders.isEmpty() && (selectedCarTypes.isEmpty() || !selectedProviders.containsKey(rideList.get(i).carService))) {
                if (selectedProviders.containsKey(rideList.get(i).carService)) {
                    filteredRides.add(rideList.get(i));
                    rideList.get(i).isFilterSelected = true;
                } else {
                    rideList.get(i).isFilterSelected = false;
                }
            } else if (!selectedCarTypes.isEmpty()) {
                // Type-less rides are matched through the same serviceId-to-name mapping that
                // buildFilterLists used, so the names here must stay identical to those.
                if (rideList.get(i).carType.equalsIgnoreCase("") || rideList.get(i).carType.equalsIgnoreCase("-")) {
                    switch (rideList.get(i).serviceId) {
                        case 7:
                            if (selectedCarTypes.containsKey("Uber")) {
                                filteredRides.add(rideList.get(i));
                                rideList.get(i).isFilterSelected = true;
                            }
                            break;
                        case 1:
                            if (selectedCarTypes.containsKey("Ola")) {
                                filteredRides.add(rideList.get(i));
                                rideList.get(i).isFilterSelected = true;
                            }
                            break;
                        case 9:
                            if (selectedCarTypes.containsKey("EasyCab")) {
                                filteredRides.add(rideList.get(i));
                                rideList.get(i).isFilterSelected = true;
                            }
                            break;
                        case 2:
                            if (selectedCarTypes.containsKey("Meru")) {
                                filteredRides.add(rideList.get(i));
                                rideList.get(i).isFilterSelected = true;
                            }
                            break;
                        case 6:
                            if (selectedCarTypes.containsKey("Mega")) {
                                filteredRides.add(rideList.get(i));
                                rideList.get(i).isFilterSelected = true;
                            }
                            break;
                        case 8:
                            if (selectedCarTypes.containsKey("TabCab")) {
                                filteredRides.add(rideList.get(i));
                                rideList.get(i).isFilterSelected = true;
                            }
                            break;

                    }
                } else if (selectedCarTypes.containsKey(rideList.get(i).carType)) {
                    filteredRides.add(rideList.get(i));
                    rideList.get(i).isFilterSelected = true;
                }
            } else {
                // With no filter selected, filteredRides becomes the same list object as rideList,
                // so both extras below carry every ride, all now unflagged.
                filteredRides = rideList;
            }
        }

        AppLogger.logDebug("COUNT ######### " + filteredRides.size());
        Intent intent = new Intent();
        // An empty match falls back to the full list, so the caller always gets every ride
        // received rather than an empty list.
        if (filteredRides.size() > 0) {
            intent.putExtra("CAR_BOOKING_LIST", AppUtils.rideListToJson(filteredRides));
            // ORIGINAL_LIST carries the whole list with the isFilterSelected flags set above;
            // these are the same flags buildFilterLists reads to pre-check rows.
            intent.putExtra("ORIGINAL_LIST", AppUtils.rideListToJson(rideList));
        } else {
            intent.putExtra("CAR_BOOKING_LIST", AppUtils.rideListToJson(rideList));
            intent.putExtra("ORIGINAL_LIST", AppUtils.rideListToJson(rideList));
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Flips one row's name in the map for its group: the name is added when absent and removed
     * when present, so two calls for the same row cancel out. A sortType other than 2 or 3 changes
     * nothing.
     */
    public void toggleSortSelection(SortAndFilerModel data) {
        switch (data.sortType) {
            case 2:
                if (selectedCarTypes.containsKey(data.strSortType)) {
                    selectedCarTypes.remove(data.strSortType);
                } else {
                    selectedCarTypes.put(data.strSortType, data.strSortType);
                }
                break;

            case 3:
                if (selectedProviders.containsKey(data.strSortType)) {
                    selectedProviders.remove(data.strSortType);
                } else {
                    selectedProviders.put(data.strSortType, data.strSortType);
                }
                break;
        }
    }
}
