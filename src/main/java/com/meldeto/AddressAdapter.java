/*
 * Fills the address-picker list, one row per address, from a single row layout that holds two
 * alternative bodies. getView reuses a recycled row through its holder. Items flagged isFromServer
 * get the second body: a venue header over the full address. Other items get the main body: the
 * address split at its first comma, plus a like icon. The favourite flag, fixed at construction,
 * picks both that icon and whether tapping it adds or removes a favourite. Every tap is passed
 * back by position to the hosting activity, which must be a SelectAddressActivity for the casts in
 * the listeners to succeed.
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
import com.alnolor.SelectAddressActivity;
import com.selsanex.AddressDetailsModelClass;

import java.util.ArrayList;

public class AddressAdapter extends BaseAdapter {
    private final Activity activity;
    private ArrayList<AddressDetailsModelClass> addresses;
    /**
     * Set once in the constructor. When true the like icon uses like_h_smaill and a tap on it
     * calls removeFavorite; when false it uses like_small and a tap calls addFavorite.
     */
    private boolean favouriteMode;

    public AddressAdapter(Activity activity, ArrayList<AddressDetailsModelClass> addresses, boolean isFav) {
        this.activity = activity;
        this.addresses = addresses;
        this.favouriteMode = isFav;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the index itself rather than the address at that index, and getItemId is always
        // 0, so rows are identified purely by position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AddressHolder holder;

        // Only a fresh row is inflated and searched with findViewById; the holder stored as its
        // tag lets a recycled row skip those lookups.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_locations_layout, null);
            holder = new AddressHolder();
            holder.sourceText = (TextView) convertView.findViewById(R.id.tv_source);
            holder.addressText = (TextView) convertView.findViewById(R.id.text_address);
            holder.headerText = (TextView) convertView.findViewById(R.id.tv_header);
            holder.placeNameText = (TextView) convertView.findViewById(R.id.tv_place_name);
            holder.likeImage = (ImageView) convertView.findViewById(R.id.img_like);
            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.rel_main_layout);
            holder.secondLayout = (RelativeLayout) convertView.findViewById(R.id.rel_second_layout);
            convertView.setTag(holder);
        } else {
            holder = (AddressHolder) convertView.getTag();
        }

        // Each branch sets the visibility of both bodies, because a recycled row may still show
        // the body its previous item used.
        if (addresses.get(position).isFromServer) {
            holder.mainLayout.setVisibility(View.GONE);
            holder.secondLayout.setVisibility(View.VISIBLE);

            // An empty venue hides only the header; the place name is shown in both cases.
            if (addresses.get(position).strVenue.equalsIgnoreCase("")) {
                holder.headerText.setVisibility(View.GONE);
                holder.placeNameText.setVisibility(View.VISIBLE);
            } else {
                holder.headerText.setVisibility(View.VISIBLE);
                holder.placeNameText.setVisibility(View.VISIBLE);
            }

            holder.headerText.setText(addresses.get(position).strVenue);
            holder.placeNameText.setText(addresses.get(position).address);
        } else {
            holder.mainLayout.setVisibility(View.VISIBLE);
            holder.secondLayout.setVisibility(View.GONE);

            try {
                // Splits at the first comma and skips it plus the next character: "Home, 12 Main
                // St" has the comma at 4, giving "Home" and "12 Main St". With no comma indexOf is
                // -1, substring(0, -1) throws, and the catch shows the whole address in both
                // views.
                holder.sourceText.setText(addresses.get(position).address.substring(0, addresses.get(position).address.indexOf(",")));
                holder.addressText.setText(addresses.get(position).address.substring(addresses.get(position).address.indexOf(",") + 2, addresses.get(position).address.length()));
            } catch (Exception e) {
                holder.sourceText.setText(addresses.get(position).address);
                holder.addressText.setText(addresses.get(position).address);
            }

            // The like icon is only set in this branch; server rows keep whatever image the view
            // already had.
            if (favouriteMode) {
                holder.likeImage.setImageResource(R.mipmap.like_h_smaill);
            } else {
                holder.likeImage.setImageResource(R.mipmap.like_small);
            }
        }

        // Listeners are attached on every bind so the captured position matches the item a
        // recycled row now shows.
        holder.likeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!favouriteMode) {
                    ((SelectAddressActivity) activity).addFavorite(position);
                } else {
                    ((SelectAddressActivity) activity).removeFavorite(position);
                }
            }
        });

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SelectAddressActivity) activity).returnSelectedAddress(position, favouriteMode);
            }
        });

        holder.secondLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SelectAddressActivity) activity).returnSelectedAddress(position, favouriteMode);
            }
        });

        return convertView;
    }

    static class AddressHolder {
        TextView sourceText;
        TextView addressText;
        TextView headerText;
        TextView placeNameText;
        ImageView likeImage;
        RelativeLayout mainLayout;
        RelativeLayout secondLayout;
    }
}
