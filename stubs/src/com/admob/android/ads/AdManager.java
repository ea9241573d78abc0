// Stand-in for the AdMob SDK (an ad service, not rebuilt): only what the app calls.
package com.admob.android.ads;

/**
 * Settings for the ads of this app.
 */
public class AdManager {
	/**
	 * The devices that get test ads. This stand-in serves no ad, so it keeps none.
	 */
	public static void setTestDevices(String[] devices) {
	}
}
