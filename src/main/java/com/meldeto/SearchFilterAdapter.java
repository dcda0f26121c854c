/*
 * Shows service filters as a grid of logos that the user toggles on and off. getView reuses a
 * recycled cell through its holder. It shows the enabled logo for a selected filter and the
 * disabled one otherwise, both loaded with Picasso. A tap flips the filter's isSelected flag in
 * the shared list, redraws the grid, and passes the filter's serviceId to the ServiceListener.
 * That listener must be set with setListener before any cell is tapped.
 */
package com.meldeto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrevik.R;
import com.listeners.ServiceListener;
import com.selsanex.SearchFilterModelClass;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchFilterAdapter extends BaseAdapter {
    private final Activity activity;
    private ArrayList<SearchFilterModelClass> filters;
    private boolean        selected;
    private ServiceListener listener;

    public SearchFilterAdapter(Activity activity, ArrayList<SearchFilterModelClass> filters) {
        this.activity = activity;
        this.filters = filters;
        this.selected = selected;

    }

    /**
     * Must be called before the first tap, since the click handler calls the listener without a
     * null check.
     */
    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the index rather than the filter; getItemId is always 0.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchFilterHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.grid_row_layout, null);
            holder = new SearchFilterHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.img_logo1);
            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.rel_main_layout);
            convertView.setTag(holder);
        } else {
            holder = (SearchFilterHolder) convertView.getTag();
        }

        // The local image resource is set first; the Picasso load below then shows its placeholder
        // and finally the chosen logo over it.
        holder.imageView.setImageResource(filters.get(position).image);
        // The flag on the model, not any adapter field, decides which logo is loaded, so selection
        // survives recycling and redraws.
        if (!filters.get(position).isSelected) {

            Picasso.with(activity).load(filters.get(position).logo_disable)
                    .placeholder(R.mipmap.hachback)
                    .into(holder.imageView);
        } else {

            Picasso.with(activity).load(filters.get(position).logo_enable)
                    .placeholder(R.mipmap.hachback)
                    .into(holder.imageView);
        }

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the flag on the shared model object, so the list the caller passed in
                // sees the change.
                if (filters.get(position).isSelected) {
                    filters.get(position).isSelected = false;
                } else {
                    filters.get(position).isSelected = true;
                }
                // Redrawing first makes the swapped logo appear right away; the listener then gets
                // the service id whether the filter was turned on or off.
                notifyDataSetChanged();
                listener.onServiceClicked(filters.get(position).serviceId);
            }
        });


        return convertView;
    }

    static class SearchFilterHolder {
        ImageView imageView;
        RelativeLayout mainLayout;
    }
}
