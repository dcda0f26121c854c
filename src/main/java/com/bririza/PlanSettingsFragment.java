/*
 * Lists the past bookings held in MyBookingsActivity.pastBookings, or a "no past booking" message
 * when there are none. The static list is read once when the view is built, so the page shows the
 * list as it was at that moment. The click handler handles no ids.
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

/**
 * PlanSettingsFragment
 * Fragment Class to show the past bookings
 */

public class PlanSettingsFragment extends Fragment implements View.OnClickListener {

    private ListView bookingsList;
    private TextView noBookingsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leftmenu_upcoming_ride_layout, container, false);
        initViews(view);
        return view;
    }

    /**
     * Initializes the view.
     *
     * @param view the view
     */
    private void initViews(View view) {
        bookingsList = (ListView)view.findViewById(R.id.list_my_bookings);
        noBookingsText = (TextView)view.findViewById(R.id.tv_no_bookings);
        // Null and empty are treated alike. For example, a size of 0 shows the message instead of
        // an adapter.
        if(MyBookingsActivity.pastBookings != null && MyBookingsActivity.pastBookings.size()>0){
            noBookingsText.setVisibility(View.GONE);
            // The adapter is built from the static list field as it stands at this moment.
            bookingsList.setAdapter(new BookingHistoryAdapter(getActivity(),MyBookingsActivity.pastBookings));
        }else{
            noBookingsText.setVisibility(View.VISIBLE);
            noBookingsText.setText(getString(R.string.no_past_booking));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }
}
