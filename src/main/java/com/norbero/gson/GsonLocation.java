package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user's stored location; "" when none is stored, null when the key is absent.
 */
public class GsonLocation {
    @SerializedName("location")
    @Expose
    private String location;

    public String getLocation() {
        return location;
    }
}
