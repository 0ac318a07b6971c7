// Stand-in for the Facebook SDK's AccessToken: the signed-in account's token, and the current one.
package com.facebook;

import android.os.Bundle;

import java.util.UUID;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final Bundle account;

    /** account: the extras of the sign-in result (LoginManager.EXTRA_ID, ...). */
    public AccessToken(Bundle account) {
        this.account = new Bundle(account);
        this.token = UUID.randomUUID().toString();
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return account.getString(com.facebook.login.LoginManager.EXTRA_ID);
    }

    /** The account's profile field (id, first_name, last_name, email), null when it has none. */
    String getField(String name) {
        return account.getString(name);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
