/*
 * Runs the home screen where a rider sets a pickup and drop-off on a map and books a ride now or
 * later. Each end of the trip is held as an address string plus latitude and longitude strings in
 * fields. Camera moves and location fixes start AddressLookupTask, whose result overwrites the
 * pickup, while results from the address picker arrive in onActivityResult under request codes 1
 * and 2. Two flags coordinate these paths: mapPickupMode stops location fixes from moving the
 * camera, and skipGeocodeOnMove suppresses the one lookup that a programmatic camera move would
 * start. The ride buttons check the selection and start RideNowActivity with the trip in extras,
 * and the drawer rows open other screens.
 */
package com.alnolor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.ZalrevikApplication;
import com.zalrevik.R;
import com.listeners.CarSeekBarListener;
import com.datetimepicker.DateTimePickedListener;
import com.datetimepicker.DateTimePickerDialog;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.bririza.AboutUsActivity;
import com.bririza.ConnectWithCarActivity;
import com.bririza.LeftmenuEditProfileActivity;
import com.bririza.MyBookingsActivity;
import com.bririza.OffersAndPromotionsActivity;
import com.bririza.SelectLanguageActivity;
import com.bririza.SendFeedBackActivity;
import com.squareup.picasso.Picasso;
import com.utilities.AppUtils;
import com.widgets.CircleTransform;
import com.widgets.CustomSeekBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks on its own views and location fixes from the map's my-location layer. Drawer
 * fields assigned in initViews but not declared here, such as mDrawerLayout and progressBar, are
 * members of LandingBaseActivity.
 */
public class LandingScreenActivity extends LandingBaseActivity implements View.OnClickListener, GoogleMap.OnMyLocationChangeListener {

	/**
	 * Formats RIDE_TIME for a later ride on a 24-hour clock, in Latin digits whatever the language.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Car selector. Its progress value and selected car are read when a ride is booked and put
	 * into the ride extras.
	 */
	private CustomSeekBar seekBar;

	private ImageView imgLocation, imgClearSource, imgClearDestination;
	private RelativeLayout sourceLayout, dropoffLayout, profileLayout, aboutLayout;
	private Button bookRideNow, bookRideLater;

	private TextView bookRide, profile, myRide, connect, refer, rateus,
			logout, aboutUs, selectedLanguage, changeLanguage, feedback;
	private GoogleMap googleMap;
	/**
	 * Coordinates stay as strings so they can go into preferences and intent extras unchanged. An
	 * empty string means not set, and Double.valueOf throws a NumberFormatException on an empty
	 * string.
	 */
	private String sourceLatitude = "", sourceLongitude = "";
	private String destinationLatitude = "", destinationLongitude = "",
			sourceAddress = "", destinationAddress = "";
	/**
	 * Static, so every instance of this activity shares it. While it is true, onMyLocationChange
	 * neither moves the camera nor looks up an address, which keeps a chosen pickup in place.
	 * initViews resets it to false.
	 */
	public static boolean mapPickupMode = false;
	public ImageView pickupMarker, dropoffMarker;
	/**
	 * Whole minutes from now to the chosen later-ride time. rideTimeListener sets it and passes it
	 * on as TIME_DIFFERENCE.
	 */
	public int timeDifference;
	/**
	 * When skipGeocodeOnMove is true, the next camera change skips its address lookup and clears
	 * the flag, so moving to an already named pickup keeps that name. pickingAddress is set on the
	 * first tap of a pickup or drop-off row and cleared in onResume, so a double tap opens the
	 * picker only once.
	 */
	private boolean skipGeocodeOnMove = false, 
		pickingAddress;
	/**
	 * Set when the pickup comes from the picker while the drop-off label has text. Cleared by the
	 * locate button.
	 */
	private boolean pickupFromSearch = false;
	private Activity mActivity;

	public ImageView imgLeftMenu, exchangeImage, imgProfile;
	private TextView userName, userMobile;
	private TextView pickupAddress, dropoffAddress;
	/**
	 * Ride Now sets it to the current date-time from AppUtils. Ride Later sets it to the picked
	 * date formatted by sdf.
	 */
	private String rideTime = "";
	/**
	 * Starts at 1 and follows the seek bar position reported by onValueChanged. Only Ride Now
	 * sends it, as SELECTED_CAR_TYPE.
	 */
	private int selectedCarType = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved language, "en" by default, is applied before setContentView so the inflated
		// layout resolves strings in that locale.
		applyLanguage(AppUtils.getStringPreference(LandingScreenActivity.this, "SELECTED_LANGUAGE",
				"en"));
		setContentView(R.layout.landing_mainscreen_layout);
		FacebookSdk.sdkInitialize(getApplicationContext());
		mActivity = this;
		// Must run before restoreBookingState and the lookup task, because both write into views
		// that initViews looks up.
		initViews();

		fetchLatestVersion();
		String lastLatitude = AppUtils.getStringPreference(mActivity, "LAST_LATITUDE", "");
		String lastLongitude = AppUtils.getStringPreference(mActivity, "LAST_LONGITUDE", "");
		// A lookup starts only when both saved values are non-empty, so the pickup label can fill
		// before the map delivers its first fix.
		if (!TextUtils.isEmpty(lastLatitude) && !TextUtils.isEmpty(lastLongitude)) {
			AddressLookupTask fetchAddressTask = new AddressLookupTask(
					Double.valueOf(lastLatitude),
					Double.valueOf(lastLongitude));
			fetchAddressTask.execute();
		}
		// Until IS_APP_RATED is true, each launch adds one to the counter. Once the counter
		// reaches 5, the dialog shows on every later launch instead. Counting from 0, the first
		// five launches count up and the sixth shows the dialog.
		if (!AppUtils.getBooleanPreference(LandingScreenActivity.this, "IS_APP_RATED", false)) {
			int rateCount = AppUtils.getIntPreference(this, "RATE_COUNTER", 0);
			if (rateCount >= 5)
				showRateAppDialog();
			else
				AppUtils.putIntPreference(LandingScreenActivity.this, "RATE_COUNTER", (rateCount + 1));
		}
		// Runs after initViews, so the pickup coordinates it restores replace the start
		// coordinates that initViews set.
		restoreBookingState();

		// Check for new App version..
		int prevAppversion = -1;
		// The default is the current version code, so a missing value compares equal and does not
		// register the device. A value that does not parse leaves -1, which counts as a change.
		try {
			prevAppversion = Integer.parseInt(AppUtils.getStringPreference(mActivity, "APPLICATION_VERSION",
					"" + getAppVersionCode()));
		} catch (Exception e) {
		}

		// setUserDevice is called only when the stored version differs. Both branches then store
		// the current version, so the call happens once per version change.
		if (prevAppversion != getAppVersionCode()) {
			AppUtils.putStringPreference(mActivity, "APPLICATION_VERSION",
					"" + getAppVersionCode());
			setUserDevice();
		} else {
			AppUtils.putStringPreference(mActivity, "APPLICATION_VERSION",
					"" + getAppVersionCode());
		}

	}

	/**
	 * Changes the JVM default locale and updates the base context's resources with a new
	 * Configuration that carries only this locale.
	 */
	private void applyLanguage(String lang) {

		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

	}

	private void restoreBookingState() {

		// Runs only when the launching intent has IS_FROM_BOOKING_FLOW set. It reads back the
		// values saveRideDetails wrote. Labels fall back to the prompt strings and fields fall
		// back to empty, so a missing address reads as not set.
		boolean isFromBookingFlow = getIntent().getBooleanExtra("IS_FROM_BOOKING_FLOW", false);
		if (isFromBookingFlow) {
			pickupAddress.setText(AppUtils.getStringPreference(mActivity,
					"SOURCE_ADDRESS", getString(R.string.set_pickup_location)));
			this.sourceAddress = AppUtils.getStringPreference(mActivity,
					"SOURCE_ADDRESS", "");
			dropoffAddress.setText(AppUtils.getStringPreference(mActivity,
					"DESTINATION_ADDRESS", getString(R.string.set_dropoff_location)));
			this.destinationAddress = AppUtils.getStringPreference(
					mActivity, "DESTINATION_ADDRESS", "");
			sourceLatitude = AppUtils.getStringPreference(mActivity,	"SOURCE_LATITUDE", "");
			sourceLongitude = AppUtils.getStringPreference(mActivity,"SOURCE_LONGITUDE", "");
			destinationLatitude = AppUtils.getStringPreference(mActivity,
					"DESTINATION_LATITUDE", "");
			destinationLongitude = AppUtils.getStringPreference(mActivity,
					"DESTINATION_LONGITUDE", "");
			// Both clear buttons are shown whatever was restored, including when a stored address
			// is empty.
			imgClearDestination.setVisibility(View.VISIBLE);
			imgClearSource.setVisibility(View.VISIBLE);
		} 
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing this lets the pickup and drop-off rows open the picker again after returning
		// from SelectAddressActivity or any other screen.
		pickingAddress = false;
		// Every label is set again from resources on each resume, using whatever locale the
		// resources currently hold.
		bookRideNow.setText(getString(R.string.ride_now));
		bookRideLater.setText(getString(R.string.ride_latter));
		aboutUs.setText(getString(R.string.about_us));
		bookRide.setText(getString(R.string.book_ride));
		profile.setText(getString(R.string.my_profile));
		myRide.setText(getString(R.string.my_ride));
		connect.setText(getString(R.string.connect_with_taxi_app));
		refer.setText(getString(R.string.refer_friends));
		rateus.setText(getString(R.string.rate_us));
		logout.setText(getString(R.string.logout));
		feedback.setText(getString(R.string.feedback));
		changeLanguage.setText(getString(R.string.change_language));

		// An empty field means the address was cleared or never set, so the label shows its
		// prompt. A null field skips this step.
		if(destinationAddress!=null && destinationAddress.length() == 0){
			dropoffAddress.setText(getString(R.string.set_dropoff_location));
		}

		if(sourceAddress!=null && sourceAddress.length() ==0) {
			pickupAddress.setText(getString(R.string.set_pickup_location));
		}
		// Maps the saved two-letter code to its display name in brackets. A code not listed here
		// leaves the label unchanged.
		String language = AppUtils.getStringPreference(LandingScreenActivity.this, "SELECTED_LANGUAGE",
				"en");
		if (language.equalsIgnoreCase("en")) {
			selectedLanguage.setText("(" + getString(R.string.english_lng)
					+ ")");
		} else if (language.equalsIgnoreCase("hi")) {
			selectedLanguage.setText("(" + getString(R.string.hindi_lng) + ")");
		} else if (language.equalsIgnoreCase("ta")) {
			selectedLanguage.setText("(" + getString(R.string.tamil_lng) + ")");
		} else if (language.equalsIgnoreCase("kn")) {
			selectedLanguage.setText("(" + getString(R.string.kanada_lng)
					+ ")");
		} else if (language.equalsIgnoreCase("bn")) {
			selectedLanguage.setText("(" + getString(R.string.bengali_lng)
					+ ")");
		} else if (language.equalsIgnoreCase("te")) {
			selectedLanguage.setText("(" + getString(R.string.telugu_lng)
					+ ")");
		} else if (language.equalsIgnoreCase("gu")) {
			selectedLanguage.setText("(" + getString(R.string.gujarati_lng)
					+ ")");
		} else if (language.equalsIgnoreCase("or")) {
			selectedLanguage.setText("(" + getString(R.string.odia_lng) + ")");
		} else if (language.equalsIgnoreCase("pa")) {
			selectedLanguage.setText("(" + getString(R.string.punjabi_lng)
					+ ")");
		} else if (language.equalsIgnoreCase("as")) {
			selectedLanguage.setText("(" + getString(R.string.assamese_lng)
					+ ")");
		} else if (language.equalsIgnoreCase("ml")) {
			selectedLanguage.setText("(" + getString(R.string.malayalam_lng)
					+ ")");
		} else if (language.equalsIgnoreCase("mr")) {
			selectedLanguage.setText("(" + getString(R.string.signin_marathi_lng) + ")");
		}
		ZalrevikApplication.getInstance().trackScreen("Home Screen");

		userName.setText(AppUtils.getStringPreference(mActivity, "USER_NAME", ""));
		userMobile.setText(AppUtils.getStringPreference(mActivity, "USER_PHONE",
				""));
		String imageUrl = AppUtils.getStringPreference(mActivity,
				"USER_PHOTO", "");
		// A saved photo URL is loaded, resized and cropped to 120 by 120, and cut into a circle.
		// The placeholder shows while it loads. Without a URL, the default image is set directly.
		if (imageUrl != null && imageUrl.length() > 0) {

			Picasso.with(mActivity).load(imageUrl)
					.placeholder(R.mipmap.new_user_image).resize(120, 120).centerCrop()
					.transform(new CircleTransform()).into(imgProfile);

		} else {
			imgProfile.setImageResource(R.mipmap.new_user_image);

		}

		
	}

	private void initViews() {
		// The priority count is fetched only when the network is up. Both booking paths later read
		// priorityServiceList or callCount from that fetch.
		if (AppUtils.isNetworkAvailable(mActivity)) {
			fetchPriorityCount();
		}
		mapPickupMode = false;
		sourceLayout = (RelativeLayout) findViewById(R.id.rel_Source);
		dropoffLayout = (RelativeLayout) findViewById(R.id.rel_dropoff);
		bookRideNow = (Button) findViewById(R.id.btn_ride_now);
		bookRideLater = (Button) findViewById(R.id.btn_ride_later);
		pickupAddress = (TextView) findViewById(R.id.tv_pickup_address);
		dropoffAddress = (TextView) findViewById(R.id.tv_dropoff_address);
		imgLeftMenu = (ImageView) findViewById(R.id.imgbtn_left_menu);
		// The map is taken from the layout's MapFragment once here. Everything below and the later
		// camera calls use this reference.
		googleMap = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.map)).getMap();
		navigationDrawerLayout = (RelativeLayout) findViewById(R.id.rel_slide_menu);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		connectLayout = (RelativeLayout) findViewById(R.id.rel_connect);
		bookRideLayout = (RelativeLayout) findViewById(R.id.rel_book_ride);
		profileLayout = (RelativeLayout) findViewById(R.id.rel_profile);
		myRideLayout = (RelativeLayout) findViewById(R.id.rel_my_ride);
		referFriendsLayout = (RelativeLayout) findViewById(R.id.rel_refer_friends);
		rateUsLayout = (RelativeLayout) findViewById(R.id.rel_rateus);
		logoutLayout = (RelativeLayout) findViewById(R.id.rel_logout);
		myProfileLayout = (RelativeLayout) findViewById(R.id.rel_my_profile);
		aboutLayout = (RelativeLayout) findViewById(R.id.aboutUsLayout);
		languageLayout = (RelativeLayout) findViewById(R.id.rel_lang);
		feedbackLayout = (RelativeLayout) findViewById(R.id.rel_feedback);
		offersLayout = (RelativeLayout) findViewById(R.id.rel_offers);
		imgClearSource = (ImageView) findViewById(R.id.img_clear_source);
		imgClearDestination = (ImageView) findViewById(R.id.img_clear_destination);
		selectedLanguage = (TextView) findViewById(R.id.tv_selected_language);
		changeLanguage = (TextView) findViewById(R.id.tv_change_language);
		feedback = (TextView) findViewById(R.id.tv_feedback);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		pickupMarker = (ImageView) findViewById(R.id.img_marker);
		dropoffMarker = (ImageView) findViewById(R.id.img_marker2);
		exchangeImage = (ImageView) findViewById(R.id.img_change_location);
		aboutUs = (TextView) findViewById(R.id.tv_about);
		bookRide = (TextView) findViewById(R.id.tv_book_ride);
		profile = (TextView) findViewById(R.id.tv_profile);
		myRide = (TextView) findViewById(R.id.tv_my_ride);
		connect = (TextView) findViewById(R.id.tv_connet);
		refer = (TextView) findViewById(R.id.tv_refer);
		rateus = (TextView) findViewById(R.id.tv_rate);
		logout = (TextView) findViewById(R.id.tv_logout);
		// The clear icons stay hidden until an address fills the matching slot.
		imgClearDestination.setVisibility(View.GONE);
		imgClearSource.setVisibility(View.GONE);

		seekBar = (CustomSeekBar) findViewById(R.id.customSeekBar);
		seekBar.setListener(new CarSeekBarListener() {

			@Override
			public void onValueChanged(int pos) {
				// Records the position as the car type. Ride Later reads the seek bar directly and
				// does not use this field.
				selectedCarType = pos;

			}
		});

		userName = (TextView) findViewById(R.id.tv_name);
		userMobile = (TextView) findViewById(R.id.tv_mobile);
		imgProfile = (ImageView) findViewById(R.id.img_proflie);

		imgLocation = (ImageView) findViewById(R.id.img_location);
		sourceLayout.setOnClickListener(this);
		dropoffLayout.setOnClickListener(this);
		bookRideNow.setOnClickListener(this);
		bookRideLater.setOnClickListener(this);
		imgLeftMenu.setOnClickListener(this);
		connectLayout.setOnClickListener(this);
		bookRideLayout.setOnClickListener(this);
		myRideLayout.setOnClickListener(this);
		referFriendsLayout.setOnClickListener(this);
		rateUsLayout.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);
		profileLayout.setOnClickListener(this);
		myProfileLayout.setOnClickListener(this);
		languageLayout.setOnClickListener(this);
		imgLocation.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		imgClearSource.setOnClickListener(this);
		imgClearDestination.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		exchangeImage.setOnClickListener(this);
		offersLayout.setOnClickListener(this);

		userName.setText(AppUtils.getStringPreference(mActivity, "USER_NAME", ""));
		userMobile.setText(AppUtils.getStringPreference(mActivity, "USER_PHONE",
				""));

		// Starts the pickup at the last stored fix, or at fixed fallback coordinates when none is
		// stored. This gives Ride Now coordinates before any lookup finishes.
		double initialLatitude = Double.valueOf(AppUtils.getStringPreference(mActivity,
				"LATITUDE", "12.9738"));
		double initialLongitude = Double.valueOf(AppUtils.getStringPreference(mActivity,
				"LONGITUDE", "77.6119"));

		sourceLatitude = String.valueOf(initialLatitude);
		sourceLongitude = String.valueOf(initialLongitude);

		LatLng latlng = new LatLng(initialLatitude, initialLongitude);
		// Turning on the my-location layer makes the map deliver fixes to onMyLocationChange,
		// which is registered two lines below.
		googleMap.setMyLocationEnabled(true);
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));
		googleMap.setOnMyLocationChangeListener(this);
		// Each camera change reverse-geocodes the map centre, so dragging the map changes the
		// pickup. While offline, each move shows the no-internet message instead.
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition pos) {
				LatLng target = googleMap.getCameraPosition().target;
				Log.v("", "LAT ## " + target.latitude + " LANG ## "
						+ target.longitude);
				if(AppUtils.isNetworkAvailable(mActivity)) {
					// Skip one reverse geocode when the camera was moved to an already known address
					if (!skipGeocodeOnMove) {
						AddressLookupTask fetchAddressTask = new AddressLookupTask(
								target.latitude, target.longitude);
						fetchAddressTask.execute();
					}else {
						skipGeocodeOnMove = false;
					}
				} else {
					AppUtils.showMessage(mActivity, getString(R.string.no_internet_connection));
				}
			}
		});

		// Accepts a picked time 15 or more minutes ahead and starts RideNowActivity as a later
		// ride, with RIDE_TYPE "1" and request code 3. Otherwise it shows the invalid-time dialog.
		// With rounding, a time 14 min 31 s ahead gives 15 and passes, while 14 min 29 s gives 14
		// and fails.
		rideTimeListener = new DateTimePickedListener() {
			@Override
			public void onDateTimeSet(Date date) {

				timeDifference = minutesUntil(date);

				if (timeDifference >= 15) {
					// When the list is null, priorityCallCount keeps its earlier value.
					if (priorityServiceList != null) {
						priorityCallCount = priorityServiceList.size();
					}

					ZalrevikApplication.getInstance().trackScreen("Search - Ride Later");
					rideTime = sdf.format(date);
					Intent mIntent = new Intent(mActivity, RideNowActivity.class);
					mIntent.putExtra("SOURCE_LATITUDE", sourceLatitude);
					mIntent.putExtra("SOURCE_LONGITUDE", sourceLongitude);
					mIntent.putExtra("DESTINATION_LATITUDE",
							destinationLatitude);
					mIntent.putExtra("DESTINATION_LONGITUDE",
							destinationLongitude);
					// The pickup is sent as the label's text. The drop-off is sent from the
					// destinationAddress field.
					mIntent.putExtra("SOURCE_ADDRESS", pickupAddress.getText());
					mIntent.putExtra("DESTINATION_ADDRESS", destinationAddress);
					mIntent.putExtra("RIDE_TIME", rideTime);
					mIntent.putExtra("RIDE_TYPE", "1");
					mIntent.putExtra("SELECTED_TYPE", seekBar.getProgressValue());
					mIntent.putExtra("SELECTED_CAR", seekBar.getSelectedCar());
					mIntent.putExtra("TIME_DIFFERENCE", timeDifference);
					// Request code 3 brings a returned drop-off back through case 3 of
					// onActivityResult.
					startActivityForResult(mIntent, 3);
				} else {
					showInvalidTimeDialog();
				}
			}

			@Override
			public void onDateTimeCancel() {

				super.onDateTimeCancel();
			}

		};
	}

	/**
	 * Returns the minutes from now until date, rounded to the nearest whole minute, so the
	 * offered time confirmed a moment later still gives 15. A date 20 min 29 s ahead gives 20,
	 * and a past date gives a negative value.
	 */
	public int minutesUntil(Date date) {
		// Both instants come from Calendar in the default time zone. Only their epoch milliseconds
		// are compared, so the zone does not change the result.
		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.setTime(date);
		Calendar nowCalendar = Calendar.getInstance();


		long dateMillis = dateCalendar.getTimeInMillis();
		long nowMillis = nowCalendar.getTimeInMillis();

// calculate difference in milliseconds
		long diff = dateMillis - nowMillis;

// calculate difference in minutes
		long diffMinutes = Math.round(diff / (60 * 1000.0));

		// Dividing by 60000.0 keeps the fraction for Math.round, which rounds halves upward. For
		// example, -0.6 minutes gives -1, and 0.5 gives 1.
		return (int) diffMinutes;

	}

	/**
	 * Assigned in initViews and handed to every Ride Later date picker.
	 */
	DateTimePickedListener rideTimeListener;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_Source:
				// The picker is opened with request code 1 for pickup and 2 for drop-off.
				// onActivityResult switches on the same codes.
				if(!pickingAddress) {
					pickingAddress = true;
				openAddressPicker(1);
			}
			break;

		case R.id.img_clear_source:
			// Only the address is emptied. Both ride buttons test sourceAddress, so booking is
			// blocked until a new pickup arrives.
			sourceAddress = "";
			pickupAddress.setText(getString(R.string.set_pickup_location));
			imgClearSource.setVisibility(View.GONE);
			break;

		case R.id.rel_dropoff:
				if(!pickingAddress) {
					pickingAddress = true;
					openAddressPicker(2);
				}
			break;
		case R.id.imgbtn_left_menu:
			mDrawerLayout.openDrawer(navigationDrawerLayout);
			break;
		case R.id.img_change_location:
			swapLocations();
			break;

		case R.id.img_clear_destination:
			// All three drop-off values are cleared, unlike clearing the pickup, so no coordinates
			// from an old drop-off reach the ride extras.
			destinationAddress = "";
			destinationLongitude = "";
			destinationLatitude = "";
			dropoffAddress.setText(getString(R.string.set_dropoff_location));
			imgClearDestination.setVisibility(View.GONE);
			break;

		case R.id.btn_ride_later:
			if (AppUtils.isNetworkAvailable(mActivity)) {
				// The picker opens at now plus 15 minutes, the earliest time rideTimeListener
				// accepts. The pickup is checked before the drop-off.
				Date date = new Date();
				date.setTime(System.currentTimeMillis() + (15 * 60 * 1000));
				if (sourceAddress.length() > 0) {
					if (destinationAddress.length() > 0) {
						DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog.DateTimePickerBuilder(
								getSupportFragmentManager()).setListener(rideTimeListener)
								.setInitialDate(date).build();
						dateTimePickerDialog.show();
					} else {
						AppUtils.showMessage(mActivity, getString(R.string.select_dropoff_location));
					}
				} else {
					AppUtils.showMessage(mActivity, getString(R.string.select_pickup_location));
				}
			} else {
				AppUtils.showMessage(mActivity, getString(R.string.no_internet_connection));
			}
			break;

		case R.id.btn_ride_now:
			if (AppUtils.isNetworkAvailable(mActivity)) {
				// Needs a pickup but not a drop-off. It rejects only when the two label texts
				// match ignoring case; with no drop-off, the pickup is compared against the
				// drop-off prompt text.
				if (sourceAddress.length() > 0) {
					if (!pickupAddress.getText().toString()
							.equalsIgnoreCase(dropoffAddress.getText().toString())) {
						ZalrevikApplication
								.getInstance()
								.trackScreen("Search - Ride Now");
						// Stores the trip in the same preferences that restoreBookingState reads
						// back when a later launch sets IS_FROM_BOOKING_FLOW.
						saveRideDetails();
						Intent rideNowintent = new Intent(mActivity,
								RideNowActivity.class);
						rideTime = AppUtils.getCurrentDateTime();
						// For an immediate ride, the count from the fetch is used directly rather
						// than the list size that Ride Later uses.
						priorityCallCount = callCount;
						rideNowintent.putExtra("SOURCE_LATITUDE",
								sourceLatitude);
						rideNowintent.putExtra("SOURCE_LONGITUDE",
								sourceLongitude);
						rideNowintent.putExtra("DESTINATION_LATITUDE",
								destinationLatitude);
						rideNowintent.putExtra("DESTINATION_LONGITUDE",
								destinationLongitude);
						rideNowintent.putExtra("SOURCE_ADDRESS",
								pickupAddress.getText());
						rideNowintent.putExtra("DESTINATION_ADDRESS",
								destinationAddress);
						rideNowintent.putExtra("RIDE_TIME", rideTime);
						rideNowintent.putExtra("RIDE_TYPE",
								"0");
				
						rideNowintent.putExtra("SELECTED_CAR_TYPE",
								selectedCarType);
						rideNowintent.putExtra("SELECTED_TYPE",
								seekBar.getProgressValue());
						rideNowintent.putExtra("SELECTED_CAR",
								seekBar.getSelectedCar());
						startActivityForResult(rideNowintent,
								3);
					} else {
						AppUtils.showMessage(mActivity,
								getString(R.string.pickup_and_dropoff));
					}
				} else {
					AppUtils.showMessage(mActivity,
							getString(R.string.select_pickup_location));
				}

			} else {
				AppUtils.showMessage(mActivity, getString(R.string.no_internet_connection));
			}
			break;

		case R.id.img_location:
			// Emptying the pickup and turning map pickup mode off lets the camera move and later
			// location fixes fill the pickup from the device position again.
			sourceAddress = "";
			moveToCurrentLocation();
			mapPickupMode = false;
			pickupFromSearch =false;

			break;

		case R.id.rel_profile:
			startActivity(new Intent(mActivity, LeftmenuEditProfileActivity.class));
			break;

		case R.id.rel_book_ride:
			mDrawerLayout.closeDrawer(navigationDrawerLayout);
			break;

		case R.id.rel_my_profile:
			startActivity(new Intent(mActivity, LeftmenuEditProfileActivity.class));
			break;

		case R.id.rel_my_ride:
			startActivity(new Intent(mActivity, MyBookingsActivity.class));
			break;

		case R.id.rel_connect:
			openConnectWithCar();
			break;

		case R.id.rel_refer_friends:
			// Shares a fixed promotional text through the system chooser.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					"Hey! i found this cool taxi app, RideHub. Check it out! Android : https://links.example/android iOS : https://links.example/ios");
			startActivity(Intent.createChooser(intent, "RideHub"));
			break;

		case R.id.rel_offers:
			startActivity(new Intent(mActivity, OffersAndPromotionsActivity.class));
			break;

		case R.id.aboutUsLayout:
			startActivity(new Intent(mActivity, AboutUsActivity.class));
			break;

		case R.id.rel_rateus:
			ZalrevikApplication.getInstance().trackScreen("Rate Us");
			openPlayStore();
			break;

		case R.id.rel_lang:
			openLanguageSelection();
			break;

		case R.id.rel_feedback:
			startActivity(new Intent(mActivity, SendFeedBackActivity.class));
			break;

		case R.id.rel_logout:
			showLogoutDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * While swapLocked is true, swapLocations does nothing. The swapTemp fields hold the old
	 * pickup during a full swap.
	 */
	public boolean swapLocked = false;
	public String swapTempAddress = "", swapTempLongitude = "",
			swapTempLatitude = "";

	// Swaps pickup and drop-off; if only one is set, it is moved to the other slot.
	private void swapLocations() {

		if (!swapLocked) {
			// Both ends are set, so addresses and coordinates trade places and the camera animates
			// to the new pickup.
			if (sourceAddress.length() > 0 && destinationAddress.length() > 0) {
				this.swapTempAddress = this.sourceAddress;
				this.swapTempLatitude = this.sourceLatitude;
				this.swapTempLongitude = this.sourceLongitude;

				this.sourceAddress = this.destinationAddress;
				this.sourceLatitude = this.destinationLatitude;
				this.sourceLongitude = this.destinationLongitude;

				this.destinationAddress = swapTempAddress;
				this.destinationLatitude = swapTempLatitude;
				this.destinationLongitude = swapTempLongitude;
				dropoffAddress.setText(destinationAddress);
				pickupAddress.setText(sourceAddress);

				// The camera is about to move to the new pickup, whose address is already known,
				// so the next lookup is skipped, and mapPickupMode stops location fixes from moving
				// the camera back.
				skipGeocodeOnMove = true;
				mapPickupMode = true;
				double targetLatitude = Double.valueOf(sourceLatitude);
				double targetLongitude = Double.valueOf(sourceLongitude);

				LatLng latlng = new LatLng(targetLatitude, targetLongitude);

				googleMap.setMyLocationEnabled(true);
				googleMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(latlng, 16));

			} else if (sourceAddress.length() > 0) {

				this.destinationAddress = this.sourceAddress;
				this.destinationLatitude = this.sourceLatitude;
				this.destinationLongitude = this.sourceLongitude;

				this.sourceAddress = "";
				this.sourceLatitude = "";
				this.sourceLongitude = "";
			pickupAddress.setText(getString(R.string.set_pickup_location));
			dropoffAddress.setText(destinationAddress);
			imgClearDestination.setVisibility(View.VISIBLE);
			skipGeocodeOnMove = false;
			
			} else if (destinationAddress.length() > 0) {
			// Only the drop-off is set. It becomes the pickup and the camera moves to it, with the
			// same flags as a full swap so that name is kept.
			this.sourceAddress = this.destinationAddress;
			this.sourceLatitude = this.destinationLatitude;
			this.sourceLongitude = this.destinationLongitude;
			this.destinationAddress = "";
			this.destinationLatitude = "";
			this.destinationLongitude = "";
				pickupAddress.setText(sourceAddress);

			dropoffAddress.setText(getString(R.string.set_dropoff_location));
			imgClearSource.setVisibility(View.VISIBLE);
				
			skipGeocodeOnMove = true;
			mapPickupMode = true;

			double targetLatitude = Double.valueOf(sourceLatitude);
			double targetLongitude = Double.valueOf(sourceLongitude);

			LatLng latlng = new LatLng(targetLatitude, targetLongitude);

			googleMap.setMyLocationEnabled(true);
			googleMap.animateCamera(CameraUpdateFactory
					.newLatLngZoom(latlng, 16));
			}
		}
	}

	private void openLanguageSelection() {
		startActivity(new Intent(mActivity, SelectLanguageActivity.class));
	}

	/**
	 * Writes the six trip values under the keys that restoreBookingState reads. Empty fields are
	 * stored as empty strings.
	 */
	private void saveRideDetails() {
		AppUtils.putStringPreference(mActivity, "SOURCE_ADDRESS", sourceAddress);
		AppUtils.putStringPreference(mActivity, "DESTINATION_ADDRESS",
				destinationAddress);
		AppUtils.putStringPreference(mActivity, "SOURCE_LATITUDE", sourceLatitude);
		AppUtils.putStringPreference(mActivity, "SOURCE_LONGITUDE", sourceLongitude);
		AppUtils.putStringPreference(mActivity, "DESTINATION_LATITUDE",
				destinationLatitude);
		AppUtils.putStringPreference(mActivity, "DESTINATION_LONGITUDE",
				destinationLongitude);

	}

	private void moveToCurrentLocation() {
		double latitude;
		double longitude;
		// Uses the map's current fix when there is one and stores it as the new fallback position.
		// Otherwise it uses the stored fallback, or the fixed defaults.
		if (googleMap.getMyLocation() != null) {
			Location loaction = googleMap.getMyLocation();
			latitude = loaction.getLatitude();
			longitude = loaction.getLongitude();

			AppUtils.putStringPreference(mActivity, "LATITUDE", String.valueOf(latitude));
			AppUtils.putStringPreference(mActivity, "LONGITUDE", String.valueOf(longitude));

		} else {
			latitude = Double.valueOf(AppUtils.getStringPreference(mActivity,
					"LATITUDE", "12.9738"));
			longitude = Double.valueOf(AppUtils.getStringPreference(mActivity,
					"LONGITUDE", "77.6119"));

		}

		// The caller turns map pickup mode off only after this call, so the placeholder appears
		// when leaving a chosen pickup. The camera change that follows starts the lookup that
		// replaces it.
		if(mapPickupMode){
			pickupAddress.setText(getString(R.string.fetching_address));
		}

		LatLng latlng = new LatLng(latitude, longitude);
		googleMap.setMyLocationEnabled(true);
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));
	}

	private void openConnectWithCar() {
		startActivity(new Intent(mActivity, ConnectWithCarActivity.class));
	}

	private void openAddressPicker(int from) {
		// The same value serves as the IS_FROM extra and as the request code, so the picker's
		// result comes back to the matching case below.
		Intent intent = new Intent(mActivity, SelectAddressActivity.class);
		intent.putExtra("IS_FROM", from);
		startActivityForResult(intent, from);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data are ignored. Inside each case, any exception,
		// such as unparsable coordinates, is swallowed and leaves the fields assigned up to that
		// point.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case 1:
				try {
					// The new pickup is compared, ignoring case, with whatever the drop-off label
					// shows. A match empties sourceAddress and shows the same-address message.
					if (dropoffAddress.getText().toString().length() > 0) {
						sourceAddress = data.getStringExtra("ADDRESS");

							if (dropoffAddress.getText().toString()
									.equalsIgnoreCase(sourceAddress)) {
							sourceAddress = "";
								AppUtils.showMessage(mActivity, getString(R.string.pickup_and_dropoff));
						} else {
							imgClearSource.setVisibility(View.VISIBLE);
							// These flags make the camera animation that follows skip its lookup
							// and stop location fixes from pulling the camera away from the chosen
							// pickup.
							skipGeocodeOnMove = true;
								pickupFromSearch = true;
							mapPickupMode = true;
								sourceAddress = data.getStringExtra("ADDRESS");
							pickupAddress.setText(data
									.getStringExtra("ADDRESS"));
							sourceLatitude = data.getStringExtra("LATITUDE");
							sourceLongitude = data.getStringExtra("LONGITUDE");

								if (AppUtils.isNetworkAvailable(mActivity)) {
								LatLng latlng = new LatLng(
											Double.valueOf(data
													.getStringExtra("LATITUDE")),
											Double.valueOf(data
													.getStringExtra("LONGITUDE")));

								googleMap.animateCamera(CameraUpdateFactory
										.newLatLngZoom(latlng, 16));
							}
						}

					} else {
						// Here the camera jumps without animation, and map pickup mode is left
						// unchanged.
						skipGeocodeOnMove = true;
							sourceAddress = data.getStringExtra("ADDRESS");
						pickupAddress.setText(data.getStringExtra("ADDRESS"));
						sourceLatitude = data.getStringExtra("LATITUDE");
						sourceLongitude = data.getStringExtra("LONGITUDE");
						imgClearSource.setVisibility(View.VISIBLE);
							if (AppUtils.isNetworkAvailable(mActivity)) {
							LatLng latlng = new LatLng(Double.valueOf(data
									.getStringExtra("LATITUDE")), Double
									.valueOf(data.getStringExtra("LONGITUDE")));

							googleMap.moveCamera(CameraUpdateFactory
									.newLatLngZoom(latlng, 16));
						}
					}
				} catch (Exception e) {
				}

				break;

			case 2:
				try {
					// The new drop-off is checked against the pickup label only when a pickup
					// address is set.
					if (sourceAddress.length() > 0) {
						destinationAddress = data.getStringExtra("ADDRESS");
							if (pickupAddress.getText().toString()
									.equalsIgnoreCase(destinationAddress)) {
							destinationAddress = "";
							AppUtils.showMessage(mActivity, getString(R.string.pickup_and_dropoff));
						} else {
							imgClearDestination.setVisibility(View.VISIBLE);
							destinationAddress = data.getStringExtra("ADDRESS");
							dropoffAddress.setText(data
									.getStringExtra("ADDRESS"));

							destinationLatitude = data
									.getStringExtra("LATITUDE");
							destinationLongitude = data
									.getStringExtra("LONGITUDE");
						}
					} else {
						imgClearDestination.setVisibility(View.VISIBLE);
						destinationAddress = data
								.getStringExtra("ADDRESS");
						dropoffAddress
								.setText(data.getStringExtra("ADDRESS"));

						destinationLatitude = data
								.getStringExtra("LATITUDE");
						destinationLongitude = data
								.getStringExtra("LONGITUDE");
					}
				} catch (Exception e) {
				}
				break;

			case 3:
				if (data != null) {
					try {
						imgClearDestination.setVisibility(View.VISIBLE);
						// A result from RideNowActivity is taken as a new drop-off, with its
						// address and coordinates.
						destinationAddress = data.getStringExtra("ADDRESS");
						dropoffAddress
								.setText(data.getStringExtra("ADDRESS"));

						destinationLatitude = data
								.getStringExtra("LATITUDE");
						destinationLongitude = data
								.getStringExtra("LONGITUDE");
					} catch (Exception e) {
					}
				}

				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Outside map pickup mode, each fix recentres the camera at zoom 16 and looks up its
		// address directly. The camera listener may start a second lookup for the same move.
		if (!mapPickupMode) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(location.getLatitude(), location.getLongitude()))
				.zoom(16).build();
		CameraUpdate cameraUpdate = CameraUpdateFactory
				.newCameraPosition(cameraPosition);
		googleMap.animateCamera(cameraUpdate);

		AddressLookupTask fetchAddressTask = new AddressLookupTask(
				location.getLatitude(), location.getLongitude());
		fetchAddressTask.execute();
	}
		// Every fix is stored as the fallback position, even in map pickup mode, so
		// moveToCurrentLocation and the next launch start from it.
		AppUtils.putStringPreference(mActivity, "LATITUDE",
				String.valueOf(location.getLatitude()));
		AppUtils.putStringPreference(mActivity, "LONGITUDE",
				String.valueOf(location.getLongitude()));
	}

	/**
	 * Reverse-geocodes one coordinate pair off the main thread, then on the main thread makes the
	 * result the pickup. Each task keeps its own coordinates, so when several run, the one that
	 * finishes last sets the pickup.
	 */
	private class AddressLookupTask extends
			AsyncTask<Void, Void, String> {

		double latitude;
		double longitude;

		public AddressLookupTask(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			// Locale.ENGLISH makes addresses come back in English whatever language the app uses.
			Geocoder geocoder = new Geocoder(mActivity, Locale.ENGLISH);
			List<Address> addresses = null;
			String locationAddress = "";
			try {
				// Up to two results are requested but only the first is used. An empty list throws
				// from get(0), and the catch turns that into an empty result.
				addresses = geocoder.getFromLocation(latitude, longitude, 2);
				if (addresses != null) {
					Address returnedAddress = addresses.get(0);
					StringBuilder strReturnedAddress = new StringBuilder("");
					// Each address line is followed by a newline, so lines "A" and "B" give
					// "A\nB\n". An address with no lines gives an empty string.
					for (int i = 0; i <= returnedAddress
							.getMaxAddressLineIndex(); i++) {
						strReturnedAddress.append(
								returnedAddress.getAddressLine(i)).append("\n");
					}
					locationAddress = strReturnedAddress.toString();
					Log.w("My Current loction address", ""
							+ strReturnedAddress.toString());
				} else {
					Log.w("My Current loction address", "No Address returned!");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.w("My Current loction address", "Canont get Address!");
				Log.v("", "Error - " + e.getMessage());
			}
			return locationAddress;
		}

		@Override
		protected void onPostExecute(String result) {
			showAddress(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	
		

		/**
		 * Only a non-empty result replaces the pickup. The coordinates come from this task, so the
		 * address and its coordinates always match each other.
		 */
		protected void showAddress(String result) {
			if (result != null && result.length() > 0) {
				pickupAddress.setText(result);
				sourceAddress = result;
				sourceLatitude = String.valueOf(latitude);
				sourceLongitude = String.valueOf(longitude);
				imgClearSource.setVisibility(View.VISIBLE);
			}
		}
	}

}
