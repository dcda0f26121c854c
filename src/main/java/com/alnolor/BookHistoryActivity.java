/*
 * Loads one booking by id from the server, fills the screen from the first row of the reply and,
 * while the booking is neither cancelled nor completed, asks a second service for the allotted
 * driver and lays any non-empty driver values over the first ones. The booking field is shared
 * state: it is null until the first successful load, and every load shows or hides the cancel,
 * track and rate buttons from it. Cancelling and rating both end by reloading the details, and
 * from then on bookingChanged makes every exit return RESULT_OK. The main layout stays hidden
 * until a load succeeds, so a failed or offline first load leaves it hidden.
 */
package com.alnolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.network.WebserviceBuilder;
import com.network.ZalrevikServiceClient;
import com.selsanex.AppSignUpParametersResponse;
import com.selsanex.BookingDetailsResponse;
import com.selsanex.TrackDriverForBookingResponse;
import com.squareup.picasso.Picasso;
import com.utilities.AppUtils;
import com.zalrevik.R;
import com.zalrevik.ZalrevikApplication;

import java.text.ParseException;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Details of one booking (BOOKING_ID). Started after a booking (IS_FROM_BOOKING_FLOW,
 * BOOKING_STATUS), from a push (IS_FROM_NOTIFICATION) and from My rides (request code 2).
 * <p>
 * Shows the booking from getMyBookingDetails and, while it is active, the allotted driver from
 * updateCarStatus. Offers: cancel (is_cancel "Y": a reason, cancelBooking, then the rating screen
 * with FROM_CANCELLATION), track the driver (isTrackEnable "Y") and rate the ride (completed and
 * isFeedbackDone not "Y"). Returns RESULT_OK when the booking changed here. Back after a booking
 * or a push opens the home screen with IS_FROM_BOOKING_FLOW.
 */
public class BookHistoryActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes for the rating screen. onActivityResult treats both the same way, so they only
     * tell the two launch paths apart.
     */
    private static final int REQUEST_RATE_AFTER_CANCEL = 1;
    private static final int REQUEST_RATE_RIDE = 2;

    private Activity mActivity;
    private String bookingId;
    private boolean isFromBookingFlow, isFromNotification;
    /**
     * Set once the booking was cancelled or rated here; the result is RESULT_OK from then on.
     */
    private boolean bookingChanged = false;
    /**
     * First row of the last successful details reply. It stays null until then, which isActive and
     * openRateRide check for.
     */
    private BookingDetailsResponse.BookingDetailsList booking;

    private ProgressBar progressBar;
    private RelativeLayout mainLayout;
    private LinearLayout destLayout, driverLayout, fareLayout;
    private ImageView providerLogo;
    private TextView providerText, bookingNoText, statusText, pickupTimeText, pickupText, dropText,
            driverNameText, driverPhoneText, vehicleText, fareText;
    private Button trackButton, rateButton, cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_history_layout);
        mActivity = this;
        // Read once, then sent with every request and passed to every screen started from here.
        bookingId = getIntent().getStringExtra("BOOKING_ID");
        isFromBookingFlow = getIntent().getBooleanExtra("IS_FROM_BOOKING_FLOW", false);
        isFromNotification = getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false);
        initViews();
        // Fetched on every create. The same call runs again after a cancel or a rating, so the
        // buttons follow the new status.
        loadBookingDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZalrevikApplication.getInstance().trackScreen("Booking Details Screen");
    }

    private void initViews() {
        ImageButton backButton = (ImageButton) findViewById(R.id.imgbtn_back);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mainLayout = (RelativeLayout) findViewById(R.id.rel_main_layout);
        providerLogo = (ImageView) findViewById(R.id.img_provider_logo);
        providerText = (TextView) findViewById(R.id.tv_provider);
        bookingNoText = (TextView) findViewById(R.id.tv_booking_no);
        statusText = (TextView) findViewById(R.id.tv_booking_status);
        pickupTimeText = (TextView) findViewById(R.id.tv_pickup_time);
        pickupText = (TextView) findViewById(R.id.tv_source);
        dropText = (TextView) findViewById(R.id.tv_dest);
        driverNameText = (TextView) findViewById(R.id.tv_driver_name);
        driverPhoneText = (TextView) findViewById(R.id.tv_driver_phone);
        vehicleText = (TextView) findViewById(R.id.tv_car_number);
        fareText = (TextView) findViewById(R.id.tv_fare_details);
        destLayout = (LinearLayout) findViewById(R.id.ll_dest);
        driverLayout = (LinearLayout) findViewById(R.id.ll_driver);
        fareLayout = (LinearLayout) findViewById(R.id.ll_fare);
        trackButton = (Button) findViewById(R.id.btn_track_driver);
        rateButton = (Button) findViewById(R.id.btn_rate_ride);
        cancelButton = (Button) findViewById(R.id.btn_cancel_booking);

        backButton.setOnClickListener(this);
        trackButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The status the caller passed stands until the details replace it.
        showStatus(getIntent().getStringExtra("BOOKING_STATUS"));
        // Kept hidden until showBooking makes it visible after a successful reply.
        mainLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // if/else rather than switch: R ids are not compile-time constants in this build.
        int id = v.getId();
        if (id == R.id.imgbtn_back) {
            onBackPressed();
        } else if (id == R.id.btn_track_driver) {
            // The tracking screen gets only the booking id.
            Intent track = new Intent(mActivity, TrackDriverActivity.class);
            track.putExtra("BOOKING_ID", bookingId);
            startActivity(track);
        } else if (id == R.id.btn_rate_ride) {
            // false asks for a plain rating. Its result comes back to onActivityResult under
            // REQUEST_RATE_RIDE.
            openRateRide(false, REQUEST_RATE_RIDE);
        } else if (id == R.id.btn_cancel_booking) {
            showCancelReasonDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set again here so that it is in place before finish. It was already set
        // when bookingChanged turned true.
        if (bookingChanged) {
            setResult(RESULT_OK);
        }
        // Only these two entry paths reopen the home screen. When started from My rides, finish
        // alone returns to the caller with the result.
        if (isFromBookingFlow || isFromNotification) {
            // CLEAR_TOP recreates the home screen below, so its onCreate reads the extra and
            // restores the saved ride details.
            Intent home = new Intent(mActivity, LandingScreenActivity.class);
            home.putExtra("IS_FROM_BOOKING_FLOW", true);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a rating screen closed without RESULT_OK, leaves the state
        // as it is. A rating saved under code 2 marks the booking changed and reloads it, which
        // hides the rate button once isFeedbackDone comes back as Y.
        if (resultCode == RESULT_OK && (requestCode == REQUEST_RATE_RIDE || requestCode == REQUEST_RATE_AFTER_CANCEL)) {
            bookingChanged = true;
            setResult(RESULT_OK);
            loadBookingDetails();
        }
    }

    /**
     * fromCancellation picks the rating screen's mode. SERVICE_TD falls back to an empty string
     * while booking is still null.
     */
    private void openRateRide(boolean fromCancellation, int requestCode) {
        Intent rate = new Intent(mActivity, RateYourRideActivity.class);
        rate.putExtra("BOOKING_ID", bookingId);
        rate.putExtra("SERVICE_TD", booking != null ? booking.serviceId : "");
        rate.putExtra("FROM_CANCELLATION", fromCancellation);
        startActivityForResult(rate, requestCode);
    }

    private void loadBookingDetails() {
        // When offline, nothing is requested and the screen keeps what it shows. On the first call
        // from onCreate, this leaves the main layout hidden.
        if (!AppUtils.isNetworkAvailable(mActivity)) {
            AppUtils.showMessage(mActivity, getString(R.string.no_internet_connection));
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The list feeds AppUtils.buildRequestHash, whose output is sent beside the booking id and
        // timestamp. The tag and the order of entries are part of what is hashed.
        ArrayList<String> params = new ArrayList<>();
        params.add("getMyBookingDetails508");
        params.add(bookingId);
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.GetApis.class)
                .getBookingDetsilsResponse(bookingId, AppUtils.buildRequestHash(params), AppUtils.getTimestamp(),
                        new Callback<BookingDetailsResponse>() {
                            @Override
                            public void success(BookingDetailsResponse bookingDetailsResponse, Response response) {
                                progressBar.setVisibility(View.GONE);
                                handleBookingDetails(bookingDetailsResponse);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A failed request only hides the progress bar. No message is
                                // shown and the previous content stays.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
    }

    private void handleBookingDetails(BookingDetailsResponse response) {
        // A null body is ignored silently, while a non-success status or an empty list shows the
        // server's message.
        if (response == null) {
            return;
        }
        if (!"success".equalsIgnoreCase(response.status) || response.list == null || response.list.size() == 0) {
            AppUtils.showMessage(mActivity, response.message);
            return;
        }
        // Only the first row is used; any further rows are ignored.
        booking = response.list.get(0);
        showBooking();
        // The driver lookup runs only for an active booking. For a cancelled or completed ride,
        // the driver fields from the details stay.
        if (isActive()) {
            loadDriverDetails();
        }
    }

    private void showBooking() {
        mainLayout.setVisibility(View.VISIBLE);
        // join skips blank parts, so a null category still gives single spaces between the
        // remaining words.
        providerText.setText(join(" ", booking.serviceName, booking.categoryName, booking.carType));
        bookingNoText.setText(getString(R.string.ride_booking_no) + " " + emptyIfNull(booking.bookingNo));
        showStatus(booking.trip_status);
        // When formatDateTime throws ParseException, the raw text is shown as it arrived.
        try {
            pickupTimeText.setText(AppUtils.formatDateTime(booking.pickupDateTime));
        } catch (ParseException e) {
            pickupTimeText.setText(emptyIfNull(booking.pickupDateTime));
        }
        pickupText.setText(emptyIfNull(booking.pickupArea));
        dropText.setText(emptyIfNull(booking.dropArea));
        // The drop-off row is hidden when the drop area is null or blank.
        destLayout.setVisibility(hasText(booking.dropArea) ? View.VISIBLE : View.GONE);
        // The values from the details are shown first; loadDriverDetails may replace them later.
        showDriver(booking.name, booking.phone, join(" ", booking.car_model, booking.license_plate));
        fareText.setText(fareDetails());
        // The fare block shows only when fareDetails produced at least one line.
        fareLayout.setVisibility(fareText.getText().length() > 0 ? View.VISIBLE : View.GONE);

        // With a blank logo_enable, no image is loaded and the view keeps what the layout gives
        // it.
        if (hasText(booking.logo_enable)) {
            Picasso.with(mActivity).load(booking.logo_enable).into(providerLogo);
        }

        // Cancel and track need both an active booking and the server's Y flag, while rating needs
        // a completed trip without feedback. So a cancelled ride shows none of the three buttons.
        cancelButton.setVisibility(isActive() && "Y".equalsIgnoreCase(booking.is_cancel) ? View.VISIBLE : View.GONE);
        trackButton.setVisibility(isActive() && "Y".equalsIgnoreCase(booking.isTrackEnable) ? View.VISIBLE : View.GONE);
        rateButton.setVisibility("completed".equalsIgnoreCase(booking.trip_status)
                && !"Y".equalsIgnoreCase(booking.isFeedbackDone) ? View.VISIBLE : View.GONE);
    }

    /**
     * Neither cancelled nor completed.
     */
    private boolean isActive() {
        // A null booking counts as not active, so nothing is cancellable or trackable before the
        // first reply.
        return booking != null && !"cancelled".equalsIgnoreCase(booking.trip_status)
                && !"completed".equalsIgnoreCase(booking.trip_status);
    }

    /**
     * The status in capitals, coloured as in My rides.
     */
    private void showStatus(String status) {
        // A blank status clears the text but keeps the previous colour.
        if (!hasText(status)) {
            statusText.setText("");
            return;
        }
        statusText.setText(status.toUpperCase());
        // Any status other than cancelled or processing, including completed or an unknown word,
        // is shown in green.
        if (status.equalsIgnoreCase("cancelled")) {
            statusText.setTextColor(getResources().getColor(R.color.red));
        } else if (status.equalsIgnoreCase("processing")) {
            statusText.setTextColor(getResources().getColor(R.color.orange));
        } else {
            statusText.setTextColor(getResources().getColor(R.color.green));
        }
    }

    private void showDriver(String name, String phone, String vehicle) {
        driverNameText.setText(emptyIfNull(name));
        driverPhoneText.setText(emptyIfNull(phone));
        vehicleText.setText(emptyIfNull(vehicle));
        // The driver block is hidden only when all three values are blank.
        driverLayout.setVisibility(hasText(name) || hasText(phone) || hasText(vehicle) ? View.VISIBLE : View.GONE);
    }

    /**
     * Each line appears only when its value is non-blank. With only basefare "50" and distance "8
     * km" set, the result is two lines: the base fare label with the rupee prefix and 50, then the
     * distance label with 8 km.
     */
    private String fareDetails() {
        StringBuilder fare = new StringBuilder();
        appendLine(fare, getString(R.string.base_fare), rupees(booking.basefare));
        appendLine(fare, getString(R.string.ride_minimum_distance), booking.min_dist);
        appendLine(fare, getString(R.string.ride_extra_km_fare), rupees(booking.extra_km_fare));
        appendLine(fare, getString(R.string.ride_time_charges_label), rupees(booking.ride_time_charge));
        appendLine(fare, getString(R.string.ride_waiting_charges), rupees(booking.waiting_charges));
        appendLine(fare, getString(R.string.ride_surge_pricing), booking.surge);
        // With min_amt 100 and max_amt 150, this reads the rupee prefix then "100 - 150". With
        // only one of them, join leaves just that value without a dash.
        if (hasText(booking.min_amt) || hasText(booking.max_amt)) {
            appendLine(fare, getString(R.string.ride_approx_fare), getString(R.string.rs) + " " + join(" - ",
                    booking.min_amt, booking.max_amt));
        }
        appendLine(fare, getString(R.string.est_distance), booking.distance);
        // triptime is used in preference to ride_time when both are given.
        appendLine(fare, getString(R.string.est_duration), hasText(booking.triptime) ? booking.triptime : booking.ride_time);
        return fare.toString();
    }

    private void appendLine(StringBuilder text, String label, String value) {
        if (hasText(value)) {
            // A newline goes only between lines, so the text never starts or ends with one.
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(label).append(": ").append(value);
        }
    }

    private String rupees(String amount) {
        // Returns null for a blank amount, which appendLine then skips; otherwise it returns the
        // rupee prefix and the amount joined by a space.
        return hasText(amount) ? getString(R.string.rs) + " " + amount : null;
    }

    /**
     * The driver allotted to an active booking; non-empty values replace those of the details.
     */
    private void loadDriverDetails() {
        // The hashed list holds the tag, the booking id and the platform string in this order. The
        // last two are also sent as request fields.
        ArrayList<String> params = new ArrayList<>();
        params.add("updateCarStatus505");
        params.add(bookingId);
        params.add("android");
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class)
                .getTrackDriverForBookingDetailsResponse(bookingId, "android", AppUtils.getDeviceToken(mActivity),
                        AppUtils.buildRequestHash(params), AppUtils.getTimestamp(),
                        new Callback<TrackDriverForBookingResponse>() {
                            @Override
                            public void success(TrackDriverForBookingResponse trackResponse, Response response) {
                                if (trackResponse != null && "success".equalsIgnoreCase(trackResponse.status)
                                        && trackResponse.list != null && trackResponse.list.size() > 0) {
                                    TrackDriverForBookingResponse.TrackDriverDetails driver = trackResponse.list.get(0);
                                    // Each field falls back to the text on screen now, so a blank
                                    // value in the tracking reply never wipes a name, number or
                                    // plate taken from the details.
                                    showDriver(hasText(driver.DriverName) ? driver.DriverName : driverNameText.getText().toString(),
                                            hasText(driver.DriverNumber) ? driver.DriverNumber : driverPhoneText.getText().toString(),
                                            hasText(driver.VehicleNo) ? driver.VehicleNo : vehicleText.getText().toString());
                                }
                            }

                            // A failed driver lookup is silent, and the driver values from the
                            // details stay.
                            @Override
                            public void failure(RetrofitError error) {
                            }
                        });
    }

    private void showCancelReasonDialog() {
        // The reason sent to the server is the displayed text of the chosen option, resolved from
        // the app's string resources for the current locale.
        final String[] options = {getString(R.string.driver_is_late), getString(R.string.driver_denide_duty),
                getString(R.string.changed_mind), getString(R.string.booked_another_cab),
                getString(R.string.booked_by_mistake)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(getLayoutInflater().inflate(R.layout.custom_alert_title, null));
        // -1 starts with no row checked. Tapping any row dismisses the dialog and cancels at once,
        // with no further confirmation.
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (AppUtils.isNetworkAvailable(mActivity)) {
                    cancelBooking(options[which]);
                } else {
                    AppUtils.showMessage(mActivity, getString(R.string.no_internet_connection));
                }
            }
        });
        // The negative button only closes the dialog.
        builder.setNegativeButton(getString(R.string.no_btn), null);
        builder.show();
    }

    private void cancelBooking(String reason) {
        progressBar.setVisibility(View.VISIBLE);
        // The reason is part of the hashed list, so it must be the same string that is passed to
        // the request below.
        ArrayList<String> params = new ArrayList<>();
        params.add("cancelBooking506");
        params.add(bookingId);
        params.add(reason);
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.GetApis.class)
                .getCancelBookingResponse(bookingId, AppUtils.getPreference(mActivity, "USER_PHONE", ""),
                        AppUtils.getDeviceId(mActivity), "android", AppUtils.getDeviceToken(mActivity),
                        AppUtils.getPreference(mActivity, "MERU_AUTH_TOKEN", ""), reason,
                        AppUtils.buildRequestHash(params), AppUtils.getTimestamp(),
                        new Callback<AppSignUpParametersResponse>() {
                            @Override
                            public void success(AppSignUpParametersResponse cancelResponse, Response response) {
                                progressBar.setVisibility(View.GONE);
                                if (cancelResponse == null) {
                                    return;
                                }
                                AppUtils.showMessage(mActivity, cancelResponse.message);
                                // The server message is shown whatever the status, but only
                                // success marks the booking changed.
                                if ("success".equalsIgnoreCase(cancelResponse.status)) {
                                    bookingChanged = true;
                                    setResult(RESULT_OK);
                                    // The reload and the rating screen start together. The
                                    // reloaded details arrive behind the rating screen, and their
                                    // cancelled status hides the cancel and track buttons.
                                    loadBookingDetails();
                                    openRateRide(true, REQUEST_RATE_AFTER_CANCEL);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
    }

    private static boolean hasText(String value) {
        // A string of spaces only counts as empty.
        return value != null && value.trim().length() > 0;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * The non-empty values joined with the separator.
     */
    private static String join(String separator, String... values) {
        // For example, join(" ", "Mini", null, " ", "AC") gives "Mini AC".
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (hasText(value)) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(value);
            }
        }
        return text.toString();
    }
}
