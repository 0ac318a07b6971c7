/*
 * Gson model of one traffic message as the message list returns it. Gson maps each JSON key named
 * in @SerializedName onto its field, and the getters return the values unchanged. The caller
 * handles the date format, the empty coordinate strings and the empty updates text.
 */
package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One traffic message. loc_lat and loc_long are strings, "" when the place is unknown;
 * published_at is "yyyy-MM-dd HH:mm:ss" (all zeros when unknown); updates is the text of the
 * status votes, "" when none.
 */
public class GsonMessagesResult {
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("location_name")
    @Expose
    private String locationName;
    /**
     * MessagesTest expects this id to choose the message's group on Home: below 6 goes to Flits
     * Limburg, 6 to Files and 7 to Omleidingen. The same id indexes the map pin drawables.
     */
    @SerializedName("message_category_id")
    @Expose
    private int messageCategoryId;
    @SerializedName("message_category_name")
    @Expose
    private String messageCategoryName;
    @SerializedName("published_at")
    @Expose
    private String publishedAt;
    @SerializedName("loc_lat")
    @Expose
    private String locLat;
    @SerializedName("loc_long")
    @Expose
    private String locLong;
    /**
     * MessagesTest reads the two vote counts out of this text, so the counts exist only inside the
     * wording.
     */
    @SerializedName("updates")
    @Expose
    private String updates;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocationName() {
        return locationName;
    }

    public int getMessageCategoryId() {
        return messageCategoryId;
    }

    public String getMessageCategoryName() {
        return messageCategoryName;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public String getLocLat() {
        return locLat;
    }

    public String getLocLong() {
        return locLong;
    }

    public String getUpdates() {
        return updates;
    }
}
