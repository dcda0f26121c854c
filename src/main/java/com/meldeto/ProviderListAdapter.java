/*
 * Shows each service provider as a row with its name, logo and connected status, and turns a tap
 * on the row into a connect or disconnect request on the hosting ConnectWithCarActivity after
 * checking for a network. While binding the second row for the first time, it also puts a one-time
 * showcase guide over that row's status icon. Rows reuse a view holder stored in the view's tag.
 */
package com.meldeto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.R;
import com.bririza.ConnectWithCarActivity;
import com.selsanex.ConnectedStatusResponse.ServiceProviderList;
import com.squareup.picasso.Picasso;
import com.utilities.AppUtils;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class ProviderListAdapter extends BaseAdapter {


    private final Activity activity;
    private ArrayList<ServiceProviderList> list;
    /**
     * guideShown lives per adapter instance, so a new adapter may try the guide again; the
     * showcase's own single-use key decides whether it actually appears.
     */
    private boolean flag, guideShown = false;

    public ProviderListAdapter(Activity activity, ArrayList<ServiceProviderList> list) {
        this.activity = activity;
        this.list = list;
        this.flag = flag;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the provider.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {


        ProviderViewHolder holder;

        if (view == null) {

            view = activity.getLayoutInflater().inflate(R.layout.row_connect_with_car_layout, null);

            holder = new ProviderViewHolder();

            holder.nameText = (TextView) view.findViewById(R.id.tv_provider_name);
            holder.statusText = (TextView) view.findViewById(R.id.tv_connected_status);
            holder.logoImage = (ImageView) view.findViewById(R.id.img_logo1);
            holder.statusImage = (ImageView) view.findViewById(R.id.img_status);
            holder.mainLayout = (RelativeLayout) view.findViewById(R.id.rel_main_layout);

            view.setTag(holder);
        } else {
            holder = (ProviderViewHolder) view.getTag();
        }

        holder.nameText.setText(list.get(position).serviceName);
        // The guide is shown once, on the status icon of the second row
        if (position == 1 && !guideShown) {
            guideShown = true;
            showGuide(0, holder.statusImage, activity);
        }

        // Only a status of "Y", in any case, counts as connected, giving green text with the on
        // icon; any other value shows red "Not Connected" with the off icon. status must not be
        // null.
        if (list.get(position).status.equalsIgnoreCase("Y")) {
            holder.statusText.setText("Connected");
            holder.statusImage.setImageResource(R.mipmap.on);
            holder.statusText.setTextColor(activity.getResources().getColor(R.color.green));
        } else {
            holder.statusText.setText("Not Connected");
            holder.statusImage.setImageResource(R.mipmap.off);
            holder.statusText.setTextColor(activity.getResources().getColor(R.color.red));
        }

        // An empty or missing logo URL falls back to the hachback drawable, which also serves as
        // Picasso's placeholder while loading.
        if (list.get(position).logo_enable != null && list.get(position).logo_enable.length() > 0) {
            Picasso.with(activity).load(list.get(position).logo_enable).placeholder(R.mipmap.hachback).into(holder.logoImage);
        } else {
            holder.logoImage.setImageResource(R.mipmap.hachback);
        }

        // Set on every bind so a recycled row acts on the provider at its current position.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A status of "N" starts a connection through onServiceProviderClick; any other
                // status asks to confirm a disconnect. Both paths show the no-internet message
                // instead when no network is available.
                if (list.get(position).status.equalsIgnoreCase("N")) {
                    if (AppUtils.isNetworkAvailable(activity)) {
                        ((ConnectWithCarActivity) activity).onServiceProviderClick(list.get(position));
                    } else {
                        AppUtils.showMessage(activity, activity.getString(R.string.no_internet_connection));
                    }
                } else {
                    if (AppUtils.isNetworkAvailable(activity)) {
                        ((ConnectWithCarActivity) activity).confirmDisconnect(list.get(position));
                    } else {
                        AppUtils.showMessage(activity, activity.getString(R.string.no_internet_connection));
                    }
                }
            }
        });

        return view;
    }

    static class ProviderViewHolder {
        TextView nameText;
        TextView statusText;
        ImageView logoImage;
        ImageView statusImage;
        RelativeLayout mainLayout;
    }

    /**
     * Builds a showcase targeting the given icon, with guideItem as the delay (0 here, so none)
     * and the key "Ride Now1" passed to singleUse so the library shows it only once for that key.
     */
    private void showGuide(int guideItem, ImageView view, Activity activity) {
        new MaterialShowcaseView.Builder(activity)
                .setTarget(view)
                .setDismissText(this.activity.getString(R.string.btn_got_it))
                .setMaskColour(activity.getResources().getColor(R.color.orange_new))
                .setContentText(this.activity.getString(R.string.ola_app_guide))
                .setDelay(guideItem)
                .singleUse("Ride Now1")
                .show();
    }


}
