package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A region or a category with a toggle. The id is an int, so SettingRegions and SettingCategories
 * can compare it with == against an Integer from their lists. is_checked is 1 when the row is on.
 */
public class GsonRegionsResult {
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("is_checked")
    @Expose
    private int isChecked;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }
}
