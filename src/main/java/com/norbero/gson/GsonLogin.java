package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Login answer: the user and its user_token. On an error "user" is absent (null) and "message"
 * says why.
 */
public class GsonLogin {
    @SerializedName("user")
    @Expose
    private DataLogin user;
    @SerializedName("user_token")
    @Expose
    private String userToken;
    @SerializedName("message")
    @Expose
    private String message;

    public DataLogin getUser() {
        return user;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getMessage() {
        return message;
    }
}
