/*
 * Gson model for a response whose "messages" array becomes a list of GsonMessagesResult.
 */
package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GsonMessages {
    @SerializedName("messages")
    @Expose
    private List<GsonMessagesResult> messages = new ArrayList<>();

    public List<GsonMessagesResult> getMessages() {
        return messages;
    }

    public void setMessages(List<GsonMessagesResult> messages) {
        this.messages = messages;
    }
}
