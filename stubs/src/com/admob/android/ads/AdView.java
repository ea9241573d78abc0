// Stand-in for the AdMob SDK (an ad service, not rebuilt): a view that serves no ad.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ad banner. Clicks reach the listener set with setOnClickListener.
 */
public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Seconds between ad requests. This stand-in requests no ad, so it keeps none.
	 */
	public void setRequestInterval(int seconds) {
	}
}
