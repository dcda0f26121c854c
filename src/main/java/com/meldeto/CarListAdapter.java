/*
 * Renders each car option from a search result as a list row showing fare, per-km fare, surcharge,
 * ride-time charge, arrival time and a logo, and routes a tap on the row to the hosting activity.
 * Rows are recycled through a view holder kept in the view's tag, so every field is rewritten on
 * each getView call, blanks included. The host must be a RideNowActivity, since the click handler
 * casts the activity to it to redirect, schedule or book.
 */
package com.meldeto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.R;
import com.alnolor.RideNowActivity;
import com.selsanex.SearchCarsResponse.SearchCarsList;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CarListAdapter extends ArrayAdapter<SearchCarsList> {

    private ArrayList<SearchCarsList> cars;
    private final Activity activity;
    private boolean compactMode;

    /**
     * The list is passed to ArrayAdapter and also kept as cars, which getCount and getView read
     * directly; compactMode decides whether the rel_1 section of each row is shown.
     */
    public CarListAdapter(Activity context, int textViewResourceId, ArrayList<SearchCarsList> objects, boolean compactMode) {
        super(context, textViewResourceId, objects);
        activity = context;
        this.cars = objects;
        this.compactMode = compactMode;
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        CarViewHolder holder;

        // A new row is inflated and its views looked up only when no recycled view is offered;
        // otherwise the holder saved in the tag is reused, skipping findViewById.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.row_booking_list_no_destination_layout, null);

            holder = new CarViewHolder();

            holder.carNameText = (TextView) view.findViewById(R.id.tv_car_name);
            holder.minutesValueText = (TextView) view.findViewById(R.id.tv_price2);
            holder.basefareText = (TextView) view.findViewById(R.id.tv_price);
            holder.firstKmLabel = (TextView) view.findViewById(R.id.tv_time2);
            holder.extraKmFareText = (TextView) view.findViewById(R.id.tv_pric3);
            holder.afterKmLabel = (TextView) view.findViewById(R.id.tv_time3);
            holder.surchargeText = (TextView) view.findViewById(R.id.tv_surcharge);

            holder.waitingChargeText = (TextView) view.findViewById(R.id.tv_wt_charge);
            holder.carImage = (ImageView) view.findViewById(R.id.img_car);
            holder.mainLayout = (RelativeLayout) view.findViewById(R.id.rel_main_layout);
            holder.rel1Layout = (RelativeLayout) view.findViewById(R.id.rel_1);
            holder.timeText = (TextView) view.findViewById(R.id.tv_time);
            holder.surchargeImage = (ImageView) view.findViewById(R.id.img_surcharge);


            view.setTag(holder);
        } else {
            holder = (CarViewHolder) view.getTag();
        }

        final SearchCarsList car = cars.get(position);

        // Each field is reset in its empty branch too, because a recycled row still carries the
        // previous car's text.
        if (car.carType != null && car.carType.length() > 0) {
            holder.carNameText.setText(car.carType);
            holder.carNameText.setVisibility(View.VISIBLE);
        } else {
            holder.carNameText.setText("");
            holder.carNameText.setVisibility(View.GONE);
        }
        if (car.basefare != null && car.basefare.length() > 0) {
            holder.basefareText.setText(activity.getString(R.string.rs) + " " + car.basefare);
        } else {
            holder.basefareText.setText("");
        }
        if (car.extra_km_fare != null && car.extra_km_fare.length() > 0) {
            holder.extraKmFareText.setText(activity.getString(R.string.rs) + " " + car.extra_km_fare + "/Km");
        } else {
            holder.extraKmFareText.setText("");
        }
        // min_dist feeds both labels, e.g. 5 gives "First 5 km" and "After 5 km".
        if (car.min_dist != null && car.min_dist.length() > 0) {
            holder.firstKmLabel.setText("First " + car.min_dist + " km");
        } else {
            holder.firstKmLabel.setText("");
        }
        if (car.min_dist != null && car.min_dist.length() > 0) {
            holder.afterKmLabel.setText("After " + car.min_dist + " km");
        } else {
            holder.afterKmLabel.setText("");
        }
        // The surcharge shows only above 1.0: a multiplier of 1.5 prints "1.5x" in orange with the
        // active icon, while 1.0 or 0 prints "--" with the disabled icon.
        if (car.surge_multiplier != 0.0 && car.surge_multiplier > 1.0) {
            holder.surchargeText.setText(car.surge_multiplier + "x");
            holder.surchargeText.setTextColor(activity.getResources().getColor(R.color.orange_price));
            holder.surchargeImage.setImageResource(R.mipmap.surcharge);
        } else {
            holder.surchargeText.setText("--");
            holder.surchargeText.setTextColor(activity.getResources().getColor(R.color.breakup_details));
            holder.surchargeImage.setImageResource(R.mipmap.surcharge_disable);
        }
        if (car.ride_time_charge != null && car.ride_time_charge.length() > 0) {
            holder.waitingChargeText.setText(activity.getString(R.string.rs) + car.ride_time_charge);
        } else {
            holder.waitingChargeText.setText("--");
        }

        // strTime is split at its first space into number and unit, e.g. "12 mins" gives "12" and
        // "mins"; "-" shows a dash with "mins", and "-1 mins" is shown as 1 minute.
        if (car.strDistance != null && car.strTime != null) {
            if (car.strTime.equalsIgnoreCase("-")) {
                holder.minutesValueText.setText("-");
                holder.timeText.setText("mins");
            } else {
                if (car.strTime != null && car.strTime.equalsIgnoreCase("-1 mins")) {
                    holder.minutesValueText.setText("1");
                    holder.timeText.setText("mins");
                } else {
                    // Precondition: strTime holds a space here, since substring with an indexOf
                    // result of -1 throws.
                    holder.minutesValueText.setText(car.strTime.substring(0, car.strTime.indexOf(" ")));
                    holder.timeText.setText(car.strTime.substring(car.strTime.indexOf(" ") + 1, car.strTime.length()));
                }
            }
        } else {
            // While distance or time is still null, the minutes are blanked and the unit shows
            // "Loading..".
            holder.minutesValueText.setText("");
            holder.timeText.setText("Loading..");
        }


        if (compactMode) {
            holder.rel1Layout.setVisibility(View.GONE);
        } else {
            holder.rel1Layout.setVisibility(View.VISIBLE);
        }

        if (car.logo_enable != null && car.logo_enable.length() > 0) {
            // Picasso loads the logo URL asynchronously into the image, showing the hachback
            // drawable until it arrives; with no URL the drawable is set directly.
            Picasso.with(activity).load(car.logo_enable).placeholder(R.mipmap.hachback).into(holder.carImage);
        } else {
            holder.carImage.setImageResource(R.mipmap.hachback);
        }

        // The listener is replaced on every bind so a recycled row acts on the car now at this
        // position.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redirect takes priority; otherwise serviceId 1 schedules the cab with true and
                // any other id books it with false.
                if (car.isRedirectRequired) {
                    ((RideNowActivity) activity).launchCabApp(cars.get(position));
                } else {
                    if (car.serviceId == 1) {
                        ((RideNowActivity) activity).scheduleCab(cars.get(position), true);
                    } else {
                        ((RideNowActivity) activity).bookCab(cars.get(position), false);
                    }
                }
            }
        });
        return view;
    }


    /**
     * Caches the row's child views so rebinding avoids repeated lookups.
     */
    static class CarViewHolder {
        TextView carNameText;
        TextView minutesValueText;
        TextView basefareText;
        TextView firstKmLabel;
        TextView extraKmFareText;
        TextView afterKmLabel;
        TextView surchargeText;
        TextView waitingChargeText;
        ImageView carImage;
        RelativeLayout mainLayout;
        RelativeLayout rel1Layout;
        TextView timeText;
        ImageView surchargeImage;
    }

}
