/*
 * Displays the page given by the "link" intent extra in a WebView, under a header showing the
 * "title" extra. When there is no connection it shows an error text instead. Web links open inside
 * the view. tel, mailto and map links are passed to other apps through intents. A progress dialog
 * covers each page load from start to finish.
 */
package com.norbero;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norbero.utils.LogUtil;

public class AppWebView extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AppWebView";

    String link = "", title = "";
    WebView wv;
    TextView tv_err_wv, tv_back_text, tv_submit, tv_title_header_home;
    ImageView iv_back_header_home, iv_setting;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_web_view);
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "AppWebView");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prefixing with "" turns a missing extra into the text "null" rather than a null
        // reference.
        link = "" + getIntent().getStringExtra("link");
        title = "" + getIntent().getStringExtra("title");

        LogUtil.Print(TAG, "link ---> " + link);
        LogUtil.Print(TAG, "title ---> " + title);

        // Views must be found before the header and listeners use them. setData runs last because
        // it starts loading the page.
        FindViewByID();
        SetUpHeader();
        main();
        setData();
    }

    private void FindViewByID() {
        iv_back_header_home = findViewById(R.id.iv_back_header_home);
        iv_setting = findViewById(R.id.iv_setting);
        tv_submit = findViewById(R.id.tv_submit);
        tv_title_header_home = findViewById(R.id.tv_title_header_home);
        tv_back_text = findViewById(R.id.tv_back_text);

        wv = findViewById(R.id.wv);
        tv_err_wv = findViewById(R.id.tv_err_wv);
    }

    private void SetUpHeader() {
        tv_title_header_home.setText(title + "");
        tv_back_text.setVisibility(View.GONE);
        iv_setting.setVisibility(View.GONE);
        tv_submit.setVisibility(View.GONE);
        iv_back_header_home.setVisibility(View.VISIBLE);
    }

    private void main() {
        iv_back_header_home.setOnClickListener(this);
    }

    /**
     * Connectivity is checked once, at creation. If the connection returns later, the page is not
     * loaded automatically.
     */
    private void setData() {
        if (App.Utils.IsInternetOn()) {
            wv.setVisibility(View.VISIBLE);
            tv_err_wv.setVisibility(View.GONE);
            startWebView();
        } else {
            wv.setVisibility(View.GONE);
            tv_err_wv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Compared by reference against the header back icon, the only view given this listener.
        if (v == iv_back_header_home) {
            onBackPressed();
        }
    }

    private void startWebView() {
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDefaultTextEncodingName("utf-8");
        wv.loadUrl(link);
        wv.setWebViewClient(new WebViewClient() {
            // One dialog per client. It is created on the first page start and cleared on finish,
            // so the next page start builds a new one.
            ProgressDialog progressDialog = null;

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(AppWebView.this);
                    progressDialog.setMessage(getResources().getString(R.string.txt_loading));
                }
                if (progressDialog != null)
                    progressDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean is_valid_url = true;

                if (url.startsWith("http:") || url.startsWith("https:")) {
                    LogUtil.Print(TAG, "" + url);
                    // Let the WebView load web pages itself
                    is_valid_url = false;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    LogUtil.Print(TAG, "" + url);
                } else if (url.startsWith("mailto:")) {
                    String body = "";

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("application/octet-stream");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"email address"});
                    i.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                    i.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(i);
                    LogUtil.Print(TAG, "" + url);
                } else if (url.startsWith("map:")) {
                    String uri = "http://maps.google.com/maps?q=" + url.substring(4);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                } else {
                    // Any other scheme reloads the original link, and the clicked URL is not
                    // opened.
                    view.loadUrl(link);
                }
                return is_valid_url;
            }

            // Dismisses the dialog and clears the reference, so the next onPageStarted builds a
            // new dialog. Errors from the dismiss are caught and printed.
            public void onPageFinished(WebView view, String url) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
