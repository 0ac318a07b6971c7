/*
 * Decides at launch whether to skip ahead or show the login entry point. onCreate logs an
 * analytics view and then reads the stored user_token. With a non-empty token it forwards to Home
 * and closes itself before any layout is set. Otherwise it inflates the landing layout, binds the
 * single button and waits for a tap that opens Login.
 */
package com.norbero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norbero.utils.MyUtils;

/**
 * Launcher screen. A stored user_token goes straight on to Home; without one it shows the way to
 * Login. A notification's bundle ("categories") is passed on to Home.
 */
public class Landing extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "Landing";
    Button btn_login_landing;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception from analytics is caught and printed, so the token check below still runs.
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Landing");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!MyUtils.getString("user_token").equals("")) {
            Intent i = new Intent(Landing.this, Home.class);
            if (getIntent().getExtras() != null) {
                i.putExtras(getIntent().getExtras());
            }
            startActivity(i);
            // finish followed by return keeps Landing off the back stack and skips setContentView,
            // so btn_login_landing stays unset on this path.
            finish();
            return;
        }

        setContentView(R.layout.layout_landing);
        FindViewByID();
        main();
    }

    private void FindViewByID() {
        btn_login_landing = findViewById(R.id.btn_login_landing);
    }

    private void main() {
        btn_login_landing.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btn_login_landing) {
            Intent i = new Intent(Landing.this, Login.class);
            startActivity(i);
        }
    }
}
