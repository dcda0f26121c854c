/*
 * Shows one row per past booking, each with pickup and drop areas, provider name, status label and
 * formatted pickup time. getView reuses a recycled row through its holder, then rebinds every
 * field so nothing from the row's previous booking survives. The status label is reset and then
 * set from four known values, each with its own colour. Tapping a row opens BookHistoryActivity
 * for that booking and expects a result back in the activity that hosts this adapter.
 */
package com.meldeto;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.R;
import com.alnolor.BookHistoryActivity;
import com.selsanex.MyBookingsResponse;
import com.utilities.AppUtils;

import java.text.ParseException;
import java.util.ArrayList;

public class BookingHistoryAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Held by reference; the row count and click lookups both read this list at the time they run.
     */
    private ArrayList<MyBookingsResponse.PastBookingsList> bookings;

    public BookingHistoryAdapter(Activity activity, ArrayList<MyBookingsResponse.PastBookingsList> bookings) {
        this.activity = activity;
        this.bookings = bookings;
    }

    @Override
    public int getCount() {
        return bookings.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the index rather than the booking; getItemId is always 0.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BookingHolder holder;

        // A new row is inflated and its views found once; later binds read them back from the tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_my_bookings_layout, null);
            holder = new BookingHolder();
            holder.providerText = (TextView) convertView.findViewById(R.id.tv_provider);
            holder.pickupText = (TextView) convertView.findViewById(R.id.tv_source);
            holder.dropText = (TextView) convertView.findViewById(R.id.tv_dest);
            holder.pickupTimeText = (TextView) convertView.findViewById(R.id.tv_pickup_time);
            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.rel_main_layout);
            holder.dotImage = (ImageView) convertView.findViewById(R.id.dotImage);
            holder.destLayout = (LinearLayout) convertView.findViewById(R.id.ll_dest);
            holder.statusText = (TextView) convertView.findViewById(R.id.tv_booking_status);
            convertView.setTag(holder);
        } else {
            holder = (BookingHolder) convertView.getTag();
        }

        // Read once per bind for the display fields; the click listener looks the booking up again
        // by position when tapped.
        final MyBookingsResponse.PastBookingsList booking = bookings.get(position);

        holder.pickupText.setText(booking.pickupArea);


        // An empty drop area hides both the destination block and its dot, so pickup-only bookings
        // show a single line. Both are set visible again otherwise, as a recycled row may have
        // them hidden.
        if (booking.dropArea.equalsIgnoreCase("")) {
            holder.destLayout.setVisibility(View.GONE);
            holder.dotImage.setVisibility(View.GONE);
        } else {
            holder.dotImage.setVisibility(View.VISIBLE);
            holder.destLayout.setVisibility(View.VISIBLE);
        }
        holder.dropText.setText(booking.dropArea);
        // The provider label appends " Cabs" to the service name, so "Mini" is shown as "Mini
        // Cabs".
        holder.providerText.setText(booking.serviceName + " Cabs");

        // The status is matched case-insensitively against four values, each with its own colour.
        // A null, empty or other value leaves the label empty, whatever this view last showed.
        holder.statusText.setText("");
        // A status of "Accepted" or "ACCEPTED" matches the first case because the comparison
        // ignores case.
        if (booking.trip_status != null && booking.trip_status.length() > 0) {
            if (booking.trip_status.toLowerCase().equalsIgnoreCase("accepted")) {
                holder.statusText.setText("ACCEPTED");
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.green));
            } else if (booking.trip_status.toLowerCase().equalsIgnoreCase("cancelled")) {
                holder.statusText.setText("CANCELLED");
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.red));
            } else if (booking.trip_status.toLowerCase().equalsIgnoreCase("completed")) {
                holder.statusText.setText("COMPLETED");
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.green));
            } else if (booking.trip_status.toLowerCase().equalsIgnoreCase("processing")) {
                holder.statusText.setText("PROCESSING");
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.orange));
            }
        }

        // If the pickup time fails to parse, the trace is printed and the time text is left empty,
        // whatever this view last showed.
        try {
            // AppUtils.formatDateTime can throw ParseException, which is why the call sits in this
            // try.
            holder.pickupTimeText.setText(AppUtils.formatDateTime(booking.pickupDateTime));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.pickupTimeText.setText("");
        }

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The booking id and its raw status go as extras under BOOKING_ID and
                // BOOKING_STATUS; request code 2 lets the host activity tell this result apart in
                // onActivityResult.
                Intent intent = new Intent(activity, BookHistoryActivity.class);
                intent.putExtra("BOOKING_ID", bookings.get(position).bookingId);
                intent.putExtra("BOOKING_STATUS", bookings.get(position).trip_status);
                activity.startActivityForResult(intent, 2);
            }
        });

        return convertView;
    }

    static class BookingHolder {
        TextView providerText;
        TextView pickupText;
        TextView dropText;
        TextView pickupTimeText;
        TextView statusText;
        LinearLayout destLayout;
        RelativeLayout mainLayout;
        private ImageView dotImage;
    }
}
