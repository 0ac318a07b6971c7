// Stand-in for the Facebook SDK's FacebookException: an error of the sign-in or the Graph API.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
