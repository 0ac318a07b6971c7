package com.norbero.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;

import com.norbero.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Preference and UI helpers. Everything is static and works on the context given to the
 * constructor, which App calls in onCreate with the application context.
 */
public class MyUtils {

    /**
     * Main preferences, emptied by ClearAllPreferences on logout.
     */
    private static final String PREF_NAME = "norbero_pref";
    /**
     * Second preferences, kept on logout, so the push registration id survives it.
     */
    private static final String PREF_NAME_ANOTHER = "norbero_pref_another";

    private static Context mContext;

    /**
     * The last dialog of showProgressDialog. It stays set after dismissal.
     */
    public static ProgressDialog pDialog;
    // One dialog per pager page, so the pages' loads do not close each other's dialog.
    private static ProgressDialog pDialogFlitsLimburg, pDialogFiles, pDialogOmleidingen;

    public MyUtils(Context context) {
        mContext = context;
    }

    private static SharedPreferences GetPreferences() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences GetPreferencesAnother() {
        return mContext.getSharedPreferences(PREF_NAME_ANOTHER, Context.MODE_PRIVATE);
    }

    /**
     * "" when the key is not stored.
     */
    public static String getString(String key) {
        return GetPreferences().getString(key, "");
    }

    public static void putString(String key, String value) {
        GetPreferences().edit().putString(key, value).apply();
    }

    public static String getStringAnother(String key) {
        return GetPreferencesAnother().getString(key, "");
    }

    public static void putStringAnother(String key, String value) {
        GetPreferencesAnother().edit().putString(key, value).apply();
    }

    public static void ClearAllPreferences() {
        GetPreferences().edit().clear().apply();
    }

    /**
     * An empty title shows the alert without a title.
     */
    public static void ShowAlert(Context context, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.text_ok), null);
        builder.show();
    }

    /**
     * A not cancelable loading dialog.
     */
    private static ProgressDialog CreateProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.txt_loading));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private static void DismissDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public static void showProgressDialog(Context context) {
        DismissDialog(pDialog);
        pDialog = CreateProgressDialog(context);
    }

    public static void dismissProgressDialog() {
        DismissDialog(pDialog);
    }

    public static void showFlitsLimburgProgressDialog(Context context) {
        DismissDialog(pDialogFlitsLimburg);
        pDialogFlitsLimburg = CreateProgressDialog(context);
    }

    public static void dismissFlitsLimburgProgressDialog() {
        DismissDialog(pDialogFlitsLimburg);
    }

    public static void showFilesProgressDialog(Context context) {
        DismissDialog(pDialogFiles);
        pDialogFiles = CreateProgressDialog(context);
    }

    public static void dismissFilesProgressDialog() {
        DismissDialog(pDialogFiles);
    }

    public static void showOmleidingenProgressDialog(Context context) {
        DismissDialog(pDialogOmleidingen);
        pDialogOmleidingen = CreateProgressDialog(context);
    }

    public static void dismissOmleidingenProgressDialog() {
        DismissDialog(pDialogOmleidingen);
    }

    public static boolean IsInternetOn() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean IsValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String GetDeviceID() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String GetCurrentNanoTime() {
        return String.valueOf(System.nanoTime());
    }

    /**
     * Reformats date from one pattern to another, e.g. "2017-05-04 14:05:00" with
     * "yyyy-MM-dd HH:mm:ss" to "HH:mm" gives "14:05". A date that does not parse is returned as is.
     */
    public static String GetDateOnRequireFormat(String date, String fromPattern, String toPattern) {
        try {
            Date d = new SimpleDateFormat(fromPattern).parse(date);
            return new SimpleDateFormat(toPattern).format(d);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Distance in kilometres between two points.
     */
    public static Double GetDistance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0] / 1000.0;
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult with requestCode.
     */
    public static void showPermissionsDialog(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * versionName of the package, "" when it is not installed.
     */
    public static String getAppVersionNumber(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The DATA column of the Uri's first row. Any failure falls back to the Uri's own path, which
     * for a file Uri is the file location.
     */
    public static String getRealPathFromURI(Uri contentUri) {
        String path;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = mContext.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
            cursor.close();
        } catch (Exception e) {
            path = contentUri.getPath();
        }
        return path;
    }
}
