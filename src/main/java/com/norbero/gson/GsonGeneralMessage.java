package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A body with a single text "message", as the server sends for errors and confirmations. null when
 * the key is absent.
 */
public class GsonGeneralMessage {
    @SerializedName("message")
    @Expose
    private String message;

    public String getMessage() {
        return message;
    }
}
