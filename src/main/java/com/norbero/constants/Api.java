package com.norbero.constants;

/**
 * URLs of the app's REST server. Callers append "user_token=..." (and their own "&..." values)
 * directly, so each URL ends with "?". Photo holds one X that ReportSubmit replaces with the
 * message id. The base is the system property api.base (runs and tests point it at the stand-in
 * server in stubs/), else the production server.
 */
public class Api {
    public static final String BASE = System.getProperty("api.base", "https://www.traffic-alerts.example/api/");

    public static final String Login = BASE + "users/sign_in?";
    public static final String FacebookLogin = BASE + "users/facebook?";
    public static final String GoogleLogin = BASE + "users/google?";
    public static final String ForgotPassword = BASE + "users/password?";
    public static final String LocationGet = BASE + "location?";
    public static final String LocationPut = BASE + "location?";
    public static final String DeviceToken = BASE + "device_token?";
    public static final String MessageGet = BASE + "messages?";
    public static final String messagePut = BASE + "messages?";
    public static final String Photo = BASE + "messages/X/photo?";
    public static final String Status = BASE + "messages/status?";
    public static final String Settings = BASE + "settings?";
    public static final String messageCategory = BASE + "message_categories?";
    public static final String Regions = BASE + "regions?";
    public static final String Ads = BASE + "ads?";
    public static final String Map = BASE + "map?";
}
