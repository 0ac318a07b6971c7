/*
 * Builds the app's main screen: a header with report and settings buttons and two tabs that swap a
 * HomeFragment or a MapFragment into the container view. onCreate looks up the views, sets up the
 * header, wires clicks to onClick and highlights the messages tab. onClick then calls displayView
 * or navigateMapFragment together with setData, so the shown fragment and the highlighted tab stay
 * in step. Both fragment-switching methods clear the back stack first, leaving one entry, which
 * onBackPressed relies on to finish the activity. A CountDownTimer is started in onResume and
 * cancelled in onStop and onDestroy; each time it finishes while online, it re-shows the current
 * fragment.
 */
package com.norbero;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norbero.fragment.HomeFragment;
import com.norbero.fragment.MapFragment;
import com.norbero.utils.LogUtil;

public class Home extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "Home";
    LinearLayout container;


    /**
     * Static, so these references belong to the class and point at the views of the most recently
     * created Home instance rather than one per instance.
     */
    public static TextView tv_title_header_home, tv_back_text, tv_tab_map, tv_tab_messages, tv_submit;
    ImageView iv_back_header_home, iv_setting;
    /**
     * Refresh timer. Null means none is running: onResume checks this before starting one, and
     * onStop, onDestroy and onFinish set it back to null after cancelling.
     */
    CountDownTimer timer;
    int from = 0;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_home);
        // Analytics logging is wrapped so that any exception from it is only printed and does not
        // stop the screen from being built.
        try {
            //Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AppWebView");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        } catch (Exception errReg) {
            errReg.printStackTrace();
        }

        // Prefixing with an empty string turns a missing extra into the text "null", so only an
        // explicit "1" shows the save-success alert.
        if (("" + getIntent().getStringExtra("from")).equals("1")) {
            App.Utils.ShowAlert(this, getResources().getString(R.string.text_save_success), "");
        }

        FindViewByID();
        SetUpHeader();
        main();
        setData(0);
        LogUtil.Print(TAG, "GetDeviceID --> " + App.Utils.GetDeviceID());
        // On recreation the fragment manager restores the fragment already in the container, so
        // the home fragment is added only on a fresh start.
        if (savedInstanceState == null) {
            LogUtil.Print(TAG, "0............");
            displayView(0);
        }
    }

    /**
     * Shows the report text button and settings icon, and hides the back arrow and submit action
     * that this header layout also contains.
     */
    private void SetUpHeader() {
        tv_title_header_home.setText(getString(R.string.app_name));

        tv_back_text.setVisibility(View.VISIBLE);
        iv_setting.setVisibility(View.VISIBLE);


        iv_back_header_home.setVisibility(View.GONE);
        tv_submit.setVisibility(View.GONE);
        iv_setting.setImageResource(R.drawable.ic_setting_white_header);

    }

    private void FindViewByID() {
        tv_tab_messages = findViewById(R.id.tv_tab_messages);
        tv_tab_map = findViewById(R.id.tv_tab_map);
        iv_back_header_home = findViewById(R.id.iv_back_header_home);
        iv_setting = findViewById(R.id.iv_setting);
        tv_submit = findViewById(R.id.tv_submit);
        tv_title_header_home = findViewById(R.id.tv_title_header_home);
        tv_back_text = findViewById(R.id.tv_back_text);
        container = findViewById(R.id.container);
    }

    private void main() {
        tv_back_text.setOnClickListener(this);
        iv_setting.setOnClickListener(this);
        tv_tab_messages.setOnClickListener(this);
        tv_tab_map.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields set in FindViewByID; a tab click both
        // swaps the fragment and updates the tab highlight.
        if (v == tv_back_text) {
            Intent intent = new Intent(this, Report.class);
            startActivity(intent);
        } else if (v == tv_tab_messages) {
            displayView(0);
            setData(0);
        } else if (v == tv_tab_map) {
            navigateMapFragment();
            setData(1);
        } else if (v == iv_setting) {
            Intent intent = new Intent(this, Setting.class);
            startActivity(intent);
        }
    }

    /**
     * 0 marks the messages tab as selected, with the primary colour and selected icon. Any other
     * value, such as the 1 passed for the map tab, selects the map tab instead.
     */
    private void setData(int num) {
        if (num == 0) {
            //Tab Message
            tv_tab_messages.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tv_tab_messages.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_message_tab_selected, 0, 0);

            //Tab Map
            tv_tab_map.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
            tv_tab_map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_map_tab_unselected, 0, 0);

        } else {
            //Tab Message
            tv_tab_messages.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
            tv_tab_messages.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_message_tab_unselected, 0, 0);

            //Tab Map
            tv_tab_map.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tv_tab_map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_map_tab_selected, 0, 0);

        }
    }

    /**
     * Builds a new MapFragment with empty arguments on every call, so each call, including the
     * timer refresh, shows a freshly created map.
     */
    private void navigateMapFragment() {
        Fragment fragment = new MapFragment();
        if (fragment != null) {
            Bundle b = new Bundle();
            fragment.setArguments(b);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Popping every entry before adding the new one keeps the back stack at exactly one
            // entry, the case onBackPressed treats as leaving the screen.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The four fade animations cover enter, exit, pop-enter and pop-exit. The entry name
            // is the fragment's tag, which is null because replace is given none.
            fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.container, fragment).addToBackStack(fragment.getTag()).commit();
            LogUtil.Print(TAG, "inside fragment not null  ");

        } else {
            LogUtil.Print(TAG, "Error in creating fragment");
        }
    }

    /**
     * Only position 0 maps to a fragment (HomeFragment). Any other position leaves it null, logs
     * an error and changes nothing.
     */
    private void displayView(int position) {
        LogUtil.Print(TAG, "inside display view");
        Fragment fragment = null;
        Bundle b = new Bundle();
        switch (position) {
            case 0:
                LogUtil.Print(TAG, "inside display view  " + position);
                fragment = new HomeFragment();
                break;
            default:
                break;
        }

        if (fragment != null) {

            fragment.setArguments(b);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.container, fragment).addToBackStack(fragment.getTag()).commit();
            LogUtil.Print(TAG, "inside fragment not null  " + b);

        } else {
            LogUtil.Print(TAG, "Error in creating fragment");
        }
    }

    @Override
    public void onBackPressed() {
        try {
            FragmentManager fm = this.getSupportFragmentManager();
            // With one entry left, which the tab methods produce, the press finishes the activity
            // if the container holds a HomeFragment or MapFragment; with any other fragment there
            // it does nothing. With more entries, the default handling pops one.
            if (fm.getBackStackEntryCount() == 1) {
                LogUtil.Print("count", ".." + fm.getBackStackEntryCount());
                Fragment fragment = fm.findFragmentById(R.id.container);
                if (fragment != null) {
                    if (fragment instanceof HomeFragment) {
                        finish();
                    } else if (fragment instanceof MapFragment) {
                        finish();
                    }
                }
            } else {
                super.onBackPressed();
                LogUtil.Print("count", ".." + fm.getBackStackEntryCount());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards permission results only when the container holds a HomeFragment; a MapFragment in
     * the container does not receive them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment instanceof HomeFragment)
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startTimeForRefresh() {
        // Reloads the visible fragment every 5 minutes while online
        timer = new CountDownTimer(5 * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            // When offline the refresh is skipped, but the timer is still restarted, so the cycle
            // continues.
            public void onFinish() {
                LogUtil.Print(TAG, "Time Completed...");
                if (App.Utils.IsInternetOn()) {
                    Fragment fragment = currentFragment();
                    if (fragment != null) {
                        if (fragment instanceof HomeFragment) {
                            LogUtil.Print(TAG, "AllesPagerFragment....");
                            displayView(0);
                        } else if (fragment instanceof MapFragment) {
                            LogUtil.Print(TAG, "MapFragment....");
                            navigateMapFragment();
                        }
                    }
                }

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                // Restarting from onFinish makes the timer repeat until onStop or onDestroy
                // cancels it.
                startTimeForRefresh();
            }
        }.start();
    }

    /**
     * Detaching and attaching the same fragment in one transaction tears down and rebuilds its
     * view without creating a new fragment instance.
     */
    private void reloadFragment(Fragment mFragment) {
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        fragTransaction.detach(mFragment);
        fragTransaction.attach(mFragment);

        fragTransaction.commit();
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.Print(TAG, "onDestroy timer after Sync --> " + timer);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.Print(TAG, "onStop --> ");
        if (timer == null) {
            startTimeForRefresh();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.Print(TAG, "onStop --> " + timer);
        // Cancelling on stop halts the periodic refresh while the screen is not visible; onResume
        // then starts a fresh five-minute cycle.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
