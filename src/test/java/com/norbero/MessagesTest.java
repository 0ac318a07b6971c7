/*
 * Robolectric tests of the signed-in Home screen, run against the stub server. They cover the four
 * message pages, the ad banner, HomeDetails with its status vote, the map tab and the five-minute
 * reload. Before each test a user token and id are stored and the static fix and ad fields are
 * reset. Most tests then call fix, which grants location and simulates a GPS fix, before building
 * Home. Helpers reach a page's views through Home's container fragment and its child fragments,
 * and they wait with StubServer.idleUntil. Some helpers read the server's own copy of the
 * messages, so the screens can be compared with it.
 */
package com.norbero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.*;
import com.norbero.constants.*;
import com.norbero.fragment.*;
import com.norbero.gson.GsonMessagesResult;
import com.norbero.utils.MyUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static android.view.View.VISIBLE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: Home's four pages, ads, HomeDetails with its status vote, the map tab. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Both location permissions. The tests grant or deny them together and pass them back as the
     * answer to request 117.
     */
    static final String[] LOC = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    /**
     * Pin drawables indexed by message category id. The map test expects each message marker's
     * icon to be PINS[categoryId], so the order must follow the ids 0 to 7.
     */
    static final int[] PINS = {R.drawable.map_pin_flitspaal, R.drawable.map_pin_flitser, R.drawable.map_pin_lasercontrole,
            R.drawable.map_pin_politiecontrole, R.drawable.map_pin_roller_scooter, R.drawable.map_pin_overige,
            R.drawable.map_pin_files, R.drawable.map_pin_omleidingen};
    /**
     * Prefix of the ad page links. The region name appended to it shows which ad was chosen for a
     * given fix.
     */
    static final String AD = "https://www.example.com/sponsor/";

    @BeforeClass public static void server() { StubServer.start(); }

    @Before public void host() {
        StubServer.host();
        // As AppStartTest shows, a stored token counts as signed in. Here Home is built directly
        // with the token already stored.
        MyUtils.putString("user_token", "token-anna-1");
        MyUtils.putString("user_id", "1");
        // A new process: no fix read yet, no ad loaded yet.
        Constants.latitude = Constants.longitude = 0;
        // These statics outlive a single test, so they are cleared here. loaded() relies on UrlAds
        // turning non-empty again.
        AllesPagerFragment.ImgAds = AllesPagerFragment.UrlAds = "";
    }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Location allowed and the device has this fix. */
    static void fix(double lat, double lng) {
        // The permission is granted first. Without it, GPSTracker's permission check fails and no
        // fix is read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOC);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The shadow LocationManager makes this location the last known one for the GPS provider.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    static Home home() { return Robolectric.buildActivity(Home.class).setup().get(); }

    /** Home with this fix, once its pages are loaded. */
    static Home home(double lat, double lng) {
        fix(lat, lng);
        Home h = home();
        loaded(h);
        return h;
    }

    static void loaded(Home h) {
        // The product of the four list sizes is above zero only when every list has at least one
        // row. One condition therefore waits for all four pages and the ad. Page 0 is checked
        // through its Omleidingen section, and pages 1 to 3 through lv_msg.
        assertTrue(StubServer.idleUntil(() -> !AllesPagerFragment.UrlAds.isEmpty() && ids(view(h, 0, R.id.lv_omleidingen)).size()
                * ids(view(h, 1, R.id.lv_msg)).size() * ids(view(h, 2, R.id.lv_msg)).size() * ids(view(h, 3, R.id.lv_msg)).size() > 0));
    }

    static Fragment container(Home h) { return h.getSupportFragmentManager().findFragmentById(R.id.container); }

    /**
     * Child fragments are taken in pager order: 0 Alles, 1 Flits Limburg, 2 Files, 3 Omleidingen,
     * the same order as the headers.
     */
    static Fragment page(Home h, int page) { return container(h).getChildFragmentManager().getFragments().get(page); }

    static View pv(Home h, int page) { return page(h, page).getView(); }

    static <T extends View> T view(Home h, int page, int id) { return pv(h, page).findViewById(id); }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static String text(View v, int... ids) {
        String s = "";
        // Each text gets a leading space and the result is trimmed. Two views holding "A" and "B"
        // give "A B".
        for (int id : ids) s += " " + ((TextView) v.findViewById(id)).getText();
        return s.trim();
    }

    /** V or G per view: visible or gone. */
    static String vis(View root, int... ids) {
        String s = "";
        // Any state other than VISIBLE, INVISIBLE included, counts as G.
        for (int id : ids) s += root.findViewById(id).getVisibility() == VISIBLE ? "V" : "G";
        return s;
    }

    /**
     * Runs the main looper tasks that are due now, without moving its clock forward.
     */
    static void idle() { shadowOf(getMainLooper()).idle(); }

    static List<Integer> ids(ListView lv) {
        List<Integer> out = new ArrayList<>();
        // Every row must be a GsonMessagesResult, or the cast throws.
        for (int i = 0; i < lv.getCount(); i++) out.add(((GsonMessagesResult) lv.getItemAtPosition(i)).getId());
        return out;
    }

    /** Taps the row of message id in a page's list and opens the HomeDetails it starts. */
    static HomeDetails details(Home h, int page, int list, int id, String fromAndNum) {
        ListView lv = view(h, page, list);
        // The row is found by message id rather than by position, so a change in the server's
        // order still opens the same message.
        shadowOf(lv).performItemClick(ids(lv).indexOf(id));
        Intent i = shadowOf(h).getNextStartedActivity();
        // from is the page number plus one, and 5 for the map. num is the group: 1 Flits Limburg,
        // 2 Files, 3 Omleidingen. A Files row on page index 0 gives "1/2".
        assertEquals(fromAndNum, i.getStringExtra("from") + "/" + i.getStringExtra("num"));
        HomeDetails d = Robolectric.buildActivity(HomeDetails.class, i).setup().get();
        // Lets the work HomeDetails posts during setup finish before the caller reads its views.
        idle();
        return d;
    }

    /** The messages the server keeps, by id. */
    static Map<Integer, JsonObject> serverMessages() throws Exception {
        // Reads the messages straight from the server, outside the app, so the tests compare the
        // screens with what the server holds.
        URLConnection c = new URL(Api.MessageGet + "user_token=token-anna-1").openConnection();
        // The request uses the same basic auth scheme as the app's client.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("norbero:norbero-api".getBytes()));
        Map<Integer, JsonObject> out = new LinkedHashMap<>();
        // LinkedHashMap keeps the server's order, which the map test compares with the order of
        // the pins.
        for (JsonElement m : new JsonParser().parse(new InputStreamReader(c.getInputStream(), UTF_8)).getAsJsonObject().getAsJsonArray("messages"))
            out.put(m.getAsJsonObject().get("id").getAsInt(), m.getAsJsonObject());
        return out;
    }

    /**
     * Fetched again on every call, so a vote just made shows up in the result.
     */
    static String updates(int id) throws Exception { return serverMessages().get(id).get("updates").getAsString(); }

    /** Home loaded from a second stub server that holds only the messages of these categories (the client's proxy). */
    static void withMessagesOf(List<Integer> keep, java.util.function.Consumer<Home> check) throws Exception {
        // The stub script and a filtered copy of its data go into a new temp directory, so the
        // shared files under stubs stay unchanged.
        Path dir = Files.createTempDirectory("stub");
        Files.copy(Paths.get("stubs/server.py"), dir.resolve("server.py"));
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/data.json")), UTF_8)).getAsJsonObject();
        JsonArray kept = new JsonArray();
        for (JsonElement m : data.getAsJsonArray("messages"))
            if (keep.contains(m.getAsJsonObject().get("message_category_id").getAsInt())) kept.add(m);
        data.add("messages", kept);
        Files.write(dir.resolve("data.json"), data.toString().getBytes(UTF_8));
        // The app's client is routed through the second server as an HTTP proxy. The value launch
        // returns is used as the proxy port.
        App.client.setProxy("127.0.0.1", StubServer.launch(dir.resolve("server.py").toString()));
        try {
            Home h = home();
            // The last page loaded (one request at a time) has the Omleidingen messages or tv_err.
            assertTrue(StubServer.idleUntil(() -> ids(view(h, 3, R.id.lv_msg)).size() > 0 || vis(pv(h, 3), R.id.tv_err).equals("V")));
            idle();
            check.accept(h);
        } finally {
            // Runs even when a check fails, so later code does not stay on the second server.
            StubServer.direct();
        }
    }

    static GoogleMap mapTab(Home h) {
        // Home holds its tab views in static fields, so the tab can be clicked without looking it
        // up.
        Home.tv_tab_map.performClick();
        idle();
        GoogleMap map = ((MapView) container(h).getView().findViewById(R.id.map)).getMap();
        // The map counts as loaded once its camera has been set.
        assertTrue(StubServer.idleUntil(() -> map.getCamera() != null));
        return map;
    }

    @Test public void homeHasFourPagesHeadersSwitchThemAndMapTabSwaps() {
        Home h = home(50.85, 5.69);
        View hf = container(h).getView();
        assertEquals(4, HomeFragment.vp_msg.getAdapter().getCount());
        int[] headers = {R.id.tv_header_all, R.id.tv_header_flits_limburg, R.id.tv_header_files, R.id.tv_header_omleidingen};
        // Headers are clicked from last to first, so every click moves the pager away from the
        // page already shown. Starting at 0 would check the first page without any move.
        for (int i = 3; i >= 0; i--) {
            hf.findViewById(headers[i]).performClick();
            idle();
            assertEquals(i, HomeFragment.vp_msg.getCurrentItem());
            for (int j = 0; j < 4; j++) {
                TextView t = hf.findViewById(headers[j]);
                // Only the current page's header is white and underlined; every other header is in
                // the menu colour without an underline.
                assertEquals(app().getColor(j == i ? R.color.white : R.color.color_menu), t.getCurrentTextColor());
                assertEquals(j == i, (t.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
            }
        }
        int primary = app().getColor(R.color.colorPrimary), gray = app().getColor(R.color.dark_gray);
        mapTab(h);
        assertTrue(container(h) instanceof MapFragment);
        // Colours are joined as "messages tab/map tab"; the active tab takes colorPrimary and the
        // other dark gray.
        assertEquals(gray + "/" + primary, Home.tv_tab_messages.getCurrentTextColor() + "/" + Home.tv_tab_map.getCurrentTextColor());
        Home.tv_tab_messages.performClick();
        idle();
        assertTrue(container(h) instanceof HomeFragment);
        assertEquals(primary + "/" + gray, Home.tv_tab_messages.getCurrentTextColor() + "/" + Home.tv_tab_map.getCurrentTextColor());
    }

    @Test public void allesSplitsByCategoryAndEachPageGetsItsCategories() {
        Home h = home(50.85, 5.69);
        int[] sections = {R.id.lv_flitslimburg, R.id.lv_files, R.id.lv_omleidingen};
        // The message ids the stub data seeds for each section, in the same order as sections.
        List<List<Integer>> seeded = Arrays.asList(Arrays.asList(1, 2, 3, 4, 5), Arrays.asList(6, 7), Arrays.asList(8, 9));
        for (int s = 0; s < 3; s++) {
            ListView lv = view(h, 0, sections[s]);
            assertTrue(ids(lv).containsAll(seeded.get(s)));
            for (int i = 0; i < lv.getCount(); i++) {
                int category = ((GsonMessagesResult) lv.getItemAtPosition(i)).getMessageCategoryId();
                // Alles must put categories below 6 in Flits Limburg, 6 in Files and 7 in
                // Omleidingen. 5 + s gives 6 for s = 1 and 7 for s = 2.
                assertTrue(s == 0 ? category < 6 : category == 5 + s);
            }
            // The section's own page holds exactly these messages: the server filtered by its ids.
            assertEquals(ids(lv), ids(view(h, s + 1, R.id.lv_msg)));
        }
        // With every section filled, all three headings show and tv_err is gone.
        assertEquals("VVVG", vis(pv(h, 0), R.id.tv_heading_flitslimburg, R.id.tv_heading_files, R.id.tv_heading_omleidingen, R.id.tv_err));
        ListView flits = view(h, 0, R.id.lv_flitslimburg);
        int[] row = {R.id.tv_title, R.id.tv_location, R.id.tv_time};
        // Message 4 has an all-zero published_at, so its time reads text_unknown. Message 1 shows
        // only the HH:mm part, 08:15.
        assertEquals("Markt Sittard " + app().getString(R.string.text_unknown), text(flits.getChildAt(ids(flits).indexOf(4)), row));
        assertEquals("A2 richting Eindhoven Maastricht 08:15", text(flits.getChildAt(ids(flits).indexOf(1)), row));
    }

    @Test public void emptySectionsAreHiddenAndNoMessagesShowsErr() throws Exception {
        fix(50.85, 5.69);
        int[] alles = {R.id.tv_heading_flitslimburg, R.id.lv_flitslimburg, R.id.tv_heading_files, R.id.lv_files,
                R.id.tv_heading_omleidingen, R.id.lv_omleidingen, R.id.tv_err};
        withMessagesOf(Arrays.asList(6), h -> {
            // With only category 6 kept, Alles shows just the Files heading and list. Page 2 is
            // the only page without tv_err, giving "VGV".
            assertEquals("GGVVGGG", vis(pv(h, 0), alles));
            assertEquals("VGV", vis(pv(h, 1), R.id.tv_err) + vis(pv(h, 2), R.id.tv_err) + vis(pv(h, 3), R.id.tv_err));
        });
        // With no messages at all, every Alles section is hidden and only tv_err shows.
        withMessagesOf(Arrays.asList(), h -> assertEquals("GGGGGGV", vis(pv(h, 0), alles)));
    }

    @Test public void pullToRefreshReloadsListAndAd() {
        Home h = home(51.19, 5.98);
        for (int page : new int[]{0, 2}) {
            // Clearing UrlAds lets the wait below tell that the refresh fetched the ad again.
            AllesPagerFragment.UrlAds = "";
            SwipeRefreshLayout swipe = view(h, page, page == 0 ? R.id.swipeContainer : R.id.swipe_msg);
            ListView lv = view(h, page, page == 0 ? R.id.lv_files : R.id.lv_msg);
            Object shown = lv.getItemAtPosition(0);
            // Calling onRefresh directly skips the pull gesture, so the spinner is set by hand.
            // The wait then requires the page to turn it off.
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) page(h, page)).onRefresh();
            assertTrue(StubServer.idleUntil(() -> !swipe.isRefreshing() && !AllesPagerFragment.UrlAds.isEmpty()));
            // The rows now hold the messages of a new answer.
            assertNotSame(shown, lv.getItemAtPosition(0));
            assertTrue(ids(lv).containsAll(Arrays.asList(6, 7)));
            // The fix 51.19, 5.98 selects the midden-limburg ad.
            assertEquals(AD + "midden-limburg", AllesPagerFragment.UrlAds);
        }
    }

    @Test public void grantedLocationBuildsPagerWithFixAndShowsNearestAd() throws Exception {
        Home h = home();
        // Before the permission answer, Home has not built the pager yet.
        assertNull(HomeFragment.vp_msg.getAdapter());
        // 117 is the location request code Home uses; the answer below is replayed with it.
        assertEquals(117, shadowOf(h).getLastRequestedPermission().requestCode);
        fix(51.37, 6.17);
        // 0 is PERMISSION_GRANTED, given for both permissions.
        h.onRequestPermissionsResult(117, LOC, new int[]{0, 0});
        loaded(h);
        assertEquals(51.37, Constants.latitude, 1e-9);
        assertEquals(AD + "noord-limburg", AllesPagerFragment.UrlAds);
        ImageView ad = view(h, 0, R.id.iv_ad_flits);
        // Picasso hands the downloaded image (the server's is 320x50) over after a short delay on the clock.
        for (int k = 0; k < 100 && ((BitmapDrawable) ad.getDrawable()).getBitmap().getHeight() != 50; k++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(50, ((BitmapDrawable) ad.getDrawable()).getBitmap().getHeight());
        ad.performClick();
        Intent web = shadowOf(h).getNextStartedActivity();
        assertEquals(AppWebView.class.getName(), web.getComponent().getClassName());
        assertEquals(AD + "noord-limburg", web.getStringExtra("link"));
    }

    @Test public void deniedLocationExplainsThenBuildsPagerWithoutFix() {
        Home h = home();
        // -1 is PERMISSION_DENIED, given for both permissions.
        h.onRequestPermissionsResult(117, LOC, new int[]{-1, -1});
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.text_location_permission_require_msg), text(d.getWindow().getDecorView(), android.R.id.message));
        // The positive button of the explanation dialog leaves the pager unbuilt and opens a
        // further dialog. That dialog's negative button goes on without a fix.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(HomeFragment.vp_msg.getAdapter());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        loaded(h);
        // Without a fix the latitude stays 0, and the zuid-limburg ad is chosen.
        assertEquals(0, Constants.latitude, 0);
        assertEquals(AD + "zuid-limburg", AllesPagerFragment.UrlAds);
    }

    @Test public void grantedWithoutFixSettingsOpensLocationSettingsAndBuildsPager() {
        Home h = home();
        // The permission is granted but no location is simulated, so getLocation finds no fix.
        // Home then shows a dialog whose positive button opens the location settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOC);
        h.onRequestPermissionsResult(117, LOC, new int[]{0, 0});
        // Drops any earlier started intents, so the next one read is the one the button starts.
        shadowOf(h).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(h).getNextStartedActivity().getAction());
        // The pager is still built after the settings screen has been opened.
        loaded(h);
    }

    static long alerts(String message) {
        // Counts every shown AlertDialog with exactly this message, not only the latest one,
        // because the pages fail one after another.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && message.equals(text(d.getWindow().getDecorView(), android.R.id.message))).count();
    }

    @Test public void gatewayErrorPageOnEachPageAndTheMapShowsServerError() throws Exception {
        fix(50.85, 5.69);
        StubServer.failingGateway();
        Home h = home();
        String error = app().getString(R.string.text_server_error);
        // Each of the four pages shows its own server-error alert.
        assertTrue(StubServer.idleUntil(() -> alerts(error) == 4));
        Home.tv_tab_map.performClick();
        // The map's request adds a fifth alert, and the shared pDialog it opened must be closed
        // again.
        assertTrue(StubServer.idleUntil(() -> alerts(error) == 5 && !MyUtils.pDialog.isShowing()));
    }

    @Test public void rowTapOpensDetailsOfExactlyThatMessage() {
        Home h = home(50.85, 5.69);
        // Each row holds the page, the list, the message id, the expected from/num extras and the
        // title HomeDetails must show.
        Object[][] rows = {{0, R.id.lv_flitslimburg, 2, "1/1", "N280 Ringweg"}, {0, R.id.lv_files, 7, "1/2", "A76 Nuth"},
                {0, R.id.lv_omleidingen, 9, "1/3", "N271 werkzaamheden"}, {1, R.id.lv_msg, 5, "2/1", "A79 Valkenburg"},
                {2, R.id.lv_msg, 6, "3/2", "A2 Kerensheide"}, {3, R.id.lv_msg, 8, "4/3", "Maasboulevard afgesloten"}};
        for (Object[] r : rows)
            assertEquals(r[4], text(root(details(h, (int) r[0], (int) r[1], (int) r[2], (String) r[3])), R.id.tv_title));
    }

    @Test public void detailsShowTheMessageItsDistanceAndPin() throws Exception {
        Home h = home(50.90, 5.75);
        HomeDetails d = details(h, 2, R.id.lv_msg, 6, "3/2");
        assertEquals("A2 Kerensheide Stein 5 km file door een ongeval Files 08:55", text(root(d),
                R.id.tv_title, R.id.tv_location, R.id.tv_desc, R.id.tv_report_type, R.id.tv_time_details));
        float[] m = new float[1];
        // The expected distance from the fix to message 6 in km, with two decimals, put in place
        // of X in text_km.
        Location.distanceBetween(50.90, 5.75, 50.958, 5.786, m);
        assertEquals(app().getString(R.string.text_km).replace("X", String.format("%.2f", m[0] / 1000.0)), text(root(d), R.id.tv_km_details));
        assertEquals(updates(6), text(root(d), R.id.tv_update));
        Marker pin = ((MapView) d.findViewById(R.id.map_location)).getMap().getMarkers().get(0);
        // Message 6 has coordinates, so its map shows one marker with the Files pin at its
        // latitude.
        assertEquals("V/" + R.drawable.map_pin_files + "/50.958", vis(root(d), R.id.map_location) + "/"
                + pin.getIcon().getResourceId() + "/" + pin.getPosition().latitude);
        // Unknown: an all-zero time; no coordinates (and no map); no fix.
        String unknown = app().getString(R.string.text_unknown);
        // Message 4's all-zero published_at makes the detail time read text_unknown.
        assertEquals(unknown, text(root(details(h, 0, R.id.lv_flitslimburg, 4, "1/1")), R.id.tv_time_details));
        d = details(h, 0, R.id.lv_files, 7, "1/2");
        // Message 7 has no coordinates. Its distance is unknown, the map is gone and the marker
        // list prints as "[]".
        assertEquals(unknown + "G[]", text(root(d), R.id.tv_km_details) + vis(root(d), R.id.map_location)
                + ((MapView) d.findViewById(R.id.map_location)).getMap().getMarkers());
        // With location denied after Home has loaded, message 1 still shows its map, but without a
        // fix its distance reads unknown.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOC);
        d = details(h, 1, R.id.lv_msg, 1, "2/1");
        assertEquals(unknown + "V", text(root(d), R.id.tv_km_details) + vis(root(d), R.id.map_location));
    }

    @Test public void statusVoteIsRecordedAndTheAnswerShown() throws Exception {
        HomeDetails d = details(home(50.85, 5.69), 3, R.id.lv_msg, 8, "4/3");
        // Appending "0x 0x" guarantees at least two numbers even when updates is empty. The first
        // two numbers are the "still there" and "nothing seen" counts: "3x nog aanwezig, 1x niets
        // gezien" gives 3 and 1, and "" gives 0 and 0.
        String[] n = (updates(8) + "0x 0x").split("\\D+");
        int[] votes = {Integer.parseInt(n[0]), Integer.parseInt(n[1])};
        int[] buttons = {R.id.tv_exist, R.id.tv_nothing_to_see};
        for (int v = 0; v < 2; v++) {
            // The current latest dialog is kept, so the wait ends only when a new AlertDialog
            // appears.
            Object last = ShadowDialog.getLatestDialog();
            d.findViewById(buttons[v]).performClick();
            assertTrue(StubServer.idleUntil(() -> ShadowDialog.getLatestDialog() != last && ShadowDialog.getLatestDialog() instanceof AlertDialog));
            assertEquals("Thank you for your update", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
            votes[v]++;
            // The server's text must show each vote counted exactly once.
            assertEquals(votes[0] + "x nog aanwezig, " + votes[1] + "x niets gezien", updates(8));
        }
        // Once the gateway fails, a vote must end in the server-error alert.
        StubServer.failingGateway();
        d.findViewById(R.id.tv_exist).performClick();
        String error = app().getString(R.string.text_server_error);
        assertTrue(StubServer.idleUntil(() -> error.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message))));
    }

    @Test public void mapTabPinsEveryMessageCentresOnFixElseFitsAllAndOpensDetails() throws Exception {
        fix(50.85, 5.69);
        Home h = home();
        GoogleMap map = mapTab(h);
        List<String> fixed = new ArrayList<>();
        List<Integer> dynamic = new ArrayList<>();
        Marker six = null;
        for (Marker m : map.getMarkers()) {
            String pin = m.getTitle() + "/" + m.getSnippet() + "/" + m.getPosition().latitude + "/" + m.getIcon().getResourceId();
            // Fixed cameras carry the tag -1. Message pins carry their index in
            // MapFragment.listDynamic as a string.
            if (m.getTag().equals(-1)) {
                fixed.add(pin);
                continue;
            }
            GsonMessagesResult g = MapFragment.listDynamic.get(Integer.parseInt((String) m.getTag()));
            // A message pin's title is the location name and its snippet the message title. Its
            // icon is PINS at the category id.
            assertEquals(g.getLocationName() + "/" + g.getTitle() + "/" + Double.parseDouble(g.getLocLat()) + "/" + PINS[g.getMessageCategoryId()], pin);
            dynamic.add(g.getId());
            if (g.getId() == 6) six = m;
        }
        int p = R.drawable.map_pin_flitspaal;
        // The three fixed cameras from the stub data, in order, each with the flitspaal pin.
        assertEquals(Arrays.asList("A2 Urmond/Flitspaal A2/50.993/" + p, "N280 Roermond/Flitspaal N280/51.189/" + p, "A73 Venlo/Flitspaal A73/51.36/" + p), fixed);
        List<Integer> withCoords = new ArrayList<>();
        for (JsonObject m : serverMessages().values()) if (!m.get("loc_lat").getAsString().isEmpty()) withCoords.add(m.get("id").getAsInt());
        // Every message with a non-empty loc_lat gets exactly one pin, in the server's order.
        assertEquals(withCoords, dynamic);
        // With a fix, the camera centres on it at zoom 14.
        assertEquals("50.85/14.0", map.getCamera().target.latitude + "/" + map.getCamera().zoom);
        map.clickInfoWindow(map.getMarkers().get(0));
        // Tapping a fixed camera's info window starts nothing.
        assertNull(shadowOf(h).getNextStartedActivity());
        map.clickInfoWindow(six);
        Intent i = shadowOf(h).getNextStartedActivity();
        // from 5 marks the map as the source of the detail screen.
        assertEquals("5", i.getStringExtra("from"));
        assertEquals("A2 Kerensheide", text(root(Robolectric.buildActivity(HomeDetails.class, i).setup().get()), R.id.tv_title));
        // A map that is ready only after the answer came still gets every pin.
        GoogleMap late = new GoogleMap();
        ((MapFragment) container(h)).onMapReady(late);
        assertEquals(map.getMarkers().size(), late.getMarkers().size());
        // Without a fix the camera fits all pins.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOC);
        Home.tv_tab_messages.performClick();
        map = mapTab(h);
        // The bounds start at the opposite extremes, so the first marker sets both of them.
        double south = 90, north = -90;
        for (Marker m : map.getMarkers()) {
            south = Math.min(south, m.getPosition().latitude);
            north = Math.max(north, m.getPosition().latitude);
        }
        // No target means the camera was set from bounds. The bounds must span the southernmost
        // and northernmost pins.
        assertNull(map.getCamera().target);
        assertEquals(south + "/" + north, map.getCamera().bounds.southwest.latitude + "/" + map.getCamera().bounds.northeast.latitude);
    }

    @Test public void everyFiveMinutesTheVisibleTabReloads() {
        Home h = home(50.85, 5.69);
        Fragment messages = container(h);
        // After 299 s on the looper clock the same fragment is still shown. One more second
        // replaces it with a new HomeFragment.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertSame(messages, container(h));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(container(h) instanceof HomeFragment && container(h) != messages);
        loaded(h);
        mapTab(h);
        Fragment map = container(h);
        // On the map tab, the same five minutes bring a new MapFragment instead.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(container(h) instanceof MapFragment && container(h) != map);
    }
}
