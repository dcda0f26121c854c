/*
 * Lists rating items, each with an image, a name and like and dislike buttons, and keeps each
 * item's likedStatus as one of "none", "liked" or "disliked". A tap on either button changes that
 * status in the shared list, redraws through notifyDataSetChanged and then passes the whole list
 * to the hosting RateYourRideActivity. getView picks the button icons from the current status.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevik.R;
import com.alnolor.RateYourRideActivity;
import com.selsanex.RateRideModelClass.RateRideDetailsList;

import java.util.ArrayList;

public class RateRideAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<RateRideDetailsList> rateDetails;
    /**
     * The holder is a field rather than a local, so it points at the row bound most recently; the
     * listeners look items up by position, not through this field.
     */
    private RateViewHolder holder;
    private Activity mActivity;


    public RateRideAdapter(Activity mActivity, ArrayList<RateRideDetailsList> rateDetails) {
        mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mActivity = mActivity;
        this.rateDetails = rateDetails;

    }

    @Override
    public int getCount() {
        return rateDetails.size();
    }

    public class RateViewHolder {
        TextView drinkWithText;
        ImageView upvoteImage;
        ImageView downvoteImage;
        ImageView drinkWithImage;
    }
    @Override
    public Object getItem(int i) {
        // No item object is exposed; ids are the positions themselves.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView==null) {
            convertView = mInflater.inflate(R.layout.row_your_score_layout, parent, false);

            holder = new RateViewHolder();

            holder.drinkWithText = (TextView) convertView.findViewById(R.id.tv_drink_with);
            holder.upvoteImage = (ImageView) convertView.findViewById(R.id.img_upvote);
            holder.downvoteImage = (ImageView) convertView.findViewById(R.id.img_downvote);
            holder.drinkWithImage = (ImageView) convertView.findViewById(R.id.img_drink_with);

            convertView.setTag(holder);
        }
        else
        {
            holder = (RateViewHolder) convertView.getTag();
        }

        // Upvote: "none" or "disliked" become "liked", and "liked" or any other value goes back to
        // "none", so a second tap undoes a like.
        holder.upvoteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(rateDetails.get(position).likedStatus.equalsIgnoreCase("none"))
                {
                    rateDetails.get(position).likedStatus = "liked";
                }
                else if(rateDetails.get(position).likedStatus.equalsIgnoreCase("disliked"))
                {
                    rateDetails.get(position).likedStatus = "liked";
                }
                else
                {
                    rateDetails.get(position).likedStatus = "none";
                }
                // Redraw first so the icons follow the new status, then hand the updated list to
                // the activity.
                notifyDataSetChanged();
                ((RateYourRideActivity)mActivity).setRideDetails(rateDetails);
            }
        });

        // Downvote mirrors upvote: "none" or "liked" become "disliked", and anything else returns
        // to "none".
        holder.downvoteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(rateDetails.get(position).likedStatus.equalsIgnoreCase("none"))
                {
                    rateDetails.get(position).likedStatus = "disliked";
                }
                else if(rateDetails.get(position).likedStatus.equalsIgnoreCase("liked"))
                {
                    rateDetails.get(position).likedStatus = "disliked";
                }
                else
                {
                    rateDetails.get(position).likedStatus = "none";
                }
                notifyDataSetChanged();
                ((RateYourRideActivity)mActivity).setRideDetails(rateDetails);

            }
        });

        // imageNumber is used directly as a drawable resource id.
        holder.drinkWithImage.setImageResource(rateDetails.get(position).imageNumber);
        holder.drinkWithText.setText(rateDetails.get(position).name);

        // likedStatus must not be null here or in the listeners, since equalsIgnoreCase is called
        // on it; liked swaps in likeh, disliked swaps in dislikeh, and any other value shows liked
        // and dislike.
        if(rateDetails.get(position).likedStatus.equalsIgnoreCase("liked"))
        {
            holder.upvoteImage.setImageResource(R.mipmap.likeh);
            holder.downvoteImage.setImageResource(R.mipmap.dislike);
        }
        else if(rateDetails.get(position).likedStatus.equalsIgnoreCase("disliked"))
        {
            holder.upvoteImage.setImageResource(R.mipmap.liked);
            holder.downvoteImage.setImageResource(R.mipmap.dislikeh);
        }
        else
        {
            holder.upvoteImage.setImageResource(R.mipmap.liked);
            holder.downvoteImage.setImageResource(R.mipmap.dislike);
        }

        return convertView;
    }


}
