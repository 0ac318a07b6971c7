// Stand-in for Firebase Analytics' FirebaseAnalytics: records the events the app logs.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final Context context;
    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static final class Param {
        public static final String ITEM_NAME = "item_name";
    }

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new FirebaseAnalytics(context.getApplicationContext());
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Only keeps a copy of the name and parameters in this in-memory list, whereas the real
        // FirebaseAnalytics sends logged events on to the Analytics service.
        events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }

    /** Read-back of the recorded events: name and parameters, in order. */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        return events;
    }
}
