// Stand-in for the AdMob SDK (an ad service, not rebuilt): only what the app calls.
package com.admob.android.ads;

/**
 * Settings for the ads of this app.
 */
public class AdManager {
	private static String[] testDevices = new String[0];

	/**
	 * The devices that get test ads.
	 */
	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}
}
