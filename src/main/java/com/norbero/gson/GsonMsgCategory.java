/*
 * Gson model for a response that pairs a "master" array of GsonMsgCategoryResult items with a
 * separate "message" string.
 */
package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GsonMsgCategory {

    @SerializedName("master")
    @Expose
    private List<GsonMsgCategoryResult> master = new ArrayList<>();

    @SerializedName("message")
    @Expose
    private String message;

    public List<GsonMsgCategoryResult> getMaster() {
        return master;
    }

    public void setMaster(List<GsonMsgCategoryResult> master) {
        this.master = master;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
