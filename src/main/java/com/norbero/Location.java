/*
 * Screen that loads the user's saved location from the server, shows it in an editable field, and
 * sends an edited value back. onCreate logs an analytics event, starts a GET for the location and
 * a PUT that registers the device's push token, then binds the views and click listeners. The GET
 * handler writes into both the location field and the text box. Submitting a non-empty value PUTs
 * it and, on status 200, opens Home as a fresh task; the close button opens Home the same way
 * without saving. Every request appends the stored user token to its URL.
 */
package com.norbero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norbero.constants.Api;
import com.norbero.constants.Constants;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.gson.GsonLocation;
import com.norbero.utils.JSONHelper;
import com.norbero.utils.LogUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

public class Location extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "Location";
    /**
     * Filled from the GET response and read, trimmed, both for the empty check and for the PUT
     * payload.
     */
    EditText et_location;
    ImageView iv_close_dialog;
    TextView tv_title_header_close;
    LinearLayout layout_submit_location;
    /**
     * Starts empty, and the GET is still pending when SetUpHeader runs in onCreate, so the field
     * normally starts blank until the GET handler fills it.
     */
    String location = "";

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_location);

        // Wrapped so that an analytics error is only printed and never stops the screen from being
        // built.
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Location");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Both requests start before the views are bound, so their callbacks depend on
        // FindViewByID having run by the time they fire.
        getLocationAPIReq();
        registerDeviceTokenInAPIReq();

        // FindViewByID must come first, because SetUpHeader and main dereference the view fields
        // it assigns.
        FindViewByID();
        SetUpHeader();
        main();


    }

    private void SetUpHeader() {
        tv_title_header_close.setText(getString(R.string.text_location));

        et_location.setText("" + location);
    }

    private void FindViewByID() {
        et_location = findViewById(R.id.et_location);
        iv_close_dialog = findViewById(R.id.iv_close_dialog);
        tv_title_header_close = findViewById(R.id.tv_title_header_close);
        layout_submit_location = findViewById(R.id.layout_submit_location);
    }

    /**
     * The activity is the single listener for both views, and onClick tells them apart by
     * reference.
     */
    private void main() {
        layout_submit_location.setOnClickListener(this);
        iv_close_dialog.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from Home cannot return here;
        // Home receives "from" set to "0".
        if (v == iv_close_dialog) {
            Intent intent = new Intent(Location.this, Home.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("from", "0");
            startActivity(intent);

        } else if (v == layout_submit_location) {
            // Trimming makes whitespace count as empty, so "   " raises the alert and sends no
            // request.
            if (et_location.getText().toString().trim().isEmpty()) {
                et_location.requestFocus();
                App.Utils.ShowAlert(Location.this, getResources().getString(R.string.text_location_empty), getResources().getString(R.string.text_alert_title));
            } else {
                LocationAPIRequest();
            }
        }
    }

    /**
     * Fetches the stored location. The progress dialog opens in onStart and is closed on both the
     * success path and the failure path.
     */
    private void getLocationAPIReq() {

        if (App.Utils.IsInternetOn()) {

            // The token is appended directly after Api.LocationGet; no separator is added here.
            String API = Api.LocationGet + "user_token=" + App.Utils.getString("user_token");
            LogUtil.Print("params", " Api.Location..." + API);
            App.client.get(this, API, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    App.Utils.showProgressDialog(Location.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {
                        App.Utils.dismissProgressDialog();
                        // Decodes the bytes with the platform default charset.
                        String response = new String(responseBody);
                        LogUtil.Print(TAG, response);

                        Gson gson = new GsonBuilder().create();
                        GsonLocation gsonLocation = gson.fromJson(response, GsonLocation.class);

                        // Gson returns null for an empty body, and in that case the raw response
                        // text is shown as the alert.
                        if (gsonLocation != null) {
                            // The value is stored even when empty, but the box is only overwritten
                            // when it is non-empty. A missing location makes equals throw, and the
                            // catch turns that into the server-error alert.
                            location = gsonLocation.getLocation();

                            if(!gsonLocation.getLocation().equals(""))
                            {
                                et_location.setText(""+gsonLocation.getLocation());
                            }

                        } else {
                            App.Utils.ShowAlert(Location.this, response, getResources().getString(R.string.app_name));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        App.Utils.ShowAlert(Location.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    // Logs the status and body text before deciding which alert to show.
                    String error_msg = (responseBody != null) ? "responseBody==" + new String(responseBody) : "";
                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + error_msg);


                    // With no body, or one that does not parse, there is no server message to show,
                    // so the generic server-error text is used.
                    if (responseBody != null) {

                        try {
                            String response = new String(responseBody);
                            Gson gson = new GsonBuilder().create();

                            GsonGeneralMessage gsonGeneralMessage = gson.fromJson(response, GsonGeneralMessage.class);
                            // Shows the server's own message text, prefixed with "" so a
                            // non-String value is converted to text.
                            App.Utils.ShowAlert(Location.this, "" + gsonGeneralMessage.getMessage(), getResources().getString(R.string.app_name));
                        } catch (Exception e) {
                            App.Utils.ShowAlert(Location.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                        }
                    } else {
                        App.Utils.ShowAlert(Location.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }

                    // Runs after the alert on every failure branch, closing the dialog opened in
                    // onStart.
                    App.Utils.dismissProgressDialog();
                }
            });
        } else {
            // Offline means no request is sent, so no progress dialog appears.
            App.Utils.ShowAlert(Location.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }

    /**
     * Called from onClick only after the trimmed text has passed the empty check; it sends that
     * same trimmed text.
     */
    public void LocationAPIRequest() {

        if (App.Utils.IsInternetOn()) {

            StringEntity entity = null;
            try {
                // UTF-8 is always supported in Java, so the catch below is not expected to run.
                entity = new StringEntity("" + JSONHelper.CreateSetLocationJSONObject(et_location.getText().toString().trim()), Constants.Content_type_json, "UTF-8");
                // The JSON content type is set on the entity and also passed to put.
                entity.setContentType(new BasicHeader("Content-Type", Constants.Content_type_json));

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            LogUtil.Print("params", " Api.Location..." + Api.LocationPut);
            // Builds the JSON a second time, only so it can be logged.
            LogUtil.Print("params", " params jobj..." + JSONHelper.CreateSetLocationJSONObject(et_location.getText().toString().trim()));

            String API = Api.LocationPut + "user_token=" + App.Utils.getString("user_token");
            App.client.put(this, API, entity, Constants.Content_type_json, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();
                    App.Utils.showProgressDialog(Location.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {
                        App.Utils.dismissProgressDialog();
                        String response = new String(responseBody);
                        LogUtil.Print(TAG, response);

                        // Only exactly 200 leaves the screen; a 204 would show the empty body as
                        // the alert instead.
                        if(statusCode == 200) {
                            Intent intent = new Intent(Location.this, Home.class);
                            intent.putExtra("from", "0");
                            // Same flags as the close button, so the saved screen also disappears
                            // from the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        else {
                            App.Utils.ShowAlert(Location.this, response, getResources().getString(R.string.app_name));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        App.Utils.ShowAlert(Location.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    String error_msg = (responseBody != null) ? "responseBody==" + new String(responseBody) : "";
                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + error_msg);

                    // Same failure handling as the GET: show the server message if the body
                    // parses, otherwise the generic server-error text.
                    if (responseBody != null) {
                        try {
                            String response = new String(responseBody);
                            Gson gson = new GsonBuilder().create();

                            GsonGeneralMessage gsonGeneralMessage = gson.fromJson(response, GsonGeneralMessage.class);
                            App.Utils.ShowAlert(Location.this, "" + gsonGeneralMessage.getMessage(), getResources().getString(R.string.app_name));
                        } catch (Exception e) {
                            App.Utils.ShowAlert(Location.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                        }
                    } else {
                        App.Utils.ShowAlert(Location.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }

                    // Closes the dialog from onStart after whichever alert was shown.
                    App.Utils.dismissProgressDialog();
                }
            });
        } else {
            App.Utils.ShowAlert(Location.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }

    /**
     * Registers this device's push identifiers with the server for the current user. It shows no
     * progress dialog and reports failures only to the log, so it runs quietly alongside the
     * location GET.
     */
    private void registerDeviceTokenInAPIReq() {

        if (App.Utils.IsInternetOn()) {

            StringEntity entity = null;
            try {
                // The payload carries the device ID, the stored push registration ID and the fixed
                // platform string "android".
                entity = new StringEntity("" + JSONHelper.CreatePushRegJSONObject(App.Utils.GetDeviceID(), App.Utils.getStringAnother(Constants.gcm_registration_id), "android"));
                entity.setContentType(new BasicHeader("Content-Type", Constants.Content_type_json));

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // Uses the same token-appending URL pattern as the other two requests.
            String API = Api.DeviceToken + "user_token=" + App.Utils.getString("user_token");
            LogUtil.Print("params", " DeviceToken..." + Api.DeviceToken);
            LogUtil.Print("params", " gcm_registration_id..." + App.Utils.getString(Constants.gcm_registration_id));
            LogUtil.Print("params", " DeviceToken..." + JSONHelper.CreatePushRegJSONObject(App.Utils.GetDeviceID(), App.Utils.getStringAnother(Constants.gcm_registration_id), "android"));

            App.client.put(this, API, entity, Constants.Content_type_json, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // No progress dialog is opened, so neither callback needs to dismiss one.
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {

                        String response = new String(responseBody);
                        LogUtil.Print(TAG, response);

                        // A 200 is only logged; nothing on screen changes.
                        if (statusCode == 200) {
                            LogUtil.Print(TAG, "Save Token");
                        }
                    } catch (Exception e) {
                        // Only an exception while handling the response reaches the user, as the
                        // server-error alert.
                        e.printStackTrace();
                        App.Utils.ShowAlert(Location.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    String error_msg = (responseBody != null) ? "responseBody==" + new String(responseBody) : "";
                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + error_msg);
                }
            });
        } else {
            // When offline, onCreate reaches this branch and also the one in getLocationAPIReq, so
            // the internet alert is shown twice.
            App.Utils.ShowAlert(Location.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }
}
