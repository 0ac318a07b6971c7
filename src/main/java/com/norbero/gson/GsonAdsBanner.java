package com.norbero.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The ad banner: filename is the image URL, url the page a tap opens.
 */
public class GsonAdsBanner {
    @SerializedName("filename")
    @Expose
    private String filename;
    @SerializedName("url")
    @Expose
    private String url;

    public String getFilename() {
        return filename;
    }

    public String getUrl() {
        return url;
    }
}
