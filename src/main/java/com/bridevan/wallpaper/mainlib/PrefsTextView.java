/*
 * A plain TextView whose onPreDraw override only passes through to the parent behavior.
 */
package com.bridevan.wallpaper.mainlib;

import android.content.Context;
import android.widget.TextView;

public class PrefsTextView extends TextView {

	public PrefsTextView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onPreDraw() {
		return super.onPreDraw();
	}

}
