/*
 * Shows a ride-rating screen where the user sets stars, marks five aspects of the ride and can
 * pick a cancellation reason, then sends it all to the feedback service. initViews builds five
 * rows (arrival time, professionalism, driving, cleanliness, trip route), each starting at status
 * "none", and hands that same list to RateRideAdapter. When Submit is tapped, onClick first calls
 * syncLikedStatus to turn each row's likedStatus into a "Y"/"N" flag. It then checks for a network
 * and a non-zero rating before submitFeedback posts the request. A success reply ends the activity
 * with RESULT_OK. The cancel-reason panel appears only when the launching intent sets
 * FROM_CANCELLATION.
 */
package com.alnolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.RateRideAdapter;
import com.zalrevik.R;
import com.selsanex.RateRideModelClass;
import com.selsanex.RateRideModelClass.RateRideDetailsList;
import com.selsanex.RegisterUserResponse;
import com.network.WebserviceBuilder;
import com.network.ZalrevikServiceClient;
import com.utilities.AppUtils;
import com.widgets.ExpandableHeightListView;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * {@link Activity} to rate and review your ride.
 */
public class RateYourRideActivity extends Activity implements View.OnClickListener {
	private Activity mActivity;
	private TextView cancelReasonView, selectedReasonView;
	private RelativeLayout expandableLayout;
	/**
	 * Row order is significant: syncLikedStatus maps index 0 to arrival, 1 to professionalism, 2
	 * to driving, 3 to cleanliness and 4 to route, and reads each entry's likedStatus at submit
	 * time.
	 */
	private ArrayList<RateRideDetailsList> rideDetails = new ArrayList<RateRideModelClass.RateRideDetailsList>();
	private ExpandableHeightListView rideDetailsList;
	/**
	 * Each liked flag holds "Y" or "N" and starts as "N"; syncLikedStatus recomputes all five
	 * before every submit attempt.
	 */
	private String arrivalLiked = "N", professionalismLiked = "N", drivingLiked = "N", cleanlinessLiked = "N",
			routeLiked = "N", userId, bookingId, serviceId;
	private ArrayList<RateRideDetailsList> cachedDetails = new ArrayList<RateRideModelClass.RateRideDetailsList>();
	private ProgressBar progressBar;
	private EditText feedbackEdit;
	private ImageButton backButton;
	private Button submitButton;
	/**
	 * Zero means no stars chosen yet; onClick refuses to submit until this is above zero.
	 */
	private float rating = 0;
	private RatingBar ratingBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing_rate_trip_layout);
		mActivity = this;
		initViews();
	}

	/**
	 * Method to initialize the views.
	 */
	private void initViews() {
		ratingBar = (RatingBar) findViewById(R.id.ratingStar);
		submitButton = (Button) findViewById(R.id.btn_submit);
		backButton = (ImageButton) findViewById(R.id.imgbtn_back);
		feedbackEdit = (EditText) findViewById(R.id.edt_feedback);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		cancelReasonView = (TextView) findViewById(R.id.tv_reason_cancel);
		expandableLayout = (RelativeLayout) findViewById(R.id.rel_expandable);
		selectedReasonView = (TextView) findViewById(R.id.tv_reason_cancel_2);
		// Starts empty, so an empty reason is sent unless one is picked from the dialog.
		selectedReasonView.setText("");
		// Falls back to "-1" when no user id has been stored.
		userId = AppUtils.getPreference(mActivity, "USER_ID", "-1");
		bookingId = getIntent().getStringExtra("BOOKING_ID");
		serviceId = getIntent().getStringExtra("SERVICE_TD");

		rideDetailsList = (ExpandableHeightListView) findViewById(R.id.list_rate_ride);

		rideDetailsList.setExpanded(true);

		// Rows are added in the fixed order that syncLikedStatus relies on for its index-to-flag
		// mapping.
		rideDetails.add(new RateRideModelClass().new RateRideDetailsList(getString(R.string.arrival_time), "none",
				R.mipmap.arrivaltime));
		rideDetails.add(new RateRideModelClass().new RateRideDetailsList(getString(R.string.professionalism), "none",
				R.mipmap.professon));
		rideDetails.add(new RateRideModelClass().new RateRideDetailsList(getString(R.string.driving), "none",
				R.mipmap.driving));
		rideDetails.add(new RateRideModelClass().new RateRideDetailsList(getString(R.string.cleanliness), "none",
				R.mipmap.cleness));
		rideDetails.add(new RateRideModelClass().new RateRideDetailsList(getString(R.string.trip_route), "none",
				R.mipmap.triprout));

		rideDetailsList.setAdapter(new RateRideAdapter(mActivity, rideDetails));
		submitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		cancelReasonView.setOnClickListener(this);
		expandableLayout.setOnClickListener(this);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The qualified this is needed because the listener parameter named rating shadows
				// the field.
				RateYourRideActivity.this.rating = rating;
			}
		});

		// Without the extra the panel is GONE and cannot be tapped, so the reason sent stays
		// empty.
		if (getIntent().getBooleanExtra("FROM_CANCELLATION", false)) {
			expandableLayout.setVisibility(View.VISIBLE);
		} else {
			expandableLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Method to submit the rating.
	 */
	private void submitFeedback() {
		// The spinner stays visible until either the success or the failure callback hides it.
		progressBar.setVisibility(View.VISIBLE);
		// These values feed AppUtils.generateHash in this exact order: a fixed tag, then the
		// booking, service and user ids.
		ArrayList<String> params = new ArrayList<String>();
		params.add("rideFeedback525");
		params.add(bookingId);
		params.add(serviceId);
		params.add(userId);

		// The arguments are the ids, the five Y/N flags, the trimmed feedback text, the rating as
		// text (3.5 stars gives "3.5"), the trimmed reason, the hash and the device info.
		ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class).sendRideFeedbackResponse(userId,
				bookingId, serviceId, arrivalLiked, professionalismLiked, drivingLiked, cleanlinessLiked, routeLiked,
				feedbackEdit.getText().toString().trim(), Float.toString(rating), selectedReasonView.getText()
						.toString().trim(), AppUtils.generateHash(params), AppUtils.getDeviceInfo(), new Callback() {

					@Override
					public void success(Object o, Response response) {
						onFeedbackResponse((RegisterUserResponse) o, response);
					}

					public void onFeedbackResponse(RegisterUserResponse responseObj, Response response) {
						progressBar.setVisibility(View.GONE);
						// Only a status of "success" in any letter case closes the screen; any
						// other reply just hides the spinner and leaves the form open for another
						// try.
						if (responseObj != null && responseObj.status.equalsIgnoreCase("success")) {
							AppUtils.showMessage(mActivity, getString(R.string.feedback_success_message));
							Intent feedback = new Intent();
							// An empty result intent with RESULT_OK tells the caller the feedback
							// was accepted.
							setResult(RESULT_OK, feedback);
							finish();
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						// Failure only hides the spinner; no message is shown.
						progressBar.setVisibility(View.GONE);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_back:
			finish();
			break;

		case R.id.tv_reason_cancel:
			showCancelReasonDialog();
			break;

		case R.id.rel_expandable:
			showCancelReasonDialog();
			break;

		case R.id.btn_submit:
			// The sync runs before the checks, so the flags always reflect the rows as they are at
			// tap time.
			syncLikedStatus();
			// Network is checked before rating: offline gives the no-connection message even with
			// zero stars; online with zero stars gives the select-rating message.
			if (AppUtils.isNetworkAvailable(mActivity)) {
				if (rating > 0) {
					submitFeedback();
				} else {
					AppUtils.showMessage(mActivity, getString(R.string.select_rating));
				}
			} else {
				AppUtils.showMessage(mActivity, getString(R.string.no_internet_connection));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Method to sync the liked status variables.
	 */
	private void syncLikedStatus() {
		// Entries beyond index 4 are ignored; "liked" is matched case-insensitively, and any other
		// status, including the initial "none", yields "N".
		for (int i = 0; i < rideDetails.size(); i++) {
			switch (i) {
			case 0:
				if (rideDetails.get(i).likedStatus.equalsIgnoreCase("liked")) {
					arrivalLiked = "Y";
				} else {
					arrivalLiked = "N";
				}
				break;

			case 1:
				if (rideDetails.get(i).likedStatus.equalsIgnoreCase("liked")) {
					professionalismLiked = "Y";
				} else {
					professionalismLiked = "N";
				}
				break;

			case 2:
				if (rideDetails.get(i).likedStatus.equalsIgnoreCase("liked")) {
					drivingLiked = "Y";
				} else {
					drivingLiked = "N";
				}
				break;

			case 3:
				if (rideDetails.get(i).likedStatus.equalsIgnoreCase("liked")) {
					cleanlinessLiked = "Y";
				} else {
					cleanlinessLiked = "N";
				}
				break;

			case 4:
				if (rideDetails.get(i).likedStatus.equalsIgnoreCase("liked")) {
					routeLiked = "Y";
				} else {
					routeLiked = "N";
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Method to set the ride details.
	 * 
	 * @param rideDetails
	 *            {@link ArrayList} of {@link RateRideDetailsList}
	 */
	public void setRideDetails(ArrayList<RateRideDetailsList> rideDetails) {
		// Replaces the list that syncLikedStatus reads; the adapter keeps the list it was given in
		// initViews.
		this.rideDetails = rideDetails;
	}

	/**
	 * Method to display the cancel reason dialog.
	 */
	private void showCancelReasonDialog() {
		// The selected option's text, not its index, is what ends up in the submitted reason.
		final String[] options = { getString(R.string.driver_is_late), getString(R.string.driver_denide_duty),
				getString(R.string.changed_mind), getString(R.string.booked_another_cab),
				getString(R.string.booked_by_mistake) };
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		View titleView = getLayoutInflater().inflate(R.layout.custom_alert_title, null);
		ab.setCustomTitle(titleView);
		// Passing -1 shows the list with nothing preselected.
		ab.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog closes on the first tap, so a single tap both picks and confirms a
				// reason.
				dialog.dismiss();
				selectedReasonView.setVisibility(View.VISIBLE);
				selectedReasonView.setText(options[which]);
			}
		});
		ab.show();
	}
}
