/*
 * Supplies a pager with four fragments, each created with its position and that position's title.
 * getItem and getPageTitle switch on the same positions, which keeps each page paired with its
 * title. Position 1 is titled with the app name.
 */
package com.norbero.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norbero.R;
import com.norbero.fragment.AllesPagerFragment;
import com.norbero.fragment.FilesPagerFragment;
import com.norbero.fragment.FlitsLimburgPagerFragment;
import com.norbero.fragment.OmleidingenPagerFragment;

/**
 * The four pages of HomeFragment's pager, in the order of its header texts: all, flits, files
 * and omleidingen.
 */
public class MessagePagerAdapter extends FragmentPagerAdapter {

    /**
     * Must match the cases in getItem and getPageTitle; any position above 2 falls to the default
     * branch, the omleidingen page.
     */
    private static final int NUM_ITEMS = 4;
    Context context;

    public MessagePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it holds no fragment for the position, so
        // the title is read once, when the page is created.
        switch (position) {
            case 0:
                return AllesPagerFragment.newInstance(position, "" + getPageTitle(position));
            case 1:
                return FlitsLimburgPagerFragment.newInstance(position, "" + getPageTitle(position));
            case 2:
                return FilesPagerFragment.newInstance(position, "" + getPageTitle(position));
            default:
                return OmleidingenPagerFragment.newInstance(position, "" + getPageTitle(position));
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.text_all);
            case 1:
                return context.getString(R.string.app_name);
            case 2:
                return context.getString(R.string.text_files);
            default:
                return context.getString(R.string.text_omleidingen);
        }
    }
}
