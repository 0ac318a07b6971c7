package com.norbero.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.norbero.constants.Constants;

/**
 * Reads the device's last known fix. Latitude and longitude stay 0 until getLocation finds a fix,
 * which needs a granted location permission and an enabled provider.
 */
public class GPSTracker {

    private Context mContext;
    private Location location;
    private double latitude = 0;
    private double longitude = 0;
    private boolean canGetLocation = false;

    /**
     * Reads the fix at once, so App's tracker fills Constants before the first ads request.
     */
    public GPSTracker(Context context) {
        mContext = context;
        getLocation();
    }

    /**
     * GPS is asked first (fine permission only), then the network provider. A fix found is also
     * stored in Constants.latitude/longitude for the ads requests.
     */
    public Location getLocation() {
        if (isHavePermission()) {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (location != null) {
                canGetLocation = true;
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                Constants.latitude = latitude;
                Constants.longitude = longitude;
            }
        }
        LogUtil.Print("GPSTracker", "getLocation --> " + latitude + "," + longitude);
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * True once getLocation has found a fix.
     */
    public boolean canGetLocation() {
        return canGetLocation;
    }

    public boolean isHavePermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
