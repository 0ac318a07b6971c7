/*
 * Shows a four-page pager of message lists under four text headers and keeps the header styling in
 * step with the visible page. onCreateView looks up the views and builds the pager adapter on the
 * child fragment manager. It then registers this fragment as the page-change listener, so every
 * page selection runs through ChangeTabView. That method makes the chosen header white and
 * underlined and resets the other three. The pager and its adapter sit in static fields, so they
 * always refer to whichever instance last created its view.
 */
package com.norbero.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbero.R;
import com.norbero.adapter.MessagePagerAdapter;
import com.norbero.utils.LogUtil;
import com.norbero.view.CustomViewPager;

public class MessageFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static boolean isComplete = false;
    private final static String TAG = "MessageFragment";
    TextView tv_header_all, tv_header_flits_limburg, tv_header_files, tv_header_omleidingen;
    /**
     * Static, so shared by every instance and replaced each time setUpPager runs.
     */
    public static MessagePagerAdapter adp;
    /**
     * Page shown and highlighted first when the pager is set up; with the value 0 the first header
     * starts selected.
     */
    int position=0;
    public static CustomViewPager vp_msg;
    /**
     * Packs the page index and title into the arguments bundle under the keys position and title.
     */
    public static MessageFragment newInstance(int page, String title) {
        LogUtil.Print("newInstance","newInstance");
        MessageFragment fragmentFirst = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt("position", page);
        args.putString("title", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View rootView =  inflater.inflate(R.layout.fragment_message, container, false);
        // Views must be bound first: setUpPager uses vp_msg and ChangeTabView uses all four header
        // TextViews.
        FindViewByID(rootView);
        SetUpHeaderView();
        main();
        setUpPager();
        setData();
        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    private void setData() {

    }
    private void SetUpHeaderView() {

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
    private void main() {

    }
    private void FindViewByID(View rootView) {
        tv_header_all=rootView.findViewById(R.id.tv_header_all);
        tv_header_flits_limburg=rootView.findViewById(R.id.tv_header_flits_limburg);
        tv_header_files=rootView.findViewById(R.id.tv_header_files);
        tv_header_omleidingen=rootView.findViewById(R.id.tv_header_omleidingen);
        vp_msg=rootView.findViewById(R.id.vp_msg);
        // With four pages, a limit of 4 on each side means no page is more than three away, so
        // every page stays alive and none is rebuilt when swiping.
        vp_msg.setOffscreenPageLimit(4);
        vp_msg.setEnabledSwipe(true);
    }
    private void setUpPager() {
        // Child fragment manager because the pages are fragments nested inside this one.
        adp = new MessagePagerAdapter(getChildFragmentManager(), getActivity());
        vp_msg.setAdapter(adp);
        // Converts 4 dp to pixels for the gap between pages, e.g. at a density of 2.0 this gives 8
        // px; the int cast truncates any fraction.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        vp_msg.setPageMargin(pageMargin);
        vp_msg.addOnPageChangeListener(this);
        vp_msg.setCurrentItem(position);
        // Called directly because moving a fresh pager to the page it already shows does not
        // report a page change, so the initial header would stay unstyled.
        ChangeTabView(position);
    }
    /**
     * Index 0 to 3 maps to all, flits limburg, files and omleidingen. The selected header ORs the
     * underline flag onto its existing flags, while the others get flags 0, which clears every
     * paint flag and not only the underline. Any other index leaves the headers as they are.
     */
    private void ChangeTabView(int position) {

        if (position == 0) {
            tv_header_all.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
            tv_header_flits_limburg.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_files.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_omleidingen.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_all.setPaintFlags(tv_header_all.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv_header_flits_limburg.setPaintFlags(0);
            tv_header_files.setPaintFlags(0);
            tv_header_omleidingen.setPaintFlags(0);
        } else if (position == 1) {
            tv_header_all.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_flits_limburg.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
            tv_header_files.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_omleidingen.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_all.setPaintFlags(0);
            tv_header_flits_limburg.setPaintFlags(tv_header_flits_limburg.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv_header_files.setPaintFlags(0);
            tv_header_omleidingen.setPaintFlags(0);
        } else if (position == 2) {
            tv_header_all.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_flits_limburg.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_files.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
            tv_header_omleidingen.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_all.setPaintFlags(0);
            tv_header_flits_limburg.setPaintFlags(0);
            tv_header_files.setPaintFlags(tv_header_files.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv_header_omleidingen.setPaintFlags(0);
        } else if (position == 3) {
            tv_header_all.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_flits_limburg.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_files.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_menu));
            tv_header_omleidingen.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
            tv_header_all.setPaintFlags(0);
            tv_header_flits_limburg.setPaintFlags(0);
            tv_header_files.setPaintFlags(0);
            tv_header_omleidingen.setPaintFlags(tv_header_omleidingen.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }
    /**
     * Only restyles the headers; it does not move the pager to the matching page.
     */
    @Override
    public void onClick(View v) {
        if (v==tv_header_all){
            ChangeTabView(0);

        }
            else if (v==tv_header_flits_limburg){
                ChangeTabView(1);

            }
            else if (v==tv_header_files){
                ChangeTabView(2);

            }
            else if (v==tv_header_omleidingen){
                ChangeTabView(3);

            }
        }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
    /**
     * Keeps the header highlight in step when the user swipes to another page.
     */
    @Override
    public void onPageSelected(int position) {
     ChangeTabView(position);
    }
    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
