/*
 * Checks two things. The first is AppWebView, which loads the page named by its link extra under
 * the title extra. The second is the language the app picks and stores when it starts. The web
 * tests open the screen through web() and then call its WebViewClient directly to see which links
 * stay in the view and which become intents. The language tests read the stored language
 * preference and the Location screen's header title, which shows the resources in use.
 */
package com.norbero;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norbero.constants.Constants;
import com.norbero.utils.MyUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: AppWebView and the app's language choice. */
@RunWith(RobolectricTestRunner.class)
public class WebAndLanguageTest {

    static final String LINK = "https://www.traffic-alerts.example/over-ons";

    @BeforeClass public static void server() { StubServer.start(); }

    @Before public void host() { StubServer.host(); }

    static AppWebView web() {
        // The screen takes both its page and its header text from these two extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppWebView.class)
                .putExtra("link", LINK).putExtra("title", "Over ons");
        return Robolectric.buildActivity(AppWebView.class, intent).setup().get();
    }

    @Test
    public void webViewLoadsLinkWithTitle() {
        AppWebView screen = web();
        WebView wv = screen.findViewById(R.id.wv);
        assertEquals("Over ons", ((TextView) screen.findViewById(R.id.tv_title_header_home)).getText().toString());
        assertEquals(LINK, shadowOf(wv).getLastLoadedUrl());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_err_wv).getVisibility());
    }

    @Test
    public void webViewHandsLinksByScheme() {
        AppWebView screen = web();
        WebView wv = screen.findViewById(R.id.wv);
        WebViewClient client = shadowOf(wv).getWebViewClient();

        // A web link returns false: the WebView loads it itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://www.traffic-alerts.example/contact"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Phone links become a dial intent carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:0431234567"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0431234567", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:info@example.com"));
        assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());

        // The text after map: becomes the query of a maps search URL.
        assertTrue(client.shouldOverrideUrlLoading(wv, "map:Venlo"));
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?q=Venlo", map.getDataString());

        // Loading another page first makes the next check meaningful: seeing LINK again proves
        // that the unhandled scheme reloaded the original link and started nothing.
        wv.loadUrl("https://www.traffic-alerts.example/elders");
        assertTrue(client.shouldOverrideUrlLoading(wv, "market://details?id=x"));
        assertEquals(LINK, shadowOf(wv).getLastLoadedUrl());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void webViewWithoutNetworkShowsError() {
        // Cleared before the screen is built, so its setup finds no network, shows the error and
        // loads nothing.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppWebView screen = web();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_err_wv).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.wv).getVisibility());
        assertNull(shadowOf((WebView) screen.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    /**
     * The Location header title shows which language's resources are in use.
     */
    static String locationTitle() {
        Location screen = Robolectric.buildActivity(Location.class).setup().get();
        return ((TextView) screen.findViewById(R.id.tv_title_header_close)).getText().toString();
    }

    @Test
    public void englishDeviceGetsEnglish() {
        // Robolectric's default locale is English, and the app stores it as "en".
        assertEquals("en", MyUtils.getString(Constants.language));
        assertEquals("Location", locationTitle());
    }

    @Test
    @Config(qualifiers = "de")
    public void otherDeviceGetsDutch() {
        // This German device falls back to Dutch, both in storage and on screen.
        assertEquals("nl", MyUtils.getString(Constants.language));
        assertEquals("Locatie", locationTitle());
    }

    @Test
    public void storedLanguageIsAppliedOnEveryStart() {
        MyUtils.putString(Constants.language, "nl");
        ((App) RuntimeEnvironment.getApplication()).onCreate(); // the next start, same preferences
        // English device, yet Dutch titles: the stored choice wins over the locale.
        assertEquals("Locatie", locationTitle());

        MyUtils.putString(Constants.language, "fr");
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        // The unsupported stored value was replaced by Dutch in storage on start, and Dutch is
        // applied.
        assertEquals("nl", MyUtils.getString(Constants.language));
        assertEquals("Locatie", locationTitle());
    }
}
