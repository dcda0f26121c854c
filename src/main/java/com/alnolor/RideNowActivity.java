/*
 * Shows the cars offered for one ride search. It fires one search call per priority, merges each
 * successful reply into carList, prices and sorts it, then redraws the list through one of two
 * adapters chosen by whether a drop-off address was given. apiCounter, compared against
 * LandingBaseActivity.priorityCallCount, decides when the spinners stop, when pull-to-refresh
 * returns and when the empty state shows. A route lookup between pickup and drop-off sets the
 * distance that pricing reads, and per-car lookups fill the travel times used by the nearest sort.
 * The seek bar and the provider grid only narrow what is shown, while the filter screen's returned
 * list replaces carList outright.
 */
package com.alnolor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.CarListAdapter;
import com.meldeto.CarsAdapter;
import com.meldeto.SearchFilterAdapter;
import com.zalrevik.ZalrevikApplication;
import com.zalrevik.R;
import com.listeners.CarSeekBarListener;
import com.listeners.ServiceListener;
import com.selsanex.PlacesDistanceResponse;
import com.selsanex.SearchCarsResponse;
import com.selsanex.SearchCarsResponse.SearchCarsList;
import com.selsanex.SearchFilterModelClass;
import com.network.ZalrevikServiceClient;
import com.network.MapsServiceClient;
import com.network.WebserviceBuilder;
import com.utilities.AppLogger;
import com.utilities.AppUtils;
import com.widgets.CustomSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements OnClickListener so that a single onClick switch serves the back, filter, sort and
 * panel views wired in initViews.
 */
public class RideNowActivity extends RideNowBaseActivity implements OnClickListener {

	private TextView rideTypeText, noRidesText, noCabsText;
	private ImageButton filterButton, backButton;
	private RelativeLayout cheapestLayout, nearestLayout, filterLayout, parentLayout, seekBarLayout,
			searchingLayout, filterOverlayLayout, touchableLayout;
	private LinearLayout buttonContainer;
	private ImageView cheapestImage, nearestImage, noCabImage, bottomSeparatorImage;
	private ListView rideListView;
	private ProgressBar searchProgressBar;
	private Activity mActivity;
	private CarsAdapter destinationAdapter;
	private GridView providerGrid;
	private String[] carTypeNames = new String[] { "All", "Sedan", "Hackback", "Sedan AC","Hackback AC" };

	private CustomSeekBar carTypeSeekBar;
	private int filterIndex = 0;
	private ArrayList<String> filterNames = new ArrayList<String>();
	/**
	 * carList collects the cars from every successful reply, already priced. The sorts, the filter
	 * screen and refreshCabList all work from it; refreshCabList never removes items from it, only
	 * chooses which ones reach the adapter.
	 */
	private ArrayList<SearchCarsList> carList = new ArrayList<SearchCarsResponse.SearchCarsList>(),
			cachedCars = new ArrayList<SearchCarsResponse.SearchCarsList>();
	/**
	 * Route length in km set by fetchRouteDistance. It stays 0.0 until that reply arrives, and
	 * computeFares reads whatever value it holds when each reply is priced.
	 */
	private double distance = 0.0;
	private CarListAdapter  noDestinationAdapter;
	/**
	 * apiCounter counts finished priority calls: every reply (a missing one or one with another
	 * status included), transport failures, and ride-later services skipped up front. Reaching
	 * LandingBaseActivity.priorityCallCount is the signal that no more results will arrive.
	 */
	private int apiCounter = 0;
	/**
	 * Becomes true once calculateDistances has run with an adapter present. Until then the nearest
	 * button only sets sortByNearest.
	 */
	private boolean distancesLoaded = false;
	/**
	 * Route text from the pickup/drop-off lookup. It is copied onto a car when it is selected,
	 * scheduled or booked, and stays empty if that lookup never succeeds.
	 */
	private String strDistance = "", durationBetweenPlaces = "";
	private SearchFilterAdapter filterAdapter;
	private ArrayList<SearchFilterModelClass> filterItems = new ArrayList<SearchFilterModelClass>();
	/**
	 * Category case used by refreshCabList. It starts from the SELECTED_CAR_TYPE extra (default 1,
	 * all categories), the seek bar overwrites it, and a refresh resets it to 1.
	 */
	private int selectedCarType = 1;
	
	/**
	 * Provider ids toggled in the grid. An empty list means no provider filter.
	 */
	ArrayList<Integer>selectedServiceIds = new ArrayList<Integer>();

	/**
	 * Read by searchCabs when it builds each request, so it must be set before every call. Only
	 * the first search issued in a batch carries "Y".
	 */
	private String firstRequestFlag = "Y";

	boolean sortingEnabled = true;
	private ProgressBar moreProgressBar;
	ImageView handleImage;

	/**
	 * Set only when the route lookup fails at transport level. computeFares then takes the
	 * distance from service 1 or 7 items, and the final count triggers a full repricing.
	 */
	private boolean distanceApiFailed = false;
	private boolean sortByNearest = false;
	/**
	 * True when DESTINATION_ADDRESS is non-empty. It picks the adapter, the fare comparator and
	 * the pricing branch.
	 */
	private boolean hasDestination;
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * In ride-later mode, services can be skipped, so the first search issued need not be index 0.
	 * This marks that one has already gone out with "Y".
	 */
	private boolean firstSent = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because every findViewById there resolves
		// against it.
		setContentView(R.layout.landing_ridenow_layout);
		mActivity = this;
		
		selectedCarType = getIntent().getIntExtra("SELECTED_CAR_TYPE", 1);
		// Must run before any search: it sets hasDestination, the adapters and the progress bars
		// that searchCabs and its callbacks use, and it starts the route lookup.
		initViews();

		// Ride now issues priorityCallCount calls with indexes from 0 upward, and searchCabs adds
		// one to each. With a count of 3, priorities 1, 2 and 3 are sent and only the first
		// carries "Y".
		if (getIntent().getStringExtra("RIDE_TYPE").equalsIgnoreCase("0")) {
			if (AppUtils.isNetworkAvailable(mActivity)) {
				for (int i = 0; i < LandingBaseActivity.priorityCallCount; i++) {
					if (i == 0) {
						firstRequestFlag = "Y";
					} else {
						firstRequestFlag = "N";
					}
					if (AppUtils.isNetworkAvailable(mActivity))
						searchCabs(i);
				}
			} else {
				AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
			}
		} else {
			// Ride later walks priorityServiceList and searches an entry only if TIME_DIFFERENCE
			// is at least its ride_later_timing. Otherwise the entry is counted as finished at
			// once. With TIME_DIFFERENCE 30 and timings 20 and 45, the first is searched with "Y"
			// and the second is counted.
			if (AppUtils.isNetworkAvailable(mActivity)) {
				for (int i = 0; i < LandingBaseActivity.priorityServiceList.size(); i++) {
					
					if(getIntent().getIntExtra("TIME_DIFFERENCE", 0) >= LandingBaseActivity.priorityServiceList.get(i).ride_later_timing) {
						if(!firstSent) {
							firstRequestFlag = "Y";
							firstSent = true;
						} else {
							firstRequestFlag = "N";
						}
						// The entry's own priority is sent as is; searchCabs increments only for
						// RIDE_TYPE "0".
						searchCabs(LandingBaseActivity.priorityServiceList.get(i).priority);
					} else {
						apiCounter++;
					}
				}
				
				// If the skips alone bring apiCounter to priorityCallCount, no reply will ever
				// arrive to show the empty state, so it is shown here.
				if(apiCounter == LandingBaseActivity.priorityCallCount && carList.size() == 0) {
		  			 noCabImage.setImageResource(R.mipmap.nocab);
		  			 moreProgressBar.setVisibility(View.GONE);
		  			 noCabImage.setVisibility(View.VISIBLE);
		  			 searchProgressBar.setVisibility(View.GONE);
		  			 noRidesText.setText(getString(R.string.no_cabs_found2));
		  			 noCabImage.clearAnimation();
	  			 }
				if(apiCounter == LandingBaseActivity.priorityCallCount) {
					moreProgressBar.setVisibility(View.GONE);
				}
				
			} else {
				AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
			}
		}
		 
	}
	
	
	/**
	 * This method makes the webservice call.
	 */
	private void searchCabs(int priority) {
		// paramlist holds the values passed to AppUtils.generateHash: the fixed call name, ride
		// type, priority, pickup latitude and longitude, and user id. The same values go into the
		// request, so hash and request must stay in step if either changes.
		AppLogger.logDebug("Inside API Called");
		searchProgressBar.setVisibility(View.VISIBLE);
		
		ArrayList<String> paramlist = new ArrayList<String>();
		paramlist.add("searchTripByPriority524");
		paramlist.add(getIntent().getStringExtra("RIDE_TYPE"));
		if (getIntent().getStringExtra("RIDE_TYPE").equalsIgnoreCase("0")) {
			// The increment happens before both the hash and the request, so they carry the same
			// priority; index 0 becomes "1".
			priority++;
			paramlist.add(String.valueOf(priority));
		} else
			paramlist.add(String.valueOf(priority));
		paramlist.add(getIntent().getStringExtra("SOURCE_LATITUDE"));
		paramlist.add(getIntent().getStringExtra("SOURCE_LONGITUDE"));
		// The same "1" default is used for USER_ID in the request below, which keeps the hashed id
		// equal to the sent id.
		paramlist.add(AppUtils.getPreference(mActivity, "USER_ID", "1"));

		// The reply, whether an empty body or a transport failure, always ends in
		// handleSearchResponse, which is what keeps apiCounter complete.
		ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class)
				.getSearchTripResponse(
						AppUtils.getPreference(mActivity, "USER_ID", "1"),
						getIntent().getStringExtra("SOURCE_LATITUDE"),
						getIntent().getStringExtra("SOURCE_LONGITUDE"),
						AppUtils.getDeviceId(mActivity), "android",
						AppUtils.getPreference(mActivity, "USER_PHONE", "5550123456"),
						AppUtils.getDeviceToken(mActivity),
						getIntent().getStringExtra("DESTINATION_LATITUDE"),
						getIntent().getStringExtra("DESTINATION_LONGITUDE"),
						getIntent().getStringExtra("RIDE_TIME"),
						getIntent().getStringExtra("RIDE_TYPE"),
						String.valueOf(priority), firstRequestFlag,
						AppUtils.generateHash(paramlist), AppUtils.getTimestamp(),getIntent().getStringExtra("SOURCE_ADDRESS"),
						getIntent().getStringExtra("DESTINATION_ADDRESS"),new Callback<SearchCarsResponse>() {

							@Override
							public void success(
									SearchCarsResponse searchCarsResponse,
									Response response) {
								// handleSearchResponse already hides the main spinner for a reply
								// with cars. For a success reply without cars the spinner stays
								// until the final count shows the empty state.
								if (searchCarsResponse != null) {
									handleSearchResponse(searchCarsResponse);
									if(searchCarsResponse.list!=null && searchCarsResponse.list.size()>0)
									searchProgressBar.setVisibility(View.GONE);

								} else {
									searchProgressBar.setVisibility(View.GONE);
									handleSearchResponse(null);
								}
							}

							@Override
							public void failure(RetrofitError error) {
								// A failure is passed on as null so it still counts toward
								// priorityCallCount. The "more" spinner is hidden even if other
								// calls are pending, and the next success reply sets it visible
								// again.
								searchProgressBar.setVisibility(View.GONE);
								moreProgressBar.setVisibility(View.GONE);
								handleSearchResponse(null);
								AppLogger.logDebug("Error -- "+error.getMessage());
							}
						});
	}
	
	/**
	 * This method parses the response of search api. It shows the list of
	 * available cars to the user. Every call counts once here, including a missing reply (null)
	 * and a transport failure.
	 * 
	 * @param searchCarsResponse
	 */
	private void handleSearchResponse(SearchCarsResponse searchCarsResponse) {

		// Incremented first so the comparisons below include this call. With a count of 3, the
		// third reply to arrive sees 3 and takes the final steps.
		apiCounter++;
		if (searchCarsResponse != null && "success".equalsIgnoreCase(searchCarsResponse.status)) {
			// While calls remain, the second spinner signals that more results are coming.
			if (apiCounter == LandingBaseActivity.priorityCallCount) {
				moreProgressBar.setVisibility(View.GONE);
			} else {
				moreProgressBar.setVisibility(View.VISIBLE);
			}

			if (searchCarsResponse.list != null && searchCarsResponse.list.size() > 0) {
				// Pull-to-refresh is disabled once cars arrive and is re-enabled only when every
				// call is counted, so a refresh cannot restart the batch while replies are still
				// pending.
				swipeRefresh.setRefreshing(false);
				swipeRefresh.setEnabled(false);
				searchProgressBar.setVisibility(View.GONE);
				searchingLayout.setVisibility(View.GONE);
				seekBarLayout.setVisibility(View.VISIBLE);
				bottomSeparatorImage.setVisibility(View.VISIBLE);
				// Runs 40 ms later on the seek bar's queue. It restores progress from
				// SELECTED_TYPE and picks the thumb from SELECTED_CAR. Cases 0 and 4 also shift
				// the thumb by 15 and 35 dp, and any other value leaves the thumb unchanged.
				carTypeSeekBar.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						carTypeSeekBar.setProgress(getIntent().getIntExtra("SELECTED_TYPE", 0));
						switch (getIntent().getIntExtra("SELECTED_CAR", 0)) {
						case 0:												
							carTypeSeekBar.setThumb(getResources().getDrawable(R.mipmap.all));
							carTypeSeekBar.setThumbOffset((int) dpToPx(mActivity, 15));
							break;

						case 1:
							carTypeSeekBar.setThumb(getResources().getDrawable(R.mipmap.auto));
							break;

						case 2:
							carTypeSeekBar.setThumb(getResources().getDrawable(R.mipmap.silderbutton));
							break;

						case 3:												
							carTypeSeekBar.setThumb(getResources().getDrawable(R.mipmap.sedan_new));
							break;

						case 4:
							carTypeSeekBar.setThumb(getResources().getDrawable(R.mipmap.luxury));
							carTypeSeekBar.setThumbOffset((int) dpToPx(mActivity, 35));
							
							
							break;												

						default:
							break;
						}
					}
				}, 40);
				
				// One grid entry is added per reply with cars, built from that reply's first car
				// only.
				addFilterItem(searchCarsResponse.list);
				
				AppLogger.logDebug("FIlter List size = "+filterItems.size());
				
				// The grid adapter is created on the first reply with cars. Later replies only
				// append to filterItems and notify the existing adapter.
				if (filterAdapter == null) {
					if(filterItems.size()>0){
					parentLayout.setVisibility(View.VISIBLE);
					filterAdapter = new SearchFilterAdapter(
							mActivity, filterItems);
					filterAdapter.setListener(new ServiceListener() {

						@Override
						public void onServiceClicked(int serviceId) {
							// The id is boxed so that remove takes the remove(Object) overload and
							// drops the value. Passing an int would call remove(int) and treat it
							// as a list index.
							Integer id = new Integer(serviceId);
							if(selectedServiceIds.contains(id))
								selectedServiceIds.remove(id);
							else
								selectedServiceIds.add(id);
						}
					});
					providerGrid.setAdapter(filterAdapter);
					 
					} 
					
				} else {
					filterAdapter
							.notifyDataSetChanged();
				}
				
				// Items are priced before they join carList, because the comparators parse
				// strApproxFare or strApproxFareForNoDestination and every merged item needs those
				// values.
				searchCarsResponse.list = computeFares(searchCarsResponse.list);
 
				carList.addAll(searchCarsResponse.list);

				// The whole merged list is re-sorted on each reply so that cars from earlier and
				// later replies stay in one order.
				if (hasDestination) {
					if (sortByNearest) {
						Collections.sort(carList, new DistanceComparator());

					} else {
						Collections.sort(carList, new ApproxFareComparator());
					}
				} else {
					Collections.sort(carList, new FareNoDestinationComparator());
 
				}

				// Runs over all of carList, not just the new items, so cars from earlier replies
				// get their lookups again.
				calculateDistances();

				// Uses the values calculateDistances set synchronously, including the 100000
				// placeholder. Times that fetchDistance fills in later update the rows but do not
				// re-sort.
				if (sortByNearest) {
					Collections.sort(carList, new DistanceComparator());
				}

				refreshCabList();

			} else {
				 // A success reply with no cars still counts; the empty state appears only if it
				 // was the last call and nothing was collected.
				 if(apiCounter == LandingBaseActivity.priorityCallCount && carList.size() == 0) {
		  			 moreProgressBar.setVisibility(View.GONE);
		  			 noCabImage.setVisibility(View.VISIBLE);
		  			 noCabImage.setImageResource(R.mipmap.nocab);
		  			 searchProgressBar.setVisibility(View.GONE);
		  			 noRidesText.setText(getString(R.string.no_cabs_found2));
		  			 noCabImage.clearAnimation();
	  			 }
				if(apiCounter == LandingBaseActivity.priorityCallCount) {
					moreProgressBar.setVisibility(View.GONE);
				}
			}
		} else {
			// A missing reply, a non-success status or a transport failure ends here.
			AppLogger.logDebug("###### apiCounter == "+apiCounter);
			 if(apiCounter == LandingBaseActivity.priorityCallCount && carList.size() == 0) {
	  			 noCabImage.setImageResource(R.mipmap.nocab);
	  			 moreProgressBar.setVisibility(View.GONE);
	  			 noCabImage.setVisibility(View.VISIBLE);
	  			 searchProgressBar.setVisibility(View.GONE);
	  			 noRidesText.setText(getString(R.string.no_cabs_found2));
	  			 noCabImage.clearAnimation();
  			 }
		}
		
		// Once every call is counted, pull-to-refresh is allowed again and its spinner stops; a
		// search that found no cars empties the list. If the route lookup
		// failed, distance stays 0 unless a service 1 or 7 item supplied one during pricing. The
		// whole list is therefore repriced with that value.
		if(apiCounter == LandingBaseActivity.priorityCallCount ) {
			swipeRefresh.setEnabled(true);
			swipeRefresh.setRefreshing(false);
			moreProgressBar.setVisibility(View.GONE);
			if (carList.size() == 0)
				refreshCabList();
			if(hasDestination && distanceApiFailed) {
				carList = computeFares(carList);
				refreshCabList();
			}
		}
	}
	
	/**
	 * Converts dp to pixels with the display density, keeping the fraction. For example, 15 dp at
	 * density 2.0 gives 30.0.
	 */
	public static float dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
		return px;
	}
	
	/**
	 * Rebuilds the visible list from carList using the category case and the selected provider
	 * ids. Cases 2 to 5 match Auto, Hatchback, Sedan and Luxury by categoryName, ignoring case,
	 * and case 1 keeps every category. An empty selectedServiceIds means no provider filter. Any
	 * other case leaves the list empty. When the filter screen marked rides (isFilterSelected),
	 * only marked rides are shown.
	 */
	private void refreshCabList() {
		// The adapter is emptied first because the list is rebuilt from carList in full on every
		// call.
		if (hasDestination) {
			destinationAdapter.clear();
		} else {
			noDestinationAdapter.clear();
		}
		
		ArrayList<SearchCarsList> newCarLists = new ArrayList<SearchCarsResponse.SearchCarsList>();
		switch (selectedCarType) {
		case 1:
			if(selectedServiceIds.size()>0){
			for (SearchCarsList item : carList) {
				if (selectedServiceIds
						.contains(item.serviceId)) {
					newCarLists.add(item);
				}
			}
			} else {
				// With no provider filter, newCarLists is carList itself rather than a copy. The
				// code below only reads it or reassigns the variable.
				newCarLists = carList;
			}
			break;
			
		case 2:
			for (SearchCarsList item : carList) {
				if(selectedServiceIds.size()>0){
				if(("Auto").equalsIgnoreCase(item.categoryName) && selectedServiceIds
						.contains(item.serviceId)) {
					newCarLists.add(item);
				} 
				} else {
					if(("Auto").equalsIgnoreCase(item.categoryName)){
						newCarLists.add(item);
					}
				}
			}
			break;
			
		case 3:
			for (SearchCarsList item : carList) {
				if(selectedServiceIds.size()>0){
				if(("Hatchback").equalsIgnoreCase(item.categoryName) && selectedServiceIds
						.contains(item.serviceId)) {
					newCarLists.add(item);
				} 
				} else {
					if(("Hatchback").equalsIgnoreCase(item.categoryName)){
						newCarLists.add(item);
					}
				}
			}
			break;	
			
		case 4:
			for (SearchCarsList item : carList) {
				if(selectedServiceIds.size()>0){
				if(("Sedan").equalsIgnoreCase(item.categoryName) && selectedServiceIds
						.contains(item.serviceId)) {
					newCarLists.add(item);
				} 
				} else {
					if(("Sedan").equalsIgnoreCase(item.categoryName)){
						newCarLists.add(item);
					}
				}
			}
			break;
			
		case 5:
			for (SearchCarsList item : carList) {
				if(selectedServiceIds.size()>0){
				if(("Luxury").equalsIgnoreCase(item.categoryName) && selectedServiceIds
						.contains(item.serviceId)) {
					newCarLists.add(item);
				} 
				} else {
					if(("Luxury").equalsIgnoreCase(item.categoryName)){
						newCarLists.add(item);
					}
				}
			}
			break;	

		default:
			break;
		}
		
		// The mark check runs over all of carList, but only cars that passed the category and
		// provider filters survive. If a car is marked but none of the marked cars passed, the
		// list ends up empty.
		boolean anyMarked = false;
		for (SearchCarsList item : carList) anyMarked |= item.isFilterSelected;
		ArrayList<SearchCarsList> markedCars = new ArrayList<SearchCarsList>();
		for (SearchCarsList item : newCarLists) if (item.isFilterSelected) markedCars.add(item);
		if (anyMarked) newCarLists = markedCars;

		// The no-cabs message appears only after the provider grid has entries, that is, after
		// some reply had cars. Case 2 uses its own text, and the others keep the text the layout
		// holds.
		if(newCarLists.size()>0){
		if (hasDestination) {
			destinationAdapter.addAll(newCarLists);
			destinationAdapter.notifyDataSetChanged();
		} else {
			noDestinationAdapter.addAll(newCarLists);
			noDestinationAdapter.notifyDataSetChanged();
		}
		noCabsText.setVisibility(View.GONE);
		} else if(filterItems.size()>0){
			if(selectedCarType == 2) {
				noCabsText.setVisibility(View.VISIBLE);
				noCabsText.setText(getString(R.string.no_auto_found));
			} else {
		 
				noCabsText.setVisibility(View.VISIBLE);
		 
			}
		}
	}

	/**
	 * The caller passes a non-empty list; get(0) would throw on an empty one. The provider name,
	 * id and both logos come from the first car.
	 */
	private void addFilterItem(ArrayList<SearchCarsList> cars) {
		SearchCarsList item = cars.get(0);
			filterItems.add(new SearchFilterModelClass(item.carService, item.serviceId,
						R.mipmap.mega_logo, false, item.logo_enable, item.logo_disable));
	}

	/**
	 * Sets strDistance, strTime and diatsnceForSorting for every car. Cars without coordinates get
	 * their values now. Cars with coordinates get them later from fetchDistance and keep their
	 * current values until then.
	 */
	private void calculateDistances() {
		AppLogger.logDebug("INSIDE callAPIForGettingDistance LOOP#############");
		for (int i = 0; i < carList.size(); i++) {
			if (TextUtils.isEmpty(carList.get(i).Lat)
					|| TextUtils.isEmpty(carList.get(i).Lng)) {
				// For the two services named here, the server's duration text and duration_in_sec
				// are used when duration is non-empty. Otherwise "-" and 100000 are set, which
				// sort after any car with a smaller value.
				if (carList.get(i).carService.equalsIgnoreCase("uber") || carList.get(i).carService.equalsIgnoreCase("ola")) {
					if (carList.get(i).duration != null
							&& !carList.get(i).duration.equalsIgnoreCase("")){
						carList.get(i).strDistance = "-";
						carList.get(i).strTime = carList
								.get(i).duration;
						carList.get(i).diatsnceForSorting = carList
								.get(i).duration_in_sec;

					} else {
						carList.get(i).strDistance = "-";
						carList.get(i).strTime = "-";
						carList.get(i).diatsnceForSorting = 100000;
					}
				} else {
						carList.get(i).strDistance = "-";
						carList.get(i).strTime = "-";
						carList.get(i).diatsnceForSorting = 100000;
					
						
					AppLogger.logDebug("*** Service === "	+ carList.get(i).carService);
					AppLogger.logDebug("*** Time === "	+ carList.get(i).strTime);
				}
			} else {
				fetchDistance(carList.get(i));
				AppLogger.logDebug("INSIDE FOR LOOP############# "	+ i);
			}

		}

		for (int i = 0; i < carList.size(); i++) {
			AppLogger.logDebug("Distance = " + carList.get(i).distance);
			AppLogger.logDebug("surcharge = "+ carList.get(i).surge_multiplier);
			AppLogger.logDebug("**********************");
		}
		// The flag is set as soon as this pass runs, even though fetchDistance replies may still
		// be pending.
		if (hasDestination) {
			if (destinationAdapter != null) {
				distancesLoaded = true;
				destinationAdapter.notifyDataSetChanged();
			}
		} else {
			if (noDestinationAdapter != null) {
				distancesLoaded = true;
				noDestinationAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks for the route from the car's position to the pickup point. Only a reply with at least
	 * one route and leg updates the car; a failure leaves the car's fields as they were.
	 */
	private void fetchDistance(final SearchCarsList car) {
		MapsServiceClient
				.getInstance()
				.getService(mActivity, WebserviceBuilder.GetApis.class)
				.getDistanceResponse(
						car.Lat + "," + car.Lng,
						getIntent().getStringExtra("SOURCE_LATITUDE") + ","
								+ getIntent().getStringExtra("SOURCE_LONGITUDE"),
						"false", new Callback<PlacesDistanceResponse>() {

							@Override
							public void success(
									PlacesDistanceResponse placesDistanceResponse,
									Response response) {
								if (carList.size() > 0
										&& placesDistanceResponse != null
										&& placesDistanceResponse.routes != null
										&& placesDistanceResponse.routes
												.size() > 0
										&& placesDistanceResponse.routes.get(0).legs != null
										&& placesDistanceResponse.routes.get(0).legs
												.size() > 0) {
									// The reply is written to the car it was asked for, wherever
									// later replies have sorted it. The size check only guards
									// against a list emptied by a refresh.
									car.strDistance = placesDistanceResponse.routes
											.get(0).legs.get(0).distance.text;
									 
									car.strTime = placesDistanceResponse.routes
											.get(0).legs.get(0).duration.text;
									// The sort key is the leg's duration value, not its distance,
									// so the nearest sort orders cars by travel time, the same as
									// duration_in_sec for cars without coordinates.
									car.diatsnceForSorting = placesDistanceResponse.routes
											.get(0).legs.get(0).duration.value;
								}

								// Rows are redrawn with the new values, but the list is not
								// re-sorted here.
								if (hasDestination) {
									destinationAdapter.notifyDataSetChanged();
								} else {
									noDestinationAdapter.notifyDataSetChanged();
								}
							}

							@Override
							public void failure(RetrofitError error) {

							}
						});
	}

	private ArrayList<SearchCarsList> computeFares(
			ArrayList<SearchCarsList> list) {
		// Each item is priced in place and the same list is returned. With a drop-off,
		// strApproxFare and strApproxFareRange are set. Without one, strApproxFare gets the
		// basefare text and strApproxFareForNoDestination gets the shown fare.
		for (int i = 0; i < list.size(); i++) {
			if (!getIntent().getStringExtra("DESTINATION_ADDRESS").equalsIgnoreCase("")) {

				// Services 1 and 7 take this branch even without a usable min_dist, which then counts
				// as 0. They use the server's amount_min and amount_max rather than a local formula.
				if ((list.get(i).min_dist != null
						&& list.get(i).min_dist.length() > 0 && Double
						.valueOf(list.get(i).min_dist) > 0) || list.get(i).serviceId == 7 || list.get(i).serviceId == 1) {

					// The trip is beyond the item's minimum distance. Example with the local
					// formula: distance 12, min_dist 4, basefare 50 and extra_km_fare 10 give a
					// difference of 8 and a fare of 50 + 8 × 10 = 130.
					if (distance > (TextUtils.isEmpty(list.get(i).min_dist) ? 0 : Double.valueOf(list.get(i).min_dist))) {
						if (list.get(i).serviceId != 7 && list.get(i).serviceId != 1) {

							double distDiff = distance
									- Double.valueOf(list.get(i).min_dist);

							AppLogger.logDebug("distDiff ## " + distDiff);

							// A parse failure in basefare or extra_km_fare is caught and leaves
							// the fare at 0.
							double extraAmount = 0;
							try {
								if (list.get(i).extra_km_fare != null
										&& list.get(i).extra_km_fare.length() > 0) {
									double minimumFare = Double.valueOf(list
											.get(i).basefare);
									double extraDistanceFare = distDiff
											* Double.valueOf(list
													.get(i).extra_km_fare);
									extraAmount = minimumFare + extraDistanceFare;
								} else {
									// With no extra_km_fare, the fare is basefare alone, since the
									// distance term is multiplied by zero.
									extraAmount = Double.valueOf(list
											.get(i).basefare)
											+ distDiff
											* Double.valueOf(0);
								}
							} catch (Exception e) {
							}

							AppLogger.logDebug("extraAmount ## " + extraAmount);

							if (list.get(i).serviceId == 7  && list.get(i).surge_multiplier > 1) {
								double surgeExtra = Double.valueOf(list.get(i).surge_multiplier) - 1;
								double surgeAmount = surgeExtra * extraAmount;
								extraAmount = extraAmount + surgeAmount;
							}

							// The fare is truncated to an int before the range is taken. The range
							// adds 10% and is truncated again: 130 gives 143, and 95 gives 104.
							list.get(i).strApproxFare = String
									.valueOf((int) extraAmount);

							
							double onePercent = Double
									.valueOf(list.get(i).strApproxFare)
									/ Double.valueOf(100);
							double upperFare = onePercent
									* Double.valueOf(10);
							upperFare = upperFare
									+ Double.valueOf(list.get(i).strApproxFare);
							list.get(i).strApproxFareRange = String
									.valueOf((int) upperFare);

						} else {
							// Service 7 shows amount_max as both ends of the range; service 1
							// shows amount_min to amount_max.
							if(list.get(i).serviceId == 7)
							{
								list.get(i).strApproxFare = String
										.valueOf((int) list.get(i).amount_max);
								
								list.get(i).strApproxFareRange =  String
								.valueOf((int) list.get(i).amount_max);
							}
							else{
							list.get(i).strApproxFare = String
									.valueOf((int) list.get(i).amount_min);
							
							list.get(i).strApproxFareRange =  String
							.valueOf((int) list.get(i).amount_max);
							
							}
							// When the route lookup failed, the item's own distance becomes the
							// shared distance and route text. Each such item overwrites them, so
							// the last one priced wins.
							if (distanceApiFailed) {
								distance = Double.valueOf(list.get(i).distance);
								strDistance = list.get(i).distance + " Km";
							}
						}
					} else {
						// The trip is within the minimum distance: the fare is basefare, or "0"
						// when basefare is empty, and the range adds 10%.
						if (list.get(i).serviceId != 7 && list.get(i).serviceId != 1) {

							if (list.get(i).basefare != null
									&& list.get(i).basefare.length() > 0) {
								list.get(i).strApproxFare = list.get(i).basefare;
							} else {
								list.get(i).strApproxFare = "0";
							}

							double onePercent = Double
									.valueOf(list.get(i).strApproxFare)
									/ Double.valueOf(100);
							double upperFare = onePercent
									* Double.valueOf(10);
							upperFare = upperFare
									+ Double.valueOf(list.get(i).strApproxFare);
							list.get(i).strApproxFareRange = String
									.valueOf((int) upperFare);
						} else {

							list.get(i).strApproxFare = String
									.valueOf((int) list.get(i).amount_min);
							
							list.get(i).strApproxFareRange =  String
							.valueOf((int) list.get(i).amount_max);

							if (distanceApiFailed) {
								distance = Double.valueOf(list.get(i).distance);
								strDistance = list.get(i).distance + " Km";
							}
						}
					}
				} else {
					// Items with no positive min_dist that are not service 1 or 7. If distance ×
					// extra_km_fare is below basefare, basefare is charged; otherwise basefare
					// plus (distance − min_dist) × extra_km_fare, with an empty min_dist counting
					// as 0. Example: distance 10, rate 12 and basefare 100 give 120 ≥ 100, so 220.
					// basefare and min_dist are parsed as whole numbers here, and any parse
					// failure leaves amount at 0.
					AppLogger.logDebug("Distance ***** " + distance);

					double amount = 0;
					try {
					if (distance * Double.valueOf(list.get(i).extra_km_fare) < Double
							.valueOf(list.get(i).basefare)) {
						amount = Double.valueOf(list.get(i).basefare);
					} else {
						if (list.get(i).min_dist != null
								&& list.get(i).min_dist.length() > 0) {
							double baseFare = Integer
									.valueOf(list.get(i).basefare);
							double surcharge = distance
									- Integer.valueOf(list.get(i).min_dist);
							amount = baseFare
									+ (surcharge * Double
											.valueOf(list.get(i).extra_km_fare));
						} else {
							double baseFare = Integer
									.valueOf(list.get(i).basefare);
							amount = (baseFare + ((distance) * Double
									.valueOf(list.get(i).extra_km_fare)));
						}

					}
					
					} catch (Exception e) {
					}
					
					if (list.get(i).serviceId == 7
							&& list.get(i).surge_multiplier > 1) {
						double surgeExtra = Double.valueOf(list.get(i).surge_multiplier) - 1;
						double surgeAmount = surgeExtra * amount;
						AppLogger.logDebug("SUR_CHARGE = " + surgeAmount);
						amount = amount + surgeAmount;
					}

					// Same truncation and 10% range as above: 220 gives a range of 242.
					list.get(i).strApproxFare = String.valueOf((int) amount);
					
					double onePercent = Double.valueOf(list.get(i).strApproxFare)/ Double.valueOf(100);
					double upperFare = onePercent* Double.valueOf(10);
					upperFare = upperFare+ Double.valueOf(list.get(i).strApproxFare);
					list.get(i).strApproxFareRange = String.valueOf((int) upperFare);

				}
			} else {
				// Without a drop-off there is no distance to price, so the basefare text is shown
				// as the approximate fare.
				list.get(i).strApproxFare = list.get(i).basefare;
				
				
				if (list.get(i).extra_km_fare != null
						&& list.get(i).extra_km_fare.length() > 0) {
					double amount = Double.valueOf(list.get(i).basefare)
							+ (10 * Double.valueOf(list.get(i).extra_km_fare));



					if (list.get(i).surge_multiplier != 0) {
						double surCharge = amount / Double.valueOf(100);
						double total = surCharge * (Double
								.valueOf(list.get(i).surge_multiplier));
						total = amount + total;
					}

					// The fare shown and sorted without a destination is the server's
					// estimate_price when extra_km_fare is set, and "0" otherwise.
					list.get(i).strApproxFareForNoDestination = String
							.valueOf(list.get(i).estimate_price);

				} else {
					list.get(i).strApproxFareForNoDestination = "0";
				}
			}
		}
		return list;
	}

	/**
	 * The drop-off extras are kept so that finishWithAddress can hand them back to the caller.
	 */
	private void initViews() {
		dropOffAddress = getIntent()
				.getStringExtra("DESTINATION_ADDRESS");

		dropOffLatitude = getIntent().getStringExtra("DESTINATION_LATITUDE");
		dropOffLongitude = getIntent().getStringExtra("DESTINATION_LONGITUDE");
 
		// The extra must be present; equalsIgnoreCase on the null that getStringExtra returns for
		// a missing key would throw.
		if (getIntent().getStringExtra("DESTINATION_ADDRESS").equalsIgnoreCase("")) {
			hasDestination = false;
		} else {
			hasDestination = true;
		}

		rideListView = (ListView) findViewById(R.id.list_ride_now);
		filterButton = (ImageButton) findViewById(R.id.imgbtn_filter);
		backButton = (ImageButton) findViewById(R.id.imgbtn_back);
		cheapestLayout = (RelativeLayout) findViewById(R.id.rel_cheapest);
		nearestLayout = (RelativeLayout) findViewById(R.id.rel_nearest);
		dialogBackdrop = (RelativeLayout) findViewById(R.id.rel_layer_layout);
		cheapestImage = (ImageView) findViewById(R.id.img_cheapest);
		nearestImage = (ImageView) findViewById(R.id.img_nearest);
		rideTypeText = (TextView) findViewById(R.id.tv_type);
		noCabsText = (TextView) findViewById(R.id.tv_no_cabs_found);
		searchProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		moreProgressBar = (ProgressBar) findViewById(R.id.progress_bar2);
		connectProgressBar = (ProgressBar) findViewById(R.id.progress_bar_3);

		noRidesText = (TextView) findViewById(R.id.tv_no_rides);
		noCabImage = (ImageView) findViewById(R.id.img_saerch_cab);

		searchingLayout = (RelativeLayout) findViewById(R.id.rel_searching);

		providerGrid = (GridView) findViewById(R.id.grid_providers);
		filterLayout = (RelativeLayout) findViewById(R.id.rel_filter);
		parentLayout = (RelativeLayout) findViewById(R.id.rel_parent);

		handleImage = (ImageView) findViewById(R.id.img_handle);
		carTypeSeekBar = (CustomSeekBar) findViewById(R.id.customSeekBar);

		
		filterOverlayLayout = (RelativeLayout) findViewById(R.id.rel_layer);
		touchableLayout = (RelativeLayout) findViewById(R.id.rel_touchable);
		buttonContainer = (LinearLayout) findViewById(R.id.ll_button_container);
		seekBarLayout = (RelativeLayout) findViewById(R.id.seekbar_layout);
		bottomSeparatorImage = (ImageView) findViewById(R.id.img_seperato_bottom);
		
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		
		// These stay hidden until the first reply with cars makes them visible.
		seekBarLayout.setVisibility(View.INVISIBLE);
		parentLayout.setVisibility(View.INVISIBLE);
		bottomSeparatorImage.setVisibility(View.INVISIBLE);
		searchProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		// The same view is assigned to both fields.
		loadingLayout = dialogFrame = (RelativeLayout) findViewById(R.id.rel_transperant_layer);		
		
		// The seek bar index becomes the refreshCabList case unchanged, and the list is rebuilt at
		// once.
		carTypeSeekBar.setListener(new CarSeekBarListener() {
			
			@Override
			public void onValueChanged(int index) {
				selectedCarType = index;
				refreshCabList();
			}
		});
		
		
		swipeRefresh.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Clears all results and selections and reissues the priority calls onCreate made:
				// every ride-now priority, or the ride-later services by their priority values, the
				// skipped ones counted again. The filter adapter is set to null so the next reply
				// with cars rebuilds the provider grid.
				if (AppUtils.isNetworkAvailable(mActivity)) {
					filterItems.clear();
					carList.clear();
					selectedServiceIds.clear();
					apiCounter = 0;
					filterAdapter = null;
					selectedCarType = 1;
					parentLayout.setVisibility(View.INVISIBLE);
					if (getIntent().getStringExtra("RIDE_TYPE").equalsIgnoreCase("0")) {
					for (int i = 0; i < LandingBaseActivity.priorityCallCount; i++) {
						if (i == 0) {
							firstRequestFlag = "Y";
						} else {
							firstRequestFlag = "N";
						}
						searchCabs(i);
					}
					} else {
						// Reset so that the first search issued in the new batch is flagged "Y"
						// again.
						firstSent = false;
						for (int i = 0; i < LandingBaseActivity.priorityServiceList.size(); i++) {
							if (getIntent().getIntExtra("TIME_DIFFERENCE", 0) >= LandingBaseActivity.priorityServiceList.get(i).ride_later_timing) {
								firstRequestFlag = firstSent ? "N" : "Y";
								firstSent = true;
								searchCabs(LandingBaseActivity.priorityServiceList.get(i).priority);
							} else {
								apiCounter++;
							}
						}
					}
				} else {
					AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
				}
			}
		});
		
		// Restores the initial seek bar position 30 ms later, before any reply arrives.
		carTypeSeekBar.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				carTypeSeekBar.setProgress(getIntent().getIntExtra("SELECTED_TYPE", 0));		
			}
		}, 30);
		filterLayout.setVisibility(View.GONE);

		if (AppUtils.isNetworkAvailable(mActivity)) {
			noRidesText.setText(getString(R.string.we_are_finding_cabs));
		}

		filterNames.add("All");

		filterButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		cheapestLayout.setOnClickListener(this);
		nearestLayout.setOnClickListener(this);
		rideTypeText.setOnClickListener(this);

		handleImage.setOnClickListener(this);
		filterOverlayLayout.setOnClickListener(this);
		touchableLayout.setOnClickListener(this);
		loadingLayout.setOnClickListener(this);

		// For RIDE_TYPE "1", the container holding the cheapest and nearest buttons is hidden.
		if (getIntent().getStringExtra("RIDE_TYPE").equalsIgnoreCase("1"))
			buttonContainer.setVisibility(View.GONE);

		// The route lookup only writes fields, so it can start before the adapters exist. Its
		// result affects only replies priced after it lands, and the repricing at the final count.
		if (AppUtils.isNetworkAvailable(mActivity))
			fetchRouteDistance(); // It will fetch route distance between source
									// and destination

		if (hasDestination) {
			// The fourth adapter argument is true only for RIDE_TYPE "1". Only the adapter
			// matching hasDestination is created; the other stays null and is never touched,
			// because every use checks hasDestination first.
			if (getIntent().getStringExtra("RIDE_TYPE").equalsIgnoreCase(
					"1")) {
				destinationAdapter = new CarsAdapter(this,
						R.layout.row_orderride_layout,
						new ArrayList<SearchCarsList>(), true);
			} else {
				destinationAdapter = new CarsAdapter(this,
						R.layout.row_orderride_layout,
						new ArrayList<SearchCarsList>(), false);
			}

			rideListView.setAdapter(destinationAdapter);
		} else {
			if (getIntent().getStringExtra("RIDE_TYPE").equalsIgnoreCase(
					"1")) {
				noDestinationAdapter = new CarListAdapter(this,
						R.layout.row_orderride_layout,
						new ArrayList<SearchCarsList>(), true);
			} else {
				noDestinationAdapter = new CarListAdapter(this,
						R.layout.row_orderride_layout,
						new ArrayList<SearchCarsList>(), false);
			}

			rideListView.setAdapter(noDestinationAdapter);
		}
	}

	/**
	 * Route from pickup to drop-off. The first leg's distance value is divided by 1000 to give km,
	 * so 12400 becomes 12.4. A reply without routes or legs throws inside the try and leaves
	 * distance at 0 without setting distanceApiFailed.
	 */
	private void fetchRouteDistance() {
		MapsServiceClient
				.getInstance()
				.getService(mActivity, WebserviceBuilder.GetApis.class)
				.getDistanceResponse(
						getIntent().getStringExtra("SOURCE_LATITUDE") + "," + getIntent().getStringExtra("SOURCE_LONGITUDE"),
						getIntent().getStringExtra("DESTINATION_LATITUDE")
								+ ","
								+ getIntent().getStringExtra("DESTINATION_LONGITUDE"),
						"true", new Callback<PlacesDistanceResponse>() {

							@Override
							public void success(
									PlacesDistanceResponse placesDistanceResponse,
									Response response) {
								try {
									distance = Double
											.valueOf(Double
													.valueOf(placesDistanceResponse.routes
															.get(0).legs.get(0).distance.value)
													/ Double.valueOf(1000)); // In Kms.

									strDistance = placesDistanceResponse.routes
											.get(0).legs.get(0).distance.text;
									durationBetweenPlaces = placesDistanceResponse.routes
											.get(0).legs.get(0).duration.text;
								} catch (Exception e) {

								}
							}

							@Override
							public void failure(RetrofitError error) {
								// Only a transport failure sets this flag. handleSearchResponse
								// checks it once every call is counted.
								distanceApiFailed = true;

							}
						});

	}

	/**
	 * Hardware back only finishes the screen; the drop-off is returned only through the on-screen
	 * back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgbtn_back:

			// Returns the drop-off address and coordinates to the caller when one was entered.
			finishWithAddress();
			break;
		case R.id.imgbtn_filter:
			// The filter screen receives carList serialized, and its reply under request code 1
			// replaces carList in onActivityResult.
			Intent i = new Intent(this, SortAndFilterActivity.class);
			i.putExtra("RIDE_LIST", AppUtils.serializeCarList(carList));
			startActivityForResult(i, 1);
			break;
		case R.id.rel_cheapest:

			// Sorts by the fare field that matches the current pricing mode and rebuilds the
			// visible list.
			sortByNearest = false;
			cheapestImage.setVisibility(View.VISIBLE);
			nearestImage.setVisibility(View.INVISIBLE);

			if (carList != null && carList.size() > 0) {

				if (hasDestination) {
					Collections.sort(carList, new ApproxFareComparator());
				} else {
					Collections.sort(carList, new FareNoDestinationComparator());
				}

				if (hasDestination) {
					refreshCabList();
				} else {
					refreshCabList();
				}
			}

			break;
		case R.id.rel_nearest:
			// sortByNearest is set before the check, so later replies sort by nearest even when
			// this tap changes nothing yet.
			sortByNearest = true;
			if (distancesLoaded) {
				cheapestImage.setVisibility(View.INVISIBLE);
				nearestImage.setVisibility(View.VISIBLE);

				if (carList != null && carList.size() > 0) {
					Collections.sort(carList, new DistanceComparator());
					if (hasDestination) {
						refreshCabList();
					} else {
						refreshCabList();
					}
				}
			}
			break;
		// The overlay and the handle both toggle the panel; touchableLayout is kept visible only
		// while the panel is closed.
		case R.id.rel_layer:
			if (filterLayout.getVisibility() == View.VISIBLE) {
				touchableLayout.setVisibility(View.VISIBLE);
				hideFilterPanel();
			} else {
				showFilterPanel();
				touchableLayout.setVisibility(View.INVISIBLE);
			}
			break;
		// The touchable strip only opens the panel.
		case R.id.rel_touchable:
			showFilterPanel();
			break;

		case R.id.img_handle:
			if (filterLayout.getVisibility() == View.VISIBLE) {
				touchableLayout.setVisibility(View.VISIBLE);
				hideFilterPanel();
			} else {
				showFilterPanel();
				touchableLayout.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * With no drop-off, the screen finishes without setting a result, so the caller gets
	 * RESULT_CANCELED.
	 */
	private void finishWithAddress() {

		if(dropOffAddress.length() >0) {
			Intent intent = new Intent();
			intent.putExtra("ADDRESS", dropOffAddress);
			intent.putExtra("LATITUDE", dropOffLatitude);
			intent.putExtra("LONGITUDE", dropOffLongitude);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			finish();
		}
	}

	/**
	 * Slides parentLayout in from 200 dp to the left over 400 ms. The panel views become visible
	 * at once, not at the end of the animation.
	 */
	private void showFilterPanel() {
		int distance = -convertDpToPx(200);
		TranslateAnimation animation = new TranslateAnimation(distance, 0, 0, 0);
		animation.setDuration(400);
		animation.setInterpolator(new LinearInterpolator());
		parentLayout.startAnimation(animation);

		filterOverlayLayout.setVisibility(View.VISIBLE);
		filterLayout.setVisibility(View.VISIBLE);
		handleImage.setImageResource(R.mipmap.sliderbgn_refresh);
	}

	/**
	 * The panel views are hidden, and the list rebuilt, only when the slide ends, so provider
	 * choices made in the grid take effect as the panel closes.
	 */
	private void hideFilterPanel() {
		int distance = -convertDpToPx(200);
		TranslateAnimation animation = new TranslateAnimation(0, distance, 0, 0);
		animation.setDuration(400);
		animation.setInterpolator(new LinearInterpolator());
		parentLayout.startAnimation(animation);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				filterOverlayLayout.setVisibility(View.GONE);
				filterLayout.setVisibility(View.GONE);
				handleImage.setImageResource(R.mipmap.slidebg);
				refreshCabList();
			}
		});

	}

	/**
	 * Same conversion as dpToPx, but truncated to whole pixels.
	 */
	private int convertDpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
		return px;
	}

	/**
	 * scheduleCab and bookCab both attach the route text to the car before passing it and the flag
	 * to checkConnectedStatus. Without a network only a toast is shown.
	 */
	public void scheduleCab(SearchCarsList searchCarsList,boolean send) {
		searchCarsList.distancesBetwnPlaces = strDistance;
		searchCarsList.durationBetwnPlaces = durationBetweenPlaces;
		
		if (AppUtils.isNetworkAvailable(mActivity)) {
			checkConnectedStatus(searchCarsList, send);
		} else {
			AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
		}

	}

	public void bookCab(SearchCarsList searchCarsList, boolean isConfirmTrip) {
		searchCarsList.distancesBetwnPlaces = strDistance;
		searchCarsList.durationBetwnPlaces = durationBetweenPlaces;
		if (AppUtils.isNetworkAvailable(mActivity)) {
			checkConnectedStatus(searchCarsList, isConfirmTrip);
		} else {
			AppUtils.showToast(mActivity, getString(R.string.no_internet_connection));
		}

	}

	/**
	 * Attaches the route text first, because the fare dialog reads it from the car.
	 */
	public void selectCab(SearchCarsList searchCarsList) {
		searchCarsList.distancesBetwnPlaces = strDistance;
		searchCarsList.durationBetwnPlaces = durationBetweenPlaces;
		showFareDetails(searchCarsList);
	}

	/**
	 * Records a screen view, then opens the service's app. getPackageInfo throws when the package
	 * is not installed, and that exception, or any other in the try, opens the store page for the
	 * package instead.
	 */
	public void launchCabApp(SearchCarsList searchCarsList) {
		ZalrevikApplication.getInstance().trackScreen("Uber_Booking");
		try {
			getPackageManager().getPackageInfo(
					searchCarsList.package_name,
					PackageManager.GET_ACTIVITIES);
			String redirect_url = "";
			if (hasDestination)
				redirect_url = searchCarsList.redirect_market_url;
			else
				redirect_url = searchCarsList.redirect_market_url;

			AppLogger.logDebug("UBER URL === " + redirect_url);

			// A non-empty redirect_market_url is opened as a view intent; otherwise the installed
			// app's launch intent is started.
			if (searchCarsList.redirect_market_url != null
					&& searchCarsList.redirect_market_url.length() > 0) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(redirect_url));
				startActivity(i);
			} else {
				Intent intent = getPackageManager().getLaunchIntentForPackage(
						searchCarsList.package_name);
				startActivity(intent);
			}
		} catch (Exception e) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse("market://details?id="
					+ searchCarsList.package_name));
			startActivity(i);
		}
	}

	/**
	 * Builds a dialog from the car's fare fields and the pickup and drop-off extras. Both the
	 * close and OK buttons only dismiss it.
	 */
	private void showFareDetails(final SearchCarsList searchCarsList) {
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setting custom layout to dialog
		dialog.setContentView(R.layout.custom);

		TextView waitingChargeText = (TextView) dialog.findViewById(R.id.tv_car_type);
		TextView baseFareText = (TextView) dialog.findViewById(R.id.tv_base_fare);
		TextView minimumDistanceText = (TextView) dialog
				.findViewById(R.id.tv_minimum_distance);
		TextView extraFareText = (TextView) dialog.findViewById(R.id.tv_extra_fare);
		TextView surgeText = (TextView) dialog.findViewById(R.id.tv_surge_pricing);
		TextView durationText = (TextView) dialog.findViewById(R.id.tv_est_duration);
		TextView distanceText = (TextView) dialog.findViewById(R.id.tv_est_distance);
		TextView pickupText = (TextView) dialog.findViewById(R.id.tv_pickup_address);
		TextView dropoffText = (TextView) dialog.findViewById(R.id.tv_dropoff_address);
		TextView nightChargeText = (TextView) dialog
				.findViewById(R.id.tv_night_charge);
		TextView rideTimeText = (TextView) dialog.findViewById(R.id.tv_ride_time);
		TextView minDistanceText = (TextView) dialog.findViewById(R.id.tv_min_distance);

		ImageButton closeButton = (ImageButton) dialog
				.findViewById(R.id.imgbtn_close);
		dropoffText.setSelected(true);
		pickupText.setSelected(true);

		Button okButton = (Button) dialog.findViewById(R.id.btn_ok);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		// Empty or missing charge texts show "N/A", and a surge multiplier of 0 does the same.
		if (searchCarsList.waiting_charges != null
				&& searchCarsList.waiting_charges.length() > 0) {
			waitingChargeText.setText(searchCarsList.waiting_charges);

		} else {
			waitingChargeText.setText("N/A");
		}
		if (searchCarsList.night_charges != null
				&& searchCarsList.night_charges.length() > 0) {
			nightChargeText.setText(searchCarsList.night_charges);

		} else {
			nightChargeText.setText("N/A");
		}
		if (searchCarsList.ride_time_charge != null
				&& searchCarsList.ride_time_charge.length() > 0) {
			rideTimeText.setText(getString(R.string.rs) + " "
					+ searchCarsList.ride_time_charge);

		} else {
			rideTimeText.setText("N/A");
		}
		baseFareText.setText(getString(R.string.rs) + " "
				+ searchCarsList.basefare);
		minimumDistanceText.setText(searchCarsList.min_dist + " Km");
		minDistanceText.setText(searchCarsList.min_dist + " Km");
		extraFareText.setText(getString(R.string.rs) + " "
				+ searchCarsList.extra_km_fare + "/Km");
		durationText.setText(getString(R.string.est_duration) + ": "
				+ searchCarsList.durationBetwnPlaces);
		distanceText.setText(getString(R.string.est_distance) + ": "
				+ searchCarsList.distancesBetwnPlaces);
		pickupText.setText(getIntent().getStringExtra("SOURCE_ADDRESS"));
		dropoffText.setText(getIntent().getStringExtra("DESTINATION_ADDRESS"));

		if (searchCarsList.surge_multiplier != 0) {
			surgeText.setText(searchCarsList.surge_multiplier + "X of Payable amt.");

		} else {
			surgeText.setText("N/A");
		}

		dialog.show();
	}

	/**
	 * Only a RESULT_OK reply to request 1 is handled. A cancelled filter screen leaves carList and
	 * the view as they were.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				// The returned list replaces carList with its isFilterSelected marks, which
				// refreshCabList then applies.
				carList = AppUtils.deserializeCarList(data.getStringExtra("ORIGINAL_LIST"));
				for (int i = 0; i < carList.size(); i++) {
					AppLogger.logDebug("######## " + carList.get(i).isFilterSelected);
				}
				refreshCabList();

				break;
			}
		}
	}
	
	/**
	 * Parses strApproxFareForNoDestination as a double for each comparison; a null or non-numeric
	 * value throws during the sort.
	 */
	public class FareNoDestinationComparator implements Comparator<Object> {
		public int compare(Object left, Object right) {
			return compareByFareNoDestination(
					(SearchCarsList) left,
					(SearchCarsList) right);
		}

		public int compareByFareNoDestination(
				SearchCarsList left,
				SearchCarsList right) {
			return Double
					.valueOf(left.strApproxFareForNoDestination)
					.compareTo(
							Double.valueOf(right.strApproxFareForNoDestination));
		}
	}

	/**
	 * Orders by strApproxFare parsed as a double, with the same parsing rule.
	 */
	public class ApproxFareComparator implements Comparator<Object> {
		public int compare(Object left, Object right) {
			return compareByApproxFare((SearchCarsList) left,
					(SearchCarsList) right);
		}

		public int compareByApproxFare(SearchCarsList left, SearchCarsList right) {
			return Double.valueOf(left.strApproxFare).compareTo(
					Double.valueOf(right.strApproxFare));
		}

	}

	/**
	 * Orders by diatsnceForSorting, which holds travel seconds or the 100000 placeholder, so cars
	 * without a time go last.
	 */
	public class DistanceComparator implements Comparator<Object> {
		public int compare(Object left, Object right) {
			return compareByDistance((SearchCarsList) left,
					(SearchCarsList) right);
		}

		public int compareByDistance(SearchCarsList left, SearchCarsList right) {
			return Double.valueOf(left.diatsnceForSorting).compareTo(
					Double.valueOf(right.diatsnceForSorting));
		}
	}
}
