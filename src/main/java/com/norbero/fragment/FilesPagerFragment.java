/*
 * Shows a pull-to-refresh list of message results that the server returns for categories=6, with
 * an optional ad banner above it. onCreate resets the shared static listFiles and sends the first
 * request with a progress dialog. onCreateView then binds the views, wraps that same list in
 * adpFiles and shows the banner. A successful response replaces the list contents in place and
 * notifies the adapter, and this needs the view to be built first. A pull-down refresh fetches the
 * banner and the list again without a dialog, and the scroll listener lets that gesture start only
 * when the scroll view is at its top.
 */
package com.norbero.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.norbero.App;
import com.norbero.AppWebView;
import com.norbero.HomeDetails;
import com.norbero.R;
import com.norbero.adapter.FilesAdapter;
import com.norbero.constants.Api;
import com.norbero.constants.Constants;
import com.norbero.gson.GsonAdsBanner;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.gson.GsonMessages;
import com.norbero.gson.GsonMessagesResult;
import com.norbero.utils.ExpandableHeightListView;
import com.norbero.utils.GPSTracker;
import com.norbero.utils.LogUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class FilesPagerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ViewTreeObserver.OnScrollChangedListener {
    //----- Class Name --------------
    private static final String TAG = "FilesPagerFragment";

    //----- Fragment Var. --------------
    public static FilesAdapter adpFiles;
    /**
     * Static and shared with adpFiles: the adapter is built over this exact list object, so the
     * response handler's clear and addAll show up after notifyDataSetChanged without making a new
     * adapter.
     */
    public static List<GsonMessagesResult> listFiles = new ArrayList<>();

    ExpandableHeightListView lv_msg;
    ScrollView sv_msg;
    private SwipeRefreshLayout swipe_msg;
    TextView tv_err;
    public static TextView tv_heading_msg;
    public static ImageView iv_ad_msg;


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static FilesPagerFragment newInstance(int page, String title) {

        LogUtil.Print("newInstance", "newInstance");

        FilesPagerFragment fragmentFirst = new FilesPagerFragment();
        Bundle args = new Bundle();
        args.putInt("position", page);
        args.putString("title", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // FindViewByID has to run first, because main and setData call methods on the views it
        // assigns and would hit null fields otherwise.
        View rootView = inflater.inflate(R.layout.fragment_pager_msg, container, false);
        FindViewByID(rootView);
        SetUpHeaderView();
        main();
        setData();
        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new list object on each create, so rows from an earlier instance are not kept; main
        // later wraps this new object in the adapter.
        listFiles = new ArrayList<>();
        // Argument 1 makes the handlers show and dismiss the progress dialog; the refresh path
        // passes 0 so only the swipe spinner is shown.
        getFilesAPIReq(1);
    }

    private void FindViewByID(View rootView) {
        lv_msg = rootView.findViewById(R.id.lv_msg);
        lv_msg.setExpanded(true);
        tv_err = rootView.findViewById(R.id.tv_err);
        tv_heading_msg = rootView.findViewById(R.id.tv_heading_msg);
        iv_ad_msg = rootView.findViewById(R.id.iv_ad_msg);
        // The empty-string concatenation turns the resource text into a plain String before it is
        // set.
        tv_heading_msg.setText("" + getString(R.string.text_files));

        sv_msg = rootView.findViewById(R.id.sv_msg);

        swipe_msg = rootView.findViewById(R.id.swipe_msg);
        // The refresh indicator cycles through these four colours while it spins.
        swipe_msg.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void SetUpHeaderView() {


    }

    private void main() {

        // The adapter keeps a reference to listFiles, which the network callbacks fill later; for
        // now it may still be empty.
        adpFiles = new FilesAdapter(listFiles, getActivity());
        lv_msg.setAdapter(adpFiles);
        adpFiles.notifyDataSetChanged();
        lv_msg.setOnItemClickListener(this);
        iv_ad_msg.setOnClickListener(this);
        swipe_msg.setOnRefreshListener(this);
        // Registered on the tree observer, which keeps it beyond this fragment's view unless
        // onDestroyView removes it.
        sv_msg.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    private void setData() {
        // Appending "" converts the static field to a String, and only an exactly empty value
        // hides the banner; any other value is passed to Picasso as the image URL.
        if ((AllesPagerFragment.ImgAds + "").equals("")) {
            iv_ad_msg.setVisibility(View.GONE);
        } else {
            iv_ad_msg.setVisibility(View.VISIBLE);
            // The placeholder drawable shows until the image finishes loading.
            Picasso.with(getActivity()).load(AllesPagerFragment.ImgAds + "").placeholder(R.drawable.image_placeholder_ads).into(iv_ad_msg);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scroll listener sits on the window's observer, so it goes with this view.
        sv_msg.getViewTreeObserver().removeOnScrollChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        // The banner is the only view that registers this listener, so any other view is ignored
        // here.
        if (v == iv_ad_msg) {
            navigateAdsToBrowser();
        }
    }


    @Override
    public void onScrollChanged() {
        int scrollY = sv_msg.getScrollY();

        // The refresh gesture works only at the very top; at scrollY 120, for example, swiping is
        // disabled so a downward drag scrolls the content instead of starting a refresh.
        if (scrollY == 0) {
            swipe_msg.setEnabled(true);
        } else {
            swipe_msg.setEnabled(false);
        }
    }

    @Override
    public void onRefresh() {
        // The banner and the list are requested in parallel; only the files request stops the
        // swipe spinner, and it does so on success, failure or no connection.
        getAdsAPIReq();
        getFilesAPIReq(0);
    }

    private void navigateAdsToBrowser() {
        Intent intent = new Intent(getActivity(), AppWebView.class);
        intent.putExtra("link", AllesPagerFragment.UrlAds);
        intent.putExtra("title", getString(R.string.app_name));
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
        LogUtil.Print(TAG, "position --> " + position);
        LogUtil.Print(TAG, "id --> " + id);
        Intent intent = new Intent(getActivity(), HomeDetails.class);
        // Every extra is sent as a String, including the list position and the row id taken from
        // the adapter.
        intent.putExtra("from", "3");
        intent.putExtra("num", id + "");
        intent.putExtra("position", position + "");
        startActivity(intent);

    }


    private boolean isCurrentActivity() {
        // The HTTP callbacks arrive asynchronously, so this check keeps dialogs and resource
        // lookups from running after the fragment has left its activity.
        return ((getActivity() != null) && isAdded());
    }

    private void getAdsAPIReq() {
        // With no connection the banner request is skipped without any alert.
        if (App.Utils.IsInternetOn()) {
            LogUtil.Print(TAG, "getLatitude --> " + App.gt.getLatitude());
            LogUtil.Print(TAG, "getLongitude --> " + App.gt.getLongitude());

            String API = Api.Ads + "user_token=" + App.Utils.getString("user_token");
            // The query uses the coordinates from Constants, not the gt values logged above.
            API = API + "&gps_lat=" + Constants.latitude + "&gps_long=" + Constants.longitude;
            // the request URL carries the user token, so it is not logged
            LogUtil.Print("params", " Api.getAdsAPIReq..." + Api.Ads);
            App.client.get(getActivity(), API, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {
                        String s = new String(responseBody);
                        LogUtil.Print(TAG, "Api.getAdsAPIReq..." + s);
                        GsonAdsBanner gson = new GsonBuilder().create().fromJson(s, GsonAdsBanner.class);
                        // A parsed banner is stored in AllesPagerFragment's static fields, which
                        // setData reads for the image and navigateAdsToBrowser reads for the link.
                        if (gson != null) {
                            AllesPagerFragment.ImgAds = gson.getFilename();
                            AllesPagerFragment.UrlAds = gson.getUrl();

                            setData();
                        } else {
                            // If parsing yields null, the raw response body is shown as the alert
                            // text.
                            App.Utils.ShowAlert(getActivity(), s.toString(), getResources().getString(R.string.app_name));
                        }

                    } catch (Exception e) {
                        // Any exception in this handler is only printed and the banner stays as it
                        // was.
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + (responseBody != null ? "responseBody==" + new String(responseBody) : ""));

                }
            });


        }
    }

    private void getFilesAPIReq(final int PDShow) {
        // A new tracker is created and asked for a location on every request, before the
        // connection check.
        App.gt = new GPSTracker(getActivity());
        App.gt.getLocation();

        if (App.Utils.IsInternetOn()) {

            String API = Api.MessageGet + "user_token=" + App.Utils.getString("user_token") + "&categories=6";
            // the request URL carries the user token, so it is not logged
            LogUtil.Print("params", " Api.getFilesAPIReq..." + Api.MessageGet);
            App.client.get(getActivity(), API, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // The dialog only opens for an initial load (PDShow 1) while the fragment is
                    // attached.
                    if (isCurrentActivity() && PDShow == 1) {
                        App.Utils.showFilesProgressDialog(getActivity());
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {
                        // The dialog and the spinner are cleared before parsing, so they close
                        // whether the body parses or throws.
                        if (isCurrentActivity() && PDShow == 1) {
                            App.Utils.dismissFilesProgressDialog();
                        }

                        if (swipe_msg != null && swipe_msg.isRefreshing()) {
                            swipe_msg.setRefreshing(false);
                        }

                        String s = new String(responseBody);
                        LogUtil.Print(TAG, s);
                        GsonMessages gson = new GsonBuilder().create().fromJson(s, GsonMessages.class);
                        // A null parse result or a missing message list throws here and goes to
                        // the catch, which shows the server-error alert; an empty list shows
                        // tv_err and keeps the rows already shown.
                        if (gson.getMessages().size() > 0) {

                            if (listFiles.size() > 0) {
                                // Clearing and adding to the same object keeps the adapter's
                                // reference valid; without the clear, a refresh would append
                                // duplicate rows.
                                listFiles.clear();
                            }
                            listFiles.addAll(gson.getMessages());
                            adpFiles.notifyDataSetChanged();
                            // Re-applies the banner from whatever the ads request has stored so
                            // far.
                            setData();
                            tv_err.setVisibility(View.GONE);
                        } else {
                            tv_err.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Stops the spinner again here because the exception may have come before
                        // the earlier stop ran.
                        if (swipe_msg != null && swipe_msg.isRefreshing()) {
                            swipe_msg.setRefreshing(false);
                        }
                        if (isCurrentActivity()) {
                            App.Utils.ShowAlert(getActivity(), getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + (responseBody != null ? "responseBody==" + new String(responseBody) : ""));
                    // An error body is read as a general message so the server's own text is
                    // shown; with no body, or one that does not parse, a generic error is shown.
                    if (responseBody != null) {
                        try {
                            String s = new String(responseBody);
                            GsonGeneralMessage gson = new GsonBuilder().create().fromJson(s, GsonGeneralMessage.class);
                            if (isCurrentActivity()) {
                                App.Utils.ShowAlert(getActivity(), gson.getMessage() + "", getResources().getString(R.string.app_name));
                            }
                        } catch (Exception e) {
                            if (isCurrentActivity()) {
                                App.Utils.ShowAlert(getActivity(), getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                            }
                        }
                    } else {
                        if (isCurrentActivity()) {
                            App.Utils.ShowAlert(getActivity(), getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                        }
                    }

                    // The spinner and dialog are cleared after the alert is chosen, so each
                    // failure path ends with neither showing.
                    if (swipe_msg != null && swipe_msg.isRefreshing()) {
                        swipe_msg.setRefreshing(false);
                    }

                    if (isCurrentActivity() && PDShow == 1) {
                        App.Utils.dismissFilesProgressDialog();
                    }
                }
            });
        } else {
            // Offline, no request is made, so the spinner is stopped here and only the connection
            // alert is shown.
            if (swipe_msg != null && swipe_msg.isRefreshing()) {
                swipe_msg.setRefreshing(false);
            }
            App.Utils.ShowAlert(getActivity(), getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }
}
