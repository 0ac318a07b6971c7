// Stand-in for Google Cloud Messaging's GoogleCloudMessaging: registers this app install for push and answers its registration id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The id is made of the sender ids and an install id that is made once and kept in this stand-in's own preferences. */
    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm_stub", Context.MODE_PRIVATE);
        String install = prefs.getString("install_id", null);
        if (install == null) {
            install = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", install).commit();
        }
        return TextUtils.join("-", senderIds) + ":" + install;
    }
}
