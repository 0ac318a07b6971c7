/*
 * Shows the user's account settings screen: a push-notification toggle, entries that open the
 * region and category screens, links opened in the in-app web view, and a logout confirmation. On
 * creation it logs an analytics event, starts a GET for the user's stored settings, binds views,
 * sets up the header, fills the initial values and attaches listeners. The GET response sets the
 * toggle and refills the static region and category id lists. Changing the toggle sends a PUT with
 * the push flag plus both lists, so the lists must already be loaded or the saved selections are
 * sent empty. A failed PUT flips the toggle back.
 */
package com.norbero;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norbero.constants.Api;
import com.norbero.constants.Constants;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.gson.GsonSetting;
import com.norbero.utils.JSONHelper;
import com.norbero.utils.LogUtil;
import com.norbero.utils.MyUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The activity is its own click and checked-change listener, so onClick and onCheckedChanged tell
 * the source apart by comparing the view against the bound fields.
 */
public class Setting extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "Setting";
    ImageView iv_back_header_home, iv_setting;
    TextView tv_title_header_home, tv_back_text, tv_submit, tv_logout, tv_ratting, tv_facebook,
            tv_twitter,tv_version;
    LinearLayout layout_regions, layout_about,layout_sponsor, layout_categories;
    /**
     * Last push flag received from the server, 1 meaning on; it stays 0 until the settings GET
     * succeeds.
     */
    int isPush = 0;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Public static, so these region and category ids outlive this activity instance and other
     * classes can read or change them; they are cleared and refilled on each successful settings
     * GET.
     */
    public static List<Integer> listRegions = new ArrayList<>();
    public static List<Integer> listCategories = new ArrayList<>();
    /**
     * Static, so it keeps pointing at the last bound view after the activity goes away; the
     * response handlers touch it through this field.
     */
    public static ToggleButton toggle_push_notification;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting);
        // Analytics problems are caught and printed so they cannot stop the screen from opening.
        try {
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Setting");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The GET is asynchronous and its response arrives after the views below are bound, which
        // is why it can be started first. Its success handler still checks the toggle for null.
        getUserSettingAPIReq();
        FindViewByID();
        SetUpHeader();
        setData();
        main();
    }




    private void FindViewByID() {
        iv_setting = findViewById(R.id.iv_setting);
        iv_back_header_home = findViewById(R.id.iv_back_header_home);
        tv_title_header_home = findViewById(R.id.tv_title_header_home);
        tv_submit = findViewById(R.id.tv_submit);
        tv_back_text = findViewById(R.id.tv_back_text);
        tv_logout = findViewById(R.id.tv_logout);
        tv_ratting = findViewById(R.id.tv_ratting);
        tv_facebook = findViewById(R.id.tv_facebook);
        tv_twitter = findViewById(R.id.tv_twitter);
        tv_version = findViewById(R.id.tv_version);
        toggle_push_notification = findViewById(R.id.toggle_push_notification);

        layout_regions = findViewById(R.id.layout_regions);
        layout_categories = findViewById(R.id.layout_categories);
        layout_about = findViewById(R.id.layout_about);
        layout_sponsor = findViewById(R.id.layout_sponsor);
    }

    private void SetUpHeader() {
        tv_title_header_home.setText(getString(R.string.text_setting));
        tv_back_text.setVisibility(View.GONE);
        iv_setting.setVisibility(View.VISIBLE);
        tv_submit.setVisibility(View.GONE);
        iv_back_header_home.setVisibility(View.GONE);
        iv_setting.setImageResource(R.drawable.ic_cancel_white);
    }


    /**
     * Runs before the settings response arrives, so in onCreate isPush is still 0 and the toggle
     * starts unchecked until the server value replaces it. The listener is not attached yet, so
     * this setChecked sends nothing.
     */
    private void setData() {


            if (isPush == 1) {
                toggle_push_notification.setChecked(true);

            } else {
                toggle_push_notification.setChecked(false);
            }

        // The version is looked up twice. Its text replaces every "X" in the version string
        // resource; with a template such as "Version X" and version 2.3, the label reads "Version
        // 2.3". When the lookup gives an empty string, the label keeps its layout text.
        if (!("" + App.Utils.getAppVersionNumber(Setting.this, "" + getApplicationContext().getPackageName())).equals("")) {
            tv_version.setText("" + getString(R.string.text_version).replace("X", "" + App.Utils.getAppVersionNumber(Setting.this, "" + getApplicationContext().getPackageName())));
        }
    }


    /**
     * Called after setData, so the initial setChecked there cannot trigger an update request.
     */
    private void main() {
        iv_setting.setOnClickListener(this);
        toggle_push_notification.setOnCheckedChangeListener(this);
        layout_regions.setOnClickListener(this);
        layout_categories.setOnClickListener(this);
        layout_about.setOnClickListener(this);
        layout_sponsor.setOnClickListener(this);
        tv_logout.setOnClickListener(this);
        tv_ratting.setOnClickListener(this);
        tv_facebook.setOnClickListener(this);
        tv_twitter.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // The header's right icon is shown as a cancel image, so tapping it behaves like Back.
        if (v == iv_setting) {
            onBackPressed();
        } else if (v == tv_logout) {
            LogoutConfirmationDialog();
        } else if (v == layout_regions) {
            // These two screens open with no extras; any selection they make is not read back by
            // this method.
            Intent intent = new Intent(Setting.this, SettingRegions.class);
            startActivity(intent);
        } else if (v == layout_categories) {
            Intent intent = new Intent(Setting.this, SettingCategories.class);
            startActivity(intent);
        } else if (v == layout_about) {
            // Each web entry passes the page address under "link" and the app name under "title"
            // to the same web view activity.
            Intent intent = new Intent(Setting.this, AppWebView.class);
            intent.putExtra("link", "https://www.traffic-alerts.example/over-ons");
            intent.putExtra("title", getString(R.string.app_name));
            startActivity(intent);
        } else if (v == layout_sponsor) {
            Intent intent = new Intent(Setting.this, AppWebView.class);
            intent.putExtra("link", "https://www.traffic-alerts.example/sponsor-programma");
            intent.putExtra("title", getString(R.string.app_name));
            startActivity(intent);
        } else if (v == tv_ratting) {
            Intent intent = new Intent(Setting.this, AppWebView.class);
            intent.putExtra("link", "https://play.google.com/store/apps/details?id=" + getPackageName());
            intent.putExtra("title", getString(R.string.app_name));
            startActivity(intent);
        } else if (v == tv_facebook) {
            Intent intent = new Intent(Setting.this, AppWebView.class);
            intent.putExtra("link", "https://www.facebook.com/TrafficAlertsExample/");
            intent.putExtra("title", getString(R.string.app_name));
            startActivity(intent);
        } else if (v == tv_twitter) {
            Intent intent = new Intent(Setting.this, AppWebView.class);
            intent.putExtra("link", "https://twitter.com/trafficalertsexample");
            intent.putExtra("title", getString(R.string.app_name));
            startActivity(intent);
        }
    }

    /**
     * Both paths tie a server update to a toggle change. Turning it on sends 1, turning it off
     * sends 0.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView == toggle_push_notification) {

            // With no connection nothing is sent, and the toggle is flipped back to its state
            // before the tap.
            if (App.Utils.IsInternetOn()) {
                if (isChecked) {
                    setPushAPIReq(1);

                } else {
                    setPushAPIReq(0);
                }
            } else {
                App.Utils.ShowAlert(Setting.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
                // Offline: revert the toggle to its previous state
                if (isChecked) {
                    toggle_push_notification.setChecked(false);
                } else {
                    toggle_push_notification.setChecked(true);
                }
            }

        }
    }

    /**
     * Builds a transparent dialog from the rating layout; "rate now" dismisses it and opens the
     * same store listing as the rating entry, and "not now" only dismisses it.
     */
    private void openRattingDialog() {
        final Dialog dialog = new Dialog(this,
                R.style.DialogTransparent);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ratting, null);
        // A zero colour is fully transparent, so only the inflated layout is visible.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        dialog.show();
        TextView tv_rate_now, tv_not_now;

        tv_rate_now = dialog.findViewById(R.id.tv_rate_now);
        tv_not_now = dialog.findViewById(R.id.tv_not_now);

        tv_rate_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getPackageName();
                dialog.dismiss();
                Intent intent = new Intent(Setting.this, AppWebView.class);
                intent.putExtra("link", "https://play.google.com/store/apps/details?id=" + appPackageName);
                intent.putExtra("title", getString(R.string.app_name));
                startActivity(intent);
            }
        });
        tv_not_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }

    /**
     * ============================================================================================
     * Method Name >> LogoutConfirmationDialog
     * Functionality >> To open popup for User Logout
     * ============================================================================================
     */
    private void LogoutConfirmationDialog() {

        // The dialog cannot be dismissed by Back or an outside tap, so the user must choose yes or
        // no.
        AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
        builder.setMessage(getResources().getString(R.string.dialog_logout));
        builder.setPositiveButton(getResources().getString(R.string.text_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Stored preferences, including the user_token used by both requests here, are
                // wiped before the landing screen opens.
                App.Utils.ClearAllPreferences();
                Intent i = new Intent(Setting.this, Landing.class);
                // NEW_TASK with CLEAR_TOP removes any activities above an existing Landing
                // instance in the task. This activity itself is not finished here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.text_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * ============================================================================================
     * Method Name >> getUserSettingAPIReq
     * Functionality >> To Get the push settings of the user,
     * ============================================================================================
     */
    private void getUserSettingAPIReq() {

        // When offline, no request is made; the toggle and lists keep their current values and
        // only an alert is shown.
        if (App.Utils.IsInternetOn()) {

            // The token is appended as a query parameter. The same URL is also used by the PUT in
            // setPushAPIReq.
            String API = Api.Settings + "user_token=" + App.Utils.getString("user_token");

            LogUtil.Print("params", " Api.getUserSettingAPIReq..." + Api.Settings);

            App.client.get(Setting.this, API,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            // The progress dialog opened here is closed in both onSuccess and
                            // onFailure.
                            App.Utils.showProgressDialog(Setting.this);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            try {
                                // The dialog is closed before parsing, so a parse failure below
                                // still leaves it dismissed.
                                App.Utils.dismissProgressDialog();
                                String responseString = new String(responseBody);
                                LogUtil.Print(TAG, responseString);
                                Gson gson = new GsonBuilder()
                                        .create();
                                GsonSetting dataObj = gson.fromJson(responseString, GsonSetting.class);

                                // The lists are cleared before refilling, so repeated loads do not
                                // duplicate ids. A response without regions or categories leaves
                                // them empty.
                                if (listRegions.size() > 0) {
                                    listRegions.clear();
                                }
                                if (listCategories.size() > 0) {
                                    listCategories.clear();
                                }


                                // Any missing part of the response, such as a null settings
                                // object, throws here and falls through to the server-error alert.
                                isPush = dataObj.getSettings().getPush();
                                // The listener is off while the server's value is set, so
                                // loading sends no update (the lists are still empty here).
                                if (toggle_push_notification != null){
                                    toggle_push_notification.setOnCheckedChangeListener(null);
                                    if (isPush == 1) {
                                        toggle_push_notification.setChecked(true);
                                    } else {
                                        toggle_push_notification.setChecked(false);
                                    }
                                    toggle_push_notification.setOnCheckedChangeListener(Setting.this);
                                }

                                // The lists are filled only after the toggle update. A toggle
                                // change made before this point would send empty lists.
                                if (dataObj.getSettings().getPushRegions() != null && dataObj.getSettings().getPushRegions().size() > 0) {
                                    listRegions.addAll(dataObj.getSettings().getPushRegions());
                                }
                                if (dataObj.getSettings().getPushCategories() != null && dataObj.getSettings().getPushCategories().size() > 0) {
                                    listCategories.addAll(dataObj.getSettings().getPushCategories());
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                                App.Utils.ShowAlert(Setting.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            // The status and any body are logged first. The alert then prefers the
                            // server's own message, parsed as a general message object, and falls
                            // back to a generic server error when the body is absent or cannot be
                            // parsed.
                            String error_msg = "";
                            if (responseBody != null) {
                                error_msg = "responseBody==" + new String(responseBody);
                            }
                            LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + error_msg);

                            if (responseBody != null) {
                                String responseString = new String(responseBody);
                                try {
                                    Gson gson = new GsonBuilder()
                                            .create();
                                    GsonGeneralMessage dataObj = gson.fromJson(responseString, GsonGeneralMessage.class);

                                    App.Utils.ShowAlert(Setting.this, "" + dataObj.getMessage(), getResources().getString(R.string.app_name));
                                } catch (Exception e) {
                                    App.Utils.ShowAlert(Setting.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                                }
                            } else {
                                App.Utils.ShowAlert(Setting.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                            }

                            // Dismissed last, after the alert has been shown.
                            App.Utils.dismissProgressDialog();
                        }
                    });
        } else {
            // The screen stays open with defaults after this alert.
            App.Utils.ShowAlert(Setting.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }


    /**
     * ============================================================================================
     * Method Name >> setPushAPIReq
     * Functionality >> To Take setting as Push On / Off of user,
     * ============================================================================================
     */
    private void setPushAPIReq(final int pushValue) {
        // The flag sent comes from the toggle's current state, not from pushValue. When called
        // from onCheckedChanged, the toggle already shows the new value, so both agree: turning it
        // on gives isChecked true, pushValue 1 and push "1".
        String push;
        if (toggle_push_notification.isChecked()){
            push = "1";
        }else
            push = "0";
        // The whole settings object is sent, the loaded category and region lists along with the
        // flag, so the stored selections are kept rather than cleared.
        JSONArray jArrCat = new JSONArray();
        for (int i = 0; i < listCategories.size(); i++) {
            jArrCat.put(listCategories.get(i));
        }

        JSONArray jArrReg = new JSONArray();
        for (int i = 0; i < listRegions.size(); i++) {
            jArrReg.put(listRegions.get(i));
        }


        // Unlike the GET, no progress dialog is shown, and the toggle keeps its new state while
        // the request is in flight.
        if (App.Utils.IsInternetOn()) {

            StringEntity entity = null;
            try {
                // The JSON body is built here and built again for the log line below; both use the
                // same inputs.
                entity = new StringEntity("" + JSONHelper.PutSettingJSONObject(push, jArrCat, jArrReg));
                entity.setContentType(new BasicHeader("Content-Type", Constants.Content_type_json));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // The same token-based URL as the settings GET, but sent as a PUT with a JSON body.
            String API = Api.Settings + "user_token=" + App.Utils.getString("user_token");

            LogUtil.Print(TAG, " params API..." + Api.Settings);
            LogUtil.Print(TAG, " entity..." + JSONHelper.PutSettingJSONObject(push, jArrCat, jArrReg));

            // The content type is given both on the entity header and as the call argument.
            App.client.put(Setting.this, API, entity, Constants.Content_type_json,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            try {
                                String responseString = new String(responseBody);
                                LogUtil.Print(TAG, responseString);
                                // On status 200 the toggle is set to the value just sent. It
                                // already shows that value, so CompoundButton sees no change and
                                // the listener does not fire again.
                                if (statusCode == 200) {
                                    if (pushValue == 1) {
                                        toggle_push_notification.setChecked(true);
                                    } else {
                                        toggle_push_notification.setChecked(false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                App.Utils.ShowAlert(Setting.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            String error_msg = "";
                            if (responseBody != null) {
                                error_msg = "responseBody==" + new String(responseBody);
                            }
                            LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + error_msg);

                            // Error reporting matches the GET handler: the server message when the
                            // body parses, otherwise a generic server error.
                            if (responseBody != null) {
                                String responseString = new String(responseBody);
                                try {
                                    Gson gson = new GsonBuilder()
                                            .create();
                                    GsonGeneralMessage dataObj = gson.fromJson(responseString, GsonGeneralMessage.class);

                                    App.Utils.ShowAlert(Setting.this, "" + dataObj.getMessage(), getResources().getString(R.string.app_name));
                                } catch (Exception e) {
                                    App.Utils.ShowAlert(Setting.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                                }
                            } else {
                                App.Utils.ShowAlert(Setting.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                            }
                            // Request failed: revert the toggle
                            toggle_push_notification.setOnCheckedChangeListener(null);
                            // The toggle is set to the opposite of the value that failed to save:
                            // a failed 1 unchecks it and a failed 0 checks it.
                            if (pushValue == 1) {
                                toggle_push_notification.setChecked(false);
                            } else {
                                toggle_push_notification.setChecked(true);
                            }
                            // The listener is reattached only after the revert, so the next user
                            // tap again sends a request.
                            toggle_push_notification.setOnCheckedChangeListener(Setting.this);
                        }
                    });
        } else {
            App.Utils.ShowAlert(Setting.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }

}
