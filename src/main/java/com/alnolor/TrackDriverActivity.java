/*
 * Fetches the driver and car details for the booking in the BOOKING_ID extra, reveals the screen
 * once a response arrives, and then keeps refreshing those details while the screen is in the
 * foreground. onResume starts a Timer whose DriverPollTask switches to the UI thread to call
 * refreshDriverLocation, and onPause cancels it. Both requests feed handleResponse, which fills in
 * the driver texts and moves a car marker on the map, or shows the server message and closes the
 * screen on a non-success status. The call button dials the number from the latest response.
 */
package com.alnolor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.ZalrevikApplication;
import com.zalrevik.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selsanex.TrackDriverResponse;
import com.network.ZalrevikServiceClient;
import com.network.WebserviceBuilder;
import com.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity for Tracking the driver.
 * This activity responsible tracking driver by showing car current location
 * on map.
 */
public class TrackDriverActivity extends Activity implements View.OnClickListener {
    private ProgressBar progressBar;
    private ProgressBar refreshProgressBar;
    private RelativeLayout mainLayout;
    private ImageButton backButton;
    private GoogleMap googleMap;
    private TextView driverNameText;
    private TextView carModelText;
    private TextView carNumberText;
    private Button callDriverButton;
    /**
     * Built in loadDriverDetails and reused by every refresh to compute the request hash. It is
     * set synchronously during onCreate, before onResume can start the timer.
     */
    private ArrayList<String> requestParams;
    /**
     * Non-null only between onResume and onPause; loadDriverDetails uses this to tell whether the
     * screen is still in the foreground.
     */
    Timer pollTimer;
    private String driverPhone = "";
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.landing_track_driver_layout);

        initViews();
    }

    /**
     * Initializes views and widgets.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.imgbtn_back);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        googleMap = mapFragment.getMap();
        driverNameText = (TextView) findViewById(R.id.tv_driver_name);
        carModelText = (TextView) findViewById(R.id.tv_car_model);
        carNumberText = (TextView) findViewById(R.id.tv_car_number);
        callDriverButton = (Button) findViewById(R.id.btn_call_driver);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        refreshProgressBar = (ProgressBar) findViewById(R.id.progress_bar1);
        mainLayout = (RelativeLayout) findViewById(R.id.rel_main_layout);

        // Kept hidden until the first response arrives, so empty driver fields are never shown.
        mainLayout.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(this);
        callDriverButton.setOnClickListener(this);
        loadDriverDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //poll every 4 seconds after an initial 10 second delay
        startPolling(4);

        ZalrevikApplication.getInstance().trackScreen("Track Driver Screen");
    }

    public void startPolling(int periodSec) {
        // Cancelling any running timer first keeps at most one poll schedule alive.
        if (pollTimer != null) pollTimer.cancel();

        pollTimer = new Timer();
        // The first run comes after 10 000 ms, then one every periodSec seconds, so a value of 4
        // gives a refresh every 4 000 ms.
        pollTimer.scheduleAtFixedRate(new DriverPollTask(), 1000 * 10, periodSec * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the timer here means no refresh requests run while the screen is paused.
        // Setting it to null tells a pending first load not to restart polling.
        if (pollTimer != null) pollTimer.cancel();
        pollTimer = null;
    }

    /* load Driver details and, unless the screen has paused meanwhile, restart polling for updating location */
    private void loadDriverDetails() {

        progressBar.setVisibility(View.VISIBLE);
        requestParams = new ArrayList<>();
        // The hash input is, in order, this fixed method string, the booking id and the platform
        // name.
        requestParams.add("updateCarStatus505");
        requestParams.add(getIntent().getStringExtra("BOOKING_ID"));
        requestParams.add("android");
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.GetApis.class).getTrackDriverDetailsResponse(AppUtils.getPreference(mActivity, "USER_ID", ""), getIntent().getStringExtra("BOOKING_ID"), "android", AppUtils.getDeviceId(mActivity), AppUtils.buildRequestHash(requestParams), AppUtils.getTimestamp(), new Callback<TrackDriverResponse>() {
            @Override
            public void success(TrackDriverResponse trackDriverResponse, Response response) {
                progressBar.setVisibility(View.GONE);
                if (trackDriverResponse != null) {
                    // Restarting resets the schedule, so the next refresh comes 10 seconds after
                    // this response. If the screen has paused in the meantime, the timer is null
                    // and polling stays off.
                    if (pollTimer != null) startPolling(4);
                    mainLayout.setVisibility(View.VISIBLE);
                    handleResponse(trackDriverResponse);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(View.GONE);
                AppUtils.showMessage(mActivity, error.getMessage());
            }
        });
    }


    /* refreshing Drive details for updating location*/
    private void refreshDriverLocation() {

        refreshProgressBar.setVisibility(View.VISIBLE);
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.GetApis.class).getTrackDriverDetailsResponse(AppUtils.getPreference(mActivity, "USER_ID", ""), getIntent().getStringExtra("BOOKING_ID"), "android", AppUtils.getDeviceId(mActivity), AppUtils.buildRequestHash(requestParams), AppUtils.getTimestamp(), new Callback<TrackDriverResponse>() {
            @Override
            public void success(TrackDriverResponse trackDriverResponse, Response response) {
                refreshProgressBar.setVisibility(View.GONE);
                if (trackDriverResponse != null) {
                    mainLayout.setVisibility(View.VISIBLE);
                    handleResponse(trackDriverResponse);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed refresh only hides its spinner and shows no message, so a short outage
                // does not produce a message every 4 seconds; the next tick simply tries again.
                refreshProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Handle response track driver details.
     */
    private void handleResponse(TrackDriverResponse response) {
        // The status check ignores case. Any other status ends the screen, including one returned
        // by a poll.
        if (response.status.equalsIgnoreCase("success")) {
            showDriverDetails(response);
        } else {
            AppUtils.showMessage(mActivity, response.message);
            finish();
        }
    }

    /**
     * Shows the driver details and car running location on map.
     */
    private void showDriverDetails(TrackDriverResponse response) {
        // Only the first entry of the list is shown; an empty or missing list leaves the previous
        // details and marker in place.
        if (response.list != null && response.list.size() > 0) {
            driverNameText.setText(response.list.get(0).DriverName);
            driverPhone = response.list.get(0).DriverNumber;
            carModelText.setText(response.list.get(0).VehicleModel);
            carNumberText.setText(response.list.get(0).VehicleNo);

            // The map is updated only when both coordinates are non-empty, so a response without a
            // position keeps the last marker.
            if (response.list.get(0).Lat != null && !response.list.get(0).Lat.equalsIgnoreCase("") && response.list.get(0).Lng != null && !response.list.get(0).Lng.equalsIgnoreCase("")) {
                // Clearing the map first leaves a single car marker after each refresh.
                googleMap.clear();
                LatLng latlng = new LatLng(Double.valueOf(response.list.get(0).Lat), Double.valueOf(response.list.get(0).Lng));

                googleMap.setMyLocationEnabled(true);
                MarkerOptions options = new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon));

                googleMap.addMarker(options);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 20.0f));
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
        switch (v.getId()) {
            case R.id.imgbtn_back:
                finish();
                break;

            case R.id.btn_call_driver:
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // driverPhone holds the number from the latest successful response.
                callIntent.setData(Uri.parse("tel:" + driverPhone));
                startActivity(callIntent);
                break;
        }
    }

    /* timer task that refreshes the driver location on the UI thread */
    class DriverPollTask extends TimerTask {

        @Override
        public void run() {

            // A TimerTask runs on the Timer's own background thread, but refreshDriverLocation
            // touches views, so the call is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDriverLocation();
                }
            });
        }
    }
}
