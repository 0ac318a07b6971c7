/*
 * Gson model for a response whose "message" key holds a single GsonReportSubmitResult object.
 */
package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GsonReportSubmit {
    @SerializedName("message")
    @Expose
    private GsonReportSubmitResult message;

    public GsonReportSubmitResult getMessage() {
        return message;
    }

    public void setMessage(GsonReportSubmitResult message) {
        this.message = message;
    }
}
