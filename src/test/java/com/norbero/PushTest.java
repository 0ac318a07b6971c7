/*
 * Runs the app under Robolectric against the stub server to check push handling. Starting the app
 * must register for pushes and store the registration id, app version, expiry time and device id
 * across two preference files. A stored, unexpired id must survive a new getGCMRegID call.
 * Messages handed to GcmService must become notifications that open Landing. registered() waits
 * for the startup registration to finish, and push() drives the service directly with the intent a
 * delivered message carries.
 */
package com.norbero;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.norbero.constants.Constants;
import com.norbero.notification.GcmService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: GCM registration at App start and notifications from incoming pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @BeforeClass public static void server() { StubServer.start(); }

    @Before public void host() { StubServer.host(); }

    /**
     * Both preference files are read through the Robolectric application in private mode:
     * "norbero_pref" holds version, expiry and device id, and "norbero_pref_another" holds the
     * registration id.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** App.onCreate's registration: the task registers in the background, onPostExecute stores the device id last. */
    private static String registered() {
        // Waiting on the device id rather than the registration id means the id is read only after
        // the whole store has run. The empty default stands for "not written yet".
        assertTrue(StubServer.idleUntil(() -> !prefs("norbero_pref").getString(Constants.device_id, "").equals("")));
        return prefs("norbero_pref_another").getString(Constants.gcm_registration_id, "");
    }

    @Test
    public void startRegistersAndStoresIdVersionExpiryAndDevice() {
        String id = registered();
        // The id is also the assertion message, so a failing run shows what was stored instead of
        // the expected sender-id prefix.
        assertTrue(id, id.startsWith(Constants.sender_id + ":"));
        SharedPreferences main = prefs("norbero_pref");
        assertEquals("1", main.getString("appVersion", ""));
        // Saved during App.onCreate, at most a minute ago: it expires seven days after that.
        long left = Long.parseLong(main.getString("onServerExpirationTimeMs", "0")) - System.currentTimeMillis();
        // The expiry is a millisecond timestamp kept as a string. If registration ran 2000 ms
        // before this line, the remainder is REGISTRATION_EXPIRY_TIME_MS − 2000, which lies inside
        // the accepted window (EXPIRY − 60000, EXPIRY].
        assertTrue(left > App.REGISTRATION_EXPIRY_TIME_MS - 60000 && left <= App.REGISTRATION_EXPIRY_TIME_MS);
        // This is the same device id that SettingsTest expects the server to hold after Location
        // registers the device.
        assertEquals("a1b2c3d4e5f60718", main.getString(Constants.device_id, ""));
    }

    @Test
    public void storedUnexpiredIdIsKept() {
        // Letting the startup registration finish first keeps it from overwriting the id planted
        // next.
        registered();
        // Plants an id with version "1" and an expiry one minute ahead, the state in which
        // getGCMRegID is expected to keep the stored id.
        prefs("norbero_pref_another").edit().putString(Constants.gcm_registration_id, "kept-id").commit();
        prefs("norbero_pref").edit().putString("appVersion", "1")
                .putString("onServerExpirationTimeMs", "" + (System.currentTimeMillis() + 60000)).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // a new registration would finish here
        ((App) RuntimeEnvironment.getApplication()).getGCMRegID();
        // Draining the main looper runs any posted onPostExecute, so a replaced id would already
        // be visible to the assertion below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kept-id", prefs("norbero_pref_another").getString(Constants.gcm_registration_id, ""));
    }

    private static void push(Bundle extras) {
        // The sender id goes under "from" and the message's extras are merged in. The service is
        // then created and sent one start command with start id 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmService.class)
                .putExtra("from", Constants.sender_id).putExtras(extras);
        Robolectric.buildService(GcmService.class, intent).create().startCommand(0, 1);
    }

    /**
     * A minimal message: text under Constants.msg and category "6", both of which the
     * notification's intent must pass on to Landing.
     */
    private static Bundle message(String text) {
        Bundle b = new Bundle();
        b.putString(Constants.msg, text);
        b.putString("category_id", "6");
        return b;
    }

    @Test
    public void messageBecomesNotificationOpeningLanding() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        push(message("Flitser A2 Maastricht"));
        push(message("File A76"));
        // Two pushes must give two notifications, so each push posts under its own id rather than
        // replacing the previous one.
        assertEquals(2, nm.size());
        // After the two pushes, the first notification is found at NOTIFICATION_ID − 1 and the
        // second at NOTIFICATION_ID, so the field holds the id the last push used.
        Notification n = nm.getNotification(GcmService.NOTIFICATION_ID - 1);
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Flitser A2 Maastricht", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_launcher_tra, n.getSmallIcon().getResId());
        assertEquals("android.resource://com.norbero/" + R.raw.notification_alert, String.valueOf(n.sound));
        // Auto-cancel means a tap on the notification also dismisses it.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The saved intent inside the pending intent shows where a tap leads: Landing, with
        // category and text packed in a "categories" bundle.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Landing.class.getName(), open.getComponent().getClassName());
        assertEquals("6", open.getBundleExtra("categories").getString("category_id"));
        assertEquals("Flitser A2 Maastricht", open.getBundleExtra("categories").getString(Constants.msg));
        assertEquals("File A76", nm.getNotification(GcmService.NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messageWithoutTextGivesNoNotification() {
        Bundle b = new Bundle();
        b.putString("category_id", "6");
        // A message with a category but no text must post nothing.
        push(b);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }
}
