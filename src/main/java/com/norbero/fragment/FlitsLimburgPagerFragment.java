/*
 * Shows a pull-to-refresh list of server messages with an advertisement banner above it, as one
 * page of a pager. onCreate resets the static message list and starts the first fetch with a
 * progress dialog, and onCreateView then finds the views, attaches the shared adapter to that list
 * and loads the banner. Each response refills the same list in place and notifies the adapter, so
 * the list and adapter must stay the same objects between calls. Pulling down fetches both the
 * banner and the messages again. The banner image name and link are static fields of
 * AllesPagerFragment that this fragment reads and that the ads response overwrites.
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
import com.norbero.adapter.FlitsLimburgAdapter;
import com.norbero.constants.Api;
import com.norbero.constants.Constants;
import com.norbero.gson.GsonAdsBanner;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.gson.GsonMessages;
import com.norbero.gson.GsonMessagesResult;
import com.norbero.utils.ExpandableHeightListView;
import com.norbero.utils.GPSTracker;
import com.norbero.utils.LogUtil;
import com.norbero.utils.MyUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class FlitsLimburgPagerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ViewTreeObserver.OnScrollChangedListener {

    private static final String TAG = "FlitsLimburgPagerFragment";
    /**
     * Static, so every instance shares one list. onCreate replaces it with a new empty list, and
     * the adapter built afterwards in main wraps that object, so later responses must clear and
     * refill it rather than assign a new list.
     */
    public static List<GsonMessagesResult> listFlitsLimburg = new ArrayList<>();
    public static FlitsLimburgAdapter adpFlitsLimburg;
    TextView tv_err;
    public static TextView tv_heading_msg;
    public static ImageView iv_ad_msg;
    public static ScrollView sv_msg;
    ExpandableHeightListView lv_msg;
    private SwipeRefreshLayout swipe_msg;

    /**
     * Packs the page position and title into the arguments bundle; nothing in this class reads
     * them back.
     */
    public static FlitsLimburgPagerFragment newInstance(int page, String title) {
        LogUtil.Print("newInstance", "newInstance");
        FlitsLimburgPagerFragment fragmentFirst = new FlitsLimburgPagerFragment();
        Bundle args = new Bundle();
        args.putInt("position", page);
        args.putString("title", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pager_msg, container, false);

        // The order matters: views must be found before main attaches the adapter and listeners,
        // and setData needs iv_ad_msg to be bound.
        FindViewByID(rootView);
        SetUpHeaderView();
        main();
        setData();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh list before the first fetch keeps entries left in the static field by an earlier
        // instance off the screen. Passing 1 makes this initial load show the progress dialog.
        listFlitsLimburg = new ArrayList<>();
        getFlitsLimburgAPIReq(1);
    }

    private void FindViewByID(View rootView) {
        lv_msg = rootView.findViewById(R.id.lv_msg);
        lv_msg.setExpanded(true);

        tv_err = rootView.findViewById(R.id.tv_err);

        tv_heading_msg = rootView.findViewById(R.id.tv_heading_msg);
        iv_ad_msg = rootView.findViewById(R.id.iv_ad_msg);

        tv_heading_msg.setText("" + getString(R.string.app_name));
        sv_msg = rootView.findViewById(R.id.sv_msg);
        sv_msg.scrollTo(0, sv_msg.getBottom());

        swipe_msg = rootView.findViewById(R.id.swipe_msg);
        swipe_msg.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    private void notRefreshOutside() {

    }

    private void SetUpHeaderView() {

    }

    private void main() {
        // The adapter holds the current static list object, and responses change that same list,
        // which is why notifyDataSetChanged alone is enough to redraw the rows.
        adpFlitsLimburg = new FlitsLimburgAdapter(listFlitsLimburg, getActivity());
        lv_msg.setAdapter(adpFlitsLimburg);
        adpFlitsLimburg.notifyDataSetChanged();

        lv_msg.setOnItemClickListener(this);
        iv_ad_msg.setOnClickListener(this);
        swipe_msg.setOnRefreshListener(this);
        // Registered on the ScrollView's tree observer and removed again in onDestroyView;
        // onScrollChanged uses it to turn the swipe gesture on and off.
        FlitsLimburgPagerFragment.this.sv_msg.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    private void setData() {
        // The banner is hidden when the stored image name is empty. Otherwise Picasso loads it and
        // shows the ads placeholder until the image arrives. This runs again after each ads and
        // messages response, so the banner follows the latest static values.
        if (("" + AllesPagerFragment.ImgAds).equals("")) {
            iv_ad_msg.setVisibility(View.GONE);

        } else {
            iv_ad_msg.setVisibility(View.VISIBLE);
            Picasso.with(getActivity()).load("" + AllesPagerFragment.ImgAds)
                    .placeholder(R.drawable.image_placeholder_ads)
                    .into(iv_ad_msg);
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
        if (v == iv_ad_msg) {
            navigateAdsToBrowser();
        }
    }

    private void navigateAdsToBrowser() {
        Intent intent = new Intent(getActivity(), AppWebView.class);
        // Opens whatever link the last ads response stored in the in-app web view, titled with the
        // app name.
        intent.putExtra("link", AllesPagerFragment.UrlAds);
        intent.putExtra("title", getString(R.string.app_name));
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.Print(TAG, "position --> " + position);
        LogUtil.Print(TAG, "id --> " + id);
        // Opens the detail screen with the row id and position as strings and from set to 2. For
        // the third row with id 42, the extras are num "42" and position "2".
        Intent intent = new Intent(getActivity(), HomeDetails.class);
        intent.putExtra("from", "2");
        intent.putExtra("num", "" + id);
        intent.putExtra("position", "" + position);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Reloads the banner and the messages. 0 leaves out the progress dialog because the swipe
        // spinner is already showing, and the messages handlers stop that spinner.
        getAdsAPIReq();
        getFlitsLimburgAPIReq(0);
    }

    @Override
    public void onScrollChanged() {
        // For example, an offset of 0 enables refreshing, and any other offset such as 120
        // disables it until the view is back at the top.
        int scrollY = FlitsLimburgPagerFragment.this.sv_msg.getScrollY();

        // Pull-to-refresh is only allowed when the list is scrolled to the top
        if (scrollY == 0) {
            FlitsLimburgPagerFragment.this.swipe_msg.setEnabled(true);
        } else {
            FlitsLimburgPagerFragment.this.swipe_msg.setEnabled(false);
        }
    }

    private boolean isCurrentActivity() {
        // True only while the fragment is attached to an activity. The async handlers check it
        // before touching dialogs or alerts because a response can arrive after the user has left.
        return (getActivity() != null && isAdded());
    }

    private void getAdsAPIReq() {
        if (App.Utils.IsInternetOn()) {
            LogUtil.Print(TAG, "getLatitude --> " + App.gt.getLatitude());
            LogUtil.Print(TAG, "getLongitude --> " + App.gt.getLongitude());
            // The query carries the stored user token and the coordinates kept in Constants. The
            // App.gt values are only logged, and App.gt is the tracker created by the latest
            // messages request.
            String API = Api.Ads + "user_token=" + MyUtils.getString("user_token");
            API = API + "&gps_lat=" + Constants.latitude + "&gps_long=" + Constants.longitude;
            LogUtil.Print("params", " Api.getAdsAPIReq..." + Api.Ads);
            App.client.get(getActivity(), API, new AsyncHttpResponseHandler() {
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String content = new String(responseBody);
                        LogUtil.Print(TAG, "Api.getAdsAPIReq..." + content);
                        Gson gson = new GsonBuilder().create();
                        GsonAdsBanner gsonAdsBanner = gson.fromJson(content, GsonAdsBanner.class);
                        // A parsed banner overwrites the shared image name and link, and setData
                        // then redraws the banner. A null result, which Gson returns for empty
                        // input, shows the raw body in an alert. Parse errors are printed and
                        // otherwise ignored, and a failed request is only logged, so the previous
                        // banner stays.
                        if (gsonAdsBanner != null) {
                            AllesPagerFragment.ImgAds = gsonAdsBanner.getFilename();
                            AllesPagerFragment.UrlAds = gsonAdsBanner.getUrl();
                            setData();
                        } else {
                            MyUtils.ShowAlert(getActivity(), content.toString(), getResources().getString(R.string.app_name));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    LogUtil.Print(TAG, "onFailure.." + "statusCode==" + statusCode + "... \n" + ((responseBody != null) ? "responseBody==" + new String(responseBody) : ""));
                }
            });
        }
    }

    /**
     * PDShow 1 shows and later dismisses the blocking progress dialog, and any other value leaves
     * it alone. Each call replaces App.gt with a new GPSTracker before connectivity is checked.
     * Every outcome (success, parse error, HTTP failure or no connection) stops a running swipe
     * spinner.
     */
    private void getFlitsLimburgAPIReq(final int PDShow) {
        App.gt = new GPSTracker(getActivity());
        App.gt.getLocation();
        if (App.Utils.IsInternetOn()) {
            // Asks for categories 1 through 5 in one request, authenticated by the stored user
            // token.
            String API = Api.MessageGet + "user_token=" + MyUtils.getString("user_token") + "&categories=1,2,3,4,5";
            LogUtil.Print("params", " Api.getMessagesAPIReq..." + Api.MessageGet);
            App.client.get(getActivity(), API, new AsyncHttpResponseHandler() {
                public void onStart() {
                    super.onStart();
                    if (isCurrentActivity() && PDShow == 1) {
                        MyUtils.showFlitsLimburgProgressDialog(getActivity());
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        if (isCurrentActivity() && PDShow == 1) {
                            MyUtils.dismissFlitsLimburgProgressDialog();
                        }
                        if (swipe_msg != null && swipe_msg.isRefreshing()) {
                            swipe_msg.setRefreshing(false);
                        }
                        String content = new String(responseBody);
                        LogUtil.Print(TAG, content);

                        Gson gson = new GsonBuilder().create();
                        GsonMessages gsonMessages = gson.fromJson(content, GsonMessages.class);

                        // Only a non-empty result replaces the list: with 5 old entries and 3 new
                        // ones, the list is cleared and refilled to 3. An empty result keeps the
                        // old rows and shows tv_err. Malformed JSON or a null parse result throws
                        // into the catch, which shows the server error alert.
                        if (gsonMessages.getMessages().size() > 0) {
                            if (listFlitsLimburg.size() > 0) {
                                listFlitsLimburg.clear();
                            }
                            listFlitsLimburg.addAll(gsonMessages.getMessages());
                            // Notify the adapter that its data has changed
                            adpFlitsLimburg.notifyDataSetChanged();
                            setData();
                            tv_err.setVisibility(View.GONE);
                        } else {
                            tv_err.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (swipe_msg != null && swipe_msg.isRefreshing()) {
                            swipe_msg.setRefreshing(false);
                        }
                        if (isCurrentActivity()) {
                            MyUtils.ShowAlert(getActivity(), getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    LogUtil.Print(TAG, "onFailure.." + "statusCode==" + statusCode + "... \n" + ((responseBody != null) ? "responseBody==" + new String(responseBody) : ""));
                    // An error body is read as a general message. Without a body, or with one that
                    // does not parse, the generic server error text is shown instead.
                    if (responseBody != null) {
                        try {
                            String content = new String(responseBody);
                            Gson gson = new GsonBuilder().create();
                            GsonGeneralMessage gsonMessages = gson.fromJson(content, GsonGeneralMessage.class);
                            if (isCurrentActivity()) {
                                MyUtils.ShowAlert(getActivity(), "" + gsonMessages.getMessage(), getResources().getString(R.string.app_name));
                            }
                        } catch (Exception e) {
                            if (isCurrentActivity()) {
                                MyUtils.ShowAlert(getActivity(), getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                            }
                        }
                    } else {
                        if (isCurrentActivity()) {
                            MyUtils.ShowAlert(getActivity(), getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                        }
                    }
                    // On every failure path the spinner and dialog are cleared after the alert,
                    // including when the error body fails to parse.
                    if (swipe_msg != null && swipe_msg.isRefreshing()) {
                        swipe_msg.setRefreshing(false);
                    }
                    if (isCurrentActivity() && PDShow == 1) {
                        MyUtils.dismissFlitsLimburgProgressDialog();
                    }
                }
            });
        } else {
            // Without connectivity no request is sent, so the spinner and dialog are cleared at
            // once before the no-internet alert.
            if (swipe_msg != null && swipe_msg.isRefreshing()) {
                swipe_msg.setRefreshing(false);
            }
            if (isCurrentActivity() && PDShow == 1) {
                MyUtils.dismissFlitsLimburgProgressDialog();
            }
            MyUtils.ShowAlert(getActivity(), getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }

}
