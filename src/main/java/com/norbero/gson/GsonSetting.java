/*
 * Gson model for a response whose "settings" key holds one GsonSettingResult object.
 */
package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GsonSetting {
    @SerializedName("settings")
    @Expose
    private GsonSettingResult settings;

    public GsonSettingResult getSettings() {
        return settings;
    }

    public void setSettings(GsonSettingResult settings) {
        this.settings = settings;
    }
}
