/*
 * Checks Location, Setting and the two list screens against the stub server under Robolectric.
 * Each test makes its own user through a social login, seeds its settings, opens a screen, and
 * compares what the screen shows with what the server then holds. http() reads and seeds the
 * server directly, and open() waits until a screen's loading dialog has closed. Toggles the server
 * refuses, or flipped while offline, must spring back with an alert. Setting keeps the chosen
 * regions and categories in static lists that the list screens edit and that are sent back as one
 * whole settings object.
 */
package com.norbero;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norbero.constants.Constants;
import com.norbero.utils.MyUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: Location, Setting, SettingRegions and SettingCategories against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass public static void server() { StubServer.start(); }

    @Before public void host() { StubServer.host(); }

    /** The server as a test reads or seeds it: Basic auth, JSON in and out. */
    static JSONObject http(String method, String path, String body) throws Exception {
        // Paths are relative to the API base that start() returns.
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("norbero:norbero-api".getBytes()));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes()); }
        }
        // Error statuses are read from the error stream, so a refusal's JSON body comes back
        // instead of getInputStream throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            // The \A delimiter makes Scanner return the whole body as one token. An empty body
            // would make next() throw.
            return new JSONObject(new Scanner(in).useDelimiter("\\A").next());
        }
    }

    /** A new user of its own (a social login creates one) with these settings, logged in. */
    static String freshUser(String settings) throws Exception {
        // A nanoTime email gives every call a new user, so no test sees another's settings,
        // location or devices.
        String token = http("POST", "users/google", "{\"user\":{\"email\":\"u" + System.nanoTime()
                + "@example.com\"},\"social\":{\"token\":\"t\"}}").getString("user_token");
        // Settings are seeded before the token is stored for the app, so any screen opened
        // afterwards loads them.
        http("PUT", "settings?user_token=" + token, "{\"settings\":" + settings + "}");
        MyUtils.putString("user_token", token);
        return token;
    }

    static String settings(String token) throws Exception {
        return http("GET", "settings?user_token=" + token, null).getJSONObject("settings").toString();
    }

    static boolean until(Callable<Boolean> done) {
        // Server reads inside a wait may throw. A throw counts as "not yet", so polling continues.
        return StubServer.idleUntil(() -> { try { return done.call(); } catch (Exception e) { return false; } });
    }

    static CharSequence alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only an AlertDialog's message counts. A progress or other dialog gives null, which never
        // equals an expected text.
        return d instanceof AlertDialog ? ((TextView) d.findViewById(android.R.id.message)).getText() : null;
    }

    /** Starts a screen and waits until its loading dialog came and went (its GET answered). */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        Dialog before = MyUtils.pDialog;
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // MyUtils.pDialog is shared across screens. Waiting for a different instance that is no
        // longer showing ties the wait to this screen's request, not to an earlier one.
        assertTrue(StubServer.idleUntil(() -> MyUtils.pDialog != before && !MyUtils.pDialog.isShowing()));
        return screen;
    }

    @Test
    public void locationFillsSavesAndRegistersTheDevice() throws Exception {
        String token = freshUser("{}");
        // The registration id must be stored before Location opens, because that id is what the
        // device record should carry.
        assertTrue(StubServer.idleUntil(() -> !MyUtils.getStringAnother(Constants.gcm_registration_id).isEmpty()));
        Location screen = open(Location.class, null);
        // The device is sent in the background, and exactly one record under this user shows it
        // was sent once.
        assertTrue(until(() -> http("GET", "device_token?user_token=" + token, null).getJSONArray("devices").length() == 1));
        JSONObject device = http("GET", "device_token?user_token=" + token, null).getJSONArray("devices").getJSONObject(0);
        assertEquals("a1b2c3d4e5f60718", device.getString("device_id"));
        assertEquals(MyUtils.getStringAnother(Constants.gcm_registration_id), device.getString("reg_id"));

        ((EditText) screen.findViewById(R.id.et_location)).setText(" Venlo–Blerick ");
        // The surrounding spaces are trimmed before saving, while the inner dash survives the
        // round trip unchanged.
        screen.findViewById(R.id.layout_submit_location).performClick();
        // peek leaves the intent in place for the next line to take and check.
        assertTrue(StubServer.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Venlo–Blerick", http("GET", "location?user_token=" + token, null).getString("location"));

        // A new screen shows the location loaded back from the server.
        Location again = open(Location.class, null);
        assertEquals("Venlo–Blerick", ((EditText) again.findViewById(R.id.et_location)).getText().toString());
    }

    @Test
    public void locationGatewayErrorPageShowsServerError() throws Exception {
        freshUser("{}");
        StubServer.failingGateway();
        Location screen = Robolectric.buildActivity(Location.class).setup().get();
        String error = screen.getString(R.string.text_server_error);
        // The initial load through the failing gateway already shows the server-error alert.
        assertTrue(StubServer.idleUntil(() -> error.equals(alertText())));
        ((EditText) screen.findViewById(R.id.et_location)).setText("Venlo");
        // Remembered so the submit's alert is told apart from the load's alert, which has the same
        // text.
        Dialog first = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.layout_submit_location).performClick();
        assertTrue(StubServer.idleUntil(() -> ShadowDialog.getLatestDialog() != first && error.equals(alertText())
                && !MyUtils.pDialog.isShowing()));
    }

    @Test
    public void locationEmptyAsksWithoutRequestAndCloseOpensHome() throws Exception {
        String token = freshUser("{}");
        Location screen = open(Location.class, null);
        ((EditText) screen.findViewById(R.id.et_location)).setText("  ");
        screen.findViewById(R.id.layout_submit_location).performClick();
        // A blank entry is caught on the screen: a prompt, no new screen, and the server's
        // location stays empty.
        assertEquals("Please enter your location.", alertText());
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.iv_close_dialog).performClick();
        // Closing still leads to Home with nothing saved.
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", http("GET", "location?user_token=" + token, null).getString("location"));
    }

    @Test
    public void settingLoadsPushAndSendsWholeSettings() throws Exception {
        String token = freshUser("{\"push\":1,\"push_categories\":[1,2],\"push_regions\":[3]}");
        Setting screen = open(Setting.class, null);
        ToggleButton push = screen.findViewById(R.id.toggle_push_notification);
        assertTrue(push.isChecked());
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.tv_version)).getText().toString());
        // loading alone changes nothing on the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Compared as exact JSON text, so key order and number format matter.
        assertEquals("{\"push\":1,\"push_categories\":[1,2],\"push_regions\":[3]}", settings(token));

        push.performClick();
        // Turning push off sends push 0 together with the unchanged category and region lists.
        assertTrue(until(() -> settings(token).equals("{\"push\":0,\"push_categories\":[1,2],\"push_regions\":[3]}")));
        assertFalse(push.isChecked());
    }

    @Test
    public void settingTurnsPushBackWhenRefusedOrOffline() throws Exception {
        String token = freshUser("{\"push\":0,\"push_categories\":[],\"push_regions\":[]}");
        Setting screen = open(Setting.class, null);
        ToggleButton push = screen.findViewById(R.id.toggle_push_notification);
        // The server answers this token with "Invalid user token", so the next save is refused.
        MyUtils.putString("user_token", "refused");
        push.performClick();
        assertTrue(StubServer.idleUntil(() -> !push.isChecked()));
        assertEquals("Invalid user token", alertText());
        // Ten short sleeps with looper drains give any follow-up from the spring-back time to act
        // before the toggle is checked again.
        for (int i = 0; i < 10; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertFalse(push.isChecked()); // turned back once, and no new request from that

        // With no active network, the toggle springs back at once without waiting for a server
        // answer and shows the internet message. The stored settings stay as seeded.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        push.performClick();
        assertFalse(push.isChecked());
        assertEquals(screen.getString(R.string.text_internet), alertText());
        assertEquals("{\"push\":0,\"push_categories\":[],\"push_regions\":[]}", settings(token));
    }

    @Test
    public void settingLinksOpenWebPages() {
        // No user or wait is needed, since these rows only start activities.
        Setting screen = Robolectric.buildActivity(Setting.class).setup().get();
        int[] ids = {R.id.layout_about, R.id.layout_sponsor, R.id.tv_ratting, R.id.tv_facebook, R.id.tv_twitter};
        String[] links = {"https://www.traffic-alerts.example/over-ons", "https://www.traffic-alerts.example/sponsor-programma",
                "https://play.google.com/store/apps/details?id=com.norbero", "https://www.facebook.com/TrafficAlertsExample/",
                "https://twitter.com/trafficalertsexample"};
        // ids and links are paired by index, and each row must open AppWebView with its link and
        // the app name as title.
        for (int i = 0; i < ids.length; i++) {
            screen.findViewById(ids[i]).performClick();
            Intent web = shadowOf(screen).getNextStartedActivity();
            assertEquals(AppWebView.class.getName(), web.getComponent().getClassName());
            assertEquals(links[i], web.getStringExtra("link"));
            assertEquals(screen.getString(R.string.app_name), web.getStringExtra("title"));
        }
    }

    /** Opens Setting (it loads the user's lists), then the list screen its row opens. */
    static ListView openList(int row, Class<? extends Activity> type) {
        Setting setting = open(Setting.class, null);
        setting.findViewById(row).performClick();
        // Both list screens use the lv_regions list id.
        return open(type, shadowOf(setting).getNextStartedActivity()).findViewById(R.id.lv_regions);
    }

    static CompoundButton toggle(ListView list, int i) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame: rows redrawn
        return list.getChildAt(i).findViewById(R.id.toggle_region);
    }

    static String name(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void regionsListToggleAndTurnBackWhenRefused() throws Exception {
        String token = freshUser("{\"push\":1,\"push_categories\":[2],\"push_regions\":[3]}");
        ListView list = openList(R.id.layout_regions, SettingRegions.class);
        // Three regions are shown, and toggles follow the seeded push_regions: only region 3 is
        // checked.
        assertEquals(3, list.getChildCount());
        assertEquals("Zuid-Limburg", name(list, 2));
        assertFalse(toggle(list, 0).isChecked());
        assertTrue(toggle(list, 2).isChecked());

        toggle(list, 0).performClick();
        // Checking region 1 appends it after the seeded 3, so the static list keeps insertion
        // order, and the whole settings go to the server.
        assertEquals("[3, 1]", Setting.listRegions.toString());
        assertTrue(until(() -> settings(token).equals("{\"push\":1,\"push_categories\":[2],\"push_regions\":[3,1]}")));

        MyUtils.putString("user_token", "refused");
        toggle(list, 1).performClick();
        // With a refused token, the click on row 1 springs back and the static list is left as it
        // was.
        assertTrue(StubServer.idleUntil(() -> !toggle(list, 1).isChecked()));
        assertEquals("Invalid user token", alertText());
        assertEquals("[3, 1]", Setting.listRegions.toString());
    }

    @Test
    public void categoriesListAndToggleOffSendsWholeSettings() throws Exception {
        String token = freshUser("{\"push\":1,\"push_categories\":[2,5],\"push_regions\":[3]}");
        ListView list = openList(R.id.layout_categories, SettingCategories.class);
        // Seven categories are counted on the adapter, and toggles follow the seeded ids 2 and 5.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Lasercontrole", name(list, 1));
        assertTrue(toggle(list, 1).isChecked());
        assertFalse(toggle(list, 2).isChecked());

        toggle(list, 1).performClick();
        // Unchecking category 2 removes it and leaves [5].
        assertEquals("[5]", Setting.listCategories.toString());
        assertTrue(until(() -> settings(token).equals("{\"push\":1,\"push_categories\":[5],\"push_regions\":[3]}")));

        MyUtils.putString("user_token", "refused");
        toggle(list, 2).performClick();
        assertTrue(StubServer.idleUntil(() -> !toggle(list, 2).isChecked()));
        // The refused check of row 2 is turned back, and the list still holds only 5.
        assertEquals("[5]", Setting.listCategories.toString());
    }
}
