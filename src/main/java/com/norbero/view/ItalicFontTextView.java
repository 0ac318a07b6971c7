/*
 * A TextView whose three constructors each apply the shared italic font held on App.
 */
package com.norbero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norbero.App;

public class ItalicFontTextView extends TextView {

	public ItalicFontTextView(Context context) {
		super(context);
		
		// No style flag is passed, so no synthetic bold or slant is requested and the font is used
		// as given.
		setTypeface(App.app_font_italic);			
	}
	
	public ItalicFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setTypeface(App.app_font_italic);
	}
	
	public ItalicFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setTypeface(App.app_font_italic);
	}
}
