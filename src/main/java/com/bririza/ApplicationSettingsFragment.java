/*
 * Lists the upcoming bookings held in the static MyBookingsActivity.upcomingBookings list, or a
 * "no upcoming bookings" message when there are none. onCreateView inflates the layout and hands
 * the root view to bindViews, which makes this choice once and fills the list through a
 * BookingHistoryAdapter.
 */
package com.bririza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.BookingHistoryAdapter;
import com.zalrevik.R;

public class ApplicationSettingsFragment extends Fragment implements
		View.OnClickListener {

	private ListView bookingsList;
	private TextView noBookingsText;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.leftmenu_upcoming_ride_layout,
				container, false);

		bindViews(v);

		return v;
	}

	private void bindViews(View v) {
		bookingsList = (ListView) v.findViewById(R.id.list_my_bookings);
		noBookingsText = (TextView) v.findViewById(R.id.tv_no_bookings);

		// The static list is read only when the view is created. Bookings added later appear only
		// after the view is recreated. A null list and an empty list both take the message branch.
		if (MyBookingsActivity.upcomingBookings != null
				&& MyBookingsActivity.upcomingBookings.size() > 0) {
			noBookingsText.setVisibility(View.GONE);
			BookingHistoryAdapter adapter = new BookingHistoryAdapter(
					getActivity(), MyBookingsActivity.upcomingBookings);
			bookingsList.setAdapter(adapter);
		} else {
			noBookingsText.setVisibility(View.VISIBLE);
			noBookingsText.setText(getString(R.string.no_upcoming_bookings));
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

}
