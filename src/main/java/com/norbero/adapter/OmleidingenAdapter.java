package com.norbero.adapter;

import android.content.Context;

import com.norbero.gson.GsonMessagesResult;

import java.util.List;

/**
 * The omleidingen rows; same row as FlitsLimburgAdapter, with 3 as the list number HomeDetails
 * reads.
 */
public class OmleidingenAdapter extends FlitsLimburgAdapter {

    public OmleidingenAdapter(List<GsonMessagesResult> list, Context context) {
        super(list, context);
    }

    @Override
    public long getItemId(int position) {
        return 3;
    }
}
