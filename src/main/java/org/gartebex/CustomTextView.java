/*
 * Extends TextView only to override isFocused; each constructor passes its arguments unchanged to
 * the matching TextView constructor, so it can be built in code or inflated from layout XML like a
 * plain TextView.
 */
package org.gartebex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
	public CustomTextView(Context context) {
		super(context);
	}
	
	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// Always report focus so the text keeps scrolling
	@Override
	public boolean isFocused() {
		return true;
	}
}
