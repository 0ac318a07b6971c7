package com.norbero.constants;

import android.os.Environment;

public class Constants {

    /**
     * Basic auth pair that App.InitializeHttpClient sets on the shared client.
     */
    public static final String AUTH_USERNAME = "norbero";
    public static final String AUTH_PASSWORD = "norbero-api";

    public static final String Content_type_json = "application/json";

    /**
     * Full path of the folder on external storage that holds the cropped photos.
     */
    public static final String App_ROOT_FOLDER = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Norbero";

    /**
     * Request code of the crop screen. ReportSubmit uses 0 and 1 for camera and gallery.
     */
    public static final int FLAG_CROP = 201;

    // Intent extra keys of the crop screen.
    public static final String FLAG_IS_SQUARE = "flag_is_square";
    public static final String image = "image";

    // Preference keys. device_id is also the JSON key of the push registration request.
    public static final String device_id = "device_id";
    public static final String gcm_registration_id = "gcm_registration_id";
    public static final String language = "language";

    public static final String language_en = "en";
    public static final String language_nl = "nl";

    /**
     * Key of the text in a push message's bundle.
     */
    public static final String msg = "message";

    /**
     * Push sender (project number) the app registers for.
     */
    public static final String sender_id = "482019364751";

    /**
     * Last device fix, set by GPSTracker.getLocation and sent with the ads requests. 0 until a
     * fix is found.
     */
    public static double latitude = 0;
    public static double longitude = 0;
}
