package com.norbero.adapter;

import android.content.Context;

import com.norbero.gson.GsonMessagesResult;

import java.util.List;

/**
 * The files rows; same row as FlitsLimburgAdapter, with 2 as the list number HomeDetails reads.
 */
public class FilesAdapter extends FlitsLimburgAdapter {

    public FilesAdapter(List<GsonMessagesResult> list, Context context) {
        super(list, context);
    }

    @Override
    public long getItemId(int position) {
        return 2;
    }
}
