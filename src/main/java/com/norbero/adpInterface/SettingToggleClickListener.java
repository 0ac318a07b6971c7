package com.norbero.adpInterface;

import android.view.View;

/**
 * Called by RegionsAdapter when the toggle of the row at position changes to isCheck.
 */
public interface SettingToggleClickListener {
    void onClickToggleSetting(View view, int position, boolean isCheck);
}
