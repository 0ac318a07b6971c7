/*
 * Shows two report-type buttons and opens ReportSubmit with the incoming position passed through
 * unchanged. The local-road button sends from as 0 and the car-road button sends 1, which
 * ReportSubmit uses to choose its labels.
 */
package com.norbero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ReportTypes extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "Report";
    ImageView iv_back_header_home, iv_setting;
    TextView tv_submit,tv_title_header_home,tv_back_text;
    Button btn_local_road,btn_car_road;
    int position=0;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_report_types);
        try{
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ReportTypes");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        catch (Exception e){e.printStackTrace();
        }
        // A missing "position" extra becomes the text "null" and parseInt throws
        // NumberFormatException, so the caller must pass a decimal string.
        String strPosition = "" + getIntent().getStringExtra("position");
        position=Integer.parseInt( strPosition);
        FindViewByID();
        SetUpHeader();
        main();
    }


    private void SetUpHeader() {
        tv_title_header_home.setText(getString(R.string.text_report));
        tv_back_text.setVisibility(View.GONE);
        iv_setting.setVisibility(View.GONE);
        // The submit action is hidden because this screen only navigates.
        tv_submit.setVisibility(View.GONE);
        iv_back_header_home.setVisibility(View.VISIBLE);
    }

    private void FindViewByID() {
        iv_back_header_home= findViewById(R.id.iv_back_header_home);
        iv_setting= findViewById(R.id.iv_setting);
        tv_submit=findViewById(R.id.tv_submit);
        tv_title_header_home=findViewById(R.id.tv_title_header_home);
        tv_back_text=findViewById(R.id.tv_back_text);
        btn_local_road=findViewById(R.id.btn_local_road);
        btn_car_road=findViewById(R.id.btn_car_road);
    }

    private void main() {
        iv_back_header_home.setOnClickListener(this);
        btn_local_road.setOnClickListener(this);
        btn_car_road.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    // Views are matched by object identity; back simply returns to the previous screen.
    if (v==iv_back_header_home){
        onBackPressed();
    }
    else if (v==btn_local_road){
        navigateToHomeScreen(0);
    }
    else if (v==btn_car_road){
        navigateToHomeScreen(1);
    }
    }

    /**
     * Both values go out as strings because ReportSubmit reads them with getStringExtra and parses
     * them. An int extra would read back as null there and fail to parse.
     */
    private void navigateToHomeScreen(int from) {
        Intent intent= new Intent(this,ReportSubmit.class);
        intent.putExtra("position",""+position);
        intent.putExtra("from",""+from);
        startActivity(intent);
    }
}
