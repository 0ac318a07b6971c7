// Stand-in for the Facebook SDK's LoginManager: the sign-in's action, request code and result extras; logOut ends the session.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
    /** Action of the Intent the LoginButton starts for a result with REQUEST_CODE. */
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    public static final int REQUEST_CODE = 64206;
    /** Extras of the request: the read permissions asked for (String ArrayList). */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Extras of the result Intent (RESULT_OK): the signed-in account. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_FIRST_NAME = "first_name";
    public static final String EXTRA_LAST_NAME = "last_name";
    public static final String EXTRA_EMAIL = "email";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
