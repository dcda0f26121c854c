/*
 * Shows sort and filter options as rows that are either headers or selectable items, and toggles
 * an item's selection when its row is tapped. The toggle writes isSelected into the shared model,
 * passes the item to the hosting SortAndFilterActivity and redraws the list. Rows reuse a view
 * holder saved in the view's tag.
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
import com.alnolor.SortAndFilterActivity;
import com.selsanex.SortAndFilerModel;

import java.util.ArrayList;

public class SortFilterAdapter extends BaseAdapter {

    private ArrayList<SortAndFilerModel> sortItems;
    private final Activity activity;

    public SortFilterAdapter(Activity activity, ArrayList<SortAndFilerModel> sortItems) {
        this.activity = activity;
        this.sortItems = sortItems;
    }

    @Override
    public int getCount() {
        return sortItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the model, and every row id is 0.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        SortViewHolder holder;

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.row_sort_and_filter_layout, null);

            holder = new SortViewHolder();

            holder.headerText = (TextView) view.findViewById(R.id.tv_header);
            holder.typeText = (TextView) view.findViewById(R.id.tv_type);
            holder.selectedImage = (ImageView) view.findViewById(R.id.img_selected);
            holder.containerLayout = (RelativeLayout) view.findViewById(R.id.rel_info_container);
            holder.itemImage = (ImageView) view.findViewById(R.id.img_image);

            view.setTag(holder);
        } else {
            holder = (SortViewHolder) view.getTag();
        }


        // An image of 0 means none was set, so the launcher icon is shown instead.
        if (sortItems.get(position).image != 0) {
            holder.itemImage.setImageResource(sortItems.get(position).image);
        } else {
            holder.itemImage.setImageResource(R.mipmap.ic_launcher);
        }

        // A header shows strSortType as heading text and hides the item container, so it has no
        // tappable area; an item hides the heading and shows strSortType in the container.
        if (sortItems.get(position).isHeader) {
            holder.headerText.setVisibility(View.VISIBLE);
            holder.headerText.setText(sortItems.get(position).strSortType);
            holder.containerLayout.setVisibility(View.GONE);
            holder.typeText.setText("");
        } else {
            holder.headerText.setVisibility(View.GONE);
            holder.headerText.setText(sortItems.get(position).strSortType);
            holder.containerLayout.setVisibility(View.VISIBLE);
            holder.typeText.setText(sortItems.get(position).strSortType);
        }


        // The check mark follows isSelected on each bind, so a recycled row never keeps another
        // item's mark.
        if (sortItems.get(position).isSelected) {
            holder.selectedImage.setVisibility(View.VISIBLE);
        } else {
            holder.selectedImage.setVisibility(View.GONE);
        }

        // Set on every bind to act on the current position; the model is flipped before the
        // activity sees it, so toggleSortSelection receives the new value.
        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortItems.get(position).isSelected) {
                    sortItems.get(position).isSelected = false;
                } else {
                    sortItems.get(position).isSelected = true;
                }
                ((SortAndFilterActivity) activity).toggleSortSelection(sortItems.get(position));
                notifyDataSetChanged();
            }
        });


        return view;
    }

    static class SortViewHolder {
        TextView headerText;
        TextView typeText;
        ImageView selectedImage;
        RelativeLayout containerLayout;
        ImageView itemImage;
    }
}
