/*
 * Gson model for a response object that carries two arrays: the "fixed_messages" key fills
 * fixedMessages and the "dynamic_messages" key fills dynamicMessages.
 */
package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GsonMap {
    @SerializedName("fixed_messages")
    @Expose
    private List<GsonMapFixedMessage> fixedMessages = new ArrayList<>();
    @SerializedName("dynamic_messages")
    @Expose
    private List<GsonMessagesResult> dynamicMessages = new ArrayList<>();

    public List<GsonMapFixedMessage> getFixedMessages() {
        return fixedMessages;
    }

    /**
     * Stores the caller's list as given and does not copy it.
     */
    public void setFixedMessages(List<GsonMapFixedMessage> fixedMessages) {
        this.fixedMessages = fixedMessages;
    }

    public List<GsonMessagesResult> getDynamicMessages() {
        return dynamicMessages;
    }

    public void setDynamicMessages(List<GsonMessagesResult> dynamicMessages) {
        this.dynamicMessages = dynamicMessages;
    }
}
