/*
 * Turns a list of message results into list rows; the two subclasses change only getItemId.
 * getView inflates row_message once per recycled view and caches its four child views in a
 * ViewHolder stored as the view's tag. It then fills in the title, the location, the formatted
 * time and a pin chosen by category id.
 */
package com.norbero.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.App;
import com.norbero.R;
import com.norbero.gson.GsonMessagesResult;

import java.util.List;

/**
 * Message rows: category pin, title, location and time (HH:mm). getItemId answers the list number
 * that HomeDetails reads as "num": 1 for this flits list, 2 for FilesAdapter, 3 for
 * OmleidingenAdapter.
 */
public class FlitsLimburgAdapter extends BaseAdapter {

    /**
     * This is the caller's own list, not a copy, so the owner's changes show after
     * notifyDataSetChanged.
     */
    List<GsonMessagesResult> list;
    Context context;
    LayoutInflater inflater;

    public FlitsLimburgAdapter(List<GsonMessagesResult> list, Context context) {
        this.list = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row returns the same constant. It tells which list a row came from, not which row
        // it is.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse, so a new one is inflated with its
        // holder; otherwise the holder kept in the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_message, parent, false);
            holder = new ViewHolder();
            holder.iv_pin = convertView.findViewById(R.id.iv_pin);
            holder.tv_title = convertView.findViewById(R.id.tv_title);
            holder.tv_location = convertView.findViewById(R.id.tv_location);
            holder.tv_time = convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GsonMessagesResult mr = list.get(position);
        holder.tv_title.setText("" + mr.getTitle());
        holder.tv_location.setText("" + mr.getLocationName());
        // Same rule as HomeDetails: an empty or all-zero time is unknown.
        if (("" + mr.getPublishedAt()).equals("0000-00-00 00:00:00") || ("" + mr.getPublishedAt()).equals("")) {
            holder.tv_time.setText(context.getString(R.string.text_unknown));
        } else {
            // Only the hour and minute are kept. For example, a published time of 14:05:30 on any
            // day shows as 14:05.
            holder.tv_time.setText(App.Utils.GetDateOnRequireFormat("" + mr.getPublishedAt(), "yyyy-MM-dd HH:mm:ss", "HH:mm"));
        }
        holder.iv_pin.setImageResource(getPin(mr.getMessageCategoryId()));
        return convertView;
    }

    /**
     * The category pins of HomeDetails and MapFragment.
     */
    private int getPin(int category_id) {
        // Ids 1 to 7 each get their own pin; any other id, including 0, falls through to the
        // flitspaal pin.
        switch (category_id) {
            case 1:
                return R.drawable.map_pin_flitser;
            case 2:
                return R.drawable.map_pin_lasercontrole;
            case 3:
                return R.drawable.map_pin_politiecontrole;
            case 4:
                return R.drawable.map_pin_roller_scooter;
            case 5:
                return R.drawable.map_pin_overige;
            case 6:
                return R.drawable.map_pin_files;
            case 7:
                return R.drawable.map_pin_omleidingen;
            default:
                return R.drawable.map_pin_flitspaal;
        }
    }

    static class ViewHolder {
        ImageView iv_pin;
        TextView tv_title, tv_location, tv_time;
    }
}
