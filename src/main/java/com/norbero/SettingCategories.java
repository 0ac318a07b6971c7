/*
 * Shows the message categories for push notification settings and keeps the shared selection in
 * Setting.listCategories in step with the server. On creation it fetches the category list with
 * the saved user token and marks each entry whose id is already in Setting.listCategories as
 * checked. It then hands the list to a RegionsAdapter, which reports row toggles back through
 * onClickToggleSetting. Each toggle first edits Setting.listCategories, then sends the whole
 * settings object (push flag, categories and regions) in one PUT. If that request fails, both the
 * row and the shared selection are flipped back.
 */
package com.norbero;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norbero.adapter.RegionsAdapter;
import com.norbero.adpInterface.SettingToggleClickListener;
import com.norbero.constants.Api;
import com.norbero.constants.Constants;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.gson.GsonRegions;
import com.norbero.gson.GsonRegionsResult;
import com.norbero.utils.JSONHelper;
import com.norbero.utils.LogUtil;
import com.norbero.utils.MyUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Implements SettingToggleClickListener so the adapter can report each row's toggle, with its
 * position and new state, back to this activity.
 */
public class SettingCategories extends AppCompatActivity implements View.OnClickListener,SettingToggleClickListener {

    private static final String TAG = "SettingCategories";
    ImageView iv_back_header_home, iv_setting;
    TextView tv_title_header_home, tv_regions, tv_back_text, tv_submit;
    ListView lv_regions;
    RegionsAdapter adp;
    /**
     * Backing list for the adapter; it is only cleared and refilled, never replaced, because the
     * adapter built in main() keeps this same reference.
     */
    List<GsonRegionsResult> list = new ArrayList<>();
    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_regions);
        //firebase google analytics
        try {
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // Analytics logging sits inside the try so that any failure there only prints a stack
            // trace and does not stop the screen from opening.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SettingCategories");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //call api
        getCategoriesAPIReq();

        // Views must be bound before SetUpHeader and main use them; main also creates the adapter
        // that the fetch's success callback notifies.
        FindViewByID();
        SetUpHeader();
        setData();
        main();
    }
    /**
     * Sets up the shared header so that it shows only the back arrow and this screen's title,
     * hiding the text back label, the settings icon and the submit action.
     */
    private void SetUpHeader() {
        tv_title_header_home.setText(getString(R.string.text_push_categories));
        tv_back_text.setVisibility(View.GONE);
        iv_setting.setVisibility(View.GONE);
        tv_submit.setVisibility(View.GONE);
        iv_back_header_home.setVisibility(View.VISIBLE);
    }

    /**
     * Binds every view this screen touches from fragment_regions, the same layout the regions
     * screen uses.
     */
    private void FindViewByID() {
        iv_back_header_home = findViewById(R.id.iv_back_header_home);
        iv_setting = findViewById(R.id.iv_setting);
        tv_regions = findViewById(R.id.tv_regions);
        lv_regions = findViewById(R.id.lv_regions);
        tv_title_header_home = findViewById(R.id.tv_title_header_home);
        tv_submit = findViewById(R.id.tv_submit);
        tv_back_text = findViewById(R.id.tv_back_text);
    }

    private void setData() {

    }

    /**
     * Registers the back arrow and creates the adapter over the shared list, so a toggle in any
     * row reaches onClickToggleSetting with that row's position.
     */
    private void main() {
        iv_back_header_home.setOnClickListener(this);

        adp = new RegionsAdapter(list, this);
        lv_regions.setAdapter(adp);
        adp.SettingToggleClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, so clicks from any other view do
        // nothing.
        if(v == iv_back_header_home){
            onBackPressed();

        }

    }

    /**
     * Updates Setting.listCategories first, so the PUT built next already carries the new
     * selection; a failed PUT later undoes this exact change.
     */
    @Override
    public void onClickToggleSetting(View view, int position, boolean isCheck) {
        LogUtil.Print(TAG, "position --> " + position);
        LogUtil.Print(TAG, "isCheck --> " + isCheck);

        if(isCheck){
            // Checking appends the row's id without looking for an existing copy; the uncheck
            // branch below removes every match, so repeated ids are all cleared on uncheck.
            Setting.listCategories.add(list.get(position).getId());
        }else{
            // Removes every matching entry, decrementing the index after each removal so the
            // element that shifts into slot i is tested too. For example, with [4, 7, 7] and id 7,
            // removal at i=1 leaves [4, 7], i drops to 0 and rises to 1, and the second 7 is
            // removed.
            for (int i=0;i<Setting.listCategories.size();i++) {
                if(Setting.listCategories.get(i) == list.get(position).getId())
                Setting.listCategories.remove(i--);
            }
        }
        // Position and direction are passed on so a failed request can revert exactly this toggle.
        setCategoriesAPIReq(position,isCheck);
    }

    /**
     * Fetches the category list with the saved user token in the query string and rebuilds the
     * shared list from it; with no connection it only shows the internet alert and the list is
     * left as it was.
     */
    private void getCategoriesAPIReq() {
        if (App.Utils.IsInternetOn()) {
            String API = Api.messageCategory + "user_token=" + MyUtils.getString("user_token");
            LogUtil.Print("params", " Api.getCategoriesAPIReq..." + Api.messageCategory);
            AsyncHttpClient client = App.client;
            client.get(this, API, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // The progress dialog opened here is closed on both the success and the
                    // failure path.
                    MyUtils.showProgressDialog(SettingCategories.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // Dismissed before parsing, so a parse error caught below does not leave
                        // the dialog open.
                        MyUtils.dismissProgressDialog();
                        String res = new String(responseBody);
                        // Wraps the raw body as the value of a master key so Gson can map it onto
                        // GsonRegions and getMaster() returns the entries; for example, a body [
                        // {...}, {...} ] becomes {"master":[ {...}, {...} ]}.
                        res = "{\"master\":" + res + "}";
                        LogUtil.Print(TAG, "AFTER----> " + res);
                        Gson gson = new GsonBuilder().create();
                        GsonRegions data = gson.fromJson(res, GsonRegions.class);
                        // Cleared in place because the adapter holds this list instance.
                        if (list.size() > 0) {
                            list.clear();
                        }
                        // A non-empty result shows the list and hides tv_regions; an empty one
                        // hides the list and shows tv_regions.
                        if (data.getMaster().size() > 0) {
                            lv_regions.setVisibility(View.VISIBLE);
                            tv_regions.setVisibility(View.GONE);
                            list.addAll(data.getMaster());
                            // Sets isChecked to 1 on each fetched entry whose id matches one
                            // already in Setting.listCategories; ids in the selection that are not
                            // in the fetched list stay there untouched.
                            if(Setting.listCategories.size()>0){
                                for (int i=0;i<Setting.listCategories.size();i++) {
                                    for (int j = 0; j <list.size(); j++) {
                                        if(Setting.listCategories.get(i)==list.get(j).getId()){
                                            list.get(j).setIsChecked(1);
                                        }
                                    }
                                }
                            }
                        } else {
                            lv_regions.setVisibility(View.GONE);
                            tv_regions.setVisibility(View.VISIBLE);
                        }
                        // Runs after both branches, so the adapter also redraws after the list has
                        // been cleared and left empty.
                        adp.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception while parsing or filling the list, including one from a
                        // missing master array, ends in the generic server-error alert.
                        MyUtils.ShowAlert(SettingCategories.this, SettingCategories.this.getResources().getString(R.string.text_server_error), SettingCategories.this.getResources().getString(R.string.app_name));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Logs the status and body, then shows the server's own message when the body
                    // parses as GsonGeneralMessage, or the generic server error when it does not
                    // parse or is absent.
                    String responseString = null;
                    if (responseBody != null) {
                        responseString = "responseBody==" + new String(responseBody);
                    } else {
                        responseString = "";
                    }
                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + responseString);
                    if (responseBody != null) {
                        String res = new String(responseBody);
                        Gson gson = new GsonBuilder().create();

                        try {
                            GsonGeneralMessage resp = gson.fromJson(res, GsonGeneralMessage.class);
                            MyUtils.ShowAlert(SettingCategories.this, "" + resp.getMessage(), SettingCategories.this.getResources().getString(R.string.app_name));
                        } catch (Exception e) {
                            MyUtils.ShowAlert(SettingCategories.this, SettingCategories.this.getResources().getString(R.string.text_server_error), SettingCategories.this.getResources().getString(R.string.app_name));
                        }
                    } else {
                        MyUtils.ShowAlert(SettingCategories.this, SettingCategories.this.getResources().getString(R.string.text_server_error), SettingCategories.this.getResources().getString(R.string.app_name));
                    }
                    // Closes the dialog after the alert, on every failure path.
                    MyUtils.dismissProgressDialog();
                }
            });
        } else {
            MyUtils.ShowAlert(SettingCategories.this, SettingCategories.this.getResources().getString(R.string.text_internet), SettingCategories.this.getResources().getString(R.string.text_alert_title));
        }
    }

    /**
     * Sends the full notification settings, not only the changed category. The push flag is read
     * from Setting.toggle_push_notification as 1 or 0, and every id from both
     * Setting.listCategories and Setting.listRegions is included, so the regions are resent
     * unchanged.
     */
    private void setCategoriesAPIReq(final int position, final boolean isCheck) {
        String is_on = "";
        if(Setting.toggle_push_notification.isChecked()) {
            is_on = "1";
        }else{
            is_on = "0";
        }

        // Copies both shared lists into JSON arrays in their current order, after
        // onClickToggleSetting has already applied this toggle.
        JSONArray jArrCat = new JSONArray();
        for (int i=0;i<Setting.listCategories.size();i++) {
            jArrCat.put(Setting.listCategories.get(i));
        }
        JSONArray jArrReg = new JSONArray();
        for (int i=0;i<Setting.listRegions.size();i++) {
            jArrReg.put(Setting.listRegions.get(i));
        }

        // The arrays are built before this check; without a connection nothing is sent, and the
        // local change made in onClickToggleSetting is kept.
        if (App.Utils.IsInternetOn()) {
            StringEntity entity = null;
            try {
                // The body is the string form of the object JSONHelper builds from the flag and
                // both arrays; it is built a second time below only for the log line.
                entity = new StringEntity("" + JSONHelper.PutSettingJSONObject(is_on,jArrCat,jArrReg));
                entity.setContentType(new BasicHeader("Content-Type", Constants.Content_type_json));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The token goes in the query string here, the same way as in the fetch.
            String API = Api.Settings + "user_token=" + MyUtils.getString("user_token");
            LogUtil.Print(TAG, " params API..." + Api.Settings);
            LogUtil.Print(TAG, " entity..." + JSONHelper.PutSettingJSONObject(is_on,jArrCat,jArrReg));
            AsyncHttpClient client = App.client;
            client.put(this, API,entity,Constants.Content_type_json, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Success only logs the response; the local change already applied stands as
                    // is.
                    try {
                        String res = new String(responseBody);
                        LogUtil.Print(TAG, res);
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyUtils.ShowAlert(SettingCategories.this, SettingCategories.this.getResources().getString(R.string.text_server_error), SettingCategories.this.getResources().getString(R.string.app_name));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Shows the same alerts as the fetch's failure handler, then undoes the
                    // toggle.
                    String responseString = null;
                    if (responseBody != null) {
                        responseString = "responseBody==" + new String(responseBody);
                    } else {
                        responseString = "";
                    }
                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + responseString);
                    if (responseBody != null) {
                        String res = new String(responseBody);
                        Gson gson = new GsonBuilder().create();

                        try {
                            GsonGeneralMessage resp = gson.fromJson(res, GsonGeneralMessage.class);
                            MyUtils.ShowAlert(SettingCategories.this, "" + resp.getMessage(), SettingCategories.this.getResources().getString(R.string.app_name));
                        } catch (Exception e) {
                            MyUtils.ShowAlert(SettingCategories.this, SettingCategories.this.getResources().getString(R.string.text_server_error), SettingCategories.this.getResources().getString(R.string.app_name));
                        }
                    } else {
                        MyUtils.ShowAlert(SettingCategories.this, SettingCategories.this.getResources().getString(R.string.text_server_error), SettingCategories.this.getResources().getString(R.string.app_name));
                    }

                    // revert the toggle shown in the list and the shared selection, since the
                    // server did not accept it
                    if(isCheck){
                        list.get(position).setIsChecked(0);
                        // Boxing the id with Integer.valueOf makes this call remove(Object), which
                        // deletes the first entry equal to the id instead of treating the id as an
                        // index.
                        Setting.listCategories.remove(Integer.valueOf(list.get(position).getId()));
                    }else {
                        list.get(position).setIsChecked(1);
                        // Re-adds the id that onClickToggleSetting removed, as a single entry.
                        Setting.listCategories.add(list.get(position).getId());
                    }
                    // Redraws the list so the row shows its reverted state.
                    adp.notifyDataSetChanged();
                }
            });
        } else {
            MyUtils.ShowAlert(SettingCategories.this, SettingCategories.this.getResources().getString(R.string.text_internet), SettingCategories.this.getResources().getString(R.string.text_alert_title));
        }
    }
}
