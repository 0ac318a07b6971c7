/*
 * Shows the report categories fetched from the server and lets the user pick one. onCreate wires
 * the header and binds an ArrayAdapter to listNames. Only then does it start the request, so the
 * list shows nothing until the response arrives. On success the parsed result replaces the static
 * list, and listNames is rebuilt from its names before the adapter is notified. A tap hands only
 * the row position to the next screen. Because list is static, it keeps the last fetched
 * categories after this screen closes.
 */
package com.norbero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norbero.constants.Api;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.gson.GsonMsgCategory;
import com.norbero.gson.GsonMsgCategoryResult;
import com.norbero.utils.LogUtil;
import com.norbero.utils.MyUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of a report: lists the message categories from the server. A tap opens ReportTypes
 * with the row's position, which ReportSubmit later uses as an index into the static list.
 */
public class Report extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "Report";
    ImageView iv_back_header_home, iv_setting;
    TextView tv_title_header_home, tv_back_text, tv_submit;
    ListView lv_report;
    ArrayAdapter<String> adp;
    /**
     * The names shown in lv_report, in the same order as list.
     */
    List<String> listNames = new ArrayList<>();
    /**
     * Each successful fetch replaces this reference rather than filling the old list, so readers
     * must take it after the response has arrived.
     */
    public static List<GsonMsgCategoryResult> list = new ArrayList<>();
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_report);
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Report");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FindViewByID();
        SetUpHeader();
        // main must run before the request, because the success handler calls
        // adp.notifyDataSetChanged and adp only exists once main has run.
        main();

        //call api
        getCategoriesAPIReq();
    }

    /**
     * Uses the shared home header with only the back arrow and the title visible; the back text,
     * settings icon and submit text are hidden.
     */
    private void SetUpHeader() {
        tv_title_header_home.setText(getString(R.string.text_report));
        tv_back_text.setVisibility(View.GONE);
        iv_setting.setVisibility(View.GONE);
        tv_submit.setVisibility(View.GONE);
        iv_back_header_home.setVisibility(View.VISIBLE);
    }

    private void FindViewByID() {
        iv_back_header_home = findViewById(R.id.iv_back_header_home);
        iv_setting = findViewById(R.id.iv_setting);
        tv_title_header_home = findViewById(R.id.tv_title_header_home);
        tv_submit = findViewById(R.id.tv_submit);
        tv_back_text = findViewById(R.id.tv_back_text);
        lv_report = findViewById(R.id.lv_report);
    }

    private void main() {
        iv_back_header_home.setOnClickListener(this);
        // The adapter keeps listNames itself, so later changes to that list appear after
        // notifyDataSetChanged without a new adapter.
        adp = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listNames);
        lv_report.setAdapter(adp);
        lv_report.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == iv_back_header_home) {
            onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.Print(TAG, "position --> " + position);
        // ReportTypes reads the position with getStringExtra.
        Intent intent = new Intent(this, ReportTypes.class);
        intent.putExtra("position", "" + position);
        startActivity(intent);
    }

    private void getCategoriesAPIReq() {
        if (App.Utils.IsInternetOn()) {
            // The token is appended right after the URL's trailing "?"; for example, a token abc
            // gives message_categories?user_token=abc.
            String API = Api.messageCategory + "user_token=" + MyUtils.getString("user_token");
            // Only the base URL is logged, not the URL that carries the token.
            LogUtil.Print("params", " Api.getCategoriesAPIReq..." + Api.messageCategory);
            AsyncHttpClient client = App.client;
            client.get(this, API, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    MyUtils.showProgressDialog(Report.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        MyUtils.dismissProgressDialog();
                        String res = new String(responseBody);
                        // The server returns a bare JSON array; wrapped as {"master": [...]} it
                        // maps onto GsonMsgCategory.getMaster().
                        res = "{\"master\":" + res + "}";
                        LogUtil.Print(TAG, "AFTER----> " + res);
                        Gson gson = new GsonBuilder().create();
                        GsonMsgCategory data = gson.fromJson(res, GsonMsgCategory.class);
                        // list now points at the parsed master list. Row positions in lv_report
                        // match indexes into list only because listNames is rebuilt from it in the
                        // same order.
                        list = data.getMaster();
                        // Clearing first drops the names from an earlier response. A null name
                        // shows as the text "null" through the string prefix.
                        listNames.clear();
                        for (int i = 0; i < list.size(); i++) {
                            listNames.add("" + list.get(i).getName());
                        }
                        adp.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyUtils.ShowAlert(Report.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    String responseString = (responseBody != null) ? "responseBody==" + new String(responseBody) : "";
                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + responseString);
                    if (responseBody != null) {
                        try {
                            // Error bodies are read in the shared message shape. If parsing fails,
                            // the exception is not printed; only the generic alert is shown.
                            GsonGeneralMessage resp = new GsonBuilder().create().fromJson(new String(responseBody), GsonGeneralMessage.class);
                            MyUtils.ShowAlert(Report.this, "" + resp.getMessage(), getResources().getString(R.string.app_name));
                        } catch (Exception e) {
                            MyUtils.ShowAlert(Report.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                        }
                    } else {
                        MyUtils.ShowAlert(Report.this, getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }
                    MyUtils.dismissProgressDialog();
                }
            });
        } else {
            // Without a connection no request is made, and the list keeps whatever names it
            // already had.
            MyUtils.ShowAlert(Report.this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }
}
