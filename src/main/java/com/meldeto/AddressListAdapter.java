/*
 * Fills the address-picker list, one row per address, using the same row layout with two
 * alternative bodies. getView reuses a recycled row via its holder. Items flagged isFromServer
 * show a venue header and full address. Other items log the address at debug level and show it
 * split at its first comma, with a like icon whose image follows the favourite flag fixed at
 * construction. Tapping the like icon only adds a favourite, and only when that flag is false. Row
 * taps go back by position to the hosting activity, which must be a SelectAddressActivity for the
 * casts to succeed.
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
import com.utilities.AppLogger;

import java.util.ArrayList;

public class AddressListAdapter extends BaseAdapter {
    private final Activity activity;
    private ArrayList<AddressDetailsModelClass> addresses;
    /**
     * Set once in the constructor; it chooses the like icon's image and is forwarded with every
     * selection so the activity knows which list the position refers to.
     */
    private boolean favouriteMode;

    public AddressListAdapter(Activity activity, ArrayList<AddressDetailsModelClass> addresses, boolean isFav) {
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
        // Returns the index, not the address, and getItemId is always 0, so rows are keyed only by
        // position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AddressListHolder holder;

        // Views are looked up once per inflated row and kept in the tagged holder for reuse.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_locations_layout, null);
            holder = new AddressListHolder();
            holder.sourceText = (TextView) convertView.findViewById(R.id.tv_source);
            holder.addressText = (TextView) convertView.findViewById(R.id.text_address);
            holder.headerText = (TextView) convertView.findViewById(R.id.tv_header);
            holder.placeNameText = (TextView) convertView.findViewById(R.id.tv_place_name);
            holder.likeImage = (ImageView) convertView.findViewById(R.id.img_like);
            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.rel_main_layout);
            holder.secondLayout = (RelativeLayout) convertView.findViewById(R.id.rel_second_layout);
            convertView.setTag(holder);
        } else {
            holder = (AddressListHolder) convertView.getTag();
        }

        // Both bodies get an explicit visibility in each branch, so a recycled row never keeps the
        // body of its previous item.
        if (addresses.get(position).isFromServer) {
            holder.mainLayout.setVisibility(View.GONE);
            holder.secondLayout.setVisibility(View.VISIBLE);

            // With an empty venue the header is hidden and only the place name shows.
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
            AppLogger.logDebug("ADDRESS ** " + addresses.get(position).address);
            try {
                // "Office, 5 Park Rd" splits at index 6 into "Office" and "5 Park Rd", since the
                // comma and the character after it are skipped. Without a comma, substring(0, -1)
                // throws and the catch puts the full address into both views.
                holder.sourceText.setText(addresses.get(position).address.substring(0, addresses.get(position).address.indexOf(",")));
                holder.addressText.setText(addresses.get(position).address.substring(addresses.get(position).address.indexOf(",") + 2, addresses.get(position).address.length()));
            } catch (Exception e) {
                holder.sourceText.setText(addresses.get(position).address);
                holder.addressText.setText(addresses.get(position).address);
            }

            // Only non-server rows set the like icon; the second body rows leave it as last set.
            if (favouriteMode) {
                holder.likeImage.setImageResource(R.mipmap.like_h_smaill);
            } else {
                holder.likeImage.setImageResource(R.mipmap.like_small);
            }
        }

        holder.likeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In favourite mode the tap is ignored, so this list offers no way to remove a
                // favourite from the icon.
                if (!favouriteMode) {
                    ((SelectAddressActivity) activity).addFavorite(position);
                }
            }
        });

        // Both bodies report the same selection, so whichever is visible, a tap returns this
        // position with the favourite flag.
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

    static class AddressListHolder {
        TextView sourceText;
        TextView addressText;
        TextView headerText;
        TextView placeNameText;
        ImageView likeImage;
        RelativeLayout mainLayout;
        RelativeLayout secondLayout;
    }
}
