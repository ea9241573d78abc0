// Stand-in for the Google Maps API v1 add-on (closed, not served): only what the app calls.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One item of an ItemizedOverlay. A null marker means the overlay's default marker.
 */
public class OverlayItem {
	protected Drawable mMarker;
	private final String title;

	/**
	 * Point and snippet are dropped; the Maps API keeps both.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
