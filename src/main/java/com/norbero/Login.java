/*
 * Signs a user in through Facebook or Google and turns that identity into an app session with the
 * backend. onCreate wires the visible buttons. The Facebook button clicks the SDK LoginButton,
 * whose callback fetches profile fields with a Graph request. The Google button starts the sign-in
 * intent; onActivityResult then fills the name and email fields and starts a background task that
 * fetches an OAuth token, sometimes going through a consent screen first. Both paths end in
 * SocialLoginAPIRequest, which posts JSON to a provider-specific URL, stores the returned user and
 * token on success and opens Location. The fields fb_id, email, firstname and lastname are shared
 * by all these callbacks and hold whatever the latest provider wrote.
 */
package com.norbero;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norbero.constants.Api;
import com.norbero.constants.Constants;
import com.norbero.gson.DataLogin;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.gson.GsonLogin;
import com.norbero.gson.GsonRegister;
import com.norbero.utils.JSONHelper;
import com.norbero.utils.LogUtil;
import com.norbero.utils.MyUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OnConnectionFailedListener is implemented because enableAutoManage in LoginWithGooglePlus takes
 * this activity as the listener for connection failures it cannot resolve itself.
 */
public class Login extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "Login";
    /**
     * These values only pick the endpoint in SocialLoginAPIRequest; only the Google value is
     * compared, and any other value goes to the Facebook URL.
     */
    private static final String LOGIN_TYPE_FACEBOOK = "facebook";
    private static final String LOGIN_TYPE_GOOGLE = "google";
    Button btn_login_facebook, btn_login_google, btn_login_email;
    TextView tv_title_header;
    ImageView iv_back_header;
    ////FACEBOOK
    LoginButton fb_loginButton;
    /**
     * Created in onCreate before LoginWithFacebook registers the callback; onActivityResult
     * forwards every result that is not 111 or 1111 to it.
     */
    CallbackManager callbackManager;
    /**
     * Profile values shared between the Facebook and Google callbacks; they start empty, and an
     * empty fb_id stops the Facebook path from calling the backend.
     */
    String fb_id = "", email = "", firstname = "", lastname = "";
    ///GOOGLE_PLUS
    SignInButton google_loginButton;
    GoogleApiClient mGoogleApiClient;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before setContentView, so it is ready when the layout with the
        // Facebook LoginButton is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.layout_login);

        // Analytics errors are caught and printed, so they cannot stop the rest of the screen
        // setup.
        try {
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Use of FirebaseAnalytics
            Bundle bundle_firebase = new Bundle();
            bundle_firebase.putString(FirebaseAnalytics.Param.ITEM_NAME, "Login");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle_firebase);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // FindViewByID must run first: SetUpHeader and main use the view fields it assigns and
        // would throw NullPointerException on nulls.
        FindViewByID();
        SetUpHeader();
        main();
        printHashKey();

        //// facebook login
        LoginWithFacebook();

        //// google plus login.
        LoginWithGooglePlus();
    }

    //////SET_UP_HEADER
    private void SetUpHeader() {
        tv_title_header.setText(getString(R.string.text_login));
    }

    /////FIND_CONTROLS_BY_ID
    private void FindViewByID() {
        btn_login_facebook = findViewById(R.id.btn_login_facebook);
        btn_login_google = findViewById(R.id.btn_login_google);
        btn_login_email = findViewById(R.id.btn_login_email);
        iv_back_header = findViewById(R.id.iv_back_header);
        tv_title_header = findViewById(R.id.tv_title_header);
    }

    /////CLICK_LISTEERS
    private void main() {
        btn_login_facebook.setOnClickListener(this);
        btn_login_google.setOnClickListener(this);
        btn_login_email.setOnClickListener(this);
        iv_back_header.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields assigned in FindViewByID.
        if (v == btn_login_facebook) {
            if (App.Utils.IsInternetOn()) {
                // Any current Facebook session is cleared before the SDK button is clicked, so
                // each tap starts a new login.
                LoginManager.getInstance().logOut();
                fb_loginButton.performClick();
            } else {
                MyUtils.ShowAlert(Login.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
            }
        } else if (v == btn_login_google) {
            if (App.Utils.IsInternetOn()) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // Request code 111 is matched in onActivityResult to read the sign-in result.
                startActivityForResult(signInIntent, 111);
            } else {
                MyUtils.ShowAlert(Login.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
            }
        } else if (v == btn_login_email) {
            Intent i = new Intent(Login.this, LoginEmail.class);
            i.putExtra("from", "0");
            startActivity(i);
        } else if (v == iv_back_header) {
            Intent i = new Intent(Login.this, Landing.class);
            // Clearing the task makes Landing the only activity, so Back does not return here.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    //// FACEBOOK_CODE

    public void printHashKey() {
        LogUtil.Print(TAG, getPackageName());
        // Add code to print out the key hash
        try {
            // Each signing certificate is hashed with SHA and logged in Base64; a missing package
            // or algorithm is caught and ignored, so nothing is logged then.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    private void LoginWithFacebook() {
        fb_loginButton = findViewById(R.id.fb_loginButton);
        // Email permission is requested along with the public profile so the Graph response can
        // carry the email field read below.
        fb_loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        // Callback registration
        fb_loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                LogUtil.Print("onSuccess", "LoginResult received");
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                LogUtil.Print(TAG, "response : " + response);
                                if (response.getError() == null) {
                                    try {
                                        // The raw response text is parsed again instead of using
                                        // the object parameter.
                                        JSONObject jsonObject = new JSONObject(response.getRawResponse());
                                        LogUtil.Print(TAG, "jsonObject....." + jsonObject.toString());
                                        // getString throws when a field is absent, and the fields
                                        // are assigned in order. If only email is missing, for
                                        // example, id and names are already set, and email keeps
                                        // its earlier value ("" at first).
                                        fb_id = jsonObject.getString("id");
                                        firstname = jsonObject.getString("first_name");
                                        lastname = jsonObject.getString("last_name");
                                        email = jsonObject.getString("email");

                                        // The backend is called only when an id was read; with an
                                        // empty id the login ends silently.
                                        if (!(fb_id.equals("")))
                                            SocialLoginAPIRequest(LOGIN_TYPE_FACEBOOK, email, firstname, lastname, fb_id);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // Same check on the parse-error path, so a response that
                                        // held an id still reaches the backend.
                                        if (!(fb_id.equals("")))
                                            SocialLoginAPIRequest(LOGIN_TYPE_FACEBOOK, email, firstname, lastname, fb_id);
                                    }
                                } else {
                                    MyUtils.ShowAlert(Login.this, getString(R.string.text_server_error), getString(R.string.text_alert_title));
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Lists the fields the Graph "me" request returns; the callback above reads four
                // of them.
                parameters.putString("fields", "id,first_name,last_name,link,email");
                request.setParameters(parameters);
                // Runs asynchronously; onCompleted above fires later with the response.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                LogUtil.Print(TAG, "onCancel......");
            }

            @Override
            public void onError(FacebookException onError) {
                LogUtil.Print(TAG, "onError......" + onError.getMessage());
            }
        });
    }

    //// GOOGLE_CODE
    private void LoginWithGooglePlus() {
        google_loginButton = findViewById(R.id.google_plus_sign_in_button);

        // requestEmail is needed for acct.getEmail() in onActivityResult to return the address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are routed by request code: 111 is the Google sign-in, 1111 the consent screen,
        // and everything else goes to the Facebook callback manager.
        if (requestCode == 111) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Signed in successfully, show authenticated UI.
                GoogleSignInAccount acct = result.getSignInAccount();

                String displayName = acct.getDisplayName() != null ? acct.getDisplayName() : "";
                // Splits on runs of whitespace and keeps only the first two words. "Jo Ann Smith"
                // gives firstname Jo and lastname Ann, dropping Smith; "Cher" gives firstname Cher
                // and an empty lastname; a null name becomes "" and yields an empty firstname.
                String[] splited = displayName.split("\\s+");
                if (splited.length >= 2) {
                    firstname = splited[0];
                    lastname = splited[1];
                } else {
                    firstname = displayName;
                    lastname = "";
                }
                email = acct.getEmail();
                LogUtil.Print(TAG, "firstname...." + firstname);
                LogUtil.Print(TAG, "lastname...." + lastname);
                LogUtil.Print(TAG, "token received...." + (acct.getIdToken() != null));
                LogUtil.Print(TAG, "email...." + email);
                // The task reads the email field set just above, not this argument.
                GetAccessTokenFromEmail(email);
            } else {
                MyUtils.ShowAlert(Login.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
            }
        } else if (requestCode == 1111) {
            // Back from Google's consent screen: once allowed, the token can be fetched.
            if (resultCode == RESULT_OK) GetAccessTokenFromEmail(email);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    // A task runs only once, so each Google sign-in gets a new one.
    AsyncTask<Void, Void, String> googleAccessTokenTask;

    /**
     * Fetches an OAuth access token for the signed-in email off the main thread and hands it to
     * SocialLoginAPIRequest, showing a progress dialog while it runs.
     */
    class GoogleAccessTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            MyUtils.showProgressDialog(Login.this);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String token = null;
            // GoogleAuthUtil expects the "oauth2:" prefix followed by space-separated scopes.
            String scopes = "oauth2:profile email";

            try {
                // getToken blocks on the network, which is why it runs in doInBackground.
                token = GoogleAuthUtil.getToken(getApplicationContext(), email, scopes);
            } catch (IOException e) {
                LogUtil.Print(TAG, e.getMessage());
            } catch (final UserRecoverableAuthException e) {
                // The consent screen is started on the main thread; its result comes back as 1111.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(e.getIntent(), 1111);
                    }
                });
            } catch (GoogleAuthException e) {
                LogUtil.Print(TAG, e.getMessage());
            }
            // Null after any caught exception; onPostExecute treats null as failure.
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            LogUtil.Print(TAG, "Access token retrieved:" + (token != null));
            // The dialog is closed before branching, so it closes on both the success and the
            // error path.
            MyUtils.dismissProgressDialog();
            // Without a token there is nothing to sign in with.
            if (token != null) {
                // The token goes in the token slot of the request body, where Facebook logins send
                // the Facebook id.
                SocialLoginAPIRequest(LOGIN_TYPE_GOOGLE, email, firstname, lastname, "" + token);
            } else {
                MyUtils.ShowAlert(Login.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
            }
        }
    }

    private void GetAccessTokenFromEmail(final String email) {
        googleAccessTokenTask = new GoogleAccessTokenTask();
        googleAccessTokenTask.execute();

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    ///////// WEB_SERVICES
    public void SocialLoginAPIRequest(String login_type, String email, String fname, String lname, String token) {
        // Without connectivity no request is built; the else branch shows the internet alert
        // instead.
        if (App.Utils.IsInternetOn()) {
            StringEntity entity = null;
            try {
                // JSONHelper builds the body from token, names and email; it is sent UTF-8
                // encoded, with the JSON content type also set on the entity header.
                entity = new StringEntity(JSONHelper.CreateSocialLoginJSONObject(token, fname, lname, email).toString(), Constants.Content_type_json, "UTF-8");
                entity.setContentType(new BasicHeader("Content-Type", Constants.Content_type_json));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            String url = "";
            // Only the Google type selects the Google URL; every other value posts to the Facebook
            // URL.
            if (login_type.equals(LOGIN_TYPE_GOOGLE))
                url = Api.GoogleLogin;
            else
                url = Api.FacebookLogin;
            LogUtil.Print(TAG, " params API..." + url);
            App.client.post(Login.this, url, entity, Constants.Content_type_json, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // The dialog opened here is closed in onSuccess or at the end of onFailure.
                    MyUtils.showProgressDialog(Login.this);
                }

                /*
                * we can get pay load data after api hit for successfully.
                * */
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        MyUtils.dismissProgressDialog();
                        String str = new String(responseBody);
                        LogUtil.Print(TAG, str);
                        GsonLogin gson_login = new GsonBuilder().create().fromJson(str, GsonLogin.class);
                        // Success is decided by the presence of a user object, not the status
                        // code; without one the server's message is shown.
                        if (gson_login.getUser() != null) {

                            // The id, token and user JSON are stored with MyUtils.
                            // App.USER_DETAILS is then rebuilt from the stored JSON, so the
                            // in-memory user matches what was saved.
                            MyUtils.putString("user_id", "" + gson_login.getUser().getId());

                            MyUtils.putString("user_token", "" + gson_login.getUserToken());

                            MyUtils.putString("user_gson", new Gson().toJson(gson_login.getUser()));
                            App.USER_DETAILS = new GsonBuilder().create().fromJson(MyUtils.getString("user_gson"), DataLogin.class);

                            Intent i = new Intent(Login.this, Location.class);
                            // Clearing the task keeps Back from returning to the login screens
                            // after sign-in.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else {
                            MyUtils.ShowAlert(Login.this, "" + gson_login.getMessage(), getResources().getString(R.string.app_name));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyUtils.ShowAlert(Login.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }
                }

                /*
                 incase of any error this api is working
                * */
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The body may be null, for example when no response arrived, so it is logged
                    // only if present.
                    String res = (responseBody != null) ? "responseBody==" + new String(responseBody) : "";
                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + res);
                    if (responseBody != null) {
                        try {
                            String str = new String(responseBody);
                            // Error bodies are first read as GsonRegister, whose message is a list
                            // joined with newlines: ["Email taken", "Name required"] becomes
                            // "Email taken\nName required".
                            GsonRegister gson_register = new GsonBuilder().create().fromJson(str, GsonRegister.class);
                            String error_msgs = "";
                            if (gson_register.getMessage() != null) {
                                for (int i = 0; i < gson_register.getMessage().size(); i++) {
                                    if (error_msgs.equals("")) {
                                        error_msgs = gson_register.getMessage().get(i);
                                    } else {
                                        error_msgs = error_msgs + "\n" + gson_register.getMessage().get(i);
                                    }
                                }
                                MyUtils.ShowAlert(Login.this, "" + error_msgs, getResources().getString(R.string.app_name));
                            } else {
                                // With no message list, the body is read again as
                                // GsonGeneralMessage, which holds a single message.
                                GsonGeneralMessage gson_ = new GsonBuilder().create().fromJson(str, GsonGeneralMessage.class);
                                MyUtils.ShowAlert(Login.this, "" + gson_.getMessage(), getResources().getString(R.string.app_name));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            MyUtils.ShowAlert(Login.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                        }
                    } else {
                        MyUtils.ShowAlert(Login.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }
                    // Dismissed after the alert on every branch, including the parse-failure and
                    // empty-body cases.
                    MyUtils.dismissProgressDialog();
                }
            });
        } else {
            MyUtils.ShowAlert(Login.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }
}
