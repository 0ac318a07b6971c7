package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as the login answers it under "user"; stored as user_gson.
 */
public class DataLogin {
    @SerializedName("id")
    @Expose
    private int id;

    public int getId() {
        return id;
    }
}
