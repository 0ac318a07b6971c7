/*
 * Shows a pager page that loads messages from a server, sorts them by category into three list
 * sections, and shows an ad banner above the first section. onCreate resets the static lists and
 * starts both requests, and onCreateView then finds the views, binds one adapter per list and
 * shows the current banner. The asynchronous message handler clears and refills the same static
 * lists, notifies the adapters and then sets each section's visibility from its list size.
 * Pull-to-refresh repeats both requests without the progress dialog, and a scroll listener allows
 * it only while the ScrollView sits at its top.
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
import com.norbero.adapter.FlitsLimburgAdapter;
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
import com.norbero.utils.MyUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * One listener object serves every role here: banner clicks, item clicks in all three lists, swipe
 * refreshes and scroll changes of the ScrollView.
 */
public class AllesPagerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        ViewTreeObserver.OnScrollChangedListener {
    private static final String TAG = "MessagePagerFragment";

    TextView tv_flitslimburg, tv_files, tv_omleidingen, tv_heading_files, tv_heading_omleidingen, tv_err;
    /**
     * Static, so it holds the heading view from the most recently inflated layout, whichever
     * instance created it.
     */
    public static TextView tv_heading_flitslimburg;
    ExpandableHeightListView lv_flitslimburg, lv_files, lv_omleidingen;

    /**
     * These three lists are handed to the adapters in main(), which keep the references. The
     * response handler therefore clears and refills these same objects instead of assigning new
     * ones, so the adapters see the new contents.
     */
    public static List<GsonMessagesResult> listFlitsLimburg = new ArrayList<GsonMessagesResult>();
    public static List<GsonMessagesResult> listFiles = new ArrayList<GsonMessagesResult>();
    public static List<GsonMessagesResult> listOmleidingen = new ArrayList<GsonMessagesResult>();
    /**
     * Filled by the ads response. setData and hideShowViewAfterResponse treat an empty ImgAds as
     * having no banner.
     */
    public static String ImgAds = "", UrlAds = "";

    FlitsLimburgAdapter adpFlitsLimburg;
    FilesAdapter adpFiles;
    OmleidingenAdapter adpOmleidingen;

    public static ImageView iv_ad_flits;

    private SwipeRefreshLayout swipeContainer;
    public static ScrollView sv;

    /**
     * Stores the page index and title in the arguments bundle under "position" and "title". Those
     * keys are not read anywhere in this class.
     */
    public static AllesPagerFragment newInstance(int page, String title) {
        LogUtil.Print("newInstance", "newInstance");
        AllesPagerFragment fragmentFirst = new AllesPagerFragment();
        Bundle args = new Bundle();
        args.putInt("position", page);
        args.putString("title", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }
    /**
     * The order matters: FindViewByID must fill the view fields before main() binds adapters and
     * listeners to them, and setData needs iv_ad_flits to be found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.Print(TAG,"AllesPagerFragment Reload....");
        View rootView = inflater.inflate(R.layout.fragment_pager_message, container, false);

        FindViewByID(rootView);
        SetUpHeaderView();
        main();
        setData();


        return rootView;
    }

   /**
    * The lists are replaced here, before onCreateView runs. The adapters built later in main()
    * then wrap these new objects. Both requests start here, but their results come back
    * asynchronously, and the message handler calls notifyDataSetChanged on the adapters that
    * main() creates.
    */
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       LogUtil.Print(TAG,"AllesPagerFragment Reload onCreate....");



       listFlitsLimburg = new ArrayList<GsonMessagesResult>();
       listFiles = new ArrayList<GsonMessagesResult>();
       listOmleidingen = new ArrayList<GsonMessagesResult>();

       getAdsAPIReq();
       // PDShow 1 asks for the blocking progress dialog on first load, while onRefresh passes 0
       // because the swipe spinner already shows progress.
       getMessagesAPIReq(1);
    }

    private void FindViewByID(View rootView){

        lv_flitslimburg = rootView.findViewById(R.id.lv_flitslimburg);
        lv_flitslimburg.setExpanded(true);
        lv_files = rootView.findViewById(R.id.lv_files);
        lv_files.setExpanded(true);
        lv_omleidingen = rootView.findViewById(R.id.lv_omleidingen);
        lv_omleidingen.setExpanded(true);


        tv_err = rootView.findViewById(R.id.tv_err);
        tv_heading_flitslimburg= rootView.findViewById(R.id.tv_heading_flitslimburg);
        tv_flitslimburg= rootView.findViewById(R.id.tv_flitslimburg);
        tv_heading_files= rootView.findViewById(R.id.tv_heading_files);
        tv_files= rootView.findViewById(R.id.tv_files);
        tv_heading_omleidingen= rootView.findViewById(R.id.tv_heading_omleidingen);
        tv_omleidingen= rootView.findViewById(R.id.tv_omleidingen);
        iv_ad_flits=rootView.findViewById(R.id.iv_ad_flits);


        sv=rootView.findViewById(R.id.sv);
        swipeContainer= rootView.findViewById(R.id.swipeContainer);
        // The refresh spinner cycles through these four colours while it is refreshing.
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }
    private void notRefreshOutside(){

    }

    private void SetUpHeaderView() {
    }

    /**
     * Binds each list to its adapter over the shared static list, using whatever that list holds
     * now, which is usually empty until the response arrives. The scroll listener added last is
     * removed again in onDestroyView.
     */
    private void main(){
        adpFlitsLimburg = new FlitsLimburgAdapter(listFlitsLimburg, getActivity());
        lv_flitslimburg.setAdapter(adpFlitsLimburg);
        adpFlitsLimburg.notifyDataSetChanged();
        lv_flitslimburg.setOnItemClickListener(AllesPagerFragment.this);

        adpFiles=new FilesAdapter(listFiles,getActivity());
        lv_files.setAdapter(adpFiles);
        adpFiles.notifyDataSetChanged();
        lv_files.setOnItemClickListener(AllesPagerFragment.this);

        adpOmleidingen=new OmleidingenAdapter(listOmleidingen,getActivity());
        lv_omleidingen.setAdapter(adpOmleidingen);
        adpOmleidingen.notifyDataSetChanged();
        lv_omleidingen.setOnItemClickListener(AllesPagerFragment.this);

        // Case 1 makes all three lists and their headings visible until the first response narrows
        // them down.
        manageScreensView(1);

        iv_ad_flits.setOnClickListener(this);

        swipeContainer.setOnRefreshListener(this);
        sv.getViewTreeObserver().addOnScrollChangedListener(this);
    }


    /**
     * String concatenation turns a null ImgAds into "null", so only a truly empty string hides the
     * banner. It runs from onCreateView with whatever the static fields hold, and again from the
     * ads success handler after they are updated.
     */
    private void setData(){
        if(("" + AllesPagerFragment.ImgAds).equals("")){
            iv_ad_flits.setVisibility(View.GONE);
        }else{
            iv_ad_flits.setVisibility(View.VISIBLE);
            Picasso.with(getActivity()).load("" + AllesPagerFragment.ImgAds).placeholder(R.drawable.image_placeholder_ads).into(iv_ad_flits);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scroll listener sits on the window's observer, so it goes with this view.
        sv.getViewTreeObserver().removeOnScrollChangedListener(this);
    }

    /**
     * Only the banner is registered for clicks, so any other view falls through.
     */
    @Override
    public void onClick(View v) {
        if (v == iv_ad_flits) {
            navigateAdsToBrowser();
        }
    }



    /**
     * Opens the in-app AppWebView activity, not an external browser, passing the stored ad URL as
     * "link" and the app name as "title".
     */
    private void navigateAdsToBrowser(){

        Intent i = new Intent(getActivity(), AppWebView.class);
        i.putExtra("link", AllesPagerFragment.UrlAds);
        i.putExtra("title", getString(R.string.app_name));
        startActivity(i);

    }

    /**
     * All three lists share this handler, and parent is not passed on. HomeDetails therefore gets
     * the same "from" value of "1" whichever section was tapped, with id and position turned into
     * strings by concatenating them with "".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        LogUtil.Print(TAG, "position --> " + position);
        LogUtil.Print(TAG, "id --> " + id);

        Intent details = new Intent(getActivity(), HomeDetails.class);
        details.putExtra("from", "1");
        details.putExtra("num", "" + id);
        details.putExtra("position", "" + position);
        startActivity(details);

    }

    /**
     * Case 1 shows every section, and cases 2, 3 and 4 each show just one list with its heading.
     * Any other value changes nothing. This class only calls it with 1.
     */
    private void manageScreensView(int num){
        switch (num) {
            case 1:
                lv_flitslimburg.setVisibility(View.VISIBLE);
                lv_files.setVisibility(View.VISIBLE);
                lv_omleidingen.setVisibility(View.VISIBLE);

                tv_heading_flitslimburg.setVisibility(View.VISIBLE);
                tv_heading_files.setVisibility(View.VISIBLE);
                tv_heading_omleidingen.setVisibility(View.VISIBLE);
                break;
            case 2:
                lv_flitslimburg.setVisibility(View.VISIBLE);
                lv_files.setVisibility(View.GONE);
                lv_omleidingen.setVisibility(View.GONE);

                tv_heading_flitslimburg.setVisibility(View.VISIBLE);
                tv_heading_files.setVisibility(View.GONE);
                tv_heading_omleidingen.setVisibility(View.GONE);
                break;
            case 3:
                lv_flitslimburg.setVisibility(View.GONE);
                lv_files.setVisibility(View.VISIBLE);
                lv_omleidingen.setVisibility(View.GONE);


                tv_heading_flitslimburg.setVisibility(View.GONE);
                tv_heading_files.setVisibility(View.VISIBLE);
                tv_heading_omleidingen.setVisibility(View.GONE);
                break;
            case 4:
                lv_flitslimburg.setVisibility(View.GONE);
                lv_files.setVisibility(View.GONE);
                lv_omleidingen.setVisibility(View.VISIBLE);

                tv_heading_flitslimburg.setVisibility(View.GONE);
                tv_heading_files.setVisibility(View.GONE);
                tv_heading_omleidingen.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * This is driven purely by list sizes. A section's heading and list are shown only when it has
     * messages. The tv_* placeholder texts end up GONE in both branches. The ad banner follows the
     * flits section, so it is shown when that list is non-empty and an ad image is set, and hidden
     * when the list is empty.
     */
    private void hideShowViewAfterResponse(){

        if (listFlitsLimburg.size() > 0)
        {
            tv_flitslimburg.setVisibility(View.GONE);
            lv_flitslimburg.setVisibility(View.VISIBLE);
            tv_heading_flitslimburg.setVisibility(View.VISIBLE);
            iv_ad_flits.setVisibility(("" + ImgAds).equals("") ? View.GONE : View.VISIBLE);
        }else{
            tv_flitslimburg.setVisibility(View.GONE);
            lv_flitslimburg.setVisibility(View.GONE);
            tv_heading_flitslimburg.setVisibility(View.GONE);
            iv_ad_flits.setVisibility(View.GONE);
        }
        if (listFiles.size() > 0)
        {
            tv_files.setVisibility(View.GONE);
            lv_files.setVisibility(View.VISIBLE);
            tv_heading_files.setVisibility(View.VISIBLE);

        }else{
            tv_files.setVisibility(View.GONE);
            lv_files.setVisibility(View.GONE);
            tv_heading_files.setVisibility(View.GONE);
        }

        if (listOmleidingen.size() > 0)
        {
            tv_omleidingen.setVisibility(View.GONE);
            lv_omleidingen.setVisibility(View.VISIBLE);
            tv_heading_omleidingen.setVisibility(View.VISIBLE);

        }else{
            tv_omleidingen.setVisibility(View.GONE);
            lv_omleidingen.setVisibility(View.GONE);
            tv_heading_omleidingen.setVisibility(View.GONE);
        }
    }

    /**
     * Refresh passes 0, so no progress dialog appears. The message handlers stop the swipe spinner
     * on success, failure and the offline path.
     */
    @Override
    public void onRefresh() {

        getAdsAPIReq();
        getMessagesAPIReq(0);
    }
    /**
     * Returns true only while the fragment is attached. The callbacks use it because a response
     * can arrive after the user has left the page.
     */
    private boolean isCurrentActivity()
    {
        if (getActivity() == null || !isAdded()) {
            return false;
        }
        return true;
    }
    /**
     * SwipeRefreshLayout would otherwise take any downward drag, so refresh is allowed only at the
     * very top. For example, scrollY 0 enables it, while scrollY 120 disables it until the user
     * scrolls back up.
     */
    @Override
    public void onScrollChanged() {
        int scrollY = sv.getScrollY(); // For ScrollView
        if(scrollY == 0)
            swipeContainer.setEnabled(true);
        else
            swipeContainer.setEnabled(false);
    }

    /**
     * When offline it does nothing at all: no alert is shown, and the banner keeps its current
     * state.
     */
    private void getAdsAPIReq(){

        if (App.Utils.IsInternetOn()) {

            // These lines log the App.gt coordinates, but the URL below sends Constants.latitude
            // and Constants.longitude.
            LogUtil.Print(TAG, "getLatitude --> " + App.gt.getLatitude());
            LogUtil.Print(TAG, "getLongitude --> " + App.gt.getLongitude());

            String url = Api.Ads + "user_token=" + App.Utils.getString("user_token")
                    + "&gps_lat=" + Constants.latitude
                    + "&gps_long=" + Constants.longitude;

            LogUtil.Print("params", " Api.getAdsAPIReq..." + Api.Ads);

            App.client.get(getActivity(), url
                    , new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode,
                                              Header[] headers, byte[] responseBody) {
                            try {
                                String strResponse = new String(responseBody);
                                LogUtil.Print(TAG, "Api.getAdsAPIReq..." + strResponse);

                                // Gson returns null for an empty body, which leads to the else
                                // branch. Malformed JSON throws instead and only reaches
                                // printStackTrace.
                                GsonAdsBanner orderObj = new GsonBuilder().create().fromJson(strResponse, GsonAdsBanner.class);


                                if (orderObj != null) {

                                    AllesPagerFragment.ImgAds=orderObj.getFilename();
                                    AllesPagerFragment.UrlAds=orderObj.getUrl();

                                    // This refreshes the banner right away, so a later ad response
                                    // still updates a view that is already shown.
                                    setData();

                                }else{

                                    // With no parsed object, the raw response text itself is shown
                                    // as the alert message, and only while the fragment is
                                    // attached.
                                    if (getActivity() != null && isAdded())
                                        App.Utils.ShowAlert(getActivity(), strResponse, getResources().getString(R.string.app_name));

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        // Ad failures are only logged, with no alert, so a failed banner request
                        // stays silent.
                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers, byte[] responseBody,
                                              Throwable error) {

                            String error_msg = "";
                            if (responseBody != null)
                                error_msg = "responseBody==" + new String(responseBody);

                            LogUtil.Print(TAG, "onFailure.."
                                    + "statusCode==" + statusCode
                                    + "... \n" + error_msg);

                        }
                    });

        }
    }



    /**
     * PDShow 1 shows and dismisses the progress dialog, and any other value skips it. A new
     * GPSTracker replaces App.gt and is asked for a location on every call, even though the
     * message URL carries only the token and an empty categories value.
     */
    private void getMessagesAPIReq(final int PDShow) {


        App.gt = new GPSTracker(getActivity());
        App.gt.getLocation();


        if (App.Utils.IsInternetOn()) {


            String url = Api.MessageGet + "user_token=" + App.Utils.getString("user_token")
                    + "&categories=" ;

            LogUtil.Print("params", " Api.getMessagesAPIReq..." + Api.MessageGet);

            App.client.get(getActivity(), url
                    , new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            if (isCurrentActivity()) {
                                // The dialog is shown only when App.Utils.pDialog already exists,
                                // as well as PDShow being 1 and the fragment being attached.
                                if (PDShow == 1 && App.Utils.pDialog != null) {
                                    App.Utils.showProgressDialog(getActivity());
                                }
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode,
                                              Header[] headers, byte[] responseBody) {
                            try {
                                if (isCurrentActivity() && PDShow==1) {
                                    App.Utils.dismissProgressDialog();
                                }
                                // The spinner stops before parsing, so it does not stay active if
                                // parsing throws below.
                                if (swipeContainer!=null && swipeContainer.isRefreshing()) {
                                    swipeContainer.setRefreshing(false);
                                }

                                String strResponse = new String(responseBody);

                                LogUtil.Print(TAG, strResponse);

                                GsonMessages getMessageObj = new GsonBuilder().create().fromJson(strResponse, GsonMessages.class);

                                // Only a non-empty result replaces the lists. On an empty result
                                // the lists keep their earlier entries, so
                                // hideShowViewAfterResponse keeps those sections visible next to
                                // tv_err.
                                if (getMessageObj.getMessages().size() > 0) {

                                    // The lists are cleared in place rather than replaced, to keep
                                    // the objects the adapters hold. For example, messages with
                                    // categories 6, 3, 7 and 7 leave listFiles at 1,
                                    // listOmleidingen at 2 and listFlitsLimburg at 1.
                                    if(listFiles.size()>0){
                                        listFiles.clear();
                                    }
                                    if(listOmleidingen.size()>0){
                                        listOmleidingen.clear();
                                    }
                                    if(listFlitsLimburg.size()>0){
                                        listFlitsLimburg.clear();
                                    }

                                    // Category 6 goes to files, 7 to diversions, everything else to flits
                                    for (int i = 0; i < getMessageObj.getMessages().size(); i++) {

                                        GsonMessagesResult mr = getMessageObj.getMessages().get(i);

                                        if(mr.getMessageCategoryId() == 6){
                                            listFiles.add(mr);

                                        }else if (mr.getMessageCategoryId() == 7){
                                            listOmleidingen.add(mr);
                                        }else{
                                            listFlitsLimburg.add(mr);

                                        }
                                    }


                                    // The adapters are notified only after all three lists are
                                    // filled, so each list redraws once with its final contents.
                                    adpFlitsLimburg.notifyDataSetChanged();
                                    adpFiles.notifyDataSetChanged();
                                    adpOmleidingen.notifyDataSetChanged();



                                    // Visibility is decided after the lists are refilled, because
                                    // hideShowViewAfterResponse reads their sizes.
                                    hideShowViewAfterResponse();
                                    tv_err.setVisibility(View.GONE);



                                } else {

                                    tv_err.setVisibility(View.VISIBLE);
                                    hideShowViewAfterResponse();

                                    if (swipeContainer!=null && swipeContainer.isRefreshing()) {
                                        swipeContainer.setRefreshing(false);
                                    }


                                }
                            } catch (Exception e) {
                                // Any exception lands here, including a null response body,
                                // unparseable JSON or a null messages list. The spinner is
                                // stopped, and a generic server error alert is shown if the
                                // fragment is attached.
                                e.printStackTrace();
                                if (swipeContainer!=null && swipeContainer.isRefreshing()) {
                                    swipeContainer.setRefreshing(false);
                                }
                                if (isCurrentActivity())
                                    App.Utils.ShowAlert(getActivity(),
                                            getResources().getString(R.string.text_server_error), getResources()
                                                    .getString(R.string.app_name));
                            }

                        }

                        // Runs for HTTP errors and for connection failures, where responseBody can
                        // be null.
                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers, byte[] responseBody,
                                              Throwable error) {

                            String error_msg = "";
                            if (responseBody != null)
                                error_msg = "responseBody==" + new String(responseBody);

                            LogUtil.Print(TAG, "onFailure.."
                                    + "statusCode==" + statusCode
                                    + "... \n" + error_msg);
                            if (swipeContainer!=null && swipeContainer.isRefreshing()) {
                                swipeContainer.setRefreshing(false);
                            }
                            // The server's error body is read as a general message. If Gson
                            // returns null, calling getMessage throws and the catch shows the
                            // generic server error. A missing message field shows the text "null"
                            // through the concatenation.
                            if (responseBody != null) {
                                try {
                                    String strResponse = new String(responseBody);

                                    GsonGeneralMessage orderObj = new GsonBuilder().create()
                                            .fromJson(strResponse,
                                                    GsonGeneralMessage.class);


                                    if (isCurrentActivity())
                                        App.Utils.ShowAlert(getActivity(), "" + orderObj.getMessage(), getResources()
                                                .getString(R.string.app_name));
                                } catch (Exception e) {
                                    if (isCurrentActivity())
                                        App.Utils.ShowAlert(getActivity(), getResources().getString(R.string.text_server_error), getResources()
                                                .getString(R.string.app_name));
                                }

                            } else {
                                if (isCurrentActivity())
                                    App.Utils.ShowAlert(getActivity(), getResources().getString(R.string.text_server_error), getResources()
                                            .getString(R.string.app_name));

                            }

                            // The dialog is dismissed last, after any alert has been raised, and
                            // only for requests that opened it.
                            if (isCurrentActivity() && PDShow==1) {
                                App.Utils.dismissProgressDialog();
                            }

                        }
                    });

        } else {
            // The offline path never started a request, so it has to stop the spinner itself. It
            // then alerts with the internet message under its own alert title.
            if (swipeContainer!=null && swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(false);
            }
            App.Utils.ShowAlert(getActivity(),
                    getResources().getString(R.string.text_internet), getResources()
                            .getString(R.string.text_alert_title));
        }
    }


}
