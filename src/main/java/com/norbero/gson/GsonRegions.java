/*
 * Gson model for a response whose "master" array becomes a list of GsonRegionsResult.
 */
package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GsonRegions {
    @SerializedName("master")
    @Expose
    private List<GsonRegionsResult> master = new ArrayList<>();

    public List<GsonRegionsResult> getMaster() {
        return master;
    }

    public void setMaster(List<GsonRegionsResult> master) {
        this.master = master;
    }
}
