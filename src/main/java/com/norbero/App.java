/*
 * Sets up process-wide state when the application starts: a preferences helper, a location
 * tracker, the saved login parsed from JSON, one configured HTTP client, typefaces and the UI
 * locale. Other screens read these through App's static fields. Most of those fields are assigned
 * in onCreate, so code that reads them depends on the application object having been created
 * first. After setup it checks for a stored push registration id. If none is usable, it registers
 * in the background and saves the id with the app version code and an expiry one week ahead, so a
 * later launch can decide whether to register again.
 */
package com.norbero;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norbero.constants.Constants;
import com.norbero.gson.DataLogin;
import com.norbero.utils.CustomFont;
import com.norbero.utils.GPSTracker;
import com.norbero.utils.LogUtil;
import com.norbero.utils.MyUtils;
import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Locale;

import javax.net.ssl.SSLContext;

public class App extends Application {

    private static final String TAG = "App";
    /**
     * Assigned in onCreate to the application context. The static helpers changeLang and
     * ToggleView read it, so they may only be called after that assignment.
     */
    public static Context context;
    public static MyUtils Utils;
    public static GPSTracker gt;
    /**
     * Stays null when no "user_gson" string is saved, so readers must allow for a missing login.
     */
    public static DataLogin USER_DETAILS;
    /**
     * One client is shared by every request in the app. Its Basic auth, timeouts and redirect
     * setting are applied once in InitializeHttpClient.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();
    public static Locale locale;

    public static Typeface app_font_regular, app_font_bold, app_font_light, app_font_italic;

    GoogleCloudMessaging gcm;
    String GCM_reg_id;

    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";
    /**
     * 1000 * 3600 * 24 * 7 = 604,800,000 ms, which is one week. That product still fits in an int,
     * so the arithmetic does not overflow before it is widened to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters: Utils and the tracker are built from this context, and every later step
        // reads Utils.
        context = getApplicationContext();
        Utils = new MyUtils(context);
        gt = new GPSTracker(App.this);

        // An empty string means no login was saved. Otherwise the stored JSON is turned back into
        // a DataLogin.
        if (!Utils.getString("user_gson").equals("")) {
            Gson gson = new GsonBuilder().create();
            USER_DETAILS = gson.fromJson(Utils.getString("user_gson"), DataLogin.class);
        }

        // InitializeLanguage also writes the chosen language code back to preferences, so the
        // stored value is always one of the two language constants after startup.
        InitializeHttpClient();
        InitializeFont();
        InitializeLanguage();

        getGCMRegID();
    }

    public void getGCMRegID() {

        // Registration is attempted only while the stored id is empty. getRegistrationId reads
        // that same key, so in this branch it returns an empty string and the background
        // registration starts.
        if (Utils.getStringAnother(Constants.gcm_registration_id).equalsIgnoreCase("")) {

            GCM_reg_id = getRegistrationId(context);
            LogUtil.Print("Preference", "GCM_regId is : " + GCM_reg_id);
            if (GCM_reg_id.length() == 0) {
                context.getResources().getString(R.string.txt_loading);
                // The task runs asynchronously and fills GCM_reg_id later, so the log line below
                // still prints the empty value.
                new registerBackground().execute(null, null, null);

                LogUtil.Print("length == 0", "GCM_regId is : " + GCM_reg_id);

            } else {
                Utils.putStringAnother(Constants.gcm_registration_id, GCM_reg_id);
                LogUtil.Print("length != 0", "GCM_regId is : " + GCM_reg_id);
                // A device id is generated and stored only when none is saved yet, so an existing
                // one is kept.
                if (Utils.getString(Constants.device_id).equalsIgnoreCase("") || Utils.getString(Constants.device_id) == null) {
                    Utils.putString(Constants.device_id, Utils.GetDeviceID());
                }
            }

            // The background task creates its own instance if this field is still null, so
            // registration does not depend on this line having run first.
            gcm = GoogleCloudMessaging.getInstance(context);
        } else {
            LogUtil.Print(TAG, "getGCMRegID : else : " + Utils.getStringAnother(Constants.gcm_registration_id));
        }

    }

    /**
     * Returns the stored id only when three things hold: it is non-empty, it was saved under the
     * current version code, and its expiry has not passed. Otherwise it returns an empty string,
     * which the caller treats as needing registration.
     */
    private String getRegistrationId(Context context) {
        String registrationId = Utils.getStringAnother(Constants.gcm_registration_id);
        if (registrationId.length() == 0) {
            LogUtil.Print("gcm register not found", ".........Registration not found.");
            return "";
        }

        // "appVersion" and the expiry time are written together in setRegistrationId. parseInt
        // throws NumberFormatException if the stored text is not a number.
        int registeredVersion = Integer.parseInt(Utils.getString("appVersion"));

        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            LogUtil.Print("...", registeredVersion
                    + "App version changed or registration expired.");

            return "";
        }
        return registrationId;
    }

    /**
     * Reads the installed versionCode of this app's own package. The checked lookup exception is
     * rethrown as an unchecked one.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * True once the clock passes the saved deadline. For example, if the id was saved at time T,
     * the deadline is T + 604,800,000, and the id counts as expired from T + 604,800,001 ms
     * onward.
     */
    private boolean isRegistrationExpired() {

        long expirationTime =
                Long.parseLong(Utils.getString(PROPERTY_ON_SERVER_EXPIRATION_TIME));
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Saves the id, version code and deadline together, so getRegistrationId can check all three
     * on a later start.
     */
    private void setRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);

        LogUtil.Print("...", "Saving regId on app version " + appVersion);

        long expirationTime =
                System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        Utils.putStringAnother(Constants.gcm_registration_id, regId);
        Utils.putString("appVersion", String.valueOf(appVersion));
        Utils.putString(PROPERTY_ON_SERVER_EXPIRATION_TIME,
                String.valueOf(expirationTime));
        LogUtil.Print("",
                "Setting registration expiry time to " +
                        new Timestamp(expirationTime));
    }

    /**
     * Runs the blocking registration off the main thread. doInBackground saves the id through
     * setRegistrationId. onPostExecute then runs on the main thread, stores the id again and fills
     * in the device id.
     */
    private class registerBackground extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }

                // This is a blocking network call. On IOException nothing is saved and GCM_reg_id
                // keeps its previous value. The returned message reaches onPostExecute, which does
                // not use it.
                GCM_reg_id = gcm.register(Constants.sender_id);
                LogUtil.Print("", "registerBackground : gcm reg id : " + GCM_reg_id);
                msg = "Device registered, registration id = " + GCM_reg_id;

                setRegistrationId(context, GCM_reg_id);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {

            // After a failed registration the field still holds the empty string from
            // getRegistrationId, so this block is skipped and nothing is stored.
            if (!GCM_reg_id.equalsIgnoreCase("")) {

                LogUtil.Print("", "registerBackground : onPostExecute :gcm reg id : " + GCM_reg_id);

                Utils.putStringAnother(Constants.gcm_registration_id, GCM_reg_id);
                if (Utils.getString(Constants.device_id).equalsIgnoreCase("") || Utils.getString(Constants.device_id) == null) {
                    Utils.putString(Constants.device_id, Utils.GetDeviceID());
                }
            }
        }
    }

    /**
     * Copies the typefaces loaded by CustomFont into static fields, so views can share them
     * without loading them again.
     */
    private void InitializeFont() {

        CustomFont font = new CustomFont(context);
        app_font_regular = font.font_regular;
        app_font_bold = font.font_bold;
        app_font_light = font.font_light;
        app_font_italic = font.font_italic;
    }

    /**
     * Builds a TLS context. Passing null key and trust managers to init selects the platform
     * defaults, and a fresh SecureRandom seeds it.
     */
    public SSLContext getSslContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // Default trust managers validate the server certificate chain
            sslContext.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return sslContext;
    }

    private void InitializeHttpClient() {
        // The credentials go out as HTTP Basic auth on every request. The connect timeout is 15 s,
        // and a failed request is retried once after a 15 s pause.
        client.setBasicAuth(Constants.AUTH_USERNAME, Constants.AUTH_PASSWORD);
        client.setConnectTimeout(15 * 1000);
        client.setMaxRetriesAndTimeout(1, 15 * 1000);
        client.setEnableRedirects(true);
    }

    public static void RegisterActivityForBugsense(Context con) {
    }

    /**
     * Picks the UI language. With nothing saved, the device default language is used: a match for
     * language_en gives English, and anything else gives language_nl. For example, a device set to
     * "de" ends up with language_nl. The choice is stored so later starts take the second branch.
     */
    private void InitializeLanguage() {

        if (Utils.getString(Constants.language).equals("")) {

            if (Locale.getDefault().getLanguage().equalsIgnoreCase(Constants.language_en)) {

                changeLang(Constants.language_en);
                Utils.putString(Constants.language, Constants.language_en);

            } else if (Locale.getDefault().getLanguage().equalsIgnoreCase(Constants.language_nl)) {

                changeLang(Constants.language_nl);
                Utils.putString(Constants.language, Constants.language_nl);
            } else {

                changeLang(Constants.language_nl);
                Utils.putString(Constants.language, Constants.language_nl);
            }

        } else {

            // A saved value is resolved the same way. A stored code that matches neither constant
            // is replaced with language_nl.
            if (Utils.getString(Constants.language).equalsIgnoreCase(Constants.language_en)) {

                changeLang(Constants.language_en);
                Utils.putString(Constants.language, Constants.language_en);

            } else if (Utils.getString(Constants.language).equalsIgnoreCase(Constants.language_nl)) {

                changeLang(Constants.language_nl);
                Utils.putString(Constants.language, Constants.language_nl);

            } else {

                changeLang(Constants.language_nl);
                Utils.putString(Constants.language, Constants.language_nl);
            }

        }
    }

    /**
     * Stores the code, builds the Locale from one of the two constants, sets it as the JVM default
     * and pushes it into the application resources. Strings loaded after this call come from the
     * new locale.
     */
    public static void changeLang(String lang) {

        Configuration config = context.getResources().getConfiguration();
        Utils.putString(Constants.language, lang);
        if (lang.equals(Constants.language_nl))
            locale = new Locale(Constants.language_nl);
        else
            locale = new Locale(Constants.language_en);

        Locale.setDefault(locale);
        // Works on a copy rather than mutating the live configuration object.
        Configuration conf = new Configuration(config);
        conf.locale = locale;
        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
    }

    /**
     * Showing a view fades it in over 1500 ms and makes it visible. Hiding sets GONE with no
     * animation. A null view is ignored.
     */
    public static void ToggleView(boolean is_visible, View view) {
        if (view != null) {
            if (is_visible) {
                Animation fade_in_animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                fade_in_animation.setDuration(1500);
                view.startAnimation(fade_in_animation);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

}
