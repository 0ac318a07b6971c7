package com.norbero.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.App;
import com.norbero.Home;
import com.norbero.R;
import com.norbero.adapter.MessagePagerAdapter;
import com.norbero.utils.GPSTracker;
import com.norbero.utils.LogUtil;
import com.norbero.view.CustomViewPager;
import com.squareup.picasso.Picasso;

/**
 * Hosts four message tabs in a pager; the header text views act as tab buttons, and ChangeTabView
 * keeps their styling in step with the current page.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "HomeFragment";

    // todO ======> (Declare Pager Adapter)
    public static MessagePagerAdapter adp;
    // todO ======> (Declare View Pager)
    public static CustomViewPager vp_msg;
    /**
     * Starting tab index; ChangeTabView only handles 0 to 3, so any other value leaves the header
     * unstyled.
     */
    int position = 0;

    // todO ======> (Declare View)
    TextView tv_header_all, tv_header_flits_limburg, tv_header_files, tv_header_omleidingen;

    /**
     * Set once the permission dialog has been shown. After that, setUpPager builds the pager
     * without checking again, even if permission was denied, so the dialog appears at most once
     * per fragment instance.
     */
    boolean chk_per_done = false;

    // todO ======> (onCreateView)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound before the header, click listeners and pager setup use them.
        // setUpPager may return early, which leaves the pager without an adapter until the
        // permission flow calls it again.
        View rootView = inflater.inflate(R.layout.fragment_message, container, false);
        FindViewByID(rootView);
        SetUpHeaderView();
        main();
        setUpPager();
        setData();
        return rootView;
    }

    // todO ======> (Set Data for Views)
    private void setData() {
    }

    // todO ======> (onCreate)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // todO ======> (SetUp View for Header Option Menus)
    private void SetUpHeaderView() {
        // Writes into the shared header that Home owns, so Home's static view must exist before
        // this fragment creates its view.
        Home.tv_title_header_home.setVisibility(View.VISIBLE);
        Home.tv_title_header_home.setText(getString(R.string.app_name));
    }

    // todO ======> (On Destory...)
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // todO ======> (Main Method)
    private void main() {
        // todO --------> (Click Event)
        tv_header_all.setOnClickListener(this);
        tv_header_flits_limburg.setOnClickListener(this);
        tv_header_files.setOnClickListener(this);
        tv_header_omleidingen.setOnClickListener(this);
    }

    // todO ======> (FindViewByID)
    private void FindViewByID(View rootView) {
        // todO --------> (TextView Header)
        tv_header_all = rootView.findViewById(R.id.tv_header_all);
        tv_header_flits_limburg = rootView.findViewById(R.id.tv_header_flits_limburg);
        tv_header_files = rootView.findViewById(R.id.tv_header_files);
        tv_header_omleidingen = rootView.findViewById(R.id.tv_header_omleidingen);

        // todO --------> (Custom Pager)
        vp_msg = rootView.findViewById(R.id.vp_msg);
        // todO ------------> (Enable Paging)
        vp_msg.setEnabledSwipe(true);
    }

    // todO ======> (Set Up Pager and it's Views)
    private void setUpPager() {
        // todO --------> (Check Location Permission)
        if (!chk_per_done) {
            // Fine and coarse must both be granted. If either is missing, both are requested with
            // code 117, the code onRequestPermissionsResult matches.
            if (!App.Utils.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ||
                    !App.Utils.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Set before asking, so the later call to setUpPager from the callback does not
                // ask again.
                chk_per_done = true;
                // todO ------> (Show Permission Dialog...)
                LogUtil.Print(TAG, "SHOW PERMISSION DIALOG....");
                // todO ------> (117 is the location permission request code)
                App.Utils.showPermissionsDialog(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 117);
                // The pager is built later, from the permission callback or from one of the
                // follow-up dialogs.
                return;
            }
        }

        // todO --------> (Init Adapter)
        // todO ------------> (Pass Context and FragmentManager)
        adp = new MessagePagerAdapter(getChildFragmentManager(), getActivity());
        // todO --------> (Set View Pager With Adapter)
        vp_msg.setAdapter(adp);

        // todO --------> (Set Offset between the Screen)
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        // 4 dp converted to pixels; at a density of 2.0 that is 8 px between pages.
        vp_msg.setPageMargin(pageMargin);

        // todO --------> (Add Page Change Event)
        vp_msg.addOnPageChangeListener(this);

        // todO --------> (Set Current Pager)
        vp_msg.setCurrentItem(position);
        // With four pages, a limit of 4 keeps every tab page alive, so swiping never destroys one.
        vp_msg.setOffscreenPageLimit(4);

        // Styles the header for the start page, because setCurrentItem only reports onPageSelected
        // when the index changes.
        ChangeTabView(position);
    }

    // todO ======> (Tab Change for All, Flits Limburg, Files and Omleidingen)
    private void ChangeTabView(int position) {
        // Each branch whitens and underlines one header and greys the rest, then loads that page's
        // ad and focuses its heading. The page views are static fields of the page fragments and
        // can be null before those pages exist, hence the null checks.
        if (position == 0) {
            // todO --------> (Text Color of the TabView)
            tv_header_all.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            tv_header_flits_limburg.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));
            tv_header_files.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));
            tv_header_omleidingen.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));

            // todO --------> (Paint Underline of the TabView)
            tv_header_all.setPaintFlags(tv_header_all.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // Zero clears every paint flag, not only the underline. The selected header instead
            // ORs the underline into its existing flags.
            tv_header_flits_limburg.setPaintFlags(0);
            tv_header_files.setPaintFlags(0);
            tv_header_omleidingen.setPaintFlags(0);

            // todO --------> (Load Ads)
            if (AllesPagerFragment.iv_ad_flits != null) {
                // Every tab shows the same ad image from AllesPagerFragment.ImgAds; only the
                // target view differs.
                setAdsBanner(AllesPagerFragment.iv_ad_flits);
            }

            // todO --------> (Focus Heading)
            if (AllesPagerFragment.tv_heading_flitslimburg != null)
                AllesPagerFragment.tv_heading_flitslimburg.requestFocus();
        } else if (position == 1) {
            // todO --------> (Text Color of the TabView)
            tv_header_all.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));
            tv_header_flits_limburg.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            tv_header_files.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));
            tv_header_omleidingen.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));

            // todO --------> (Paint Underline of the TabView)
            tv_header_all.setPaintFlags(0);
            tv_header_flits_limburg.setPaintFlags(tv_header_flits_limburg.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv_header_files.setPaintFlags(0);
            tv_header_omleidingen.setPaintFlags(0);

            // todO --------> (Load Ads)
            if (FlitsLimburgPagerFragment.iv_ad_msg != null) {
                setAdsBanner(FlitsLimburgPagerFragment.iv_ad_msg);
            }
            // todO --------> (Focus Heading)
            if (FlitsLimburgPagerFragment.tv_heading_msg != null)
                FlitsLimburgPagerFragment.tv_heading_msg.requestFocus();
        } else if (position == 2) {
            // todO --------> (Text Color of the TabView)
            tv_header_all.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));
            tv_header_flits_limburg.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));
            tv_header_files.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            tv_header_omleidingen.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));

            // todO --------> (Paint Underline of the TabView)
            tv_header_all.setPaintFlags(0);
            tv_header_flits_limburg.setPaintFlags(0);
            tv_header_files.setPaintFlags(tv_header_files.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv_header_omleidingen.setPaintFlags(0);

            // todO --------> (Load Ads)
            if (FilesPagerFragment.iv_ad_msg != null) {
                setAdsBanner(FilesPagerFragment.iv_ad_msg);
            }
            // todO --------> (Focus Heading)
            if (FilesPagerFragment.tv_heading_msg != null)
                FilesPagerFragment.tv_heading_msg.requestFocus();
        } else if (position == 3) {
            // todO --------> (Text Color of the TabView)
            tv_header_all.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));
            tv_header_flits_limburg.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));
            tv_header_files.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_menu));
            tv_header_omleidingen.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

            // todO --------> (Paint Underline of the TabView)
            tv_header_all.setPaintFlags(0);
            tv_header_flits_limburg.setPaintFlags(0);
            tv_header_files.setPaintFlags(0);
            tv_header_omleidingen.setPaintFlags(tv_header_omleidingen.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // todO --------> (Load Ads)
            if (OmleidingenPagerFragment.iv_ad_msg != null) {
                setAdsBanner(OmleidingenPagerFragment.iv_ad_msg);
            }
            // todO --------> (Focus Heading)
            if (OmleidingenPagerFragment.tv_heading_msg != null)
                OmleidingenPagerFragment.tv_heading_msg.requestFocus();
        }
    }

    // todO ======> (Load Ads banner from URL)
    private void setAdsBanner(ImageView view) {
        // An empty ad URL shows the bundled placeholder. Otherwise Picasso shows the placeholder
        // until the download finishes.
        if (("" + AllesPagerFragment.ImgAds).equals("")) {
            view.setImageResource(R.drawable.image_placeholder_ads);
        } else {
            Picasso.with(getActivity()).load("" + AllesPagerFragment.ImgAds)
                    .placeholder(R.drawable.image_placeholder_ads)
                    .into(view);
        }
    }

    // todO ======> (Click Event For View Pager)
    @Override
    public void onClick(View v) {
        // Styles the header at once; the pager then fires onPageSelected, which restyles only if
        // the index actually changed.
        if (v == tv_header_all) {
            ChangeTabView(0);
            vp_msg.setCurrentItem(0);
        } else if (v == tv_header_flits_limburg) {
            ChangeTabView(1);
            vp_msg.setCurrentItem(1);
        } else if (v == tv_header_files) {
            ChangeTabView(2);
            vp_msg.setCurrentItem(2);
        } else if (v == tv_header_omleidingen) {
            ChangeTabView(3);
            vp_msg.setCurrentItem(3);
        }
    }

    // todO ======> (OnPageScrolled For ViewPager)
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // todO ======> (OnPageSelected For ViewPager)
    @Override
    public void onPageSelected(int position) {
        // Fires for swipes and for setCurrentItem from the header clicks, which keeps the header
        // and the page in step.
        ChangeTabView(position);
    }

    // todO ======> (OnPageScrollStateChanged For ViewPager)
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // todO ======> (OnRequestPermissionsResult)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.Print(TAG, "onRequestPermissionsResult...");

        // Only code 117 from setUpPager is handled; any other code is ignored.
        switch (requestCode) {
            case 117:
                // Only the first result (fine location) decides. An empty result array, as from an
                // interrupted request, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtil.Print("PermissionsResult", grantResults[0] + " : PERMISSION_GRANTED");

                    // Replaces the shared tracker in App with one created after permission was
                    // granted.
                    App.gt = new GPSTracker(getActivity());
                    App.gt.getLocation();

                    // If permission is granted but location is unavailable, the user is sent to
                    // the settings prompt; otherwise the pager is built.
                    if (!App.gt.isHavePermission() || !App.gt.canGetLocation()) {
                        showSettingsAlert(getActivity());
                    } else {
                        setUpPager();
                    }
                } else {
                    LogUtil.Print("PermissionsResult",
                            (grantResults.length > 0 ? "" + grantResults[0] : "") + " : PERMISSION_DENIED");
                    // A denial still reaches setUpPager through this dialog or the settings
                    // prompt, because chk_per_done is already true.
                    ShowDenyPermissionDialog();
                }
                break;
            default:
                break;
        }
    }

    // todO ======> (Show Deny Permission Dialog...)
    private void ShowDenyPermissionDialog() {
        // todO --------> (AlertDialog Builder)
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // todO --------> (Dialog Not Cancelable)
        alertDialog.setCancelable(false);

        // todO --------> (Set Message)
        alertDialog.setMessage(getString(R.string.text_location_permission_require_msg));

        // todO --------> (Click Event for Yes)
        alertDialog.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            // todO ------------> (On Click Chech Permission or Show settings dialog...)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // todO ------------> (Dissmiss dialog)
                dialog.dismiss();

                // Reads whatever tracker App.gt already holds; the denial path does not create a
                // new one.
                if (!App.gt.isHavePermission() || !App.gt.canGetLocation()) {
                    showSettingsAlert(getActivity());
                } else {
                    setUpPager();
                }
            }
        });

        // todO --------> (Show Dialog)
        alertDialog.show();
    }

    // todO ======> (Show Settings Alert Dialog...)
    public void showSettingsAlert(final Context context) {
        // The dialog cannot be cancelled, so the user must pick a button. Both build the pager;
        // Settings first opens the system location settings.
        LogUtil.Print("HomeFragment", "showSettingsAlert...");

        // todO --------> (AlertDialog Builder)
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // todO --------> (Dialog Not Cancelable)
        alertDialog.setCancelable(false);

        // todO --------> (Set Title)
        alertDialog.setTitle(context.getString(R.string.GPSSettings));

        // todO --------> (Set Message)
        alertDialog.setMessage(context.getString(R.string.GPSIsNotEnabled));

        // todO --------> (Open Location Settings at click On Setting Click)
        alertDialog.setPositiveButton(context.getString(R.string.Settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // todO ------------> (Dismiss Dialog)
                        dialog.dismiss();

                        // Opens the system location settings. Callers pass the Activity, because
                        // starting an activity from a non-Activity context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                        setUpPager();
                    }
                });

        // todO --------> (Set Cancel Textview and Click Event And Close Dialog)
        alertDialog.setNegativeButton(context.getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continues without location; setUpPager skips the permission check
                        // because chk_per_done is already true.
                        dialog.cancel();
                        setUpPager();
                    }
                });

        // todO --------> (Show AlertDialog On Screen)
        alertDialog.show();
    }
}
