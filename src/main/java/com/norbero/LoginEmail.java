/*
 * Collects an email and password, checks them locally, then posts them as JSON to the login
 * endpoint through the shared App.client. onClick routes the three tappable views: back, the
 * forgot-password link and the submit area. The submit area runs the checks in order and stops at
 * the first failure, showing an alert and focusing the field. LoginAPIRequest shows a progress
 * dialog while the request runs. On success it writes user_id, user_token and user_gson to
 * preferences, rebuilds App.USER_DETAILS from that stored JSON and starts Location in a fresh
 * task.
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
import com.norbero.gson.DataLogin;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.gson.GsonLogin;
import com.norbero.utils.JSONHelper;
import com.norbero.utils.LogUtil;
import com.norbero.utils.MyUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

/**
 * Email and password login: posts them to Api.Login and, on success, stores the user and its
 * token as Login does and opens Location. The link below the form opens ForgotPassword.
 */
public class LoginEmail extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LoginEmail";

    EditText et_email_login, et_password_login;
    ImageView iv_back_header;
    TextView tv_title_header, tv_forgot_password;
    LinearLayout layout_submit_login;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login_email);
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "LoginEmail");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        } catch (Exception e) {
            e.printStackTrace();
        }
        FindViewByID();
        // Runs after FindViewByID because it uses tv_title_header, which is null until the views
        // are bound.
        SetUpHeader();
        main();
    }

    private void SetUpHeader() {
        tv_title_header.setText(getString(R.string.text_login));
    }

    private void FindViewByID() {
        et_email_login = findViewById(R.id.et_email_login);
        et_password_login = findViewById(R.id.et_password_login);
        iv_back_header = findViewById(R.id.iv_back_header);
        tv_title_header = findViewById(R.id.tv_title_header);
        tv_forgot_password = findViewById(R.id.tv_forgot_password);
        layout_submit_login = findViewById(R.id.layout_submit_login);
    }

    private void main() {
        layout_submit_login.setOnClickListener(this);
        tv_forgot_password.setOnClickListener(this);
        iv_back_header.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == iv_back_header) {
            onBackPressed();
        } else if (v == tv_forgot_password) {
            Intent i = new Intent(LoginEmail.this, ForgotPassword.class);
            startActivity(i);
        } else if (v == layout_submit_login) {
            // Same checks as ForgotPassword for the email, then the password must not be empty.
            if (et_email_login.getText().toString().trim().isEmpty()) {
                et_email_login.requestFocus();
                App.Utils.ShowAlert(LoginEmail.this, getResources().getString(R.string.text_email_empty), getResources().getString(R.string.text_alert_title));
            } else if (!App.Utils.IsValidEmail(et_email_login.getText().toString().trim())) {
                et_email_login.requestFocus();
                App.Utils.ShowAlert(LoginEmail.this, getResources().getString(R.string.text_email_invalid), getResources().getString(R.string.text_alert_title));
            } else if (et_password_login.getText().toString().isEmpty()) {
                et_password_login.requestFocus();
                App.Utils.ShowAlert(LoginEmail.this, getResources().getString(R.string.text_password_empty), getResources().getString(R.string.text_alert_title));
            } else {
                LoginAPIRequest();
            }
        }
    }

    /**
     * Sends nothing without a connection and shows the no-internet alert instead. The email is
     * trimmed before it goes into the body; the password is used as entered.
     */
    public void LoginAPIRequest() {
        if (App.Utils.IsInternetOn()) {
            StringEntity entity = null;
            try {
                // JSONHelper builds the body from the two fields. The entity is encoded as UTF-8,
                // and its Content-Type header is also set explicitly to the JSON type.
                entity = new StringEntity(JSONHelper.CreateLoginJSONObject(et_email_login.getText().toString().trim(), et_password_login.getText().toString()).toString(), Constants.Content_type_json, "UTF-8");
                entity.setContentType(new BasicHeader("Content-Type", Constants.Content_type_json));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            LogUtil.Print(TAG, " params API..." + Api.Login);
            // The post is made with this activity as its context; the handler below drives the
            // progress dialog and the outcome.
            App.client.post(LoginEmail.this, Api.Login, entity, Constants.Content_type_json, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    MyUtils.showProgressDialog(LoginEmail.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // Dismissed first, so the dialog is gone on every outcome of this
                        // callback, including a parse exception.
                        MyUtils.dismissProgressDialog();
                        String str = new String(responseBody);
                        LogUtil.Print(TAG, str);
                        GsonLogin gson_login = new GsonBuilder().create().fromJson(str, GsonLogin.class);
                        // A present user object marks success. A response without one is treated
                        // as a refusal, and the server's message is shown instead.
                        if (gson_login.getUser() != null) {

                            // Prefixing "" turns the numeric id and the token into strings for the
                            // preferences store.
                            MyUtils.putString("user_id", "" + gson_login.getUser().getId());

                            MyUtils.putString("user_token", "" + gson_login.getUserToken());

                            MyUtils.putString("user_gson", new Gson().toJson(gson_login.getUser()));
                            // The in-memory user is read back from the stored JSON rather than
                            // taken from the response object, so it matches exactly what was
                            // saved.
                            App.USER_DETAILS = new GsonBuilder().create().fromJson(MyUtils.getString("user_gson"), DataLogin.class);

                            Intent i = new Intent(LoginEmail.this, Location.class);
                            // NEW_TASK with CLEAR_TASK removes the existing activities of the
                            // task, including this one, so back from Location does not return to
                            // the login screens.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else {
                            MyUtils.ShowAlert(LoginEmail.this, "" + gson_login.getMessage(), getResources().getString(R.string.app_name));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyUtils.ShowAlert(LoginEmail.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The body is logged only when there is one. A failure without a body goes to
                    // the else branch and its generic alert.
                    String res = (responseBody != null) ? "responseBody==" + new String(responseBody) : "";
                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + res);
                    if (responseBody != null) {
                        try {
                            // An error body is read in the shared message shape; if it does not
                            // parse, the generic server error is shown instead.
                            GsonGeneralMessage gsonMessage = new GsonBuilder().create().fromJson(new String(responseBody), GsonGeneralMessage.class);
                            MyUtils.ShowAlert(LoginEmail.this, "" + gsonMessage.getMessage(), getResources().getString(R.string.app_name));
                        } catch (Exception e) {
                            e.printStackTrace();
                            MyUtils.ShowAlert(LoginEmail.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                        }
                    } else {
                        MyUtils.ShowAlert(LoginEmail.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }
                    // On this path the dialog is dismissed last, after the alert has been raised.
                    MyUtils.dismissProgressDialog();
                }
            });
        } else {
            MyUtils.ShowAlert(LoginEmail.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }
}
