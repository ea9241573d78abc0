// Stand-in for the Flurry analytics SDK (an analytics service, not rebuilt): writes each call to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Analytics sessions and events.
 */
public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	/**
	 * The key is ignored and nothing is reported; each call is only logged.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "Session started");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "Session ended");
	}

	public static void onEvent(String event) {
		Log.i(TAG, "Event: " + event);
	}

	public static void onEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "Event: " + event + " " + parameters);
	}
}
