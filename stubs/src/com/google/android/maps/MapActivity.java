// Stand-in for the Google Maps API v1 add-on (closed, not served): only what the app calls.
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
