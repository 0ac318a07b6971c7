package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The message the server stored for a report; its id is what the photo upload needs.
 */
public class GsonReportSubmitResult {
    @SerializedName("id")
    @Expose
    private int id;

    public int getId() {
        return id;
    }
}
