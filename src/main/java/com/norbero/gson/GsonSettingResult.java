/*
 * Gson model for the body of a "settings" object: a push value plus lists of region ids and
 * category ids. These are the same keys that JSONHelper.PutSettingJSONObject sends, but that
 * method sends push as a string.
 */
package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GsonSettingResult {
    @SerializedName("push")
    @Expose
    private Integer push;
    @SerializedName("push_regions")
    @Expose
    private List<Integer> pushRegions = new ArrayList<>();
    @SerializedName("push_categories")
    @Expose
    private List<Integer> pushCategories = new ArrayList<>();

    public Integer getPush() {
        return push;
    }

    public void setPush(Integer push) {
        this.push = push;
    }

    public List<Integer> getPushRegions() {
        return pushRegions;
    }

    public void setPushRegions(List<Integer> pushRegions) {
        this.pushRegions = pushRegions;
    }

    public List<Integer> getPushCategories() {
        return pushCategories;
    }

    public void setPushCategories(List<Integer> pushCategories) {
        this.pushCategories = pushCategories;
    }
}
