// Stand-in for Google Maps' MapView: a layout view whose map exists from onCreate and is handed over asynchronously.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    /** The last lifecycle call the host forwarded: created, resumed, paused, destroyed. */
    private String state = "";
    private boolean lowMemory;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap();
        state = "created";
    }

    public void onResume() {
        state = "resumed";
    }

    public void onPause() {
        state = "paused";
    }

    /** Pending onMapReady calls are dropped with the map. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        map = null;
        state = "destroyed";
    }

    public void onLowMemory() {
        lowMemory = true;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** Read-back of the stand-in's state. */
    public GoogleMap getMap() {
        return map;
    }

    public String getState() {
        return state;
    }

    public boolean isLowMemory() {
        return lowMemory;
    }
}
