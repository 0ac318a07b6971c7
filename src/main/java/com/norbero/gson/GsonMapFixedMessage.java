/*
 * Gson model of one fixed speed-camera entry for the map. Gson fills the four string fields from
 * the JSON keys named in @SerializedName and the getters return them unchanged, so a caller must
 * parse the coordinates itself.
 */
package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A fixed speed camera on the map. loc_lat and loc_long are strings, "" when unknown.
 */
public class GsonMapFixedMessage {
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("location_name")
    @Expose
    private String locationName;
    @SerializedName("loc_lat")
    @Expose
    private String locLat;
    @SerializedName("loc_long")
    @Expose
    private String locLong;

    public String getTitle() {
        return title;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocLat() {
        return locLat;
    }

    public String getLocLong() {
        return locLong;
    }
}
