/*
 * Drives the report flow end to end under Robolectric against the stub server. Home opens Report,
 * which loads the categories. ReportTypes picks local or car road and opens ReportSubmit, which
 * validates the form, asks for storage permission for a photo, goes through the camera or gallery
 * and CropActivity, then sends the report and its photo and returns to Home. The helpers chain
 * screens by taking each started intent and building the activity it names. They then read the
 * server back over HTTP to check what was stored. categories() must run before a successful
 * submit, since ReportSubmit looks up the category id in Report.list.
 */
package com.norbero;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.constants.Constants;
import com.norbero.crop.CropActivity;
import com.norbero.utils.MyUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: Home → Report → ReportTypes → ReportSubmit (→ crop) → stub server → Home. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @BeforeClass public static void server() { StubServer.start(); }

    /**
     * Stores a user token and id before each test, so every screen that calls the server sends the
     * same logged-in user.
     */
    @Before public void host() {
        StubServer.host();
        MyUtils.putString("user_token", "token-anna-1");
        MyUtils.putString("user_id", "1");
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Checks that the intent really targets the expected class before Robolectric builds the
        // activity through setup().
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static ReportSubmit submitScreen(int position, int button) {
        // The position travels as a string extra, as Report sends it. Clicking a road-type button
        // on ReportTypes starts ReportSubmit, and that started intent is what gets opened.
        ReportTypes types = open(ReportTypes.class, new Intent(RuntimeEnvironment.getApplication(), ReportTypes.class)
                .putExtra("position", "" + position));
        types.findViewById(button).performClick();
        return open(ReportSubmit.class, shadowOf(types).getNextStartedActivity());
    }

    /** ReportSubmit sends the id of Report.list at its position: Report loads the list. */
    private static void categories() {
        // Report.list is static and outlives a test, so it is emptied first. Waiting for exactly
        // seven entries then proves it holds the server's fresh answer.
        Report.list.clear();
        Robolectric.buildActivity(Report.class).setup();
        assertTrue(StubServer.idleUntil(() -> Report.list.size() == 7));
    }

    private static String alert() {
        // Reads the message of whichever dialog was shown last, so each check follows the action
        // that raised it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A GET on the stub server as the app would send it, Basic auth up front. */
    private static byte[] get(String path) throws Exception {
        // start() returns the API base that SettingsTest appends paths to. Removing "/api/" leaves
        // the host root, so paths here carry their own "/api/" or "/photos/" prefix.
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start().replace("/api/", "") + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("norbero:norbero-api".getBytes()));
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String messages(String categories) throws Exception {
        // An empty categories value is used below both as a before-and-after snapshot and to poll
        // for a newly stored report.
        return new String(get("/api/messages?user_token=token-anna-1&categories=" + categories), "UTF-8");
    }

    /** Fills the form, sends it and returns Home as ReportSubmit opens it. */
    private static Home send(ReportSubmit submit, String road) {
        ((EditText) submit.findViewById(R.id.et_city)).setText("Venlo");
        ((EditText) submit.findViewById(R.id.et_road)).setText(road);
        ((EditText) submit.findViewById(R.id.et_desc)).setText("Radar bij de brug");
        ShadowActivity s = shadowOf(submit);
        // Drains intents started earlier, such as camera or crop steps, so the intent taken after
        // the click can only be the one the submit starts.
        while (s.getNextStartedActivity() != null) {
        }
        submit.findViewById(R.id.tv_submit).performClick();
        Intent[] next = new Intent[1];
        // The submit answers in the background, so the looper is idled until an activity is
        // started. The one-element array lets the lambda hand that intent out.
        assertTrue(StubServer.idleUntil(() -> (next[0] = s.getNextStartedActivity()) != null));
        return open(Home.class, next[0]);
    }

    /**
     * The host's MediaStore, which Robolectric lacks: the platform asks it to scan the camera's
     * file:// output (targetSdk below 30) and takes the Uri it answers; here the file's own.
     */
    public static class Media extends ContentProvider {
        /**
         * arg is the path being scanned. Answering with that file's own Uri keeps the camera
         * output at the path the test writes to. Every other operation returns null, zero or true
         * and does nothing.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void homeOpensReportWithServerCategoriesAndTapOpensTypes() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // On Home, the back-text view is what opens Report.
        home.findViewById(R.id.tv_back_text).performClick();
        Report report = open(Report.class, shadowOf(home).getNextStartedActivity());
        ListView lv = report.findViewById(R.id.lv_report);
        // The adapter fills only after the server answers, hence the wait on its count.
        assertTrue(StubServer.idleUntil(() -> lv.getAdapter().getCount() == 7));
        assertEquals("Flitser", lv.getAdapter().getItem(0));
        assertEquals("Omleidingen", lv.getAdapter().getItem(6));
        // Row 5 must be passed on as the string "5", the index ReportSubmit later uses to find the
        // category.
        shadowOf(lv).performItemClick(5);
        Intent types = shadowOf(report).getNextStartedActivity();
        assertEquals(ReportTypes.class.getName(), types.getComponent().getClassName());
        assertEquals("5", types.getStringExtra("position"));
    }

    @Test
    public void roadTypeSetsTitlesAndHints() {
        // Local road keeps the plain city title and road hint, while car road switches to the
        // secondary titles and hint.
        ReportSubmit local = submitScreen(3, R.id.btn_local_road);
        assertEquals("3", local.getIntent().getStringExtra("position"));
        assertEquals(local.getString(R.string.text_city), ((TextView) local.findViewById(R.id.tv_city_ttl)).getText().toString());
        assertEquals(local.getString(R.string.text_enter_road_name), ((EditText) local.findViewById(R.id.et_road)).getHint().toString());
        ReportSubmit car = submitScreen(3, R.id.btn_car_road);
        assertEquals(car.getString(R.string.text_city_sec), ((TextView) car.findViewById(R.id.tv_city_ttl)).getText().toString());
        assertEquals(car.getString(R.string.text_road_name_sec), ((TextView) car.findViewById(R.id.tv_road_ttl)).getText().toString());
        assertEquals(car.getString(R.string.text_enter_city_sec), ((EditText) car.findViewById(R.id.et_city)).getHint().toString());
    }

    @Test
    public void emptyCityOrRoadAlertsAndSendsNothing() throws Exception {
        // Snapshot of stored messages, compared at the end to show that neither refused click sent
        // anything.
        String before = messages("");
        ReportSubmit submit = submitScreen(0, R.id.btn_local_road);
        // With both fields empty, the city check fails first.
        submit.findViewById(R.id.tv_submit).performClick();
        assertEquals(submit.getString(R.string.text_city_empty), alert());
        ((EditText) submit.findViewById(R.id.et_city)).setText("  Venlo ");
        ((EditText) submit.findViewById(R.id.et_road)).setText("   ");
        // A padded city is accepted but a road of only spaces counts as empty, so the fields are
        // judged after trimming.
        submit.findViewById(R.id.tv_submit).performClick();
        assertEquals(submit.getString(R.string.text_road_empty), alert());
        // Focus moves to the field that failed.
        assertTrue(submit.findViewById(R.id.et_road).hasFocus());
        // The pause and looper drain give any request the clicks might have started time to reach
        // the server before the second snapshot.
        Thread.sleep(300);
        StubServer.idleUntil(() -> true);
        assertEquals(before, messages(""));
        assertEquals(null, shadowOf(submit).getNextStartedActivity());
    }

    @Test
    public void filledReportIsStoredInItsCategoryAndHomeSaysSaved() throws Exception {
        categories();
        // A nanoTime suffix makes the road unique, so the test finds its own report among those
        // stored by earlier tests.
        String road = "Weg-" + System.nanoTime();
        Home home = send(submitScreen(4, R.id.btn_car_road), road);
        // ReportSubmit opens Home with "from" set to "1", which Home answers with the saved alert.
        assertEquals("1", home.getIntent().getStringExtra("from"));
        assertEquals(home.getString(R.string.text_save_success), alert());
        // The report for position 4 is read back under category id 5 and matched as one exact text
        // fragment, so the server's field order and spacing matter.
        String overige = messages("5");
        assertTrue(overige, overige.contains("\"title\": \"" + road + "\", \"description\": \"Radar bij de brug\", "
                + "\"location_name\": \"Venlo\", \"message_category_id\": 5"));
    }

    @Test
    public void gatewayErrorPageForReportOrPhotoShowsServerError() throws Exception {
        categories();
        ReportSubmit submit = submitScreen(0, R.id.btn_local_road);
        String error = submit.getString(R.string.text_server_error);
        ((EditText) submit.findViewById(R.id.et_city)).setText("Venlo");
        String road = "Poort-" + System.nanoTime();
        ((EditText) submit.findViewById(R.id.et_road)).setText(road);
        // With the gateway failing, the report request gets an error page. The wait below needs
        // the server-error alert and a closed progress dialog.
        StubServer.failingGateway();
        submit.findViewById(R.id.tv_submit).performClick();
        assertTrue(StubServer.idleUntil(() -> error.equals(alert()) && !MyUtils.pDialog.isShowing()));

        // The report itself is stored; then the photo upload meets the gateway.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // A 40×40 JPEG in the cache is handed to onActivityResult as the crop result, so the next
        // submit also uploads a photo.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        submit.onActivityResult(Constants.FLAG_CROP, Activity.RESULT_OK, new Intent().putExtra(Constants.image, photo.getPath()));
        // Requests go straight to the server again, so the report itself is stored.
        StubServer.direct();
        // Remembered so the wait can tell the new alert from the earlier one, which has the same
        // text.
        Dialog first = ShadowDialog.getLatestDialog();
        submit.findViewById(R.id.tv_submit).performClick();
        // Polls for up to 200 × 50 ms = 10 s until the report is listed. Only then does the
        // gateway fail again, timed so that the photo upload hits it.
        for (int k = 0; k < 200 && !messages("").contains(road); k++) Thread.sleep(50);
        StubServer.failingGateway();
        assertTrue(StubServer.idleUntil(() -> ShadowDialog.getLatestDialog() != first && error.equals(alert()) && !MyUtils.pDialog.isShowing()));
        // A failed upload must not open Home.
        assertEquals(null, shadowOf(submit).getNextStartedActivity());
    }

    @Test
    public void photoNeedsStoragePermissionThenOffersGalleryCameraCancel() throws Exception {
        ReportSubmit submit = submitScreen(0, R.id.btn_local_road);
        submit.findViewById(R.id.tv_add_photo).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(submit).getLastRequestedPermission();
        // The first tap asks for both storage permissions under request code 114. A denied answer
        // shows the permission message instead of the chooser.
        assertEquals(114, asked.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        submit.onRequestPermissionsResult(114, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(submit.getString(R.string.text_storage_permission_require_msg), alert());

        // The permissions are granted on the application shadow before the granted result arrives,
        // so any later check of the permission state agrees with that result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        submit.onRequestPermissionsResult(114, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.tv_photo_cancel).performClick();
        // Cancel closes the chooser without starting anything.
        assertTrue(!chooser.isShowing());
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        submit.findViewById(R.id.tv_add_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_camera).performClick();
        Intent camera = shadowOf(submit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test plays the camera: it writes a 40×30 PNG at the output Uri's path, then returns
        // RESULT_OK with no data. The screen therefore has to use the Uri it chose itself.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(shot.getPath()));
        shadowOf(submit).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(submit).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The captured image goes on to CropActivity with that same Uri and the square flag set.
        assertEquals(shot, crop.getData());
        assertTrue(crop.getBooleanExtra(Constants.FLAG_IS_SQUARE, false));
    }

    @Test
    public void pickedPhotoIsCroppedAndUploadedForTheNewMessage() throws Exception {
        categories();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // Position 6 is the last of the seven categories.
        ReportSubmit submit = submitScreen(6, R.id.btn_local_road);
        submit.findViewById(R.id.tv_add_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_gallery).performClick();
        Intent pick = shadowOf(submit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picked);
        // The gallery answer is a file Uri of a 60×40 PNG in the cache.
        shadowOf(submit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent cropIntent = shadowOf(submit).getNextStartedActivityForResult().intent;
        // CropActivity runs for real on the intent ReportSubmit started, and its result is already
        // RESULT_OK once setup returns.
        CropActivity crop = open(CropActivity.class, cropIntent);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String path = shadowOf(crop).getResultIntent().getStringExtra(Constants.image);
        assertTrue(path, path.startsWith(Constants.App_ROOT_FOLDER + "/") && path.endsWith(".jpg"));
        BufferedImage jpeg = ImageIO.read(new File(path));
        // A 60×40 input comes out 40×40, a square of the shorter side, written as a JPEG under the
        // app's root folder.
        assertEquals(40, jpeg.getWidth());
        assertEquals(40, jpeg.getHeight());
        // The crop's own result intent goes back to ReportSubmit, as the platform would deliver
        // it.
        shadowOf(submit).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        String road = "Foto-" + System.nanoTime();
        send(submit, road);
        // Position 6 is read back under category id 7.
        String omleidingen = messages("7");
        int at = omleidingen.indexOf("\"title\": \"" + road + "\"");
        assertTrue(omleidingen, at > 0);
        // The report's id is the last "id": before its title. lastIndexOf from the title's offset
        // finds it, and +6 skips the six characters of "id": plus the space. The text up to the
        // next comma is the number, so "id": 42, "title" gives "42".
        String id = omleidingen.substring(omleidingen.lastIndexOf("\"id\": ", at) + 6).split(",")[0];
        // The photo served under /photos/<id> must equal the cropped file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), get("/photos/" + id));
    }
}
