/*
 * Lets the user request a password reset by entering an email address. Submit first checks that
 * the trimmed address is non-empty and well formed. If the device is online, it then posts a JSON
 * body to Api.ForgotPassword through the shared App.client. A progress dialog is shown from
 * request start until a response arrives, and each outcome is reported in an alert.
 */
package com.norbero;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.GsonBuilder;
import com.norbero.constants.Api;
import com.norbero.constants.Constants;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.utils.JSONHelper;
import com.norbero.utils.LogUtil;
import com.norbero.utils.MyUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

public class ForgotPassword extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ForgotPassword";

    EditText et_email_forgot;
    ImageView iv_back_header;
    TextView tv_title_header;
    LinearLayout layout_submit_forgot;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_forgot_password);
        // A failure to log the analytics event is caught and printed, so the screen still loads.
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "AppWebView");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Views must be found before the header text and click listeners are set on them.
        FindViewByID();
        SetUpHeader();
        main();
    }

    private void SetUpHeader() {
        tv_title_header.setText(getString(R.string.text_forgot_pass));
    }

    private void FindViewByID() {
        et_email_forgot = findViewById(R.id.et_email_forgot);
        iv_back_header = findViewById(R.id.iv_back_header);
        tv_title_header = findViewById(R.id.tv_title_header);
        layout_submit_forgot = findViewById(R.id.layout_submit_forgot);
    }

    private void main() {
        layout_submit_forgot.setOnClickListener(this);
        et_email_forgot.setOnClickListener(this);
        iv_back_header.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == iv_back_header) {
            onBackPressed();
        } else if (v == layout_submit_forgot) {
            // The trimmed text is checked, so a whitespace-only entry counts as empty. The format
            // check runs only when the field is non-blank.
            if (et_email_forgot.getText().toString().trim().isEmpty()) {
                et_email_forgot.requestFocus();
                App.Utils.ShowAlert(ForgotPassword.this, getResources().getString(R.string.text_email_empty), getResources().getString(R.string.text_alert_title));
            } else if (!App.Utils.IsValidEmail(et_email_forgot.getText().toString().trim())) {
                et_email_forgot.requestFocus();
                App.Utils.ShowAlert(ForgotPassword.this, getResources().getString(R.string.text_email_invalid), getResources().getString(R.string.text_alert_title));
            } else {
                ForgotPasswordAPIRequest();
            }
        }
    }

    /**
     * Sends nothing when offline and shows a connection alert instead. When online, it builds a
     * UTF-8 JSON entity from the trimmed email and declares the JSON content type both on the
     * entity and in the post call.
     */
    public void ForgotPasswordAPIRequest() {

        if (App.Utils.IsInternetOn()) {

            StringEntity entity = null;

            try {
                entity = new StringEntity(JSONHelper.CreateForgotPasswordJSONObject(et_email_forgot.getText().toString().trim()).toString(), Constants.Content_type_json, "UTF-8");
                entity.setContentType(new BasicHeader("Content-Type", Constants.Content_type_json));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // Builds the JSON a second time only to log it.
            LogUtil.Print("params", " params jobj..." + JSONHelper.CreateForgotPasswordJSONObject(et_email_forgot.getText().toString().trim()).toString());

            App.client.post(ForgotPassword.this, Api.ForgotPassword, entity, Constants.Content_type_json, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();
                    // Shows the shared progress dialog. Both response handlers below dismiss it.
                    App.Utils.showProgressDialog(ForgotPassword.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // The dialog is dismissed before the body is read, so it is also gone when
                        // the catch below shows its error alert.
                        App.Utils.dismissProgressDialog();
                        String responseString = new String(responseBody);
                        LogUtil.Print(TAG, responseString);
                        // Only status 200 shows the fixed success text. Any other success status,
                        // for example 201, shows the raw response text as the alert message.
                        if (statusCode == 200) {
                            App.Utils.ShowAlert(ForgotPassword.this, getString(R.string.text_forgot_password_success_msg), getResources().getString(R.string.app_name));
                        } else {
                            App.Utils.ShowAlert(ForgotPassword.this, responseString, getResources().getString(R.string.app_name));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        App.Utils.ShowAlert(ForgotPassword.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    String error_msg = "";
                    // error_msg is used only for the log line below.
                    if (responseBody != null) error_msg = "responseBody==" + new String(responseBody);

                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + error_msg);

                    // A non-null error body is read as JSON carrying a message. If that field is
                    // absent, the alert shows the text "null". A body that does not parse, or no
                    // body, gets the generic server-error text.
                    if (responseBody != null) {
                        try {
                            String responseString = new String(responseBody);
                            GsonGeneralMessage gsonMessage = new GsonBuilder().create().fromJson(responseString, GsonGeneralMessage.class);
                            App.Utils.ShowAlert(ForgotPassword.this, "" + gsonMessage.getMessage(), getResources().getString(R.string.app_name));
                        } catch (Exception e) {
                            App.Utils.ShowAlert(ForgotPassword.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                        }
                    } else {
                        App.Utils.ShowAlert(ForgotPassword.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }
                    // Here the dialog is dismissed after the alert is shown, whereas onSuccess
                    // dismisses it first.
                    App.Utils.dismissProgressDialog();
                }
            });

        } else {
            App.Utils.ShowAlert(ForgotPassword.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }

    }

    /**
     * Builds a non-cancelable alert with the success text. Its OK button closes the dialog and
     * leaves this screen.
     */
    private void ShowSuccessDialog() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForgotPassword.this);

            alertDialogBuilder.setTitle(getResources().getString(R.string.text_alert_title));

            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.text_forgot_password_success_msg) + "")
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.text_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Goes back to the previous screen once the alert is closed.
                                    onBackPressed();
                                }
                            }
                    );

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
