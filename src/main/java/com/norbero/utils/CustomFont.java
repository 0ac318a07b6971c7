/*
 * Loads four typefaces from the app's asset folder in the constructor and exposes them as public
 * fields. Each new instance reads the font files again.
 */
package com.norbero.utils;

import android.content.Context;
import android.graphics.Typeface;

public class CustomFont {

    public Typeface font_regular;
    public Typeface font_bold;
    public Typeface font_light;
    public Typeface font_italic;

    public CustomFont (Context mContext)
    {
        // Asset names must match the file names exactly, including case.
        font_regular = Typeface.createFromAsset(mContext.getAssets(), "OPENSANSREGULAR.TTF");
        font_bold = Typeface.createFromAsset(mContext.getAssets(), "OPENSANSBOLD.TTF");
        // font_light and font_italic load the GOTHIC files, not the Open Sans ones.
        font_light = Typeface.createFromAsset(mContext.getAssets(), "GOTHIC.TTF");
        font_italic = Typeface.createFromAsset(mContext.getAssets(), "GOTHICI.TTF");
    }
}
