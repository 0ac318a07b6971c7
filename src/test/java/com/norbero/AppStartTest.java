/*
 * Robolectric test of app start-up. It first checks what App.onCreate left in place: both fonts,
 * the stored language and the HTTP client's basic-auth user. It then checks that Landing routes by
 * the stored user token: to Login without one, and straight to Home with one. StubServer.start
 * runs once for the class, and StubServer.host runs before each test.
 */
package com.norbero;

import android.app.Activity;
import android.widget.Button;

import com.norbero.constants.Constants;
import com.norbero.utils.MyUtils;

import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void host() {
        StubServer.host();
    }

    @Test
    public void appStartsAndLandingLeadsToLoginWithoutTokenAndToHomeWithOne() {
        // App.onCreate has run: fonts from assets, the language chosen, the HTTP client set up.
        assertNotNull(App.app_font_regular);
        assertNotNull(App.app_font_bold);
        assertEquals(Constants.language_en, MyUtils.getString(Constants.language));
        // The client must carry credentials for any scope whose user is Constants.AUTH_USERNAME.
        assertEquals(Constants.AUTH_USERNAME, ((DefaultHttpClient) App.client.getHttpClient())
                .getCredentialsProvider().getCredentials(AuthScope.ANY).getUserPrincipal().getName());

        // No user_token is stored yet, so Landing stays open and its login button starts Login.
        Activity landing = Robolectric.buildActivity(Landing.class).setup().get();
        ((Button) landing.findViewById(R.id.btn_login_landing)).performClick();
        assertEquals(Login.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());

        // Once a token is stored, a new Landing starts Home and finishes itself without any tap.
        MyUtils.putString("user_token", "token-anna-1");
        Activity again = Robolectric.buildActivity(Landing.class).setup().get();
        assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
