/*
 * A TextView whose three constructors each apply the shared bold font held on App, together with
 * the bold style flag.
 */
package com.norbero.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norbero.App;

public class BoldFontTextView extends TextView {

	public BoldFontTextView(Context context) {
		super(context);
		
		setTypeface(App.app_font_bold, Typeface.BOLD);
	}
	
	public BoldFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// This runs after super has read the XML attributes, so this font replaces any typeface
		// set in the layout.
		setTypeface(App.app_font_bold, Typeface.BOLD);
	}
	
	public BoldFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setTypeface(App.app_font_bold, Typeface.BOLD);
	}
}
