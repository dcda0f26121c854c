/*
 * Shows the splash layout in the saved language with the app version, then checks the device
 * location settings and moves on through navigateAfterSplash. A settings status of 0 navigates at
 * once; 6 shows the system dialog, whose answer comes back to onActivityResult as request 1000,
 * and an OK or cancelled answer there also navigates. A GoogleApiClient built in onCreate is
 * connected in onStart and disconnected in onStop. On connection the last known position is saved
 * and one-second location updates start, and onPause stops them. Positions are kept in shared
 * preferences: the last known one under LAST_LATITUDE/LAST_LONGITUDE, each update under
 * LATITUDE/LONGITUDE.
 */
package com.cydatia;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.zalrevik.ZalrevikApplication;
import com.zalrevik.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.places.Places;
import com.utilities.AppUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Splash screen activity. Shows the app version and handles the location settings and location updates.
 *
 */
public class SplashScreenActivity extends RegisterActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener {


	/** The m activity. */
	private Activity mActivity;

	/** The version. */
	private TextView versionView;

	/** The splash screen delay in milliseconds. */
	private static int splashDelayMs = 2000;

	/** The google api client. */
	private GoogleApiClient apiClient;

	/** The location request. */
	private LocationRequest locationRequest;

	/** The builder. */
	private LocationSettingsRequest.Builder locationSettingsRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Applied before setContentView so the layout inflates with strings for the saved
		// language; "en" is used when no choice is stored.
		String languageToLoad = AppUtils
				.getStringPreference(this, "SELECTED_LANGUAGE","en");
		setLocale(languageToLoad);
		setContentView(R.layout.initialsetup_splashscreen_layout);

		// Must be set before setAppVersion, which stores the version preference through it.
		mActivity = SplashScreenActivity.this;

		versionView = (TextView) findViewById(R.id.tv_version);
		setAppVersion();
		
		 // The request and its settings builder must exist before the settings check below builds
		 // from them.
		 createLocationRequest();
		  	
		  apiClient = new GoogleApiClient.Builder(mActivity)
		      .addApi(Places.GEO_DATA_API)
		      .addApi(LocationServices.API)
		      .addOnConnectionFailedListener(this)
		      .addConnectionCallbacks(this)
		      .build();
		  
		  // The result decides when navigation happens: at once for status 0, or after the
		  // settings dialog for status 6. Any other status, or a dialog that cannot be shown,
		  // goes on as when the user declines the dialog.
		  LocationServices.SettingsApi.checkLocationSettings(apiClient,
				  locationSettingsRequest.build())
		  .setResultCallback(new ResultCallback() {
				
				@Override
				public void onResult(Result settingsResult) {
					handleSettingsResult((LocationSettingsResult)settingsResult);
				}
				
				public void handleSettingsResult(LocationSettingsResult result) {
					final Status status = result.getStatus();
					result.getLocationSettingsStates();
					switch (status.getStatusCode()) {
					
					case 0: // location settings are satisfied
						// Updates start here only if the client has already connected; otherwise
						// onConnected starts them.
						if(apiClient!=null && apiClient.isConnected())
							requestLocationUpdates(); 
						navigateAfterSplash();
						break;
					
					case 6: // resolution required
						try {
							//Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
							status.startResolutionForResult(mActivity, 1000);
						} catch (IntentSender.SendIntentException e) {
							onActivityResult(1000, Activity.RESULT_CANCELED, null);
						}
						break;
					default:
						// The settings cannot be changed: no dialog, so no answer to wait for.
						onActivityResult(1000, Activity.RESULT_CANCELED, null);
						break;
					}
				}
			});
	}
	
	/**
	 * Sets the locale.
	 *
	 * @param lang the new locale
	 */
	private void setLocale(String lang) {

		// Sets both the JVM default locale and the resources' locale, so getString and layouts
		// resolve in the chosen language.
		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * Creates the location request.
	 */
	private void createLocationRequest() {
		locationRequest = new LocationRequest();
		  // 10*100 is 1000 ms, used for both the normal and the fastest interval.
		  locationRequest.setInterval(10*100);
		  locationRequest.setFastestInterval(10*100);
		  locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		  
		  // The builder is kept unbuilt; onCreate calls build() on it for the settings check.
		  locationSettingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		  locationSettingsRequest.setAlwaysShow(true);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		printHashKey();
		ZalrevikApplication.getInstance().trackScreen("Splash Screen");
	}

	/**
	 * Prints the hash key.
	 */
	private void printHashKey() {

		Log.e("", "Inside Print Hash Key");

		try {

			// Computes a SHA digest over each signing certificate of the package.
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the app version.
	 */
	public void setAppVersion() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// versionName is stored as the HEADER_APPLICATION_VERSION preference and shown after the
		// localized version label.
		String version = pInfo.versionName;
		AppUtils.saveStringPreference(mActivity, "HEADER_APPLICATION_VERSION",
				version);
		versionView.setText(getString(R.string.version) + " " + version);
	}

	/**
	 * Runs after the connect() in onStart. The last known location, when there is one, goes under
	 * LAST_ keys, separate from the keys written by live updates.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		if(apiClient!=null && apiClient.isConnected()){
			Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
			if(location!=null){
				AppUtils.saveStringPreference(mActivity, "LAST_LATITUDE", String.valueOf(location.getLatitude()));
				AppUtils.saveStringPreference(mActivity, "LAST_LONGITUDE", String.valueOf(location.getLongitude()));
			}
			requestLocationUpdates();
		}

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(apiClient!=null){
			apiClient.connect();
		}
	}
	
	/**
	 * Request location updates.
	 */
	private void requestLocationUpdates(){
		// Does nothing before the client connects; onConnected makes the request then.
		if(apiClient!=null && locationRequest!=null && apiClient.isConnected()){
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		}
	}
	
	/**
	 * Removes the location updates.
	 */
	private void removeLocationUpdates(){
		if(apiClient!=null && apiClient.isConnected()){
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		}
	}
	
	@Override
	public void onStop() {
		// Pairs with the connect in onStart, so each return to the screen reconnects and
		// onConnected starts updates again.
		if(apiClient!=null && apiClient.isConnected()){
			apiClient.disconnect();
		}
		super.onStop();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Updates restart only through onConnected or a settings result.
		removeLocationUpdates();
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		// Each fix overwrites the previous one, so these keys hold the latest fix received.
		AppUtils.saveStringPreference(this, "LATITUDE", String.valueOf(location.getLatitude()));
		AppUtils.saveStringPreference(this, "LONGITUDE", String.valueOf(location.getLongitude()));
	}
	
	/**
	 * Only request 1000 is handled. RESULT_OK starts updates when connected and navigates;
	 * RESULT_CANCELED, also sent from onCreate when the dialog cannot be shown, keeps any stored
	 * LATITUDE/LONGITUDE, writes the fixed fallback values only when none is stored, then
	 * navigates. Any other result code does not navigate.
	 */
	@Override
	   protected void onActivityResult(
	      int requestCode, int resultCode, Intent data) {
		 switch (requestCode) {
		 case 1000: // location settings resolution
			 switch (resultCode) {
				case Activity.RESULT_OK:
					 if(apiClient!=null && apiClient.isConnected())
							requestLocationUpdates();
					navigateAfterSplash();
					break;
				
				case Activity.RESULT_CANCELED:
					AppUtils.saveStringPreference(mActivity, "LATITUDE", AppUtils.getStringPreference(mActivity, "LATITUDE", "12.9738"));
					AppUtils.saveStringPreference(mActivity, "LONGITUDE", AppUtils.getStringPreference(mActivity, "LONGITUDE", "77.6119"));
					navigateAfterSplash();
					break;
				}
		 }
	 }
}
