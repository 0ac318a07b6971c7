/*
 * Backs a list of named on/off settings with GsonRegionsResult rows and writes toggle changes
 * straight back into those rows, so the list itself holds the current choices. One click listener
 * is attached to each inflated toggle. The row that listener acts on comes from the view's tag,
 * which getView sets again on every call. The external listener is optional.
 */
package com.norbero.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norbero.R;
import com.norbero.adpInterface.SettingToggleClickListener;
import com.norbero.gson.GsonRegionsResult;

import java.util.List;

/**
 * One row per region or category: its name and a toggle checked when isChecked is 1. A click on
 * the toggle stores the new state in the row and hands it to the registered listener.
 */
public class RegionsAdapter extends BaseAdapter {

    List<GsonRegionsResult> list;
    Context context;
    LayoutInflater inflater;
    SettingToggleClickListener listener;

    public RegionsAdapter(List<GsonRegionsResult> list, Context context) {
        this.list = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Can be set at any time. Toggles clicked while it is null still update the row's isChecked.
     */
    public void SettingToggleClickListener(SettingToggleClickListener listener) {
        this.listener = listener;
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
        // Answers the row's own id from the data, unlike the message adapters' fixed list numbers.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_region, parent, false);
            holder = new ViewHolder();
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.toggle_region = convertView.findViewById(R.id.toggle_region);
            holder.toggle_region.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row index travels in the tag, because a recycled view changes rows.
                    int pos = (Integer) v.getTag();
                    boolean isCheck = ((CompoundButton) v).isChecked();
                    // For example, switching row 3 on sets its isChecked to 1 before the listener
                    // is called, so a listener that reads the list already sees the new state.
                    list.get(pos).setIsChecked(isCheck ? 1 : 0);
                    if (listener != null) {
                        listener.onClickToggleSetting(v, pos, isCheck);
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv_name.setText("" + list.get(position).getName());
        // The tag is refreshed on every bind because this view may now show a different row.
        holder.toggle_region.setTag(position);
        // setChecked does not fire the click listener, so restoring a recycled toggle's state
        // never writes to the list.
        holder.toggle_region.setChecked(list.get(position).getIsChecked() == 1);
        return convertView;
    }

    static class ViewHolder {
        TextView tv_name;
        CompoundButton toggle_region;
    }
}
