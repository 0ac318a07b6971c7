/*
 * Shows a Google Map of fixed and dynamic message locations fetched from the map API. onCreateView
 * clears the two shared static lists, starts the MapView, which calls onMapReady later, and sends
 * the API request; the request and the map can finish in either order, and setLocationInMap draws
 * pins only once both have happened. Each pin's tag records which list it came from, so tapping a
 * dynamic pin's info window opens HomeDetails for that list index. The camera centres on the user
 * when location is available, and otherwise fits all pins.
 */
package com.norbero.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norbero.App;
import com.norbero.Home;
import com.norbero.HomeDetails;
import com.norbero.R;
import com.norbero.constants.Api;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.gson.GsonMap;
import com.norbero.gson.GsonMapFixedMessage;
import com.norbero.gson.GsonMessagesResult;
import com.norbero.utils.GPSTracker;
import com.norbero.utils.LogUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener
{
    private static final String TAG = "MapFragment";

    // todO ======> (Initialize Fixed and Dynamic List)
    public static List<GsonMapFixedMessage> listFixed = new ArrayList<>();
    /**
     * Both lists are static, so other classes can read the last loaded pins. A dynamic pin's index
     * in listDynamic becomes its marker tag and the "position" extra sent to HomeDetails.
     */
    public static List<GsonMessagesResult> listDynamic = new ArrayList<>();

    // todO ======> (Declare View)
    MapView mapView;
    private GoogleMap mGoogleMap;
    /**
     * Holds only the most recently added marker; each putPinIntoMap call overwrites it.
     */
    Marker marker;

    /**
     * Read from App.gt when the fragment object is built, so App.gt must already be non-null by
     * then or construction throws a NullPointerException.
     */
    public double latitude = App.gt.getLatitude();
    public double longitude = App.gt.getLongitude();

    /**
     * Set to true once the user's location was usable. Nothing here resets it, so later
     * setLocationInMap calls keep centring on the user and skip fitting the pins.
     */
    boolean isEnable = false;

    // todO ======> (onCreateView)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_pager_map, container, false);

        // Cleared on every view creation, so pins from an earlier view are not drawn before the
        // new response arrives.
        listFixed = new ArrayList<>();
        listDynamic = new ArrayList<>();

        // FindViewByID starts the asynchronous map load before getMapAPIReq sends the request, so
        // either callback may run first.
        FindViewByID(rootView, savedInstanceState);
        SetUpHeaderView();
        main();
        setData();
        // Sent after getMapAsync. If the response arrives before onMapReady, onMapReady draws
        // the pins and moves the camera.
        getMapAPIReq();
        return rootView;
    }

    // todO ======> (onCreate)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * MapView needs the host to forward onResume, onPause, onDestroy and onLowMemory; without this
     * the map does not render or release its resources.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    // todO ======> (FindViewByID)
    private void FindViewByID(View rootView, Bundle savedInstanceState)
    {
        // todO --------> (MapView)
        mapView = rootView.findViewById(R.id.map);
        // MapView.onCreate must run before getMapAsync. The map instance comes back later through
        // onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    // todO ======> (SetUp View for Header Option Menus)
    private void SetUpHeaderView()
    {
        Home.tv_title_header_home.setVisibility(View.VISIBLE);
        Home.tv_title_header_home.setText(getString(R.string.text_map));
    }

    // todO ======> (Main Method)
    private void main()
    {
    }

    // todO ======> (Set Data for Views)
    private void setData()
    {
    }

    // todO ======> (On Destory...)
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    // todO ======> (Click Event)
    @Override
    public void onClick(View v)
    {
    }

    // todO ======> (Info Window Click Event)
    @Override
    public void onInfoWindowClick(Marker marker)
    {
        // Fixed pins carry the Integer tag -1, which concatenates to "-1", so only dynamic pins,
        // whose tags are index strings, open details.
        if (!("" + marker.getTag()).equals("-1"))
        {
            // The tag is parsed back to the listDynamic index. For example, tag "2" logs the id
            // and updates of listDynamic.get(2).
            LogUtil.Print(TAG, "Id --> " + MapFragment.listDynamic.get(Integer.parseInt("" + marker.getTag())).getId());
            LogUtil.Print(TAG, "Updates --> " + MapFragment.listDynamic.get(Integer.parseInt("" + marker.getTag())).getUpdates());

            // The extras are strings: "from" is "5", "num" is "0" and "position" is the tapped
            // pin's list index.
            Intent intent_map = new Intent(getActivity(), HomeDetails.class);
            intent_map.putExtra("from", "5");
            intent_map.putExtra("num", "0");
            intent_map.putExtra("position", "" + marker.getTag());

            startActivity(intent_map);
        }
    }

    // todO ======> (On Google Map Ready)
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mGoogleMap = googleMap;

        // Info window taps go to onInfoWindowClick in this fragment.
        mGoogleMap.setOnInfoWindowClickListener(this);

        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        mGoogleMap.getUiSettings().setCompassEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);

        // Pins that arrived before the map was ready are drawn now.
        if (listFixed.size() > 0 || listDynamic.size() > 0)
            setLocationInMap();
    }

    // todO ======> (Set Location in Map)
    private void setLocationInMap()
    {
        // builder collects pin coordinates for a bounds camera update. cu stays null when there is
        // neither a user location nor a pin, so the camera is left unchanged.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasPins = false;
        CameraUpdate cu = null;

        // todO --------> (Start GPS)
        App.gt = new GPSTracker(getActivity());
        // A fresh GPSTracker replaces App.gt on each call, so the latitude and longitude used
        // below are current readings.
        App.gt.getLocation();

        // todO --------> (Get Current Location and update in map)
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                App.gt.canGetLocation())
        {
            // The my-location layer is turned on only when both location permissions are granted
            // and the tracker can get a location. The camera then targets the user at zoom 14.
            if (mGoogleMap != null) mGoogleMap.setMyLocationEnabled(true);
            isEnable = true;

            // todO ------------> (Set Latitude and Longitude)
            cu = CameraUpdateFactory.newLatLngZoom(new LatLng(App.gt.getLatitude(), App.gt.getLongitude()), 14);
        }

        LogUtil.Print(TAG, "listFixed Size --> " + listFixed.size());
        LogUtil.Print(TAG, "listDynamic Size --> " + listDynamic.size());

        for (int i = 0; i < listFixed.size(); i++)
        {
            // todO --------> (Add Fixed Message Pin)
            String lat = listFixed.get(i).getLocLat();
            String lng = listFixed.get(i).getLocLong();

            // Pins with an empty latitude or longitude are skipped. Non-numeric text makes
            // Double.parseDouble throw; when this runs from onSuccess, that catch shows the
            // server-error alert.
            if (!lat.equals("") && !lng.equals(""))
            {
                // Fixed pins pass category 0, which falls to the default icon, and from 0, which
                // gives them the -1 tag.
                putPinIntoMap(i, 0, listFixed.get(i).getLocationName(),
                        listFixed.get(i).getTitle(), 0, new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));

                // Pins are added to the bounds only when the user's location is not in use,
                // because otherwise the camera centres on the user.
                if (!isEnable)
                {
                    builder.include(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
                    hasPins = true;
                }
            }
        }

        for (int i = 0; i < listDynamic.size(); i++)
        {
            // todO --------> (Add Dynamic Message Pin)
            String lat = listDynamic.get(i).getLocLat();
            String lng = listDynamic.get(i).getLocLong();

            if (!lat.equals("") && !lng.equals(""))
            {
                // Dynamic pins pass their message category, which selects the icon, and from 1,
                // which tags them with their index.
                putPinIntoMap(i, 1, listDynamic.get(i).getLocationName(),
                        listDynamic.get(i).getTitle(), listDynamic.get(i).getMessageCategoryId(), new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));

                if (!isEnable)
                {
                    builder.include(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
                    hasPins = true;
                }
            }
        }

        // With no pins and no location, the camera stays where it is.
        if (!isEnable && hasPins)
        {
            // todO ------------> (Use Padding and LatLng to set it in the center)
            LatLngBounds bounds = builder.build();
            // Pins are fitted 20 pixels inside the map edges.
            int padding = 20; // offset from edges of the map in pixels
            cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        }

        // When the response arrives before the map is ready, mGoogleMap is null, so no markers are
        // added and the camera does not move. onMapReady runs this method again once the map
        // exists.
        if (mGoogleMap != null && cu != null) mGoogleMap.animateCamera(cu);
    }

    // todO ======> (Set Pin and it's details)
    void putPinIntoMap(final int position, int from, String location, String title, int pin_id, LatLng point)
    {
        // create marker
        MarkerOptions options = new MarkerOptions();

        // The category chooses the drawable: 1 to 7 each have their own icon, and any other value
        // uses the default. For example, 3 gives the politiecontrole pin, and 0 or 9 give the
        // flitspaal pin.
        int map_pin;
        switch (pin_id)
        {
            case 1:
                // Flitser
                map_pin = R.drawable.map_pin_flitser;
                break;
            case 2:
                // Lasercontrole
                map_pin = R.drawable.map_pin_lasercontrole;
                break;
            case 3:
                // Politiecontrole
                map_pin = R.drawable.map_pin_politiecontrole;
                break;
            case 4:
                // Roller / Scooter
                map_pin = R.drawable.map_pin_roller_scooter;
                break;
            case 5:
                // Overige
                map_pin = R.drawable.map_pin_overige;
                break;
            case 6:
                // Files
                map_pin = R.drawable.map_pin_files;
                break;
            case 7:
                // Omleidingen
                map_pin = R.drawable.map_pin_omleidingen;
                break;
            default:
                map_pin = R.drawable.map_pin_flitspaal;
                break;
        }

        // todO --------> (Set Pin)
        options.icon(BitmapDescriptorFactory.fromResource(map_pin));
        options.position(point);
        options.title(location);
        options.snippet(title);

        // todO --------> (SetMarker in Google Map)
        if (mGoogleMap != null)
        {
            marker = mGoogleMap.addMarker(options);
            marker.isInfoWindowShown();

            // A dynamic pin stores its index as a String, for example "4". A fixed pin stores the
            // Integer -1. onInfoWindowClick compares both as text.
            if (from == 1)
            {
                marker.setTag("" + position);
            } else
            {
                marker.setTag(-1);
            }
        }
    }

    // todO ======> (Get Map data  from Map API)
    private void getMapAPIReq()
    {
        // Without a connection no request is sent, the lists stay empty and only an alert is
        // shown.
        if (App.Utils.IsInternetOn())
        {
            // todO --------> (Add Parameters)
            String params = Api.Map + "user_token=" + App.Utils.getString("user_token");
            LogUtil.Print("params", " Api.getMapAPIReq..." + Api.Map);

            // The URL is Api.Map followed by "user_token=" and the saved token. The handler
            // callbacks run after this method has returned.
            App.client.get(getActivity(), params, new AsyncHttpResponseHandler()
            {
                // todO --------> (Start Request)
                @Override
                public void onStart()
                {
                    super.onStart();

                    if (isCurrentActivity())
                        App.Utils.showProgressDialog(getActivity());
                }

                // todO --------> (After Success Responce)
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    try
                    {
                        // Every UI call in these callbacks is guarded, because the fragment may
                        // have been detached while the request was running.
                        if (isCurrentActivity())
                            App.Utils.dismissProgressDialog();

                        String result = new String(responseBody);
                        LogUtil.Print(TAG, "getMapAPIReq --> " + result);

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();

                        // todO --------> (Parse into our Model Class)
                        GsonMap obj_map = gson.fromJson(result, GsonMap.class);

                        if (obj_map != null)
                        {
                            // Each list is replaced only when the response's list is non-empty; an
                            // empty list leaves the current contents. A null list makes size()
                            // throw, and the catch below handles it.
                            if (obj_map.getFixedMessages().size() > 0)
                            {
                                // todO --------> (Clear the List before setting the data)
                                if (listFixed.size() > 0)
                                    listFixed.clear();

                                listFixed.addAll(obj_map.getFixedMessages());
                            }

                            if (obj_map.getDynamicMessages().size() > 0)
                            {
                                // todO --------> (Clear the List before setting the data)
                                if (listDynamic.size() > 0)
                                    listDynamic.clear();

                                listDynamic.addAll(obj_map.getDynamicMessages());
                            }

                            // todO --------> (Set Location in Map)
                            setLocationInMap();
                        }
                    } catch (Exception e)
                    {
                        // Parse failures, null lists and bad coordinates all end up here and show
                        // the generic server-error alert.
                        e.printStackTrace();

                        if (isCurrentActivity())
                            App.Utils.ShowAlert(getActivity(), getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }
                }

                // todO --------> (After Failure Responce)
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    String ResponseError = "";

                    if (responseBody != null) {
                        ResponseError = "responseBody==" + new String(responseBody);
                    }

                    // todO --------> (Log Failure)
                    LogUtil.Print(TAG, "onFailure.." + "statusCode==" + statusCode + "... \n" + ResponseError);

                    if (responseBody != null)
                    {
                        try
                        {
                            String response = new String(responseBody);
                            // The error body is parsed as JSON. If it is empty or unparseable,
                            // obj_meg is null or parsing throws, and the inner catch shows the
                            // generic server error.
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();
                            // The error body is parsed as a general message whose text is shown in the
                            // alert; a body that does not parse gets the generic server error.
                            final GsonGeneralMessage obj_meg = gson.fromJson(response, GsonGeneralMessage.class);

                            if (isCurrentActivity())
                                App.Utils.ShowAlert(getActivity(), obj_meg.getMessage() + "", getResources().getString(R.string.app_name));
                        } catch (Exception e)
                        {
                            if (isCurrentActivity())
                                App.Utils.ShowAlert(getActivity(), getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                        }
                    } else
                    {
                        if (isCurrentActivity())
                            App.Utils.ShowAlert(getActivity(), getResources().getString(R.string.text_server_error), getResources().getString(R.string.app_name));
                    }

                    // The progress dialog is dismissed only after the alert for this failure has
                    // been shown.
                    if (isCurrentActivity())
                        App.Utils.dismissProgressDialog();
                }
            });
        } else
        {
            // Unlike the request callbacks, this alert is not guarded by isCurrentActivity.
            App.Utils.ShowAlert(getActivity(), getResources().getString(R.string.text_internet), getResources().getString(R.string.text_alert_title));
        }
    }

    // todO --------> (Check For Current Activity Is running or not)
    private boolean isCurrentActivity()
    {
        // Both checks are needed: getActivity() alone is not enough, because getResources() throws
        // when the fragment is not attached.
        return getActivity() != null && isAdded();
    }
}
