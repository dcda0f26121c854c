/*
 * Lists the cars found for a ride search, one row per car with type, approximate fare, logo and an
 * arrival-time line. getView reuses a recycled row via its holder and rebinds each field, loading
 * remote logos with Picasso. The time line shows "Loading.." until both distance and time are set,
 * and is hidden for a "-" time or when hideTime was passed in. Taps go to the hosting activity,
 * which must be a RideNowActivity. A row tap launches another app, schedules or books, chosen by
 * the car's flags; a tap on the info area selects the car.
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

public class CarsAdapter extends ArrayAdapter<SearchCarsList> {
    private final Activity activity;
    private ArrayList<SearchCarsList> cars;
    /**
     * Set once at construction; when true the time line stays hidden for every row regardless of
     * each car's estimate.
     */
    private boolean hideTime;

    public CarsAdapter(Activity activity, int textViewResourceId, ArrayList<SearchCarsList> cars, boolean hideTime) {
        // The same list goes to ArrayAdapter, so getItem uses it, while getCount and getView read
        // the field held here.
        super(activity, textViewResourceId, cars);
        this.activity = activity;
        this.cars = cars;
        this.hideTime = hideTime;
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CarHolder holder;

        // Views are found once for a new row and reused from the tagged holder afterwards.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_orderride_layout, null);
            holder = new CarHolder();
            holder.bookText = (TextView) convertView.findViewById(R.id.tv_book);
            holder.carNameText = (TextView) convertView.findViewById(R.id.tv_car_name);
            holder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
            holder.carImage = (ImageView) convertView.findViewById(R.id.img_car);
            holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.rel_info);
            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.rel_main_layout);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.rel_time);
            convertView.setTag(holder);
        } else {
            holder = (CarHolder) convertView.getTag();
        }

        final SearchCarsList car = cars.get(position);

        // A missing or empty car type hides the name and clears its text, so a recycled row does
        // not keep another car's name.
        if (car.carType != null && car.carType.length() > 0) {
            holder.carNameText.setText(car.carType);
            holder.carNameText.setVisibility(View.VISIBLE);
        } else {
            holder.carNameText.setVisibility(View.GONE);
            holder.carNameText.setText("");
        }

        // Until both strings are non-null the row shows "Loading..". The check below then leaves
        // the time line visible, because "-" never equals null, unless hideTime is set.
        if (car.strDistance == null || car.strTime == null) {
            holder.timeText.setText("Loading..");
        } else {
            // "-" marks a missing estimate. The hideTime check below sets the time layout's
            // visibility again in every case, and keeps it hidden for "-".
            if (car.strTime.equalsIgnoreCase("-")) {
                holder.timeLayout.setVisibility(View.GONE);
            } else {
                holder.timeLayout.setVisibility(View.VISIBLE);
            }

            // "-1 mins" is shown as "1 mins away"; any other time is suffixed, so "4 mins" becomes
            // "4 mins away".
            if (car.strTime != null && car.strTime.equalsIgnoreCase("-1 mins")) {
                holder.timeText.setText("1 mins away");
            } else {
                holder.timeText.setText(car.strTime + " away");
            }
        }

        // The literal "-" goes first so a null strTime compares as false without a
        // NullPointerException.
        if (hideTime || "-".equalsIgnoreCase(car.strTime)) {
            holder.timeLayout.setVisibility(View.GONE);
        } else {
            holder.timeLayout.setVisibility(View.VISIBLE);
        }

        holder.priceText.setText(car.strApproxFare);

        // With a logo address Picasso shows the hachback image until the download lands. Without
        // one, the same image is set directly, so the row never keeps another car's logo.
        if (car.logo_enable != null && car.logo_enable.length() > 0) {

            Picasso.with(activity).load(car.logo_enable)
                    .placeholder(R.mipmap.hachback)
                    .into(holder.carImage);
        } else {
            holder.carImage.setImageResource(R.mipmap.hachback);

        }

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // isRedirectRequired is checked first, so a redirecting car launches the other app
                // even when its serviceId is 1. Only serviceId 1 schedules; any other id books.
                if (car.isRedirectRequired) {
                    ((RideNowActivity) activity).launchCabApp(cars.get(position));
                } else if (car.serviceId == 1) {
                    ((RideNowActivity) activity).scheduleCab(cars.get(position), true);
                } else {
                    ((RideNowActivity) activity).bookCab(cars.get(position), false);
                }
            }
        });

        // The info area is separate from the main area, so tapping it selects the car without
        // booking.
        holder.infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RideNowActivity) activity).selectCab(cars.get(position));
            }
        });

        return convertView;
    }

    static class CarHolder {
        TextView carNameText;
        TextView priceText;
        TextView bookText;
        ImageView carImage;
        RelativeLayout infoLayout;
        RelativeLayout mainLayout;
        TextView timeText;
        RelativeLayout timeLayout;
    }
}
