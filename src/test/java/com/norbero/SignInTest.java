/*
 * Drives the sign-in, password-reset, social sign-in and logout screens in Robolectric against the
 * stub HTTP server. Tests check three things: the alert shown, the activity started next and the
 * preferences written through MyUtils. The server starts once for the class. Each test first
 * re-applies the host setup, which also routes requests straight to the server again, so a failing
 * gateway set by one test never reaches the next. Helpers click through the real screens and then
 * poll the main looper, because the app's HTTP answers arrive there from other threads.
 */
package com.norbero;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.norbero.utils.MyUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void host() {
        StubServer.host();
    }

    /** The text of the alert on screen (MyUtils.ShowAlert), null while there is none. */
    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Checking isShowing, not just taking the latest dialog, means a dismissed alert stops
        // counting, which is why tests dismiss one alert before waiting for the next.
        return d instanceof AlertDialog && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /**
     * Polls through idleUntil for up to ten seconds; on timeout it returns the same null that
     * alert() gives, so the caller's assertEquals fails on null instead of hanging.
     */
    private static String waitForAlert() {
        StubServer.idleUntil(() -> alert() != null);
        return alert();
    }

    /**
     * Takes the next queued start off the shadow's list, so a second call sees the start after it;
     * returns null when nothing is queued.
     */
    private static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private static boolean requested() {
        // Looks through every dialog shown during the test, not just the latest, and the tests
        // treat a ProgressDialog there as proof that a request went out.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog);
    }

    /** Opens LoginEmail through Login's email button. */
    private static Activity loginEmail(String email, String password) {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.btn_login_email).performClick();
        // Login's click only queues an intent, so LoginEmail is built from that intent; the caller
        // gets back LoginEmail, not Login, with both fields filled and submit already clicked.
        Activity a = Robolectric.buildActivity(LoginEmail.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) a.findViewById(R.id.et_email_login)).setText(email);
        ((EditText) a.findViewById(R.id.et_password_login)).setText(password);
        a.findViewById(R.id.layout_submit_login).performClick();
        return a;
    }

    private static void assertOpensLocation(Activity a) {
        // Peeks rather than takes, so the start stays queued for started() to check its class; if
        // ten seconds pass with no start, the assertTrue fails.
        assertTrue(StubServer.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
        assertEquals(Location.class.getName(), started(a));
    }

    @Test
    public void loginEmailStoresTheUserAndOpensLocation() {
        // Cleared first so the final check proves that this login set the user details, not an
        // earlier test.
        App.USER_DETAILS = null;
        Activity a = loginEmail("anna@example.com", "secret1");
        assertOpensLocation(a);
        // The stub server's account for this email has id 1 and this token, and the stored user
        // JSON must carry the same id.
        assertEquals("1", MyUtils.getString("user_id"));
        assertEquals("token-anna-1", MyUtils.getString("user_token"));
        assertTrue(MyUtils.getString("user_gson").contains("\"id\":1"));
        assertEquals(1, App.USER_DETAILS.getId());
    }

    @Test
    public void loginEmailWrongPasswordShowsServerMessageAndStoresNothing() {
        Activity a = loginEmail("anna@example.com", "wrong");
        assertEquals("Invalid email or password", waitForAlert());
        // Preferences read back as empty strings, which shows the refused login wrote neither key.
        assertEquals("", MyUtils.getString("user_token"));
        assertEquals("", MyUtils.getString("user_id"));
        // No screen may start after a refused login.
        assertNull(started(a));
    }

    @Test
    public void loginEmailChecksTheEmailBeforeAnyRequest() {
        // A lone space is reported as an empty email, not as a malformed one.
        Activity a = loginEmail(" ", "secret1");
        assertEquals(a.getString(R.string.text_email_empty), waitForAlert());
        // Dismissed so the next waitForAlert cannot return this alert again.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) a.findViewById(R.id.et_email_login)).setText("anna@example");
        a.findViewById(R.id.layout_submit_login).performClick();
        assertEquals(a.getString(R.string.text_email_invalid), waitForAlert());
        // Neither click reached the server: both checks run before any progress dialog is shown.
        assertFalse(requested());
    }

    @Test
    public void forgotPasswordLinkAndKnownEmailShowsSuccess() {
        Activity email = Robolectric.buildActivity(LoginEmail.class).setup().get();
        // The link only queues ForgotPassword, so the screen is built from that intent, as the app
        // would start it.
        email.findViewById(R.id.tv_forgot_password).performClick();
        Intent i = shadowOf(email).getNextStartedActivity();
        assertEquals(ForgotPassword.class.getName(), i.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(ForgotPassword.class, i).setup().get();
        ((EditText) a.findViewById(R.id.et_email_forgot)).setText("bram@example.com");
        a.findViewById(R.id.layout_submit_forgot).performClick();
        assertEquals(a.getString(R.string.text_forgot_password_success_msg), waitForAlert());
    }

    @Test
    public void forgotPasswordGatewayErrorPageShowsServerError() throws Exception {
        Activity a = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        ((EditText) a.findViewById(R.id.et_email_forgot)).setText("bram@example.com");
        // Set before the click so this request gets the gateway's 502 HTML page instead of the
        // server's answer.
        StubServer.failingGateway();
        a.findViewById(R.id.layout_submit_forgot).performClick();
        assertEquals(a.getString(R.string.text_server_error), waitForAlert());
        // The shared progress dialog must be hidden again after the failed request.
        assertFalse(MyUtils.pDialog.isShowing());
    }

    @Test
    public void forgotPasswordUnknownEmptyAndMalformedEmail() {
        Activity a = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        EditText field = a.findViewById(R.id.et_email_forgot);
        field.setText("");
        a.findViewById(R.id.layout_submit_forgot).performClick();
        assertEquals(a.getString(R.string.text_email_empty), waitForAlert());
        ShadowDialog.getLatestDialog().dismiss();
        field.setText("nobody.example.com");
        a.findViewById(R.id.layout_submit_forgot).performClick();
        assertEquals(a.getString(R.string.text_email_invalid), waitForAlert());
        ShadowDialog.getLatestDialog().dismiss();
        // Both bad inputs were caught locally, so no request has gone out yet.
        assertFalse(requested());

        field.setText("nobody@example.com");
        a.findViewById(R.id.layout_submit_forgot).performClick();
        // An unknown address does reach the server, and the server's message is shown as sent.
        assertEquals("No account with this email address", waitForAlert());
    }

    /** Clicks Login's Facebook button and answers the sign-in it starts with the given result. */
    private static Activity facebook(int resultCode, Intent result) {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.btn_login_facebook).performClick();
        ShadowActivity.IntentForResult r = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, r.intent.getAction());
        assertEquals(LoginManager.REQUEST_CODE, r.requestCode);
        // Robolectric also lists a start-for-result among the plain starts, so it is taken off
        // here; otherwise started() in the tests would return it instead of the real next screen.
        shadowOf(login).getNextStartedActivity();
        // Delivers the result to Login as if the sign-in activity had finished with it.
        shadowOf(login).receiveResult(r.intent, resultCode, result);
        return login;
    }

    @Test
    public void facebookCreatesTheUserByEmailAndOpensLocation() {
        // A fresh address on each run, so the server has no user with it and must create one.
        String mail = "fb" + System.nanoTime() + "@example.com";
        Activity login = facebook(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ID, "10001")
                .putExtra(LoginManager.EXTRA_FIRST_NAME, "Fenna").putExtra(LoginManager.EXTRA_LAST_NAME, "Bos")
                .putExtra(LoginManager.EXTRA_EMAIL, mail));
        assertOpensLocation(login);
        // The created user's id must be above 2.
        assertTrue(Integer.parseInt(MyUtils.getString("user_id")) > 2);
        assertNotEquals("", MyUtils.getString("user_token"));
    }

    @Test
    public void facebookCancelDoesNothing() {
        Activity login = facebook(Activity.RESULT_CANCELED, null);
        // Runs whatever the cancel posted to the main looper before checking that nothing started,
        // no dialog appeared and no token was stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started(login));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", MyUtils.getString("user_token"));
    }

    @Test
    public void socialLoginRefusedShowsTheServerLines() {
        // No email extra is given, so the server refuses and the alert shows its line as sent.
        Activity login = facebook(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ID, "10002")
                .putExtra(LoginManager.EXTRA_FIRST_NAME, "Noor").putExtra(LoginManager.EXTRA_LAST_NAME, "Smit"));
        assertEquals("Email can't be blank", waitForAlert());
        assertNull(started(login));
        assertEquals("", MyUtils.getString("user_token"));
    }

    /** Clicks Login's Google button and answers the sign-in it starts with Anna's account. */
    private static void google(Activity login) {
        login.findViewById(R.id.btn_login_google).performClick();
        ShadowActivity.IntentForResult r = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, r.intent.getAction());
        assertEquals(111, r.requestCode);
        shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(r.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Anna de Vries").putExtra(GoogleSignInApi.EXTRA_EMAIL, "anna@example.com"));
    }

    @Test
    public void googleFindsTheUserByEmailAndOpensLocation() {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        google(login);
        assertOpensLocation(login);
        assertEquals("1", MyUtils.getString("user_id"));
        assertEquals("token-anna-1", MyUtils.getString("user_token"));
    }

    @Test
    public void googleSignInAgainAfterAFailedOne() throws Exception {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        StubServer.failingGateway();
        google(login);
        assertEquals(login.getString(R.string.text_server_error), waitForAlert());
        ShadowDialog.getLatestDialog().dismiss();
        // Routes requests straight to the server again, so only the first attempt fails and the
        // same Login must sign in on the second.
        StubServer.direct();
        google(login);
        assertOpensLocation(login);
    }

    @Test
    public void loginBackArrowOpensLanding() {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.iv_back_header).performClick();
        assertEquals(Landing.class.getName(), started(login));
    }

    @Test
    public void settingLogoutAsksClearsPreferencesAndOpensLanding() {
        // Seeded so the test can show that logout clears them, and only after the dialog is
        // confirmed.
        MyUtils.putString("user_token", "token-anna-1");
        MyUtils.putString("user_id", "1");
        Activity setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.tv_logout).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(setting.getString(R.string.dialog_logout), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Still stored while the question is open: the click alone logs nothing out.
        assertEquals("token-anna-1", MyUtils.getString("user_token"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", MyUtils.getString("user_token"));
        assertEquals("", MyUtils.getString("user_id"));
        assertEquals(Landing.class.getName(), started(setting));
    }
}
