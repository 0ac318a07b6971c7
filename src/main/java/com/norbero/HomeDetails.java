/*
 * Shows one message in detail: its title, location, description, category, publish time, distance
 * from the device, latest updates and a map pin. onCreate reads three string extras, uses from and
 * num to pick one of several static message lists held by the fragments, and indexes that list
 * with position; setData and onMapReady both read the same list entry. The MapView is created in
 * FindViewByID and receives onResume, onPause, onDestroy and onLowMemory from the matching
 * activity callbacks. The two status buttons send a PUT with the message id and a flag of 1 or 0,
 * then show the server's reply in an alert.
 */
package com.norbero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norbero.constants.Api;
import com.norbero.constants.Constants;
import com.norbero.fragment.AllesPagerFragment;
import com.norbero.fragment.FilesPagerFragment;
import com.norbero.fragment.FlitsLimburgPagerFragment;
import com.norbero.fragment.MapFragment;
import com.norbero.fragment.OmleidingenPagerFragment;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.gson.GsonMessagesResult;
import com.norbero.utils.GPSTracker;
import com.norbero.utils.JSONHelper;
import com.norbero.utils.LogUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class HomeDetails extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {

    private static final String TAG = "HomeDetails";
    ImageView iv_setting, iv_back_header_home;
    TextView tv_submit, tv_title_header_home, tv_back_text, tv_desc, tv_location, tv_report_type, tv_time_details, tv_km_details, tv_time, tv_km, tv_title, tv_update, tv_exist, tv_nothing_to_see;
    MapView map_location;
    private GoogleMap mGoogleMap;
    /**
     * position indexes list, and from and num select which list it is; each stays 0 when its extra
     * is empty.
     */
    int position = 0;
    int from = 0;
    int num = 0;
    List<GsonMessagesResult> list = new ArrayList<>();


    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_report_details);
        try {
            //Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AppWebView");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        } catch (Exception errReg) {
            errReg.printStackTrace();
        }

        // Reset to an empty list, so a from/num pair that matches no branch below leaves no entry
        // for setData to read.
        list = new ArrayList<>();

        Intent intent = getIntent();
        String pos = intent.getStringExtra("position");
        String frm = intent.getStringExtra("from");
        String nm = intent.getStringExtra("num");

        LogUtil.Print(TAG, "pos --> " + pos);
        LogUtil.Print(TAG, "frm --> " + frm);
        LogUtil.Print(TAG, "nm --> " + nm);
        // Each extra is expected as a decimal string. An empty string keeps the default 0, and any
        // other text is parsed with Integer.parseInt.
        if (!pos.equals("")) {
            position = Integer.parseInt(pos);
        }

        if (!frm.equals("")) {
            from = Integer.parseInt(frm);
        }

        if (!nm.equals("")) {
            num = Integer.parseInt(nm);
        }

        // from picks the source: 1 uses the AllesPagerFragment list selected by num (1, 2 or 3), 2
        // to 4 use the per-tab pager lists, and 5 uses the MapFragment list. For example, from=1
        // with num=2 reads AllesPagerFragment.listFiles.
        if (from == 1) {
            if (num == 1) {
                list = AllesPagerFragment.listFlitsLimburg;
            } else if (num == 2) {
                list = AllesPagerFragment.listFiles;
            } else if (num == 3) {
                list = AllesPagerFragment.listOmleidingen;
            }
        } else if (from == 2) {
            list = FlitsLimburgPagerFragment.listFlitsLimburg;
        } else if (from == 3) {
            list = FilesPagerFragment.listFiles;
        } else if (from == 4) {
            list = OmleidingenPagerFragment.listOmleidingen;
        } else if (from == 5) {
            list = MapFragment.listDynamic;
        }

        // FindViewByID must run before setData, which writes to the looked-up views and hides the
        // map when coordinates are missing.
        FindViewByID(savedInstanceState);
        SetUpHeader();
        setData();
        main();

    }

    /**
     * A MapView needs the activity's lifecycle events forwarded to it; these four overrides pass
     * each one on after the superclass call.
     */
    @Override
    public void onResume() {
        super.onResume();
        map_location.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        map_location.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        map_location.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map_location.onLowMemory();
    }

    private void SetUpHeader() {
        tv_title_header_home.setText(getString(R.string.text_report_details));

        tv_back_text.setVisibility(View.GONE);
        iv_setting.setVisibility(View.GONE);
        tv_submit.setVisibility(View.GONE);
        // The distance and time labels are hidden; only their detail values, tv_km_details and
        // tv_time_details, are shown.
        tv_km.setVisibility(View.GONE);
        tv_time.setVisibility(View.GONE);

        iv_back_header_home.setVisibility(View.VISIBLE);

    }

    private void FindViewByID(Bundle savedInstanceState) {
        map_location = findViewById(R.id.map_location);
        // The MapView's onCreate has to be called before getMapAsync. The map calls onMapReady
        // later, after onCreate, and so setData, has returned.
        map_location.onCreate(savedInstanceState);
        map_location.getMapAsync(this);

        iv_back_header_home = findViewById(R.id.iv_back_header_home);
        iv_setting = findViewById(R.id.iv_setting);
        tv_title_header_home = findViewById(R.id.tv_title_header_home);
        tv_submit = findViewById(R.id.tv_submit);
        tv_back_text = findViewById(R.id.tv_back_text);

        tv_title = findViewById(R.id.tv_title);
        tv_location = findViewById(R.id.tv_location);
        tv_desc = findViewById(R.id.tv_desc);
        tv_report_type = findViewById(R.id.tv_report_type);
        tv_km = findViewById(R.id.tv_km);
        tv_time = findViewById(R.id.tv_time);
        tv_time_details = findViewById(R.id.tv_time_details);
        tv_km_details = findViewById(R.id.tv_km_details);
        tv_update = findViewById(R.id.tv_update);
        tv_exist = findViewById(R.id.tv_exist);
        tv_nothing_to_see = findViewById(R.id.tv_nothing_to_see);

    }

    private void setData() {
        // A new GPSTracker is stored in the shared App.gt field and asked for a location before
        // the distance is computed below.
        App.gt = new GPSTracker(this);
        App.gt.getLocation();

        // Each value is concatenated to an empty string before display, which converts it to text.
        tv_title.setText("" + list.get(position).getTitle());
        tv_location.setText("" + list.get(position).getLocationName());
        tv_desc.setText("" + list.get(position).getDescription());
        tv_report_type.setText("" + list.get(position).getMessageCategoryName());

        LogUtil.Print(TAG, "getPublishedAt --> " + list.get(position).getPublishedAt());
        LogUtil.Print(TAG, "getLocLat --> " + list.get(position).getLocLat());
        LogUtil.Print(TAG, "getLocLong --> " + list.get(position).getLocLong());
        LogUtil.Print(TAG, "getUpdates --> " + list.get(position).getUpdates());

        // The all-zero timestamp and the empty string both count as an unknown time. Otherwise the
        // value is reformatted from yyyy-MM-dd HH:mm:ss to HH:mm, so a time part of 14:05:00 shows
        // as 14:05.
        if (("" + list.get(position).getPublishedAt()).equals("0000-00-00 00:00:00") || ("" + list.get(position).getPublishedAt()).equals("")) {
            tv_time_details.setText(getString(R.string.text_unknown));
        } else {
            tv_time_details.setText(App.Utils.GetDateOnRequireFormat("" + list.get(position).getPublishedAt(), "yyyy-MM-dd HH:mm:ss", "HH:mm"));
        }

        // Without both coordinates the distance is unknown and the map is hidden; onMapReady
        // applies the same test before placing a pin.
        if (("" + list.get(position).getLocLat()).equals("") || ("" + list.get(position).getLocLong()).equals("")) {
            tv_km_details.setText(getString(R.string.text_unknown));
            map_location.setVisibility(View.GONE);
        } else {
            map_location.setVisibility(View.VISIBLE);

            // A device position of exactly 0, 0 is treated as having no fix, so the distance shows
            // as unknown rather than as a distance from that point.
            if (App.gt.getLongitude() == 0 && App.gt.getLatitude() == 0) {
                tv_km_details.setText(getString(R.string.text_unknown));
            } else {
                // The local named tv_km is a Double and shadows the TextView field of the same
                // name within this block.
                Double tv_km = App.Utils.GetDistance(App.gt.getLatitude(), App.gt.getLongitude(), Double.parseDouble("" + list.get(position).getLocLat()), Double.parseDouble("" + list.get(position).getLocLong()));
                // The distance is formatted to two decimals in the default locale and substituted
                // for the X in text_km, so 3.14159 becomes 3.14 in that text.
                tv_km_details.setText("" + getString(R.string.text_km).replace("X", "" + String.format("%.2f", tv_km)));
            }
        }

        if (!("" + list.get(position).getUpdates()).equals("")) {
            tv_update.setText("" + list.get(position).getUpdates());
        } else {
            tv_update.setText(getString(R.string.text_unknown));
        }
    }

    private void main() {
        iv_back_header_home.setOnClickListener(this);
        tv_exist.setOnClickListener(this);
        tv_nothing_to_see.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // tv_exist sends status 1 and tv_nothing_to_see sends status 0 for the current message;
        // the back arrow uses the normal back handling.
        if (v == iv_back_header_home) {
            onBackPressed();
        } else if (v == tv_exist) {
            callStatusAPIReq(1);
        } else if (v == tv_nothing_to_see) {
            callStatusAPIReq(0);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // The map is centred and pinned only when both coordinates are non-empty; otherwise it is
        // left as it is, and setData has already hidden it.
        if (!("" + list.get(position).getLocLat()).equals("") && !("" + list.get(position).getLocLong()).equals("")) {
            LatLng ll = new LatLng(Double.parseDouble(list.get(position).getLocLat()), Double.parseDouble(list.get(position).getLocLong()));
            LogUtil.Print(TAG, ll.toString());

            // Zoom level 15 animates the camera close in around the message location.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(ll, 15);
            mGoogleMap.animateCamera(cameraUpdate);

            MarkerOptions options = new MarkerOptions();
            int map_pin;

            // Category ids 1 to 7 each select their own pin drawable; any other id uses
            // map_pin_flitspaal.
            switch (list.get(position).getMessageCategoryId()) {
                case 1:
                    map_pin = R.drawable.map_pin_flitser;
                    break;
                case 2:
                    map_pin = R.drawable.map_pin_lasercontrole;
                    break;
                case 3:
                    map_pin = R.drawable.map_pin_politiecontrole;
                    break;
                case 4:
                    map_pin = R.drawable.map_pin_roller_scooter;
                    break;
                case 5:
                    map_pin = R.drawable.map_pin_overige;
                    break;
                case 6:
                    map_pin = R.drawable.map_pin_files;
                    break;
                case 7:
                    map_pin = R.drawable.map_pin_omleidingen;
                    break;
                default:
                    map_pin = R.drawable.map_pin_flitspaal;
                    break;
            }


            options.icon(BitmapDescriptorFactory.fromResource(map_pin));
            options.position(ll);
            // The marker's info window shows the location name as its title and the message title
            // as its snippet.
            options.title("" + list.get(position).getLocationName());
            options.snippet("" + list.get(position).getTitle());
            mGoogleMap.addMarker(options);
        }
    }

    /**
     * Sends a PUT to the status endpoint for the message at position, with num as the status
     * value. When offline, it only shows the no-internet alert.
     */
    private void callStatusAPIReq(int num) {
        if (App.Utils.IsInternetOn()) {
            // The user token is appended directly after Api.Status, so that constant has to end
            // where a query parameter may begin.
            String API = Api.Status + "user_token=" + App.Utils.getString("user_token");

            LogUtil.Print(TAG, " params API..." + API);

            StringEntity entity = null;
            try {
                // The body is the JSON object built from the message id and num, sent with the
                // JSON content type from Constants.
                entity = new StringEntity(JSONHelper.CreateSetStatusJSONObject(list.get(position).getId(), num).toString());
                entity.setContentType(new BasicHeader("Content-Type", Constants.Content_type_json));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            LogUtil.Print("params", " params jobj..." + JSONHelper.CreateSetStatusJSONObject(list.get(position).getId(), num).toString());

            App.client.put(this, API, entity, Constants.Content_type_json, new AsyncHttpResponseHandler() {

                // The progress dialog opened here is dismissed first thing in onSuccess, and last
                // in onFailure, after the alert is shown.
                @Override
                public void onStart() {
                    // called before request is started
                    super.onStart();
                    App.Utils.showProgressDialog(HomeDetails.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        App.Utils.dismissProgressDialog();
                        String result = new String(responseBody);
                        LogUtil.Print(TAG, "AFTER----> " + result);
                        Gson gson = new GsonBuilder().create();
                        // A reply whose message field is empty shows no alert. A body that fails
                        // to parse, or has no message, falls into the catch and shows the server
                        // error text.
                        GsonGeneralMessage message = gson.fromJson(result, GsonGeneralMessage.class);

                        if (!message.getMessage().equals("")) {
                            App.Utils.ShowAlert(HomeDetails.this, "" + message.getMessage(), HomeDetails.this.getResources().getString(R.string.app_name));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        App.Utils.ShowAlert(HomeDetails.this, HomeDetails.this.getResources().getString(R.string.text_server_error), HomeDetails.this.getResources().getString(R.string.app_name));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Builds a description of the failure for the log only; it is not shown to the
                    // user.
                    String errorMsg;
                    if (responseBody != null) {
                        errorMsg = "responseBody==" + new String(responseBody);
                    } else {
                        errorMsg = "";
                    }

                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + errorMsg);

                    // When the server sends a JSON body, its message field is shown; without a
                    // body, or when it does not parse, the generic server error is shown.
                    if (responseBody != null) {
                        try {
                            String result = new String(responseBody);
                            Gson gson = new GsonBuilder().create();
                            GsonGeneralMessage message = gson.fromJson(result, GsonGeneralMessage.class);
                            App.Utils.ShowAlert(HomeDetails.this, "" + message.getMessage(), HomeDetails.this.getResources().getString(R.string.app_name));
                        } catch (Exception e) {
                            App.Utils.ShowAlert(HomeDetails.this, HomeDetails.this.getResources().getString(R.string.text_server_error), HomeDetails.this.getResources().getString(R.string.app_name));
                        }
                    } else {
                        App.Utils.ShowAlert(HomeDetails.this, HomeDetails.this.getResources().getString(R.string.text_server_error), HomeDetails.this.getResources().getString(R.string.app_name));
                    }

                    App.Utils.dismissProgressDialog();
                }
            });
        } else {
            App.Utils.ShowAlert(this, getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }
}
