/*
 * Shows the list of offers, each with title, short description, coupon code, optional expiry date
 * and a thumbnail loaded by Picasso. getView reuses a recycled row through its holder and rebinds
 * every field. Each row has three tap targets. The row body opens OfferDetailsActivity with the
 * offer passed as an extra. The share icon sends the coupon code as plain text through a chooser.
 * The copy icon places the code on the clipboard and shows a toast.
 */
package com.meldeto;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.R;
import com.bririza.OfferDetailsActivity;
import com.selsanex.OffersResponseModelClass.OffersList;
import com.squareup.picasso.Picasso;
import com.utilities.AppUtils;

import java.util.ArrayList;

public class OffersAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Held by reference; row count, binding and each click handler read the entry at a position
     * when they run.
     */
    private ArrayList<OffersList> list;

    public OffersAdapter(Activity activity, ArrayList<OffersList> offers) {
        this.activity = activity;
        this.list = offers;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index, not the offer; getItemId is always 0.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OfferHolder holder;

        // A fresh row is inflated and its views cached in the holder set as its tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_offers_layout, null);
            holder = new OfferHolder();
            holder.offerHeaderText = (TextView) convertView.findViewById(R.id.tv_offer_header);
            holder.offerDescriptionText = (TextView) convertView.findViewById(R.id.tv_offer_description);
            holder.expiryText = (TextView) convertView.findViewById(R.id.tv_expirey_date);
            holder.couponText = (TextView) convertView.findViewById(R.id.tv_coupon_code);
            holder.imageView = (ImageView) convertView.findViewById(R.id.img_offer_image);
            holder.shareImage = (ImageView) convertView.findViewById(R.id.img_share);
            holder.copyImage = (ImageView) convertView.findViewById(R.id.img_copy);
            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.rel_main_layout);
            holder.dateLayout = (RelativeLayout) convertView.findViewById(R.id.rel_date);

            convertView.setTag(holder);
        } else {
            holder = (OfferHolder) convertView.getTag();
        }

        final OffersList offer = list.get(position);

        holder.offerHeaderText.setText(offer.title);
        holder.offerDescriptionText.setText(offer.short_desc);
        holder.couponText.setText(offer.couponcode);

        // With an expiry date the block shows "Expiry Date" and the date on a second line. Without
        // one it becomes INVISIBLE rather than GONE, so it still takes its space and rows keep the
        // same height.
        if (offer.edate != null && offer.edate.length() > 0) {
            holder.dateLayout.setVisibility(View.VISIBLE);
            holder.expiryText.setText("Expiry Date" + "\n" + offer.edate);
        } else {
            holder.dateLayout.setVisibility(View.INVISIBLE);
            holder.expiryText.setText("Expiry Date");
        }

        // A non-empty thumbnail address is loaded with offer_thumb as placeholder; otherwise
        // offer_thumb is set directly, replacing any image left by a recycled row.
        if (list.get(position).thumbnail_image != null && list.get(position).thumbnail_image.length() > 0) {
            Picasso.with(activity).load(list.get(position).thumbnail_image)
                    .placeholder(R.mipmap.offer_thumb)
                    .into(holder.imageView);
        } else {
            holder.imageView.setImageResource(R.mipmap.offer_thumb);
        }

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, OfferDetailsActivity.class);
                // The offer travels under OFFER_OBJ in whatever form AppUtils.serialize returns,
                // so the details screen must read it back in that same form.
                intent.putExtra("OFFER_OBJ", AppUtils.serialize(list.get(position)));
                activity.startActivity(intent);
            }
        });

        holder.shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The shared text is the code with a fixed prefix, so code SAVE10 is sent as
                // "Coupon Code - SAVE10".
                final String couponMessage = "Coupon Code - " + list.get(position).couponcode;


                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, couponMessage);
                // The chooser lets the user pick the receiving app each time, with the given
                // string as its title.
                activity.startActivity(Intent.createChooser(shareIntent, "CityRides"));

            }
        });
        holder.copyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the coupon code goes on the clipboard, under the label "Referral code".
                ClipData clip = ClipData.newPlainText("Referral code", list.get(position).couponcode);
                clipboard.setPrimaryClip(clip);
                AppUtils.showToast(activity, "Copied to Clipboard!");
            }
        });


        return convertView;
    }

    static class OfferHolder {
        TextView offerHeaderText;
        TextView offerDescriptionText;
        TextView expiryText;
        TextView couponText;
        ImageView imageView;
        RelativeLayout mainLayout;
        ImageView shareImage;
        ImageView copyImage;
        private RelativeLayout dateLayout;
    }
}
