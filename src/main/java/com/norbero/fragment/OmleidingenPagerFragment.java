/*
 * Shows the message list for one category fetched from the server, with an ad banner above it,
 * pull-to-refresh, and taps that open either a message detail screen or the ad link. onCreate
 * resets the shared static list and starts the message request with a progress dialog.
 * onCreateView then binds the views, wraps that same list in the adapter, wires the listeners and
 * draws the banner. A pull-to-refresh requests both the ad and the messages again, without the
 * dialog. The banner image and link are read from and written to static fields of
 * AllesPagerFragment, so this page and that class share one banner state.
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norbero.App;
import com.norbero.AppWebView;
import com.norbero.HomeDetails;
import com.norbero.R;
import com.norbero.adapter.OmleidingenAdapter;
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

public class OmleidingenPagerFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        ViewTreeObserver.OnScrollChangedListener {
    private final static String TAG = "OmleidingenPagerFragment";


    /**
     * Static view and data fields are shared by all instances and are reassigned each time
     * onCreateView runs.
     */
    public static ImageView iv_ad_msg;
    public static TextView tv_heading_msg;
    /**
     * The adapter holds this exact list object, so responses must change its contents with clear
     * and addAll rather than assign a new list.
     */
    public static List<GsonMessagesResult> listOmleidingen = new ArrayList<>();
    public static OmleidingenAdapter adpOmleidingen;
    ExpandableHeightListView lv_msg;
    TextView tv_err;
    private SwipeRefreshLayout swipe_msg;
    public static ScrollView sv_msg;
    /**
     * Packs the page index and title into the arguments bundle under the keys position and title.
     */
    public static OmleidingenPagerFragment newInstance(int page, String title) {
        LogUtil.Print("newInstance", "newInstance");
        OmleidingenPagerFragment fragmentFirst = new OmleidingenPagerFragment();
        Bundle args = new Bundle();
        args.putInt("position", page);
        args.putString("title", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pager_msg, container, false);
        // Order matters: main attaches listeners and the adapter to views found here, and setData
        // needs iv_ad_msg.
        FindViewByID(rootView);
        SetUpHeaderView();
        main();
        setData();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh list is created before onCreateView builds the adapter around it, so the adapter
        // and the response handler share the same list.
        listOmleidingen = new ArrayList<>();
        // Argument 1 makes the request show and later dismiss the progress dialog.
        getOmleidingenAPIReq(1);
    }

    /**
     * Only an empty image value hides the banner; anything else is loaded with Picasso, which
     * shows the placeholder until the image arrives.
     */
    private void setData() {
        if ((AllesPagerFragment.ImgAds + "").equals("")) {
            iv_ad_msg.setVisibility(View.GONE);
        } else {
            iv_ad_msg.setVisibility(View.VISIBLE);
            Picasso.with(getActivity()).load(AllesPagerFragment.ImgAds + "").placeholder(R.drawable.image_placeholder_ads).into(iv_ad_msg);
        }
    }

    private void SetUpHeaderView() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scroll listener sits on the window's observer, so it goes with this view.
        sv_msg.getViewTreeObserver().removeOnScrollChangedListener(this);

    }

    private void main() {
        // Builds the adapter over the current contents of the shared list, so items that arrived
        // before the view existed are shown at once.
        adpOmleidingen = new OmleidingenAdapter(listOmleidingen, getActivity());
        lv_msg.setAdapter(adpOmleidingen);
        adpOmleidingen.notifyDataSetChanged();
        lv_msg.setOnItemClickListener(this);
        iv_ad_msg.setOnClickListener(this);
        swipe_msg.setOnRefreshListener(this);
        // Registered on the scroll view's tree observer so that onScrollChanged can turn
        // pull-to-refresh on and off.
        sv_msg.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    private void FindViewByID(View rootView) {
        lv_msg=rootView.findViewById(R.id.lv_msg);
        lv_msg.setExpanded(true);
        tv_err=rootView.findViewById(R.id.tv_err);
        tv_heading_msg=rootView.findViewById(R.id.tv_heading_msg);
        iv_ad_msg=rootView.findViewById(R.id.iv_ad_msg);
        tv_heading_msg.setText(""+getString(R.string.text_omleidingen));
        sv_msg= rootView.findViewById(R.id.sv_msg);
        swipe_msg= rootView.findViewById(R.id.swipe_msg);
        // The refresh spinner cycles through these four colours while it runs.
        swipe_msg.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Passes 0 so no progress dialog appears over the swipe spinner; the spinner is stopped only
     * by the message request's handlers, not by the ad request.
     */
    @Override
    public void onRefresh() {
        getAdsAPIReq();
        getOmleidingenAPIReq(0);
    }

    @Override
    public void onScrollChanged() {

        // Pull-to-refresh only when the list is scrolled to the top
        int scrollY = sv_msg.getScrollY();
        if (scrollY == 0) swipe_msg.setEnabled(true);
        else swipe_msg.setEnabled(false);

    }

    @Override
    public void onClick(View v) {
        if (v==iv_ad_msg){
            navigateAdsToBrowser();
        }

    }

    private void navigateAdsToBrowser() {
        // Opens the in-app web view on the shared ad link, with the app name as the screen title.
        Intent i = new Intent(getActivity(), AppWebView.class);
        i.putExtra("link", AllesPagerFragment.UrlAds);
        i.putExtra("title",  getString(R.string.app_name));

        startActivity(i);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.Print("OmleidingenPagerFragment","position --> "+position);
        LogUtil.Print("OmleidingenPagerFragment","id --> "+id);
        Intent in = new Intent(getActivity(), HomeDetails.class);
        in.putExtra("from", "4");
        in.putExtra("num", ""+id);
        in.putExtra("position", ""+position);
        startActivity(in);
    }

    /**
     * True only while the fragment is added and attached to an activity; callbacks check it before
     * touching the dialog or alerts after the user has left.
     */
    private boolean isCurrentActivity() {
        return !(getActivity() == null || !isAdded());
    }

    private void getAdsAPIReq() {
        // When offline the ad request does nothing and shows no alert, unlike the message request.
        if (App.Utils.IsInternetOn()) {
            LogUtil.Print("OmleidingenPagerFragment", "getLatitude --> " + App.gt.getLatitude());
            LogUtil.Print("OmleidingenPagerFragment", "getLongitude --> " + App.gt.getLongitude());
            String API = Api.Ads + "user_token=" + App.Utils.getString("user_token");
            // The query takes its coordinates from Constants, while the logs above print the
            // values of App.gt.
            API=API+"&gps_lat=" + Constants.latitude + "&gps_long=" + Constants.longitude;
            LogUtil.Print("params", " Api.getAdsAPIReq..." + Api.Ads);
            App.client.get(getActivity(), API, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody);
                        LogUtil.Print("OmleidingenPagerFragment", "Api.getAdsAPIReq..." + responseString);
                        Gson gson = new GsonBuilder().create();
                        GsonAdsBanner response = gson.fromJson(responseString, GsonAdsBanner.class);

                        // A parsed banner replaces the shared image and link and redraws the
                        // banner; Gson returns null for an empty body, and then the raw response
                        // text is shown as an alert.
                        if (response != null) {
                            AllesPagerFragment.ImgAds=response.getFilename();
                            AllesPagerFragment.UrlAds=response.getUrl();
                            setData();

                        } else {
                            App.Utils.ShowAlert(getActivity(), responseString, getResources().getString(R.string.app_name));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    LogUtil.Print("OmleidingenPagerFragment", "onFailure..statusCode=="
                            + statusCode + "... \n" + "" + (responseBody != null ? "responseBody==" + new String(responseBody) + "" : ""));

                }
            });
        }
    }

    private void getOmleidingenAPIReq(final int PDShow) {
        // A new GPSTracker is created and asked for a location on every call, before the
        // connectivity check, so this happens even when offline.
        App.gt = new GPSTracker(getActivity());
        App.gt.getLocation();
        if (App.Utils.IsInternetOn()) {
            String API = Api.MessageGet + "user_token=" + App.Utils.getString("user_token")+"&categories=7";
            LogUtil.Print("params", " Api.getOmleidingenAPIReq..." + Api.MessageGet + "&categories=7");

            App.client.get(getActivity(), API, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // The dialog is shown only for the initial load (PDShow 1) and only while
                    // attached.
                    if (isCurrentActivity() && PDShow == 1) {
                        App.Utils.showOmleidingenProgressDialog(getActivity());
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // The dialog and spinner are stopped before parsing, so they end even when
                        // parsing throws.
                        if (isCurrentActivity() && PDShow == 1) {
                            App.Utils.dismissOmleidingenProgressDialog();
                        }
                        if (swipe_msg != null && swipe_msg.isRefreshing()) {
                            swipe_msg.setRefreshing(false);
                        }

                        String responseString = new String(responseBody);
                        LogUtil.Print("OmleidingenPagerFragment", responseString+"");
                        Gson gson = new GsonBuilder().create();
                        GsonMessages response = gson.fromJson(responseString, GsonMessages.class);
                        // A non-empty result replaces the list contents in place. An empty result
                        // only shows tv_err and keeps the old items, e.g. three earlier rows stay
                        // visible under the error text. A null messages list throws and ends in
                        // the catch below.
                        if (response.getMessages().size() > 0) {
                            if (listOmleidingen.size() > 0) {
                                listOmleidingen.clear();
                            }
                            listOmleidingen.addAll(response.getMessages());
                            adpOmleidingen.notifyDataSetChanged();
                            // Redraws the banner, which may have changed through the ad request.
                            setData();
                            tv_err.setVisibility(View.GONE);
                        } else {
                        tv_err.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        // Any exception while parsing or updating views stops the spinner and
                        // shows the generic server error alert.
                        e.printStackTrace();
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

                    String error_msg = "";
                    if (responseBody != null) {
                        error_msg = "responseBody==" + new String(responseBody) + "";
                    }
                    LogUtil.Print("OmleidingenPagerFragment", "onFailure..statusCode=="
                            + statusCode + "... \n" + error_msg);
                    // A failure body is expected to carry a server message; without a body, or with
                    // one that does not parse, the generic server error is shown instead.
                    if (responseBody != null) {
                        try {
                            String responseString = new String(responseBody);
                            Gson gson = new GsonBuilder().create();
                            GsonGeneralMessage response = gson.fromJson(responseString, GsonGeneralMessage.class);
                            if (isCurrentActivity()) {
                                App.Utils.ShowAlert(getActivity(), "" + response.getMessage(), getResources().getString(R.string.app_name));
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
                    // Cleanup runs after the alert so that the spinner and dialog end on every
                    // failure path.
                    if (swipe_msg != null && swipe_msg.isRefreshing()) {
                        swipe_msg.setRefreshing(false);
                    }
                    if (isCurrentActivity() && PDShow == 1) {
                        App.Utils.dismissOmleidingenProgressDialog();
                    }
                }
            });
        } else {
            // Offline: no request is made and no dialog was shown, so only the spinner is stopped
            // before the no-internet alert.
            if (swipe_msg != null && swipe_msg.isRefreshing()) {
                swipe_msg.setRefreshing(false);
            }
            App.Utils.ShowAlert(getActivity(), getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }
}
