package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Error body of the social logins: "message" is a list of texts, one per problem. null when the
 * key is absent.
 */
public class GsonRegister {
    @SerializedName("message")
    @Expose
    private List<String> message;

    public List<String> getMessage() {
        return message;
    }
}
